package com.elratra.emailmodule;

import com.elratra.emailmodule.beans.MailBean;

import java.util.LinkedList;

/**
 * Listener to track added and removed messages
 */
public interface MessagesCountListener {
	/**
	 * Action, which takes place when messages were added
	 * 
	 * @param messages
	 */
	void messagesAdded(LinkedList<MailBean> messages);

	/**
	 * Called with the messages that were removed from the tracked folder, mirroring messagesAdded.
	 */
	void messagesRemoved(LinkedList<MailBean> messages);

	/**
	 * Action, which takes place on fail of operation
	 * 
	 * @param e
	 */
	void failed(Exception e);
}
