/*
 * Message server element exposing its JNDI connection factory name and JNDI URL.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.WFElement;

import java.io.Serializable;

public interface MessageServer extends WFElement,Serializable {
	
	public String getJNDIConnectionFactory();
	
	public String getJNDIURL();
	
	
}
