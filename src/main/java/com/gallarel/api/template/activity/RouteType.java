/*
 * Enumerates five routing kinds for an activity, START, STOP, SPLIT, JOIN and CONDITION, with
 * codes 1 to 5 and labels equal to their names. typeToString and stringToType convert through
 * stringMap, valueToType converts a stored code, and getValue returns each instance's code.
 */
package com.gallarel.api.template.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class RouteType implements Serializable {

	private RouteType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;

	}

	public String toString() {
		return (String) RouteType.stringMap.get(this);
	}

	public static String typeToString(RouteType type) {
		return (String) RouteType.stringMap.get(type);
	}

	/**
	 * Labels are compared case-sensitively, so "JOIN" gives JOIN, while "Join" or null gives null.
	 */
	public static RouteType stringToType(String mode) {

		for (Iterator it = RouteType.stringMap.keySet().iterator(); it.hasNext();) {
			RouteType p = (RouteType) it.next();
			String tempS = (String) RouteType.stringMap.get(p);
			if (tempS.equals(mode)) {
				return p;
			}
		}
		return null;
	}
	/**
	 * For example, 5 gives CONDITION, while 0 or 6 gives null.
	 */
	public static RouteType valueToType(int value){
		if(value == RouteType.START_TYPE){
			return RouteType.START;
		}else if(value == RouteType.STOP_TYPE){
			return RouteType.STOP;
		}else if(value == RouteType.SPLIT_TYPE){
			return RouteType.SPLIT;
		}else if(value == RouteType.JOIN_TYPE){
			return RouteType.JOIN;
		}else if(value == RouteType.CONDITION_TYPE){
			return RouteType.CONDITION;
		}
		return null;
	}

	/** 开始 */
	public static final int START_TYPE = 1;
	/** 结束 */
	public static final int STOP_TYPE = 2;
	/** 分支 */
	public static final int SPLIT_TYPE = 3;
	/** 联合 */
	public static final int JOIN_TYPE = 4;
	/** 条件 */
	public static final int CONDITION_TYPE = 5;

	public static final RouteType START = new RouteType(RouteType.START_TYPE);

	public static final RouteType STOP = new RouteType(RouteType.STOP_TYPE);

	public static final RouteType SPLIT = new RouteType(RouteType.SPLIT_TYPE);

	public static final RouteType JOIN = new RouteType(RouteType.JOIN_TYPE);

	public static final RouteType CONDITION = new RouteType(RouteType.CONDITION_TYPE);

	/**
	 * Lists only START, STOP, SPLIT and JOIN, so a loop over this array never reaches CONDITION,
	 * though valueToType and stringToType still return it.
	 */
	public static final RouteType[] types = { START, STOP, SPLIT, JOIN };

	private int value;

	/**
	 * Keys compare by identity. All five constants are registered, so each one has a label.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(RouteType.START, "START");
		stringMap.put(RouteType.STOP, "STOP");
		stringMap.put(RouteType.SPLIT, "SPLIT");
		stringMap.put(RouteType.JOIN, "JOIN");
		stringMap.put(RouteType.CONDITION, "CONDITION");
	}

}
