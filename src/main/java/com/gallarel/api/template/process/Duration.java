/*
 * Contract for an integer amount in a DurationUnit that converts to milliseconds given a fallback
 * unit.
 */
package com.gallarel.api.template.process;

public interface Duration {

	public int getValue(); 
	
	public DurationUnit getUnit();
	
	public DurationUnit getUnit(final DurationUnit defUnit);
	
	public long getDurationInMilliseconds(final DurationUnit fallbackUnit);
	
	
}
