/*
 * Implements that lookup as a parameterized HQL query through the DataService fetched from
 * MFormContext, run inside a Spring-managed transaction.
 */
package com.gallarel.client.foundation.mobile.utilization.service;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.admin.custom.utilization.model.Utilization;
import com.gallarel.form.api.MFormContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UtilizationMobileServiceImpl implements UtilizationMobileService {

	@Override
	public List<Utilization> getAllUtilizationlist(String catalogId,String searchValue){
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hql = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		hql.append("from Utilization where catalogId = ? and isEnable = 1 ");
		params.add(catalogId);
		// A null or whitespace-only searchValue skips the name filter; otherwise the untrimmed
		// value is wrapped as %value% for a substring match, so " ab" keeps its leading space.
		if (searchValue != null && searchValue.toString().trim().length()>0) {
			hql.append("and name like ? ");
			params.add("%"+searchValue+"%");
		}
		hql.append("order by cOrder");
		List<Utilization> dataList = ds.queryList(hql.toString(), params.toArray());
		return dataList;
	}
}
