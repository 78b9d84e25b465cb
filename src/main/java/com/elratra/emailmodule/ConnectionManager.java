/*
 * Routes IMAP/SMTP operations for several mail accounts to one ConnectionSession per account,
 * keyed by account email. createConnection must run first for an email, because every other method
 * looks the session up by that key and hands the call and its listener straight to it. Results
 * therefore come back through the listeners rather than as return values. A second
 * createConnection for the same email closes the old session's connections before replacing it.
 * For an email with no session, the lookup returns null and the call throws a
 * NullPointerException, except in closeConnections, which logs it.
 */
package com.elratra.emailmodule;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.utils.CoreEmailModule;
import com.elratra.emailmodule.utils.OkErrorListener;
import com.elratra.emailmodule.utils.SendMessageListener;
import com.elratra.emailmodule.utils.SynchronizeFolderListener;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.gpgmodule.GPGManagerI;

import java.util.HashMap;
import java.util.LinkedList;

public class ConnectionManager implements ConnectionManagerI	{
	private final static String TAG = ConnectionManager.class.getSimpleName();
	/**
	 * One session per account email. Entries are only added or replaced, never removed, so a
	 * session closed through closeConnections stays mapped until createConnection replaces it.
	 */
	private HashMap<String, ConnectionSession> sessionsMap = new HashMap<String, ConnectionSession>();

	@Override
	public void createConnection(AccountBean currentAccount, GPGManagerI gpgManager) throws Exception {
		// Closing first keeps the old session's connections from staying open once its entry is
		// overwritten. If closeConnections throws here, the exception propagates, the put is
		// skipped and the old session stays mapped.
		if (sessionsMap.get(currentAccount.getEmail()) != null)
			sessionsMap.get(currentAccount.getEmail()).closeConnections();
		sessionsMap.put(currentAccount.getEmail(), new ConnectionSession(currentAccount, gpgManager));
	}

	@Override
	public void receiveMessagesOp(String accountEmail, String currentFolderName, int count, ReceivingMessagesListener listener)
			throws Exception {
		// Unlike the int[] overload below, this one declares Exception, so failures raised while
		// starting the session's fetch can reach the caller directly.
		sessionsMap.get(accountEmail).fetchMessagesOp(currentFolderName, count, listener);
	}

	@Override
	public void receiveMessagesOp(String accountEmail, String currentFolderName, int[] indexes, ReceivingMessagesListener listener) {
		sessionsMap.get(accountEmail).fetchMessagesOp(currentFolderName, indexes, listener);
	}

	@Override
	public void closeConnections(String accountEmail) {
		// Any failure here, including a NullPointerException for an email with no session, is
		// caught and logged under TAG instead of thrown, so the caller gets no signal that closing
		// failed.
		try {
			sessionsMap.get(accountEmail).closeConnections();
		} catch (Exception e) {
			CoreEmailModule.writeLogError(TAG, e);
		}
	}

	@Override
	public void receiveFoldersOp(String email, ReceivingFoldersListener listener, String[] foldersSet) throws Exception {
		sessionsMap.get(email).fetchFoldersOp(listener, foldersSet);
	}

	@Override
	public void checkConnection(String accountEmail, CheckConnectionListener checkConnectionListener) {
		// The outcome is reported only through checkConnectionListener's succeeded or failed
		// callbacks, since this method returns nothing.
		sessionsMap.get(accountEmail).connectOperation(checkConnectionListener);
	}

	@Override
	public void downloadAttachment(String accountEmail, MailBean message, String attachmentName,
			DownloadAttachmentListener downloadAttachmentListener) throws Exception {
		sessionsMap.get(accountEmail).downloadAttachment(message, attachmentName, downloadAttachmentListener);
	}

	@Override
	public void sendPlainMessage(String accountEmail, String subject, String plainText, String htmlBody, String recipient,
			SendMessageListener sendMessageListener, LinkedList<Attachment> attachmentList) {
		sessionsMap.get(accountEmail).sendPlainMessage(subject, plainText, htmlBody, recipient, sendMessageListener, attachmentList);
	}

	@Override
	public void savePlainMessageInDraft(String accountEmail, String subject, String plainText, String htmlBody, String recipient,
			SendMessageListener sendMessageListener, LinkedList<Attachment> attachmentList, String draftFolderName) {
		sessionsMap.get(accountEmail).savePlainMessageInDraft(subject, plainText, htmlBody, recipient, sendMessageListener,
				attachmentList, draftFolderName);
	}

	@Override
	public void createFolder(String accountEmail, String folderName, OkErrorListener okErrorListener) {
		sessionsMap.get(accountEmail).createFolder(folderName, okErrorListener);
	}

	@Override
	public void receiveNewMessagesOp(String email, String currentFolder, MailBean newestLoadedMessage, ReceivingMessagesListener listener,
			boolean checkAnyway) {
		// newestLoadedMessage and checkAnyway are passed through unchanged. The overload below
		// differs only by also forwarding currentCount to the session.
		sessionsMap.get(email).fetchNewMessagesOp(currentFolder, newestLoadedMessage, listener, checkAnyway);
	}

	@Override
	public void receiveNewMessagesOp(String email, String currentFolder, MailBean newestLoadedMessage, int currentCount,
			ReceivingMessagesListener listener, boolean checkAnyway) {
		sessionsMap.get(email).fetchNewMessagesOp(currentFolder, newestLoadedMessage, currentCount, listener, checkAnyway);
	}

	@Override
	public void deleteMail(String email, String folderName, String serverMessageId, UniversalServerListener listener) {
		// serverMessageId and folderName are handed to the session as given, and the outcome is
		// reported through the UniversalServerListener. markSeen below follows the same pattern.
		sessionsMap.get(email).deleteMail(folderName, serverMessageId, listener);
	}

	@Override
	public void markSeen(String email, String folderName, String serverMessageId, UniversalServerListener listener) {
		sessionsMap.get(email).markSeen(folderName, serverMessageId, listener);
	}

	@Override
	public void messageCountListener(String accountEmail, String currentFolder, MessagesCountListener listener) {
		sessionsMap.get(accountEmail).messageCountListener(currentFolder, listener);
	}

	@Override
	public void synchronizeFolder(String accountEmail, String currentFolder, MailBean oldestLocalMessage, MailBean newestLocalMessage,
			SynchronizeFolderListener listener) {
		sessionsMap.get(accountEmail).synchronizeFolder(currentFolder, oldestLocalMessage, newestLocalMessage, listener);
	}
}
