/*
 * Base for participants that adds a participant type and a nesting flag to the id and name kept by
 * the superclass.
 */
package com.gallarel.template.object.participant;

import com.gallarel.template.object.AbstractWFElement;

import java.io.Serializable;

public abstract class AbstractParticipant extends AbstractWFElement implements Participant,Serializable {

	private ParticipantType participantType;
	/**
	 * Stays false until setNestingOrgFlag is called.
	 */
	private boolean isNestingOrg;
	
	public AbstractParticipant(String id,String name,ParticipantType type) {
		 super(id,name);
		 this.participantType = type;		
	}
	
	/**
	 * 返回参与者的类型
	 * @return 参与者类型
	 */
	public ParticipantType getParticipantType(){
	 return this.participantType;
	}

	public void setParticipantType(ParticipantType type){
	 this.participantType = type;
	}
	
	
	/**
	 * Shows the bare id when the name is null or blank, else the id with the name in brackets,
	 * e.g. id r1 with name Manager gives r1(Manager).
	 */
	public String toString(){
		if(super.getName() == null || super.getName().trim().length() <= 0 )
			return super.getId();
		else
			return super.getId() + "("+super.getName()+")";
	}
	
	/**
	 * 设置Org下的成员是否被Nesting，只在OrgName为*的情况下才会设定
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
