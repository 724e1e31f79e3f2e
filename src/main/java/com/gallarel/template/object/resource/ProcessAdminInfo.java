/*
 * Holds the settings for a process administrator as a serializable bean: an assignment type, a
 * name, an admin kind, and user, role and department selectors. Each selector pairs a value source
 * with a string value, and role and department also have an on/off flag. Values go in and out only
 * through plain getters and setters, and clone copies all of them into a fresh instance.
 */
package com.gallarel.template.object.resource;

import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;

import java.io.Serializable;

/**
 * Hold some information related to process admin.
 */

public class ProcessAdminInfo implements Serializable {
    private static final long serialVersionUID = 1851754462700411482L;
	private AssignTaskType type;
	private String userValue;
	private String name;
	/**
	 * Each source type starts as STATIC and adminType starts as USER, so an object built with the
	 * no-argument constructor has non-null selectors. The two flags start false.
	 */
	private ValueFromType userType = ValueFromType.STATIC;
	private boolean isSetRole;
	private boolean isSetDep;

	private ValueFromType roleType = ValueFromType.STATIC;
	private ValueFromType depType = ValueFromType.STATIC;
	private String roleValue;
	private String depValue;
	private ProcessInsAdminType adminType = ProcessInsAdminType.USER;
	
	/**
	 * Builds the copy with the public no-argument constructor and the setters rather than
	 * Object.clone, so any field added later has to be copied here by hand. Values are copied as
	 * references, so the copy points to the same type objects and strings as this instance.
	 */
	public Object clone(){
		ProcessAdminInfo info = new ProcessAdminInfo();
		
		info.setAdminType(adminType);
		info.setDepFlag(isSetDep);
		info.setDepType(depType);
		info.setDepValue(depValue);
		info.setName(name);
		info.setRoleFlag(isSetRole);
		info.setRoleType(roleType);
		info.setRoleValue(roleValue);
		info.setType(type);
		info.setUserType(userType);
		info.setUserValue(userValue);
		return info;
	}

	public ValueFromType getDepType() {
		return depType;
	}

	public void setDepType(ValueFromType depType) {
		this.depType = depType;
	}
	public String getDepValue() {
		return depValue;
	}
	public void setDepValue(String depValue) {
		this.depValue = depValue;
	}

	/**
	 * Is this participant the department administtrator. 
	 * @return boolean
	 */
	public boolean isSetDep() {
		return isSetDep;
	}
	/**
	 * The parameter name is different, but this sets the same flag that isSetDep returns.
	 */
	public void setDepFlag(boolean isSetDep) {
		this.isSetDep = isSetDep;
	}

	/**
	 * Is this participant a group administrator.
	 * @return boolean
	 */
	public boolean isSetRole() {
		return isSetRole;
	}
	/**
	 * The parameter is named for a group, but this sets the same flag that isSetRole returns.
	 */
	public void setRoleFlag(boolean isSetGroup) {
		this.isSetRole = isSetGroup;
	}
	public ProcessAdminInfo() {
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ValueFromType getRoleType() {
		return roleType;
	}
	public void setRoleType(ValueFromType roleType) {
		this.roleType = roleType;
	}
	public String getRoleValue() {
		return roleValue;
	}
	public void setRoleValue(String roleValue) {
		this.roleValue = roleValue;
	}

	public AssignTaskType getType() {
		return type;
	}
	public ProcessInsAdminType getAdminType(){
		return adminType;
	}
	public void setAdminType(ProcessInsAdminType type){
		adminType = type;
	}
	public void setType(AssignTaskType type) {
		this.type = type;
	}

	public ValueFromType getUserType() {
		return userType;
	}
	public void setUserType(ValueFromType userType) {
		this.userType = userType;
	}
	public String getUserValue() {
		return userValue;
	}
	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}	  
}
