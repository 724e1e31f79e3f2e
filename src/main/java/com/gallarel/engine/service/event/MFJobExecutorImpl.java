/*
 * Runs the job directly on the calling thread; exceptions from execute propagate unchanged.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;

/**
 * 
 * JobExecutor接口实现类
 */
public class MFJobExecutorImpl implements MFJobExecutor {
	public void executeJob(MFJob job, JobExecutionContext jec) throws JobExecutionException {
		job.execute(jec);
	}
}
