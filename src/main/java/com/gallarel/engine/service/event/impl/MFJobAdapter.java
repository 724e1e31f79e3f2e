package com.gallarel.engine.service.event.impl;

import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.MFJobExecutorImpl;

/**
 * The job Quartz runs for each engine job: makes the MFJob named in the job's data and runs it
 * with the engine's view of the job.
 */
public class MFJobAdapter implements org.quartz.Job {

	/** Key of the job data entry that names the MFJob class. */
	public static final String JOB_CLASS_KEY = "MF_JOB_CLASS";

	public void execute(org.quartz.JobExecutionContext context) throws org.quartz.JobExecutionException {
		try {
			String className = context.getJobDetail().getJobDataMap().getString(JOB_CLASS_KEY);
			MFJob job = (MFJob) Class.forName(className)
					.getDeclaredConstructor().newInstance();
			JobExecutionContext jec = new JobExecutionContext(StdScheduler.toJobDetail(context.getJobDetail()));
			new MFJobExecutorImpl().executeJob(job, jec);
		} catch (Exception e) {
			throw new org.quartz.JobExecutionException(e);
		}
	}
}
