/*
 * Runs paged HQL queries through the form context's DataService for discussion posts and
 * discussion boards, then builds JSON text from each result page by hand. Each Json method calls
 * its Page query and converts every non-null row with its converter. It joins the rows in a
 * bracketed list and appends the total and current page numbers. The post converter runs a second
 * query per row to get the starter department name. All dates pass through one shared formatter
 * guarded by a lock.
 */
package com.gallarel.client.foundation.mobile.discuss.service;

import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DiscussServiceImpl implements DiscussService {
	/**
	 * Every call on this instance shares this formatter, and SimpleDateFormat is not thread-safe,
	 * so it is used only inside formatDateTime's synchronized block.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm:ss");

	@SuppressWarnings("rawtypes")
	public Page queryDiscuss(String filter, String order, int startNum,
			int pageSize) {
		DataService ds = (DataService) MFormContext
				.getService("DataService");
		StringBuffer hql = new StringBuffer();
		hql.append("from comprehensive.discuss.discussmodule.DiscussInfoBO ");
		// A blank or whitespace-only filter adds no where clause, so all posts are queried;
		// otherwise the filter is inserted verbatim as the HQL condition.
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" where ");
			hql.append(filter);
		}

		// A non-blank order is appended as given, so it must carry its own Order By keywords;
		// without one, posts sort by essence, then cOrder and creation date, newest first.
		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			hql.append(" Order By essence asc,cOrder desc,createDate desc ");
		}
		// No parameters are bound; startNum and pageSize go straight to the DataService paging.
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);
		return result;
	}
	
	public String queryDiscussJson(String filter, String order,
			int startNum, int pageSize){
		StringBuffer result = new StringBuffer();

		result.append("[");

		Page page = this.queryDiscuss(filter, order, startNum,pageSize);
		List dataList = page.getDataList();
	

		if (dataList != null) {
			Iterator it = dataList.iterator();
			while (it.hasNext()) {
				DataObject discuss = (DataObject) it.next();
				if (discuss != null) {
					// The buffer holds only "[" until the first item is written, so a length above
					// one means a comma is needed; two posts give [{...},{...}].
					if (result.length() > 1) {
						result.append(",");
					}

					result.append(this.convertDiscussToJson(discuss));
				}
			}
		}

		// The result is the list followed by page fields, e.g. [...], "totalPageNum":3,
		// "curPageNum":1, rather than one closed JSON object.
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber())
				.append(", \"curPageNum\":")
				.append(page.getCurrentPageNumber());

		return result.toString();
		
		
	}

	private String convertDiscussToJson(DataObject discuss) {
		DataService ds = (DataService) MFormContext
				.getService("DataService");
		StringBuffer result = new StringBuffer();

		result.append("{");

		result.append("\"mBizId\":\"").append(discuss.getString("uuid"))
				.append("\"");// uuid
		result.append(",\"title\":\"").append(CommonUtil.escapeJson(discuss.getString("title")))
				.append("\"");// 标题
		
		// 求发起部门
		String startDepId = discuss.getString("starterDepId");
		// One extra query per post: the department whose sequenceId equals the post's starterDepId
		// supplies the depName shown as starterDep.
		String starterDep = (String) ds.queryValue("select depName from foundation.org.Department where sequenceId=" + "'"+startDepId+"'", null);
		
		//发起部门
		result.append(",\"starterDep\":\"").append(CommonUtil.escapeJson(starterDep)).append("\"");
		
		// 讨论范围
		result.append(",\"discussScope\":\"").append(discuss.getString("discussScope")).append("\""); 
		
		result.append(",\"createDate\":\"")
		.append(formatDateTime(discuss.getDate("createDate")))
		.append("\"");
		result.append("}");

		return result.toString();
	}

	private String formatDateTime(Date date) {
		// Locks the shared formatter so concurrent calls cannot interleave inside it; output
		// follows the yyyy年MM月dd日 HH:mm:ss pattern.
		synchronized (dateTimeFormat) {
			return dateTimeFormat.format(date);
		}
	}

	/* 
	 * 查询讨论帖分类信息
	 * 
	 */
	public Page queryDiscussCatalogs(String filter, String order, int startNum,
			int pageSize) {
		StringBuffer hql = new StringBuffer();
		hql.append("from comprehensive.discuss.discussmodule.DiscussBoardBO o");
		DataService ds = (DataService) MFormContext
		.getService("DataService");
		if (filter != null && filter.trim().length() > 0) {
			hql.append(" where ");
			hql.append(filter);
		}

		if (order != null && order.trim().length() > 0) {
			hql.append(order);
		} else {
			// Boards default to ascending cOrder; filter and order otherwise behave as in
			// queryDiscuss.
			hql.append(" Order By cOrder asc");
		}
		Page result = ds.queryPage(hql.toString(), null, startNum, pageSize);
		return result;
	}

	/*
	 * 查询讨论帖分类信息 Json结构的数据
	 * 
	 */
	public String queryDiscussCatalogsJson(String filter, String order,
			int startNum, int pageSize) {

		StringBuffer result = new StringBuffer();
		result.append("[");

		Page page = queryDiscussCatalogs(filter, order, startNum, pageSize);
		if (page.getDataList() != null) {
			Iterator it = page.getDataList().iterator();
			while (it.hasNext()) {
				DataObject catalog = (DataObject) it.next();
				if (catalog != null) {
					if (result.length() > 1) {
						result.append(",");
					}

					result.append(this.convertDiscussCatalogToJson(catalog));
				}
			}
		}

		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber())
				.append(", \"curPageNum\":")
				.append(page.getCurrentPageNumber());

		return result.toString();
	}

	private String convertDiscussCatalogToJson(DataObject catalog) {
		StringBuffer result = new StringBuffer();

		result.append("{");

		result.append("\"mBizId\":\"").append(catalog.getString("uuid"))
				.append("\"");
		result.append(",\"name\":\"").append(CommonUtil.escapeJson(catalog.getString("name")))
				.append("\"");
		result.append(",\"count\":\"");
		result.append("\"");

		result.append("}");

		return result.toString();
	}
	


}
