/*
 * Enumerates six participant kinds as shared instances, each with an int code from 1 to 6 and an
 * upper-case label. valueToType and stringToType turn codes and labels back into those instances,
 * and typeToString or toString go the other way.
 */
package com.gallarel.template.object.participant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ParticipantType implements Serializable{
	public static final int RESOURCE_SET_TYPE = 1;
	public static final int RESOURCE_TYPE = 2;
	public static final int ROLE_TYPE = 3;
	public static final int ORGANIZATIONAL_UNIT_TYPE = 4;
	public static final int HUMAN_TYPE = 5;
	public static final int SYSTEM_TYPE = 6;
	
	public static final ParticipantType RESOURCE_SET = new ParticipantType(RESOURCE_SET_TYPE);
	public static final ParticipantType RESOURCE = new ParticipantType(RESOURCE_TYPE);
	public static final ParticipantType ROLE = new ParticipantType(ROLE_TYPE);
	public static final ParticipantType ORGANIZATIONAL_UNIT = new ParticipantType(ORGANIZATIONAL_UNIT_TYPE);
	public static final ParticipantType HUMAN = new ParticipantType(HUMAN_TYPE);
	public static final ParticipantType SYSTEM = new ParticipantType(SYSTEM_TYPE);
	
	private int value;
	/**
	 * Maps each instance to its label by identity; the static block below fills it once the six
	 * constants above exist.
	 */
	private static HashMap stringMap = new HashMap();
	static{
		stringMap.put(RESOURCE_SET, "RESOURCE_SET");
		stringMap.put(RESOURCE, "RESOURCE");
		stringMap.put(ROLE, "ROLE");
		stringMap.put(ORGANIZATIONAL_UNIT, "ORGANIZATIONAL_UNIT");
		stringMap.put(HUMAN, "HUMAN");
		stringMap.put(SYSTEM, "SYSTEM");
	}
	
	private ParticipantType (int value){
		this.value = value;	
	}
	
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Returns the label, e.g. HUMAN for the HUMAN constant.
	 */
	public String toString(){
		return (String) stringMap.get(this);
	}
	
	
	/**
	 * transform the type into string
	 * @param type
	 * @return
	 */
	public static String typeToString(ParticipantType type){
		return (String) stringMap.get(type);	
	}
	/**
	 * transform the string into type
	 * @param type
	 * @return
	 */
	public static ParticipantType stringToType(String type){
		// Walks the six entries and returns the one whose label equals the argument, e.g. ROLE
		// gives the ROLE instance, while role or null give null.
		Iterator keys = stringMap.keySet().iterator();
		while(keys.hasNext()){
			ParticipantType activityType = (ParticipantType) keys.next();
			String stringValue = (String)stringMap.get(activityType);
			if(stringValue.equals(type)){
			 return activityType;
			}
		}
		return null;
	 }
	
	 /**
	  * Checks the codes in order and returns null for anything outside 1 to 6, e.g. 0 or 7.
	  */
	 public static ParticipantType valueToType(int value){
	 	if(value == RESOURCE_SET_TYPE)
		 return RESOURCE_SET;
		if(value == RESOURCE_TYPE)
		return RESOURCE;
		if(value == ROLE_TYPE)
		return ROLE;
		if(value == ORGANIZATIONAL_UNIT_TYPE)
		return ORGANIZATIONAL_UNIT;
		if(value == HUMAN_TYPE)
		return HUMAN;
		if(value == SYSTEM_TYPE)
		return SYSTEM;
		return null;
		
	}
	
	 
	

}
