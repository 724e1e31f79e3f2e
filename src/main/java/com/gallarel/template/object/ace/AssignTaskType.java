/*
 * Wraps an int code for how a task is assigned, with one shared instance per code from 1 to 10 and
 * conversions between codes, instances and upper-case names. Name and instance lookups delegate to
 * AssignTaskTypeConstants, which keeps its own set of instances for the same codes.
 */
package com.gallarel.template.object.ace;

import java.io.Serializable;
import java.util.Iterator;

/**任务执行代理类型*/
public final class AssignTaskType implements Serializable {
	public static final int PROCESSSTARTER_TYPE     = 1;
	public static final int PREACTIVITYEXECUTOR_TYPE  = 2;
	public static final int ACTEXECUTOR_TYPE				= 3;
	public static final int STATIC_USER_TYPE        = 4;
	public static final int DYNAMIC_USER_TYPE       = 5;
	public static final int PROC_PARTICIPANTS_TYPE  = 6;
	public static final int ALL_TYPE                = 7;
	public static final int USERDEFINED_TYPE        = 8;
	public static final int COMPLEXSETTING_TYPE     = 9;
	public static final int COMPONENT_TYPE          = 10;

	/**
	 * Public, so callers can create instances beyond the shared constants; since equals is not
	 * overridden, compare instances by getValue rather than by reference.
	 */
	public AssignTaskType(int type){
		value = type;
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * Maps the code to its name; for example 6 gives DYNAMICORG, not a name matching the constant,
	 * and any code outside 1 to 10 gives null.
	 */
	public String toString(){
		if (value == PROCESSSTARTER_TYPE){return "PROCESSSTARTER";}
		else if (value == PREACTIVITYEXECUTOR_TYPE){return "PREACTIVITYEXECUTOR";}
		else if (value == ACTEXECUTOR_TYPE){return "ACTEXECUTOR"; }	
		else if (value == STATIC_USER_TYPE){return "STATICUSER"; }     
		else if (value == DYNAMIC_USER_TYPE){return "DYNAMICUSER"; }
		else if (value == PROC_PARTICIPANTS_TYPE){return "DYNAMICORG"; }
		else if (value == ALL_TYPE){return "ALLUSER";}
	    else if (value == USERDEFINED_TYPE){return "USERDEFINED";}
	    else if (value == COMPLEXSETTING_TYPE){return "COMPLEXSETTING";}
	    else if (value == COMPONENT_TYPE){return "COMPONENT";}
	    return null;
	}

	/**
	 * Goes by the numeric value, so any instance with the same code gets the same name; a null
	 * type throws NullPointerException.
	 */
	public static String typeToString(AssignTaskType type){
		return AssignTaskTypeConstants.valueToString(type.getValue());
	}
	
	/**
	 * Scans the keys of AssignTaskTypeConstants.stringMap and returns the one whose name equals
	 * type, so the result is that class's instance rather than the constant declared here; an
	 * unknown or null name gives null. Each name belongs to one key, so map order does not matter.
	 */
	public static AssignTaskType stringToType(String type){
		Iterator keys=AssignTaskTypeConstants.stringMap.keySet().iterator();
		AssignTaskType assignWorkerType;
		String stringValue;
		
		while(keys.hasNext()){
			assignWorkerType=(AssignTaskType)keys.next();
			stringValue=AssignTaskTypeConstants.valueToString(assignWorkerType.getValue());
			if (stringValue.equals(type))
				return assignWorkerType;
		}
		return null;
	}
	
	/**
	 * Also returns the AssignTaskTypeConstants instance for the code, or null for an unknown code.
	 */
	public static AssignTaskType valueToType(int value){
		return AssignTaskTypeConstants.valueToType(value);
	}
	
	
	
	public static final AssignTaskType PROCESSSTARTER     		= new AssignTaskType(PROCESSSTARTER_TYPE);
	public static final AssignTaskType PREACTIVITYEXECUTOR  	= new AssignTaskType(PREACTIVITYEXECUTOR_TYPE);
	public static final AssignTaskType ACTEXECUTOR				= new AssignTaskType(ACTEXECUTOR_TYPE);
	public static final AssignTaskType STATICUSER        		= new AssignTaskType(STATIC_USER_TYPE);
	public static final AssignTaskType DYNAMICUSER       		= new AssignTaskType(DYNAMIC_USER_TYPE);
	public static final AssignTaskType PROCPARTICIPANTS  		= new AssignTaskType(PROC_PARTICIPANTS_TYPE);
	public static final AssignTaskType ALLUSER           		= new AssignTaskType(ALL_TYPE);
	public static final AssignTaskType USERDEFINED     	 		= new AssignTaskType(USERDEFINED_TYPE);
	public static final AssignTaskType COMPLEXSETTING    		= new AssignTaskType(COMPLEXSETTING_TYPE);
	public static final AssignTaskType COMPONENT         		= new AssignTaskType(COMPONENT_TYPE);

	private int value;

}
