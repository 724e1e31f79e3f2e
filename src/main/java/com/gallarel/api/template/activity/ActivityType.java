/*
 * Enumerates three activity node kinds, ROUTE, BLOCKACTIVITY and IMPLEMENTATION, as shared
 * instances with codes 1 to 3, and maps each one to a mixed-case label. modeToString and
 * stringToMode convert between instances and labels through stringMap, valueToType converts a
 * code, and the types array lists all three for iteration.
 */
package com.gallarel.api.template.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ActivityType implements Serializable {

	private ActivityType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;

	}

	public String toString() {
		return (String) ActivityType.stringMap.get(this);
	}

	public static String modeToString(ActivityType mode) {
		return (String) ActivityType.stringMap.get(mode);
	}

	/**
	 * Matching is case-sensitive against "Route", "BlockActivity" and "Implementation", so "ROUTE"
	 * or null returns null.
	 */
	public static ActivityType stringToMode(String mode) {

		for (Iterator it = ActivityType.stringMap.keySet().iterator(); it
				.hasNext();) {
			ActivityType p = (ActivityType) it.next();
			String tempS = (String) ActivityType.stringMap.get(p);
			if (tempS.equals(mode)) {
				return p;
			}
		}
		return null;
	}
	/**
	 * Unknown codes such as 0 or 4 give null.
	 */
	public static ActivityType valueToType(int value){
		if(value == ActivityType.ROUTE_TYPE){
			return ActivityType.ROUTE;
		}else if(value == ActivityType.BLOCKACTIVITY_TYPE){
			return ActivityType.BLOCKACTIVITY;
		}else if(value == ActivityType.IMPLEMENTATION_TYPE){
			return ActivityType.IMPLEMENTATION;
		}
		return null;
	}

	/** 路由节点 */
	public static final int ROUTE_TYPE = 1;

	/** 块活动节点 */
	public static final int BLOCKACTIVITY_TYPE = 2;

	/** 实现节点 */
	public static final int IMPLEMENTATION_TYPE = 3;


	public static final ActivityType ROUTE = new ActivityType(
			ActivityType.ROUTE_TYPE);

	public static final ActivityType BLOCKACTIVITY = new ActivityType(
			ActivityType.BLOCKACTIVITY_TYPE);

	public static final ActivityType IMPLEMENTATION = new ActivityType(
			ActivityType.IMPLEMENTATION_TYPE);


	/**
	 * 所有的对象
	 */
	public static final ActivityType[] types = { ROUTE, BLOCKACTIVITY,
		IMPLEMENTATION };

	private int value;

	/**
	 * Declared after the constants, so they already exist when the static block fills the map.
	 * Keys compare by identity, so only these instances have labels.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(ActivityType.ROUTE, "Route");
		stringMap.put(ActivityType.BLOCKACTIVITY, "BlockActivity");
		stringMap.put(ActivityType.IMPLEMENTATION, "Implementation");
	}

}
