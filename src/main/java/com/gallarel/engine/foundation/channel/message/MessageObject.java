/*
 * Holds the target user id array that MessageChannel reads; the array is stored and returned as
 * given, null by default.
 */
package com.gallarel.engine.foundation.channel.message;

import com.gallarel.engine.foundation.channel.ChannelObject;

/**
 * MessageObject includes userIds 
 *
 */
public class MessageObject extends ChannelObject {
	private String[] userIds=null;
	public String[] getUserIds() {
		return userIds;
	}
	public void setUserIds(String[] userIds) {
		this.userIds = userIds;
	}
}
