package com.gallarel.api.data;

/**
 * Name strings for the eight extension attributes. Each text matches its ExAttributes getter, e.g.
 * EXATTRIBUTEA is "ExAttributeA" for getExAttributeA.
 */
public class ExAttributesConstants {
   public static String EXATTRIBUTEA = "ExAttributeA";
   public static String EXATTRIBUTEB = "ExAttributeB";
   public static String EXATTRIBUTEC = "ExAttributeC";
   public static String EXATTRIBUTED = "ExAttributeD";
   public static String EXATTRIBUTEE = "ExAttributeE";
   public static String EXATTRIBUTEF = "ExAttributeF";
   public static String EXATTRIBUTEG = "ExAttributeG";
   public static String EXATTRIBUTEH = "ExAttributeH";
}
