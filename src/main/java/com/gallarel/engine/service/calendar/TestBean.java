/*
 * Console check of week arithmetic: prints now, then midnight on Monday of the current week, then
 * the time six days later.
 */
package com.gallarel.engine.service.calendar;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>Title: TestBean</p>
 * <p>File: TestBean.java</p>
 */
public class TestBean
{

	public static void main(String[] args)
	{
		Timestamp curTime = null;
		try  {
			Date date = new Date();
			System.out.println(date);
			Calendar cal = new GregorianCalendar();
			// Keeps today's date with the hour, minute and second set to zero.
			cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			// With Monday as the first day of the week, setting DAY_OF_WEEK moves back within the
			// same week; a Thursday becomes the preceding Monday.
			cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
			System.out.println(cal.getTime());
			// 6*86400*1000 = 518,400,000 ms, which fits in an int, so this prints the Sunday six
			// days after that Monday.
			System.out.println(new Date(cal.getTime().getTime()+6*86400*1000));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("=================== the curTime is:" + curTime);

	}

	/**
	 * Strict parse of a 12-digit yyyyMMddHHmm string; non-lenient mode rejects out-of-range fields
	 * such as month 13.
	 */
	private static Timestamp convertToTTimestamp(String strYMDHM)
			throws ParseException
	{
		SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMddHHmm");
		dfTime.setLenient(false);
		return new Timestamp(dfTime.parse(strYMDHM).getTime());
	}
}
