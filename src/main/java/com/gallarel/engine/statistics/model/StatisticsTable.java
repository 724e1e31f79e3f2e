package com.gallarel.engine.statistics.model;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

/**
 * A table (or view) the statistics read from: its resource, alias, fixed conditions and its
 * fields keyed by field id.
 */
public class StatisticsTable {
	private String id;// 统计表Id
	private String name;// 名称
	private String alias;// 别名
	private String resource;// 表名或SQL
	private int fromType;// 来源类型
	private int entityType;// 实体类型
	private String conditions;// 固定条件
	private String desc;// 描述
	private String creator;// 创建人
	private String creatorName;// 创建人姓名
	private Timestamp createdDate;// 创建时间
	private Timestamp lastDate;// 最近修改时间
	private int isValid;// 是否有效 1:是
	private LinkedHashMap fieldMap;// 字段id到StatisticsField

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public int getEntityType() {
		return entityType;
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setCreatedDate(Timestamp createdDate) {
		this.createdDate = createdDate;
	}

	public Timestamp getLastDate() {
		return lastDate;
	}

	public void setLastDate(Timestamp lastDate) {
		this.lastDate = lastDate;
	}

	public int getIsValid() {
		return isValid;
	}

	public void setIsValid(int isValid) {
		this.isValid = isValid;
	}

	public LinkedHashMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(LinkedHashMap fieldMap) {
		this.fieldMap = fieldMap;
	}

}
