/*
 * Declares identity queries that take no Connection argument. They cover id-to-name maps, browsing
 * of role catalogues and departments, role search in list and paged forms, and user search by a
 * condition string. setTransactionStatus and setSessionId take state for the calls that follow.
 */
package com.gallarel.api.identity;

import com.gallarel.api.MFException;
import com.gallarel.api.util.Page;

import java.util.List;
import java.util.Map;

public interface MFIdentityService {
	
	public Map getUserIdAndNameMap( List userIds ) throws MFException;
	
	public Map getRoleIdAndNameMap( List roleIds ) throws MFException;
	
	public Map getDepIdAndNameMap( List depIds ) throws MFException;
	
	public List getSubRoleCatalogInfosOfRoleCatalog( String roleCatalogId ) throws MFException;
	
	public List getSubRoleInfosOfRoleCatalog( String roleCatalogId ) throws MFException;
	
	public List getSubUserInfosOfDep( String depId ) throws MFException;
	
	public List getSubDepInfosOfDep( String depId ) throws MFException;
	
	public String getParentDepIdOfDep( String depId ) throws MFException;
	
	/**
	 * The list form takes role id before role name, while the paged overload below takes role name
	 * first.
	 */
	public List queryRoleInfos( String roleId, String roleName, String description ) throws MFException;
	
	public Page queryRoleInfos(String roleName,String roleId,String description,int pageIndex,int pageSize) throws MFException;
	
	public void setTransactionStatus( boolean isStarted );
	
	public void setSessionId( String sessionId );
	
	public List queryUserInfos(String condition)throws MFException;
}
