/*
 * Spring controller that answers two mobile list queries by writing JSON text straight to the
 * response and then returning null. queryArchives first opens a JDBC connection from DBHelper,
 * calls the database function getChildLstSet for parentId, and keeps the returned ids that exist
 * in mo_archive_ins_info; those ids, together with parentId, become an OR group on parentId in an
 * HQL filter. Both query methods then add an optional keyword LIKE clause and paging values from
 * request parameters, pass them to ArchiveService, and wrap the returned fragment as {"data":
 * ...}.
 */
package com.gallarel.client.foundation.mobile.archive.action;

import com.gallarel.client.foundation.mobile.archive.service.ArchiveService;
import com.gallarel.extention.DBHelper;
import com.gallarel.client.common.action.BaseAction;

import java.io.IOException;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope gives every lookup of this bean its own instance rather than one shared
 * instance.
 */
@Controller(value="mobile-ArchiveAction")
@Scope("prototype")
public class ArchiveAction extends BaseAction {

    @Resource ArchiveService	 archiveService;

    /** 
     * <p>Description:归档查询:查询parentId及其所有下级目录下的归档</p>
     */
    public String queryArchives()  throws SQLException{
	String parentId=request.getParameter("parentId");
	
	Connection conn = null;
	CallableStatement cstmt = null;
	PreparedStatement ps = null;
	ResultSet rs=null;
	
	Set parentIds=new HashSet();
	try{
		conn = DBHelper.getConnection();
		// JDBC escape syntax for a stored function: parameter 1 receives the VARCHAR result and
		// parameter 2 carries parentId.
		String sql = "{? = call getChildLstSet(?)}";
		cstmt = conn.prepareCall(sql);
		cstmt.registerOutParameter(1, Types.VARCHAR);
		cstmt.setString(2, parentId);
		cstmt.execute();
		String value = cstmt.getString(1);
		// FIND_IN_SET matches a C_UUID that appears in the comma-separated string, so a value of
		// "a,b,c" returns whichever of those three rows exist.
		sql = "select C_UUID from mo_archive_ins_info where FIND_IN_SET(C_UUID, ?)";
		ps = conn.prepareStatement(sql);
		ps.setString(1, value);
		rs = ps.executeQuery();
		while (rs.next()) {
			String id = rs.getString(1);
			parentIds.add(id);
		}
	}catch(Exception e){
		e.printStackTrace();
		// Any failure, including a driver or lookup error, is rethrown as the SQLException this
		// method declares.
		throw new SQLException(e);
	}finally{
		// Each close sits in its own try block, so a failure closing one resource does not stop
		// the others from being closed.
		try{
			if(conn!=null){
				conn.close();
			}
		}catch(Exception e){}
		try{
			if(cstmt!=null){
				cstmt.close();
			}
		}catch(Exception e){}
		try{
			if(ps!=null){
				ps.close();
			}
		}catch(Exception e){}
		try{
			if(rs!=null){
				rs.close();
			}
		}catch(Exception e){}
		
	}
	
	// Builds the OR group, e.g. parentId "p" with found ids {"a","b"} gives " parentId ='p'  or
	// parentId='a'  or  parentId='b' "; the set is a HashSet, so the order of the or-terms is not
	// fixed.
	StringBuffer parentIdsFilter=new StringBuffer();
	parentIdsFilter.append(" parentId ='");
	parentIdsFilter.append(escapeHql(parentId));
	parentIdsFilter.append("' ");
	for (Iterator iter = parentIds.iterator(); iter.hasNext();) {
		String pid=(String)iter.next();
		parentIdsFilter.append(" or ");
		parentIdsFilter.append(" parentId='");
		parentIdsFilter.append(pid);
		parentIdsFilter.append("' ");
	   
	}
	
	// The OR group is parenthesised so that it binds as one term with the archiveType, status and
	// deleteFlag conditions.
	String filter = "( archiveType <> 4 or (archiveType = 4 and relativeArcId is null)) and status = 1 and deleteFlag = 0 and ("+parentIdsFilter+")";
	
	String order = " Order By o.cOrder desc ";
	int startNum = 0;
	int pageSize = 20;

	String queryKeyword = request.getParameter("queryKeyword");
	String queryStartNum = request.getParameter("queryStartNum");
	String queryPageSize = request.getParameter("queryPageSize");

	// The keyword is used only when it is non-blank, and it is escaped before it goes inside the
	// quoted LIKE literal.
	if (queryKeyword != null && queryKeyword.trim().length() > 0) {
	    	filter += " and o.archiveName LIKE '%" + escapeHql(queryKeyword) + "%'";			
	}


	// Defaults are start 0 and page size 20; a value that is not numeric makes parseInt throw
	// NumberFormatException, which is not caught here.
	if (queryStartNum != null) {
	    startNum = Integer.parseInt(queryStartNum);
	}
	if (queryPageSize != null) {
	    pageSize = Integer.parseInt(queryPageSize);
	}
	
	StringBuffer result = new StringBuffer();
	// The service returns `[...], "totalPageNum":n, "curPageNum":m`, so wrapping it between this
	// prefix and "}" yields one complete JSON object.
	result.append("{\"data\":");

	// 将分页数据写到StringBuffer
	result.append(archiveService.queryArchivesJson(filter, order, startNum, pageSize));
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
     * <p>Description:归档分类查询</p>
     */
    public String queryCatalogs() {

	// The filter starts as a single space, which the service's trim check treats as empty, so no
	// WHERE clause is added unless a keyword is given.
	String filter = " ";
	String queryKeyword = request.getParameter("queryKeyword");
	request.getParameter("queryType");
	String queryStartNum = request.getParameter("queryStartNum");
	String queryPageSize = request.getParameter("queryPageSize");

	String order = " Order By o.cOrder asc";
	int startNum = 0;
	int pageSize = 20;
	if (queryKeyword != null && queryKeyword.trim().length() > 0) {
	     // For the keyword "plan", the filter becomes " o.name LIKE '%plan%'".
	     filter  += " o.name LIKE '%" + escapeHql(queryKeyword) + "%'";
	}

	if (queryStartNum != null) {
	    startNum = Integer.parseInt(queryStartNum);
	}
	if (queryPageSize != null) {
	    pageSize = Integer.parseInt(queryPageSize);
	}
	
	StringBuffer result = new StringBuffer();
	result.append("{\"data\":");

	// 将分页数据写到StringBuffer
	result.append(archiveService.queryArchiveCatalogsJson(filter, order, startNum, pageSize));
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

    // 转义单引号，防止拼接到HQL字符串常量时被注入
    private static String escapeHql(String value) {
	// Backslashes are doubled and single quotes are doubled; for example O'Brien becomes O''Brien.
	// Null is returned as null.
	return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }


    public ArchiveService getArchiveService() {
        return archiveService;
    }

    public void setNoticeService(ArchiveService archiveService) {
        this.archiveService = archiveService;
    }

    /**
     * Prints id to standard output and returns it with "test" appended, e.g. "7" gives "7test".
     */
    public String getTestValue(String id) {
        System.out.println(id);
        return id+"test";
    }
}
