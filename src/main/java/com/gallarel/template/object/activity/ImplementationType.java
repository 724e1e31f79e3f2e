package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * How an implementation activity is carried out, named as the XPDL Implementation child element: No, Tool or SubFlow.
 */
public final class ImplementationType implements Serializable {

	public static final int NO_TYPE = 1;
	public static final ImplementationType NO = new ImplementationType(NO_TYPE);

	public static final int TOOL_TYPE = 2;
	public static final ImplementationType TOOL = new ImplementationType(TOOL_TYPE);

	public static final int SUBFLOW_TYPE = 3;
	public static final ImplementationType SUBFLOW = new ImplementationType(SUBFLOW_TYPE);

	private int value;

	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(NO, "No");
		stringMap.put(TOOL, "Tool");
		stringMap.put(SUBFLOW, "SubFlow");
	}

	private ImplementationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Exact, case-sensitive match on the names; null or unknown text returns null.
	 */
	public static ImplementationType stringToType(String type) {
		Iterator iter = stringMap.keySet().iterator();
		while (iter.hasNext()) {
			ImplementationType tp = (ImplementationType) iter.next();
			if (stringMap.get(tp).equals(type))
				return tp;
		}
		return null;
	}

	/**
	 * Unknown values return null.
	 */
	public static ImplementationType valueToType(int value) {
		if (value == NO_TYPE)
			return NO;
		if (value == TOOL_TYPE)
			return TOOL;
		if (value == SUBFLOW_TYPE)
			return SUBFLOW;
		return null;
	}
}
