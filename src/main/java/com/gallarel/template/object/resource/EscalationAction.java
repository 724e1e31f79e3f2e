/*
 * Escalation element holding an event type, a Condition precondition, an action id, a deadline
 * given both as a TID string and as a DeadLineInfo, and a transaction type. WorkflowProcess lists
 * these, looks them up and filters them per EventType.
 */
package com.gallarel.template.object.resource;

import com.gallarel.template.object.AbstractWFElement;
import com.gallarel.template.object.Condition;

public class EscalationAction extends AbstractWFElement{

	/**
	 * Defaults to the CREATED event and TransactionType.NONE. The precondition, action id and
	 * deadline fields stay null until set.
	 */
	private EventType eventType = EventType._CREATED;
	private Condition preCondition;
	private String actionId;
	/**
	 * The deadline is held twice, as a TID string and as a DeadLineInfo, and the setters do not
	 * keep the two in step.
	 */
	private String deadLineTid;
	private DeadLineInfo deadLineInfo;
	private TransactionType transactionType = TransactionType.NONE;

	private static final long serialVersionUID = -6764207151037268416L;

	public EscalationAction(String escalationActionId, String escalationActionName) {
		super(escalationActionId,escalationActionName);
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}

	public Condition getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(Condition preCondition) {
		this.preCondition = preCondition;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public DeadLineInfo getDeadLineInfo() {
		return deadLineInfo;
	}

	public void setDeadLineInfo(DeadLineInfo deadLineInfo) {
		this.deadLineInfo = deadLineInfo;
	}

	public String getDeadLineTid() {
		return deadLineTid;
	}

	public void setDeadLineTid(String deadLineTid) {
		this.deadLineTid = deadLineTid;
	}

	
}
