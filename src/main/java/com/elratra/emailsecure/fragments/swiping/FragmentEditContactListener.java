package com.elratra.emailsecure.fragments.swiping;

/**
 * Implemented by hosts that refresh their contact list.
 */
public interface FragmentEditContactListener {

	/** Событие удаления, либо добавления контакта
	 * 
	 */
	
	void contactAddedOrRemoved();
	
}
