package com.elratra.emailmodule.beans;

/**
 * Black list of server message ids.
 */
public class BlackListBean {
	/**
	 * Table name
	 */
	public static final String TABLE_NAME = "_black_list";

	/**
	 * Identifier column
	 */
	public static final String ID = "_id";
	/**
	 * Server id
	 */
	public static final String SERVER_MESSAGE_ID = "_server_id";

}
