/*
 * Two run modes, development and production, each a singleton with an int code and a name stored
 * in stringMap. Callers map a code with valueToType or a name with stringToMode to the instance,
 * and go back with toString or modeToString. Both lookups return null for unknown input rather
 * than throwing.
 */
package com.gallarel.api.config;

import java.util.HashMap;
import java.util.Iterator;

public class RunModeType {
   private int value;
   public static final int DEVELOPMENT_TYPE = 1;
   public static final int PRODUCT_TYPE = 2;
   
   public static final RunModeType DEVELOPMENT = new RunModeType(DEVELOPMENT_TYPE);
   public static final RunModeType PRODUCT = new RunModeType(PRODUCT_TYPE);
   public static final RunModeType[] types = {RunModeType.DEVELOPMENT, RunModeType.PRODUCT };

   
   private RunModeType(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return value;
   }
   
   public String toString() {
      return (String)stringMap.get(this);
   }
   
   public static String modeToString(RunModeType mode) {
      return (String)stringMap.get(mode);
   }
   
   public static RunModeType stringToMode(String mode) {
      for (Iterator it = stringMap.keySet().iterator(); it.hasNext();) {
         RunModeType rt = (RunModeType) (it.next());
         String m = (String) stringMap.get(rt);
         // Ignores case, so "product" or "Product" yields PRODUCT.
         if (m.equalsIgnoreCase(mode)) {
            return rt;
         }
      }
      
      return null;
   }
   
   public static RunModeType valueToType(int value) {
      
      if (value == DEVELOPMENT_TYPE) {
         return DEVELOPMENT;
       } else if (value == PRODUCT_TYPE) {
          return PRODUCT;
       } else {
          return null;
       }		
   }
   
   /**
    * Initialized after DEVELOPMENT and PRODUCT in static order, so the block below never inserts a
    * null key.
    */
   private static HashMap stringMap = new HashMap();

   static {
      stringMap.put(
         DEVELOPMENT,
         "DEVELOPMENT");
      stringMap.put(
         PRODUCT,
         "PRODUCT");
   }
}
