/*
 * Holds one business calendar: its id, name, description and last-update time. It also holds
 * holiday ranges, business days of week and business calendar dates, each kept both as a list and
 * as a hash-based set or map. The list accessors and the set/map accessors use separate fields, so
 * filling one form leaves the other unchanged, and nothing here keeps them in step. Every accessor
 * stores or returns the reference itself, with no validation.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.calendar.BusinessCalendar;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BusinessCalendarVO implements BusinessCalendar, Serializable {

    String calendarId;
    String calendarName;
    String description;
    /**
     * The field defaults to the construction time in milliseconds since the epoch, so an object
     * never passed to setLastUpdateDate still reports a time.
     */
    long lastUpdateDate = System.currentTimeMillis();

    /**
     * These fields are package-private, so code in this package can read or replace them directly,
     * bypassing the accessors.
     */
    HashSet holidaySet;
    HashMap busyDayOfWeekMap;
    HashMap busyCalendarDateMap;
    /**
     * The Long-keyed or Long-valued maps are independent of the date and day-of-week maps above.
     * Setting busyCalendarDateMap does not fill this one.
     */
    HashMap busyCalendarLongMap;
    HashMap busyDayOfWeekLongMap;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    Timestamp queryTime;
    List holidayRanges;
    List busyDayOfWeeks;
    List busyCalendarDates;

    public String getCalendarId() {
        return this.calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public List getHolidayRangeList() {
        return this.holidayRanges;
    }

    public List getBusinessDayOfWeekList() {
        return this.busyDayOfWeeks;
    }

    public List getBusinessCalendarDateList() {
        return this.busyCalendarDates;
    }

    public void setHolidayRangeList(List holidays) {
        this.holidayRanges = holidays;
    }

    public void setBusinessDayOfWeekList(List busyDays) {
        this.busyDayOfWeeks = busyDays;
    }

    public void setBusinessCalendarDateList(List busyCalendars) {
        this.busyCalendarDates = busyCalendars;
    }

    public Timestamp getQueryTime() {
        return queryTime;
    }

    public void setQueryTime(Timestamp queryTime) {
        this.queryTime = queryTime;
    }

    //
    // Internal methods
    //

    public HashSet getHolidays() {
        // Returns the live set, so a caller's additions or removals change this calendar's
        // holidays.
        return this.holidaySet;
    }

    public void setHolidays(HashSet holidays) {
        this.holidaySet = holidays;
    }

    public HashMap getBusinessDayOfWeeks() {
        return this.busyDayOfWeekMap;
    }

    public void setBusinessDayOfWeeks(HashMap busyDayOfWeeks) {
        this.busyDayOfWeekMap = busyDayOfWeeks;
    }

    public HashMap getBusinessCalendarDates() {
        return this.busyCalendarDateMap;
    }

    public void setBusinessCalendarDates(HashMap busyCalendarDates) {
        this.busyCalendarDateMap = busyCalendarDates;
    }

    public HashMap getBusinessCalendarLongs() {
        return this.busyCalendarLongMap;
    }

    public void setBusinessCalendarLongs(HashMap busyCalendarLongs) {
        this.busyCalendarLongMap = busyCalendarLongs;
    }

    public HashMap getBusinessDayOfWeekLongs() {
        return this.busyDayOfWeekLongMap;
    }

    public void setBusinessDayOfWeekLongs(HashMap busyDayOfWeekLongs) {
        this.busyDayOfWeekLongMap = busyDayOfWeekLongs;
    }

    public String getCalendarName() {
        return calendarName;
    }

    public String getDescription() {
        return description;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
