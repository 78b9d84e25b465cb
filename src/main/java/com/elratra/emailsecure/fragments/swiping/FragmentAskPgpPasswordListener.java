/*
 * Callbacks a host implements to learn of accepted passphrases and key changes.
 */
package com.elratra.emailsecure.fragments.swiping;

import com.elratra.emailmodule.beans.AccountBean;

public interface FragmentAskPgpPasswordListener {
    void pgpPasswordInserted(AccountBean accountBean);

    void keyChanged();
}
