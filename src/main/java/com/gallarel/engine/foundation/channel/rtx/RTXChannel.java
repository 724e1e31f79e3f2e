/*
 * Sends an RTXObject's number array, subject and text through a vendor class named in the system
 * properties. Other object types are rejected, a null number array sends nothing, and each call
 * builds a new vendor instance by reflection.
 */
package com.gallarel.engine.foundation.channel.rtx;

import com.gallarel.api.integration.RTXVendorInterface;
import com.gallarel.engine.foundation.channel.Channel;
import com.gallarel.engine.foundation.channel.ChannelException;
import com.gallarel.engine.foundation.channel.ChannelObject;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The RTXChannel is a subclass of channel. is use to send RTX message.
 * 
 **/
public class RTXChannel extends Channel {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public String broadcast(ChannelObject object) throws ChannelException {
		if(log.isDebugEnabled()) log.debug("rtx broadcast been called...the title is:" + object.getSubject());
		String[] num;
		String subject;
		String message;
		String status = null;
		// Only RTXObject supplies the number array read below.
		if(!(object instanceof RTXObject)) throw new ChannelException("Invalid input data");
		
		num = ((RTXObject)object).getNumber();
		subject = object.getSubject();
		message = object.getMessage();
		if (num!=null){
			try {
				String vendorImpl  = MFSystemProperties.getInstance().getRTXVendorImpl();
				if(log.isDebugEnabled())
					log.info("RTX vendorImpl is: "+vendorImpl);
				// The configured class needs a public no-argument constructor and must implement
				// RTXVendorInterface.
				RTXVendorInterface rtx= (RTXVendorInterface)Class.forName(vendorImpl).newInstance();
				rtx.send(num, subject, message);
			}catch (Exception e){		
				// Reflection and send failures alike become a ChannelException carrying the caught
				// exception's string form.
				throw new ChannelException("[Channel IOException]: " + e.fillInStackTrace());
			} 
		}
		// Always null, because status is never assigned.
		return status;
	}
}
