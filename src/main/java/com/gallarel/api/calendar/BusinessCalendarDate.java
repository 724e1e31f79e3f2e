/*
 * Serializable record of one dated entry tied to a calendar by calendarId, holding its date and
 * from and to times as strings. The setters store values unchecked, and the fields are
 * package-private, so classes in this package can also set them directly.
 */
package com.gallarel.api.calendar;

public class BusinessCalendarDate implements java.io.Serializable{
	private static final long serialVersionUID = 2588584134112623323L;
	String id;
    String calendarId;
    String date;
    String fromTime;
    String toTime;
    
   
    public String getDate() {
    	return date;
  	}
    
    public String getFromTime() {
    	return fromTime;
  	}
   
    
    public void setDate(String value) {
    	this.date=value;
    }
    public void setFromTime(String value) {
    	this.fromTime=value;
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

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String value) {
        this.toTime = value;
    }
    

}
