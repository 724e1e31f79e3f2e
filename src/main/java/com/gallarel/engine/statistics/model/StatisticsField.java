package com.gallarel.engine.statistics.model;

/**
 * One field of a statistics table; type 0 means the column is text and is converted when compared.
 */
public class StatisticsField {
	private String id;// 字段Id
	private String name;// 名称
	private String alias;// 别名
	private String field;// 列名
	private int type;// 类型
	private String tableId;// 统计表id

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

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

}
