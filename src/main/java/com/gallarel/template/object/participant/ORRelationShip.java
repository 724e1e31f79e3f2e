/*
 * Two-valued AND/OR type held as shared instances, convertible between its int code, its label and
 * the instance itself.
 */
package com.gallarel.template.object.participant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ORRelationShip implements Serializable{
	
	//AND:与     OR:或
	public static final int AND_TYPE = 1;
	public static final int OR_TYPE = 2;
	public static final ORRelationShip AND = new ORRelationShip(AND_TYPE);
	public static final ORRelationShip OR = new ORRelationShip(OR_TYPE);
	private int value;
	/**
	 * Filled by the static block below, which runs after AND and OR exist because static
	 * initializers run in source order; moving the block above them would store null keys.
	 */
	private static HashMap stringMap = new HashMap();
	static{
		stringMap.put(AND, "AND");
		stringMap.put(OR, "OR");
	}
	
	private ORRelationShip (int value){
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
	public static String typeToString(ORRelationShip type){
		return (String) stringMap.get(type);	
	}
	/**
	 * transform the string into type
	 * @param type
	 * @return
	 */
	public static ORRelationShip stringToType(String type){
		// HashMap iteration order does not matter here because each label is distinct; returns
		// null for any string other than exactly AND or OR.
		Iterator keys = stringMap.keySet().iterator();
		while(keys.hasNext()){
			ORRelationShip activityType = (ORRelationShip) keys.next();
			String stringValue = (String)stringMap.get(activityType);
			if(stringValue.equals(type)){
			 return activityType;
			}
		}
		return null;
	 }
	
	 public static ORRelationShip valueToType(int value){
	 	if(value == AND_TYPE)
		 return AND;
		if(value == OR_TYPE)
		return OR;
		return null;
		
	}
	


}
