/*
 * Defines a closed set of six basic data types, each a singleton wrapping an int code. A static
 * map ties each constant to its name, so toString, typeToString and stringToType convert between
 * constants and names, while valueToType converts from the int code. Lookups match by instance,
 * since equals is not overridden.
 */
package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a basic data type: STRING, FLOAT, INTEGER, LONG, DATETIME or BOOLEAN.
 *
 *
 */
public final class BasicType implements Type, Serializable
{
     /**
      * Private, so the six constants below are the only instances this class creates.
      */
     private BasicType(int value)
     {
	 this.value = value;
     }

     public int getValue()
     {
          return value;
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
     public static String typeToString(BasicType type)
     {
          return (String)stringMap.get(type);
     }

     /**
     * Returns the type for the given string representation, or null if none matches
     */
     public static BasicType stringToType(String type)
     {
         // Scans the six map entries with a case-sensitive match, so "LONG" yields LONG while
         // "long" or null yields null.
         Iterator iter = stringMap.keySet().iterator();
         while(iter.hasNext())
         {
              Object temp = iter.next();
              String stringValue = (String)stringMap.get(temp);
              if (stringValue.equals(type))
              {
                   return (BasicType)temp;
              }
          }
          return null;
     }
     
     /**
     *  Returns the Type from the value
     */
     public static BasicType valueToType(int value){
     	// Checks each code in turn, e.g. 4 gives LONG; any code outside 1 to 6 gives null.
     	if(value == STRING_TYPE){
     		return STRING;
     	}
     	if(value== FLOAT_TYPE){
     		return FLOAT;
     	}
     	if(value == INTEGER_TYPE){
     		return INTEGER;
     	}
     	if(value == LONG_TYPE){
     		return LONG;
     	}
     	if(value == DATETIME_TYPE){
     		return DATETIME;
     	}
     	if(value == BOOLEAN_TYPE){
     		return BOOLEAN;
     	}
     	return null;
     }
     
     public static final int STRING_TYPE = 1;
     public static final int FLOAT_TYPE = 2;
     public static final int INTEGER_TYPE = 3;
     public static final int LONG_TYPE = 4;
     public static final int DATETIME_TYPE = 5;
     public static final int BOOLEAN_TYPE = 6;


     public static final BasicType STRING = new BasicType(STRING_TYPE);
     public static final BasicType FLOAT = new BasicType(FLOAT_TYPE);
     public static final BasicType INTEGER = new BasicType(INTEGER_TYPE);
     public static final BasicType LONG = new BasicType(LONG_TYPE);
     public static final BasicType DATETIME = new BasicType(DATETIME_TYPE);
     public static final BasicType BOOLEAN = new BasicType(BOOLEAN_TYPE);


     private int value;

     /**
      * Must stay after the constant declarations: static initializers run in text order, so the
      * block below would otherwise put null keys.
      */
     private static HashMap stringMap = new HashMap();

     static
     {	 
	 stringMap.put(STRING, "STRING");
	 stringMap.put(FLOAT, "FLOAT");
	 stringMap.put(INTEGER, "INTEGER");
	 stringMap.put(LONG, "LONG");
	 stringMap.put(DATETIME, "DATETIME");
	 stringMap.put(BOOLEAN, "BOOLEAN");
     }

}
