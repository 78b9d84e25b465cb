package com.elratra.emailmodule;

import com.elratra.emailmodule.beans.MailBean;

import java.util.LinkedList;

/**
 * Listener to receive messages
 */
public interface ReceivingMessagesListener {
	/**
	 * Action, which takes place on success operation
	 * 
	 * @param messages
	 * @param startIndex
	 * @param needAddButton
	 */
	void succeeded(LinkedList<MailBean> messages, int startIndex, boolean needAddButton);

	/**
	 * Action, which takes place on fail of operation
	 * 
	 * @param e
	 */
	void failed(Exception e);
}
