/*
 * Listener told when an imported key's password is confirmed and the account saved.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentImportKeysListener extends PolymorphFragmentListener {
    void keyImportingSuccessful();
}
