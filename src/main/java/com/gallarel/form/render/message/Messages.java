package com.gallarel.form.render.message;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the rendered pages. A key is either a message key of the bundle
 * com.gallarel.form.render.message.messages or the text itself; a key the bundle does not hold is
 * returned as it is.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.gallarel.form.render.message.messages"; //$NON-NLS-1$

	private Messages() {
	}

	public static String getResourceString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
