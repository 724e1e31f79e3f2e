/*
 * Type-safe enumeration of how an id column is stored, as text or as a number, each constant
 * carrying its int code and a display name.
 */
package com.gallarel.engine.foundation.organization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class IDType implements Serializable {

	public static final int _STRING_TYPE = 1;

	public static final int _NUMBER_TYPE = 2;

	public static final IDType STRING = new IDType(_STRING_TYPE);

	public static final IDType NUMBER = new IDType(_NUMBER_TYPE);

	private int _value;
	
	/**
	 * Filled by the static block below after STRING and NUMBER exist; toString and stringToType
	 * both read it, keyed by the constant instances.
	 */
	private static HashMap stringMap = new HashMap();

	
	private IDType(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return (String)stringMap.get(this); 
	}

	/**
	 * Scans the names linearly and returns the constant whose name equals s exactly, so "Number"
	 * maps to NUMBER while "number" or null yields null.
	 */
	public static IDType stringToType(String s) {
		for (Iterator i = stringMap.keySet().iterator(); i.hasNext();) {
			IDType c = (IDType) i.next();
			String v = (String) stringMap.get(c);
			if (v.equals(s)) {
				return c;
			}	
		}
		return null;
	}

	
	/**
	 * Maps 1 to STRING and 2 to NUMBER; any other code throws an Error rather than returning null.
	 */
	public static IDType valueToType(int i) {
		switch (i) {
		case _STRING_TYPE:
			return STRING;
		case _NUMBER_TYPE:
			return NUMBER;
		default:
			throw new java.lang.Error("Enum out of range: [1..6]: " + i);
		}
	}

	static {
		stringMap.put(STRING, "String");
		stringMap.put(NUMBER, "Number");
	}
			
	

}
