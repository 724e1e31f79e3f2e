/*
 * Declares read access to a department's id, name, description and parent id.
 */
package com.gallarel.api.identity;

public interface MFDep {

	public String getDepId();
	public String getDepName();
	public String getDescription();
	public String getParentId();
	
}
