package com.gallarel.template.object.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Transaction support basis.
 */

public class TransactionType implements Serializable {
	private int value;
	private TransactionType(int value) {
		this.value = value;
	}

	/**
	 * Get the int value of the object.
	 * @return the int value of this object.
	 */
	public int getValue() {
		 return value;
	}
	public String toString() {
		// Instances other than EMBED and NONE have no name and give null.
		return (String)stringMap.get(this);
	}

	/**
	* Method typeToString.
	* @param type
	* @return String
	*/
	public static String typeToString(TransactionType type) {
		return (String)stringMap.get(type);
	}

	/**
	* Method stringToType.
	* @param type
	* @return TransactionType
	*/
	public static TransactionType stringToType(String type) {
		Iterator keys = stringMap.keySet().iterator();
		while (keys.hasNext()) {
			TransactionType eventType = (TransactionType) keys.next();
			String stringValue = (String) stringMap.get(eventType);
			// A null or unmatched type gives null.
			if (stringValue.equals(type)) {
				return eventType;
			}
		}
		return null;
	}
	public static TransactionType valueToType(int value) {
		if (value == _EMBED_TYPE) {
			return EMBED;
		} else if (value == _NONE_TYPE) {
			return NONE;
		} 
		else {
			// Values other than 1 and 2 give null.
			return null;
		}
	}

	/**
EMBED transaction type.
	 */
	public static final int _EMBED_TYPE = 1;

	/**
	 * There is no transaction support
	 */
	public static final int _NONE_TYPE = 2;
	
	/**
	EMBED transaction support.
	 */
	public static final TransactionType EMBED = new TransactionType(_EMBED_TYPE);
	/**
	NONE transaction support.
	 */
	public static final TransactionType NONE = new TransactionType(_NONE_TYPE);
	
	/**
	 * Transaction types to their string names.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		// stringToType finds EMBED only for the exact name "Emben", not "EMBED" or "Embed";
		// changing this string changes what stringToType accepts and what toString returns.
		stringMap.put(EMBED, "Emben");
		stringMap.put(NONE, "None");
	}
}
