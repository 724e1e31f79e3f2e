/*
 * Builds JSON text for a mobile client from three paged HQL queries: FlowType rows, DocTemplateBO
 * templates the current user may see, and MoFlowBizInfo records of flows already started. Each
 * public Json method calls its matching query method, which gets the DataService from
 * MFormContext, adds the caller's filter and order to a fixed entity query, and calls queryPage.
 * It then turns each returned DataObject into a JSON object by hand-built string appends. After
 * the closing array bracket it appends totalPageNum and curPageNum. For created flows, a single
 * extra template lookup supplies per-row form ids and mobile form flags through two maps.
 */
package com.gallarel.client.foundation.mobile.apply.service;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFRole;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.processtmpl.ProcessTmplException;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.extention.DBHelper;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.form.api.MFormContext;

import commonj.sdo.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 *	@Desc 查询流程数据的服务实现类
 */
@Service
@Transactional
public class ApplyServiceImpl implements ApplyService {
	/**
	 * One instance serves every call on this bean. SimpleDateFormat keeps mutable parse state, so
	 * the only use below synchronizes on it. The pattern prints year, month and day with Chinese
	 * unit characters, then a 24-hour time.
	 */
	private final SimpleDateFormat	dateTimeFormat	= new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	
	/**
	 * The filter text goes verbatim after WHERE. The order text is appended with no separator or
	 * ORDER BY, so a caller must pass the whole clause with a leading space, such as " ORDER BY
	 * cOrder asc". With no order given, rows sort by cOrder descending.
	 */
	public Page queryNewCatalogs(String filter,String order,int startNum,int pageSize) {
		StringBuffer hql = new StringBuffer();
		hql.append("from office.document.common.FlowType");
		DataService ds = (DataService)MFormContext.getService("DataService");
		if(filter != null && filter.trim().length()>0) {
			hql.append(" WHERE ");
			hql.append(filter);    
		}
		if(order != null && order.trim().length()>0) {
			hql.append(order);    
		}else{
			hql.append(" ORDER BY cOrder desc");
		}
		Page result = ds.queryPage(hql.toString(),null,startNum,pageSize);
		return result;
	}
	@Override
	public String queryNewAppCatalogsJson(String filter,String order,int startNum,int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = queryNewCatalogs(filter,order,startNum,pageSize);
		if(page.getDataList() != null){
		Iterator it = page.getDataList().iterator();
        while(it.hasNext()) {
        		DataObject catalog = (DataObject)it.next();
        		if(catalog != null) {
	        		// The buffer holds just "[" until the first object is written, so a length
	        		// over 1 means a comma is needed. Null rows are skipped and add no comma.
	        		if(result.length() > 1){
	        			result.append(",");
	        		}
	        		result.append(this.convertNewAppCatalogToJson(catalog));
	        	}	
        	}
		}
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber())
		.append(", \"curPageNum\":").append(page.getCurrentPageNumber());
		return result.toString();
	}
	/**
	 * Only templateName is escaped. uuid and formUuid are written raw, and a null from getString
	 * is appended as the text null inside the quotes.
	 */
	private String convertNewAppCatalogToJson(DataObject item){
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"mBizId\":\"");
		result.append(item.getString("uuid"));
		result.append("\"");
		result.append(",\"templateName\":\"");
		result.append(jsonEscape(item.getString("templateName")));
		result.append("\"");
		
		result.append(",\"fdid\":\"");
		result.append(item.getString("formUuid"));
		result.append("\"");
		result.append("}");
		return result.toString();
	}
	private MFUser getCurUser(){
	    MFUser curUser = MFormContext.getUser();
	    return curUser;
	}
	/**
	 * Adds a visibility rule to the query. A template is kept if it is public (isPublic=1), or if
	 * it is private and its mBizId appears in a FlowSecurity row that matches the user, department
	 * and role condition from authorCondition. Each getCurUser call reads the user again from
	 * MFormContext.
	 */
	public Page queryNewApps(String filter,String order,int startNum,int pageSize) {
		StringBuffer hql = new StringBuffer();
		hql.append("from office.document.common.DocTemplateBO");
		String userId = getCurUser().getUserId();
    	List<String> depId = getCurUser().getTotalDepIds();
    	List<String> roleId = getCurUser().getTotalRoleIds();
    	List<MFRole> position = getCurUser().getPositions();
    	String sql = authorCondition(userId, depId, roleId, position);
		DataService ds = (DataService)MFormContext.getService("DataService");
		if(filter != null && filter.trim().length()>0) {
			hql.append(" WHERE ");
			// The filter is joined straight to "and" with no space between them. The filter must
			// therefore end in a space or closing parenthesis for the keyword to stay a separate
			// token.
			hql.append(filter + "and (isPublic=1 or (isPublic=0 and mBizId in (select mBizId from office.document.common.FlowSecurity where " + sql + "  )))");
		}else{
			hql.append(" WHERE ");
			hql.append(" (isPublic=1 or ( isPublic=0 and mBizId in (select mBizId from office.document.common.FlowSecurity where " + sql + "  )))");
		}
		if(order != null && order.trim().length()>0) {
			hql.append(order);
		}else{
			hql.append(" ORDER BY cOrder desc");
		}
		Page result = ds.queryPage(hql.toString(),null,startNum,pageSize);
		return result;
	}
	@Override
	public String queryNewAppsJson(String filter,String order,int startNum,int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = queryNewApps(filter,order,startNum,pageSize);
		if(page != null){
			List dataList = page.getDataList();
			
			Iterator it = dataList.iterator();
	        while(it.hasNext()) {
	        		DataObject item = (DataObject)it.next();
	        		if(item != null) {
		        		if(result.length() > 1){
		        			result.append(",");
		        		}
	        			result.append(this.convertNewAppToJson(item));
	        		}
	        	}
		}
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber())
		.append(", \"curPageNum\":").append(page.getCurrentPageNumber());
		return result.toString();
	}
	 /**
	  * isContainForm is read as an int but written quoted, so the client receives a string such as
	  * "1". The adid key appears only when flowUuid is non-blank and the template lookup throws
	  * nothing. flowUuid itself is always written, even when it is null.
	  */
	 private String convertNewAppToJson(DataObject item){
		 	StringBuffer result = new StringBuffer();
		 	result.append("{");
			result.append("\"mBizId\":\"");
			result.append(item.getString("mBizId"));
			result.append("\"");
			result.append(",\"templateName\":\"");
			result.append(jsonEscape(item.getString("templateName")));
			result.append("\"");
			result.append(",\"templateType\":\"");
			result.append(item.getString("templateType"));
			result.append("\"");
			result.append(",\"isContainForm\":\"");
			result.append(item.getInt("isContainForm"));
			result.append("\"");
			//Ckeditor表单的关联id取TextEditor
			result.append(",\"fdid\":\"");
			String fdid = item.getString("formUuid");
			if("CkeditorList".equals(fdid)){
				fdid = "TextEditor";
			}
			result.append(fdid);
			result.append("\"");
			result.append(",\"isSupportFlow\":\"");
			result.append(item.getString("isSupportFlow"));
			result.append("\"");
			
			String pdid = item.getString("flowUuid");
			if(pdid != null && pdid.trim().length()>0) {
				Connection conn = DBHelper.getConnection();
				TemplateDAO.getTemplateQueryStore();
				String adid = "";
				try {
					this.getExecutionService();
					// Looks up the newest process template id for the process definition id held
					// in flowUuid, using a JDBC connection from DBHelper. If that id is blank,
					// adid stays "" and is still written.
					String ptid = TemplateDAO.getTemplateStore().getLatestPTIDByPDID(pdid, conn);
					if(ptid != null && ptid.trim().length()>0) {
						DataService dataService = (DataService)MFormContext.getService("DataService");
						// Reads the start activity id of that process template from
						// wf_tmpl_process as one value.
						adid = (String)dataService.querySqlValue("select start_activity_did from wf_tmpl_process where process_tid='" + ptid + "'", null, null);
					}
					result.append(",\"adid\":\"");
					result.append(adid);
					result.append("\"");
				} catch (MFFoundationException e) {
					e.printStackTrace();
				} catch (TemplateNotExist e) {
					e.printStackTrace();
				}
			}
			//pdid
			result.append(",\"flowUuid\":\"");
			result.append(item.getString("flowUuid"));
			result.append("\"");
			
			result.append("}");
			
			return result.toString();
	 }
	 /**
	  * Uses the same filter and order rules as queryNewCatalogs. The default order is startTime
	  * descending, so the newest flows come first.
	  */
	 public Page queryCreatedApps(String filter,String order,int startNum,int pageSize) {
			StringBuffer hql = new StringBuffer();
			hql.append("from office.flow.MoFlowBizInfo");
			DataService ds = (DataService)MFormContext.getService("DataService");
			if(filter != null && filter.trim().length()>0) {
				hql.append(" WHERE ");
				hql.append(filter);
			}
			if(order != null && order.trim().length()>0) {
				hql.append(order); 
			}else{
				hql.append(" ORDER BY startTime desc");   
			}
			Page result = ds.queryPage(hql.toString(),null,startNum,pageSize);
			return result;
	}
	@Override
	public String queryCreatedAppsJson(String filter,String order,int startNum,int pageSize) {
		StringBuffer result = new StringBuffer();
		result.append("[");
		Page page = queryCreatedApps(filter,order,startNum,pageSize);
		if(page != null){
			List dataList = page.getDataList();
			
			Set tempIds = new HashSet();
			Iterator iter = dataList.iterator();
			while (iter.hasNext()) {
				DataObject bizInfo = (DataObject)iter.next();
				String tempId = bizInfo.getString("plateId");
				tempIds.add(tempId);
			}
			// Passed in empty and filled by getTemplateInfos with each template's mobileform
			// value, keyed by mBizId.
			Map isCustomMap = new HashMap();
			Map formIdMap = this.getTemplateInfos(tempIds, isCustomMap);
			
			Iterator it = dataList.iterator();
	        while(it.hasNext()) {
	        		DataObject item = (DataObject)it.next();
	        		if(item != null) {
		        		if(result.length() > 1){
		        			result.append(",");
		        		}
	        			result.append(this.convertCreatedAppToJson(item, isCustomMap, formIdMap));
	        		}
	        	}
		}
		result.append("], \"totalPageNum\":").append(page.getTotalPageNumber())
		.append(", \"curPageNum\":").append(page.getCurrentPageNumber());
		return result.toString();
	}
	/**
	 * Joins the row to its template by plateId. For example, a plateId with no matching
	 * DocTemplateBO gives "fdid":"null","isCustom":"null","pdid":"defaultFlow". A template with an
	 * empty formUuid gives "fdid":"" and also gets pdid set to defaultFlow.
	 */
	private String convertCreatedAppToJson(DataObject item,Map isCustomMap,Map formIdMap){
		StringBuffer result = new StringBuffer();
		result.append("{");
		result.append("\"uuid\":\"");
		result.append(item.getString("uuid"));
		result.append("\"");
		
		//fdid
		result.append(",\"fdid\":\"");
		String fdid = (String)formIdMap.get(item.getString("plateId"));
		result.append(fdid);
		result.append("\"");
		
		//isCustom
		result.append(",\"isCustom\":\"");
		result.append(isCustomMap.get(item.getString("plateId")));
		result.append("\"");
		
		String pdid = "";
		if(fdid == null || fdid.trim().length() == 0) {
			pdid = "defaultFlow";
			result.append(",\"pdid\":\"");
			result.append(pdid);
			result.append("\"");
		}
		result.append(",\"title\":\"");
		result.append(jsonEscape(item.getString("title")));
		result.append("\"");
		result.append(",\"startTime\":\"");
		// A null startTime leaves the value as an empty string rather than omitting the key.
		if(item.getDate("startTime") != null){
			synchronized (dateTimeFormat) {
				result.append(dateTimeFormat.format(item.getDate("startTime")));
			}
		}
		result.append("\"");
		result.append(",\"type\":\"");
		result.append(item.getInt("type"));
		result.append("\"");
		result.append(",\"piid\":\"");
		result.append(item.getString("piid"));
		result.append("\"");
		result.append(",\"flowStatus\":\"");
		result.append(item.getString("flowStatus"));
		result.append("\"");
		result.append("}");
		
		return result.toString();
	}
	
	private MFExecutionService getExecutionService(){
	    MFExecutionService service = (MFExecutionService)SessionContextHolder.getSession().getAttribute("ExecutionService");
	    return service;
	}
	private static String jsonEscape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	private void test(String filter) {
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("(select C_TEMPLATE_ID,C_TEMPLATE_NAME,1,0,0,'',0,'' from MO_FLOW_TYPE where "+filter+" order by C_INDEX asc ) ");
			sql.append(" union ");
			sql.append("(select C_UUID,C_TEMPLATE_NAME,2,C_TEMPLATE_TYPE,C_IS_CONTAIN_FORM,C_FLOW_UUID,C_IS_SUPPORT_FLOW,C_FLOW_UUID from MO_DOC_TEMPLATE where "+filter+" order by C_INDEX asc)");
			Connection conn = DBHelper.getConnection();
	    	stmt = conn.prepareStatement(sql.toString());
	    	rs = stmt.executeQuery();
			if(rs.next()) {
	    		rs.getString(1);
	    	}
		} catch (SQLException e) {
			throw new ProcessTmplException(e.getMessage());
		} finally {
		    try{
		    	if(stmt != null){
		    		stmt.close();
		    	}
		    }catch(Exception ex){
		    	ex.printStackTrace();
		    	throw new ProcessTmplException(ex.getMessage());
		    }
		}
	}
	/**
	 * Builds one OR of mBizId equality tests. For ids {A, B} the query becomes "from
	 * office.document.common.DocTemplateBO where ( (mBizId='A') or  (mBizId='B'))", and HashSet
	 * order only changes the order of the terms. An empty set adds no WHERE clause, so every
	 * template is returned. Each template's formUuid goes into the returned map and its mobileform
	 * value into isCustomMap. If two rows share an mBizId, the later row overwrites the earlier
	 * one.
	 */
	private HashMap getTemplateInfos(Set ids,Map isCustomMap){
		StringBuffer hql = new StringBuffer();
		hql.append("from office.document.common.DocTemplateBO ");
		if(ids.size() > 0){
			hql.append("where (");
		}
		boolean isFirst = true;
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			String id = (String)iter.next();
			if(!isFirst){
				hql.append(" or ");
			}
			hql.append(" (");
			hql.append("mBizId='"+id+"')");
			isFirst = false;
		}
		if(ids.size() > 0){
			hql.append(")");
		}
		System.out.println(hql.toString());
		DataService ds = (DataService)MFormContext.getService("DataService");
		List list = ds.queryList(hql.toString(),null);
		HashMap idMap = new HashMap();
		Iterator iter1 = list.iterator();
		while (iter1.hasNext()) {
			DataObject template = (DataObject)iter1.next();
			String id = template.getString("mBizId");
			String fdid = template.getString("formUuid");
			String mobileform = template.getString("mobileform");
			idMap.put(id, fdid);
			isCustomMap.put(id, mobileform);
		}
		return idMap;
	}
	
	/** 返回流程权限的查询条件（按用户、部门、角色）。
	 * 
	 * @param userId
	 * @param depIds
	 * @param roleIds
	 * @param positions
	 * @return
	 */
    private String authorCondition(String userId, List<String> depIds
    		,List<String> roleIds, List<MFRole> positions){
        
        // The result has the form ( ( userId ='u' AND type =1 ) OR ( department terms ) OR ( role
        // terms ) ), where each department term pairs depId with type 2 and each role term pairs
        // roleId with type 3. With one department D1 and no roles it reads ( ( userId ='u' AND
        // type =1 ) OR ( ( depId ='D1' AND type =2 ) ) ). An empty list drops its whole group,
        // leaving the user term alone.
        StringBuffer sql = new StringBuffer();
        
        sql.append(" ( ( " + "userId" + " ='" + userId + "' AND type =1");		
        
        sql.append(" ) ");                                                     
       
        // 用户角色限制条件
        StringBuffer titleCriteria = new StringBuffer();
        // Role terms are built first, but they are emitted after the department group below, so
        // the order of the OR groups is department first, then role.
        for(int i = 0; i < roleIds.size(); i++) {
        	String roleId = roleIds.get(i);
        	if(titleCriteria.length() > 0) {
        		titleCriteria.append(" OR ");
        	}
        	titleCriteria.append(" ( " + "roleId" + " ='" + roleId + "' AND type=3");
        	titleCriteria.append(" ) ");
        }
        
        //添加部门限制条件
        StringBuffer groupCriteria = new StringBuffer();
        for(int i = 0; i < depIds.size(); i++) {
        	String depId = depIds.get(i);
        	if(groupCriteria.length() > 0) {
        		groupCriteria.append(" OR ");
        	}
        	groupCriteria.append(" ( " + "depId" + " ='" + depId + "' AND type =2");
        	groupCriteria.append(" ) ");
        }
        
        //添加部门条件
        if(depIds.size() >= 1){	
        	// The outer parentheses keep each OR group together. This matters when the whole
        	// condition sits inside the FlowSecurity subquery in queryNewApps.
        	sql.append(" OR ( ");
            sql.append(groupCriteria.toString());
            sql.append(" ) ");
        }
        
        //添加角色条件
        if(roleIds.size() >= 1){	
        	sql.append(" OR ( ");
            sql.append(titleCriteria.toString());
            sql.append(" ) ");
        }
        
        // Closes the outermost parenthesis opened by the user term, so the caller can embed the
        // condition after a WHERE as a single unit.
        sql.append(" ) ");
        return sql.toString();
    }
}
