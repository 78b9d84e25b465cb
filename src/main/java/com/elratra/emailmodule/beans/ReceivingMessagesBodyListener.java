package com.elratra.emailmodule.beans;

import java.util.LinkedList;

/**
 * Listener to receive message body
 */
public interface ReceivingMessagesBodyListener {
	/**
	 * Action, which takes place on success operation
	 * 
	 * @param messages
	 */
	void succeeded(LinkedList<MailBean> messages);

	/**
	 * Action, which takes place on fail of operation
	 * 
	 * @param message
	 */
	void failed(String message);
}
