package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Policy upon the time out: upgradepriority, subsitute, 
 * complete, terminate, or none.
 */

public class TimeOutPolicy implements Serializable {
	private int value;
	private TimeOutPolicy(int value) {
		this.value = value;
	}

	/**
	 * Get vlaue as int type.
	 * @return Integer value of the type.
	 */
	public int getValue() {
		 return value;
	}
	/**
	 * Converts to string.
	 * @return String of type value.
	 */
	public String toString() {
		return (String)stringMap.get(this);
	}

	/**
	* Get the string value of this type.
	* @param type The enumerations type.
	* @return String Value of the incoming type.
	*/
	public static String typeToString(TimeOutPolicy type) {
		return (String)stringMap.get(type);
	}

	/**
	* Get the type value of this string.
	* @param type The type string.
	* @return TimeOutPolicy The corresponding enumeration type value.
	*/
	public static TimeOutPolicy stringToType(String type) {
		Iterator keys = stringMap.keySet().iterator();
		while (keys.hasNext()) {
			TimeOutPolicy eventType = (TimeOutPolicy) keys.next();
			String stringValue = (String) stringMap.get(eventType);
			// A null or unmatched type gives null; the match is case-sensitive.
			if (stringValue.equals(type)) {
				return eventType;
			}
		}
		return null;
	}

	/**
	 * GetType value from int value.
	 * @param value Int type value
	 * @return TimeOutPolicy Enumeration type value.
	 */
	public static TimeOutPolicy valueToType(int value) {
		if (value == _UPGRADEPRIORITY_TYPE) {
			return _UPGRADEPRIORITY;
		} else if (value == _SUBSTITUTE_TYPE) {
			return _SUBSTITUTE;
		} 
		else if (value == _COMPLETE_TYPE) {
			return _COMPLETE;
		} 
		else if (value == _TERMINATE_TYPE) {
			return _TERMINATE;
		} 
		else if (value == _NONE_TYPE) {
			return _NONE;
		} 
		else {
			// Values outside 1..5 give null. The comparison reads the current values of the int
			// fields.
			return null;
		}
	}

	/**
	Upgrade priority.
	 */
	public static int _UPGRADEPRIORITY_TYPE = 1;

	/**
	Substitute by other people.
	 */
	public static int _SUBSTITUTE_TYPE = 2;

	/**
	Complete.
	 */
	public static int _COMPLETE_TYPE = 3;
	
	/**
		Terminate.
	 */
	public static int _TERMINATE_TYPE = 4;
	
	/**
		No policy.
	 */
	public static int _NONE_TYPE = 5;
	
	/**
	 * The int fields are not final, so they are not compile-time constants and are read when each
	 * instance is built. They must stay declared above the instances; moved below, every instance
	 * would be built with value 0.
	 */
	public static TimeOutPolicy _UPGRADEPRIORITY = new TimeOutPolicy(_UPGRADEPRIORITY_TYPE);

	public static TimeOutPolicy _SUBSTITUTE = new TimeOutPolicy(_SUBSTITUTE_TYPE);

	public static TimeOutPolicy _COMPLETE = new TimeOutPolicy(_COMPLETE_TYPE);
	
	public static TimeOutPolicy _TERMINATE = new TimeOutPolicy(_TERMINATE_TYPE);
	
	public static TimeOutPolicy _NONE = new TimeOutPolicy(_NONE_TYPE);
	
	private static HashMap stringMap = new HashMap();
	static {
		// Names drop the leading underscore of the field names, so stringToType("UPGRADEPRIORITY")
		// returns _UPGRADEPRIORITY.
		stringMap.put(_UPGRADEPRIORITY, "UPGRADEPRIORITY");
		stringMap.put(_SUBSTITUTE, "SUBSTITUTE");
		stringMap.put(_COMPLETE, "COMPLETE");
		stringMap.put(_TERMINATE, "TERMINATE");
		stringMap.put(_NONE, "NONE");
	}
}
