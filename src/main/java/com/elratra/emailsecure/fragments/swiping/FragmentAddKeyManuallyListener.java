/*
 * Callback receiving the answer string from a successful manual key import.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentAddKeyManuallyListener {
    void manuallyKeySelected(String pgpKey);
}
