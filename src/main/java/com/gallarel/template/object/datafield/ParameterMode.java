/*
 * Defines a closed set of three parameter modes, IN, OUT and INOUT, each a singleton wrapping an
 * int code, with a static map linking each to its name for toString, typeToString and
 * stringToType.
 */
package com.gallarel.template.object.datafield;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents mode for an Actual Parameter.
 *
 *
 */
public final class ParameterMode implements Serializable
{
     private ParameterMode(int value)
     {
	 this.value = value;
     }

     public int getValue()
     {
          return value;
     }

     /**
      * Swaps a deserialized copy for the matching constant, so == checks and map lookups, which
      * compare by instance, still succeed; an unknown code keeps the copy, whose toString then
      * returns null.
      */
     private Object readResolve() throws ObjectStreamException
     {
          switch (value)
          {
               case IN_TYPE: return IN;
               case OUT_TYPE: return OUT;
               case INOUT_TYPE: return INOUT;
               default: return this;
          }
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
     public static String typeToString(ParameterMode type)
     {
          return (String)stringMap.get(type);
     }

     /**
     * Returns the mode for the given string representation, or null if none matches
     */
     public static ParameterMode stringToType(String type)
     {
         // Scans the three entries case-sensitively; "INOUT" yields INOUT, while "inout" or null
         // yields null.
         Iterator iter = stringMap.keySet().iterator();
         while(iter.hasNext())
         {
              Object temp = iter.next();
              String stringValue = (String)stringMap.get(temp);
              if (stringValue.equals(type))
              {
                   return (ParameterMode)temp;
              }
          }
          return null;
     }

     public static final int IN_TYPE = 1;
     public static final int OUT_TYPE = 2;
     public static final int INOUT_TYPE = 3;

     public static final ParameterMode IN = new ParameterMode(IN_TYPE);
     public static final ParameterMode OUT = new ParameterMode(OUT_TYPE);
     public static final ParameterMode INOUT = new ParameterMode(INOUT_TYPE);


     private int value;

     /**
      * Filled by the static block only after the constants exist, since static initializers run in
      * text order.
      */
     private static HashMap stringMap = new HashMap();

     static
     {
	 stringMap.put(IN, "IN");
	 stringMap.put(OUT, "OUT");
	 stringMap.put(INOUT, "INOUT");
     }

}
