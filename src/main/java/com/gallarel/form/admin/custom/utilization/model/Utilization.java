package com.gallarel.form.admin.custom.utilization.model;

/**
 * A utilization (usage) list set up in a catalog, mapped by Hibernate (field access).
 * authId lists who may see it: entries "id:kind" separated by ';' (kind 1 user, 2 department, 3 role).
 */
public class Utilization {

	private String id;
	private String name;
	private String catalogId;
	private String authId;
	private Integer isEnable;
	private Integer cOrder;

	public String getName() {
		return name;
	}

	public String getAuthId() {
		return authId;
	}
}
