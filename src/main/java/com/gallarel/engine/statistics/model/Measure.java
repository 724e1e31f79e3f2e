/*
 * Bean describing one measure of a statistics indicator: its variable name, a calculation method
 * code, a result formula, and the format and unit for results. indicatorId links the measure to
 * its parent indicator. No method here evaluates the formula or applies the format, so both stay
 * raw strings. createdDate is set when the object is built, and every other field is null until
 * its setter runs.
 */
package com.gallarel.engine.statistics.model;

import java.util.Date;

public class Measure {
	private String id;// 度量Id
	private String name;//度量名称
	private String variableEnglishName;// 变量名称
	/**
	 * Integer wrapper, so an unset method reads as null rather than 0.
	 */
	private Integer computeWay;// 计算方法
	/**
	 * Held as text only; nothing in this class parses or validates it.
	 */
	private String resultComputeFormula;//度量结果计算公式
	private String resultFormat;//结果格式
	private String resultUnit;//结果单位
	private Date createdDate = new Date();// 创建时间
	private String indicatorId;//父级指标id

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
	
	public Integer getComputeWay() {
		return computeWay;
	}

	/**
	 * @param computeWay
	 *            computeWay要设置的
	 */
	public void setComputeWay(Integer computeWay) {
		this.computeWay = computeWay;
	}
	
	public String getResultComputeFormula() {
		return resultComputeFormula;
	}

	/**
	 * @param resultComputeFormula
	 *            resultComputeFormula要设置的
	 */
	public void setResultComputeFormula(String resultComputeFormula) {
		this.resultComputeFormula = resultComputeFormula;
	}
	
	public String getResultFormat() {
		return resultFormat;
	}

	/**
	 * @param resultFormat
	 *            resultFormat要设置的
	 */
	public void setResultFormat(String resultFormat) {
		this.resultFormat = resultFormat;
	}
	
	public String getResultUnit() {
		return resultUnit;
	}

	/**
	 * @param resultUnit
	 *            resultUnit要设置的
	 */
	public void setResultUnit(String resultUnit) {
		this.resultUnit = resultUnit;
	}
	
	/**
	 * Returns the held Date object itself, so changing it through this getter alters this
	 * measure's stamp.
	 */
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
	
	public String getIndicatorId() {
		return indicatorId;
	}

	/**
	 * @param indicatorId
	 *            indicatorId要设置的
	 */
	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
	}
}
