/*
 * Describes one outgoing transition offered from an activity: its ids, name, target activity ids
 * and how the next owners are chosen. Flags and codes are plain fields read through getters, most
 * of them overriding the interface. routeType and forceType start at 0 and conditionFlag starts at
 * true, while the other booleans start false.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.template.activity.AvailableTransition;

import java.io.Serializable;

public class BasicAvailableTransition implements AvailableTransition,Serializable{
	private String name;
	private String toActDID;
	private String toActTID;
	private String ttid;
	private String tdid;
	private boolean isSelectPotentialOwners;
	private boolean isMultiPotentialOwners;
	private boolean isAssignedToAll;
	private boolean isOriginalExecutor;
	private boolean isMultiSequence;
	@Override
	public boolean isOriginalExecutor() {
		return this.isOriginalExecutor;
	}
	public void setOriginalExecutor(boolean isOriginalExecutor) {
		this.isOriginalExecutor = isOriginalExecutor;
	}
	@Override
	public String getTdid() {
		return this.tdid;
	}
	public void setTdid(String id) {
		this.tdid=id;
	}
	@Override
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name=name;
	}
	@Override
	public String getToActDID() {
		return this.toActDID;
	}
	public void setToActDID(String toActDid) {
		this.toActDID=toActDid;
	}
	@Override
	public String getToActTID() {
		return toActTID;
	}
	public void setToActTID(String toActTid) {
		this.toActTID=toActTid;
	}
	public String getTtid() {
		return ttid;
	}
	public void setTtid(String tid) {
		this.ttid = tid;
	}
	@Override
	public boolean isMultiPotentialOwners() {
		return this.isMultiPotentialOwners;
	}
	public void setMultiPotentialOwners(boolean isMultiPotentialOwners) {
		this.isMultiPotentialOwners = isMultiPotentialOwners;
	}
	@Override
	public boolean isSelectPotentialOwners() {
		return isSelectPotentialOwners;
	}
	public void setSelectPotentialOwners(boolean value) {
		this.isSelectPotentialOwners=value;
	}
	/**
	 * isAssignedToAll and getIsAssignedToAll read the same field, so they always agree.
	 * setAssignedToAll is the only writer.
	 */
	public boolean isAssignedToAll() {
		return this.isAssignedToAll;
	}
	public void setAssignedToAll(boolean flag) {
		this.isAssignedToAll=flag;
	}
	@Override
	public boolean getIsAssignedToAll() {
		return this.isAssignedToAll;
	}
	/**
	 * Int codes returned raw. With no setter call, both read 0.
	 */
	private int routeType=0;
	private int forceType=0;
	@Override
	public int getRouteType() {
		return this.routeType;
	}
	public void setRouteType(int routeType) {
		this.routeType = routeType;
	}
	@Override
	public int getForceType() {
		return this.forceType;
	}
	public void setForceType(int forceType) {
		this.forceType = forceType;
	}
	/**
	 * Starts true, so isConditionFlag reports true until setConditionFlag(false) is called.
	 */
	private boolean conditionFlag=true;
	private String desc;
	@Override
	public boolean isConditionFlag() {
		return this.conditionFlag;
	}
	public void setConditionFlag(boolean conditionFlag) {
		this.conditionFlag = conditionFlag;
	}
	@Override
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	@Override
	public boolean isMultiSequence() {
		return isMultiSequence;
	}
	public void setMultiSequence(boolean isSequence) {
		this.isMultiSequence=isSequence;
	}
}
