/*
 * Two restriction kinds, Join with code 1 and Split with code 2, built like JoinType: a private
 * constructor, shared constants, and a stringMap from each constant to its name that the lookups
 * use in both directions.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class RestrictionType implements Serializable
{
	private int value;

    public static final int JOIN_TYPE = 1;
    public static final int SPLIT_TYPE = 2;

    private RestrictionType(int value)
	{
			this.value = value;
	}
	
	public int getValue() 
    {
    	return value;
	}
	
	public String toString()
    {
        return (String)stringMap.get(this);
    }
	
	public static String typeToString(RestrictionType type)
    {
        return (String)stringMap.get(type);
    }
	
	/**
	 * Case-sensitive match on the stored names; no match, including null, returns null.
	 */
	public static RestrictionType stringToType(String str)
    {
        Iterator it = stringMap.keySet().iterator();
        while(it.hasNext())
        {
            RestrictionType type = (RestrictionType)it.next();
            String v = (String)stringMap.get(type);
            if(v.equals(str))
                return type;
        }
        return null;
    }
	
	/**
	 * Codes other than 1 and 2 return null.
	 */
	public static RestrictionType valueToType(int value)
	{
        RestrictionType type = null;
        switch(value)
        {
            case JOIN_TYPE:
                type = Join;
                break;

            case SPLIT_TYPE:
                type = Split;
                break;
        }
        return type;
    }

	/**
	 * Inside this class the names Join and Split refer to these constants, not to the classes of
	 * the same names in this package.
	 */
	public static final RestrictionType Join = new RestrictionType(JOIN_TYPE);	
	public static final RestrictionType Split = new RestrictionType(SPLIT_TYPE);
	
	/**
	 * Declared after the constants, so the static block below sees both already built.
	 */
	private static HashMap stringMap = new HashMap();
    static {
        stringMap.put(Join, "Join");
        stringMap.put(Split, "Split");
    }
}
