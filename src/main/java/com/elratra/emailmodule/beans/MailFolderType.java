package com.elratra.emailmodule.beans;

/**
 * Type of {@link MailsFolder}
 */
public enum MailFolderType {
	/**
	 * DRAFT_FOLDER marks the folder used to store drafts. Every other folder is REGULAR_FOLDER.
	 */
	REGULAR_FOLDER, DRAFT_FOLDER
}
