/*
 * Declares a role's id, name, description, limiting department id and unlimited flag.
 */
package com.gallarel.api.identity;

public interface MFRole {

	public String getRoleId(); 
	public String getRoleName(); 
	public String getDescription();
	
	public String getLimitDepId();
	
	public boolean isUnLimited();
	
}
