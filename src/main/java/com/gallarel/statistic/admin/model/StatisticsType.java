package com.gallarel.statistic.admin.model;

/**
 * The link of a statistics diagram (mBizId) to a catalog template, in the catalog's order (typeIndex);
 * mapped by Hibernate (field access).
 */
public class StatisticsType {

	private String id;
	private String mBizId;
	private String templateId;
	private Integer typeIndex;

	public String getmBizId() {
		return mBizId;
	}
}
