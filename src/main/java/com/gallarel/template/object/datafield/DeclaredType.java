package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * Refers to a TypeDeclaration of the package by its id.
 */
public class DeclaredType implements Type, Serializable {

	public DeclaredType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	private String id;
}
