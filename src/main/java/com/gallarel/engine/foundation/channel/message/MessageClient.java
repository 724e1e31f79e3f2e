package com.gallarel.engine.foundation.channel.message;

import com.gallarel.api.integration.MessageVendorInterface;

import java.io.IOException;

/**
 * The MessageClient class is a message vendor implementation that sends nothing.
 * 
 **/
public class MessageClient implements MessageVendorInterface{

	/**
	 * Ignores its arguments and returns at once, so configuring this class turns message delivery
	 * off.
	 */
	public void send(String[] userIds, String subject, String content) throws Exception,IOException {
		
	}

}
