package com.gallarel.form.admin.custom.queryset.model;

/**
 * A data query set up in a catalog, mapped by Hibernate (field access).
 * authId lists who may see it: entries "id:kind" separated by ';' (kind 1 user, 2 department, 3 role).
 */
public class QuerySetInfo {

	private String id;
	private String queryName;
	private String catalogId;
	private String authId;
	private Integer isEnable;
	private Integer corder;

	public String getQueryName() {
		return queryName;
	}

	public String getAuthId() {
		return authId;
	}
}
