package com.elratra.emailmodule;

import java.io.InputStream;

/**
 * Listener to download attachment callbacks
 */
public interface DownloadAttachmentListener {
	/**
	 * An action on success
	 * 
	 * @param stream
	 *            - the attachment content stream
	 */
	void succeeded(InputStream stream);

	/**
	 * An action on failure
	 * 
	 * @param reason
	 *            - the cause of error
	 */
	void failed(String reason);
}
