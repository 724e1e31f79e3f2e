/*
 * Serializable record of a date span tied to a calendar by calendarId, with its start and end
 * dates held as strings. Nothing here checks that either date is set or that fromDate comes first.
 */
package com.gallarel.api.calendar;

public class HolidayRange implements  java.io.Serializable{
    private static final long serialVersionUID = -3919482525745144496L;
    String id;
    String calendarId;
    String fromDate;
    String toDate;
    
   
    public String getFromDate() {
    	return fromDate;
  	}

    public String getToDate() {
    	return toDate;
  	}
   
    
    public void setFromDate(String value) {
    	this.fromDate=value;
    }
    
    public void setToDate(String value) {
    	this.toDate=value;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String value) {
		this.calendarId = value;
	}

    

}
