/*
 * Holds only the name of one enumeration value. The constructor sets it, and there is no setter.
 */
package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * One value of an EnumerationType.
 */
public class EnumerationValue implements Serializable {

	public EnumerationValue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private String name;
}
