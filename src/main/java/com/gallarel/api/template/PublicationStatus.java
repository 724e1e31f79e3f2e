/*
 * Models two publication states of a template as shared instances: UNDER_REVISION with code 1 and
 * RELEASED with code 3. Their labels live in stringMap, and valueToType, typeToString and
 * stringToType convert between codes, labels and instances.
 */
package com.gallarel.api.template;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class PublicationStatus implements Serializable {

	/**
	 * The constructor is public, but stringMap knows only the two constants, by identity. So new
	 * PublicationStatus(3).toString() returns null even though its value matches RELEASED.
	 */
	public PublicationStatus(int type) {
		this.value = type;
	}

	public int getValue() {
		return value;

	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static String typeToString(PublicationStatus type) {
		return (String) stringMap.get(type);
	}

	public static PublicationStatus stringToType(String mode) {
		Iterator it = stringMap.keySet().iterator();
		while (it.hasNext()) {
			PublicationStatus p = (PublicationStatus) it.next();
			String tempS = (String) stringMap.get(p);
			if (tempS.equals(mode)) {
				return p;
			}
		}
		return null;
	}
	/**
	 * Code 2, like any other unlisted code, gives null.
	 */
	public static PublicationStatus valueToType(int value){
		if(value == UNDER_REVISION_TYPE){
			return PublicationStatus.UNDER_REVISION;
		}else if(value == RELEASED_TYPE){
			return PublicationStatus.RELEASED;
		}
		return null;
	}

	public final static int UNDER_REVISION_TYPE = 1;

	public final static int RELEASED_TYPE = 3;

	public final static PublicationStatus UNDER_REVISION = new PublicationStatus(PublicationStatus.UNDER_REVISION_TYPE);
	public final static PublicationStatus RELEASED = new PublicationStatus(PublicationStatus.RELEASED_TYPE);
	private static HashMap stringMap = new HashMap();
	static {
		stringMap.put(UNDER_REVISION, "UNDER_REVISION");
		stringMap.put(RELEASED, "RELEASED");
	}

	private int value;
}
