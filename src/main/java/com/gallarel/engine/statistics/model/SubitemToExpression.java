/*
 * Serializable bean that pairs one subitem id with one expression id and records a creation date,
 * holding only these three values behind plain getters and setters.
 */
package com.gallarel.engine.statistics.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 图表->子指标表达式映射关系
 * 
 * 
 */
public class SubitemToExpression implements Serializable{
	private String subitemId;
	private String expressionId;
	private Date createDate;
	public String getSubitemId() {
		return subitemId;
	}
	public void setSubitemId(String subitemId) {
		this.subitemId = subitemId;
	}
	public String getExpressionId() {
		return expressionId;
	}
	public void setExpressionId(String expressionId) {
		this.expressionId = expressionId;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	 
 
 

}
