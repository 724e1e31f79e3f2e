/*
 * Two split kinds, AND with code 1 and XOR with code 2, as shared constants whose names live in
 * stringMap; the conversions mirror those in JoinType.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class SplitType implements Serializable
{
	private int value; 
	public static final int AND_TYPE = 1;
	public static final int XOR_TYPE = 2;

	private SplitType(int value)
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
	
	public static String typeToString(SplitType type)
    {
        return (String)stringMap.get(type);
    }
	
	/**
	 * Case-sensitive scan over the names; no match, including null, returns null.
	 */
	public static SplitType stringToType(String str)
    {
        Iterator it = stringMap.keySet().iterator();
        while(it.hasNext())
        {
            SplitType type = (SplitType)it.next();
            String v = (String)stringMap.get(type);
            if(v.equals(str))
                return type;
        }
        return null;
    }
	
	/**
	 * Code 3, which JoinType maps to OR, returns null here, as does any code but 1 or 2.
	 */
	public static SplitType valueToType(int value)
	{
        SplitType type = null;
        switch(value)
        {
            case AND_TYPE:
                type = AND;
                break;

            case XOR_TYPE:
                type = XOR;
                break;
        }
        return type;
    }
	
	public static final SplitType AND = new SplitType(AND_TYPE);	
	public static final SplitType XOR = new SplitType(XOR_TYPE);
	
	private static HashMap stringMap = new HashMap();
    static {
        stringMap.put(AND, "AND");
        stringMap.put(XOR, "XOR");
    }
}
