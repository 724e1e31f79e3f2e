/*
 * Mutable holder for one activity's settings: string ids and names, an x/y position with height
 * and width, several int type codes, two owner-related flags, a duration unit code and a calendar
 * id. It has no logic beyond getters and setters, so nothing is validated or defaulted. Unset
 * strings stay null, ints stay 0 and flags stay false.
 */
package com.gallarel.api.ws.domain;

public class ActivityTmplWO {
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
	 * Type codes are kept as raw ints with no range check, so callers must agree on what each
	 * value means.
	 */
	private int activityType;
	private int implementationType;
	private int routeType;
	private String icon;
	private int splitType;
	private int priority;
	private boolean isSetPotentialOwnersByUser;
	private boolean isMultiPotentialOwners;
	private int durationUnitType;
	private String calendarId;
	
	public String getAdid() {
		return adid;
	}
	public void setAdid(String adid) {
		this.adid = adid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAtid() {
		return atid;
	}
	public void setAtid(String atid) {
		this.atid = atid;
	}
	public String getPtid() {
		return ptid;
	}
	public void setPtid(String ptid) {
		this.ptid = ptid;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * JavaBeans introspection names this property XPOS, not xpos, because the first two letters
	 * after "get" are upper case. Serializers that go through bean properties will therefore use
	 * XPOS as the key, and getYPOS works the same way.
	 */
	public int getXPOS() {
		return xpos;
	}
	public int getYPOS() {
		return ypos;
	}
	public void setXPOS(int xpos) {
		this.xpos = xpos;
	}
	public void setYPOS(int ypos) {
		this.ypos = ypos;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getActivityType() {
		return activityType;
	}
	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}
	public int getImplementationType() {
		return implementationType;
	}
	public void setImplementationType(int implementationType) {
		this.implementationType = implementationType;
	}
	public int getRouteType() {
		return routeType;
	}
	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getSplitType() {
		return splitType;
	}
	public void setSplitType(int splitType) {
		this.splitType = splitType;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	/**
	 * The is-getter and the setter below form the bean property setPotentialOwnersByUser.
	 * getIsSetPotentialOwnersByUser adds a read-only property, isSetPotentialOwnersByUser, and
	 * both getters read the same field.
	 */
	public boolean isSetPotentialOwnersByUser() {
		return isSetPotentialOwnersByUser;
	}
	public boolean getIsSetPotentialOwnersByUser() {
		return isSetPotentialOwnersByUser;
	}
	public void setSetPotentialOwnersByUser(boolean isSetPotentialOwnersByUser) {
		this.isSetPotentialOwnersByUser = isSetPotentialOwnersByUser;
	}
	/**
	 * This uses the same pairing: the is-getter and setter give the property multiPotentialOwners,
	 * plus a read-only isMultiPotentialOwners.
	 */
	public boolean isMultiPotentialOwners() {
		return isMultiPotentialOwners;
	}
	public boolean getIsMultiPotentialOwners() {
		return isMultiPotentialOwners;
	}
	public void setMultiPotentialOwners(boolean isMultiPotentialOwners) {
		this.isMultiPotentialOwners = isMultiPotentialOwners;
	}
	public String getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public int getDurationUnitType() {
		return durationUnitType;
	}
	public void setDurationUnitType(int durationUnitType) {
		this.durationUnitType = durationUnitType;
	}
	

}
