/*
 * Checked exception that channel code throws when sending or merging fails.
 */
package com.gallarel.engine.foundation.channel;

/**
 * 
 * Channel Exception define
 */
public class ChannelException extends Exception {

	public ChannelException() {}

	public ChannelException(String msg) {
		super(msg);
	}
}
