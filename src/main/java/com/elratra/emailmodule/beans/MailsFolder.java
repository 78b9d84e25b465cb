package com.elratra.emailmodule.beans;

/**
 * Bean class for folders table.
 */
public class MailsFolder {
	/**
	 * The name of the table
	 */
	public static final String TABLE_NAME = "_folders";

	/**
	 * Identifier column
	 */
	public static final String ID = "_id";
	/**
	 * Name of the folder
	 */
	public static final String NAME = "_name";
	/**
	 * Type of MailsFolder: REGULAR_FOLDER, DRAFT_FOLDER
	 */
	public static final String TYPE = "_type";
	/**
	 * Email address of account
	 */
	public static final String ACCOUNT_EMAIL = "_account_email";
	/**
	 * Number of messages in folder
	 */
	public static final String MESSAGES_COUNT = "_messages_count";

	/**
	 * Id identifier
	 */
	private long id;
	/**
	 * Email address of account
	 */
	private String accountEmail;
	/**
	 * Name of folder
	 */
	private String folderName;
	/**
	 * Number of messages in folder
	 */
	private int messagesCount;
	/**
	 * Number of not read messages in folder
	 */
	private int notReadedMessagesCount;
	/**
	 * Type of MailsFolder: REGULAR_FOLDER, DRAFT_FOLDER
	 */
	private MailFolderType mailFolderType;

	/**
	 * May be null until set, since no default type is assigned.
	 */
	public MailFolderType getMailFolderType() {
		return mailFolderType;
	}

	public void setMailFolderType(MailFolderType mailFolderType) {
		this.mailFolderType = mailFolderType;
	}

	public int getNotReadedMessagesCount() {
		return notReadedMessagesCount;
	}

	public void setNotReadedMessagesCount(int notReadedMessagesCount) {
		this.notReadedMessagesCount = notReadedMessagesCount;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAccountEmail() {
		return accountEmail;
	}

	public void setAccountEmail(String accountEmail) {
		this.accountEmail = accountEmail;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getMessagesCount() {
		return messagesCount;
	}

	public void setMessagesCount(int messagesCount) {
		this.messagesCount = messagesCount;
	}

	/**
	 * Identity is folder name plus account email, so the same name under two accounts gives two
	 * distinct folders.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MailsFolder))
			return false;

		MailsFolder that = (MailsFolder) o;

		// Throws NullPointerException when this folder's name is still unset. Name and account
		// must both be set before comparing folders or putting them in hash collections.
		if (!getFolderName().equals(that.getFolderName()))
			return false;
		// Throws NullPointerException when this folder's account email is unset. A null account
		// email on the other folder just gives false.
		return getAccountEmail().equals(that.getAccountEmail());

	}

	@Override
	public int hashCode() {
		// Also dereferences both fields, so hashing a folder whose name or account is unset
		// throws. The result stays consistent with equals.
		int result = getFolderName().hashCode();
		result = 31 * result + getAccountEmail().hashCode();
		return result;
	}
}
