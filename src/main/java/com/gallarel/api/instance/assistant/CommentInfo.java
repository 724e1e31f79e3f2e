/*
 * Declares a getter and setter for each field of a comment record: its text, its author, the ids
 * it is linked to, created and last-update timestamps, and a submit flag.
 */
package com.gallarel.api.instance.assistant;

public abstract interface CommentInfo {
	public abstract String getActivityName();

	public abstract void setActivityName(String activityName);

	public abstract String getAdid();

	public abstract void setAdid(String adid);

	public abstract String getAiid();

	public abstract void setAiid(String aiid);

	public abstract String getSubject();

	public abstract void setSubject(String subject);

	public abstract String getContent();

	public abstract void setContent(String content);

	public abstract String getId();

	public abstract void setId(String id);

	public abstract java.sql.Timestamp getCreatedDate();

	public abstract void setCreatedDate(java.sql.Timestamp createdDate);

	/**
	 * By JavaBeans naming this getter forms a property called isSubmitFlag, while setSubmitFlag
	 * forms submitFlag, so bean introspection sees two one-sided properties rather than one.
	 */
	public abstract boolean getIsSubmitFlag();

	public abstract void setSubmitFlag(boolean submitFlag);

	public abstract java.sql.Timestamp getLastUpdateDate();

	public abstract void setLastUpdateDate(java.sql.Timestamp lastUpdateDate);

	public abstract String getPiid();

	public abstract void setPiid(String piid);

	public abstract String getTaskId();

	public abstract void setTaskId(String taskId);

	public abstract String getUserId();

	public abstract void setUserId(String userId);

	public abstract String getUserName();

	public abstract void setUserName(String userName);
}
