/*
 * Mutable bean describing a user-configured scheduled job: the process it targets, how often it
 * repeats, when it first fires and its lifecycle status. Every field is reached only through a
 * paired getter and setter with no validation, so any value, including a null enum or a negative
 * count, is stored exactly as given. The unit, type and status fields hold the shared constant
 * instances of DurationUnitType, JobType and CustomizedJobStatus.
 */
package com.gallarel.api.scheduler;

import java.sql.Timestamp;

public class CustomizedJobInfo {

	private String id; // id
	/**
	 * A new instance starts as a CREATEPROCESS job in RUNNING status with a YEAR repeat unit and a
	 * DAY start unit; numeric fields start at zero, and the strings and createdDate stay null
	 * until set.
	 */
	private JobType jobType = JobType.CREATEPROCESS; // job type
	private String pdid; // 流程编号
	private String processName; // 流程名称
	private int durationValue; // 间隔数值
	private DurationUnitType durationUnitType = DurationUnitType.YEAR; // 间隔单位
	/**
	 * startValue is a double while durationValue is an int, so a start offset such as 0.5 can be
	 * stored, but the repeat amount must be whole.
	 */
	private double startValue; // 开始数值
	private DurationUnitType startUnitType = DurationUnitType.DAY; // 开始单位
	private String description; // 说明
	private int repeatCount; // 重复次数
	private CustomizedJobStatus status = CustomizedJobStatus.RUNNING; // 状态
	private Timestamp createdDate; // 创建日期
	private long createEventTime; // 创建事件的时间
	private String definedJob; // 自定过的作业
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPdid() {
		return pdid;
	}
	public void setPdid(String pdid) {
		this.pdid = pdid;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public CustomizedJobStatus getStatus() {
		return status;
	}
	public void setStatus(CustomizedJobStatus status) {
		this.status = status;
	}
	public Timestamp getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}
	public int getRepeatCount() {
		return repeatCount;
	}
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	public long getCreateEventTime() {
		return createEventTime;
	}
	public void setCreateEventTime(long createEventTime) {
		this.createEventTime = createEventTime;
	}
	public String getDefinedJob() {
		return definedJob;
	}
	public void setDefinedJob(String definedJob) {
		this.definedJob = definedJob;
	}
	public JobType getJobType() {
		return jobType;
	}
	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	public int getDurationValue() {
		return durationValue;
	}
	public void setDurationValue(int durationValue) {
		this.durationValue = durationValue;
	}
	public DurationUnitType getDurationUnitType() {
		return durationUnitType;
	}
	public void setDurationUnitType(DurationUnitType durationUnitType) {
		this.durationUnitType = durationUnitType;
	}
	public DurationUnitType getStartUnitType() {
		return startUnitType;
	}
	public void setStartUnitType(DurationUnitType startUnitType) {
		this.startUnitType = startUnitType;
	}
	public double getStartValue() {
		return startValue;
	}
	public void setStartValue(double startValue) {
		this.startValue = startValue;
	}

}
