/*
 * Reads pages of workflow audit-trail rows from WF_AUDIT_TRAIL in SQL Server syntax. The page is
 * cut in the database with TOP and a NOT IN subquery, not by scanning rows in Java. The three
 * queries select by activity instance, by process instance, or by caller-supplied WHERE and sort
 * text. Each then runs a COUNT(*) with the same condition and returns the rows and total as a
 * BasicPage. Row mapping, the schema prefix and reading the count come from inherited helpers, and
 * the caller keeps the connection open.
 */
package com.gallarel.engine.foundation.audittrail;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.AuditTrailVO;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p.Title: SQLServerAuditTrailStore</p>
 * <p>Description: audittrail 读取工具类</p>
 */
public class SQLServerAuditTrailStore extends AbstractAuditTrailStore{

/**
 * Logic messages go to the "MatrixLogic" log and SQL text goes to the separate "MatrixSQL" log, so
 * each can be enabled on its own.
 */
private static final Log log = LogFactory.getLog("MatrixLogic");
	
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	@Override
	public Page getAuditsOfActivity(String aiid,int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get auditTrails of activity #" + aiid );
		}
	
		PreparedStatement stmt=null;
		ResultSet  rs=null;
		ResultSet  rsSize=null;
		PreparedStatement stmtSize=null;
		try {			
			// A negative count becomes 0, which gives TOP 0 and an empty page. The clamped value
			// is also what BasicPage receives.
			if (count < 0) {
				count = 0;
			}
			String count_str = String.valueOf(count);
			String start_str = null;
			// Any start below 1 becomes TOP 0 in the subquery, which excludes nothing, so start 0
			// and start -5 both return the first rows. A start of 1 or more is the number of rows
			// skipped.
			if ((start - 1) < 0) {
				start_str = "0";
			} else {
				start_str = String.valueOf(start);
			}
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TOP "+count_str +" AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
			sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME ");
			sql.append(" FROM " + getSchema() + "WF_AUDIT_TRAIL");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			// The first start rows are skipped by excluding their AUDIT_IDs. With start 20 and
			// count 10, the subquery takes the 20 lowest AUDIT_IDs for the activity, and the outer
			// TOP 10 returns the next 10 in AUDIT_ID order. Both queries must order by AUDIT_ID
			// for this to hold.
			sql.append(" AND AUDIT_ID  NOT IN ( "
					+ " SELECT TOP " + start_str + " AUDIT_ID  FROM "
					+ getSchema()  + "WF_AUDIT_TRAIL WHERE ACTIVITY_INS_ID = ? ORDER BY AUDIT_ID)");
			sql.append(" ORDER BY AUDIT_ID");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// The activity id is bound twice: placeholder 1 sits in the outer WHERE and
			// placeholder 2 in the subquery.
			stmt.setString(1,aiid);
			stmt.setString(2,aiid);
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			
			// The database has already cut the page, so every returned row is kept without index
			// checks.
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs,audit);
				audits.add(audit);
			}
			
			//查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			sqlSize.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmtSize=conn.prepareStatement(sqlSize.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1,aiid);
			rsSize = stmtSize.executeQuery();
			
			int totalSize = getEntityTotalSize(rsSize);
			Page page = new BasicPage(audits,start,count,totalSize);
			return page;
		}
		catch(SQLException e){
			log.fatal("Unable to get auditTrails of activity #" + aiid, e);
			throw new MFFoundationException("Unable to get auditTrails of activity#" + aiid);
		}finally{
			// Close failures are printed and swallowed so they cannot replace the returned page or
			// the exception already being thrown.
			try {
				if(rs!=null) rs.close();
				if(stmt!=null) stmt.close();
				if(rsSize!=null) rsSize.close();
				if(stmtSize!=null) stmtSize.close();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	
	/**
	 * 查询audit list 数据，过滤，排序
	 * @param filter  数据过滤的sql where 语句
	 * @param sortFilter  排序字段
	 * @param start 
	 * @param count
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	@Override
	public Page queryAudits(String filter,String sortFilter,int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter);
		}
	
		PreparedStatement stmt=null;
		ResultSet  rs=null;
		ResultSet  rsSize=null;
		PreparedStatement stmtSize=null;
		try{
			if (count < 0) {
				count = 0;
			}
			String count_str = String.valueOf(count);
			String start_str = null;
			if ((start - 1) < 0) {
				start_str = "0";
			} else {
				start_str = String.valueOf(start);
			}							
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TOP "+count_str +" AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
			sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME ");			
			sql.append("  FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			
			// sortFilter is used twice: inside the subquery, so the skipped rows are the first
			// start rows in the same order, and again at the end of the outer query. It must be a
			// full clause such as "ORDER BY OPERATE_DATE"; without it, neither query is ordered.
			String subSort = (sortFilter != null && sortFilter.trim().length() != 0) ? " " + sortFilter : "";
			String whereFilter = null;
			if (filter != null && filter.trim().length() != 0) {
				// The filter is wrapped in parentheses so an OR inside it cannot bind to the AND
				// NOT IN that follows. whereFilter is kept to reuse in the count query.
				whereFilter = "WHERE (" + filter + ") ";
				sql = sql.append(whereFilter.toString());
				sql.append(" AND AUDIT_ID  NOT IN ( "
						+ " SELECT TOP " + start_str + " AUDIT_ID  FROM "
						+ getSchema()  + "WF_AUDIT_TRAIL WHERE (" + filter + ")" + subSort + ")");
			} else {
				// With no filter, whereFilter stays blank, so the count query counts every row in
				// the table.
				whereFilter = "  ";
				sql = sql.append(whereFilter.toString());
				sql.append(" WHERE AUDIT_ID  NOT IN ( "
						+ " SELECT TOP " + start_str + " AUDIT_ID  FROM "
						+ getSchema()  + "WF_AUDIT_TRAIL" + subSort + ")");
			}	
			if (sortFilter != null && sortFilter.trim().length() != 0) {				
				// No parameters are bound anywhere in this method, so filter and sortFilter must
				// hold literal SQL.
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			rs = stmt.executeQuery();			
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs,audit);
				audits.add(audit);
			}
			//查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_AUDIT_TRAIL ");			
			// The count uses only the filter, without NOT IN or the sort, so the total is every
			// matching row regardless of start and count.
			sqlSize.append(whereFilter.toString());
			stmtSize=conn.prepareStatement(sqlSize.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sqlSize.toString());
			}
		    rsSize = stmtSize.executeQuery();
			
			int totalSize = getEntityTotalSize(rsSize);
		    Page page = new BasicPage(audits,start,count,totalSize);

			return page;
		}
		catch(SQLException e){
			log.fatal("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter, e);
			throw new MFFoundationException("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter);
		}finally{
			try {
				if(rs!=null) rs.close();
				if(stmt!=null) stmt.close();
				if(rsSize!=null) rsSize.close();
				if(stmtSize!=null) stmtSize.close();	
			} catch (Exception e) {
				e.printStackTrace();
			}				
			
		}	 
		 
	}
	
	/**
	 * 获取实例相关的audit list 数据
	 */
	@Override
	public Page getAuditsOfProcess(String piid,int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get auditTrails of process #" + piid );
		}
		
		PreparedStatement stmt=null;
		ResultSet  rs=null;
		ResultSet  rsSize=null;
		PreparedStatement stmtSize=null;
		try {	
			// Same TOP and NOT IN paging as getAuditsOfActivity, keyed on PROCESS_INS_ID. Both
			// placeholders take the process id, and the count uses the same condition.
			if (count < 0) {
				count = 0;
			}
			String count_str = String.valueOf(count);
			String start_str = null;
			if ((start - 1) < 0) {
				start_str = "0";
			} else {
				start_str = String.valueOf(start);
			}
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TOP "+count_str +" AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND, OPERATOR,OPERATOR_NAME,");
			sql.append(" OPERATE_DATE,ACTIVITY_NAME, PROCESS_NAME ");
			sql.append(" FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			sql.append(" WHERE PROCESS_INS_ID = ? ");
			sql.append(" AND AUDIT_ID  NOT IN ( "
					+ " SELECT TOP " + start_str + " AUDIT_ID  FROM "
					+ getSchema()  + "WF_AUDIT_TRAIL WHERE PROCESS_INS_ID = ? ORDER BY AUDIT_ID)");
			sql.append(" ORDER BY AUDIT_ID");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1,piid);
			stmt.setString(2,piid);
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
						
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs,audit);
				audits.add(audit);
			}			

			//查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			sqlSize.append(" WHERE PROCESS_INS_ID = ? ");
			stmtSize=conn.prepareStatement(sqlSize.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1,piid);
			rsSize = stmtSize.executeQuery();
			
			int totalSize = getEntityTotalSize(rsSize);
			Page page = new BasicPage(audits,start,count,totalSize);
			return page;
		}
		catch(SQLException e){
			log.fatal("Unable to get auditTrails of process #" + piid, e);
			throw new MFFoundationException("Unable to get auditTrails of process#" + piid);
		}finally{
			try {
			    if(rs!=null) rs.close();
			    if(stmt!=null) stmt.close();
				if(rsSize!=null) rsSize.close();
				if(stmtSize!=null) stmtSize.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
