/*
 * Declares getters only, so a message record's text, id, creation time, user id and read flag are
 * readable but not settable through this type.
 */
package com.gallarel.api.instance.assistant;

public abstract interface MessageInfo {
	public abstract String getSubject();

	public abstract String getContent();

	public abstract String getId();

	public abstract java.sql.Timestamp getCreatedDate();

	public abstract boolean getIsReadedFlag();

	public abstract String getUserId();
}
