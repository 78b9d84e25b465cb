package com.elratra.emailmodule.beans;

import android.graphics.Bitmap;

/**
 * Bean class for contacts table.
 */
public class ContactBean {
	/**
	 * Id identifier
	 */
	private long id;
	/**
	 * Email address of contact
	 */
	private String email;
	private String nickname;
	/**
	 * Pgp key of contact, may be null
	 */
	private String pgpId;
	/**
	 * Icon generated from the email
	 */
	private Bitmap icon;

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

	/**
	 * FragmentNewEmail reads null as no known key and asks the user to pick one before sending.
	 */
	public String getPgpId() {
		return pgpId;
	}

	public void setPgpId(String pgpId) {
		this.pgpId = pgpId;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}
