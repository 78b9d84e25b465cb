package com.elratra.emailmodule;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.utils.OkErrorListener;
import com.elratra.emailmodule.utils.SendMessageListener;
import com.elratra.emailmodule.utils.SynchronizeFolderListener;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.gpgmodule.GPGManagerI;

import java.util.LinkedList;

/**
 * Common operations with imap,smtp server
 */
public interface ConnectionManagerI {

	/**
	 * Creates connection session for current account
	 * 
	 * @param currentAccount
	 * @param gpgManager
	 * @throws Exception
	 */
	void createConnection(AccountBean currentAccount, GPGManagerI gpgManager) throws Exception;

	/**
	 * Fetch messages operation
	 * 
	 * @param currentFolderName
	 * @param countFetch
	 * @param listener
	 * @throws Exception
	 */
	void receiveMessagesOp(String accountEmail, String currentFolderName, int countFetch, ReceivingMessagesListener listener) throws Exception;

	/**
	 * Fetch messages operation
	 * 
	 * @param currentFolderName
	 * @param listener
	 * @param indexes
	 */
	void receiveMessagesOp(String accountEmail, String currentFolderName, int[] indexes, ReceivingMessagesListener listener);

	/**
	 * Disconnect from smtp/imap
	 */
	void closeConnections(String accountEmail);

	/**
	 * Starts fetching folders operation
	 * 
	 * @param listener
	 * @param foldersSet
	 * @throws Exception
	 */
	void receiveFoldersOp(String accountEmail, ReceivingFoldersListener listener, String[] foldersSet) throws Exception;

	/**
	 * Checking connection with imap/smtp server
	 * 
	 * @param checkConnectionListener
	 */
	void checkConnection(String accountEmail, CheckConnectionListener checkConnectionListener);

	/**
	 * Downloading attachment of the message.
	 * 
	 * @param mailBean
	 * @param attachmentFileName
	 * @param downloadAttachmentListener
	 * @throws Exception
	 */
	void downloadAttachment(String accountEmail, MailBean mailBean, String attachmentFileName,
			DownloadAttachmentListener downloadAttachmentListener) throws Exception;

	/**
	 * Sends message, not encrypted
	 * 
	 * @param accountEmail
	 * 
	 * @param subjectString
	 * @param plainValue
	 * @param htmlBody
	 * @param recipient
	 * @param sendMessageListener
	 * @param attachmentList
	 */
	void sendPlainMessage(String accountEmail, String subjectString, String plainValue, String htmlBody, String recipient,
			SendMessageListener sendMessageListener, LinkedList<Attachment> attachmentList);

	/**
	 * Saves plain message as draft
	 * 
	 * @param accountEmail
	 * 
	 * @param subjectString
	 * @param plainValue
	 * @param htmlBody
	 * @param recipient
	 * @param sendMessageListener
	 * @param draftFolderName
	 * @param attachmentList
	 */
	void savePlainMessageInDraft(String accountEmail, String subjectString, String plainValue, String htmlBody, String recipient,
			SendMessageListener sendMessageListener, LinkedList<Attachment> attachmentList, String draftFolderName);

	/**
	 * Creating new folder with current name {@code folderName}
	 * 
	 * @param accountEmail
	 *            account that requested
	 * @param folderName
	 *            name of new folder
	 * @param okErrorListener
	 *            listener, which receives success or error
	 */
	void createFolder(String accountEmail, String folderName, OkErrorListener okErrorListener);

	/**
	 * Getting new messages flow.
	 * 
	 * @param accountEmail
	 * @param currentFolder
	 * @param newestLoadedMessage
	 * @param listener
	 * @param checkAnyway
	 */
	void receiveNewMessagesOp(String accountEmail, String currentFolder, MailBean newestLoadedMessage, ReceivingMessagesListener listener,
			boolean checkAnyway);

	/**
	 * Getting new messages flow. Phase of loading.
	 * 
	 * @param accountEmail
	 * @param currentFolder
	 * @param newestLoadedMessage
	 * @param currentCount
	 * @param listener
	 * @param checkAnyway
	 */
	void receiveNewMessagesOp(String accountEmail, String currentFolder, MailBean newestLoadedMessage, int currentCount,
			ReceivingMessagesListener listener, boolean checkAnyway);

	/**
	 * Delete message from server
	 * 
	 * @param accountEmail
	 * @param folderName
	 * @param serverMessageId
	 * @param listener
	 */
	void deleteMail(String accountEmail, String folderName, String serverMessageId, UniversalServerListener listener);

	/**
	 * Mark message as read at server
	 * 
	 * @param accountEmail
	 * @param folderName
	 * @param serverMessageId
	 * @param listener
	 */
	void markSeen(String accountEmail, String folderName, String serverMessageId, UniversalServerListener listener);

	/**
	 * Track added and deleted messages to current folder
	 * 
	 * @param accountEmail
	 * @param folder
	 * @param listener
	 */
	void messageCountListener(String accountEmail, String folder, MessagesCountListener listener);

	/**
	 * Synchronization program model with the mailbox model
	 * 
	 * @param accountEmail
	 * @param currentFolder
	 * @param messageOldest
	 * @param messageNewest
	 * @param listener
	 */
	void synchronizeFolder(String accountEmail, String currentFolder, MailBean messageOldest, MailBean messageNewest,
			SynchronizeFolderListener listener);
}
