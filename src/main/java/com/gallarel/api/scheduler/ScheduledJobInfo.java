/*
 * Serializable, mutable bean for one scheduled job: its group and job names, a description, start,
 * end, next and previous fire times, and its state and type as plain strings.
 */
package com.gallarel.api.scheduler;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A job as the scheduler holds it (a row of its trigger table): group, name, times and state.
 */
public class ScheduledJobInfo implements Serializable {

	/**
	 * Fixed at 1, so serialized copies still read after changes that Java serialization treats as
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A job is identified by its group and job names together.
	 */
	private String groupName;
	private String jobName;
	private String description;
	/**
	 * Each timestamp is null until set; the class does not order or check them.
	 */
	private Timestamp startTime;
	private Timestamp endTime;
	private Timestamp nextFireTime;
	private Timestamp prevFireTime;
	/**
	 * state and type are free text, with no check against a fixed set of values.
	 */
	private String state;
	private String type;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(Timestamp nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public Timestamp getPrevFireTime() {
		return prevFireTime;
	}

	public void setPrevFireTime(Timestamp prevFireTime) {
		this.prevFireTime = prevFireTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
