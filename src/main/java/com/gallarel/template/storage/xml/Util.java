/*
 * Converts between dom4j elements and typed values for XPDL XML. The readers go through
 * elementAsString, which turns a missing or blank child into null, and then parse that text into a
 * date, number, boolean, URL or duration. Where the method declares it, parse errors are wrapped
 * in XPDLXMLException. The writers are addElement overloads that fall back to a default value;
 * when both are null they add no child and return null.
 */
package com.gallarel.template.storage.xml;

import com.gallarel.api.template.process.Duration;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.template.object.util.BasicDuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class Util
{

   private Util() {}


   // convenience methods
   public static Element child(Element elem, String name) {
      // Trims the lookup name, unlike children, so " Name " still finds the Name child.
      return elem.element( name.trim() );
   }
   
   public static void setAttribute(Element elem, String name, String value)
   {
      // A null value is written as an empty attribute rather than left out.
      if (value == null) {
         value = "";
      }
      elem.addAttribute(name, value);
   }

   public static List children(Element elem, String name) {
      return elem.elements(name);
   }

   public static String elementAsString(Element elem, String name) {
      Element elm = elem.element(name);
      String value = "";
      if(elm!=null) {
         value = elm.getTextTrim();
      }
      // Empty or whitespace-only text becomes null, so callers only test for null; a child holding
      // "   " and an absent child both yield null.
      if (value != null && value.trim().length() == 0) {
         value = null;
      }
      return value;
   }

   public static Date elementAsDate(Element elem, String name)
      throws XPDLXMLException
   {
      String text = elementAsString(elem, name);
      if (text == null || text.trim().length() == 0) {
         return null;
      }
      try
      {
         // Text that does not fit the shared pattern is reported as an XPDLXMLException.
         return STANDARD_DF.parse(text);
      }
      catch (ParseException e)
      {
         throw new XPDLXMLException("Error parsing date: " + text, e);
      }

   }

   public static int elementAsInteger(Element elem, String name)
   {
      String text = elementAsString(elem, name);
      if (text == null || text.trim().length() == 0) {
         // A missing or blank element gives 0, so it cannot be told apart from an explicit 0.
         return 0;
      }

      // Non-numeric text such as "12a" throws an unchecked NumberFormatException, which is not
      // wrapped.
      return Integer.parseInt(text);
   }

   public static boolean elementAsBoolean(Element elem, String name)
   {
      String text = elementAsString(elem, name);
      if(text == null){
          return false;
      }
      // Only "true", in any letter case, gives true; "yes" or "1" give false.
      return new Boolean(text).booleanValue();
   }

   public static URL elementAsURL(Element elem, String name)
      throws XPDLXMLException
   {
      String text = elementAsString(elem, name);
      if (text == null) {
         return null;
      }
      try
      {
         return new URL(text);
      }
      catch(MalformedURLException e)
      {
         throw new XPDLXMLException("Invalid URL: " + text, e);
      }

   }
   
   public static Duration elementAsDuration(Element elem, String name)
      throws XPDLXMLException
   {
      String text = elementAsString(elem, name);
      if (text == null) {
         return null;
      }
      try {
         // parse keeps every digit and takes the unit from the last letter, so "1x2" reads as 12
         // with the unit looked up from x. Text with no digits gives 0, and too many digits
         // overflow int and are wrapped.
         return BasicDuration.parse(text);
      }
      catch (NumberFormatException e) {
         throw new XPDLXMLException("Error parsing duration", e);
      }
   }
   
   public static DurationUnit elementAsDurationUnit(Element elem, String name)
      throws XPDLXMLException
   {
      String text = elementAsString(elem, name);
      if (text == null) {
         return null;
      }
      try {
         // The whole trimmed text goes to stringToType, and only a NumberFormatException from it
         // is wrapped.
         return DurationUnit.stringToType(text);
      }
      catch (NumberFormatException e) {
         throw new XPDLXMLException("Error parsing duration unit", e);
      }
   }
   
   public static Element addElement(Element elem, String name) {
      return elem.addElement( name );
   }
   
   public static Element addElement(Element elem, String name, Date value)
   {
      return addElement(elem, name, value, null);
   }

   /**
    * If the value is null the defaultValue will be used instead.
    */
   public static Element addElement(Element elem, String name, Date value, Date defaultValue)
   {
      if (value == null) {
         // The default replaces a null value; if both are null, no child is added and null is
         // returned.
         value = defaultValue;
      }
      Element result = null;
      if (value != null) {
         result = addElement(elem, name);
         result.setText(STANDARD_DF.format(value));
      }
      return result;
   }

   public static Element addElement(Element elem, String name, String value)
   {
      return addElement(elem, name, value, null);
   }

   /**
    * If the value is null the defaultValue will be used instead.
    */
   public static Element addElement(Element elem, String name, String value, String defaultValue)
   {
      if (value == null) {
         value = defaultValue;
      }
      Element result = null;
      if (value != null) {
         result = addElement(elem, name);
         result.setText(value);
      }
      return result;
   }

   public static Element addElement(Element elem, String name, URL value)
   {
      return addElement(elem, name, value, null);
   }

   /**
    * If the value is null the defaultValue will be used instead.
    */
   public static Element addElement(Element elem, String name, URL value, URL defaultValue)
   {
      if (value == null) {
         value = defaultValue;
      }
      Element result = null;
      if (value != null) {
         result = addElement(elem, name);
         result.setText(value.toString());
      }
      return result;
   }

   public static Element addElement(Element elem, String name, Duration value)
   {
      return addElement(elem, name, value, null);
   }

   /**
    * If the value is null the defaultValue will be used instead.
    */
   public static Element addElement(Element elem, String name, Duration value, BasicDuration defaultValue)
   {
      if (value == null) {
         value = defaultValue;
      }
      Element result = null;
      if (value != null) {
         result = addElement(elem, name);
         // The text is the duration's toString; for BasicDuration that is the number followed by
         // the unit, if any, which elementAsDuration can read back.
         result.setText(value.toString());
      }
      return result;
   }
   
   
   /**
    * Shared by reads and writes so that dates round-trip in one format; it has second precision,
    * so milliseconds are dropped on write.
    */
   private static final DateFormat STANDARD_DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
