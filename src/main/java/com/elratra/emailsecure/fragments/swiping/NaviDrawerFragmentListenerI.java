/*
 * Callbacks a drawer fragment sends its host: a loaded mail list, a selected mail or email id, a
 * drawer close, and swaps of drawer or content fragments.
 */
package com.elratra.emailsecure.fragments.swiping;

import com.elratra.emailmodule.beans.MailBean;

import java.util.LinkedList;

public interface NaviDrawerFragmentListenerI {

	public void messagesListLoaded(LinkedList<MailBean> mailBeanList);

    public void messageSelected(MailBean mailBean);

    public void currentEmailId(String emailId);

    public void closeDrawer();

    public void replaceDrawerFragment(BaseSwipingFragment drawerFragment);

    public void replaceContentFragment(NaviDrawerFragmentI naviDrawerFragmentI);

}
