/*
 * Declares the operations for maintaining roles, organizations and users and the links between
 * them: saving from a DataObject, deleting, moving up or down, transferring, and adding, limiting
 * or removing role membership. Deleting, moving and loading a user take both a user UUID and an
 * organization UUID, while role and organization operations take a single UUID. Only the save and
 * add methods declare the checked BizException.
 */
package com.gallarel.client.foundation.org.service;

import com.gallarel.app.api.BizException;

import commonj.sdo.DataObject;

public interface OrgService {
	public void saveRole(DataObject roleObj) throws BizException;
	public void deleteRole(String roleUUID);
	/**
	 * Move operations report their outcome only through the returned boolean and declare no
	 * checked exception.
	 */
	public boolean moveRoleDown(String roleUUID);
	public boolean moveRoleUp(String roleUUID);
	
	public void saveOrg(DataObject orgObj) throws BizException;
	public void deleteOrg(String orgUUID);
	public boolean moveOrgDown(String orgUUID);
	public boolean moveOrgUp(String orgUUID);
	
	public void saveUser(DataObject orgObj) throws BizException;
	public void deleteUser(String userUUID,String orgUUID);
	public boolean moveUserDown(String userUUID,String orgUUID);
	public boolean moveUserUp(String userUUID,String orgUUID);
	public void addParttimeUser(String userUUID,String orgUUID) throws BizException;
	public DataObject loadUser(String userUUID,String orgUUID);
	public void transferUser(String fromId,String toId,String userType);
	public void transferOrg(String fromId,String toId,String orgType);
    public void addUserHasRole(String userUUID,String roleUUID) throws BizException;
	public void limitUserHasRole(String userHasRoleUUID,String limit,String leader);
	public void deleteUserHasRole(String roleUUID,String userUUID);
	
	public void addRoleHasUser(String userUUID,String roleUUID) throws BizException;
	public void limitRoleHasUser(String userHasRoleUUID,String limit,String leader);
	public void deleteRoleHasUser(String userUUID,String roleUUID);
	public void validateOrgContainerType(String orgUUID,String containerType);
    public void updateUserPassword(String srcPassword,String nexPassword);
    
    /**
     * These last four operations take no arguments, so any input they need cannot come through
     * their parameter lists.
     */
    public void checkLogonName();
    public void checkUserNo();
    public void moveUpUserInRole();
    public void moveDownUserInRole();
    
    
}
