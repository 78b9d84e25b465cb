package com.elratra.emailmodule;

/**
 * Listener for connection checking
 */
public interface CheckConnectionListener {
	/**
	 * Indicates successful connection
	 */
	void succeeded();

	/**
	 * Indicates failure, includes exception.
	 * 
	 * @param e
	 */
	void failed(Exception e);

}
