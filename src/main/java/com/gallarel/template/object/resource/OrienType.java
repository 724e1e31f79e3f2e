package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
Used by various node to indicate the 
orientation.
 */
public class OrienType implements Serializable {
	private int value;
	private OrienType(int value) {
		this.value = value;
	}

	/**
	 * Get vlaue as int type.
	 * @return Type value as int type.
	 */
	public int getValue() {
		 return value;
	}
	
	public String toString() {
		// Returns null for any instance other than VERTICAL and HORIZONTAL, because stringMap keys
		// compare by identity and only those two are put in it.
		return (String)stringMap.get(this);
	}

	/**
	* Method typeToString.
	* @param type
	* @return String
	*/
	public static String typeToString(OrienType type) {
		return (String)stringMap.get(type);
	}

	/**
	* Method stringToType.
	* @param type
	* @return OrienType
	*/
	public static OrienType stringToType(String type) {
		Iterator keys = stringMap.keySet().iterator();
		while (keys.hasNext()) {
			OrienType eventType = (OrienType) keys.next();
			String stringValue = (String) stringMap.get(eventType);
			// A null or unmatched name gives null; the match is case-sensitive, so "vertical" does
			// not find VERTICAL.
			if (stringValue.equals(type)) {
				return eventType;
			}
		}
		return null;
	}
	public static OrienType valueToType(int value) {
		if (value == _VERTICAL_TYPE) {
			return VERTICAL;
		} else if (value == _HORIZONTAL_TYPE) {
			return HORIZONTAL;
		} 
		else {
			// Any value other than 1 or 2 gives null rather than an error.
			return null;
		}
	}

	/**
	Vertical orientaion
	 */
	public static final int _VERTICAL_TYPE = 1;

	/**
	Horizontal orientaion
	 */
	public static final int _HORIZONTAL_TYPE = 2;

	/**
	Vertical orientation type.
	 */
	public static final OrienType VERTICAL = new OrienType(_VERTICAL_TYPE);
	/**
	Horizontal orientation type.
	 */
	public static final OrienType HORIZONTAL = new OrienType(_HORIZONTAL_TYPE);
	/**
	Orientation types to their string names.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(VERTICAL, "VERTICAL");
		stringMap.put(HORIZONTAL, "HORIZONTAL");
	}
}
