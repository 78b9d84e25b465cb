package com.elratra.emailsecure.fragments.swiping;

import com.elratra.emailmodule.beans.AccountBean;

/**
 * Implemented by hosts that move on once an account is added.
 */
public interface FragmentCreateAccountAbsListener extends PolymorphFragmentListener {

	/** После успешного добавления нового аккаунта.
	 * 
	 * @param account аккаунт на почтовом сервере которого происходит переход 
	 */
	
	void addEmailSuccessfull(AccountBean account);
	
}
