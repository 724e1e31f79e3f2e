/*
 * Parses an int, returning 0 for null, empty or blank text; other non-numeric text, including
 * padded digits, throws NumberFormatException.
 */
package com.gallarel.client.foundation.portal.service;

public class PortalHelper {
	public static int parseInt(String value) {
		if (value == null || value.trim().length() == 0) {
			return 0;
		}
		return Integer.parseInt(value);
	}
}
