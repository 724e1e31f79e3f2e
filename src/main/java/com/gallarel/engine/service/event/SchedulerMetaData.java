/*
 * Holds a snapshot of a scheduler's state. Every field is final and set once in the constructor.
 * StdScheduler.getMetaData fills it from the Quartz scheduler's metadata, so the values describe
 * the scheduler at that moment and do not follow its later starts, stops or job runs.
 */
package com.gallarel.engine.service.event;

import java.util.Date;

/**
 * What a scheduler tells about itself.
 */
public class SchedulerMetaData {

	private final String schedulerName;
	private final String schedulerInstanceId;
	private final boolean started;
	private final boolean shutdown;
	private final Date runningSince;
	private final int numberOfJobsExecuted;
	private final int threadPoolSize;
	private final boolean jobStoreClustered;

	/**
	 * All eight arguments are positional and none is checked. A swapped pair of the booleans or of
	 * the ints still compiles and silently reports the wrong state.
	 */
	public SchedulerMetaData(String schedulerName, String schedulerInstanceId, boolean started, boolean shutdown,
			Date runningSince, int numberOfJobsExecuted, int threadPoolSize, boolean jobStoreClustered) {
		this.schedulerName = schedulerName;
		this.schedulerInstanceId = schedulerInstanceId;
		this.started = started;
		this.shutdown = shutdown;
		this.runningSince = runningSince;
		this.numberOfJobsExecuted = numberOfJobsExecuted;
		this.threadPoolSize = threadPoolSize;
		this.jobStoreClustered = jobStoreClustered;
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public String getSchedulerInstanceId() {
		return schedulerInstanceId;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public Date getRunningSince() {
		return runningSince;
	}

	public int getNumberOfJobsExecuted() {
		return numberOfJobsExecuted;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public boolean isJobStoreClustered() {
		return jobStoreClustered;
	}
}
