/*
 * Typesafe enumeration of the deadline kinds DURATION (1) and TIMEPOINT (2), with conversions
 * between instance, int and display string.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class DeadLineType implements Serializable {

	private int value;

	private static final long serialVersionUID = -1468106382832227136L;

	private DeadLineType(int value) {
		this.value = value;
	}

	public int getValue() {
		return (this.value);
	}

	/**
	 * Deserialization would otherwise produce a new instance. Returning the shared constant keeps
	 * == checks and stringMap lookups working, since equals is not overridden and the map keys on
	 * identity.
	 */
	private Object readResolve() {
		return (valueToType(this.value));
	}

	public String toString() {
		return ((String) stringMap.get(this));
	}

	public static String typeToString(DeadLineType deadLineType) {
		return ((String) stringMap.get(deadLineType));
	}

	/**
	 * Linear scan over stringMap; an unknown or null string returns null. Matching is
	 * case-sensitive, so Duration gives DURATION but duration gives null.
	 */
	public static DeadLineType stringToType(String str) {
		Iterator e = stringMap.keySet().iterator();
		DeadLineType deadLineType;
		String theValue;
		while (e.hasNext() == true) {
			deadLineType = (DeadLineType) e.next();
			theValue = (String) stringMap.get(deadLineType);
			if (theValue.equals(str) == true)
				return (deadLineType);
		}
		return (null);
	}

	/**
	 * Any value other than 1 or 2 maps to null.
	 */
	public static DeadLineType valueToType(int value) {
		if (value == DURATION_TYPE)
			return (DeadLineType.DURATION);
		else if (value == TIMEPOINT_TYPE)
			return (DeadLineType.TIMEPOINT);
		else
			return (null);
	}

	public static final int DURATION_TYPE = 1;

	public static final int TIMEPOINT_TYPE = 2;

	public static final DeadLineType DURATION = new DeadLineType(DURATION_TYPE);

	public static final DeadLineType TIMEPOINT = new DeadLineType(TIMEPOINT_TYPE);

	private static HashMap stringMap = new HashMap();

	static {
		stringMap.put(DURATION, "Duration");

		stringMap.put(TIMEPOINT, "TimePoint");
	}
}
