package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents the type of SchemaElement. Accepted values are BasicType or DeclaredType.
 *
 *
 */
public class DataType implements Serializable{
	
	/**
	 * Wraps a BasicType or DeclaredType. Instances built this way carry value 0 and are not map
	 * keys, so toString returns null for them.
	 */
	public DataType(Type type){
		if (type == null)
			   throw new IllegalArgumentException("Type must not be null");
			this.type = type;
	}
	
	public Type getType()
	{
		return type;
	}

	 private Type type;
     
     /**
      * Leaves type null, and BASIC and DECLARE are built here. It is public, so other instances
      * can exist, and they are not equal to the constants.
      */
     public DataType(int value)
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
     public static String typeToString(DataType type)
     {
          return (String)stringMap.get(type);
     }

     /**
     * Returns the type for the given string representation, or null if none matches
     */
     public static DataType stringToType(String type)
     {
         // Accepts the Kind spellings "BasicType" and "DeclaredType" exactly. Anything else, or
         // null, returns null.
         Iterator iter = stringMap.keySet().iterator();
         while(iter.hasNext())
         {
              Object temp = iter.next();
              String stringValue = (String)stringMap.get(temp);
              if (stringValue.equals(type))
              {
                   return (DataType)temp;
              }
          }
          return null;
     }
     
     /**
     *  Returns the Type from the value
     */
     public static DataType valueToType(int value){
     	if(value == BASIC_TYPE){
     		return BASIC;
     	}
     	if(value== DECLARE_TYPE){
     		return DECLARE;
     	}
     	return null;
     }
     
     public static final int BASIC_TYPE = 1;
     public static final int DECLARE_TYPE = 2;
     


     public static final DataType BASIC = new DataType(BASIC_TYPE);
     public static final DataType DECLARE = new DataType(DECLARE_TYPE);
     


     private int value;

     private static HashMap stringMap = new HashMap();

     static
     {
	 stringMap.put(BASIC, "BasicType");
	 stringMap.put(DECLARE, "DeclaredType");
     }
}
