package com.gallarel.engine.service.event;

/**
 * A job to schedule: its name and group, the MFJob class that runs it, and its data.
 */
public class JobDetail {

	private String name;
	private String group;
	private Class jobClass;
	private JobDataMap jobDataMap;

	public JobDetail(String name, String group, Class jobClass) {
		this.name = name;
		this.group = group == null ? Scheduler.DEFAULT_GROUP : group;
		this.jobClass = jobClass;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public Class getJobClass() {
		return jobClass;
	}

	public JobDataMap getJobDataMap() {
		if (jobDataMap == null) {
			jobDataMap = new JobDataMap();
		}
		return jobDataMap;
	}

	public void setJobDataMap(JobDataMap jobDataMap) {
		this.jobDataMap = jobDataMap;
	}
}
