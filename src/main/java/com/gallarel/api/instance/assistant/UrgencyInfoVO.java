/*
 * Mutable, serializable bean for one urging: the instance and activity it targets, who wrote it
 * and when, a numeric level, a title and content, a target type and a submit flag. Fields stay
 * null, zero or false until set.
 */
package com.gallarel.api.instance.assistant;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An urging of a process instance or of one of its activities.
 */
public class UrgencyInfoVO implements Serializable, UrgencyInfo {

	/**
	 * Fixed at 1, so serialized copies still read after changes that Java serialization treats as
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * piid and aiid locate the urged instance or activity; processName and activityName are held
	 * as separate copies.
	 */
	private String piid;
	private String aiid;
	private String processName;
	private String activityName;
	private String userId;
	private String userName;
	private Timestamp createdDate;
	private Timestamp lastUpdateDate;
	/**
	 * Plain int with no range check; 0 until set.
	 */
	private int levelValue;
	private String title;
	private String content;
	/**
	 * Says whether the process or the activity is urged; null until set.
	 */
	private UrgencyTargetType targetType;
	/**
	 * Read through getIsSubmitFlag and written through setSubmitFlag.
	 */
	private boolean submitFlag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPiid() {
		return piid;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public String getAiid() {
		return aiid;
	}

	public void setAiid(String aiid) {
		this.aiid = aiid;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Timestamp getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public Timestamp getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Timestamp lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public int getLevelValue() {
		return levelValue;
	}

	public void setLevelValue(int levelValue) {
		this.levelValue = levelValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public UrgencyTargetType getTargetType() {
		return targetType;
	}

	public void setTargetType(UrgencyTargetType targetType) {
		this.targetType = targetType;
	}

	public boolean getIsSubmitFlag() {
		return submitFlag;
	}

	public void setSubmitFlag(boolean submitFlag) {
		this.submitFlag = submitFlag;
	}
}
