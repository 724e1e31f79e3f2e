/*
 * Callback a scheduled job implements; it gets a JobExecutionContext and reports failure through
 * JobExecutionException.
 */
package com.gallarel.api.scheduler;

import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.JobExecutionException;

public abstract interface MFJob {
	public abstract void execute(JobExecutionContext ctx) throws JobExecutionException;
}
