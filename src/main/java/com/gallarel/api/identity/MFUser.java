/*
 * Declares the read side of a user: contact fields, roles in three forms (all roles, role ids,
 * positions), and department, organisation and security group lists. BasicMFUser implements it and
 * adds the setters.
 */
package com.gallarel.api.identity;

import java.util.List;

public interface MFUser {

	public String getUserId();

	public String getPassword();

	public String getLogonName();

	public String getUserName();

	public String getEmail();

	public String getMobileNumber();
	
	
	public List getRoles();
	
	public List getRoleIds();
	
	public List getTotalRoleIds();

	
	public List getDepIds();
	
	public List getPositions();
	
	public String getRTXNumber();
	
	public List getTotalDepIds();
	
	public String getOrgId();
	
	public List getOrgIds();
	
	public List getSecurityGroups();
}
