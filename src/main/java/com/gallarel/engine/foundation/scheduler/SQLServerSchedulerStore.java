/*
 * Pages the same two tables on SQL Server in the database itself. The outer SELECT TOP count takes
 * the first matching rows that are absent from an inner TOP start subquery. That subquery uses the
 * same filter and order, so the first start rows are left out and the result holds exactly one
 * page. A COUNT(*) query with the filter only supplies the total. Errors and cleanup are handled
 * as in the other store: an SQLException is logged and rethrown as MFFoundationException, and JDBC
 * objects are closed in finally.
 */
package com.gallarel.engine.foundation.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


public class SQLServerSchedulerStore extends AbstractSchedulerStore implements SchedulerStore
{

	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	public Page queryScheduledJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		
		if (log.isDebugEnabled()) {
			log.debug("query ScheduledJob info of filter #" + filter +" sortFilter is:" + sortFilter);
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try { 

			  // A negative count is clamped to 0 so TOP gets a valid number; TOP 0 returns no
			  // rows, and BasicPage then receives the clamped count.
			  if (count < 0) {
				    count = 0;
			   }
			String count_str = String.valueOf(count);
			String start_str;
			// Any start below 1 becomes "0", so the exclusion subquery matches nothing and the
			// page begins at the first row. For start=20, count=10, the query returns the first 10
			// rows not among the first 20, which are rows 21–30 in that order.
			if (start - 1 < 0) {
			    start_str = "0";
			   }
			else {
			    start_str = String.valueOf(start);
			   }
			   // paging via TOP and a subquery that skips the leading rows
			   StringBuffer sql = new StringBuffer();
			   sql.append(" SELECT  TOP " + count_str);	
			   sql.append(" JOB_GROUP,JOB_NAME,DESCRIPTION, START_TIME, END_TIME,PREV_FIRE_TIME,NEXT_FIRE_TIME,TRIGGER_STATE,TRIGGER_TYPE");
			   sql.append(" FROM ").append(getSchema()).append("WF_EVENT_TRIGGERS ");
			
			  String whereFilter  = null;	
			  // The sort is reused inside the subquery so the excluded rows are chosen in the same
			  // order as the outer rows; without a sort, which rows TOP picks is not defined.
			  String orderBy = (sortFilter != null && sortFilter.trim().length() != 0) ? sortFilter : "";
		
			
			if( filter != null && filter.trim().length() != 0 ){
				// The filter is wrapped in parentheses so an OR inside it cannot bind to the AND
				// NOT EXISTS that follows.
				whereFilter = "WHERE (" + filter + ")";
				
				sql = sql.append(whereFilter.toString());
				// Rows are matched on the JOB_GROUP and JOB_NAME pair, so a trigger is excluded
				// only when both values match a row in the skipped prefix.
				sql.append(" AND NOT EXISTS ( SELECT 1 FROM ( SELECT TOP "+ start_str +" JOB_GROUP AS P_GROUP, JOB_NAME AS P_NAME FROM "+getSchema() +"WF_EVENT_TRIGGERS " + whereFilter + " " + orderBy + ") P WHERE P.P_GROUP = JOB_GROUP AND P.P_NAME = JOB_NAME)");		
			}
			else{
				// A blank clause leaves the subquery without a WHERE, and the trim check later
				// keeps it out of the COUNT(*) query.
				whereFilter = "  "  ;			
				sql = sql.append(whereFilter.toString());
				sql.append(" WHERE NOT EXISTS ( SELECT 1 FROM ( SELECT TOP "+ start_str +" JOB_GROUP AS P_GROUP, JOB_NAME AS P_NAME FROM "+getSchema() +"WF_EVENT_TRIGGERS " + whereFilter + " " + orderBy + ") P WHERE P.P_GROUP = JOB_GROUP AND P.P_NAME = JOB_NAME)");	
			}
				
			if( sortFilter != null && sortFilter.trim().length() != 0 ){
				
				// The sort is appended right after the closing parenthesis, with no separator
				// added, so it must start with its own ORDER BY.
				sql.append(sortFilter);
				
			}
		
			
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			rs = stmt.executeQuery();

			
			List infos = new ArrayList();

			// No skipping is done here, because TOP and the exclusion subquery already limited the
			// rows to one page.
			while(rs.next()){			
					
				ScheduledJobInfo info = getScheduledJobFromRS(rs);
				infos.add(info);
				
			}				
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ").append(this.getSchema()).append("WF_EVENT_TRIGGERS ");
			
			// whereFilter holds only the filter condition, never the sort, so the count covers
			// every matching row.
			if(whereFilter != null && whereFilter.trim().length()>0){
				sqlSize.append(whereFilter);
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			
			BasicPage page = new BasicPage(infos, start, count,totalSize);

			return page;
			
		} catch (SQLException e) {
			log.fatal("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
			}
		}		
		
	}

	/**
	 * Same TOP-and-exclusion paging as queryScheduledJobInfos, but custom jobs are excluded by a
	 * single ID column with NOT IN.
	 */
	public Page queryCustomizedJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		
		if (log.isDebugEnabled()) {
			log.debug("query ScheduledJob process of filter #" + filter +" sortFilter is:" + sortFilter);
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try { 

			  if (count < 0) {
				    count = 0;
			   }
			String count_str = String.valueOf(count);
			String start_str;
			if (start - 1 < 0) {
			    start_str = "0";
			   }
			else {
			    start_str = String.valueOf(start);
			   }
			   StringBuffer sql = new StringBuffer();
			   sql.append(" SELECT  TOP " + count_str);	
			   sql.append(" ID,JOB_TYPE,DEFINED_JOB,PROCESS_DEF_ID,PROCESS_NAME, DURATION_VALUE,DURATION_UNIT_TYPE,START_VALUE,START_UNIT_TYPE,DESCRIPTION,STATUS,CREATED_DATE,CREATE_EVENT_TIME , REPEAT_COUNT");
			   sql.append(" FROM ").append(getSchema()).append("WF_EVENT_CUST_JOB ");
			
			  String whereFilter  = null;	
			  String orderBy = (sortFilter != null && sortFilter.trim().length() != 0) ? sortFilter : "";
		
			
			if( filter != null && filter.trim().length() != 0 ){
				whereFilter = "WHERE (" + filter + ")";
				
				sql = sql.append(whereFilter.toString());
				// The inner query takes the first start IDs under the same filter and order; the
				// outer query keeps only IDs outside that set.
				sql.append(" AND ID " + " NOT IN ( " + " SELECT TOP "+ start_str +" ID "  + " FROM "+getSchema() +"WF_EVENT_CUST_JOB " + whereFilter + " " + orderBy + ")");		
			}
			else{
				whereFilter = "  "  ;			
				sql = sql.append(whereFilter.toString());
				sql.append(" WHERE ID " + " NOT IN ( " + " SELECT TOP "+ start_str +" ID "  + " FROM "+getSchema() +"WF_EVENT_CUST_JOB " + whereFilter + " " + orderBy + ")");	
			}
				
			if( sortFilter != null && sortFilter.trim().length() != 0 ){
				
				sql.append(sortFilter);
				
			}
		
			
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			rs = stmt.executeQuery();

			
			List infos = new ArrayList();

			while(rs.next()){			
					
				CustomizedJobInfo info = getCustomizedJobFromRS(rs);
				infos.add(info);
				
			}				
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ").append(this.getSchema()).append("WF_EVENT_CUST_JOB ");
			
			if(whereFilter != null && whereFilter.trim().length()>0){
				sqlSize.append(whereFilter);
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			
			BasicPage page = new BasicPage(infos, start, count,totalSize);

			return page;
			
		} catch (SQLException e) {
			log.fatal("Unable to query ScheduledJob process of filter #" + filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException("Unable to query ScheduledJob process of filter #" + filter + " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			} catch (Exception e) {
			}
		}		
		
	}
	

}
