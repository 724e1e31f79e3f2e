/*
 * Constant class for the three job states, each carrying an int code and a name. The private
 * constructor means only RUNNING, SUSPENDED and COMPLETED ever exist, so they can be compared with
 * ==. stringMap is keyed by the instances themselves and supplies the names for toString and for
 * the name-to-instance search.
 */
package com.gallarel.api.scheduler;

import java.util.HashMap;
import java.util.Iterator;

public class CustomizedJobStatus {

	private int value;

	private CustomizedJobStatus(int type) {
		this.value = type;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String typeToString(CustomizedJobStatus status) {
		return (String) stringMap.get(status);
	}

	/**
	 * Scans the three entries; an unknown name, a different case or null gives null, e.g.
	 * "running" returns null.
	 */
	public static CustomizedJobStatus stringToType(String status) {
		Iterator keyNames = stringMap.keySet().iterator();
		while (keyNames.hasNext()) {
			CustomizedJobStatus key = (CustomizedJobStatus) keyNames.next();
			String value = (String) stringMap.get(key);
			if (value.equals(status))
				return key;
		}
		return null;
	}

	public static CustomizedJobStatus valueToType(int status) {
		if (status == RUNNING_TYPE)
			return RUNNING;
		if (status == SUSPENDED_TYPE)
			return SUSPENDED;
		if (status == COMPLETED_TYPE)
			return COMPLETED;
		return null;
	}

	public static final int RUNNING_TYPE = 1;

	public static final int SUSPENDED_TYPE = 2;

	public static final int COMPLETED_TYPE = 3;

	public static final CustomizedJobStatus RUNNING = new CustomizedJobStatus(
			RUNNING_TYPE);

	public static final CustomizedJobStatus SUSPENDED = new CustomizedJobStatus(
			SUSPENDED_TYPE);

	public static final CustomizedJobStatus COMPLETED = new CustomizedJobStatus(
			COMPLETED_TYPE);

	/**
	 * Declared after the constants, so the static block puts already-built instances into the map.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(RUNNING, "RUNNING");
		stringMap.put(SUSPENDED, "SUSPENDED");
		stringMap.put(COMPLETED, "COMPLETED");
	}
}
