/*
 * Holds one performer entry: a value string with its participant type, where it comes from, an
 * ATID and a rule, plus the nesting flag. It only stores what callers set and does no checking.
 */
package com.gallarel.template.object.participant;

import java.io.Serializable;

public class Performer implements Serializable {

	private String value;
	private ParticipantType type;
	private FromType fromType;
	private String atid;
	private String rule;
	/**
	 * Stays false until setNestingOrgFlag is called, while the object fields stay null until their
	 * setters run.
	 */
	private boolean isNestingOrg;
	
	public String getValue(){
		return this.value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public ParticipantType getType(){
		return this.type;
	}
	
	public void setType(ParticipantType type){
		this.type = type;
	}
	
	public FromType getFromType(){
		return this.fromType;
	}
	
	public void setFromType(FromType fromType){
		this.fromType = fromType;
	}
	
	public String getATID(){
		return this.atid;
	}
	
	public void setATID(String atid){
		this.atid = atid;
	}
	
	public void setRule(String rule){
		this.rule = rule;
	}
	
	public String getRule(){
		return this.rule;
	}
	
	/**
	 * 设置OrgInfo下的成员是否被Nesting，只在OrgName为*的情况下才会设定
	 * @param b
	 */
	public void setNestingOrgFlag(boolean b){
		this.isNestingOrg = b;
	}
	
	/**
	 * 查看OrgName为*的时候，是否应该把下一级的成员一起Nesting过来
	 * @return
	 */
	public boolean isNestingOrgFlag(){
		return this.isNestingOrg;
	}
}
