/*
 * Plain bean for one item of a statistics dimension, linked to its dimension by dimensionId and
 * holding its subitems in insertion order. Reference fields start as null, with two exceptions.
 * createdDate is set to the construction time. dataType is a primitive and starts at 0. Setters
 * store the given references directly and getters return them, so a set or date obtained from a
 * getter is the same object the item holds.
 */
package com.gallarel.engine.statistics.model;

import java.util.Date;
import java.util.LinkedHashSet;

public class DimensionItem {
	private String id;// 维度项Id
	private String dimensionId;//所属维度Id
	private String name;// 维度名称
	/**
	 * Boolean wrapper, so getIsStatisticsItem can return null, and unboxing that null in a
	 * condition throws NullPointerException.
	 */
	private Boolean isStatisticsItem;// 是否是统计项
	private String variableEnglishName;// 变量名称
	private String keyWordValues;//  关键字的值序列
	private String keyWordValuesSql;// 关键字的值序列
	private Double numberInterval;
	private Integer dateInterval;
	private Integer dayCount;
	/**
	 * Stamped when the object is created; a stored creation time has to be put back through
	 * setCreatedDate.
	 */
	private Date createdDate = new Date();// 创建时间
    /**
     * Null until setSubitems is called. DimensionSubitem does not override equals or hashCode, so
     * the set keeps two subitems with identical fields as separate entries and drops only the very
     * same object added twice.
     */
    private LinkedHashSet<DimensionSubitem> subitems;//子项集合
    /**
     * Primitive, so an item whose type was never set reports 0 rather than null.
     */
    private int dataType;//类型
	private Integer setupMode; // 设置方式
	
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
	
	public Boolean getIsStatisticsItem() {
		return isStatisticsItem;
	}

	/**
	 * @param isStatisticsItem
	 *            isStatisticsItem要设置的
	 */
	public void setIsStatisticsItem(Boolean isStatisticsItem) {
		this.isStatisticsItem = isStatisticsItem;
	}
	
	public String getVariableEnglishName() {
		return variableEnglishName;
	}

	/**
	 * @param variableEnglishName
	 *            variableEnglishName要设置的
	 */
	public void setVariableEnglishName(String variableEnglishName) {
		this.variableEnglishName = variableEnglishName;
	}
	
	public String getKeyWordValues() {
		return keyWordValues;
	}

	/**
	 * @param keyWordValues
	 *            keyWordValues要设置的
	 */
	public void setKeyWordValues(String keyWordValues) {
		this.keyWordValues = keyWordValues;
	}
	
	public String getKeyWordValuesSql() {
		return keyWordValuesSql;
	}

	/**
	 * @param keyWordValuesSql
	 *            keyWordValuesSql要设置的
	 */
	public void setKeyWordValuesSql(String keyWordValuesSql) {
		this.keyWordValuesSql = keyWordValuesSql;
	}

	public Double getNumberInterval() {
		return numberInterval;
	}

	/**
	 * @param numberInterval
	 *            numberInterval要设置的
	 */
	public void setNumberInterval(Double numberInterval) {
		this.numberInterval = numberInterval;
	}

	public Integer getDateInterval() {
		return dateInterval;
	}

	/**
	 * @param dateInterval
	 *            dateInterval要设置的
	 */
	public void setDateInterval(Integer dateInterval) {
		this.dateInterval = dateInterval;
	}
	
	public Integer getDayCount() {
		return dayCount;
	}

	/**
	 * @param dayCount
	 *            dayCount要设置的
	 */
	public void setDayCount(Integer dayCount) {
		this.dayCount = dayCount;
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
	
	/**
	 * Returns the held set itself; adding to or removing from it changes this item's subitems
	 * directly.
	 */
	public LinkedHashSet<DimensionSubitem> getSubitems() {
		return subitems;
	}

	/**
	 * @param subitems
	 *            subitems要设置的
	 */
	public void setSubitems(LinkedHashSet<DimensionSubitem> subitems) {
		this.subitems = subitems;
	}
	
	public Integer getSetupMode() {
		return setupMode;
	}

	/**
	 * @param setupMode
	 *            setupMode要设置的
	 */
	public void setSetupMode(Integer setupMode) {
		this.setupMode = setupMode;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(String dimensionId) {
		this.dimensionId = dimensionId;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
