package com.gallarel.engine.statistics.model;

import java.util.Date;

/**
 * A variable of an indicator: an English name standing for a field (property) of the statistics
 * table. Type 1 is text, 2 number, 3 date.
 */
public class Variable {
	private String id;// 变量Id
	private String indicatorId;// 所属指标Id
	private String name;// 名称
	private String property;// 字段id
	private Integer type;// 类型
	private String englishName;// 英文名
	private Date createdDate = new Date();// 创建时间

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Integer getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

}
