package com.elratra.emailmodule.beans;

/**
 * Bean class for attachments table.
 */
public class Attachment {
	/**
	 * Table name
	 */
	public static final String TABLE_NAME = "_attachments";
	/**
	 * Identifier column
	 */
	public static final String ID = "_id";
	/**
	 * Link to column {@link MailBean#ID}
	 */
	public static final String MESSAGE_ID = "_message_id";

	/**
	 * Name of attachment file
	 */
	public static final String ATTACHMENT_NAME = "_attachment_name";
	/**
	 * Name of attachment file
	 */
	private String attachmentName;

	/**
	 * Path to attachment file
	 */
	private String attachmentPath;
	/**
	 * Link to column {@link MailBean#ID}
	 */
	private String messageId;

	/**
	 * Local path of the attachment file. It is not among the table column constants, so only the
	 * name and the message link have columns.
	 */
	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Holds the value stored under MESSAGE_ID, which links the attachment to the owning mail row.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

}
