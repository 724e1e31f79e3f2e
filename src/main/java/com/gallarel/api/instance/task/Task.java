/*
 * Declares read-only access to one task: its ids, names and description, owner, assignee and
 * sender details, timestamps both as Timestamp and as strings, status and type values both as
 * objects and as int codes, flags, and extended attributes.
 */
package com.gallarel.api.instance.task;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ExAttributes;

import java.sql.Timestamp;

public abstract interface Task {
	/**
	 * The three URL getters are the only methods here declared to throw MFException.
	 */
	public abstract String getExeURL() throws MFException;

	public abstract String getAssistURL() throws MFException;

	public abstract String getViewURL() throws MFException;

	public abstract String getActivityName();

	public abstract String getTaskId();

	public abstract String getAiid();

	public abstract String getAtid();

	public abstract String getAdid();

	public abstract String getBiid();

	public abstract String getPdid();

	public abstract String getPtid();

	public abstract String getPiid();

	public abstract String getBlockName();

	public abstract String getDesc();

	public abstract Timestamp getLastModifiedDate();

	public abstract String getOwner();

	public abstract int getPriority();

	public abstract Timestamp getReceivedDate();

	/**
	 * Paired with getStatusInt; TaskStatus.valueToStatus turns such a code back into the constant.
	 */
	public abstract TaskStatus getStatus();

	public abstract String getProcessName();

	public abstract Timestamp getStartedDate();

	public abstract String getStarterId();

	public abstract String getStarterName();

	public abstract Timestamp getExpiredDate();

	public abstract boolean isExpired();

	public abstract boolean getExpiredFlag();

	public abstract ExAttributes getExAttributes();

	/**
	 * Paired with getAssignTypeInt, whose code AssignType.valueToType turns back into the
	 * constant.
	 */
	public abstract AssignType getAssignType();

	public abstract String getFromUser();

	public abstract String getFromUserId();

	public abstract String getFromUserName();

	public abstract String getTargetUserId();

	public abstract String getTargetUserName();

	public abstract boolean getReadedFlag();

	public abstract boolean isGoBack();

	public abstract String getLastModifiedDateString();

	public abstract String getReceivedDateString();

	public abstract String getStartedDateString();

	public abstract String getExpiredDateString();

	public abstract int getStatusInt();

	public abstract int getAssignTypeInt();

	/**
	 * Paired with getTaskTypeInt; TaskType.valueToType maps codes 1 to 4 back to constants.
	 */
	public abstract TaskType getTaskType();

	public abstract int getTaskTypeInt();

	public abstract String getUserId();

	public abstract String getDepId();

	public abstract String getRoleId();

	public abstract Timestamp getContainerExpiredDate();

	/**
	 * CompleteType has only three constants, with codes 1 to 3.
	 */
	public abstract CompleteType getCompleteType();
}
