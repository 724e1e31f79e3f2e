package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a plain type: BOOLEAN, UNIT or PERFORMER.
 *
 *
 */
public final class PlainType implements Type, Serializable
{
     /**
      * Private, so BOOLEAN, UNIT and PERFORMER are the only instances. Compare with ==.
      */
     private PlainType(int value)
     {
	 this.value = value;
     }

     /**
      * Keeps deserialized copies identical to the constants.
      */
     private Object readResolve()
     {
          switch (value)
          {
               case BOOLEAN_TYPE:
                    return BOOLEAN;
               case UNIT_TYPE:
                    return UNIT;
               case PERFORMER_TYPE:
                    return PERFORMER;
               default:
                    return this;
          }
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
     public static String typeToString(PlainType type)
     {
          return (String)stringMap.get(type);
     }

     /**
     * Returns the type for the given string representation, or null if none matches
     */
     public static PlainType stringToType(String type)
     {
         // Exact, case-sensitive match. Null or unknown text returns null. There is no lookup by
         // numeric code.
         Iterator iter = stringMap.keySet().iterator();
         while(iter.hasNext())
         {
              Object temp = iter.next();
              String stringValue = (String)stringMap.get(temp);
              if (stringValue.equals(type))
              {
                   return (PlainType)temp;
              }
          }
          return null;
     }

     /**
      * BOOLEAN here is a different object from BasicType.BOOLEAN and uses code 1, not 6.
      */
     public static final int BOOLEAN_TYPE = 1;
     public static final int UNIT_TYPE = 2;
     public static final int PERFORMER_TYPE = 3;

     public static final PlainType BOOLEAN = new PlainType(BOOLEAN_TYPE);
     public static final PlainType UNIT = new PlainType(UNIT_TYPE);
     public static final PlainType PERFORMER = new PlainType(PERFORMER_TYPE);

     private int value;

     private static HashMap stringMap = new HashMap();

     /**
      * Must follow the constant declarations so the keys are non-null.
      */
     static
     {
	 stringMap.put(BOOLEAN, "BOOLEAN");
	 stringMap.put(UNIT, "UNIT");
	 stringMap.put(PERFORMER, "PERFORMER");
     }

}
