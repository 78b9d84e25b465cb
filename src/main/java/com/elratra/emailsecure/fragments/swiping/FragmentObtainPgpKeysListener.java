/*
 * Callbacks FragmentObtainPgpKeys makes for its generate and import buttons.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentObtainPgpKeysListener extends PolymorphFragmentListener {
    void generateKey();

    void importKey();
}
