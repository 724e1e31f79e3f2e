/*
 * Notification element holding an event type, a recipient type, a precondition string with its
 * condition type, four independent channel flags, a subject and content, an activity id and
 * optional deadline data. WorkflowProcess lists these, looks them up and filters them per
 * EventType.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.AbstractWFElement;
import com.gallarel.template.object.ace.ConditionType;

public class NotifyInfo extends AbstractWFElement{
	/**
	 * Defaults to the CREATED event; receipientType stays null until set.
	 */
	private EventType eventType = EventType._CREATED;
	private ReceipientType receipientType;
	/**
	 * Unlike EscalationAction, the precondition is a plain String. Its kind comes from
	 * preConditionType, which defaults to ConditionType.EXPRESSION.
	 */
	private String preCondition;
	private ConditionType preConditionType = ConditionType.EXPRESSION;
	/**
	 * The channel flags default to false and are independent, so any combination, including none,
	 * can be set.
	 */
	private boolean isEmailNotification;
	private boolean isSMSNotification;
	private boolean isRTXNotification;
	private boolean isMessageNotification;
	private String subject;
	private String content;
	/**
	 * actId and deadLineInfo are null until set. DeadLineInfo is the same type used by processes
	 * and escalation actions.
	 */
	private String actId;
	private DeadLineInfo deadLineInfo;
	private static final long serialVersionUID = 1L;

	public NotifyInfo(String notifyInfoId, String notifyInfoName) {
		super(notifyInfoId,notifyInfoName);
	}

	public String getActId() {
		return actId;
	}

	public void setActId(String actId) {
		this.actId = actId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public DeadLineInfo getDeadLineInfo() {
		return deadLineInfo;
	}

	public void setDeadLineInfo(DeadLineInfo deadLineInfo) {
		this.deadLineInfo = deadLineInfo;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * The boolean accessors are named getIsX rather than isX, so JavaBeans tools see properties
	 * such as isEmailNotification.
	 */
	public boolean getIsEmailNotification() {
		return isEmailNotification;
	}

	public void setIsEmailNotification(boolean isEmailNotification) {
		this.isEmailNotification = isEmailNotification;
	}

	public boolean getIsMessageNotification() {
		return isMessageNotification;
	}

	public void setIsMessageNotification(boolean isMessageNotification) {
		this.isMessageNotification = isMessageNotification;
	}

	public boolean getIsRTXNotification() {
		return isRTXNotification;
	}

	public void setIsRTXNotification(boolean isRTXNotification) {
		this.isRTXNotification = isRTXNotification;
	}

	public boolean getIsSMSNotification() {
		return isSMSNotification;
	}

	public void setIsSMSNotification(boolean isSMSNotification) {
		this.isSMSNotification = isSMSNotification;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	public ReceipientType getReceipientType() {
		return receipientType;
	}

	public void setReceipientType(ReceipientType receipientType) {
		this.receipientType = receipientType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public ConditionType getPreConditionType() {
		return preConditionType;
	}

	public void setPreConditionType(ConditionType preConditionType) {
		this.preConditionType = preConditionType;
	}

}
