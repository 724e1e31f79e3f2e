package com.gallarel.engine.statistics.model;

import java.util.LinkedHashSet;

/**
 * Statistics diagram: an indicator measured along an ordered set of dimensions. The diagram is
 * redrawn every durationTime seconds when isRefresh is 1.
 */
public class StatisticsDiagram {
	private String id;// 统计图Id
	private String alias;// 英文名
	private String name;// 名称
	private String description;// 描述
	private String indicatorId;// 指标Id
	private int isPublished;// 是否已发布
	private String catalogId;// 所在目录id
	private int isRefresh;// 是否自动刷新 1:是
	private int durationTime;// 刷新间隔
	private LinkedHashSet<Dimension> dimensions;// 维度集合
	private StatisticsIndicator indicator;// 指标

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

	public String getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(String indicatorId) {
		this.indicatorId = indicatorId;
	}

	public void setIsPublished(int isPublished) {
		this.isPublished = isPublished;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public int getIsRefresh() {
		return isRefresh;
	}

	public void setIsRefresh(int isRefresh) {
		this.isRefresh = isRefresh;
	}

	public int getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}

	public LinkedHashSet<Dimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(LinkedHashSet dimensions) {
		this.dimensions = dimensions;
	}

	public StatisticsIndicator getIndicator() {
		return indicator;
	}

	public void setIndicator(StatisticsIndicator indicator) {
		this.indicator = indicator;
	}

	public boolean isRefresh() {
		return isRefresh == 1;
	}

}
