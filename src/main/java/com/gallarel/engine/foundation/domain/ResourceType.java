/*
 * Type-safe enumeration of four resource kinds, each a single shared instance built from an int
 * code. A static map pairs each instance with its name and backs toString, modeToString and
 * stringToMode, while valueToType maps codes back by direct comparison. Unknown names or codes
 * give null.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ResourceType implements Serializable {
	public static final int _URL_TYPE = 1;

	public static final int _CLASS_TYPE = 2;

	public static final int _REMOTE_EJB_TYPE = 3;

	public static final int _LOCAL_EJB_TYPE = 4;

	
	public static final ResourceType URL = new ResourceType(_URL_TYPE);

	public static final ResourceType CLASS = new ResourceType(_CLASS_TYPE);

	public static final ResourceType REMOTE_EJB = new ResourceType(
			_REMOTE_EJB_TYPE);

	public static final ResourceType LOCAL_EJB = new ResourceType(
			_LOCAL_EJB_TYPE);

	public static final ResourceType[] types = { URL, CLASS, REMOTE_EJB,
			LOCAL_EJB };

	/**
	 * Keys are compared by identity, since this class does not override equals or hashCode.
	 */
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(URL, "URL");
		stringMap.put(CLASS, "CLASS");
		stringMap.put(REMOTE_EJB, "REMOTE_EJB");
		stringMap.put(LOCAL_EJB, "LOCAL_EJB");

	}

	private int value;

	private ResourceType(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String modeToString(ResourceType mode) {
		return (String) stringMap.get(mode);
	}

	/**
	 * Case-sensitive linear search of the map, so "CLASS" gives CLASS, while "class" or null gives
	 * null.
	 */
	public static ResourceType stringToMode(String mode) {
		Iterator iter = stringMap.keySet().iterator();
		while (iter.hasNext()) {
			ResourceType key = (ResourceType) iter.next();
			String value = (String) stringMap.get(key);
			if (value.equals(mode))
				return key;
		}
		return null;
	}

	public static ResourceType valueToType(int modeValue) {
		if (modeValue == _URL_TYPE)
			return URL;
		if (modeValue == _CLASS_TYPE)
			return CLASS;
		if (modeValue == _REMOTE_EJB_TYPE)
			return REMOTE_EJB;
		if (modeValue == _LOCAL_EJB_TYPE)
			return LOCAL_EJB;
		return null;
	}

}
