/*
 * Expands ${…} placeholders in filter values into text for the current date and time or for the
 * executing user. convertValue tests for each placeholder name in turn and, when one is present,
 * builds its value from the system clock or the user and substitutes it through
 * CommonUtil.replace. getFormatDate formats a timestamp with a pattern, while getLastDayOfMonth
 * and the quarter helpers compute month and quarter bounds. Range placeholders produce yyyy-MM-dd
 * HH:mm:ss strings that start at 00:00:00 or end at 23:59:59. All members are static, and nothing
 * is kept between calls.
 */
package com.gallarel.engine.statistics.util;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 处理filter配置的内部变量
 */
public class InternalFunctionHelper {

	/**
	 * 取得解析后的查询语句,处理了相关的执行用户相关的变量
	 * 
	 * @param user
	 * @param value
	 * @return
	 */
	public static String convertValue(MFUser user, String value) {
		String newValue = value;
		// 对查询语句进行解析处理：
		if (newValue == null || newValue.trim().length() == 0) {
			// Null or blank input yields null rather than the original blank string.
			return null;
		}
		// 内部变量以${开头
		if (newValue.indexOf("${") < 0) {
			// Text without ${ is returned as is, before any clock or user lookup.
			return value;
		}
		// Each placeholder is checked separately and reads the clock anew. The closing brace keeps
		// ${curYear} from matching inside ${curYearStartTime}, and likewise for month and day, so
		// a shorter name never rewrites part of a longer one.
		if (newValue.indexOf("${curYear}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String year = getFormatDate(curTime, "yyyy");
			newValue = CommonUtil.replace(newValue, "${curYear}", year);
		}
		if (newValue.indexOf("${curMonth}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String month = getFormatDate(curTime, "MM");
			newValue = CommonUtil.replace(newValue, "${curMonth}", month);
		}
		if (newValue.indexOf("${curDay}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String year = getFormatDate(curTime, "dd");
			newValue = CommonUtil.replace(newValue, "${curDay}", year);
		}
		if (newValue.indexOf("${curTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String year = getFormatDate(curTime, "yyyy-MM-dd HH:mm:ss");
			newValue = CommonUtil.replace(newValue, "${curTime}", year);
		}

		// The user is dereferenced only when ${userId}, ${depId} or ${orgId} is present, so
		// time-only values do not touch it.
		if (newValue.indexOf("${userId}") >= 0) {
			String userId = user.getUserId();
			newValue = CommonUtil.replace(newValue, "${userId}", userId);
		}

		if (newValue.indexOf("${depId}") >= 0) {
			// Only the first department id is used; an empty list makes get(0) throw.
			String depId = (String) user.getDepIds().get(0);
			newValue = CommonUtil.replace(newValue, "${depId}", depId);
		}
		if (newValue.indexOf("${orgId}") >= 0) {
			String orgId = user.getOrgId();
			newValue = CommonUtil.replace(newValue, "${orgId}", orgId);
		}
		if (newValue.indexOf("${curYearStartTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String year = getFormatDate(curTime, "yyyy");
			// Only the year comes from the clock; the month, day and time are fixed.
			String curYearStartTime = year + "-01-01" + " 00:00:00";
			newValue = CommonUtil.replace(newValue, "${curYearStartTime}", curYearStartTime);
		}
		if (newValue.indexOf("${curYearEndTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String year = getFormatDate(curTime, "yyyy");
			String curYearEndTime = year + "-12-31" + " 23:59:59";
			newValue = CommonUtil.replace(newValue, "${curYearEndTime}", curYearEndTime);
		}
		if (newValue.indexOf("${curMonthStartTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String month = getFormatDate(curTime, "yyyy-MM");
			String curMonthStartTime = month + "-01" + " 00:00:00";
			newValue = CommonUtil.replace(newValue, "${curMonthStartTime}", curMonthStartTime);
		}
		if (newValue.indexOf("${curMonthEndTime}") >= 0) {
			Date date = new Date();
			// The day comes from getLastDayOfMonth, so the end time follows the real length of the
			// month, 28 to 31 days.
			String month = getLastDayOfMonth(date);
			String curMonthEndTime = month + " 23:59:59";
			newValue = CommonUtil.replace(newValue, "${curMonthEndTime}", curMonthEndTime);
		}
		if (newValue.indexOf("${curDayStartTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String day = getFormatDate(curTime, "yyyy-MM-dd");
			String curDayStartTime = day + " 00:00:00";
			newValue = CommonUtil.replace(newValue, "${curDayStartTime}", curDayStartTime);
		}
		if (newValue.indexOf("${curDayEndTime}") >= 0) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String day = getFormatDate(curTime, "yyyy-MM-dd");
			String curDayStartTime = day + " 23:59:59";
			newValue = CommonUtil.replace(newValue, "${curDayEndTime}", curDayStartTime);
		}
		if (newValue.indexOf("${curWeekStartTime}") >= 0) {
			Calendar calendar = new GregorianCalendar();
			// Keeps today's date and zeroes the hour, minute and second before moving within the
			// week.
			calendar.set(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DATE), 0, 0, 0);
			// 设置每一星期第一天
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			// setFirstDayOfWeek runs before this set so that the week is counted from Monday.
			calendar.set(calendar.DAY_OF_WEEK, calendar.MONDAY);
			System.out.println(calendar.getTime());

			// Only the date part is kept, and the time is written as 00:00:00.
			String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
			String curWeekStartTime = day + " 00:00:00";
			newValue = CommonUtil.replace(newValue, "${curWeekStartTime}", curWeekStartTime);
		}
		if (newValue.indexOf("${curWeekEndTime}") >= 0) {
			Calendar calendar = new GregorianCalendar();
			calendar.set(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DATE), 0, 0, 0);
			// 设置每一星期第一天
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			// This is the same Monday as in ${curWeekStartTime}, and the end of the week is
			// counted from it.
			calendar.set(calendar.DAY_OF_WEEK, calendar.MONDAY);
			System.out.println(calendar.getTime());

			// Adds six calendar days, so the result stays at midnight across DST changes.
			// Monday plus six days is Sunday.
			calendar.add(Calendar.DATE, 6);
			String day = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
			String curWeekEndTime = day + " 23:59:59";
			newValue = CommonUtil.replace(newValue, "${curWeekEndTime}", curWeekEndTime);
		}
		if (newValue.indexOf("${curQuarterStartTime}") >= 0) {
			// The quarter start combines the current year with the first day of the quarter that
			// holds the current month.
			String curQuarterStartTime = getStartTimeOfQuarter();
			newValue = CommonUtil.replace(newValue, "${curQuarterStartTime}", curQuarterStartTime);
		}
		if (newValue.indexOf("${curQuarterEndTime}") >= 0) {
			String curQuarterEndTime = getEndTimeOfQuarter();
			newValue = CommonUtil.replace(newValue, "${curQuarterEndTime}", curQuarterEndTime);
		}
		return newValue;
	}

	/**
	 * Uses the actual maximum for the date's month, so a February yields 28 or 29 by year; for
	 * example, any April date gives <year>-04-30.
	 */
	static String getLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int value = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		cal.set(Calendar.DAY_OF_MONTH, value);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/**
	 * A new SimpleDateFormat is built on each call in the default time zone, so no formatter
	 * instance is shared. The pattern decides the output; for example, "MM" gives a two-digit
	 * month such as 05.
	 */
	static String getFormatDate(Timestamp timestamp, String format) {
		// 设置日期格式
		SimpleDateFormat lformatDay = new SimpleDateFormat(format);
		Date date = new Date(timestamp.getTime());// Timestamp转换成Date
		String formatDate = lformatDay.format(date);
		return formatDate;
	}

	/**
	 * The month comes from "MM", so it is always 1..12. For example, month 5 gives <year>-04-01
	 * 00:00:00.
	 */
	static String getStartTimeOfQuarter() {
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		String monthStr = getFormatDate(curTime, "MM");
		int month = Integer.parseInt(monthStr);
		// 季度模板(起始月)
		String startDay = getStartDayOfQuarter(month);
		String yearStr = getFormatDate(curTime, "yyyy");
		String startTime = yearStr + startDay + " 00:00:00";
		return startTime;
	}

	/**
	 * Mirrors getStartTimeOfQuarter with the end-day table; for example, month 11 gives
	 * <year>-12-31 23:59:59.
	 */
	static String getEndTimeOfQuarter() {
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		String monthStr = getFormatDate(curTime, "MM");
		int month = Integer.parseInt(monthStr);
		// 季度模板(结束日)
		String startDay = getEndDayOfQuarter(month);
		String yearStr = getFormatDate(curTime, "yyyy");
		String startTime = yearStr + startDay + " 23:59:59";
		return startTime;
	}

	/**
	 * Months 1–3, 4–6 and 7–9 map to their quarter's first day, and any other value falls to
	 * -10-01. The leading dash lets the result follow the year directly.
	 */
	static String getStartDayOfQuarter(int curMonth) {
		if (curMonth >= 1 && curMonth <= 3) {
			return "-01-01";
		} else if (curMonth >= 4 && curMonth <= 6) {
			return "-04-01";
		} else if (curMonth >= 7 && curMonth <= 9) {
			return "-07-01";
		} else {
			return "-10-01";
		}
	}

	/**
	 * Quarter end days are fixed, with -12-31 for any month above 9; for example, 5 gives -06-30.
	 */
	static String getEndDayOfQuarter(int curMonth) {
		if (curMonth >= 1 && curMonth <= 3) {
			return "-03-31";
		} else if (curMonth >= 4 && curMonth <= 6) {
			return "-06-30";

		} else if (curMonth >= 7 && curMonth <= 9) {
			return "-09-30";

		} else {
			return "-12-31";
		}
	}

	/**
	 * Replaces every occurrence of strFrom, copying the unmatched stretches between matches. For
	 * example, replace("a${x}b${x}", "${x}", "1") finds index 1 and then index 6 and returns a1b1.
	 * A null source returns null, and with no match the source itself is returned.
	 */
	static String replace(String strSource, String strFrom, String strTo) {
		if (strSource == null) {
			return null;
		}
		int i = 0;
		if ((i = strSource.indexOf(strFrom, i)) >= 0) {
			char[] cSrc = strSource.toCharArray();
			char[] cTo = strTo.toCharArray();
			int len = strFrom.length();
			StringBuffer buf = new StringBuffer(cSrc.length);
			buf.append(cSrc, 0, i).append(cTo);
			i += len;
			int j = i;
			// 替换全部字符串
			while ((i = strSource.indexOf(strFrom, i)) > 0) {
				buf.append(cSrc, j, i - j).append(cTo);
				i += len;
				j = i;
			}
			// Appends the tail after the last match, which is empty when the source ends with
			// strFrom.
			buf.append(cSrc, j, cSrc.length - j);
			return buf.toString();
		}
		return strSource;
	}
}
