/*
 * Pages scheduled-trigger rows and customized-job rows for a database without server-side paging.
 * Each query method builds the SELECT from a caller-supplied WHERE fragment and sort fragment,
 * reads the whole result and skips rows until the requested window is reached. A second COUNT(*)
 * query gives the total. Row mapping and count reading come from the inherited
 * getScheduledJobFromRS, getCustomizedJobFromRS and getEntityTotalSize helpers. An SQLException is
 * logged and rethrown as MFFoundationException, and all four JDBC objects are closed in finally.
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


public class PointBaseSchedulerStore extends AbstractSchedulerStore implements SchedulerStore
{

	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	/**
	 * filter is raw SQL placed after WHERE, and sortFilter is appended verbatim, so it must carry
	 * its own ORDER BY keyword; start is a zero-based row offset and count the page size.
	 */
	public Page queryScheduledJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		
		if (log.isDebugEnabled()) {
			log.debug("query ScheduledJob info of filter #" + filter +" sortFilter is:" + sortFilter);
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try { 

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");											
			sql.append(" JOB_GROUP,JOB_NAME,DESCRIPTION, START_TIME, END_TIME,PREV_FIRE_TIME,NEXT_FIRE_TIME,TRIGGER_STATE,TRIGGER_TYPE");
			sql.append(" FROM ").append(getSchema()).append("WF_EVENT_TRIGGERS ");
			
			String whereFilter  = null;	
			String whereFilter2  = null;	
			if( filter != null && filter.trim().length() != 0 ){
				whereFilter = " WHERE " + filter;
			}		
			// The filter-only clause is saved before the sort is added, so the COUNT(*) query gets
			// the WHERE condition without any ORDER BY.
			whereFilter2 = whereFilter;	
				
			if( sortFilter != null && sortFilter.trim().length() != 0 ){
				// With no filter, the sort fragment alone becomes the suffix; with both, the
				// result is " WHERE <filter> <sort>".
				if ( whereFilter == null || whereFilter.trim().length() == 0 ){
					whereFilter = " " + sortFilter;
				}else{
					whereFilter += " " + sortFilter;
				}
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			rs = stmt.executeQuery();

			// paging is done by skipping rows in the result set
			List infos = new ArrayList();
			// The index starts at -1 so the first row becomes 0. For start=10, count=5, rows 0–9
			// are read and skipped, rows 10–14 are mapped, and the loop breaks when row 15
			// arrives. Skipped rows are still fetched from the database.
			int index = -1;
			while(rs.next()){	
		
				if(++index < start ){
					continue;
				}
				
				if( index >= start + count ){
					break;
				}
					
				ScheduledJobInfo info = getScheduledJobFromRS(rs);
				infos.add(info);
			}				
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ").append(this.getSchema()).append("WF_EVENT_TRIGGERS ");
			if(whereFilter2 != null && whereFilter2.trim().length()>0){
				sqlSize.append(whereFilter2);
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			
			// The page records the requested start and count, not infos.size(), so the last page
			// can hold fewer items than count.
			BasicPage page = new BasicPage(infos, start, count,totalSize);

			return page;
			
		} catch (SQLException e) {
			log.fatal("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter);
		} finally {
			// Errors from close are swallowed, so they cannot replace the returned page or the
			// MFFoundationException already being thrown.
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
	 * Same client-side paging and count steps as queryScheduledJobInfos, run against
	 * WF_EVENT_CUST_JOB and mapped with getCustomizedJobFromRS.
	 */
	public Page queryCustomizedJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		
		if (log.isDebugEnabled()) {
			log.debug("query CustomizedJob of filter #" + filter +" sortFilter is:" + sortFilter);
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try { 

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  ");											
			sql.append(" ID,JOB_TYPE,DEFINED_JOB,PROCESS_DEF_ID,PROCESS_NAME, DURATION_VALUE,DURATION_UNIT_TYPE,START_VALUE,START_UNIT_TYPE,DESCRIPTION,STATUS,CREATED_DATE,CREATE_EVENT_TIME, REPEAT_COUNT ");
			sql.append(" FROM ").append(getSchema()).append("WF_EVENT_CUST_JOB ");
			
			String whereFilter  = null;	
			String whereFilter2  = null;	
			if( filter != null && filter.trim().length() != 0 ){
				whereFilter = " WHERE " + filter;
			}		
			whereFilter2 = whereFilter;	
				
			if( sortFilter != null && sortFilter.trim().length() != 0 ){
				if ( whereFilter == null || whereFilter.trim().length() == 0 ){
					whereFilter = " " + sortFilter;
				}else{
					whereFilter += " " + sortFilter;
				}
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			rs = stmt.executeQuery();
			
			List infos = new ArrayList();
			int index = -1;
			while(rs.next()){	
		
				if(++index < start ){
					continue;
				}
				
				if( index >= start + count ){
					break;
				}
					
				CustomizedJobInfo info = getCustomizedJobFromRS(rs);
				infos.add(info);
			}				
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM ").append(this.getSchema()).append("WF_EVENT_CUST_JOB ");
			
			if(whereFilter2 != null && whereFilter2.trim().length()>0){
				sqlSize.append(whereFilter2);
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
			log.fatal("Unable to query CustomizedJob of filter #" + filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException("Unable to query CustomizedJob of filter #" + filter + " sortFilter is:" + sortFilter);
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
