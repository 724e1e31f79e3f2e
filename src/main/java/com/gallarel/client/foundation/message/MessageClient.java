/*
 * Sends a titled message to each recipient key by storing one type-0 message per key through
 * MessageHelper, with an empty sender name and reference and no URL.
 */
package com.gallarel.client.foundation.message;

import com.gallarel.api.integration.MessageVendorInterface;

import java.io.IOException;

/**
 * 功能：消息发送
 */

public class MessageClient implements MessageVendorInterface{

	@Override
	public void send(String[] recipients, String title,
			String content) throws Exception, IOException {
		MessageHelper helper = new MessageHelper();
		for (int i = 0; i < recipients.length; i++) {
			String key = recipients[i];
			helper.addUserMessage(key, "", title, null, content, "", 0);
		}
	}

}
