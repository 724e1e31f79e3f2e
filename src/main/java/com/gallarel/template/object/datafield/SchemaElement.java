package com.gallarel.template.object.datafield;

import java.io.Serializable;

/**
 * One member of a SchemaType structure. Its kind is BasicType (with a basic type) or
 * DeclaredType (with the id of another declaration); length is the array size, 0 for a single
 * value.
 */
public class SchemaElement implements Serializable {

	public SchemaElement(String name, DataType kind, BasicType type, String description, int length) {
		this.name = name;
		this.kind = kind;
		this.type = type;
		this.description = description;
		this.length = length;
	}

	public SchemaElement(String name, DataType kind, String declareId, String description, int length) {
		this.name = name;
		this.kind = kind;
		this.declareId = declareId;
		this.description = description;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public DataType getKind() {
		return kind;
	}

	public BasicType getType() {
		return type;
	}

	public String getDeclareId() {
		return declareId;
	}

	public void setDeclareId(String declareId) {
		this.declareId = declareId;
	}

	public String getDescription() {
		return description;
	}

	public int getLength() {
		return length;
	}

	private String name;
	private DataType kind;
	private BasicType type;
	private String declareId;
	private String description;
	private int length;
}
