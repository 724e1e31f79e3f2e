/*
 * Implements ProcessHeader as plain stored fields. Each setter keeps its value as given and the
 * matching getter returns it, with no validation or conversion.
 */
package com.gallarel.template.object.process;

import com.gallarel.api.template.process.Duration;
import com.gallarel.api.template.process.DurationUnit;
import com.gallarel.api.template.process.ProcessHeader;
import com.gallarel.api.template.process.TimeEstimation;

import java.io.Serializable;
import java.util.Date;

/**
 * The XPDL ProcessHeader of a process. Every value starts null, the priority 0.
 */
public class BasicProcessHeader implements ProcessHeader, Serializable {

	/**
	 * Primitive int, so an unset priority reads as 0 rather than null, unlike every other value
	 * here.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * The Date reference is stored, not copied, so a caller changing it later changes this header
	 * too.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	public Duration getLimit() {
		return limit;
	}

	public void setLimit(Duration limit) {
		this.limit = limit;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	/**
	 * Nothing here checks that validFrom comes before validTo, and either may be null.
	 */
	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public TimeEstimation getTimeEstimation() {
		return timeEstimation;
	}

	public void setTimeEstimation(TimeEstimation timeEstimation) {
		this.timeEstimation = timeEstimation;
	}

	/**
	 * Held apart from the limit's Duration; this class does not tie the two together.
	 */
	public DurationUnit getDurationUnit() {
		return durationUnit;
	}

	public void setDurationUnit(DurationUnit durationUnit) {
		this.durationUnit = durationUnit;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private int priority;
	private Date created;
	private Duration limit;
	private Date validFrom;
	private Date validTo;
	private TimeEstimation timeEstimation;
	private DurationUnit durationUnit;
	private String description;
}
