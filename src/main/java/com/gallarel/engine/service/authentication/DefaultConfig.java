/*
 * JAAS Configuration backed by configuration text held in memory as bytes, where every lookup is
 * handed to ConfigParser.
 */
package com.gallarel.engine.service.authentication;

import java.io.ByteArrayInputStream;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * <p>
 * Description: 基于内存中配置内容的JAAS登录配置
 * </p>
 */
public class DefaultConfig extends Configuration
{
	
	byte[] configBytes;
	
	public DefaultConfig(byte[] configBytes)
	{
		this.configBytes=configBytes;
	}
	
	/* (non Javadoc)
	 * @see javax.security.auth.login.Configuration#getAppConfigurationEntry(java.lang.String)
	 */
	public AppConfigurationEntry[] getAppConfigurationEntry(String name)
	{
		// Wraps the bytes in a new stream on each call, so repeated lookups each parse from the
		// start. It returns null when the name is absent.
		return ConfigParser.parse(new ByteArrayInputStream(configBytes), name);	
	}

	/* (non Javadoc)
	 * @see javax.security.auth.login.Configuration#refresh()
	 */
	public void refresh()
	{
		
	}

}
