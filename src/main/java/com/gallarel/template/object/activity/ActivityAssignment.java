/*
 * A mutable serializable record that ties one assignment setting to a component through
 * componentId, with only getters and setters and no validation or logic of its own. The role and
 * department choices each have a selection flag, a ValueFromType and a string value, and a
 * Condition can be attached. The fields are package-private, so code in the same package can read
 * or write them without going through the accessors.
 */
package com.gallarel.template.object.activity;

import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;

import java.io.Serializable;

/**
 * @goal<br>
 *       Component and Task assignment object<br>
 */

public class ActivityAssignment implements Serializable {

    /**
     * The name of the assignment record
     * */
    String name;

    /**
     * The flag of the assignment record<br>
     * */
    boolean isInclude = true;

    /**
     * Assignment task type<br>
     * */
    AssignTaskType assignWorkerType = AssignTaskType.PROCESSSTARTER;

    /**
     * The node ID of the component this assignment belongs to<br>
     * */
    String componentId;

    /**
     * The assignment value of the node<br>
     * */
    String actAssignValue;

    String actAssignId;

    boolean isSelectRole;

    /**
     * Defaults to the shared ValueFromType.STATIC constant, whose code has no setter, so every new
     * record can point at the same object. Compare it by getValue, because
     * ValueFromType.stringToType returns different instances with the same codes.
     */
    ValueFromType roleFromType = ValueFromType.STATIC;

    String roleValue;

    boolean isSelectDep;

    ValueFromType depFromType = ValueFromType.STATIC;

    String depValue;

    /**
     * Starts true, like isInclude, so a new record reports isIncludeSubDep() as true until
     * setIncludeSubDep(false) is called.
     */
    boolean includeSubDep = true;

    /**
     * Stays null until setCondition is called.
     */
    Condition condition;

    public ActivityAssignment() {

    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Under JavaBeans naming, this accessor pair exposes the property as "include" rather than
     * "isInclude"; the same applies to selectRole and selectDep.
     */
    public boolean isInclude() {
        return isInclude;
    }

    public void setInclude(boolean isInclude) {
        this.isInclude = isInclude;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String value) {
        this.componentId = value;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition value) {
        this.condition = value;
    }
    public String getActAssignValue() {
        return actAssignValue;
    }

    public void setActAssignValue(String actAssignValue) {
        this.actAssignValue = actAssignValue;
    }

    public AssignTaskType getAssignWorkerType() {
        return assignWorkerType;
    }

    public void setAssignWorkerType(AssignTaskType assignWorkerType) {
        this.assignWorkerType = assignWorkerType;
    }

    public boolean isSelectDep() {
        return isSelectDep;
    }

    public void setSelectDep(boolean isSelectDep) {
        this.isSelectDep = isSelectDep;
    }

    public boolean isSelectRole() {
        return isSelectRole;
    }

    public void setSelectRole(boolean isSelectRole) {
        this.isSelectRole = isSelectRole;
    }

    public ValueFromType getDepFromType() {
        return depFromType;
    }

    public void setDepFromType(ValueFromType depFromType) {
        this.depFromType = depFromType;
    }

    public String getDepValue() {
        return depValue;
    }

    public void setDepValue(String depValue) {
        this.depValue = depValue;
    }

    public ValueFromType getRoleFromType() {
        return roleFromType;
    }

    public void setRoleFromType(ValueFromType roleFromType) {
        this.roleFromType = roleFromType;
    }

    public String getRoleValue() {
        return roleValue;
    }

    public void setRoleValue(String roleValue) {
        this.roleValue = roleValue;
    }

    public String getActAssignId() {
        return actAssignId;
    }

    public void setActAssignId(String actAssignId) {
        this.actAssignId = actAssignId;
    }

    public boolean isIncludeSubDep() {
        return includeSubDep;
    }

    public void setIncludeSubDep(boolean includeSubDep) {
        this.includeSubDep = includeSubDep;
    }
}
