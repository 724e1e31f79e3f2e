/*
 * Value object for a role: its department, description, user list, permission catalog list,
 * sub-role list, ordering index and last update value. The role-type and system-role markers are
 * kept as ints and read back as booleans.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 角色
 *
 */
public class Role implements Serializable{

	private String roleId;  //角色ID
	private String roleName;  //角色名称
	private String depId;	  //部门ID
	private String depName;   //部门名称
	private String desc;   //描述
	private List userLists;   //用户列表
	/**
	 * Read by isRoleType(), where only the value 1 counts as true.
	 */
	private int isRoleType ;
	private List roleList;
	private List catalogList;  //角色分配权限列表
	/**
	 * Read by isSystemRole(), where only the value 1 counts as true; the default 0 means false.
	 */
	private int isSystemRole; //是工作流系统创建
	private String parentID;
	private int roleIndex;
	private long lastUpdateDate;

	/**
	 * @return 返回 parentID。
	 */
	public String getParentID() {
		return parentID;
	}
	/**
	 * @param parentID 要设置的 parentID。
	 */
	public void setParentID(String parentID) {
		this.parentID = parentID;
	}
			/**
			 * @return 返回 lastUpdateDate。
			 */
			public long getLastUpdateDate() {
				return lastUpdateDate;
			}
			/**
			 * @param lastUpdateDate 要设置的 lastUpdateDate。
			 */
			public void setLastUpdateDate(long lastUpdateDate) {
				this.lastUpdateDate = lastUpdateDate;
			}
//---------------------------------------------
/**
 * @return 返回 roleIndex。
 */
public int getRoleIndex() {
	return roleIndex;
}
/**
 * @param roleIndex 要设置的 roleIndex。
 */
public void setRoleIndex(int roleIndex) {
	this.roleIndex = roleIndex;
}
//---------------------------------------------
	public List getUserList( ) {
		if(userLists == null){
			userLists = new ArrayList();
		}
		return userLists;
	}
	//---------------------------------------------
	public void setUserList(List list ) {
		this.userLists = list;
	}
	//---------------------------------------------
	public String getDesc( ) {
		return desc;
	}
	//---------------------------------------------
	public void setDesc( String desc ) {
		this.desc = desc;
	}

//---------------------------------------------
	public boolean isRoleType( ){
		if(isRoleType == 1)
			return true;
		return false;
	}
	//---------------------------------------------
	public void setIsRoleTypeFlag( int isRoleType) {
		this.isRoleType = isRoleType;
	}

	/**
	 * @return 返回 isSystemRole。
	 */
	public boolean isSystemRole() {
		if(isSystemRole == 1)
			return true;
		return false;
	}
	/**
	 * @param isSystemRole 要设置的 isSystemRole。
	 */
	public void setIsSystemRoleFlag(int isSystemRole) {
		this.isSystemRole = isSystemRole;
	}

	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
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
	/**
	 * Unlike getUserList, this can return null when no list was set.
	 */
	public List getRoleList() {
		return roleList;
	}
	public void setRoleList(List roleList) {
		this.roleList = roleList;
	}
	/**
	 * @return 返回 catalogList。
	 */
	public List getCatalogList() {
		return catalogList;
	}
	/**
	 * @param catalogList 要设置的 catalogList。
	 */
	public void setCatalogList(List catalogList) {
		this.catalogList = catalogList;
	}
}
