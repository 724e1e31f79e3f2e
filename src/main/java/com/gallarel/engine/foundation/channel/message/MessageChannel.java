/*
 * Sends a MessageObject's subject and text to its user ids through a vendor class named in the
 * system properties. broadcast checks the object's type, skips delivery when the id array is null,
 * and otherwise builds a new vendor instance by reflection on every call.
 */
package com.gallarel.engine.foundation.channel.message;

import com.gallarel.api.integration.MessageVendorInterface;
import com.gallarel.engine.foundation.channel.Channel;
import com.gallarel.engine.foundation.channel.ChannelException;
import com.gallarel.engine.foundation.channel.ChannelObject;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The MessageChannel is a subclass of channel. It sends messages to user ids
 * through the configured MessageVendorInterface implementation.
 *
 */
public class MessageChannel extends Channel {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public String broadcast(ChannelObject object) throws ChannelException {
		String[] userIds;
		String subject;
		String message;
		String status = null;
		// Only MessageObject carries user ids, so any other ChannelObject fails here before a
		// vendor is looked up.
		if(!(object instanceof MessageObject)) throw new ChannelException("Invalid input data");
		userIds = ((MessageObject)object).getUserIds();
		subject = object.getSubject();
		message = object.getMessage();
		if(log.isDebugEnabled()) log.debug("message broadcast been called...the target userIds:" + userIds + "the title is:" + object.getSubject());
		if(userIds!=null){
			try {
				String vendorImpl  = MFSystemProperties.getInstance().getMessageVendorImpl();
				if(log.isDebugEnabled())
					log.info("Message vendorImpl is: "+vendorImpl);
				// Class.forName plus newInstance needs a public no-argument constructor; a class
				// that does not implement MessageVendorInterface fails at this cast.
				MessageVendorInterface sender= (MessageVendorInterface)Class.forName(vendorImpl).newInstance();
				sender.send(userIds, subject, message);
				
			}catch (Exception e){
				// Lookup, cast and send failures all end up here and become one ChannelException
				// whose text holds the caught exception's string form.
				e.printStackTrace();
				throw new ChannelException("[Channel IOException]: " + e.fillInStackTrace());
			} 
		}
		// status is never assigned, so the result is always null.
		return status;
	}

}
