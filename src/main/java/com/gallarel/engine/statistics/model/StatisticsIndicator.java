package com.gallarel.engine.statistics.model;

import java.sql.Timestamp;
import java.util.LinkedHashSet;

/**
 * Statistics indicator: the measures computed over one statistics table, the variables naming its
 * fields, its static conditions and the ids of the variables offered as dynamic conditions.
 */
public class StatisticsIndicator {
	private String id;// 指标Id
	private String alias;// 英文名
	private String name;// 名称
	private String description;// 描述
	private String catalogId;// 所在目录id
	private String tableId;// 统计表id
	private Timestamp lastModifiedDate;// 最近修改时间
	private LinkedHashSet<Measure> measures;// 度量集合
	private LinkedHashSet<Variable> variables;// 变量集合
	private LinkedHashSet<Expression> conditions;// 静态条件
	private LinkedHashSet dynamicCondition;// 动态条件的变量id
	private StatisticsTable table;// 统计表

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public void setLastModifiedDate(Timestamp lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public LinkedHashSet<Measure> getMeasures() {
		return measures;
	}

	public void setMeasures(LinkedHashSet measures) {
		this.measures = measures;
	}

	public LinkedHashSet<Variable> getVariables() {
		return variables;
	}

	public void setVariables(LinkedHashSet variables) {
		this.variables = variables;
	}

	public LinkedHashSet<Expression> getConditions() {
		return conditions;
	}

	public void setConditions(LinkedHashSet conditions) {
		this.conditions = conditions;
	}

	public void setDynamicCondition(LinkedHashSet dynamicCondition) {
		this.dynamicCondition = dynamicCondition;
	}

	public StatisticsTable getTable() {
		return table;
	}

	public void setTable(StatisticsTable table) {
		this.table = table;
	}

}
