/*
 * Closed set of four organization-inclusion rules, each a shared instance with an int code and a
 * name; conversions go between code, instance and name and return null for anything unknown.
 */
package com.gallarel.template.object.ace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/** 部门包含规则 */
public class OrgIncludeType implements Serializable {
	public static final int CURRENTORG_TYPE       	= 1;
	public static final int MANAGEROFDEP_TYPE     	= 2;
	public static final int LEADEROFORG_TYPE		= 3;
	public static final int WHOLEORG_TYPE			= 4;
	
	/**
	 * Private, so the four constants are the only instances made in code; toString and
	 * typeToString find names by object identity, as equals is not overridden.
	 */
	private OrgIncludeType(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;
	}
	
	public String toString(){
		return (String)stringMap.get(this);
	}
	
	public static String typeToString(OrgIncludeType type){
		return (String)stringMap.get(type);
	}
	
	/**
	 * Scans the map for the matching name; for example MANAGEROFDEP returns the constant with code
	 * 2, and a null or unknown name gives null.
	 */
	public static OrgIncludeType stringToType(String type){
		Iterator keys = stringMap.keySet().iterator();
		OrgIncludeType rsType;
		String stringValue;
		while(keys.hasNext()){
			rsType = (OrgIncludeType)keys.next();
			stringValue = (String)stringMap.get(rsType);
			if (stringValue.equals(type))
				return rsType;
		}
		return null;
	}
	
	/**
	 * Tests codes in a different order than they are numbered, which does not change the result;
	 * for example 4 gives WHOLEORG and 5 gives null.
	 */
	public static OrgIncludeType valueToType(int value)
	{
		if (value == CURRENTORG_TYPE)
		{return CURRENTORG;}
	    else if (value == WHOLEORG_TYPE)
        {return WHOLEORG;}
		else if(value == MANAGEROFDEP_TYPE)	
		{return MANAGEROFDEP;}
		else if(value == LEADEROFORG_TYPE)
		{return LEADEROFORG;}
		else
		{return null;}
	}

	public static final OrgIncludeType CURRENTORG        = new OrgIncludeType(CURRENTORG_TYPE);
	public static final OrgIncludeType MANAGEROFDEP      = new OrgIncludeType(MANAGEROFDEP_TYPE);
	public static final OrgIncludeType LEADEROFORG       = new OrgIncludeType(LEADEROFORG_TYPE);
    public static final OrgIncludeType WHOLEORG          = new OrgIncludeType(WHOLEORG_TYPE);
    
	private int value;
	
	private static HashMap stringMap;
	
	static{
		stringMap = new HashMap();
		stringMap.put(MANAGEROFDEP , "MANAGEROFDEP");
		stringMap.put(LEADEROFORG  , "LEADEROFORG");
		stringMap.put(CURRENTORG   , "CURRENTORG");
		stringMap.put(WHOLEORG     , "WHOLEORG");
		
	}

}
