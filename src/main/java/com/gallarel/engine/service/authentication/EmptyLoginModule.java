/*
 * Login module whose user check accepts everyone, logging the user at debug level.
 */
package com.gallarel.engine.service.authentication;

import com.gallarel.api.identity.MFUser;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyLoginModule extends AbstractLoginModule
{  
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public EmptyLoginModule()
	{
		super();
	}

	

	/**
	 * Returns true for any task, password and user, null included, and never throws.
	 */
	protected boolean checkUser(String task, char[] password, MFUser user) throws LoginException
	{
		
		log.debug("check User in EmptyLoginModule, user:"+user);
		
		return true;
	}
	
		
}
