/*
 * Callback for folder synchronization, given the newly obtained mails or the failure's exception.
 */
package com.elratra.emailmodule.utils;

import com.elratra.emailmodule.beans.MailBean;

import java.util.LinkedList;

public interface SynchronizeFolderListener {

    void succeeded(LinkedList<MailBean> gotNewMails);
    void failed(Exception exception);
}
