/*
 * Holds one audit record: which process and activity instance it concerns, the command run with
 * its parameters as one string, who ran it and when. Every field starts null, and every setter
 * stores its argument without checks.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.assistant.AuditTrail;

import java.io.Serializable;
import java.sql.Timestamp;

public class AuditTrailVO implements AuditTrail,Serializable{
	private String auditId;
	private String historyId;
	private String piid;
	private String aiid;
	private String processName;
	private String activityName;
	/**
	 * Parameters are kept as a single string; nothing here splits or parses them.
	 */
	private String commandParameters;
	private String command;
	private String operatorId;
	private String operatorName;
	/**
	 * Time of the operation, held by reference exactly as passed to setOperateDate.
	 */
	private Timestamp operateDate;
	public String getAiid() {
		return aiid;
	}
	public String getHistoryId() {
		return historyId;
	}
	public Timestamp getOperateDate() {
		return operateDate;
	}
	public String getOperatorId() {
		return operatorId;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public String getPiid() {
		return piid;
	}
	public void setAiid(String id) {
		this.aiid=id;
	}
	public void setHistoryId(String id) {
		this.historyId=id;
	}
	public void setOperateDate(Timestamp timestamp) {
		this.operateDate=timestamp;
	}
	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	public void setPiid(String id) {
		this.piid = id;
	}
	public String getCommand() {
		return this.command;
	}
	public String getCommandParameters() {
		return this.commandParameters;
	}
	public void setCommand(String command) {
		this.command=command;
	}
	public void setCommandParameters(String commandParameters) {
		this.commandParameters=commandParameters;
	}
	public String getAuditId() {
		return auditId;
	}
	public void setAuditId(String id) {
		this.auditId = id;
	}
	public String getActivityName() {
		return this.activityName;
	}
	public void setActivityName(String name) {
		this.activityName=name;
	}
	public String getProcessName() {
		return this.processName;
	}
	public void setProcessName(String name) {
		this.processName=name;
	}
}
