/*
 * Typesafe enumeration of the duration units DAY (1), HOUR (2) and MINUTE (3), convertible to and
 * from ints and the upper-case strings DAY, HOUR and MINUTE.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class DurationUnitType implements Serializable {
	
	private int value;

	private static final long serialVersionUID = -1468106382832227136L;

	private DurationUnitType(int value) {
		this.value = value;
	}

	public int getValue() {
		return (this.value);
	}

	/**
	 * Swaps a deserialized copy for the matching constant so that == and the identity-keyed
	 * stringMap keep working. An unknown value resolves to null.
	 */
	private Object readResolve() {
		return (valueToType(this.value));
	}

	public String toString() {
		return ((String) stringMap.get(this));
	}

	public static String typeToString(DurationUnitType deadLineType) {
		return ((String) stringMap.get(deadLineType));
	}

	/**
	 * Matching is exact and case-sensitive: HOUR returns HOUR, while Hour or null returns null.
	 */
	public static DurationUnitType stringToType(String str) {
		Iterator e = stringMap.keySet().iterator();
		DurationUnitType deadLineType;
		String theValue;
		while (e.hasNext() == true) {
			deadLineType = (DurationUnitType) e.next();
			theValue = (String) stringMap.get(deadLineType);
			if (theValue.equals(str) == true)
				return (deadLineType);
		}
		return (null);
	}

	/**
	 * Only 1 to 3 map to a unit; for example, 0 or 4 returns null.
	 */
	public static DurationUnitType valueToType(int value) {
		if (value == _DAY_TYPE)
			return (DurationUnitType.DAY);
		else if (value == _HOUR_TYPE)
			return (DurationUnitType.HOUR);
		else if (value == _MINUTE_TYPE)
			return (DurationUnitType.MINUTE);
		else
			return (null);
	}

	public static final int _DAY_TYPE = 1;

	public static final int _HOUR_TYPE = 2;

	public static final int _MINUTE_TYPE = 3;

	public static final DurationUnitType DAY = new DurationUnitType(_DAY_TYPE);

	public static final DurationUnitType HOUR = new DurationUnitType(_HOUR_TYPE);

	public static final DurationUnitType MINUTE = new DurationUnitType(_MINUTE_TYPE);

	private static HashMap stringMap = new HashMap();

	static {
		stringMap.put(DAY, "DAY");

		stringMap.put(HOUR, "HOUR");

		stringMap.put(MINUTE, "MINUTE");
	}
}
