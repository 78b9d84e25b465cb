/*
 * Calls a mail pager accepts: a loaded list, a mail to show, and a reload request.
 */
package com.elratra.emailsecure.fragments.swiping;

import com.elratra.emailmodule.beans.MailBean;

import java.util.LinkedList;

public interface MailsPagerFragmentI {

    void tabAdapterMessageSelected(MailBean mail);

    void tabAdapterMessagesListLoaded(LinkedList<MailBean> mailBeanList);

    void refreshList();
}
