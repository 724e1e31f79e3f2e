/*
 * Mutable, serializable bean for one comment: where it was written (piid, aiid, adid, taskId,
 * activityName), by whom, when, its subject and content, and a submit flag. Fields stay null or
 * false until set.
 */
package com.gallarel.api.instance.assistant;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A comment on a process instance, written on one of its activities or tasks.
 */
public class CommentInfoVO implements Serializable, CommentInfo {

	/**
	 * Fixed at 1, so serialized copies still read after changes that Java serialization treats as
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * piid, aiid, adid and taskId place the comment; the class does not check that they agree.
	 */
	private String piid;
	private String aiid;
	private String adid;
	private String taskId;
	private String activityName;
	/**
	 * The user's id and display name are stored separately; setting one does not change the other.
	 */
	private String userId;
	private String userName;
	/**
	 * Set by whoever fills the bean; the class sets no timestamp itself.
	 */
	private Timestamp createdDate;
	private Timestamp lastUpdateDate;
	private String subject;
	private String content;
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

	public String getAdid() {
		return adid;
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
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

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getIsSubmitFlag() {
		return submitFlag;
	}

	public void setSubmitFlag(boolean submitFlag) {
		this.submitFlag = submitFlag;
	}
}
