/*
 * Holds a user with the roles, department ids, organisation ids and security groups attached to
 * it, as a serializable bean implementing MFUser. All roles sit in one list and are split when
 * read: getRoleIds gives ids of unlimited roles, getPositions gives the limited role objects, and
 * getTotalRoleIds gives every id once. The first department id counts as the main department. List
 * getters create an empty list when their field is null and return the field itself, while setters
 * store the caller's list unchanged, so changes through either reference are shared.
 */
package com.gallarel.api.identity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicMFUser implements MFUser,Serializable
{
	private static final long serialVersionUID = -8580074448929043444L;
	protected String _userId;
	protected String _logonName;
	protected String _password;
	protected String _userName;
	protected String _email;
	protected String _mobile;
	protected String _rtxNumber;
	/**
	 * Holds MFRole objects; the role helpers cast each element to MFRole, so any other element
	 * type fails with ClassCastException.
	 */
	protected List _roles;
	/**
	 * Holds department id strings in order; getMainDepId casts element 0 to String.
	 */
	protected List _depIds;
	/**
	 * Unlike the three lists the constructor creates, totalDepIds and _securityGroups start null
	 * until their getter or setter runs.
	 */
	protected List totalDepIds;
	protected String _orgId;
	protected List _orgIds;
	protected List _securityGroups;
	
	/**
	 * The null checks elsewhere still matter, because setRoles, setDepIds and setOrgIds can store
	 * null.
	 */
	public BasicMFUser(){
		this._roles = new ArrayList();
		this._depIds = new ArrayList();
		this._orgIds = new ArrayList();
	}

	public String getUserId()
	{
		return _userId;
	}

	public void setUserId( String userId )
	{
		this._userId = userId;
	}

	public String getPassword()
	{
		return _password;
	}

	public void setPassword( String password )
	{
		this._password = password;
	}
	public String getUserName()
	{
		return _userName;
	}

	public void setUserName( String userName )
	{
		this._userName = userName;
	}
	public String getLogonName()
	{
		return _logonName;
	}

	public void setLogonName( String logonName )
	{
		this._logonName = logonName;
	}
	public String getEmail()
	{
		return _email;
	}

	public void setEmail( String email )
	{
		this._email = email;
	}
	public String getMobileNumber()
	{
		return _mobile;
	}

	public void setMobileNumber( String mobileNumber )
	{
		this._mobile = mobileNumber;
	}
	public String getRTXNumber()
	{
		return _rtxNumber;
	}

	public void setRTXNumber( String rtxNumber )
	{
		this._rtxNumber = rtxNumber;
	}
	/**
	 * Recreates the list if a setter left it null, then appends without checking for duplicates.
	 */
	public void addRole( MFRole role )
	{
		if( this._roles == null )
		{
			this._roles = new ArrayList();
		}
		this._roles.add( role );
	}
	
	/**
	 * Stores the given reference as is, including null; the list is not copied.
	 */
	public void setRoles( List roles )
	{
		this._roles = roles;
	}
	
	
	public List getRoles()
	{
		if( this._roles == null )
		{
			this._roles = new ArrayList();
		}
		return this._roles;
	}
    // ids of the roles that are not limited to a department
    public List getRoleIds(){
    	
    	List roleIds = new ArrayList();
    	if(this._roles != null && _roles.size() > 0){
    		
    		for(Iterator iter = this._roles.iterator(); iter.hasNext();){
    			MFRole role = (MFRole)iter.next();
    			// Only unlimited roles count, and repeats are kept; for example, roles A
    			// (unlimited), B (limited), A (unlimited) give [A, A].
    			if(role.isUnLimited()){
    				roleIds.add(role.getRoleId());
    			}
    		}
    		// Each call builds a new list, so editing the result does not change _roles.
    		return roleIds;
    	} 
    	return roleIds;
    	
    }
    
    public List getTotalRoleIds(){
    	
    	List roleIds = new ArrayList();
    	if(this._roles != null && _roles.size() > 0){
    		
    		for(Iterator iter = this._roles.iterator(); iter.hasNext();){
    			MFRole role = (MFRole)iter.next();
    			// Keeps first-seen order and drops repeated ids with a linear contains check, so
    			// the work grows with the square of the role count; for example, roles A, B, A
    			// give [A, B] whatever their limit flag.
    			if(!roleIds.contains(role.getRoleId()))
    			{
    				roleIds.add(role.getRoleId());
    			}   			
    		}
    		return roleIds;
    	} 
    	return roleIds;
    	
    }
    // roles limited to a department
    public List getPositions(){
    	
    	List positions = new ArrayList();
    	if(this._roles != null && _roles.size() > 0){
    		
    		for(Iterator iter = this._roles.iterator(); iter.hasNext();){
    			MFRole role = (MFRole)iter.next();
    			// Returns the limited role objects themselves, not their ids; a null or empty role
    			// list gives an empty result.
    			if(!role.isUnLimited()){
    				positions.add(role);
    			}
    		}
    		return positions;
    	} 
    	return positions;
    	
    }
	   
	/**
	 * Appends without deduplication; the first id in the list becomes the main department until
	 * setDepIds replaces the list.
	 */
	public void addDepId( String depId )
	{
		if( this._depIds == null )
		{
			this._depIds = new ArrayList();
		}
		this._depIds.add( depId );
	}
	
	public void setDepIds( List ids )
	{
		this._depIds = ids;
	}
	public void setOrgIds( List ids )
	{
		this._orgIds = ids;
	}

	public String getMainDepId(){
		
		// Returns null when there are no departments, otherwise the first entry; for example,
		// ["d7", "d2"] gives "d7".
		if( this._depIds == null || this._depIds.isEmpty() )
		{
			return null;
		}
		return (String)this._depIds.get(0);
	}
	
	public List getDepIds(){
		
		if( this._depIds == null )
		{
			this._depIds = new ArrayList();
		}
		return this._depIds;
	}

	public List getOrgIds(){
		
		if( this._orgIds == null )
		{
			this._orgIds = new ArrayList();
		}
		return this._orgIds;
	}
	
	public String getOrgId()
	{
		return _orgId;
	}

	public void setOrgId( String id )
	{
		this._orgId = id;
	}
	/**
	 * This list is filled only through setTotalDepIds or by adding to the returned list; nothing
	 * here derives it from _depIds.
	 */
	public List getTotalDepIds() {
		if( this.totalDepIds == null )
		{
			this.totalDepIds = new ArrayList();
		}
		return totalDepIds;
	}

	public void setTotalDepIds(List totalDepIds) {
		this.totalDepIds = totalDepIds;
	}

	public boolean equals( Object obj )
	{
		if( obj == null )
		{
			return false;
		}
		else if( ! ( obj.getClass().equals( this.getClass() ) ) )
		{
			return false;
		}
		else
		{
			// Throws NullPointerException when this user's id is unset; a null id on the other
			// user just gives false.
			return _userId.equals( ( (BasicMFUser)obj ).getUserId() );
		}
	}
	public int hashCode()
	{
		// Uses only the user id, as equals does, and likewise throws NullPointerException when the
		// id is unset.
		return _userId.hashCode();
	}
	public String toString()
	{
		// Prints each role through its own toString under the label title, and each department id
		// under group; logon name, password, organisations and security groups are not printed.
		Iterator iterator = null;
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append( "User [" );
		stringbuffer.append( "userId='" + _userId + "' " );
		stringbuffer.append( "userName='" + _userName + "' " );
		stringbuffer.append( "email='" + _email + "' " );
		stringbuffer.append( "mobileNumber='" + _mobile + "' " );
		stringbuffer.append( "rtxNumber='" + _rtxNumber + "' " );
		if( _roles != null )
		{
			iterator = _roles.iterator();
			while( iterator.hasNext() )
			{
				stringbuffer.append( "title='" + iterator.next() + "' " );
			}
		}
		if( _depIds != null )
		{
			iterator = _depIds.iterator();
			while( iterator.hasNext() )
			{
				stringbuffer.append( "group='" + iterator.next() + "' " );
			}
		}
		stringbuffer.append( "]" );
		return stringbuffer.toString();
	}

	public List getSecurityGroups()
	{
		// Creates the group list on first read, because the constructor leaves it null.
		if(this._securityGroups == null)
			this._securityGroups = new ArrayList();
		return this._securityGroups;
	}

	public void setSecurityGroups(List securityGroups)
	{
		this._securityGroups = securityGroups;
	}
	
}
