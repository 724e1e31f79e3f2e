/*
 * Typesafe enumeration of eleven events used by escalation actions and notify infos, from CREATED
 * (1) to URGENCY (11). Each constant maps to an upper-case name through stringMap and to a Chinese
 * label through stringCNMap, which is keyed by the decimal string of the value. Lookup from an int
 * runs a chain of comparisons, and lookup from a string scans stringMap; both return null when
 * nothing matches.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class EventType implements Serializable{


	/**
	 * The private constructor limits the instances to the constants below. It must not touch
	 * stringMap or stringCNMap, because those are created only after the constants.
	 */
	private EventType(int value) {
		super();
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Uses the identity-keyed stringMap, so only the constants declared here have a name.
	 */
	public String toString() {
		return (String) stringMap.get(this);
	}
	public static String typeToString(EventType eventType) {
		return (String) stringMap.get(eventType);
	}
	/**
	 * Case-sensitive scan: COMPLETED returns _COMPLETED, while completed returns null.
	 */
	public static EventType stringToType(String str) {
		Iterator e =  stringMap.keySet().iterator();
		EventType eventType;
		String theValue;
		while(e.hasNext() == true) {
			eventType = (EventType) e.next();
			theValue = (String) stringMap.get(eventType);
			if(theValue.equals(str) == true)
				return (eventType);
		}
		return (null);
	}
	/**
	 * Checks 1 to 11 in order; any other value, such as 0 or 12, gives null.
	 */
	public static EventType valueToType(int value) {
		if(value == _CREATED_TYPE)
			return (_CREATED);
		else if(value == _COMPLETED_TYPE)
			return (_COMPLETED);
		else if(value == _SUSPENDED_TYPE)
			return (_SUSPENDED);
		else if(value == _TERMINATED_TYPE)
			return (_TERMINATED);
		else if(value == _RESUMED_TYPE)
			return (_RESUMED);
		else if(value == _EXPIRED_TYPE)
			return (_EXPIRED);
		else if(value == _USERDEFINED_TYPE)
			return (_USERDEFINED);
		else if(value == _WITHDRAWED_TYPE)
			return (_WITHDRAWED);
		else if(value == _GOBACKED_TYPE)
			return (_GOBACKED);
		else if(value == _SINGLECOMPLETED_TYPE)
			return (_SINGLECOMPLETED);
		else if(value == _URGENCY_TYPE)
			return (_URGENCY);
		else
			return (null);
	}

	/**
	 * These int codes, as decimal strings "1" to "11", are the keys of stringCNMap.
	 */
	public static int _CREATED_TYPE = 1;
	public static int _COMPLETED_TYPE = 2;
	public static int _SUSPENDED_TYPE = 3;
	public static int _TERMINATED_TYPE = 4;
	public static int _RESUMED_TYPE= 5;
	public static int _EXPIRED_TYPE = 6;
	public static int _USERDEFINED_TYPE = 7;
	public static int _WITHDRAWED_TYPE = 8;
	public static int _GOBACKED_TYPE = 9;
	public static int _SINGLECOMPLETED_TYPE = 10;
	public static int _URGENCY_TYPE = 11;



	public static EventType _CREATED = new EventType(_CREATED_TYPE);

	public static EventType _COMPLETED = new EventType(_COMPLETED_TYPE);

	public static EventType _SUSPENDED = new EventType(_SUSPENDED_TYPE);

	public static EventType _TERMINATED = new EventType(_TERMINATED_TYPE);

	public static EventType _RESUMED = new EventType(_RESUMED_TYPE);

	public static EventType _EXPIRED = new EventType(_EXPIRED_TYPE);

	public static EventType _USERDEFINED = new EventType(_USERDEFINED_TYPE);
	
	public static EventType _WITHDRAWED = new EventType(_WITHDRAWED_TYPE);
	public static EventType _GOBACKED = new EventType(_GOBACKED_TYPE);
	public static EventType _SINGLECOMPLETED = new EventType(_SINGLECOMPLETED_TYPE);
	public static EventType _URGENCY = new EventType(_URGENCY_TYPE);

	/**
	 * Converts the value to its decimal string before the lookup, e.g. value 10 becomes the key
	 * "10". A value missing from the map yields null.
	 */
	public String toCNString(){
		return (String) stringCNMap.get(value+"");
	}
	
	private int value;
	/**
	 * Declared after the constants, so during class initialization the constants are built first
	 * and these maps are filled afterwards in the static block below.
	 */
	private static HashMap stringMap = new HashMap();

	private static HashMap stringCNMap = new HashMap();
	static {

		stringMap.put(_CREATED, "CREATED");

		stringMap.put(_COMPLETED, "COMPLETED");

		stringMap.put(_SUSPENDED, "SUSPENDED");

		stringMap.put(_TERMINATED, "TERMINATED");

		stringMap.put(_RESUMED, "RESUMED");

		stringMap.put(_EXPIRED, "EXPIRED");

		stringMap.put(_USERDEFINED, "USERDEFINED");
		
		stringMap.put(_WITHDRAWED, "WITHDRAWED");
		stringMap.put(_GOBACKED, "GOBACKED");
		
		stringCNMap.put("1", "创建时");
		stringCNMap.put("2", "完成时");
		stringCNMap.put("3", "暂停时");
		stringCNMap.put("4", "终止时");
		stringCNMap.put("5", "恢复时");
		stringCNMap.put("6", "过期时");
		stringCNMap.put("7", "用户自定义");
		stringCNMap.put("8", "撤回时");
		stringCNMap.put("9", "退回时");
		stringCNMap.put("10", "单人完成时");	
		stringCNMap.put("11", "催办时");		
		stringMap.put(_SINGLECOMPLETED, "SINGLECOMPLETED");
		stringMap.put(_URGENCY, "URGENCY");
	}

}
