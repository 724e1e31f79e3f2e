/*
 * Passes an SMSObject's number array and text to a vendor class named in the system properties.
 * Other object types are rejected, a null number array sends nothing, and each call makes a new
 * vendor instance by reflection.
 */
package com.gallarel.engine.foundation.channel.sms;

import com.gallarel.api.integration.SMSVendorInterface;
import com.gallarel.engine.foundation.channel.Channel;
import com.gallarel.engine.foundation.channel.ChannelException;
import com.gallarel.engine.foundation.channel.ChannelObject;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SMSChannel is a subclass of channel. is use to send sms message.
 * 
 **/
public class SMSChannel extends Channel {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	public String broadcast(ChannelObject object) throws ChannelException {
		if(log.isDebugEnabled()) log.debug("sms broadcast been called...the title is:" + object.getSubject());
		String[] num;
		String message;
		String status = null;
		if(!(object instanceof SMSObject)) throw new ChannelException("Invalid input data");
		
		num = ((SMSObject)object).getNumber();
		// The subject is never read; the vendor gets only the numbers and the message.
		message= object.getMessage();
		if (num!=null){
			try {
				String vendorImpl  = MFSystemProperties.getInstance().getSMSVendorImpl();
				if(log.isDebugEnabled())
					log.info("SMS vendorImpl is: "+vendorImpl);
				// The configured class needs a public no-argument constructor and must implement
				// SMSVendorInterface.
				SMSVendorInterface sms= (SMSVendorInterface)Class.forName(vendorImpl).newInstance();
				sms.send(num, message);
			}catch (Exception e){		
				// Any failure, from lookup to send, becomes a ChannelException holding the caught
				// exception's string form.
				throw new ChannelException("[Channel IOException]: " + e.fillInStackTrace());
			} 
		}
		// Always null; status is never assigned.
		return status;
	}
}
