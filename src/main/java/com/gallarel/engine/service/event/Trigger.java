/*
 * Holds what every engine trigger shares; subclasses such as SimpleTrigger add the repeat rule.
 * Name, group and times are fixed at construction, while the target job and the description are
 * set afterwards.
 */
package com.gallarel.engine.service.event;

import java.util.Date;

/**
 * When a job fires: name, group, the job it fires and its start and end.
 */
public abstract class Trigger {

	private String name;
	private String group;
	private String jobName;
	private String jobGroup;
	private String description;
	private Date startTime;
	private Date endTime;

	protected Trigger(String name, String group, Date startTime, Date endTime) {
		this.name = name;
		this.group = group == null ? Scheduler.DEFAULT_GROUP : group;
		// A null start means the trigger is due when it is built. endTime may stay null.
		this.startTime = startTime == null ? new Date() : startTime;
		this.endTime = endTime;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Null until setJobName is called. In that case StdScheduler.toQuartz leaves the job of the
	 * Quartz trigger unset.
	 */
	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

}
