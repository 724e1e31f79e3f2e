package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * An array of one element type with its bounds, given as the XPDL attribute text; a missing
 * bound is 0.
 */
public class ArrayType implements Type, Serializable {

	public ArrayType(Type type, String lowerIndex, String upperIndex) {
		this.type = type;
		this.lowerIndex = toIndex(lowerIndex);
		this.upperIndex = toIndex(upperIndex);
	}

	private static int toIndex(String index) {
		if (index == null || index.trim().length() == 0)
			return 0;
		return Integer.parseInt(index.trim());
	}

	public Type getType() {
		return type;
	}

	public int getLowerIndex() {
		return lowerIndex;
	}

	public int getUpperIndex() {
		return upperIndex;
	}

	private Type type;
	private int lowerIndex;
	private int upperIndex;
}
