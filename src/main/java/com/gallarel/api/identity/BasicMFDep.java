/*
 * Holds a department as a plain serializable bean implementing MFDep, with id, parent id, name and
 * description. It starts empty and is filled through its setters.
 */
package com.gallarel.api.identity;

import java.io.Serializable;

public class BasicMFDep implements MFDep,Serializable
{
	private static final long serialVersionUID = 7510231520987361861L;
	private String depId;
	private String parentId;
	private String depName;
	private String desc;

	public BasicMFDep()
	{
	}
	

	public String getDepId() {
		return depId;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getDepName() {
		return depName;
	}
	public String getDescription() {
		return desc;
	}
	/**
	 * The description is kept in the field desc, so the accessor names and the field name differ.
	 */
	public void setDescription(String description) {
		this.desc = description;
	}
	public void setDepId(String depId) {
		this.depId = depId;
	}
	public void setDepName(String depName) {
		this.depName = depName;
	}
}
