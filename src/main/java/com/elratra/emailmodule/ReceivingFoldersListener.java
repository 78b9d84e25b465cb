package com.elratra.emailmodule;

import com.elratra.emailmodule.beans.MailsFolder;

import java.util.LinkedList;

/**
 * Listener to receive folders
 */
public interface ReceivingFoldersListener {
	/**
	 * An action on success. Includes folders list
	 * 
	 * @param folders
	 */

	void succeeded(LinkedList<MailsFolder> folders);

	/**
	 * An action on failure
	 * 
	 * @param reason
	 */
	void failed(String reason);
}
