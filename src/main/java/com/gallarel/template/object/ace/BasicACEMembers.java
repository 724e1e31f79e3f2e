/*
 * Groups the member ids an assignment resolves to: user, role, organization and full-organization
 * ids in four lists, plus the isAndRS flag, and compares two groups field by field.
 */
package com.gallarel.template.object.ace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**指派任务对象*/
public class BasicACEMembers implements Serializable {

	/**
	 * All four lists start empty and the flag false, so the add methods work at once.
	 */
	public BasicACEMembers(){
		users=new ArrayList();
		roles=new ArrayList();
		organizations=new ArrayList();
		fullOrgs=new ArrayList();
		isAndRS = false;
	}

	public List getOrganizations(){
		return organizations;
	}
	
	public List getFullOrgs(){
		return fullOrgs;
	}
	
	public List getRoles(){
		return roles;
	}
	
	public List getUsers(){
		return users;
	}
		
	/**
	 * Setters replace the list reference without copying; a null list makes the matching add
	 * method throw NullPointerException.
	 */
	public void setOrganizations(List list){
		organizations = list;
	}
	
	public void setFullOrgs(List list){
		fullOrgs = list;
	}
	
	public void setRoles(List list){
		roles = list;
	}
	
	public void setUsers(List list){
		users = list;
	}	
	
	public void addUser(String userId){
		users.add(userId);
	}
	
	
	public void addRole(String roleId){
		roles.add(roleId);
	}
	
	public void addOrganization(String orgId){
		organizations.add(orgId);
	}
	
	
	public void addFullOrg(String orgId){
		fullOrgs.add(orgId);
	}
	
	public void setAndRSFlag(boolean b){
		isAndRS = b;
	}
	
	public boolean isAndRS(){
		return isAndRS;
	}
	

	/**
	 * Overloads rather than overrides Object.equals, so collections still compare by identity.
	 * List.equals checks order, so the same ids added in another order count as different.
	 */
	public boolean equals(BasicACEMembers aceMembers){
		if(aceMembers == null)
			return false;
		if(aceMembers.isAndRS()!=isAndRS())
			return false;
		if (!aceMembers.getUsers().equals(getUsers()))
			return false;
		if (!aceMembers.getRoles().equals(getRoles()))
			return false;
		if (!aceMembers.getOrganizations().equals(getOrganizations()))
			return false;
		if (!aceMembers.getFullOrgs().equals(getFullOrgs()))
			return false;
		return true;
	}

	//成员映射定义
	private List users;
	private List roles;
	private List organizations;
	private List fullOrgs;
	
	private boolean isAndRS;
	
}
