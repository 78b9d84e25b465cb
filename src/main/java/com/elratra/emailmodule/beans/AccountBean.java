package com.elratra.emailmodule.beans;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * Bean class for accounts table.
 */
public class AccountBean {
	/**
	 * Id identifier
	 */
	private long id;
	/**
	 * Email address of account, also the login
	 */
	private String email;
	/**
	 * Shown name of the account; equals and hashCode ignore it.
	 */
	private String nickname;
	/**
	 * Plain password; DbHelper stores it encrypted
	 */
	private String password;
	/**
	 * ConnectionType name: IMAP, POP3
	 */
	private String type;
	private String incomingServer;
	/**
	 * Ports are plain ints, so an unset port reads as 0.
	 */
	private int incomingPort;
	/**
	 * SecurityType name: NO, START_TLS, SSL_TLS
	 */
	private String incomingSecurityType;
	private String outgoingServer;
	private int outgoingPort;
	/**
	 * SecurityType name: NO, START_TLS, SSL_TLS
	 */
	private String outgoingSecurityType;
	/**
	 * Pgp key of account, null when there is no key
	 */
	private String pgpId;
	/**
	 * Passphrase of the pgpId key; it is passed with pgpId to decrypt the account's stored mail
	 * text.
	 */
	private String pgpPassword;
	/**
	 * Avatar generated from the email
	 */
	private Bitmap ava;
	/**
	 * Folders of account
	 */
	private LinkedList<MailsFolder> folders;

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIncomingServer() {
		return incomingServer;
	}

	public void setIncomingServer(String incomingServer) {
		this.incomingServer = incomingServer;
	}

	public int getIncomingPort() {
		return incomingPort;
	}

	public void setIncomingPort(int incomingPort) {
		this.incomingPort = incomingPort;
	}

	public String getIncomingSecurityType() {
		return incomingSecurityType;
	}

	public void setIncomingSecurityType(String incomingSecurityType) {
		this.incomingSecurityType = incomingSecurityType;
	}

	public String getOutgoingServer() {
		return outgoingServer;
	}

	public void setOutgoingServer(String outgoingServer) {
		this.outgoingServer = outgoingServer;
	}

	public int getOutgoingPort() {
		return outgoingPort;
	}

	public void setOutgoingPort(int outgoingPort) {
		this.outgoingPort = outgoingPort;
	}

	public String getOutgoingSecurityType() {
		return outgoingSecurityType;
	}

	public void setOutgoingSecurityType(String outgoingSecurityType) {
		this.outgoingSecurityType = outgoingSecurityType;
	}

	public String getPgpId() {
		return pgpId;
	}

	public void setPgpId(String pgpId) {
		this.pgpId = pgpId;
	}

	public String getPgpPassword() {
		return pgpPassword;
	}

	public void setPgpPassword(String pgpPassword) {
		this.pgpPassword = pgpPassword;
	}

	public void setAva(Bitmap ava) {
		this.ava = ava;
	}

	/**
	 * Returns the held list itself, so a caller's changes show in the bean.
	 */
	public LinkedList<MailsFolder> getFolders() {
		return folders;
	}

	/**
	 * Keeps the given list, not a copy; later changes to it show here.
	 */
	public void setFolders(LinkedList<MailsFolder> folders) {
		this.folders = folders;
	}

	/**
	 * Identity is the email alone, so a bean holding only the email finds the saved account.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof also turns away null, so equals(null) is false without a separate check.
		if (!(obj instanceof AccountBean))
			return false;
		AccountBean other = (AccountBean) obj;
		// Two beans with no email are equal. The compare is case sensitive, so "A@x" and "a@x" are
		// different accounts.
		return email == null ? other.email == null : email.equals(other.email);
	}

	/**
	 * Must stay in step with equals: the hash of the email alone, 0 when it is null. Beans with
	 * the same email then meet in hashed collections.
	 */
	@Override
	public int hashCode() {
		return email == null ? 0 : email.hashCode();
	}
}
