/*
 * Runs paged HQL queries for news items and news catalogs through the DataService obtained from
 * MFormContext, then turns each page into a JSON fragment. The two query methods append the
 * caller's filter after WHERE and the caller's order clause as given, and fall back to a default
 * sort when order is blank. The two Json methods walk the page's rows, convert each non-null
 * DataObject with a private converter, and append the paging numbers. One SimpleDateFormat
 * instance is shared by all calls and guarded by synchronizing on it.
 */
package com.gallarel.client.foundation.mobile.news.service;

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
public class NewsServiceImpl implements NewsService {
	/** 日期时间格式转换 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	
	public Page queryNews(String filter, String order, int startNum, int pageSize) {
		DataService ds = (DataService) MFormContext.getService("DataService");
		StringBuffer hqls = new StringBuffer();
		hqls.append("from office.info.news.NewsQueryInfo o Order By o.c_focus asc,o.C_AUDIT_DATE desc");
		ds.queryList(hqls.toString(), null);
		StringBuffer hql = new StringBuffer();
		hql.append("from office.info.news.NewsQueryInfo o ");
		// The filter must be an HQL predicate using alias o. The order string is appended with no
		// separator, so it must start with its own space, as the callers' " Order By ..." values
		// do.
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" WHERE ");
			hql.append(filter);
		}
		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			hql.append(" Order By o.c_focus asc,o.C_AUDIT_DATE desc ");
		}
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);

		return result;
	}
	
	@Override
	public String queryNewsJson(String filter, String order, int startNum, int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = queryNews(filter, order, startNum,
				pageSize);
		List dataList = page.getDataList();
		if(dataList!=null) {
			for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
				DataObject news = (DataObject) iterator.next();
				if (news != null) {
					// A length above 1 means an element already follows the opening bracket, so
					// commas go only between elements; null rows are skipped without leaving an
					// empty slot.
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(convertNewsToJson(news));
				}
			}
		}
		// The result is an array followed by two more members, so it becomes valid JSON only when
		// a caller wraps it as a key's value inside braces, as NewsAction does with data.
		result.append("], \"totalPageNum\":" + page.getTotalPageNumber()
				+ ", \"curPageNum\":" + page.getCurrentPageNumber());

		return result.toString();
	}
	
	/**
	 * 转换JSON
	 * @param news
	 * @return
	 */
	private String convertNewsToJson(DataObject news) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		
		result.append("\"mBizId\":\"");
		result.append(news.getString("uuid"));
		result.append("\"");
		
		result.append(",\"name\":\"");
		result.append(CommonUtil.escapeJson(news.getString("name")));
		result.append("\"");
		
		// A missing publishing department is written as an empty string instead of being passed on
		// as null.
		String pubDepName = news.getString("pubDepName");
		if(pubDepName==null){
			pubDepName = "";
		}
		result.append(",\"pubDepName\":\"");
		result.append(CommonUtil.escapeJson(pubDepName));
		result.append("\"");
		
		result.append(",\"pubName\":\"");
		result.append(CommonUtil.escapeJson(news.getString("pubName")));
		result.append("\"");
		result.append(",\"time\":\"");
		// With no audit date the time field is an empty string; otherwise it uses the Chinese
		// year-month-day pattern with a 24-hour clock.
		if(news.getDate("auditDate")!=null){
			// SimpleDateFormat keeps internal state while formatting, so the shared instance is
			// locked to stop concurrent requests from corrupting each other's output.
			synchronized (dateTimeFormat) {
				result.append(dateTimeFormat.format(news.getDate("auditDate")));
			}
		}else{
			result.append("");
		}
		
		result.append("\"");
		
		result.append("}");
		
		return result.toString();
	}
	
	@Override
	public Page queryNewsCatalogs(String filter, String order, int startNum, int pageSize) {
		StringBuffer hql = new StringBuffer();
		hql.append("from office.info.news.newsTemplate o");
		DataService ds = (DataService) MFormContext.getService("DataService");
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" WHERE ");
			hql.append(filter);
		}
		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			hql.append(" ORDER BY cOrder asc");
		}
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);

		return result;
	}
	
	@Override
	public String queryNewsCatalogsJson(String filter, String order, int startNum, int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = queryNewsCatalogs(filter, order, startNum,pageSize);
		if(page.getDataList()!=null) {
			for (Iterator iterator = page.getDataList().iterator(); iterator.hasNext();) {
				DataObject catalog = (DataObject) iterator.next();
				if (catalog != null) {
					if (result.length() > 1) {
						result.append(",");
					}
					result.append(convertNewsCatalogToJson(catalog));
				}
			}
		}
		result.append("], \"totalPageNum\":" + page.getTotalPageNumber()
				+ ", \"curPageNum\":" + page.getCurrentPageNumber());

		return result.toString();
	}
	private String convertNewsCatalogToJson(DataObject catalog) {
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"mBizId\":\"");
		result.append(catalog.getString("uuid"));
		result.append("\"");
		result.append(",\"name\":\"");
		result.append(CommonUtil.escapeJson(catalog.getString("name")));
		result.append("\"");
		// count is always written as an empty string; no count is computed for catalogs.
		result.append(",\"count\":\"");
		result.append("\"");
		result.append("}");
		return result.toString();
	}
	
}
