/*
 * Holds one substitution entry as plain fields with getters and setters: the delegating user, the
 * substitute, the scope and the process and activity it covers, the validity window and a
 * last-modified time. MFSubstituteService takes it in createSubstituteItem and
 * updateSubstituteItem and returns it from getSubstituteItem. It is Serializable, and every field
 * type it holds is Serializable too.
 */
package com.gallarel.api.substitute;

import java.io.Serializable;
import java.sql.Timestamp;

public class SubstituteItem implements Serializable{


	/**
	 * ID
	 */
	private String id;
	/**
	 * 委托人ID
	 */
	private String userId;
	/**
	 * 委托人姓名
	 */
	private String userName;
	/**
	 * 委托类型
	 */
	private SubstituteType substituteType = SubstituteType.NORMAL;
	/**
	 * 委托范围
	 */
	private ScopeType type = ScopeType.FOR_ALL;
	/**
	 * 流程的ID
	 */
	private String pdid;
	/**
	 * 流程的定义名称
	 */
	private String processName;
	/**
	 * 活动的ID
	 */
	private String adid;
	/**
	 * 活动的名称
	 */
	private String activityName;
	/**
	 * 被委托人ID
	 */
	private String substitutorId;
	/**
	 * 被委托人姓名
	 */
	private String substitutorName;
	/**
	 * 委托开始时间
	 */
	private Timestamp validFrom;
	/**
	 * 委托结束时间
	 */
	private Timestamp validTo;
	/**
	 * 最后一次修改时间
	 */
	private Timestamp lastModifiedDate;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Reads and writes the field named type. A new item starts at ScopeType.FOR_ALL, and the
	 * setter stores whatever it is given, null included.
	 */
	public ScopeType getScopeType() {
		return type;
	}
	public void setScopeType(ScopeType type) {
		this.type = type;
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
	public String getSubstitutorId() {
		return substitutorId;
	}
	public void setSubstitutorId(String substitutorId) {
		this.substitutorId = substitutorId;
	}
	/**
	 * The ValidFromDate and ValidToDate accessors are backed by the fields validFrom and validTo.
	 * This class does not enforce any order between the two times.
	 */
	public Timestamp getValidFromDate() {
		return validFrom;
	}
	public void setValidFromDate(Timestamp validFrom) {
		this.validFrom = validFrom;
	}
	public Timestamp getValidToDate() {
		return validTo;
	}
	public void setValidToDate(Timestamp validTo) {
		this.validTo = validTo;
	}
	public String getSubstitutorName() {
		return substitutorName;
	}
	public void setSubstitutorName(String substitutorName) {
		this.substitutorName = substitutorName;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getAdid() {
		return adid;
	}
	public void setAdid(String adid) {
		this.adid = adid;
	}
	public String getPdid() {
		return pdid;
	}
	public void setPdid(String pdid) {
		this.pdid = pdid;
	}
	public Timestamp getLastModifiedDate() {
		return this.lastModifiedDate;
	}
	public void setLastModifiedDate(Timestamp lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	/**
	 * A new item starts as SubstituteType.NORMAL. As with the scope, the setter replaces that
	 * default with whatever value is passed.
	 */
	public SubstituteType getSubstituteType() {
		return substituteType;
	}
	public void setSubstituteType(SubstituteType substituteType) {
		this.substituteType = substituteType;
	}
}
