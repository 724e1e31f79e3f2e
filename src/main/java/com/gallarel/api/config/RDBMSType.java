/*
 * Seven database kinds, each a singleton carrying an int code and a display name, following the
 * same pattern as the application-server type. valueToType turns a stored code into its instance.
 * stringToMode reads a configured name without regard to case. toString and modeToString give the
 * name back through stringMap. The private constructor allows no instances beyond these constants.
 */
package com.gallarel.api.config;

import java.util.HashMap;
import java.util.Iterator;

public final class RDBMSType {
   private int value;
   public static final int ORACLE_TYPE = 1;
   public static final int DB2_TYPE = 2;
   public static final int SYBASE_TYPE = 3;
   public static final int SQLSERVER_TYPE = 4;
   public static final int POINTBASE_TYPE = 5;
   public static final int KINGBASE_TYPE = 6;
   public static final int MYSQL_TYPE = 7;
   
   public static final RDBMSType ORACLE = new RDBMSType(ORACLE_TYPE);
   public static final RDBMSType DB2 = new RDBMSType(DB2_TYPE);
   public static final RDBMSType SYBASE = new RDBMSType(SYBASE_TYPE);
   public static final RDBMSType SQLSERVER = new RDBMSType(SQLSERVER_TYPE);
   public static final RDBMSType POINTBASE = new RDBMSType(POINTBASE_TYPE);
   public static final RDBMSType KINGBASE = new RDBMSType(KINGBASE_TYPE);
   public static final RDBMSType MYSQL = new RDBMSType(MYSQL_TYPE);

   public static final RDBMSType[] types = { RDBMSType.ORACLE, RDBMSType.DB2, RDBMSType.SYBASE, RDBMSType.SQLSERVER, RDBMSType.POINTBASE, RDBMSType.MYSQL };
   
   private RDBMSType(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return value;
   }
   
   public String toString() {
      return (String)stringMap.get(this);
   }
   
   public static String modeToString(RDBMSType mode) {
      return (String)stringMap.get(mode);
   }
   
   public static RDBMSType stringToMode(String mode) {
      // Case-insensitive scan of stringMap: "mysql" or "MYSQL" both match "MySql" and return
      // MYSQL. Null or unknown input returns null. The names stay distinct when case is ignored,
      // so the unspecified HashMap order cannot change the result.
      for (Iterator it = stringMap.keySet().iterator(); it.hasNext();) {
         RDBMSType rt = (RDBMSType) (it.next());
         String m = (String) stringMap.get(rt);
         if (m.equalsIgnoreCase(mode)) {
            return rt;
         }
      }
      
      return null;
   }
   
   /**
    * Codes outside 1..7 return null, e.g. valueToType(8) is null.
    */
   public static RDBMSType valueToType(int value) {
      if (value == ORACLE_TYPE) {
         return ORACLE;
       } else if (value == DB2_TYPE) {
          return DB2;
       } else if (value == SYBASE_TYPE) {
          return SYBASE;
       } else if (value == SQLSERVER_TYPE) {
          return SQLSERVER;
       } else if (value == POINTBASE_TYPE) {
          return POINTBASE;
       } else if (value == KINGBASE_TYPE) {
           return KINGBASE;
       } else if (value == MYSQL_TYPE) {
           return MYSQL;
       } else {
          return null;
       }		
   }
   
   /**
    * Created after the constants, so static initialization has built every instance before the
    * block below uses them as keys.
    */
   private static HashMap stringMap = new HashMap();

   static {
      stringMap.put(
         ORACLE,
         "Oracle");
      stringMap.put(
         DB2,
         "DB2");
      stringMap.put(
         SYBASE,
         "Sybase");
      stringMap.put(
         SQLSERVER,
         "SQLServer");
       stringMap.put(
           POINTBASE,
           "PointBase");
      stringMap.put(
         KINGBASE,
         "KingBase");
      stringMap.put(
         MYSQL,
         "MySql");
   }
}
