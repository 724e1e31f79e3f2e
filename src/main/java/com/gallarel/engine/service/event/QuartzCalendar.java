package com.gallarel.engine.service.event;

import java.io.Serializable;

/**
 * The interface should be implemented by any class that wants to define
 * a Calendar - to add or remove time periods from being scheduled - on
 * top of those defined by a Trigger's schedule. For example one can add all
 * holidays to a <code>Calendar</code> so that <code>Trigger</code>s
 * don't fire on those days.
 *
 * @see #getNextIncludedTime(long)
 * 
 */
public interface QuartzCalendar extends Serializable {
	
	/**
	 * Interface fields are implicitly public, static and final, so every implementing class
	 * inherits MONTH as a constant.
	 */
	public static final int MONTH = 0;
	 
	/**
     * Set the base calendar for this calendar instance to be(integrated strategy) a depend of 
     * calendar instance
     */
	public void setBaseCalendar(QuartzCalendar baseCalendar);

    /**
	 * Get the base calendar.
	 */
    public QuartzCalendar getBaseCalendar();

    /**
     * Whether this calendar is volatile.
     */
    public boolean isVolatile();

    /**
     * Set whether this calendar should stores the calendars volatile.
     */
    public void setVolatility(boolean volatility);
    
    /**
     * Determine if the given time is 'included' by the Calendar.
     */
    public boolean isTimeIncluded(long timeStamp);

	/**
	 * Determine the next time (in milliseconds) that is 'included' by the
	 * Calendar after the given time. Return the original value if timeStamp is
	 * included. Return 0 if all days are excluded.
	 */
	public long getNextIncludedTime(long timeStamp);
	
    /**
     * Get the description given to the <code>Calendar</code> instance by
     * its creator (if any).
     * @return null if no description was set.
     */
    public String getDescription();

    /**
     * Set a description for the <code>Calendar</code> instance - may be
     * useful for remembering/displaying the purpose of the calendar, though
     * the description has no meaning to Quartz.
     */
    public void setDescription(String description);
}
