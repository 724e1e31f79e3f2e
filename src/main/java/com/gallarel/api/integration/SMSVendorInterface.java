/*
 * Text channel addressed by mobile numbers, carrying content with no subject.
 */
package com.gallarel.api.integration;

import java.io.IOException;

public abstract interface SMSVendorInterface {
	public abstract void send(String[] toMobiles, String content) throws Exception, IOException;
}
