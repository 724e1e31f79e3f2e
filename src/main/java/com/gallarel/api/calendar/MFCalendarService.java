/*
 * Contract for keeping business calendars and for date arithmetic over them. The three record
 * types are created and updated as whole objects but deleted and fetched by id string. A calendar
 * itself is created and updated from three strings and fetched as a BusinessCalendar. The time and
 * day methods come in pairs, where the getSystem forms take no calendar and the others take a
 * calendarId.
 */
package com.gallarel.api.calendar;

import com.gallarel.api.MFException;

import java.sql.Timestamp;
import java.util.List;

/**
 * MFException extends RuntimeException, so these throws clauses do not force callers to catch it;
 * setTransactionStatus and setSessionId declare none.
 */
public interface MFCalendarService{

    public void createBusinessCalendarDate(BusinessCalendarDate businessCalendarDate) throws MFException;

    public void updateBusinessCalendarDate(BusinessCalendarDate businessCalendarDate) throws MFException;

    public void deleteBusinessCalendarDate(String id) throws MFException;

    public BusinessCalendarDate getBusinessCalendarDate(String id) throws MFException;

    public void createBusinessCalendar(String calendarId,String calendarName,String calendarDescript) throws MFException;

    public void updateBusinessCalendar(String calendarId,String calendarName,String calendarDescript) throws MFException;

    public void deleteBusinessCalendar(String calendarId)  throws MFException;
  
    public boolean isHoliday(String calendarId,String dateStr)   throws MFException;
  
    public   boolean isWorkDay(String calendarId,String dateStr) throws MFException;
    
    public BusinessCalendar getBusinessCalendar(String calendarId) throws MFException; 

    public void createBusinessDayOfWeek(BusinessDayOfWeek businessDayOfWeek) throws MFException;

    public void updateBusinessDayOfWeek( BusinessDayOfWeek businessDayOfWeek) throws MFException;

    /**
     * The parameter is a string id, like the one taken by the other delete methods.
     */
    public void deleteBusinessDayOfWeek( String businessDayOfWeek) throws MFException;

    public BusinessDayOfWeek getBusinessDayOfWeek(String id) throws MFException;

    public void createHolidayRange(HolidayRange holidayRange) throws MFException;

    public void updateHolidayRange(HolidayRange holidayRange) throws MFException;

    public void deleteHolidayRange( String holidayRangeId)   throws MFException;

    public HolidayRange getHolidayRange( String holidayRangeId) throws MFException;

   /**
    * The returned list is raw, so this interface fixes no element type.
    */
   public List getBusinessCalendars()   throws MFException;

	public void refreshCalendar(String calendarId, Timestamp fromTime,
			Timestamp toTime) throws MFException;
	
	public java.sql.Timestamp getSystemTimeByLength(java.sql.Timestamp value,long length)
			throws MFException;
	
	public long getSystemTimeDuration(java.sql.Timestamp fromTime,java.sql.Timestamp toTime)
			throws MFException;
	public long getSystemDayDuration(java.sql.Timestamp fromTime,java.sql.Timestamp toTime) throws MFException;
	
	public java.sql.Timestamp getTimeByCalendarAndLength(java.lang.String calendarId,java.sql.Timestamp fromTime, long length) throws MFException;
	
	public long getWorkTimeDuration(java.lang.String calendarId,java.sql.Timestamp fromTime,java.sql.Timestamp toTime) throws MFException;
	
	public long getWorkDayDuration(java.lang.String calendarId,java.sql.Timestamp fromTime,java.sql.Timestamp toTime) throws MFException;
	
	/**
	 * Day offsets take an int count, while time offsets and durations use long.
	 */
	public Timestamp getSystemDayByLength(Timestamp value, int dayLength) throws MFException;
	
	public Timestamp getDayByCalendarAndLength(String calendarId,
			Timestamp fromTime, int length) throws MFException;
	
	public void setTransactionStatus(boolean status);
	public void setSessionId(String sessionId) ;
}
