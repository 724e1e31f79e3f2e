/*
 * Constant class for seven time units, YEAR through MINUTE, with int codes 1 to 7. Two static maps
 * are keyed by the code written as a decimal string: stringMap gives the unit's name and typeMap
 * gives the instance. toString and typeToString go from code to name, and stringToType goes from
 * name to code to instance. valueToType instead maps the int code directly through comparisons and
 * returns null for any other number.
 */
package com.gallarel.api.scheduler;

import java.util.HashMap;
import java.util.Iterator;

public class DurationUnitType {

	private int value;

	private DurationUnitType(int type) {
		this.value = type;
	}

	public int getValue() {
		return value;
	}

	public String toString() {
		// stringMap is keyed by the value as a String
		return (String) stringMap.get(String.valueOf(this.value));
	}

	/**
	 * The argument must be non-null, because its value is read before the lookup.
	 */
	public static String typeToString(DurationUnitType status) {
		return (String) stringMap.get(String.valueOf(status.getValue()));
	}

	/**
	 * Example: "WEEK" matches key "4" in stringMap, and typeMap.get("4") returns WEEK; unknown or
	 * null names return null.
	 */
	public static DurationUnitType stringToType(String status) {
		Iterator keyNames = stringMap.keySet().iterator();

		while (keyNames.hasNext()) {
			String key = (String) keyNames.next();
			String value = (String) stringMap.get(key);
			if (value.equals(status))
				return (DurationUnitType) typeMap.get(key);
		}
		return null;
	}

	public static DurationUnitType valueToType(int status) {
		if (status == YEAR_TYPE)
			return YEAR;
		if (status == SEASON_TYPE)
			return SEASON;
		if (status == MONTH_TYPE)
			return MONTH;
		if (status == WEEK_TYPE)
			return WEEK;
		if (status == DAY_TYPE)
			return DAY;
		if (status == HOUR_TYPE)
			return HOUR;
		if (status == MINUTE_TYPE)
			return MINUTE;

		return null;
	}

	public static final int YEAR_TYPE = 1;

	public static final int SEASON_TYPE = 2;

	public static final int MONTH_TYPE = 3;

	public static final int WEEK_TYPE = 4;

	public static final int DAY_TYPE = 5;

	public static final int HOUR_TYPE = 6;

	public static final int MINUTE_TYPE = 7;

	public static final DurationUnitType YEAR = new DurationUnitType(YEAR_TYPE);

	public static final DurationUnitType SEASON = new DurationUnitType(
			SEASON_TYPE);

	public static final DurationUnitType MONTH = new DurationUnitType(
			MONTH_TYPE);

	public static final DurationUnitType WEEK = new DurationUnitType(WEEK_TYPE);

	public static final DurationUnitType DAY = new DurationUnitType(DAY_TYPE);

	public static final DurationUnitType HOUR = new DurationUnitType(HOUR_TYPE);

	public static final DurationUnitType MINUTE = new DurationUnitType(
			MINUTE_TYPE);

	/**
	 * Both maps must share the same seven keys; a unit added to only one of them makes toString or
	 * stringToType return null for it.
	 */
	private static HashMap stringMap = new HashMap();
	private static HashMap typeMap = new HashMap();
	static {
		typeMap.put("1", YEAR);
		typeMap.put("2", SEASON);
		typeMap.put("3", MONTH);
		typeMap.put("4", WEEK);
		typeMap.put("5", DAY);
		typeMap.put("6", HOUR);
		typeMap.put("7", MINUTE);

		stringMap.put("1", "YEAR");
		stringMap.put("2", "SEASON");
		stringMap.put("3", "MONTH");
		stringMap.put("4", "WEEK");
		stringMap.put("5", "DAY");
		stringMap.put("6", "HOUR");
		stringMap.put("7", "MINUTE");
	}
}
