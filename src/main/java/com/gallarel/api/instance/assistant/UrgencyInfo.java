/*
 * Declares getter and setter pairs for an urgency record: its title and text, user, aiid and piid,
 * activity and process names, two timestamps, an int level, a submit flag and a target type.
 */
package com.gallarel.api.instance.assistant;

public abstract interface UrgencyInfo {
	public abstract String getAiid();

	public abstract void setAiid(String aiid);

	public abstract String getContent();

	public abstract void setContent(String content);

	public abstract java.sql.Timestamp getCreatedDate();

	public abstract void setCreatedDate(java.sql.Timestamp createdDate);

	public abstract String getId();

	public abstract void setId(String id);

	public abstract java.sql.Timestamp getLastUpdateDate();

	public abstract void setLastUpdateDate(java.sql.Timestamp lastUpdateDate);

	public abstract int getLevelValue();

	public abstract void setLevelValue(int levelValue);

	public abstract String getPiid();

	public abstract void setPiid(String piid);

	public abstract String getTitle();

	public abstract void setTitle(String title);

	public abstract String getUserId();

	public abstract void setUserId(String userId);

	public abstract String getUserName();

	public abstract void setUserName(String userName);

	public abstract boolean getIsSubmitFlag();

	public abstract void setSubmitFlag(boolean submitFlag);

	/**
	 * The target is null or one of UrgencyTargetType.PROCESS and ACTIVITY, since that class's
	 * private constructor leaves those two as its only constructed instances.
	 */
	public abstract UrgencyTargetType getTargetType();

	public abstract void setTargetType(UrgencyTargetType targetType);

	public abstract String getActivityName();

	public abstract String getProcessName();

	public abstract void setProcessName(String processName);

	public abstract void setActivityName(String activityName);
}
