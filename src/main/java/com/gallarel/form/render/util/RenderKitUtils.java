package com.gallarel.form.render.util;

/**
 * Helpers of the form renderers.
 */
public class RenderKitUtils {

	/**
	 * Replaces each ${name} in the text by the system property, else the environment variable, of
	 * that name; a name set in neither stays as it is. Null stays null.
	 */
	public static String resolvePlaceholders(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = text.indexOf("${", pos);
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);
			if (end < 0) {
				sb.append(text.substring(pos));
				return sb.toString();
			}
			String name = text.substring(start + 2, end);
			String value = System.getProperty(name);
			if (value == null) {
				value = System.getenv(name);
			}
			sb.append(text, pos, start).append(value != null ? value : text.substring(start, end + 1));
			pos = end + 1;
		}
	}
}
