package com.gallarel.engine.service.helper;

/**
 * Measures of text drawn on the diagrams.
 */
public class ImageUtils {

	private static final String WIDE_CHAR = "[\u0391-\uFFE5]";

	/**
	 * Drawn width of a text in pixels: 12 for each wide (Chinese) character, 6 for any other.
	 */
	public static int getCharsLength(String text) {
		if (text == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += text.substring(i, i + 1).matches(WIDE_CHAR) ? 12 : 6;
		}
		return length;
	}
}
