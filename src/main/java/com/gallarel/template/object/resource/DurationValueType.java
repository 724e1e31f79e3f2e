/*
 * Typesafe enumeration of how a duration value is given, STATIC (1) or DYNAMIC (2), convertible to
 * and from ints and the strings STATIC and DYNAMIC.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class DurationValueType implements Serializable {

	private int value;

	private static final long serialVersionUID = -1468106382832227136L;

	private DurationValueType(int value) {
		this.value = value;
	}

	public int getValue() {
		return (this.value);
	}

	/**
	 * Looks this instance up in stringMap, which keys on object identity because equals and
	 * hashCode are not overridden.
	 */
	public String toString() {
		return ((String) stringMap.get(this));
	}

	public static String typeToString(DurationValueType deadLineType) {
		return ((String) stringMap.get(deadLineType));
	}

	/**
	 * Exact, case-sensitive match; an unknown or null string returns null.
	 */
	public static DurationValueType stringToType(String str) {
		Iterator e = stringMap.keySet().iterator();
		DurationValueType deadLineType;
		String theValue;
		while (e.hasNext() == true) {
			deadLineType = (DurationValueType) e.next();
			theValue = (String) stringMap.get(deadLineType);
			if (theValue.equals(str) == true)
				return (deadLineType);
		}
		return (null);
	}

	/**
	 * Values other than 1 and 2 return null.
	 */
	public static DurationValueType valueToType(int value) {
		if (value == _STATIC_TYPE)
			return (DurationValueType.STATIC);
		else if (value == _DYNAMIC_TYPE)
			return (DurationValueType.DYNAMIC);
		else
			return (null);
	}

	public static final int _STATIC_TYPE = 1;

	public static final int _DYNAMIC_TYPE = 2;

	public static final DurationValueType STATIC = new DurationValueType(_STATIC_TYPE);

	public static final DurationValueType DYNAMIC = new DurationValueType(_DYNAMIC_TYPE);

	private static HashMap stringMap = new HashMap();

	static {
		stringMap.put(STATIC, "STATIC");

		stringMap.put(DYNAMIC, "DYNAMIC");
	}
}
