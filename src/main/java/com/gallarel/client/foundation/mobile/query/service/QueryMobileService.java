package com.gallarel.client.foundation.mobile.query.service;

import com.gallarel.form.admin.custom.queryset.model.QuerySetInfo;

import java.util.List;

public interface QueryMobileService {
	
	/**
	 * 查询查看列表
	 * @param catalogId 目录ID
	 * @param searchValue  查询参数
	 * @return
	 */
	public List<QuerySetInfo> getAllQuerylist(String catalogId,String searchValue);
	
}
