package com.gallarel.engine.statistics;

import com.gallarel.engine.statistics.model.Expression;
import java.util.Set;

/**
 * One computed value of a statistics diagram: its series (measure), its category (dimension item),
 * the result as text and as number, and the conditions that lead to the next dimension level.
 */
public class StatisticsResultModel {
	private String series;// 系列
	private String category;// 分类
	private String result;// 结果
	private Double resultSum;// 数值结果
	private Set<Expression> conditions;// 下一层的条件

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Double getResultSum() {
		return resultSum;
	}

	public void setResultSum(Double resultSum) {
		this.resultSum = resultSum;
	}

	public Set<Expression> getConditions() {
		return conditions;
	}

	public void setConditions(Set<Expression> conditions) {
		this.conditions = conditions;
	}

}
