/*
 * Closed set of two condition kinds, EXPRESSION and RULE, each a single shared instance with an
 * int code and a name held in stringMap.
 */
package com.gallarel.template.object.ace;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ConditionType implements Serializable {	
	public static final int EXPRESSION_TYPE = 1;
	public static final int RULE_TYPE       = 2;
	
	private ConditionType(int type){
		value = type;
	}
	
	public int getValue(){
		return value;
	}

	/**
	 * Swaps a deserialized copy for the shared constant, so identity checks and the identity-keyed
	 * stringMap keep working; an unknown code becomes null.
	 */
	private Object readResolve() throws ObjectStreamException {
		return valueToType(value);
	}

	public String toString(){
		return (String)stringMap.get(this);
	}
	
	public static String typeToString(ConditionType type){
		return (String)stringMap.get(type);
	}
	
	/**
	 * Linear scan of the two names; a null or unknown name gives null.
	 */
	public static ConditionType stringToType(String type){
		Iterator keys=stringMap.keySet().iterator();
		ConditionType fromType;
		String stringValue;
		
		while(keys.hasNext()){
			fromType=(ConditionType)keys.next();
			stringValue=(String)stringMap.get(fromType);
			if (stringValue.equals(type))
				return fromType;
		}
		return null;
	}
	
	public static ConditionType valueToType(int value){
		if (value == EXPRESSION_TYPE)
			return EXPRESSION;
		else if(value == RULE_TYPE)	
			return RULE;
		else
			return null;
	}
	
	public static final ConditionType EXPRESSION = new ConditionType(EXPRESSION_TYPE);
	public static final ConditionType RULE       = new ConditionType(RULE_TYPE);
	
	private int value;
	
	/**
	 * Filled after the constants are built, since static initializers run in textual order.
	 */
	private static HashMap stringMap;
	
	static{
		stringMap = new HashMap();
		stringMap.put(EXPRESSION , "EXPRESSION");
		stringMap.put(RULE       , "RULE");
	}
}
