package com.gallarel.api.statistic;

import java.io.Serializable;

/**
 * One charted item of a statistic: its name, its value as text and the unit the value is given in.
 */
public class StatisticItem implements Serializable {
	private String name;// 统计项名称
	private String value;// 统计值
	private String unit;// 单位

	public StatisticItem(String name, String value, String unit) {
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
