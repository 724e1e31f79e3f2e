/*
 * Declares read-only accessors for one process instance: its own ids and name, links to its parent
 * and top process, creator and starter, status, priority, several timestamps, work duration and
 * extended attributes.
 */
package com.gallarel.api.instance.process;

import com.gallarel.api.data.ExAttributes;

import java.sql.Timestamp;

public abstract interface ProcessInstance {
	public abstract Timestamp getCompletedDate();

	public abstract Timestamp getCreatedDate();

	public abstract String getCreator();

	public abstract String getDesc();

	public abstract String getParentPiid();

	public abstract String getParentPName();

	public abstract String getParentPtid();

	public abstract String getPiid();

	public abstract String getPdid();

	public abstract String getPkgtid();

	public abstract String getProcessName();

	public abstract String getPtid();

	public abstract Timestamp getStartedDate();

	public abstract String getStarter();

	/**
	 * Returns a ProcessInsStatus, whose getValue, toString and toCNStr give its code, English name
	 * and Chinese label.
	 */
	public abstract ProcessInsStatus getStatus();

	public abstract int getPriority();

	public abstract String getTopPiid();

	public abstract String getTopPName();

	public abstract String getTopPtid();

	public abstract Timestamp getLastModifiedDate();

	public abstract long getWorkDuration();

	public abstract Timestamp getExpiredDate();

	public abstract ExAttributes getExAttributes();
}
