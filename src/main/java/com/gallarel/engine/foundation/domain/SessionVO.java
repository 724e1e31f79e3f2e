package com.gallarel.engine.foundation.domain;

import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Session data for one user. getWFUser turns it into a workflow user object.
 */
public class SessionVO implements Serializable {
	private String sessionId;

	private String userId;

	private String orgId;

	private String userName;

	private Timestamp startDate;//启动日期

	private Timestamp expiredDate;//过期日期

	/**
	 * These lists start empty rather than null, but their setters accept null.
	 */
	private List depIds = new ArrayList();
	private List totalDepIds = new ArrayList();

	private List roles = new ArrayList();

	/**
	 * @return Returns the depIds.
	 */
	public List getDepIds() {
		// Returns the held list itself, so changes by the caller show in this session.
		return depIds;
	}
	/**
	 * @return Returns the roles.
	 */
	public List getRoles() {
		return roles;
	}
	/**
	 * @param depIds The depIds to set.
	 */
	public void setDepIds(List depIds) {
		this.depIds = depIds;
	}
	/**
	 * @param roles The roles to set.
	 */
	public void setRoles(List roles) {
		this.roles = roles;
	}
	/**
	 * @return Returns the sessionId.
	 */
	public String getSessionId() {
		return sessionId;
	}
	/**
	 * @return Returns the userId.
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @return Returns the orgId.
	 */
	public String getOrgId() {
		return orgId;
	}
	/**
	 * @return Returns the userName.
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param sessionId The sessionId to set.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Ignores the given value; orgId is left unchanged.
	 */
	public void setOrgId(String orgId) {
	}
	public List getTotalDepIds() {
		return totalDepIds;
	}
	public void setTotalDepIds(List totalDepIds) {
		this.totalDepIds = totalDepIds;
	}

	/**
	 * @param userName The userName to set.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return Returns the expiredDate.
	 */
	public Timestamp getExpiredDate() {
		return expiredDate;
	}

	/**
	 * @return Returns the startDate.
	 */
	public Timestamp getStartDate() {
		return startDate;
	}

	/**
	 * @param expiredDate The expiredDate to set.
	 */
	public void setExpiredDate(Timestamp expiredDate) {
		this.expiredDate = expiredDate;
	}

	/**
	 * @param startDate The startDate to set.
	 */
	public void setStartDate(Timestamp startDate) {
		this.startDate = startDate;
	}

	/**
	 * Builds a new BasicMFUser on every call from the current field values.
	 */
	public MFUser getWFUser() {
		BasicMFUser user = new BasicMFUser();
		user.setUserId(userId);
		user.setUserName(userName);
		user.setDepIds(depIds);
		user.setRoles(roles);
		user.setTotalDepIds(totalDepIds);
		// orgId is always null here, since nothing in this class assigns it.
		user.setOrgId(orgId);
		return user;
	}

}
