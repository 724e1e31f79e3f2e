/*
 * Static helpers that turn compact date and time strings (yyyyMMdd, HHmm) and weekday numbers into
 * display text, or split them into parts, using fixed substring positions without validation.
 */
package com.gallarel.client;

public class CalendarUtil {

	/**
	 * Numbering follows java.util.Calendar's DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday; any
	 * other value gives an empty string.
	 */
	public static String getDayOfWeek(int dayOfWeek) {
		switch (dayOfWeek) {
		case 1:
			return "周日";
		case 2:
			return "周一";
		case 3:
			return "周二";
		case 4:
			return "周三";
		case 5:
			return "周四";
		case 6:
			return "周五";
		case 7:
			return "周六";
		default:
			return "";
		}
	}

	/**
	 * Cuts at positions 4 and 6 and keeps everything after the sixth character as the day; input
	 * shorter than six characters throws StringIndexOutOfBoundsException.
	 */
	public static String getCalendarDate(String date) {
		if (date == null)
			return "";
		String year = date.substring(0, 4);
		String month = date.substring(4, 6);
		String day = date.substring(6);

		return year + "年" + month + "月" + day + "日";
	}

	public static String getTime(String time) {
		if (time == null)
			return "";
		String hours = time.substring(0, 2);
		// For "0930" the result is "09:30"; every character after the second goes into the
		// minutes.
		String minutes = time.substring(2);

		return hours + ":" + minutes;
	}

	
	
	/**
	 * 获取日期的年
	 * @param date yyyyMMdd格式
	 */
	public static String getYearOfDate(String date) {
		// Unlike getCalendarDate and getTime, these part getters return null rather than an empty
		// string for null input.
		if (date == null)
			return null;
		return date.substring(0,4);
	}

	/**
	 * 获取某月的日期 ，月份为从1开始
	 * @param date  yyyyMMdd格式
	 */
	public static String getMonthOfDate(String date) {
		if (date == null)
			return null;
		return date.substring(4, 6);
	}

	/**
	 * 获取某天的日期
	 * @param date yyyyMMdd格式
	 */
	
	public static String getDayOfDate(String date) {
		if (date == null)
			return null;
		return date.substring(6);
	}

	
	/**
	 * 获取时间的小时
	 * @param time HHmm格式
	 */
	public static String getHoursOfTime(String time) {
		if (time == null)
			return null;
		return time.substring(0, 2);
	}
	
	/**
	 * 获取时间的分钟
	 * @param time HHmm格式
	 */
	public static String getMinutesOfTime(String time) {
		if (time == null)
			return null;
		return time.substring(2);
	}

}
