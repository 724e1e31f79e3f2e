/*
 * Implements a fixed set of three conformance levels as singleton instances, each with an int
 * code, and maps a code or a name back to its instance. The name table is keyed by the instances
 * themselves. Because equals is not overridden, lookups match by identity, so readResolve is what
 * keeps deserialized copies tied to the shared constants.
 */
package com.gallarel.template.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * 功能描述：WMConformanceClass常量类
 * 参数描述：无
 */
public final class ConformanceClass implements Serializable{

	public static final int FULL_BLOCKED_TYPE = 1;

	public static final int LOOP_BLOCKED_TYPE = 2;

	public static final int NON_BLOCKED_TYPE = 3;

	public static final ConformanceClass FULL_BLOCKED = new ConformanceClass(FULL_BLOCKED_TYPE);

	public static final ConformanceClass LOOP_BLOCKED = new ConformanceClass(LOOP_BLOCKED_TYPE);

	public static final ConformanceClass NON_BLOCKED = new ConformanceClass(NON_BLOCKED_TYPE);

	private static HashMap stringMap = new HashMap();
	
	static {
		stringMap.put(FULL_BLOCKED, "FULL_BLOCKED");
		stringMap.put(LOOP_BLOCKED, "LOOP_BLOCKED");
		stringMap.put(NON_BLOCKED, "NON_BLOCKED");
	}

	private int value;

	private ConformanceClass(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Swaps a deserialized copy for the shared constant; without this, toString on the copy would
	 * find no table entry and return null, and an unknown code would resolve to null.
	 */
	private Object readResolve() {
		return valueToClass(value);
	}

	public static ConformanceClass valueToClass(int value) {
		if (value == FULL_BLOCKED_TYPE)
			return FULL_BLOCKED;
		else if (value == LOOP_BLOCKED_TYPE)
			return LOOP_BLOCKED;
		else if (value == NON_BLOCKED_TYPE)
			return NON_BLOCKED;
		else
			return null;
	}

    public String toString() {
        return (String) stringMap.get(this);
    }

    public static String typeToString(ConformanceClass type) {
        return (String) stringMap.get(type);
    }

    /**
     * Scans all three entries in turn; a null or unknown name returns null, while "LOOP_BLOCKED"
     * returns LOOP_BLOCKED.
     */
    public static ConformanceClass stringToType(String value) {
        Iterator iter = stringMap.keySet().iterator();

        while (iter.hasNext()) {
            ConformanceClass type = (ConformanceClass) iter.next();
            String tmpValue = (String) stringMap.get(type);

            if (tmpValue.equals(value))
                return type;
        }

        return null;
    }

}
