/*
 * Second user-messaging channel with the same subject-and-content send contract.
 */
package com.gallarel.api.integration;

import java.io.IOException;

public abstract interface RTXVendorInterface {
	public abstract void send(String[] toUsers, String subject, String content) throws Exception, IOException;
}
