/*
 * Fixed set of three join kinds, AND, XOR and OR, with int codes 1, 2 and 3 and a name each in
 * stringMap. The private constructor keeps new kinds from being made elsewhere. valueToType and
 * stringToType turn a code or a name into a constant, and toString or typeToString turns it back
 * into the name.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class JoinType implements Serializable
{
	private int value; 
	public static final int AND_TYPE = 1;
	public static final int XOR_TYPE = 2;
	public static final int OR_TYPE = 3;

	private JoinType(int value)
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
	
	public static String typeToString(JoinType type)
    {
        return (String)stringMap.get(type);
    }
	
	/**
	 * Compares each stored name with equals, so matching is case-sensitive: "and", an unknown name
	 * or null all give null.
	 */
	public static JoinType stringToType(String str)
    {
        Iterator it = stringMap.keySet().iterator();
        while(it.hasNext())
        {
            JoinType type = (JoinType)it.next();
            String v = (String)stringMap.get(type);
            if(v.equals(str))
                return type;
        }

        return null;
    }
	
	/**
	 * Any code other than 1, 2 or 3 falls through the switch and returns null.
	 */
	public static JoinType valueToType(int value)
	{
        JoinType type = null;
        switch(value)
        {
            case AND_TYPE:
                type = AND;
                break;

            case XOR_TYPE:
                type = XOR;
                break;

            case OR_TYPE:
            	type = OR;
            	break;
        }
        return type;
    }
	
	public static final JoinType AND = new JoinType(AND_TYPE);	
	public static final JoinType XOR = new JoinType(XOR_TYPE);
	public static final JoinType OR = new JoinType(OR_TYPE);
	
    /**
     * Keys compare by identity, as equals is not overridden, and the constants are set before this
     * runs, so no null key is stored.
     */
    private static HashMap stringMap = new HashMap();
    static {
        stringMap.put(AND, "AND");
        stringMap.put(XOR, "XOR");
        stringMap.put(OR, "OR");
    }
}
