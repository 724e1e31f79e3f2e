package com.gallarel.engine.statistics.model;

import java.util.Date;

/**
 * Links a static condition expression to its indicator; createDate orders the expressions.
 */
public class StatsStaticConditions {
	private String indicatorId;// 指标Id
	private String expressionId;// 表达式Id
	private Date createDate = new Date();// 创建时间

	public String getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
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
