/*
 * Read view of a business calendar: its id, name, description, last update time and the untyped
 * lists from its three list getters, with only name and description settable.
 */
package com.gallarel.api.calendar;

public interface BusinessCalendar {

    public java.lang.String getCalendarId() ; 

    public java.lang.String getCalendarName() ;

    public java.lang.String getDescription() ;

   public void setCalendarName(java.lang.String value) ;

    public void setDescription(java.lang.String value) ;
    public java.util.List getHolidayRangeList() ;

    public java.util.List getBusinessDayOfWeekList() ;   

    public java.util.List getBusinessCalendarDateList() ;
   
    public long getLastUpdateDate() ;  
}
