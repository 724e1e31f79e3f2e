package com.gallarel.api.template.process;

/**
 * Each value is a Duration, so each carries its own unit.
 */
public interface TimeEstimation {

	public Duration getWaitingTime();
	
	/* The time needed to perform an activity from the start to the completion */
	public Duration getWorkingTime();
	
	/* Sum of the waitingTime and the workingTime */
	public Duration getDuration();
	
}
