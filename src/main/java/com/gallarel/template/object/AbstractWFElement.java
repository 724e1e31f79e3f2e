package com.gallarel.template.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the template's named elements: id, name, description and the extended attributes.
 */
public abstract class AbstractWFElement implements WFElement, Serializable {

	public AbstractWFElement(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live map, never null.
	 */
	public Map getExtendedAttributes() {
		return extendedAttributes;
	}

	private String id;
	private String name;
	private String description;
	private Map extendedAttributes = new HashMap();
}
