package com.gallarel.api.instance.assistant;

/**
 * Writable comment record in which every property has a setter, unlike the read-only MessageInfo.
 */
public abstract interface CommentInfo {
	public abstract String getActivityName();

	public abstract void setActivityName(String paramString);

	public abstract String getAdid();

	public abstract void setAdid(String paramString);

	public abstract String getAiid();

	public abstract void setAiid(String paramString);

	public abstract String getSubject();

	public abstract void setSubject(String paramString);

	public abstract String getContent();

	public abstract void setContent(String paramString);

	public abstract String getId();

	public abstract void setId(String paramString);

	public abstract java.sql.Timestamp getCreatedDate();

	public abstract void setCreatedDate(java.sql.Timestamp paramTimestamp);

	/**
	 * The getter is getIsSubmitFlag but the setter is setSubmitFlag, so JavaBeans introspection
	 * sees two properties, isSubmitFlag and submitFlag, not one read-write pair.
	 */
	public abstract boolean getIsSubmitFlag();

	public abstract void setSubmitFlag(boolean paramBoolean);

	public abstract java.sql.Timestamp getLastUpdateDate();

	public abstract void setLastUpdateDate(java.sql.Timestamp paramTimestamp);

	public abstract String getPiid();

	public abstract void setPiid(String paramString);

	public abstract String getTaskId();

	public abstract void setTaskId(String paramString);

	public abstract String getUserId();

	public abstract void setUserId(String paramString);

	public abstract String getUserName();

	public abstract void setUserName(String paramString);
}
