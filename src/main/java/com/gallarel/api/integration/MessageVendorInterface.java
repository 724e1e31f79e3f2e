/*
 * Outbound channel that delivers a subject and content to user identifiers.
 */
package com.gallarel.api.integration;

import java.io.IOException;

public abstract interface MessageVendorInterface {
	public abstract void send(String[] toUsers, String subject, String content) throws Exception, IOException;
}
