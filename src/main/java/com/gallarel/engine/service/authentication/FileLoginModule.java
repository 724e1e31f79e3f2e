/*
 * Login module that only inherits AbstractLoginModule's behaviour, unchanged.
 */
package com.gallarel.engine.service.authentication;

public class FileLoginModule extends AbstractLoginModule
{  
	public FileLoginModule()
	{
		super();
	}

}
