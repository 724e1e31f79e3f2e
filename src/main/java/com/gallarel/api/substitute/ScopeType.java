/*
 * Defines three substitution scopes as shared instances, each with an int code and an upper-case
 * label kept in stringMap. toString, typeToString and stringToType read that map, valueToType
 * turns a stored code back into its instance, and readResolve uses valueToType so a deserialized
 * object is replaced by the matching constant.
 */
package com.gallarel.api.substitute;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ScopeType implements Serializable {

	private ScopeType(int type) {
		this.value = type; 
	}

	public int getValue() {
		return value;

	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String typeToString(ScopeType type) {
		return (String) stringMap.get(type);
	}

	/**
	 * Labels are compared case-sensitively, so "FOR_PROCESS" yields FOR_PROCESS, while
	 * "for_process" or null yields null.
	 */
	public static ScopeType stringToType(String mode) {
		Iterator it = stringMap.keySet().iterator();
		while (it.hasNext()) {
			ScopeType p = (ScopeType) it.next();
			String tempS = (String) stringMap.get(p);
			if (tempS.equals(mode)) {
				return p;
			}
		}
		return null;
	}
	/**
	 * For example, 3 gives FOR_ACTVITY, while 0 or 4 gives null.
	 */
	public static ScopeType valueToType(int value){
		if(value == FOR_ALL_TYPE){
			return ScopeType.FOR_ALL;
		}else if(value == FOR_PROCESS_TYPE){
			return ScopeType.FOR_PROCESS;
		}else if(value == FOR_ACTIVITY_TYPE){
			return ScopeType.FOR_ACTVITY;
		}
		return null;
	}

	public final static int FOR_ALL_TYPE = 1;

	public final static int FOR_PROCESS_TYPE = 2;

	public final static int FOR_ACTIVITY_TYPE = 3;

	public final static ScopeType FOR_ALL = new ScopeType(ScopeType.FOR_ALL_TYPE);
	public final static ScopeType FOR_PROCESS = new ScopeType(ScopeType.FOR_PROCESS_TYPE);
	public final static ScopeType FOR_ACTVITY = new ScopeType(ScopeType.FOR_ACTIVITY_TYPE);
	/**
	 * Keys compare by identity because equals and hashCode are not overridden, so only the three
	 * constants have labels.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(FOR_ALL, "FOR_ALL");
		stringMap.put(FOR_PROCESS, "FOR_PROCESS");
		stringMap.put(FOR_ACTVITY, "FOR_ACTVITY");
	}

	private int value;

	private Object readResolve() throws ObjectStreamException {
		return valueToType(value);
	}

}
