/*
 * Three organization-store kinds (file, relational database, directory), each a singleton with an
 * int code and a name. stringToMode matches names exactly and returns null on no match.
 * valueToType is stricter and throws an Error for unknown codes. Unlike the sibling config types,
 * this class does not override toString.
 */
package com.gallarel.api.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class OrganizationStoreType implements Serializable {
   private int _value;
   public static final int _FILE_TYPE = 1;
   public static final int _RDBMS_TYPE = 2;
   public static final int _LDAP_TYPE = 3;
   
   public static final OrganizationStoreType FILE = new OrganizationStoreType(_FILE_TYPE);		
   public static final OrganizationStoreType RDBMS = new OrganizationStoreType(_RDBMS_TYPE);		
   public static final OrganizationStoreType LDAP = new OrganizationStoreType(_LDAP_TYPE);		
   
   private OrganizationStoreType(int value) {
      _value = value;
   }
   
   public int getValue() {
      return _value;
   }
   
   public static OrganizationStoreType stringToMode(String mode) {
      for (Iterator it = stringMap.keySet().iterator(); it.hasNext();) {
         OrganizationStoreType rt = (OrganizationStoreType) (it.next());
         String m = (String) stringMap.get(rt);
         // Case-sensitive: "LDAP" matches but "ldap" returns null, as does null input.
         if (m.equals(mode)) {
            return rt;
         }
      }
      
      return null;
   }
   
   public static OrganizationStoreType valueToType(int value) {
      switch (value) {
      case _FILE_TYPE:
         return FILE;
      case _RDBMS_TYPE:
         return RDBMS;
      case _LDAP_TYPE:
         return LDAP;
      default:
         // For example, valueToType(4) throws Error "Enum out of range: [1..3]: 4".
         throw new Error("Enum out of range: [1..3]: " + value);
      }
   }
   
   private static HashMap stringMap = new HashMap();

   static {
      stringMap.put(
         FILE,
         "FILE");
      stringMap.put(
         RDBMS,
         "RDBMS");
      stringMap.put(
         LDAP,
         "LDAP");
   }
}
