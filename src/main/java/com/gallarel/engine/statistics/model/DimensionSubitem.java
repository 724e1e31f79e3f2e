/*
 * Bean for one subitem of a dimension item, linked to its parent by dimensionItemId and carrying
 * the condition expressions that define it. createdDate starts at construction time, and
 * conditions stays null until setConditions is called.
 */
package com.gallarel.engine.statistics.model;

import java.util.Date;
import java.util.LinkedHashSet;

public class DimensionSubitem {
	private String id;// 子项ID
	private String name;// 子项名称
	private String dimensionItemId;// 维度项ID
	private Date createdDate = new Date();// 创建时间
	/**
	 * Keeps the expressions in insertion order; Expression does not override equals or hashCode,
	 * so membership is decided by object identity.
	 */
	private LinkedHashSet<Expression> conditions;//表达式集合
	
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            id要设置的
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            name要设置的
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDimensionItemId() {
		return dimensionItemId;
	}

	/**
	 * @param dimensionItemId
	 *            dimensionItemId要设置的
	 */
	public void setDimensionItemId(String dimensionItemId) {
		this.dimensionItemId = dimensionItemId;
	}
	
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * @param createdDate
	 *            createdDate要设置的
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	
	public LinkedHashSet<Expression> getConditions() {
		return conditions;
	}

	/**
	 * @param conditions
	 *            conditions要设置的
	 */
	public void setConditions(LinkedHashSet<Expression> conditions) {
		this.conditions = conditions;
	}
}
