/*
 * Enumerates two substitution kinds, NORMAL with code 1 and TIMEOUT with code 2, as shared
 * instances whose labels are kept in stringMap. valueToType maps a code back to its instance, and
 * readResolve uses it so a deserialized object is swapped for the matching constant.
 */
package com.gallarel.api.substitute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class SubstituteType implements Serializable {

	private static final long serialVersionUID = 1L;

	private SubstituteType(int type) {
		this.value = type; 
	}

	public int getValue() {
		return value;

	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String typeToString(SubstituteType type) {
		return (String) stringMap.get(type);
	}

	public static SubstituteType stringToType(String mode) {
		Iterator it = stringMap.keySet().iterator();
		while (it.hasNext()) {
			SubstituteType p = (SubstituteType) it.next();
			String tempS = (String) stringMap.get(p);
			if (tempS.equals(mode)) {
				return p;
			}
		}
		return null;
	}
	public static SubstituteType valueToType(int value){
		if(value == NORMAL_TYPE){
			return NORMAL;
		}else if(value == TIMEOUT_TYPE){
			return TIMEOUT;
		}
		return null;
	}

	public final static int NORMAL_TYPE = 1;

	public final static int TIMEOUT_TYPE = 2;

	public final static SubstituteType NORMAL = new SubstituteType(SubstituteType.NORMAL_TYPE);
	public final static SubstituteType TIMEOUT = new SubstituteType(SubstituteType.TIMEOUT_TYPE);
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(NORMAL, "NORMAL");
		stringMap.put(TIMEOUT, "TIMEOUT");
	}

	private int value;

	/**
	 * A code other than 1 or 2 has no constant, so the deserialized object itself is kept. Its
	 * toString then returns null, because stringMap lookups go by identity.
	 */
	private Object readResolve() {
		SubstituteType type = valueToType(value);
		return type != null ? type : this;
	}
}
