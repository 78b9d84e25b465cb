package com.elratra.emailmodule.beans;

import com.elratra.emailmodule.utils.EmailModuleUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * Bean class for mail table.
 */
public class MailBean {
	/**
	 * The name of the table
	 */
	public static final String TABLE_NAME = "_mails";

	/**
	 * Identifier column
	 */
	public static final String ID = "_id";
	/**
	 * Server id of the message
	 */
	public static final String SERVER_MESSAGE_ID = "_server_id";
	/**
	 * Name of folder to which the message belongs
	 */
	public static final String FOLDER = "_folder";
	/**
	 * MessageModel's sender or recipient
	 */
	public static final String EMAIL_ADRESS = "_email_adress";
	/**
	 * Message date
	 */
	public static final String DATE = "_date";
	/**
	 * Message header
	 */
	public static final String HEADER = "_header";
	/**
	 * Message body
	 */
	public static final String TEXT = "_text";
	/**
	 * Is this income message
	 */
	public static final String INCOMING = "_incoming";
	/**
	 * Number of the message
	 */
	public static final String MESSAGE_NUMBER = "_message_number";

	/**
	 * Email address of account
	 */
	public static final String ACCOUNT_EMAIL_ADRESS = "_account_email_adrerss";

	/**
	 * Was the message read
	 */
	public static final String READ = "_read";

	/**
	 * Html or plain type flag
	 */
	public static final String MIME_TYPE = "_mime_type";

	/**
	 * MessageModel recipient
	 */
	public static final String RECIPIENT = "_recipient";

	/**
	 * Short message body
	 */
	public static final String SHORT_TEXT = "_short_text";

	/**
	 * Was the message encrypted
	 */
	public static final String ENCRYPTED = "_encrypted";

	/**
	 * The list of attachments
	 */
	private LinkedList<Attachment> attachmentList;

	/**
	 * Server id of the message
	 */
	private String serverMessageId;

	/**
	 * Name of folder to which the message belongs
	 */
	private String folder;

	/**
	 * MessageModel's sender
	 */
	private String emailAdress;

	/**
	 * Message date
	 */
	private Date date;

	/**
	 * Message header
	 */

	private String header;
	/**
	 * Message body
	 */
	private String text;
	/**
	 * True if this income message
	 */
	private boolean incoming;

	/**
	 * Email address of account
	 */
	private String accountEmailAdress;
	/**
	 * Recipient of message
	 */
	private String recipient;

	/**
	 * Number of this message in list
	 */
	private int messageNumber;
	/**
	 * MessageModel has read, or not
	 */
	private boolean read;
	/**
	 * Has message encrypted or not
	 */
	private boolean encrypted;
	/**
	 * For, if we shall show add button in the end of list
	 */
	private boolean addButtonPosition;
	/**
	 * Type of message
	 */
	private EmailModuleUtils.MimeType mimeType;
	/**
	 * Id identifier
	 */
	private long id;

	/**
	 * If message is synchronized with the server
	 */
	private boolean isInFolder;

	/**
	 * Body short message
	 */
	private String shortMessageBody;

	/**
	 * Text fields start as empty strings and the attachment list starts empty, so callers can read
	 * them without null checks. The account email, date and short body are left null, and hashCode
	 * and equals handle a null account.
	 */
	public MailBean() {
		serverMessageId = "";
		folder = "";
		emailAdress = "";
		header = "";
		text = "";
		recipient = "";
		attachmentList = new LinkedList<Attachment>();
		// Messages default to plain text until a MIME type is set.
		mimeType = EmailModuleUtils.MimeType.TEXT;
	}

	public boolean isInFolder() {
		return isInFolder;
	}

	public void setInFolder(boolean isInFolder) {
		this.isInFolder = isInFolder;
	}

	public EmailModuleUtils.MimeType getMimeType() {
		return mimeType;
	}

	public void setMimeType(EmailModuleUtils.MimeType mimeType) {
		this.mimeType = mimeType;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;

	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getAccountEmailAdress() {
		return accountEmailAdress;
	}

	public void setAccountEmailAdress(String accountEmailAdress) {
		this.accountEmailAdress = accountEmailAdress;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this bean.
	 */
	public LinkedList<Attachment> getAttachmentList() {
		return attachmentList;
	}

	/**
	 * Accepts null, which replaces the empty list set by the constructor.
	 */
	public void setAttachmentList(LinkedList<Attachment> attachmentList) {
		this.attachmentList = attachmentList;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getShortMessageBody() {
		return shortMessageBody;
	}

	public void setShortMessageBody(String shortMessageBody) {
		this.shortMessageBody = shortMessageBody;
	}

	public boolean isAddButtonPosition() {
		return addButtonPosition;
	}

	public void setAddButtonPosition(boolean addButtonPosition) {
		this.addButtonPosition = addButtonPosition;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getServerMessageId() {
		return serverMessageId;
	}

	/**
	 * Changing the server id, folder or account email changes hashCode and equals. A bean stored
	 * in a HashSet or used as a HashMap key must not have these changed while it is inside.
	 */
	public void setServerMessageId(String serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public String getEmailAdress() {
		return emailAdress;
	}

	public void setEmailAdress(String emailAdress) {
		this.emailAdress = emailAdress;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Identity is account, folder and server id only. Two beans for the same server message in the
	 * same folder are equal even when their text, flags or local id differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountEmailAdress == null) ? 0 : accountEmailAdress.hashCode());
		result = prime * result + ((folder == null) ? 0 : folder.hashCode());
		// The null test is written the other way round from the lines above, but null still maps
		// to 0 just as it does for the other fields.
		result = prime * result + ((serverMessageId != null) ? serverMessageId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses the exact class rather than instanceof, so a subclass instance never equals a
		// MailBean. This keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		MailBean other = (MailBean) obj;
		if (accountEmailAdress == null) {
			if (other.accountEmailAdress != null)
				return false;
		} else if (!accountEmailAdress.equals(other.accountEmailAdress))
			return false;
		if (folder == null) {
			if (other.folder != null)
				return false;
		} else if (!folder.equals(other.folder))
			return false;
		// With the constructor defaults, two beans with no server id set share the empty id. They
		// compare equal when account and folder match too.
		if (serverMessageId == null) {
			if (other.serverMessageId != null)
				return false;
		} else if (!serverMessageId.equals(other.serverMessageId))
			return false;
		return true;
	}
}
