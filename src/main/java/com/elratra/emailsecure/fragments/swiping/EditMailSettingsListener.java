package com.elratra.emailsecure.fragments.swiping;

public interface EditMailSettingsListener {
    /**
     * The email of the account to remove is passed as a string.
     */
    public void removeAccountClicked(String email);
}
