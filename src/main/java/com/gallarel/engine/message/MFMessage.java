/*
 * Lazily creates one shared instance that loads the MFMessages bundle from this class's package.
 * Each lookup re-decodes the stored value's ISO8859_1 bytes as gb2312, and can then fill
 * MessageFormat placeholders from arguments.
 */
package com.gallarel.engine.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MFMessage {
	private static MFMessage message = null;
	private ResourceBundle resource;

	private MFMessage() {
	}

	public static synchronized MFMessage getInstance() {
		if (message == null) {
			message = new MFMessage();
			message.open("MFMessages");
		}
		return message;
	}

	private void open(String bundleName) {
		String className = MFMessage.class.getName();
		className = className.substring(0, className.lastIndexOf('.') + 1)
				+ bundleName;
		// This writes through the static field, so it relies on getInstance assigning message
		// before calling open.
		message.resource = ResourceBundle.getBundle(className);
	}

	public final String get(String key) {
		return getLocalString(resource.getString(key));
	}

	public final String get(String key, String arg) {
		// A null argument skips formatting, so placeholders such as {0} stay in the text.
		if (arg == null)
			return getLocalString(resource.getString(key));
		else
			return get(key, new String[] { arg });
	}

	public final String get(String key, String[] args) {
		String value = getLocalString(resource.getString(key));
		if (value == null) {
			return null;
		}
		// For example, "Hello {0}" with args {"Ann"} becomes "Hello Ann".
		return MessageFormat.format(value, args);
	}

	private String getLocalString(String value) {
		try {
			value = transCode(value);
			return value;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Decoding failures return null instead of throwing.
	 */
	private String transCode(String value) {
		try {
			if (value == null) {
				return null;
			} else {
				value = new String((value).getBytes("ISO8859_1"), "gb2312");
				return value;
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
