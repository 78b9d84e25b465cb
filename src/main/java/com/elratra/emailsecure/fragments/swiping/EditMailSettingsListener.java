package com.elratra.emailsecure.fragments.swiping;

public interface EditMailSettingsListener {
    /**
     * The account type to remove is passed as a string.
     */
    public void removeAccountClicked(String accountType);
}
