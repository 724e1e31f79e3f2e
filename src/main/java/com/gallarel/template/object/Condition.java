/*
 * Contract for a condition that holds a ConditionType and a string value, both readable and
 * replaceable through setters.
 */
package com.gallarel.template.object;

import com.gallarel.template.object.ace.ConditionType;

/**
 * 
 * <p>功能描述：Condition接口</p>	
 * <p>参数描述：无</p>
 */
public interface Condition {

	public ConditionType getType() ;
	public void setType(ConditionType type) ;
	
	public String getValue();
	public void setValue(String value) ;
	
}
