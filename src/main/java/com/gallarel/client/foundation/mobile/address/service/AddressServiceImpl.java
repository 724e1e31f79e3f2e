/*
 * Runs paged HQL queries over the address list through the platform DataService and renders each
 * page as a JSON fragment. queryAddressJson calls queryAddress, serialises every non-null row with
 * convertAddressToJson, and then appends the page counters.
 */
package com.gallarel.client.foundation.mobile.address.service;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AddressServiceImpl implements AddressService {
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	@Override
	public Page queryAddress(String filter, String order, int startNum,
			int pageSize) {
		
		// DataService is looked up from the form context on every call rather than injected.
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hql = new StringBuffer();
		hql.append("from foundation.org.addressList o ");
		// The filter is appended verbatim after WHERE, so it must already be a valid, escaped HQL
		// condition; a null or blank filter queries every row.
		if(filter != null && filter.trim().length() > 0){
			hql.append(" WHERE ");
			hql.append(filter);
		}
	
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);

		return result;
	}

	@Override
	public String queryAddressJson(String filter, String order, int startNum,
			int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		
		Page page = this.queryAddress(filter, order, startNum, pageSize);
		List dataList = page.getDataList();
		if(dataList != null){
			Iterator it = dataList.iterator();
			while(it.hasNext()){
				DataObject address = (DataObject)it.next();
				if(address != null){
					// A length above 1 means a row already follows the opening bracket, so commas
					// fall only between rows and skipped null rows leave none behind.
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(convertAddressToJson(address));
				}
			}
		}
		// The counters sit outside the array, giving a fragment like [{...}], "totalPageNum":2,
		// "curPageNum":1 that the caller wraps in braces.
		result.append("], \"totalPageNum\":" + page.getTotalPageNumber() + ", \"curPageNum\":" + page.getCurrentPageNumber());
		return result.toString();
	}
	
	/**
	 * Maps userId to mBizId and userName to name, and escapes each value; only depName is replaced
	 * by an empty string when null.
	 */
	private String convertAddressToJson(DataObject address) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"mBizId\":\"").append(CommonUtil.escapeJson(address.getString("userId"))).append("\"");
		result.append(",\"name\":\"").append(CommonUtil.escapeJson(address.getString("userName"))).append("\"");
		String depName = address.getString("depName");
		if (depName == null)
			depName = "";
		result.append(",\"depName\":\"").append(CommonUtil.escapeJson(depName)).append("\"");
		result.append(",\"mobileNumber\":\"").append(CommonUtil.escapeJson(address.getString("mobileNumber"))).append("\"");
		result.append("}");
		return result.toString();
	}
}
