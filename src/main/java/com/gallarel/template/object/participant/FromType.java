/*
 * Two-valued type that marks a source as a participant or a container, kept as shared instances.
 * Each instance converts to and from its int code and its label.
 */
package com.gallarel.template.object.participant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class FromType implements Serializable{

	public static final int PARTICIPANT_TYPE = 1;
	public static final int CONTAINER_TYPE = 2;
	public static final FromType PARTICIPANT = new FromType(PARTICIPANT_TYPE);
	public static final FromType CONTAINER = new FromType(CONTAINER_TYPE);
	private int value;
	/**
	 * Labels keyed by instance identity, filled by the static block once both constants are built.
	 */
	private static HashMap stringMap = new HashMap();
	static{
		stringMap.put(PARTICIPANT, "Participant");
		stringMap.put(CONTAINER, "Container");
	}
	
	private FromType (int value){
		this.value = value;	
	}
	
	
	public int getValue(){
		return this.value;
	}
	
	public String toString(){
		return (String) stringMap.get(this);
	}
	
	
	/**
	 * transform the type into string
	 * @param type
	 * @return
	 */
	public static String typeToString(FromType type){
		return (String) stringMap.get(type);	
	}
	/**
	 * transform the string into type
	 * @param type
	 * @return
	 */
	public static FromType stringToType(String type){
		// Scans each registered pair and returns the instance whose label equals the argument
		// exactly, so case must match; an unknown or null string yields null.
		Iterator keys = stringMap.keySet().iterator();
		while(keys.hasNext()){
			FromType activityType = (FromType) keys.next();
			String stringValue = (String)stringMap.get(activityType);
			if(stringValue.equals(type)){
			 return activityType;
			}
		}
		return null;
	 }
	
	 /**
	  * Codes other than 1 and 2 give null.
	  */
	 public static FromType valueToType(int value){
	 	if(value == PARTICIPANT_TYPE)
		 return PARTICIPANT;
		if(value == CONTAINER_TYPE)
		return CONTAINER;
		return null;
		
	}
	
}
