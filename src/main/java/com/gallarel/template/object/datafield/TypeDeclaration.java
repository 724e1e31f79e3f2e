package com.gallarel.template.object.datafield;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

/**
 * A named type of the package (XPDL TypeDeclaration), usually a SchemaType structure.
 */
public class TypeDeclaration extends AbstractWFElement implements Serializable {

	public TypeDeclaration(String id, String name, Type type) {
		super(id, name);
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	private Type type;
}
