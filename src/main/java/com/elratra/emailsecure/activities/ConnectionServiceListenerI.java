/*
 * Callback asked to reload the folder list or one account folder's mails.
 */
package com.elratra.emailsecure.activities;

public interface ConnectionServiceListenerI {

    void refreshFoldersList();
    void refreshMailsList(String account, String folder);
}
