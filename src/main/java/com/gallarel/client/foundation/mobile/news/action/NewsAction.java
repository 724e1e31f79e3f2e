/*
 * Serves three mobile list endpoints. Each reads paging and keyword parameters from the request,
 * builds an HQL filter and an order clause, and asks NewsService for a JSON fragment. It then
 * writes that fragment to the response wrapped as {"data": ...}. The service returns an array
 * followed by totalPageNum and curPageNum members, so this wrapper is what turns it into one JSON
 * object. The three methods follow the same steps and differ only in the base filter, the sort
 * order and the service method they call.
 */
package com.gallarel.client.foundation.mobile.news.action;

import com.gallarel.client.foundation.mobile.news.service.NewsService;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-NewsAction")
@Scope("prototype")
public class NewsAction extends BaseAction {
	@Resource
	NewsService newsService;
	
	/**
	 * 新闻通知列表
	 * @return
	 */
	public String queryAllNews() {
		System.out.println("*************************************");
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
	    String filter = "o.c_status=1 ";
		String order = " Order By o.c_focus asc,o.C_AUDIT_DATE desc";
		int startNum = 0, pageSize = 20;
		// The keyword is placed inside a quoted LIKE literal, so backslashes and single quotes are
		// doubled first; O'Neil becomes O''Neil and matches any name containing it.
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " AND o.name LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''")
					+ "%'";
		}
		// A non-numeric paging parameter makes Integer.parseInt throw NumberFormatException, which
		// this method does not catch.
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		// queryStartNum is a page index, but the service expects a row offset: page 2 with size 20
		// becomes offset 40, and the default 0 starts at the first row.
		startNum = startNum * pageSize;
		System.out.println(filter);
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(newsService.queryNewsJson(filter, order, startNum,
				pageSize));
		result.append("}");
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			// Closing the writer ends the response body; an IOException is only printed, so the
			// client may get a partial or empty reply.
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		// Returns null because the JSON has already been written straight to the response.
		return null;
	}
	
	/**
	 * 新闻列表
	 * @return
	 */
	public String queryNews() {
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		String parentId = request.getParameter("parentId");
		// Restricts rows to the parent given in parentId; when that parameter is absent,
		// String.valueOf yields the text null, which is then compared as a literal value.
		String filter = "C_MBIZ_ID ='"+String.valueOf(parentId).replace("\\", "\\\\").replace("'", "''")+"' and o.c_status=1 ";
		String order = " Order By o.c_focus asc,o.C_AUDIT_DATE desc";
		int startNum = 0, pageSize = 20;
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " AND o.name LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''")
					+ "%'";
		}
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		startNum = startNum * pageSize;
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(newsService.queryNewsJson(filter, order, startNum,
				pageSize));
		result.append("}");
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 通知分类
	 * @return
	 */
	public String queryCatalogs() {
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		// Catalogs use a different base filter and sort by cOrder, and the page goes through
		// queryNewsCatalogsJson instead of queryNewsJson.
		String filter = " status=1 ";
		String order = " Order By o.cOrder asc";
		int startNum = 0, pageSize = 20;
		if (queryKeyword != null && queryKeyword.trim().length() > 0) {
			filter += " AND o.name LIKE '%" + queryKeyword.replace("\\", "\\\\").replace("'", "''")
					+ "%'";
		}
		if (queryStartNum != null) {
			startNum = Integer.parseInt(queryStartNum);
		}
		if (queryPageSize != null) {
			pageSize = Integer.parseInt(queryPageSize);
		}
		startNum = startNum * pageSize;
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(newsService.queryNewsCatalogsJson(filter, order, startNum,
				pageSize));
		result.append("}");
		try {
			Writer writer = response.getWriter();
			writer.write(result.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public NewsService getNewsService() {
		return newsService;
	}
	public void setNewsService(NewsService newsService) {
		this.newsService = newsService;
	}
	
}
