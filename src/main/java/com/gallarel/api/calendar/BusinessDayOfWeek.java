/*
 * Serializable record of one weekday's hours in a calendar, with an int dayOfWeek, from and to
 * times as strings, and a separate timeLength, all stored by the setters unchecked.
 */
package com.gallarel.api.calendar;

public class BusinessDayOfWeek implements java.io.Serializable{
    private static final long serialVersionUID = -7667832088144024566L;
    String id;
    String calendarId;
    int dayOfWeek;
    String fromTime;
    String toTime;
    /**
     * Set on its own: neither setFromTime nor setToTime changes it, so it matches those times only
     * if callers set all three together.
     */
    long timeLength;
    
    public long getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(long timeLength) {
		this.timeLength = timeLength;
	}

	public int getDayOfWeek() {
    	return dayOfWeek;
  	}
    
    public String getFromTime() {
    	return fromTime;
  	}
    
    public void setDayOfWeek(int value) {
    	this.dayOfWeek=value;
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
