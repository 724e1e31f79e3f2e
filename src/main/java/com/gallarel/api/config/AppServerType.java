/*
 * Fixed set of six application-server kinds, each a singleton instance holding an int code and a
 * display name. Callers convert between three forms: valueToType maps a code to its instance,
 * stringToMode maps a name to it, and toString or modeToString map back to the name through the
 * shared stringMap. The private constructor limits the instances to these constants, so ==
 * comparison between them works.
 */
package com.gallarel.api.config;

import java.util.HashMap;
import java.util.Iterator;

public final class AppServerType {
   private int value;
   public static final int WEBLOGIC_TYPE = 1;
   public static final int WEBSPHERE_TYPE = 2;
   public static final int TONGWEB_TYPE = 3;
   public static final int JBOSS_TYPE = 4;
   public static final int TOMCAT_TYPE = 5;
   public static final int APUSIC_TYPE = 6;
   
   public static final AppServerType WEBLOGIC = new AppServerType(WEBLOGIC_TYPE);
   public static final AppServerType WEBSPHERE = new AppServerType(WEBSPHERE_TYPE);
   public static final AppServerType TONGWEB = new AppServerType(TONGWEB_TYPE);
   public static final AppServerType JBOSS = new AppServerType(JBOSS_TYPE);
   public static final AppServerType TOMCAT = new AppServerType(TOMCAT_TYPE);
   public static final AppServerType APUSIC = new AppServerType(APUSIC_TYPE);
   
   public static final AppServerType[] types = { 
         AppServerType.WEBLOGIC,
         AppServerType.WEBSPHERE,
         AppServerType.TONGWEB,
         AppServerType.JBOSS,
         AppServerType.TOMCAT
    };
   
   private AppServerType(int value) {
      this.value = value;
   }
   
   public int getValue() {
      return value;
   }
   
   public String toString() {
      // The map lookup relies on Object's default equals and hashCode, which is enough because
      // only the six constants can exist.
      return (String)stringMap.get(this);
   }
   
   public static String modeToString(AppServerType mode) {
      return (String)stringMap.get(mode);
   }
   
   public static AppServerType stringToMode(String mode) {
      // A linear scan that ignores case, so "tomcat" returns TOMCAT. A null or unknown name
      // matches nothing, and the method returns null. HashMap order is unspecified, but the names
      // differ even when case is ignored, so at most one entry can match.
      for (Iterator it = stringMap.keySet().iterator(); it.hasNext();) {
         AppServerType rt = (AppServerType) (it.next());
         String m = (String) stringMap.get(rt);
         if (m.equalsIgnoreCase(mode)) {
            return rt;
         }
      }
      
      return null;
   }
   
   /**
    * Returns null instead of throwing for codes outside 1..6, e.g. 0 or 7.
    */
   public static AppServerType valueToType(int value) {
      if (value == WEBLOGIC_TYPE) {
         return WEBLOGIC;
      } else if (value == WEBSPHERE_TYPE) {
         return WEBSPHERE;
      } else if (value == TONGWEB_TYPE) {
         return TONGWEB;
      } else if (value == JBOSS_TYPE) {
         return JBOSS;
      } else if (value == TOMCAT_TYPE) {
         return TOMCAT;
      } else if (value == APUSIC_TYPE) {
         return APUSIC;
      } else {
         return null;
      }
   }
   
   /**
    * Static initializers run in textual order, so all six constants already exist when this map is
    * created and the block below fills it.
    */
   private static HashMap stringMap = new HashMap();

   static {
      stringMap.put(
         WEBLOGIC,
         "WebLogic");
      stringMap.put(
         WEBSPHERE,
         "WebSphere");
      stringMap.put(
        TONGWEB,
        "TongWeb");
      stringMap.put(JBOSS, "JBoss");
      stringMap.put(TOMCAT, "Tomcat");
      stringMap.put(APUSIC, "Apusic");
   }
}
