/*
 * Models a closed two-value type, PROCESS with code 1 and ACTIVITY with code 2, as singleton
 * instances that convert to and from their int codes and their names.
 */
package com.gallarel.api.instance.assistant;

import java.util.HashMap;
import java.util.Iterator;

public class UrgencyTargetType {
	public static final int PROCESS_TYPE = 1;
	public static final int ACTIVITY_TYPE = 2;
	private int value;
	public static final UrgencyTargetType PROCESS = new UrgencyTargetType(PROCESS_TYPE);
	public static final UrgencyTargetType ACTIVITY = new UrgencyTargetType(ACTIVITY_TYPE);
	/**
	 * Keys are the instances themselves, compared by identity since equals and hashCode are not
	 * overridden; the static block below fills it after both constants exist.
	 */
	private static HashMap stringMap = new HashMap();

	private UrgencyTargetType(int val) {
		this.value = val;
	}

	public int getValue() {
		return this.value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String typeToString(UrgencyTargetType type) {
		return (String) stringMap.get(type);
	}

	/**
	 * Scans every entry for an exact, case-sensitive name match: "ACTIVITY" returns ACTIVITY,
	 * while "activity" or null returns null.
	 */
	public static UrgencyTargetType stringToType(String type) {
		Iterator i = stringMap.keySet().iterator();
		while (i.hasNext()) {
			UrgencyTargetType key = (UrgencyTargetType) i.next();

			String stringValue = (String) stringMap.get(key);
			if (stringValue.equals(type)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Unknown codes return null here rather than throwing, e.g. 3 gives null.
	 */
	public static UrgencyTargetType valueToType(int value) {
		if (value == PROCESS_TYPE)
			return PROCESS;
		if (value == ACTIVITY_TYPE) {
			return ACTIVITY;
		}
		return null;
	}

	static {
		stringMap.put(PROCESS, "PROCESS");
		stringMap.put(ACTIVITY, "ACTIVITY");
	}
}
