/*
 * Runs paged queries through the DataService obtained from MFormContext. Before paging
 * noticeQueryInfo, queryNotices collects the document ids the current user may see, by user,
 * department, role, position or the root department, and adds them as an IN filter. The JSON
 * methods turn each DataObject into an object and append the page totals. Their result is an
 * unclosed fragment that NoticeAction wraps. Catalog queries skip the visibility step.
 */
package com.gallarel.client.foundation.mobile.notice.service;

import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NoticeServiceImpl implements NoticeService {
	
	/**
	 * SimpleDateFormat is not thread-safe. For that reason convertNoticeToJson formats with a
	 * clone and never uses this shared instance directly.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

	@Override
	public Page queryNotices(String whereClause, String whereOrder,
			int startNum, int length) {
		DataService ds = (DataService)MFormContext.getService("DataService");
    	MFUser curUser = MFormContext.getUser();

    	String userId = curUser.getUserId();
        List<String> depIds = curUser.getTotalDepIds() ;
        List<String> roleIds = curUser.getTotalRoleIds();
        List<MFRole> positions = curUser.getPositions() ;
        
        List<String> totalRoleIds = new ArrayList<String>() ;
        totalRoleIds.addAll(roleIds) ;
        
        // Type 1 grants belong to the current user id.
        StringBuffer sb = new StringBuffer();
        sb.append(" ( ( userId ='"+userId+"' AND type =1");
        sb.append(" ) ");

        StringBuffer groupBuffer = new StringBuffer();
        // Type 2 adds one OR term per department the user belongs to.
        for(int i=0;i<depIds.size();i++){
        	String depItemId = depIds.get(i);
        	if(groupBuffer.length() > 0 ) groupBuffer.append(" OR ");
        	groupBuffer.append(" ( depId ='"+depItemId+"' AND type =2");
        	groupBuffer.append(" ) ");
        }
        
        StringBuffer roleBuffer = new StringBuffer();
        
        // Type 3 adds one OR term per role.
        for(int i=0;i<totalRoleIds.size();i++){
        	String roleItemId = totalRoleIds.get(i);
        	if(roleBuffer.length()>0) roleBuffer.append(" OR ");
        	roleBuffer.append(" ( roleId ='"+roleItemId+"' AND type=3");
        	roleBuffer.append(" ) ");
        }
        
        StringBuffer postionBuffer = new StringBuffer();
        // Type 4 matches a position as a pair of its limit department and its role.
        for(int i=0;i<positions.size();i++){
        	MFRole mfRole = positions.get(i);
        	if(postionBuffer.length()>0) postionBuffer.append(" OR ");
        	String depItemId = mfRole.getLimitDepId();
        	String roleItemId = mfRole.getRoleId();
        	postionBuffer.append(" ( depId ='"+depItemId+"' AND roleId='"+roleItemId+"' AND type =4 ");//4代表岗位
        	postionBuffer.append(" ) ");
        }
        // A group is added only when it has entries, so no empty OR ( ) appears. For example, one
        // department D with no roles or positions gives ( ( userId ='U' AND type =1 ) OR ( ( depId
        // ='D' AND type =2 ) ) ) or depId='root'.
        if(depIds.size()>=1){
        	sb.append(" OR ( ");
        	sb.append(groupBuffer.toString());
        	sb.append(" ) ");
        }
        
        if(totalRoleIds.size()>=1){
        	sb.append(" OR ( ");
        	sb.append(roleBuffer.toString());
        	sb.append(" ) ");
        }
        if(postionBuffer.length()>0){
        	sb.append(" OR ( ");
        	sb.append(postionBuffer.toString());
        	sb.append(" ) ");
        }
        sb.append(" ) ");
        // Rows with depId 'root' match for every user, because this term sits outside the
        // parenthesised grants.
        sb.append(" or depId='root' ");
        StringBuffer hql2 = new StringBuffer();
		hql2.append("select mBizId from office.archive.document.documentDetail where ");
		hql2.append(sb.toString());
		DataService data=(DataService) MFormContext.getService("DataService");
		StringBuilder b = new StringBuilder();
		List<String> lis = data.queryList(hql2.toString(),null);
		for(String s : lis){
			b.append(",").append("'").append(s).append("'");
		}
		// When no document is visible, a quoted empty literal keeps the IN list syntactically
		// valid.
		String str = "''";
		if(b != null && b.length() > 0)
		{
			// Drops the leading comma. For example, ids A and B become 'A','B'.
			str = b.deleteCharAt(0).toString();
		}

		// A caller's clause is kept and ANDed with the id filter.
		if(whereClause != null && whereClause.trim().length() > 0){
			whereClause+=" and ( o.c_uuid in(" + str + ") ) ";
		}else{
			whereClause=" o.c_uuid in(" + str + ") ";
		}
        
    	StringBuffer hql = new StringBuffer();
    	hql.append("from office.info.notice.noticeQueryInfo o ");
    	if(whereClause != null && whereClause.trim().length() >0){
    		hql.append(" WHERE ");
    		hql.append(whereClause);
    	}
    	if(whereOrder != null && whereOrder.trim().length() > 0){
    		hql.append(whereOrder);
    	}else{
    		hql.append(" Order By o.top asc,o.auditDate desc ");
    	}
    	Page result = null;
    	// startNum is a row offset, not a page number.
    	result = ds.queryPage(hql.toString(), null, startNum, length);

		return result;
	}

	/**
	 * Builds the JSON fragment from the current page of visible notices.
	 */
	@Override
	public String queryNoticesJson(String whereClause, String whereOrder,
			int startNum, int length) {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		Page page = queryNotices(whereClause, whereOrder, startNum, length);
		List dataList=page.getDataList();
		DataObject notice;
		if(dataList!=null){
			Iterator it=dataList.iterator();
			while(it.hasNext()){
				notice =(DataObject)it.next();
				if (notice != null) {
					// Length above 1 means an item already follows the opening bracket. The comma
					// therefore precedes every item except the first, and null rows are skipped.
					if (ret.length() > 1) {
						ret.append(",");
					}
					ret.append(convertNoticeToJson(notice));
				}
			}
		}
	
		// The result is not a complete object. It looks like [{...}], "totalPageNum":3,
		// "curPageNum":1, and the caller supplies the outer braces and the data key.
		ret.append("], \"totalPageNum\":");
		ret.append(page.getTotalPageNumber());
		ret.append(", \"curPageNum\":");
		ret.append(page.getCurrentPageNumber());
		return ret.toString();
	}
	
	private static String escapeJson(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private String convertNoticeToJson(DataObject notice) {
		StringBuffer ret = new StringBuffer();
		ret.append("{");
		ret.append("\"mBizId\":\"");
		ret.append(escapeJson(notice.getString("mBizId")));
		ret.append("\"");
		ret.append(",\"name\":\"");
		ret.append(escapeJson(notice.getString("name")));
		ret.append("\"");
		ret.append(",\"pubDepName\":\"");
		// A missing department name is written as an empty string rather than the text null.
		String pubDepName=notice.getString("pubDepName");
		if(pubDepName==null)
			pubDepName="";
		ret.append(escapeJson(pubDepName));
		ret.append("\"");
		ret.append(",\"pubName\":\"");
		ret.append(escapeJson(notice.getString("pubName")));
		ret.append("\"");
		ret.append(",\"time\":\"");
		if(notice.getDate("auditDate")!=null)
			ret.append(((SimpleDateFormat) dateTimeFormat.clone()).format(notice.getDate("auditDate")));
		else
			ret.append("");
		ret.append("\"");
		ret.append("}");
		return ret.toString();
	}

	/**
	 * Pages notice columns with no visibility filter. Without an order clause it falls back to
	 * cOrder ascending.
	 */
	@Override
	public Page queryNoticeCatalogs(String whereClause, String whereOrder,
			int startNum, int length) {
		StringBuffer hql = new StringBuffer();
    	hql.append("from office.info.notice.noticeColumn o");
    	DataService ds = (DataService)MFormContext.getService("DataService");
    	if(whereClause != null && whereClause.trim().length() >0){
    		hql.append(" WHERE ");
    		hql.append(whereClause);
    	}
    	if(whereOrder != null && whereOrder.trim().length() > 0){
    		hql.append(whereOrder);
    	}else{
    		hql.append(" ORDER BY cOrder asc");
    	}
    	Page result = null;
		result = ds.queryPage(hql.toString(), null, startNum, length);

		return result;
	}

	@Override
	public String queryNoticeCatalogsJson(String whereClause, String whereOrder,
			int startNum, int length) {
		StringBuffer ret = new StringBuffer();
		ret.append("[");
		Page page = queryNoticeCatalogs(whereClause, whereOrder, startNum, length);
		if(page.getDataList()!=null){
			Iterator it=page.getDataList().iterator();
			DataObject catalog;
			while(it.hasNext()){
				catalog =(DataObject)it.next();
				if (catalog != null) {
					if (ret.length() > 1) {
						ret.append(",");
					}
					ret.append(convertNoticeCatalogToJson(catalog));
				}
			}
		}
		ret.append("], \"totalPageNum\":");
		ret.append(page.getTotalPageNumber());
		ret.append(", \"curPageNum\":");
		ret.append(page.getCurrentPageNumber());
		return ret.toString();
	}

	/**
	 * The uuid is exported under the key mBizId without escaping, and count is always an empty
	 * string.
	 */
	private String convertNoticeCatalogToJson(DataObject catalogDO) {
		StringBuffer ret = new StringBuffer();
		ret.append("{");
		ret.append("\"mBizId\":\"");
		ret.append(catalogDO.getString("uuid"));
		ret.append("\"");
		ret.append(",\"name\":\"");
		ret.append(escapeJson(catalogDO.getString("name")));
		ret.append("\"");
		ret.append(",\"count\":\"");
		ret.append("\"");
		ret.append("}");
		return ret.toString();
	}
	
}
