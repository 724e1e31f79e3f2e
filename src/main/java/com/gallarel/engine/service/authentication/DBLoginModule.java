/*
 * Login module that only inherits AbstractLoginModule's behaviour, unchanged.
 */
package com.gallarel.engine.service.authentication;

public class DBLoginModule extends AbstractLoginModule
{  
	public DBLoginModule()
	{
		super();
	}

}
