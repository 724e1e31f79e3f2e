/*
 * Constant class for two job kinds: CREATEPROCESS with code 1 and USERDEFINED with code 2. As with
 * the duration units, stringMap and typeMap are keyed by the code as a decimal string. This lets a
 * name resolve to its code and then to the shared instance.
 */
package com.gallarel.api.scheduler;

import java.util.HashMap;
import java.util.Iterator;

public class JobType {
	private int value;

	private JobType(int type) {
		this.value = type;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		// stringMap is keyed by the value as a String
		return (String) stringMap.get(String.valueOf(this.getValue()));
	}

	public static String typeToString(JobType status) {
		return (String) stringMap.get(String.valueOf(status.getValue()));
	}

	/**
	 * "USERDEFINED" finds key "2" and returns USERDEFINED; any other string, null included,
	 * returns null.
	 */
	public static JobType stringToType(String status) {
		Iterator keyNames = stringMap.keySet().iterator();

		while (keyNames.hasNext()) {
			String key = (String) keyNames.next();
			String value = (String) stringMap.get(key);
			if (value.equals(status))
				return (JobType) typeMap.get(key);
		}
		return null;
	}

	/**
	 * Codes other than 1 and 2, such as 0, return null rather than a default.
	 */
	public static JobType valueToType(int status) {
		if (status == CREATEPROCESS_TYPE)
			return CREATEPROCESS;
		if (status == USERDEFINED_TYPE)
			return USERDEFINED;
		return null;
	}

	
	public static final int CREATEPROCESS_TYPE = 1;

	public static final int USERDEFINED_TYPE = 2;

	public static final JobType CREATEPROCESS = new JobType(
			CREATEPROCESS_TYPE);

	public static final JobType USERDEFINED = new JobType(USERDEFINED_TYPE);
	
	private static HashMap stringMap = new HashMap();
	private static HashMap typeMap = new HashMap();
	static {
		typeMap.put("1", CREATEPROCESS);
		typeMap.put("2", USERDEFINED);

		stringMap.put("1", "CREATEPROCESS");
		stringMap.put("2", "USERDEFINED");
	}
}
