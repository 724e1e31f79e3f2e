/*
 * Abstract base for delivery channels: subclasses implement broadcast for a ChannelObject, using
 * properties supplied through setProperties.
 */
package com.gallarel.engine.foundation.channel;

import java.util.Properties;

/**
 * 
 * Channel abstract class
 */
public abstract class Channel {

	protected Properties p; // System Properties

	public abstract String broadcast(ChannelObject obj)	throws ChannelException;
	
	
	
	
	public void setProperties( Properties prop )
	{
		this.p = prop;
	}
}
