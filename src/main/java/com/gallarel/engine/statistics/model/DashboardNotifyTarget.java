package com.gallarel.engine.statistics.model;

/**
 * Who is told when a dashboard timer finds its value out of range: targetType is one of
 * NotifyTargetType (1 user, 2 department, 3 role, 4 role within a department).
 */
public class DashboardNotifyTarget {
	private String targetId;// 通知对象Id
	private String targetName;// 名称
	private int targetType;// 类型
	private String userId;// 用户Id
	private String depId;// 部门Id
	private String roleId;// 角色Id
	private String timerId;// 定时器Id

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDepId() {
		return depId;
	}

	public void setDepId(String depId) {
		this.depId = depId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getTimerId() {
		return timerId;
	}

	public void setTimerId(String timerId) {
		this.timerId = timerId;
	}

}
