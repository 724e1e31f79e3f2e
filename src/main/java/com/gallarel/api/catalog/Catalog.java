package com.gallarel.api.catalog;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Catalog {
   private ResourceBundle catalog;
   static Class catalogClass;
   
   /**
    * The bundle name is resolved relative to this class's package, so open("messages") loads
    * com.gallarel.api.catalog.messages. ResourceBundle.getBundle throws MissingResourceException if
    * no such bundle exists.
    */
   public static Catalog open(String bundleName) {
      Catalog catalog = new Catalog();
      String catalogClassName = Catalog.class.getName();
      // The substring keeps the trailing dot, e.g. "com.gallarel.api.catalog.".
      String packagePart = catalogClassName.substring(0, catalogClassName.lastIndexOf('.') + 1);
      String baseName = packagePart + bundleName;
      catalog.catalog = ResourceBundle.getBundle(baseName);
      return catalog;
   }
   
   public final String get(String messageID) {
      return catalog.getString(messageID);
   }
   
   /**
    * A null arg skips MessageFormat, so placeholders and quote characters in the pattern are
    * returned exactly as written.
    */
   public final String get(String messageID, String arg) {
      if (arg == null) {
         return catalog.getString(messageID);
      } else {
         String[] args = new String[1];
         args[0] = arg;
         return get(messageID, args);
      }
   }
   
   public final String get(String messageID, String[] args) {
      String s = catalog.getString(messageID);
      if (s == null) {
         return null;
      } else {
         // MessageFormat replaces {0} with args[0], and a single quote in the pattern starts
         // quoted text.
         return MessageFormat.format(s, args);
      }
   }
}
