/*
 * Reads one page of scheduler rows from an Oracle database through a caller-supplied JDBC
 * connection, either trigger rows from WF_EVENT_TRIGGERS or customised job rows from
 * WF_EVENT_CUST_JOB. Each method wraps a filtered and sorted inner SELECT in two more levels. The
 * middle level caps ROWNUM at the page end and the outer level drops rows before the page start. A
 * separate COUNT(*) with the same filter supplies the total. The results, together with the
 * requested start and count, become a BasicPage, and row mapping and count reading come from the
 * inherited AbstractSchedulerStore helpers.
 */
package com.gallarel.engine.foundation.scheduler;

import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NAME OF COMPONENT: OracleSchedulerStore
 *
 * DESCRIPTION: oracle implementation of the scheduler store
 *
 */
public class OracleSchedulerStore extends AbstractSchedulerStore 
                                  implements SchedulerStore {
	/**
	 * Logger for the call trace and for failures.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	/**
	 * Logger that receives only the generated SQL text, so SQL tracing can be enabled separately.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	

	public OracleSchedulerStore() {
		super();
	}
		 

	/**
	 * query <code>SchedulerJobInfo</code>list.
	 * @param filter query filter.
	 * @param sortFilter sort information.
	 * @param start the first result.
	 * @param count the query result count.
	 * @param conn jdbc connection.
	 * @return total count of result in database,result in a page.
	 * @throws MFFoundationException
	 */
	public Page queryScheduledJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter );
		
		// Kept outside the try so the finally block can close whatever was opened before a
		// failure.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try{

			StringBuffer sql = new StringBuffer();
			// The outer SELECT names the job columns again so that rnum is not returned to
			// getScheduledJobFromRS.
			sql.append(" SELECT JOB_GROUP,JOB_NAME,"
                                  + "DESCRIPTION, START_TIME,"
                                  + " END_TIME,PREV_FIRE_TIME,"
                                  + "NEXT_FIRE_TIME,TRIGGER_STATE," 
                                  + "TRIGGER_TYPE" + " FROM ");
			// The middle level captures Oracle's ROWNUM for each row of the already sorted inner
			// result as the column rnum.
			sql.append(" (SELECT a.JOB_GROUP,a.JOB_NAME,a." 
                                     + "DESCRIPTION, a.START_TIME, a." 
                                     + "END_TIME,a.PREV_FIRE_TIME,a." 
                                     + "NEXT_FIRE_TIME,a.TRIGGER_STATE,a." 
                                     + "TRIGGER_TYPE" + ", rownum rnum from ");
			// The innermost SELECT applies filter and sort; the schema string is joined to the
			// table name with nothing in between.
			sql.append(" (SELECT JOB_GROUP,JOB_NAME," 
                                   + "DESCRIPTION, START_TIME,"
                                   + " END_TIME,PREV_FIRE_TIME,"
                                   + "NEXT_FIRE_TIME,TRIGGER_STATE," 
                                   + "TRIGGER_TYPE" + " FROM " + this.getSchema()+"WF_EVENT_TRIGGERS" + " ");
			// filter is prefixed with "WHERE ", while sortFilter is appended verbatim with no
			// separator; when only sortFilter has content it alone follows the table name.
			String whereFilter = null;
			if(filter != null && filter.trim().length() !=0)
			   whereFilter = "WHERE " + filter ;
			if(sortFilter !=null && sortFilter.trim().length() !=0)
			   if(whereFilter !=null && whereFilter.trim().length() != 0)
			   whereFilter = whereFilter + sortFilter;
			   else
			   whereFilter = sortFilter;  
			
			if(whereFilter!=null)
			sql = sql.append(whereFilter.toString());
			// The upper bound is tested on ROWNUM inside the middle level, but the lower bound is
			// tested on the aliased rnum outside it. ROWNUM is assigned as rows are produced, so a
			// lower-bound test on ROWNUM itself at that level would reject the first row and
			// therefore every row.
			sql.append("   ) a " + "where rownum <= ?  " + ')' + " where  rnum>= ?  " );
			stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }  
			
			// The binding order follows placeholder order, upper bound first: start 20 and count
			// 10 give rownum <= 30 and rnum >= 21, which is rows 21 to 30.
			stmt.setInt(1, start + count);
			stmt.setInt(2, start + 1);
			rs = stmt.executeQuery();

			List infos = new ArrayList();
			while(rs.next()){
				ScheduledJobInfo info = this.getScheduledJobFromRS(rs);
				infos.add(info);
			}
			StringBuffer sqlSize = new StringBuffer();
			// The total counts all rows matching filter; sortFilter is not needed for a count and
			// is left out.
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+"WF_EVENT_TRIGGERS" +" ");
			if(!CommonUtil.isNullOrEmpty(filter)){
	            sqlSize.append(" WHERE ");
			    sqlSize.append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString()); 
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sqlSize.toString());
            }
            
			rsSize = stmtSize.executeQuery();
            int totalSize = this.getEntityTotalSize(rsSize);

			// start and count are passed as requested, so the list may be shorter than count on
			// the final page.
			BasicPage page = new BasicPage(infos,start,count,totalSize);
			return page;
		} catch(SQLException e) {
			e.printStackTrace();
			// On SQLException the failure is logged at fatal level and rethrown as an
			// MFFoundationException carrying both filter strings in its message.
			log.fatal("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter , e);
			throw new MFFoundationException("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter );
		}finally{
			// Closes the result sets and statements only; the connection stays open for the
			// caller.
			try {
				if(rs != null)
				rs.close();
				if(stmt != null)
				stmt.close();
				if(rsSize != null)
				rsSize.close();	
				if(stmtSize!=null)
					stmtSize.close();
			} catch ( Exception e) {}
		}
	}
	/**
	 * query <code>CustomizedJobInfo</code>list.
	 * @param filter query filter.
	 * @param sortFilter sort information.
	 * @param start the first result.
	 * @param count the query result count.
	 * @param conn jdbc connection.
	 * @return total count of result in database,result in a page.
	 * @throws MFFoundationException
	 */
	public Page queryCustomizedJobInfos(String filter, String sortFilter, int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("query ScheduledJob process of filter #" + filter + " sortFilter is:" + sortFilter );
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try{

			// Same three-level ROWNUM paging as queryScheduledJobInfos, applied to the fourteen
			// columns of WF_EVENT_CUST_JOB, with rows mapped by getCustomizedJobFromRS.
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,"
			                      + "JOB_TYPE,"
			                      + "DEFINED_JOB,"
			                      + "PROCESS_DEF_ID,"
			                      + "PROCESS_NAME, " 
			                      + "DURATION_VALUE,"
			                      + "DURATION_UNIT_TYPE,"
			                      + "START_VALUE,"
			                      + "START_UNIT_TYPE,"
			                      + "DESCRIPTION,"
			                      + "STATUS,"
			                      + "CREATED_DATE,"
			                      + "CREATE_EVENT_TIME, "
			                      + "REPEAT_COUNT" + " FROM ");
			sql.append(" (SELECT a.ID,a." 
									 + "JOB_TYPE,a."
									 + "DEFINED_JOB,a."
									 + "PROCESS_DEF_ID,a."
									 + "PROCESS_NAME, a." 
									 + "DURATION_VALUE,a."
									 + "DURATION_UNIT_TYPE,a."
									 + "START_VALUE,a."
									 + "START_UNIT_TYPE,a."
									 + "DESCRIPTION,a."
									 + "STATUS,a."
									 + "CREATED_DATE, a."
									 + "CREATE_EVENT_TIME, a."
									 + "REPEAT_COUNT" + ", rownum rnum from ");
			sql.append(" (SELECT ID,"
								   + "JOB_TYPE," 
								   + "DEFINED_JOB,"
								   + "PROCESS_DEF_ID,"
			                       + "PROCESS_NAME, " 
				                   + "DURATION_VALUE,"
				                   + "DURATION_UNIT_TYPE,"
				                   + "START_VALUE,"
				                   + "START_UNIT_TYPE,"
				                   + "DESCRIPTION,"
				                   + "STATUS,"
				                   + "CREATED_DATE,"
				                   + "CREATE_EVENT_TIME, "
				                   + "REPEAT_COUNT" + " FROM "
								   + this.getSchema()+"WF_EVENT_CUST_JOB" + " ");
			String whereFilter = null;
			if(filter != null && filter.trim().length() !=0)
			   whereFilter = "WHERE " + filter ;
			if(sortFilter !=null && sortFilter.trim().length() !=0)
			   if(whereFilter !=null && whereFilter.trim().length() != 0)
			   whereFilter = whereFilter + sortFilter;
			   else
			   whereFilter = sortFilter;  
			
			if(whereFilter!=null)
			sql = sql.append(whereFilter.toString());
			// The upper bound is on ROWNUM in the middle level and the lower bound is on rnum in
			// the outer level, for the same reason as in the trigger query.
			sql.append("   ) a " + "where rownum <= ?  " + ')' + " where  rnum>= ?  " );
			stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }  
			
			// Upper bound first, then lower, e.g. start 0 and count 15 give rownum <= 15 and rnum
			// >= 1.
			stmt.setInt(1, start + count);
			stmt.setInt(2, start + 1);
			rs = stmt.executeQuery();

			List infos = new ArrayList();
			while(rs.next()){
				CustomizedJobInfo info = this.getCustomizedJobFromRS(rs);
				infos.add(info);
			}
			StringBuffer sqlSize = new StringBuffer();
			// Counts every WF_EVENT_CUST_JOB row that matches filter, regardless of the page
			// bounds.
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+"WF_EVENT_CUST_JOB" +" ");
			if(!CommonUtil.isNullOrEmpty(filter)){
	            sqlSize.append(" WHERE ");
			    sqlSize.append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sqlSize.toString());
            }
            
			rsSize = stmtSize.executeQuery();
            int totalSize = this.getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(infos,start,count,totalSize);
			return page;
		} catch(SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter , e);
			throw new MFFoundationException("Unable to query ScheduledJob info of filter #" + filter + " sortFilter is:" + sortFilter );
		}finally{
			// Releases JDBC statements and result sets; the supplied connection is not closed
			// here.
			try {
				if(rs != null)
				rs.close();
				if(stmt != null)
				stmt.close();
				if(rsSize != null)
				rsSize.close();	
				if(stmtSize!=null)
					stmtSize.close();				
			} catch ( Exception e) {}
		}
	}
}
