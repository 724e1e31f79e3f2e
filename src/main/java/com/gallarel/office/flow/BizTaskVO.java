/*
 * Extends TaskVO with the fields of the task's business record. Most fields have only setters, so
 * values can be filled in but only the plate id, title, starter id, type and subtype can be read
 * back through this class. Numeric columns are primitive ints, so a value left unset reads as 0,
 * not null. Times are java.sql.Timestamp.
 */
package com.gallarel.office.flow;

import com.gallarel.engine.foundation.domain.TaskVO;

import java.sql.Timestamp;

/**
 * A task with the fields of its business record (table MO_FLOW_BIZ_INFO), as the task store fills
 * them by property name from the columns the query model (QueryBizHelper) names.
 */
public class BizTaskVO extends TaskVO {

	/**
	 * Serial version is fixed at 1 rather than computed from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Write-only here, like the other fields that have a setter but no getter.
	 */
	private String uuid;
	private String plateId;
	private String emergencyDegree;
	private String title;
	private String starterId;
	private Timestamp startTime;
	/**
	 * Primitive int: a task whose status was never set reports 0.
	 */
	private int flowStatus;
	private int type;
	private int subType;
	private String completeFlag;
	private int deadlineType;
	/**
	 * Held as text, while its companion deadlineType is an int.
	 */
	private String deadlineValue;
	private String starterDepId;
	private int isTrack;
	private Timestamp processExpiredTime;
	private Timestamp redTime;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPlateId() {
		return plateId;
	}

	public void setPlateId(String plateId) {
		this.plateId = plateId;
	}

	public void setEmergencyDegree(String emergencyDegree) {
		this.emergencyDegree = emergencyDegree;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStarterId() {
		return starterId;
	}

	public void setStarterId(String starterId) {
		this.starterId = starterId;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public void setFlowStatus(int flowStatus) {
		this.flowStatus = flowStatus;
	}

	/**
	 * Both type and subType are plain ints; nothing here checks that a subtype belongs to its
	 * type.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public void setCompleteFlag(String completeFlag) {
		this.completeFlag = completeFlag;
	}

	public void setDeadlineType(int deadlineType) {
		this.deadlineType = deadlineType;
	}

	public void setDeadlineValue(String deadlineValue) {
		this.deadlineValue = deadlineValue;
	}

	public void setStarterDepId(String starterDepId) {
		this.starterDepId = starterDepId;
	}

	public void setIsTrack(int isTrack) {
		this.isTrack = isTrack;
	}

	public void setProcessExpiredTime(Timestamp processExpiredTime) {
		this.processExpiredTime = processExpiredTime;
	}

	public void setRedTime(Timestamp redTime) {
		this.redTime = redTime;
	}
}
