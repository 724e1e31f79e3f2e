/*
 * Serializable holder pairing a type string with an address, optionally with a from value; compare
 * matches two instances by address alone, case-sensitively, ignoring type and from.
 */
package com.gallarel.engine.foundation.channel.mail;

import java.io.Serializable;

public class MailAddress implements Serializable {
	String type;
	String from;
	String address;
	
	public MailAddress(String _type,String _add){
		type = _type;
		address = _add;
	}
	
	public MailAddress(String _type,String _add,String _from){
		type = _type;
		address = _add;
		from = _from;
	}
	
	public void setType(String _type){
		type = _type;
	}
	public void setFrom(String _from) {
		from = _from;
	}
	
	public void setAddress(String _add) {
		address = _add;
	}
	
	public String getType(){
		return type;
	}
	
	public String getFrom(){
		return from;
	}
	
	public String getAddress(){
		return address;
	}
	
	/**
	 * This instance's address must be non-null, or equals cannot be called on it.
	 */
	public boolean compare(MailAddress obj){
		if(address.equals(obj.getAddress()))
			return true;
		else
			return false;
	}
}
