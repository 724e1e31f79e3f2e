/*
 * Message server element that holds a JNDI connection factory name and a JNDI URL behind the
 * MessageServer getters and plain setters.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

public class AbstractMessageServer extends AbstractWFElement implements MessageServer,Serializable{
	
	
	/**
	 * These fields are public, so they can be written directly as well as through the setters.
	 */
	public String jndiConnectionFactory;
	public String jndiURL;

	public AbstractMessageServer(String id, String name) {
		super(id, name);
	}

	/**
	 * Returns the name alone, or an empty string when the name is null or blank; unlike
	 * AbstractCalendar, the id is never shown.
	 */
	public String toString(){
		if(super.getName() != null && super.getName().trim().length()>0)
			return super.getName();
		else
			return "";
	}

	public String getJNDIConnectionFactory() {
		return this.jndiConnectionFactory;
	}

	public String getJNDIURL() {
		return this.jndiURL;
	}

	public void setJNDIConnectionFactory(String jndiConnectionFactory){
		this.jndiConnectionFactory = jndiConnectionFactory;
	} 

	public void setJNDIURL(String jndiURL){
		this.jndiURL = jndiURL;
	} 
}
