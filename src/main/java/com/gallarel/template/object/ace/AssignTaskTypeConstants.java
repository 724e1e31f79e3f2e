/*
 * Holds the ten assignment codes, one shared AssignTaskType instance per code and three conversion
 * tables between code, instance and name. valueToType, valueToString and StringToType each return
 * null for anything outside the table, and stringMap pairs each instance with its name for
 * AssignTaskType.stringToType. Code 6 is the one entry whose name differs from its constant:
 * PROCPARTICIPANTS is written as DYNAMICORG.
 */
package com.gallarel.template.object.ace;

import java.util.HashMap;

public class AssignTaskTypeConstants {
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
	 * Returns the shared instance declared below, so two calls with the same code give the same
	 * object; for example 4 gives STATICUSER and 11 gives null.
	 */
	public static AssignTaskType valueToType(int value){
		if (value == PROCESSSTARTER_TYPE)
			return PROCESSSTARTER;
		else if(value == PREACTIVITYEXECUTOR_TYPE)
			return PREACTIVITYEXECUTOR;
		else if(value == ACTEXECUTOR_TYPE)
			return ACTEXECUTOR;
		else if(value == STATIC_USER_TYPE)
			return STATICUSER;
		else if(value == DYNAMIC_USER_TYPE)
			return DYNAMICUSER;
		else if(value == PROC_PARTICIPANTS_TYPE)
			return PROCPARTICIPANTS;
		else if(value == ALL_TYPE)
			return ALLUSER;
		else if(value == USERDEFINED_TYPE)
			return USERDEFINED;
		else if(value == COMPLEXSETTING_TYPE)
			return COMPLEXSETTING;
		else if(value == COMPONENT_TYPE)
			return COMPONENT;
		else
			return null;
	}
	
	/**
	 * Same table as AssignTaskType.toString; adding a code means updating both. Example: 6 gives
	 * DYNAMICORG.
	 */
	public static String valueToString(int value){
		if (value == PROCESSSTARTER_TYPE)
			return "PROCESSSTARTER";
		else if(value == PREACTIVITYEXECUTOR_TYPE)
			return "PREACTIVITYEXECUTOR";
		else if(value == ACTEXECUTOR_TYPE)
			return "ACTEXECUTOR";
		else if(value == STATIC_USER_TYPE)
			return "STATICUSER";
		else if(value == DYNAMIC_USER_TYPE)
			return "DYNAMICUSER";
		else if(value == PROC_PARTICIPANTS_TYPE)
			return "DYNAMICORG";
		else if(value == ALL_TYPE)
			return "ALLUSER";
		else if(value == USERDEFINED_TYPE)
			return "USERDEFINED";
		else if(value == COMPLEXSETTING_TYPE)
			return "COMPLEXSETTING";
		else if(value == COMPONENT_TYPE)
			return "COMPONENT";
		else
			return null;
	}
	
	/**
	 * Exact, case-sensitive match; the literal is the receiver of equals, so a null value falls
	 * through to null instead of throwing. DYNAMICORG maps back to PROCPARTICIPANTS, so
	 * valueToString(6) round-trips through this method.
	 */
	public static AssignTaskType StringToType(String value){
		if ("PROCESSSTARTER".equals(value))
			return PROCESSSTARTER;
		else if("PREACTIVITYEXECUTOR".equals(value))
			return PREACTIVITYEXECUTOR;
		else if("ACTEXECUTOR".equals(value))
			return ACTEXECUTOR;
		else if("STATICUSER".equals(value))
			return STATICUSER;
		else if("DYNAMICUSER".equals(value))
			return DYNAMICUSER;
		else if("DYNAMICORG".equals(value))
			return PROCPARTICIPANTS;
		else if("ALLUSER".equals(value))
			return ALLUSER;
		else if("USERDEFINED".equals(value))
			return USERDEFINED;
		else if("COMPLEXSETTING".equals(value))
			return COMPLEXSETTING;
		else if("COMPONENT".equals(value))
			return COMPONENT;
		else
			return null;
	}
	
	
	/**
	 * These are separate objects from the like-named constants in AssignTaskType, built with the
	 * same codes.
	 */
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

	
	/**
	 * Public and mutable; keys are matched by identity because AssignTaskType does not override
	 * equals or hashCode, so only the instances above find their names here.
	 */
	public static HashMap stringMap;
	
	static{
		// Runs after the constants above because static initializers run in textual order; placed
		// before them, every put would use a null key.
		stringMap=new HashMap();
		stringMap.put(PROCESSSTARTER, "PROCESSSTARTER");
		stringMap.put(PREACTIVITYEXECUTOR, "PREACTIVITYEXECUTOR");
		stringMap.put(ACTEXECUTOR, "ACTEXECUTOR");
		stringMap.put(STATICUSER, "STATICUSER");
		stringMap.put(DYNAMICUSER, "DYNAMICUSER");
		stringMap.put(ALLUSER, "ALLUSER");
		stringMap.put(PROCPARTICIPANTS, "DYNAMICORG");
		stringMap.put(USERDEFINED, "USERDEFINED");
		stringMap.put(COMPLEXSETTING, "COMPLEXSETTING");		
		stringMap.put(COMPONENT, "COMPONENT");
	}

}
