package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents mode for an Actual Parameter.
 *
 *
 */
public final class ActualParameterType implements Type, Serializable{
	
	/**
	 * Private, so IN and OUT are the only instances and comparing with == is valid.
	 */
	private ActualParameterType(int value)
    {
	this.value = value;
    }

    public int getValue()
    {
		return value;
    }

    /**
     * Keeps IN and OUT the only instances after deserialization.
     */
    private Object readResolve()
    {
		return valueToType(value);
    }

    /**
     * Returns the string representation of the type
     */
    public String toString()
    {
         return (String)stringMap.get(this);
    }

    /**
     * Returns the string representation of the type
     */
    public static String typeToString(ActualParameterType type)
    {
          return (String)stringMap.get(type);
    }

    /**
     * Returns the type for the given string representation, or null if none matches
     */
    public static ActualParameterType stringToType(String type)
    {
         // Exact, case-sensitive match. A null or unknown string returns null.
         Iterator iter = stringMap.keySet().iterator();
         while(iter.hasNext())
         {
              Object temp = iter.next();
              String stringValue = (String)stringMap.get(temp);
              if (stringValue.equals(type))
              {
                   return (ActualParameterType)temp;
              }
          }
          return null;
     }

     /**
     *  Returns the Type from the value
     */
     public static ActualParameterType valueToType(int value){
     	// Any value other than 1 or 2 returns null.
     	if(value == IN_TYPE){
     		return IN;
     	}
     	if(value == OUT_TYPE){
     		return OUT;
     	}
     	return null;
     }


   public static final int IN_TYPE = 1;
   public static final int OUT_TYPE = 2;
     

     public static final ActualParameterType IN = new ActualParameterType(IN_TYPE);
     public static final ActualParameterType OUT = new ActualParameterType(OUT_TYPE);
     

     private int value;

     private static HashMap stringMap = new HashMap();

     /**
      * Must stay after the IN and OUT declarations. Run earlier, the keys would be null and
      * toString would return null.
      */
     static
     {
	 stringMap.put(IN, "IN");
	 stringMap.put(OUT, "OUT");
	
     }

}
