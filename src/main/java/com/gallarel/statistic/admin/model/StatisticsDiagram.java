package com.gallarel.statistic.admin.model;

/**
 * A statistics diagram offered to the users, mapped by Hibernate (field access).
 * authId lists who may see it: entries "id:kind" separated by ';' (kind 1 user, 2 department, 3 role).
 */
public class StatisticsDiagram {

	private String id;
	private String name;
	private String authId;
	private Integer isEnable;

	public String getName() {
		return name;
	}

	public String getAuthId() {
		return authId;
	}
}
