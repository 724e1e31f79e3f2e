/*
 * Defines three function kinds (pre, post, timeout), each a single shared instance with an int
 * code and a display label. valueToType turns a code back into its instance, stringToType does the
 * same for a label, and toString or typeToString give the label.
 */
package com.gallarel.template.object.function;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class FunctionType implements Serializable{

	public static final int PREFUNCTION_TYPE = 1;
	public static final int POSTFUNCTION_TYPE = 2;
	public static final int TIMEOUTFUNCTION_TYPE = 3;

	public static final FunctionType PREFUNCTION = new FunctionType(PREFUNCTION_TYPE);
	public static final FunctionType POSTFUNCTION = new FunctionType(POSTFUNCTION_TYPE);
	public static final FunctionType TIMEOUTFUNCTION = new FunctionType(TIMEOUTFUNCTION_TYPE);
	public static final FunctionType[] types = {PREFUNCTION, POSTFUNCTION,TIMEOUTFUNCTION};
	
	private int value;
	/**
	 * Keyed by the constant instances themselves, and since no equals or hashCode is defined,
	 * lookups match by identity; the static block fills it after the three constants above exist,
	 * because static initializers run in source order.
	 */
	private static HashMap stringMap = new HashMap();
	static{
		stringMap.put(PREFUNCTION, "PreFunction");
		stringMap.put(POSTFUNCTION, "PostFunction");
		stringMap.put(TIMEOUTFUNCTION, "TimeOutFunction");
	}
	
	private FunctionType (int value){
		this.value = value;	
	}
	
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Swaps a deserialized copy for the shared constant with the same code, so identity checks and
	 * stringMap lookups still match it.
	 */
	private Object readResolve(){
		return valueToType(this.value);
	}
	
	public String toString(){
		return (String) stringMap.get(this);
	}
	
	
	/**
	 * transform the type into string
	 * @param type
	 * @return
	 */
	public static String typeToString(FunctionType type){
		return (String) stringMap.get(type);	
	}
	/**
	 * transform the string into type
	 * @param type
	 * @return
	 */
	public static FunctionType stringToType(String type){
		Iterator keys = stringMap.keySet().iterator();
		while(keys.hasNext()){
			FunctionType activityType = (FunctionType) keys.next();
			String stringValue = (String)stringMap.get(activityType);
			if(stringValue.equals(type)){
			 return activityType;
			}
		}
		return null;
	 }
	
	 public static FunctionType valueToType(int value){
	 	if(value == PREFUNCTION_TYPE)
		 return PREFUNCTION;
		if(value == POSTFUNCTION_TYPE)
		return POSTFUNCTION;
		if(value == TIMEOUTFUNCTION_TYPE)
		return TIMEOUTFUNCTION;
		return null;
		
	}
	
	 
}
