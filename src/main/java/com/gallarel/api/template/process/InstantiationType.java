/*
 * Type-safe enum of two shared constants with int codes and text names; stringToType finds a
 * constant by scanning a map from constant to name.
 */
package com.gallarel.api.template.process;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * XPDL simulation instantiation: ONCE or MULTIPLE.
 */
public final class InstantiationType implements Serializable {

	public static final int ONCE_TYPE = 1;
	public static final InstantiationType ONCE = new InstantiationType(ONCE_TYPE);

	public static final int MULTIPLE_TYPE = 2;
	public static final InstantiationType MULTIPLE = new InstantiationType(MULTIPLE_TYPE);

	private int value;

	/**
	 * Maps each constant to its name and is filled once by the static block below.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		// Both constants are declared above this block, so they exist when it runs and neither key
		// is null.
		stringMap.put(ONCE, "ONCE");
		stringMap.put(MULTIPLE, "MULTIPLE");
	}

	private InstantiationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Exact, case-sensitive match on the names; null or unknown text returns null.
	 */
	public static InstantiationType stringToType(String type) {
		Iterator iter = stringMap.keySet().iterator();
		while (iter.hasNext()) {
			InstantiationType tp = (InstantiationType) iter.next();
			// The names are distinct, so at most one entry matches and the HashMap's iteration
			// order does not change the result; "MULTIPLE" gives MULTIPLE, while "multiple" and
			// null give null.
			if (stringMap.get(tp).equals(type))
				return tp;
		}
		return null;
	}
}
