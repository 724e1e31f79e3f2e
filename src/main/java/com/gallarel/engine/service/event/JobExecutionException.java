package com.gallarel.engine.service.event;

/**
 * A job failed while it ran.
 */
public class JobExecutionException extends SchedulerException {
	private static final long serialVersionUID = 1L;

	public JobExecutionException(Exception cause) {
		super(cause);
	}
}
