package com.gallarel.template.object.util;

/**
 * Encodes text written into XPDL attributes and elements so that it reads back unchanged: XML
 * parsers fold line breaks and tabs in attribute values into spaces, so these (and the escape
 * character '%' itself) are written as %XX and restored by decode. Null stays null; text without
 * these characters is left as it is.
 */
public class XMLEncoder {

	public static String encode(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' || c == '\n' || c == '\r' || c == '\t') {
				sb.append('%');
				String hex = Integer.toHexString(c).toUpperCase();
				if (hex.length() < 2)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Restores what encode wrote. A '%' that is not followed by one of the encoded codes is kept
	 * as it is.
	 */
	public static String decode(String value) {
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length()) {
				String code = value.substring(i + 1, i + 3).toUpperCase();
				if (code.equals("25") || code.equals("0A") || code.equals("0D") || code.equals("09")) {
					sb.append((char) Integer.parseInt(code, 16));
					i += 2;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
