/*
 * Serializable bean describing a deadline: whether a calendar and a deadline are set, the calendar
 * id, the duration unit and how the value is given, the duration value as a String, a timeout
 * policy, a deadline kind and a variable id. WorkflowProcess, EscalationAction and NotifyInfo each
 * hold one.
 */
package com.gallarel.template.object.resource;

import java.io.Serializable;

public class DeadLineInfo implements Serializable{
	
	private static final long serialVersionUID = 6498851358885003794L;
	
	/**
	 * The flags default to false and are stored apart from calendarId and durationValue, which
	 * stay null until set.
	 */
	private boolean isSetCalendar;
	private String calendarId;
	/**
	 * A fresh instance is a STATIC value measured in DAY units, with TimeOutPolicy._NONE and a
	 * DURATION deadline.
	 */
	private DurationUnitType unitType = DurationUnitType.DAY;
	private boolean isSetDeadLine;
	private DurationValueType valueType = DurationValueType.STATIC;
	private String durationValue;
	private TimeOutPolicy timeoutPolicy = TimeOutPolicy._NONE;
	
	/**
	 * deadLineType and variableId have package access, so classes in this package can read or
	 * write them without the accessors.
	 */
	DeadLineType deadLineType = DeadLineType.DURATION;
	
	String variableId;
	
	public String getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public String getDurationValue() {
		return durationValue;
	}
	public void setDurationValue(String durationValue) {
		this.durationValue = durationValue;
	}
	public boolean getIsSetCalendar() {
		return isSetCalendar;
	}
	public void setIsSetCalendar(boolean isSetCalendar) {
		this.isSetCalendar = isSetCalendar;
	}
	public boolean getIsSetDeadLine() {
		return isSetDeadLine;
	}
	public void setIsSetDeadLine(boolean isSetDeadLine) {
		this.isSetDeadLine = isSetDeadLine;
	}
	public DurationValueType getValueType() {
		return valueType;
	}
	public void setValueType(DurationValueType valueType) {
		this.valueType = valueType;
	}
	public DurationUnitType getUnitType() {
		return unitType;
	}
	public void setUnitType(DurationUnitType unitType) {
		this.unitType = unitType;
	}
	
	public TimeOutPolicy getTimeoutPolicy() {
		return timeoutPolicy;
	}
	public void setTimeoutPolicy(TimeOutPolicy timeoutPolicy) {
		this.timeoutPolicy = timeoutPolicy;
	}
	public DeadLineType getDeadLineType() {
		return deadLineType;
	}
	public void setDeadLineType(DeadLineType deadLineType) {
		this.deadLineType = deadLineType;
	}
	public String getVariableId() {
		return variableId;
	}
	public void setVariableId(String variableId) {
		this.variableId = variableId;
	}
	
	
}
