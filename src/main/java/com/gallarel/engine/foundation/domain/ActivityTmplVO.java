/*
 * Holds one activity definition from a process template as a serializable value: identity, name
 * and process, diagram position and size, kind codes, scheduling data and a set of permission
 * flags. Activity, implementation and route kinds are stored as int codes and converted to API
 * types in their getters, while split type stays a raw int. Only setAdid validates its input;
 * every other setter stores the value as given, and booleans that are never set stay false.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.ImplementationType;
import com.gallarel.api.template.activity.RouteType;
import com.gallarel.template.object.resource.DurationUnitType;

import java.io.Serializable;
import java.util.Map;

public class ActivityTmplVO implements ActivityTemplate,Serializable{
	private String adid;
	private String name;
	private String atid;
	private String ptid;
	private String processName;
	private String description;
	private int xpos;
	private int ypos;
	private int height;
	private int width;
	/**
	 * Int codes. getActivityType, getImplementationType and getRouteType map them through
	 * valueToType on every read.
	 */
	private int activityType;
	private int implementationType;
	private int routeType;
	private String icon;
	/**
	 * Kept as a raw int with no mapping to an API type.
	 */
	private int splitType;
	private int priority;
	private boolean isSetPotentialOwnersByUser;
	private boolean isMultiPotentialOwners;
	/**
	 * An object reference, so it is null until setDurationUnitType runs.
	 */
	private DurationUnitType unitType;
	private String calendarId;
	private String authItemId;
	/**
	 * The map is kept by reference and stays null until setUserDefinedExValueMap is called. No
	 * entries are copied.
	 */
	private Map userDefinedExValues;
	/**
	 * Permission flags for the activity. Each has a plain is/set pair and defaults to false.
	 */
	private boolean isKeepTasks;
	private boolean isSubstituteEnable;
	private boolean isTransferEnable;
	private boolean isJumpEnable;
	private boolean isAssistEnable;
	private boolean isViewEnable;
	private boolean isWithdrawEnable;
	private boolean isGobackEnable;
	
	public String getAdid() {
		return adid;
	}
	/**
	 * Rejects null with IllegalArgumentException before assigning, so adid keeps its previous
	 * value on failure. An empty string is accepted.
	 */
	public void setAdid(String id) {
		if(id==null){
			throw new IllegalArgumentException("ID cannot be null");
		}
		this.adid = id;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String name) {
		this.processName = name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Coordinates and size are stored and returned as given, with no range check, so negative
	 * values pass through.
	 */
	public int getXPOS() {
		return this.xpos;
	}
	public int getYPOS() {
		return this.ypos;
	}
	public int getHeight() {
		return this.height;
	}
	public int getWidth() {
		return this.width;
	}
	public void setXPOS(int xpos) {
		this.xpos=xpos;
	}
	public void setYPOS(int ypos) {
		this.ypos=ypos;
	}
	public void setHeight(int height) {
		this.height=height;
	}
	public void setWidth(int width) {
		this.width=width;
	}
	public String getIcon() {
		return this.icon;
	}
	public void setIcon(String icon) {
		this.icon=icon;
	}
	/**
	 * Returns the name itself, which is null if setName was never called.
	 */
	@Override
	public String toString() {
		return this.name;
	}
	public ActivityType getActivityType() {
		return ActivityType.valueToType(this.activityType);
	}
	public ImplementationType getImplementationType() {
		return ImplementationType.valueToType(this.implementationType);
	}
	public void setImplementationType(int type) {
		this.implementationType=type;
	}
	public RouteType getRouteType() {
		return RouteType.valueToType(this.routeType);
	}
	public void setRouteType(int type) {
		this.routeType=type;
	}
	public void setActivityType(int type) {
		this.activityType=type;
	}
	public int getSplitType() {
		return this.splitType;
	}
	public void setSplitType(int type) {
		this.splitType=type;
	}
	public String getAtid() {
		return atid;
	}
	public void setAtid(String tid) {
		this.atid = tid;
	}
	public String getPtid() {
		return ptid;
	}
	public void setPtid(String tid) {
		this.ptid = tid;
	}
	/**
	 * Returns the stored map reference, so callers that change it change this template.
	 */
	public Map getUserDefinedExValueMap() {
		return this.userDefinedExValues;
	}
	public void setUserDefinedExValueMap(Map values) {
		this.userDefinedExValues=values;
	}
	public int getPriority(){
		return this.priority;
	}
	public void setPriority(int priority){
		this.priority=priority;
	}
	/**
	 * isMultiPotentialOwners and getIsMultiPotentialOwners read the same field, so either name
	 * gives the same value.
	 */
	public boolean isMultiPotentialOwners() {
		return this.isMultiPotentialOwners;
	}
	public boolean getIsMultiPotentialOwners() {
		return this.isMultiPotentialOwners;
	}
	public void setMultiPotentialOwners(boolean isMultiPotentialOwners) {
		this.isMultiPotentialOwners = isMultiPotentialOwners;
	}
	/**
	 * isSetPotentialOwnersByUser and getIsSetPotentialOwnersByUser both read the same field.
	 */
	public boolean isSetPotentialOwnersByUser() {
		return isSetPotentialOwnersByUser;
	}
	public boolean getIsSetPotentialOwnersByUser() {
		return this.isSetPotentialOwnersByUser;
	}
	public void setSetPotentialOwnersByUser(boolean isSetPotentialOwnersByUser) {
		this.isSetPotentialOwnersByUser = isSetPotentialOwnersByUser;
	}
	public String getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public DurationUnitType getDurationUnitType() {
		return this.unitType;
	}
	public void setDurationUnitType(DurationUnitType unitType) {
		this.unitType=unitType;
	}
	public boolean isAssistEnable() {
		return isAssistEnable;
	}
	public void setAssistEnable(boolean isAssistEnable) {
		this.isAssistEnable = isAssistEnable;
	}
	public boolean isGobackEnable() {
		return isGobackEnable;
	}
	public void setGobackEnable(boolean isGobackEnable) {
		this.isGobackEnable = isGobackEnable;
	}
	public boolean isJumpEnable() {
		return isJumpEnable;
	}
	public void setJumpEnable(boolean isJumpEnable) {
		this.isJumpEnable = isJumpEnable;
	}
	public boolean isKeepTasks() {
		return isKeepTasks;
	}
	public void setKeepTasks(boolean isKeepTasks) {
		this.isKeepTasks = isKeepTasks;
	}
	public boolean isSubstituteEnable() {
		return isSubstituteEnable;
	}
	public void setSubstituteEnable(boolean isSubstituteEnable) {
		this.isSubstituteEnable = isSubstituteEnable;
	}
	public boolean isTransferEnable() {
		return isTransferEnable;
	}
	public void setTransferEnable(boolean isTransferEnable) {
		this.isTransferEnable = isTransferEnable;
	}
	public boolean isViewEnable() {
		return isViewEnable;
	}
	public void setViewEnable(boolean isViewEnable) {
		this.isViewEnable = isViewEnable;
	}
	public boolean isWithdrawEnable() {
		return isWithdrawEnable;
	}
	public void setWithdrawEnable(boolean isWithdrawEnable) {
		this.isWithdrawEnable = isWithdrawEnable;
	}
	public String getAuthItemId() {
		return this.authItemId;
	}
	public void setAuthItemId(String authItemId) {
		this.authItemId = authItemId;
	}
}
