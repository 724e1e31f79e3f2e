/*
 * Contract for workflow participants: beyond the element contract it exposes the participant type
 * and a flag for pulling nested org members along.
 */
package com.gallarel.template.object.participant;

import com.gallarel.template.object.WFElement;

import java.io.Serializable;

public interface Participant extends WFElement,Serializable{

	/**
	 * 返回参与者的类型
	 * @return 参与者类型
	 */
	ParticipantType getParticipantType();

	/**
	 * 设置OrgInfo下的成员是否被Nesting，只在OrgName为*的情况下才会设定
	 * @param b
	 */
	void setNestingOrgFlag(boolean b);

	/**
	 * 查看OrgName为*的时候，是否应该把下一级的成员一起Nesting过来
	 * @return
	 */
	boolean isNestingOrgFlag();
	

}
