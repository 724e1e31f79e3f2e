/*
 * Serves three mobile endpoints. Each reads a keyword and paging parameters from the request and
 * builds a filter and an ordering as query text. It then asks NoticeService for a JSON fragment
 * and writes it, wrapped as {"data": ...}, straight to the response. Keyword and parentId values
 * go through escapeSql before they are concatenated. Each handler writes the body itself and
 * returns null.
 */
package com.gallarel.client.foundation.mobile.notice.action;

import com.gallarel.client.foundation.mobile.notice.service.NoticeService;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller("mobile-NoticeAction")
@Scope("prototype")
public class NoticeAction extends BaseAction {
	
	@Resource
	NoticeService noticeService;
	
	/**
	 * Lists notices with c_status=1 from every column. NoticeServiceImpl narrows them further to
	 * the ones the current user may see.
	 */
	public String queryAllNotices(){
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		
		String tempKeyword = "o.c_status=1 ";
		String orderBy = " Order By o.top asc,o.auditDate desc ";
		int queryStart = 0;
		int queryPageCount = 20;
		
		if(queryKeyword != null && queryKeyword.trim().length()>0) {
			tempKeyword += " AND o.name LIKE '%"+escapeSql(queryKeyword) +"%'" ;
		}
		
		if(queryStartNum!=null){
			queryStart = Integer.parseInt(queryStartNum);
		}
		
		if(queryPageSize!=null){
			queryPageCount = Integer.parseInt(queryPageSize);
		}
		// The page index becomes a row offset. For example, queryStartNum=2 and queryPageSize=10
		// give offset 20, and the defaults give offset 0 with 20 rows. A non-numeric parameter
		// makes Integer.parseInt throw NumberFormatException before any output is written.
		queryStart = queryStart * queryPageCount;
		
		StringBuffer sb = new StringBuffer();
		sb.append("{\"data\":");
		sb.append(noticeService.queryNoticesJson(tempKeyword, orderBy, queryStart, queryPageCount));
		sb.append("}");
		try {
			Writer wr = response.getWriter();
			wr.write(sb.toString());
			// Closing the writer ends the response body. Nothing else may be written to it after
			// this.
			wr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Same flow as queryAllNotices, but limited to the column whose id arrives as parentId,
	 * matched through C_M_BIZID. A missing parentId makes escapeSql return null, which string
	 * concatenation turns into the text null inside the quotes.
	 */
	public String queryNotices(){
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		
		request.getParameter("isSubmit");
		request.getParameter("piid");
		String parentId = request.getParameter("parentId");
		
		String tempKeyword = "C_M_BIZID ='"+escapeSql(parentId)+"' and o.c_status=1 " ;
		String orderBy = " Order By o.top asc,o.auditDate desc ";
		int queryStart = 0;
		int queryPageCount = 20;
		
		if(queryKeyword != null && queryKeyword.trim().length()>0) {
			tempKeyword += " AND o.name LIKE '%"+escapeSql(queryKeyword) +"%'" ;
		}
		
		if(queryStartNum!=null){
			queryStart = Integer.parseInt(queryStartNum);
		}
		
		if(queryPageSize!=null){
			queryPageCount = Integer.parseInt(queryPageSize);
		}
		queryStart = queryStart * queryPageCount;
		
		StringBuffer sb = new StringBuffer();
		sb.append("{\"data\":");
		sb.append(noticeService.queryNoticesJson(tempKeyword, orderBy, queryStart, queryPageCount));
		sb.append("}");
		try {
			Writer wr = response.getWriter();
			wr.write(sb.toString());
			wr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Lists notice columns with status=1, ordered by cOrder, through the catalog query. That query
	 * applies no per-user visibility filter.
	 */
	public String queryCatalogs(){
		String queryKeyword = request.getParameter("queryKeyword");
		request.getParameter("queryType");
		String queryStartNum = request.getParameter("queryStartNum");
		String queryPageSize = request.getParameter("queryPageSize");
		
		String tempKeyword = " status=1 ";
		String orderBy = " Order By o.cOrder asc";
		int queryStart = 0;
		int queryPageCount = 20;
		
		if(queryKeyword != null && queryKeyword.trim().length()>0) {
			tempKeyword += " AND o.name LIKE '%"+escapeSql(queryKeyword) +"%'" ;
		}
		
		if(queryStartNum!=null){
			queryStart = Integer.parseInt(queryStartNum);
		}
		
		if(queryPageSize!=null){
			queryPageCount = Integer.parseInt(queryPageSize);
		}
		queryStart = queryStart * queryPageCount;
		
		StringBuffer sb = new StringBuffer();
		sb.append("{\"data\":");
		sb.append(noticeService.queryNoticeCatalogsJson(tempKeyword, orderBy, queryStart, queryPageCount));
		sb.append("}");
		try {
			Writer wr = response.getWriter();
			wr.write(sb.toString());
			wr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	// doubles single quotes so request values stay inside their string literal
	private static String escapeSql(String value){
		if(value == null){
			return null;
		}
		// Backslashes are doubled as well. For example, it's becomes it''s.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public NoticeService getNoticeService() {
		return noticeService;
	}

	public void setNoticeService(NoticeService noticeService) {
		this.noticeService = noticeService;
	}
}
