/*
 * Declares paged queries for discussion posts and their catalogs. Each query comes in two forms: a
 * Page of records, and a JSON text built from that page with page-number fields appended.
 */
package com.gallarel.client.foundation.mobile.discuss.service;

import com.gallarel.api.util.Page;

public interface DiscussService {

	/**
	 * 查询讨论帖信息
	 */
	public Page  queryDiscuss(String filter, String order,
			int startNum, int pageSize);
	
	/**
	 * 查询讨论帖信息 Json结构的数据
	 */
	public String  queryDiscussJson(String filter, String order,
			int startNum, int pageSize);

	 
	
	/**
	 * 查询讨论帖分类信息
	 */
	public Page queryDiscussCatalogs(String filter, String order,int startNum, int pageSize);
	
	/**
	 * 查询讨论帖分类信息 Json结构的数据
	 */
	public String queryDiscussCatalogsJson(String filter, String order,int startNum, int pageSize);
}
