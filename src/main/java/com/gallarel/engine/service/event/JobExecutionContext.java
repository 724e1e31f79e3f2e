package com.gallarel.engine.service.event;

import java.util.Date;

/**
 * What a running job is given: its job detail (with its data) and when it fired.
 */
public class JobExecutionContext {

	private final JobDetail jobDetail;
	private final Trigger trigger;
	private final Date fireTime;

	public JobExecutionContext(JobDetail jobDetail, Trigger trigger, Date fireTime) {
		this.jobDetail = jobDetail;
		this.trigger = trigger;
		this.fireTime = fireTime;
	}

	public JobDetail getJobDetail() {
		return jobDetail;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public Date getFireTime() {
		return fireTime;
	}
}
