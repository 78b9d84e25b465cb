/*
 * Implemented by the host to open contact editing for an email, which is null from the footer
 * button.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentUserListListener {
    void startEditContactFragment(String email);
}
