/*
 * Holds a role as a serializable bean implementing MFRole. It carries an optional limiting
 * department id and a flag that marks the role as unlimited.
 */
package com.gallarel.api.identity;

import java.io.Serializable;

public class BasicMFRole implements MFRole,Serializable
{
	private static final long serialVersionUID = 84808340596834879L;
	private String roleId;
	private String roleName;
	private String desc;
	private String limitDepId;
	/**
	 * BasicMFUser reads this flag through isUnLimited to split a user's roles into plain role ids
	 * and positions.
	 */
	private boolean isUnLimited;
	public BasicMFRole()
	{
	}
	public String getRoleId() {
		
		return roleId;
	}
	public String getRoleName() {
		return roleName;
	}
	public String getDescription() {
		return desc;
	}
	public void setDescription(String description) {
		this.desc = description;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getLimitDepId() {
		return limitDepId;
	}
	public void setLimitDepId(String limitDepId) {
		this.limitDepId = limitDepId;
	}
	public boolean isUnLimited() {
		return isUnLimited;
	}
	/**
	 * The setter is named setUnLimitedFlag, so code that sets the flag must call that name rather
	 * than setUnLimited.
	 */
	public void setUnLimitedFlag(boolean isUnLimited) {
		this.isUnLimited = isUnLimited;
	}
	
	/**
	 * Prints only the id, name and limit department id; description and the unlimited flag are
	 * left out, and unset fields print as null.
	 */
	public String toString(){
		return "id:"+this.roleId+",name:"+this.roleName+",limit dep id:"+this.limitDepId;
	}
}
