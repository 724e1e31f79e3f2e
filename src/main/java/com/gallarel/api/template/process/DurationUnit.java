/*
 * Fixed set of six time units, each with an int code, a one-letter string form and a millisecond
 * length. Two static maps keyed by the six constants drive toString, stringToType and
 * toMilliseconds. The class has no equals or hashCode, so lookups match by identity. readResolve
 * swaps a deserialized unit for its shared constant so those lookups still succeed.
 */
package com.gallarel.api.template.process;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class DurationUnit implements Serializable {
	
	public static final int YEAR_TYPE = 1;
	public static final int MONTH_TYPE = 2;
	public static final int DAY_TYPE = 3;
	public static final int HOUR_TYPE = 4;
	public static final int MINUTE_TYPE = 5;
	public static final int SECOND_TYPE = 6;
	
	public static final DurationUnit YEAR = new DurationUnit(YEAR_TYPE);
	public static final DurationUnit MONTH = new DurationUnit(MONTH_TYPE);
	public static final DurationUnit DAY = new DurationUnit(DAY_TYPE);
	public static final DurationUnit HOUR = new DurationUnit(HOUR_TYPE);
	public static final DurationUnit MINUTE = new DurationUnit(MINUTE_TYPE);
	public static final DurationUnit SECOND = new DurationUnit(SECOND_TYPE);
	
	/**
	 * Keyed by instance identity: a unit built with the public constructor, even with a known
	 * code, is not found, so its toString gives null.
	 */
	private static HashMap stringMap = new HashMap();
	private static HashMap unitToMillisecondsMap = new HashMap();

	static {
		stringMap.put(YEAR, "Y");
		stringMap.put(MONTH, "M");
		stringMap.put(DAY, "D");
		stringMap.put(HOUR, "h");
		stringMap.put(MINUTE, "m");
		stringMap.put(SECOND, "s");
		
		unitToMillisecondsMap.put(SECOND, new Long(1000L));
		unitToMillisecondsMap.put(MINUTE, new Long(1000*60L));
		unitToMillisecondsMap.put(HOUR, new Long(1000*60*60L));
		unitToMillisecondsMap.put(DAY, new Long(1000*60*60*24L));
		// Months count as 30 days and years as 365, e.g. MONTH is 86,400,000 × 30 = 2,592,000,000
		// ms and YEAR is 31,536,000,000 ms.
		unitToMillisecondsMap.put(MONTH, new Long(1000*60*60*24*30L));
		unitToMillisecondsMap.put(YEAR, new Long(1000*60*60*24*365L));
	}

	private int value;

	public DurationUnit(int aValue) {
		this.value = aValue;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Without this, deserialization would create a new object that misses both identity-keyed
	 * maps; codes outside 1 to 6 keep the read instance.
	 */
	private Object readResolve() {
		switch (this.value) {
		case YEAR_TYPE: return YEAR;
		case MONTH_TYPE: return MONTH;
		case DAY_TYPE: return DAY;
		case HOUR_TYPE: return HOUR;
		case MINUTE_TYPE: return MINUTE;
		case SECOND_TYPE: return SECOND;
		default: return this;
		}
	}
	
	@Override
	public String toString() {
		return DurationUnit.typeToString(this);
	}
	
	public long toMilliseconds() {
		return unitToMilliseconds(this);
	}
	
	public static String typeToString(DurationUnit type) {
		return (String)stringMap.get(type);
	}
	
	/**
	 * Linear, case-sensitive scan: "M" gives MONTH but "m" gives MINUTE; an unknown string or null
	 * gives null.
	 */
	public static DurationUnit stringToType(String type) {
		for(Iterator keys = stringMap.keySet().iterator(); keys.hasNext();) {
			DurationUnit key = (DurationUnit) keys.next();
			String stringValue = (String)stringMap.get(key);
			if(stringValue.equals(type)) {
				return key;
			}
		}
		
		return null;
	}
	
	/**
	 * Throws for null or for any instance other than the six constants.
	 */
	public static long unitToMilliseconds(DurationUnit unit) {
		Long value = (Long) unitToMillisecondsMap.get(unit);
		if(value==null)
			throw new IllegalArgumentException("Unknown duration unit: " + unit);
		return value.longValue();
	}
}
