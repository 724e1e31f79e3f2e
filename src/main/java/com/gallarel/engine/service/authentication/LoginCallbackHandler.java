/*
 * Callback handler that answers JAAS callbacks with the user name and password given to its
 * constructor. It also passes its properties to a ConfigCallback. The password is kept as a char
 * array and handed out to password callbacks.
 */
package com.gallarel.engine.service.authentication;

import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>Title: LoginCallbackHandler</p>
 * <p>Description: 
 * 通过构造函数传入用户名和密码，在handle中提供给登录模块
 * </p>
 * <p>File: LoginCallbackHandler.java</p>
 */
public class LoginCallbackHandler
		implements CallbackHandler
{
	private String userName;
	private char passwordChars[];
	private Properties properties;
	
	public LoginCallbackHandler(String userName, String password)
	{
		this.userName = userName;
		// A null password becomes an empty array, so a PasswordCallback always receives a non-null
		// array.
		if (password == null)
			this.passwordChars = new char[0];
		else
			this.passwordChars = password.toCharArray();
		password = null;
	}
	
	public void handle(Callback callbacks[]) throws UnsupportedCallbackException
	{
		// Callbacks are filled in array order. The first unrecognised type throws
		// UnsupportedCallbackException, and callbacks earlier in the array have already been set
		// by then.
		for (int i = 0; i < callbacks.length; i++)
			if (callbacks[i] instanceof NameCallback)
				((NameCallback) callbacks[i]).setName(userName);
			else
			if (callbacks[i] instanceof PasswordCallback)
				((PasswordCallback) callbacks[i]).setPassword(passwordChars);
			else
			if (callbacks[i] instanceof ConfigCallback)
				((ConfigCallback) callbacks[i]).setProperties(properties);
			else
				throw new UnsupportedCallbackException(callbacks[i]);

	}
}
