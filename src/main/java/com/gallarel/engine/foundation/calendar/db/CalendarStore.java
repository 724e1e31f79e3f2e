/*
 * Persistence contract for business calendars and their three kinds of child records: weekday
 * business hours, holiday ranges and dated business hours. Every method works on a JDBC Connection
 * supplied by the caller. CalendarDAO picks the implementation by database type, and
 * CaledarMemoryStoreImpl builds its cache by reading through getCalendar, getCalendarBasicInfo and
 * the three per-calendar list getters.
 */
package com.gallarel.engine.foundation.calendar.db;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.calendar.CalendarNotExist;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;

import java.sql.Connection;
import java.util.List;

public interface CalendarStore {

    public List getCalendars(String sessionId, Connection conn) throws MFFoundationException ;

    /**
     * CaledarMemoryStoreImpl casts each element to BusinessDayOfWeek and groups the elements by
     * day of week.
     */
    public List getBusinessDayOfWeeksOfCalendar(String calendarId, Connection conn) throws MFFoundationException ;

    /**
     * Elements are cast to HolidayRange by CaledarMemoryStoreImpl, which expands each range into
     * single days.
     */
    public List getHolidayRangesOfCalendar(String calendarId, Connection conn) throws MFFoundationException ;

    /**
     * Elements are cast to BusinessCalendarDate by CaledarMemoryStoreImpl and grouped by their
     * date string.
     */
    public List getBusinessCalendarDates(String calendarId, Connection conn) throws MFFoundationException ;

    public void createCalendar(BusinessCalendarVO cal, Connection conn) throws MFFoundationException;

    public void createBusinessCalendarDate(BusinessCalendarDate date, Connection conn) throws MFFoundationException;

    public void createBusinessDayOfWeek(BusinessDayOfWeek week, Connection conn) throws MFFoundationException;

    public void createHolidayRange(HolidayRange range, Connection conn) throws MFFoundationException;

    public void updateCalendar(BusinessCalendarVO calendarVo, Connection conn) throws MFFoundationException;

    public void updateBusinessCalendarDate(BusinessCalendarDate date, Connection conn) throws MFFoundationException;

    public void updateBusinessDayOfWeek(BusinessDayOfWeek week, Connection conn) throws MFFoundationException;

    public void updateHolidayRange(HolidayRange range, Connection conn) throws MFFoundationException;

    public void deleteCalendar(String calendarId, Connection conn) throws MFFoundationException;

    /**
     * The three child deletes take the record's own id, not the calendar id.
     */
    public void deleteBusinessCalendarDate(String id, Connection conn) throws MFFoundationException;

    public void deleteBusinessDayOfWeek(String id, Connection conn) throws MFFoundationException;

    public void deleteHolidayRange(String id, Connection conn) throws MFFoundationException;

    /**
     * Declares CalendarNotExist for an unknown id; CaledarMemoryStoreImpl calls this first when it
     * rebuilds an entry.
     */
    public BusinessCalendar getCalendar(String calendarId, String sessionId, Connection conn) throws CalendarNotExist, MFFoundationException ;

    /**
     * CaledarMemoryStoreImpl compares the lastUpdateDate returned here with its cached copy to
     * decide whether to rebuild.
     */
    public BusinessCalendarVO getCalendarBasicInfo(String calendarId, Connection conn) throws CalendarNotExist, MFFoundationException ;

    public BusinessCalendarDate getBusinessCalendarDate(String rid, Connection conn) throws MFFoundationException ;

    public BusinessDayOfWeek getBusinessDayOfWeek(String rid, Connection conn) throws MFFoundationException ;

    public HolidayRange getHolidayRange(String rid, Connection conn) throws MFFoundationException ;

    /**
     * The existence check goes by id, getCalendarBasicInfoByName by name.
     */
    public boolean checkCalendarIsExist(String calendarId, Connection conn) throws MFFoundationException ;

    /**
     * Unlike the id lookups, this method declares no CalendarNotExist.
     */
    public BusinessCalendarVO getCalendarBasicInfoByName(String calendarName, Connection conn) throws MFFoundationException ;

    public List getBusinessCalendarDatesByTime(String calendarId, String fromTime, String toTime, Connection conn) throws MFFoundationException ;

    public List getHolidayRangesByTime(String calendarId, String fromTime, String toTime, Connection conn) throws MFFoundationException ;
}
