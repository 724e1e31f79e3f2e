package com.gallarel.engine.statistics.model;

import java.util.Date;
import java.util.LinkedHashSet;

/**
 * One dimension (level) of a statistics diagram and its items. When isRestrainCondition is set, the
 * conditions of each result are handed on to the next level.
 */
public class Dimension {
	private String id;// 维度Id
	private String name;// 名称
	private boolean isRestrainCondition;// 是否约束条件
	private String diagramId;// 所属统计图Id
	private Date createdDate = new Date();// 创建时间
	private LinkedHashSet<DimensionItem> items;// 维度项集合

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

	public boolean getIsRestrainCondition() {
		return isRestrainCondition;
	}

	public void setIsRestrainCondition(boolean isRestrainCondition) {
		this.isRestrainCondition = isRestrainCondition;
	}

	public String getDiagramId() {
		return diagramId;
	}

	public void setDiagramId(String diagramId) {
		this.diagramId = diagramId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public LinkedHashSet<DimensionItem> getItems() {
		return items;
	}

	public void setItems(LinkedHashSet items) {
		this.items = items;
	}

}
