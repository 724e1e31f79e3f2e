/*
 * Describes one organization node as a mutable bean with ids, name, ordering index, type codes and
 * untyped lists of child organizations, admin users and member users. A node points to its parent
 * both by a parentId string and by a parent object reference. Nothing here keeps parentId and
 * parent in step, or links children in subOrgs back to this node, so whoever builds the tree must
 * set both sides. Lists are stored and returned as the same references, so a change made through a
 * getter's result changes this object.
 */
package com.gallarel.engine.foundation.domain;

import java.util.List;

public class Organization {
	private String sequenceId;
	private String depId;
	private String depName;
	private int orgIndex;
	private String desc;
	/**
	 * Raw List, so the element type is not checked; callers cast what they read.
	 */
	private List subOrgs;
	private List adminUsers;
	private List subUsers;
	/**
	 * Stored as a plain long; this class does not fix its unit or meaning.
	 */
	private long lastUpdateDate;
	private int orgType;
	private int containerType;
	private String parentId;
	private Organization parent;
	
	public String getSequenceId() {
		return sequenceId;
	}
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}
	public String getDepId() {
		return depId;
	}
	public void setDepId(String depId) {
		this.depId = depId;
	}
	public String getDepName() {
		return depName;
	}
	public void setDepName(String depName) {
		this.depName = depName;
	}
	public int getOrgIndex() {
		return orgIndex;
	}
	public void setOrgIndex(int orgIndex) {
		this.orgIndex = orgIndex;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List getSubOrgs() {
		return subOrgs;
	}
	public void setSubOrgs(List subOrgs) {
		this.subOrgs = subOrgs;
	}
	public List getAdminUsers() {
		return adminUsers;
	}
	public void setAdminUsers(List adminUsers) {
		this.adminUsers = adminUsers;
	}
	public List getSubUsers() {
		return subUsers;
	}
	public void setSubUsers(List subUsers) {
		this.subUsers = subUsers;
	}
	public long getLastUpdateDate() {
		return lastUpdateDate;
	}
	public void setLastUpdateDate(long date) {
		this.lastUpdateDate = date;
	}
	public int getOrgType() {
		return orgType;
	}
	public void setOrgType(int orgType) {
		this.orgType = orgType;
	}
	public int getContainerType() {
		return containerType;
	}
	public void setContainerType(int containerType) {
		this.containerType = containerType;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public Organization getParent() {
		return parent;
	}
	public void setParent(Organization parent) {
		this.parent = parent;
	}

}
