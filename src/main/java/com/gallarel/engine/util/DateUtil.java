/*
 * Converts a duration text such as "2D3H15M" into a total number of minutes. getTotalMinutes asks
 * three private helpers for the day, hour and minute parts, then parses and combines them. Each
 * helper finds its part by the first "D", "H" and "M" in the text. Any failure gives -10.
 */
package com.gallarel.engine.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateUtil {

    private static final Log log = LogFactory.getLog("MatrixLogic");



    public static final String DAY    = "D"; // day

    public static final String HOUR   = "H"; // hour

    public static final String MINUTE = "M"; // minute

    /**
     * Example: "2D3H15M" yields parts 2, 3 and 15, so ((2*24)+3)*60+15 = 3075. A null or blank
     * duration yields 0. All three markers must be present and in order, so "15M" makes a
     * substring call throw and the result is -10. A non-numeric part also gives -10.
     */
    public static long getTotalMinutes(String duration) {

        // the duration format is: XXXDHHHMMM
        int days=0,hours=0,minutes=0;
        try{
            String daysStr=getDaysFromDuration(duration);
            String hoursStr=getHoursFromDuration(duration);
            String minutesStr=getMinutesFromDuration(duration);
            if(daysStr!=null && daysStr.trim().length()>0) days=Integer.valueOf(daysStr.trim());
            if(hoursStr!=null && hoursStr.trim().length()>0) hours=Integer.valueOf(hoursStr.trim());
            if(minutesStr!=null && minutesStr.trim().length()>0) minutes=Integer.valueOf(minutesStr.trim());
        }catch(Exception ee)
        {
        	ee.printStackTrace();
            if(log.isDebugEnabled()){
            	log.error("Invalid duration :"+duration);
            }
            return -10;
        }

        long totalMinutes = ((days * 24) + hours) * 60 + minutes;

        return totalMinutes;
    }

    private static String getDaysFromDuration(String duration) {

        if ((null == duration) || (duration.trim().length() == 0)) {
            return "";
        }

        int dayIndex = duration.indexOf(DAY);
        return duration.substring(0, dayIndex);
    }

    private static String getHoursFromDuration(String duration) {

        if ((null == duration) || (duration.trim().length() == 0)) {
            return "";
        }

        // The hour part sits between the end of "D" and "H". A missing marker gives index -1, and
        // substring then throws; getTotalMinutes catches this.
        int dayIndex = duration.indexOf(DAY);
        int hourIndex = duration.indexOf(HOUR);
        return duration.substring(dayIndex + DAY.length(), hourIndex);

    }

    private static String getMinutesFromDuration(String duration) {

        if ((null == duration) || (duration.trim().length() == 0)) {
            return "";
        }

        int hourIndex = duration.indexOf(HOUR);
        int minuteIndex = duration.indexOf(MINUTE);
        return duration.substring(hourIndex + HOUR.length(), minuteIndex);
    }

}
