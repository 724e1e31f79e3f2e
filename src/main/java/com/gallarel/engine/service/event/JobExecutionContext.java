package com.gallarel.engine.service.event;

/**
 * What a running job is given: its job detail (with its data).
 */
public class JobExecutionContext {

	private final JobDetail jobDetail;

	public JobExecutionContext(JobDetail jobDetail) {
		this.jobDetail = jobDetail;
	}

	public JobDetail getJobDetail() {
		return jobDetail;
	}
}
