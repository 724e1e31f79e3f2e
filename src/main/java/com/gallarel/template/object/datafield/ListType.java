package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * A list of values of one element type.
 */
public class ListType implements Type, Serializable {

	public ListType(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	private Type type;
}
