package com.gallarel.template.object.util;

import com.gallarel.api.template.process.Duration;
import com.gallarel.api.template.process.DurationUnit;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic implementation of the Duration interface.
 */
public class BasicDuration
   implements Duration, Serializable
{
   public BasicDuration(int value, DurationUnit unit)
   {
      this.value = value;
      this.unit = unit;
   }
   
   /**
    * A null string throws IllegalArgumentException rather than the declared NumberFormatException;
    * more digits than an int can hold throw NumberFormatException.
    */
   public BasicDuration(String durationString)
      throws NumberFormatException
   {
      BasicDuration d = parse(durationString);
      this.value = d.getValue();
      this.unit = d.getUnit();
   }

   //Duration implementation
   /**
    * Get the value of this duration.
    */
   public int getValue()
   {
      return value;
   }
   
   /**
    * Get the DurationUnit associated with this Duration.
    */
   public DurationUnit getUnit()
   {
      return unit;
   }
   
   /**
    * Get the DurationUnit associated with this Duration. If there is none
    * set, return the default unit.
    */
   public DurationUnit getUnit(DurationUnit d)
   {
      return unit == null ? d : unit;
   }
   
   /**
    * A missing unit falls back to d. A zero value returns 0 before the unit is used, so a zero
    * duration with no unit and a null default still works.
    */
   public long getDurationInMilliseconds(DurationUnit d)
   {
      int value = getValue();
      DurationUnit unit = getUnit(d);
      
      if (value == 0)
         return value;
      
      return value * unit.toMilliseconds();
   }
   
   /**
    * Get the string representation of this Duration object.
    */
   public String toString()
   {
      // The value is written directly followed by the unit, with no separator. With no unit only
      // the number is written.
      StringBuffer buffer = new StringBuffer();

      buffer.append(value);

      if (unit != null) {
         buffer.append(unit);
      }
      return buffer.toString();
   }
   
   /**
    * Converts a String to a Duration object.
    */
   public static BasicDuration parse(String durationString)
      throws NumberFormatException
   {
      if (durationString == null)
         throw new IllegalArgumentException("Duration string can not be null");

      StringBuffer intBuffer = new StringBuffer();
      DurationUnit unit = null;

      // Lenient scan: digits anywhere are joined in order and other symbols are dropped. Each
      // letter replaces the unit, so the last letter wins. For example "1 0d" gives 10 with the
      // unit for "d", and "-5" gives 5.
      for (int i = 0; i < durationString.length(); i++) {
         char c = durationString.charAt(i);
         if (Character.isDigit(c)) {
            intBuffer.append(c);
         }
         else if (Character.isLetter(c)) {
            char cArray[] = {c};
            unit = DurationUnit.stringToType(new String(cArray));
         }
      }

      // A string with no digits, such as "d", gives value 0 but keeps the unit.
      if (intBuffer.toString().equals("")) {
         return new BasicDuration(0,unit);
      }
      else {
         return new BasicDuration(Integer.parseInt(intBuffer.toString()),unit);
      }
   }
   
   
   //instance variables   
   private static final Log log = LogFactory.getLog("MatrixLogic");
   private int value;
   private DurationUnit unit;
}
