/*
 * Declares the identity lookups for users, roles, departments, role catalogues, organisations and
 * security groups. Every method takes a JDBC Connection supplied by the caller. Several methods
 * turn a list of ids into an id-to-name HashMap, and queryRoleInfosPage adds paging by page index
 * and page size. Failures are declared as MFException for some methods and MFFoundationException
 * for others.
 */
package com.gallarel.api.identity;

import com.gallarel.api.MFException;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface IdentityStore
{
	public MFUser lookupUser( String userId ,Connection con) throws MFException;
	
	public List getRoleInfosOfUser( String userId ,Connection con) throws MFException;
	
	/**
	 * Takes the role before the department, while getUserIdsInDepAndRole below takes the
	 * department first, so arguments must be matched by position.
	 */
	public List getUserIdsWithRole( String roleId,String depId ,Connection con) throws MFException;
	
	public List lookupUsersByIdSet( Set userIds,Connection con) throws MFException;
		
	public List getUserIdsInDepAndRole(String depId,String roleId,Connection con)throws MFException;

	public List getUserIdsInCurrentDepAndRole(String depId,String roleId,Connection con)throws MFException;

	/**
	 * This method and most of the later ones declare MFFoundationException; getAllRoleInfos and
	 * getDepIdsOfUser declare MFException instead.
	 */
	public  List getUserIdsInDep(String depId,Connection con)throws MFFoundationException;
	
	public List getAllRoleInfos(Connection con) throws MFException;
	
	public List getDepIdsOfUser(String userId,Connection con)throws MFException;
	
	public List getSubUserInfosOfDep(String depId,Connection con)throws MFFoundationException;
	
	public List getSubDepInfosOfDep(String depId,Connection con)throws MFFoundationException;
	
	public List getSubRoleInfosOfRoleCatalog( String roleCatalogId ,Connection con) throws MFFoundationException;

	public List getSubRoleCatalogInfosOfRoleCatalog( String roleCatalogId ,Connection con) throws MFFoundationException;
	
	public HashMap getUserIdNameMapping(List userIds ,Connection con) throws MFFoundationException;
	
	public HashMap getDepIdNameMapping(List depIds ,Connection con ) throws MFFoundationException;
	
	public HashMap getRoleIdNameMapping(List roleIds ,Connection con) throws MFFoundationException;
	
		public List getPotentialOwnerInfosByIdList(List ownerIdList ,Connection con) throws MFFoundationException;
		
		/**
		 * Takes role name before role id, which is the reverse of the list form of
		 * MFIdentityService.queryRoleInfos.
		 */
		public List queryRoleInfos( String roleName, String roleId, String description,Connection con ) throws MFFoundationException;
		
		public Page queryRoleInfosPage(String roleName,String roleId,String description,
				int pageIndex, int pageSize,Connection con)throws MFFoundationException;
		
		
		public List getTotalDepIds(List depIds,String orgId,Connection con )throws MFFoundationException;
		
		public String getParentDepIdOfDep(String depId ,Connection con) throws MFFoundationException;
		
		public String getOrgIdOfUser(String userId ,Connection con) throws MFFoundationException;
		public List queryUsers(String condition ,Connection con) throws MFFoundationException;
		
		public List getUserIdsInCurrentDep(String depId,Connection con)throws MFFoundationException;
		
		/**
		 * Takes the whole user rather than a user id, unlike the other user lookups here.
		 */
		public List getSecurityGroups(MFUser user,Connection con)throws MFFoundationException;
}
