/*
 * Returns the enabled QuerySetInfo rows of one catalog, ordered by corder and optionally filtered
 * by name, through an HQL string built by concatenation.
 */
package com.gallarel.client.foundation.mobile.query.service;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.admin.custom.queryset.model.QuerySetInfo;
import com.gallarel.form.api.MFormContext;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class QueryMobileServiceImpl implements QueryMobileService {

	@Override
	public List<QuerySetInfo> getAllQuerylist(String catalogId, String searchValue) {
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hql = new StringBuffer();
		// 查询启用的查询视图
		hql.append("from QuerySetInfo where catalogId = '" + catalogId + "' and isEnable = 1 ");
		// Whitespace-only input adds no filter. Otherwise backslashes and single quotes are
		// doubled, so O'Neil becomes like '%O''Neil%'.
		if(searchValue != null && searchValue.toString().trim().length() > 0){
			// 转义单引号，防止注入
			hql.append("and queryName like '%" + searchValue.replace("\\", "\\\\").replace("'", "''") + "%' ");
		}
		hql.append("order by corder");
		List<QuerySetInfo> dataList = ds.queryList(hql.toString(), null);

		return dataList;
	}
	
}
