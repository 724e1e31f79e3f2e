/*
 * Serializable bean for one task row on the monitor. Owner, user, department and role are each
 * kept as a separate id and name pair, set independently, so a name is never looked up from its id
 * here. Fields are set and read without checks.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A task of an activity instance as the monitor shows it: owner, user, department,
 * role, dates and status.
 */
public class TaskViewVO implements Serializable {

    /**
     * actInsId ties the task to its activity instance; it is stored as given and not checked.
     */
    private String actInsId;
    private String taskName;
    /**
     * ownerId and userId are separate fields, so they can hold different values for the same task.
     */
    private String ownerId;
    private String ownerName;
    private String userId;
    private String userName;
    private String depId;
    private String depName;
    private String roleId;
    private String roleName;
    /**
     * The Timestamp setters keep the object passed in, so changing it afterwards changes what the
     * getter returns.
     */
    private Timestamp receiveTime;
    private Timestamp completedTime;
    /**
     * status and type are null until set.
     */
    private TaskStatus status;
    private TaskType type;
    /**
     * goBack is false until set.
     */
    private boolean goBack;
    /**
     * busStatus is a free string kept apart from status; neither is derived from the other.
     */
    private String busStatus;

    public String getActInsId() {
        return actInsId;
    }

    public void setActInsId(String actInsId) {
        this.actInsId = actInsId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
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

    public String getDepId() {
        return depId;
    }

    public void setDepId(String depId) {
        this.depId = depId;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Timestamp getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Timestamp receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Timestamp getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Timestamp completedTime) {
        this.completedTime = completedTime;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    public boolean isGoBack() {
        return goBack;
    }

    public void setGoBack(boolean goBack) {
        this.goBack = goBack;
    }

    public String getBusStatus() {
        return busStatus;
    }

    /**
     * Stores the value as given, null included.
     */
    public void setBusStatus(String busStatus) {
        this.busStatus = busStatus;
    }

}
