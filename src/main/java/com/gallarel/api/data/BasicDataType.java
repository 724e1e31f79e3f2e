/*
 * The six value types a data element can hold, each a singleton pairing an int code with a name.
 * stringToType parses a name with exact case and returns null on no match. valueToType parses a
 * code and throws an Error when the code is unknown. toString returns the stored name, so it
 * round-trips with stringToType.
 */
package com.gallarel.api.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class BasicDataType implements Serializable {
   private int _value;
   public static final int _STRING_TYPE = 1;
   public static final int _DOUBLE_TYPE = 2;
   public static final int _INT_TYPE = 3;
   public static final int _LONG_TYPE = 4;
   public static final int _DATETIME_TYPE = 5;
   public static final int _BOOLEAN_TYPE = 6;
   
   public static final BasicDataType STRING = new BasicDataType(_STRING_TYPE);		
   public static final BasicDataType DOUBLE = new BasicDataType(_DOUBLE_TYPE);		
   public static final BasicDataType INT = new BasicDataType(_INT_TYPE);		
   public static final BasicDataType LONG = new BasicDataType(_LONG_TYPE);		
   public static final BasicDataType DATETIME = new BasicDataType(_DATETIME_TYPE);		
   public static final BasicDataType BOOLEAN = new BasicDataType(_BOOLEAN_TYPE);		
   
   private BasicDataType(int value) {
      _value = value;
   }
   
   public int getValue() {
      return _value;
   }
   
   public String toString() {
      return (String)stringMap.get(this);
   }
   
   public static BasicDataType stringToType(String type) {
      for (Iterator it = stringMap.keySet().iterator(); it.hasNext();) {
         BasicDataType rt = (BasicDataType) (it.next());
         String m = (String) stringMap.get(rt);
         // Case-sensitive: "DateTime" returns DATETIME, but "datetime" and null both return null.
         if (m.equals(type)) {
            return rt;
         }
      }
      
      return null;
   }
   
   public static BasicDataType valueToType(int value) {
      switch (value) {
      case _STRING_TYPE:
         return STRING;
      case _DOUBLE_TYPE:
         return DOUBLE;
      case _INT_TYPE:
         return INT;
      case _LONG_TYPE:
         return LONG;
      case _DATETIME_TYPE:
         return DATETIME;
      case _BOOLEAN_TYPE:
         return BOOLEAN;
      default:
         // For example, valueToType(0) or valueToType(7) throws Error "Enum out of range: [1..6]:
         // 7" with the offending code appended.
         throw new Error("Enum out of range: [1..6]: " + value);
      }
   }
   
   /**
    * Keys are compared by identity, because the class does not override equals or hashCode.
    */
   private static HashMap stringMap = new HashMap();

   static {
      stringMap.put(
         STRING,
         "String");
      stringMap.put(
         DOUBLE,
         "Double");
      stringMap.put(
         INT,
         "Int");
      stringMap.put(
         LONG,
         "Long");
      stringMap.put(
         DATETIME,
         "DateTime");
      stringMap.put(
         BOOLEAN,
         "Boolean");
   }
}
