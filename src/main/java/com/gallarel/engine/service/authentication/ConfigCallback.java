package com.gallarel.engine.service.authentication;

import java.util.Properties;

import javax.security.auth.callback.Callback;

/**
 *  Carries ConfigCallback Information.
 *
 */
public class ConfigCallback implements Callback
{
    private Properties properties;
    
    /**
     * Sets the retrieved Properties information.
     *
     *  @param p the properties to carry.
     */
    
    public void setProperties(Properties p)
    {
        properties = p;
    }
    
    /**
     * Gets the retrieved Properties information.
     *
     * @return the retrieved Properties information.
     */
    
    public Properties getProperties()
    {
        return properties;
    }
}
