/*
 * Read-only process header: priority, creation date, validity window, time limit, time estimation,
 * default duration unit and description.
 */
package com.gallarel.api.template.process;

import java.util.Date;

public interface ProcessHeader {

	public int getPriority();
	public Date getCreated();
	public Duration getLimit();
	public Date getValidFrom();
	public Date getValidTo();
	public TimeEstimation getTimeEstimation();
	public DurationUnit getDurationUnit();
	public String getDescription();
}
