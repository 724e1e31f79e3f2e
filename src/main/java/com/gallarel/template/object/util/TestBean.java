/*
 * Exercises date parsing and Timestamp arithmetic from a main method. Fixed strings are parsed
 * with two SimpleDateFormat patterns, and the minute-precision result is turned into a Timestamp.
 * That Timestamp is then moved back by days and then by minutes, printing each step.
 */
package com.gallarel.template.object.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TestBean{
  public static void main(String[] args)
  {
	  try
	  {
		  String date = dfTime.parse("200603310313").toLocaleString();
		  
		  java.util.Date dd = df.parse("200603310000");
		  System.out.println("----------------- date is:" + dd);
		  System.out.println("----------------- date is:" + date);
		  
		  Timestamp time = Timestamp.valueOf(date);
		  time.setDate(time.getDate()-321);
		  System.out.println("----------------- time is:" + time);
		  
		  time.setMinutes(time.getMinutes()-4);
		  System.out.println("----------------- time is:" + time);
		  
	  }
	  catch(Exception ee)
	  {
		  // Failures are printed, not rethrown.
		  ee.printStackTrace();
	  }
  }
  
  private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
  private static final SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMddHHmm");
  
}
