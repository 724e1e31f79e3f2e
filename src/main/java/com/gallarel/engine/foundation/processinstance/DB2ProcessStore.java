/*
 * Reads paged lists of process instances from DB2, one method for WF_INS_PROCESS and one for
 * WF_HIS_PROCESS, each returning a BasicPage. Each method builds a nested SELECT. Its inner part
 * applies the caller's filter and an optional administrator check, numbers the sorted rows with
 * rownumber(), and keeps only the requested range through two bound parameters. A second COUNT(*)
 * query reuses the same WHERE text to get the total for the page. Statements and result sets are
 * closed before returning, while the passed-in connection stays open for the caller.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description DB2 流程数据持久操作
 */
public class DB2ProcessStore extends AbstractProcessStore implements ProcessInstanceStore {
	/**
	 * Receives flow messages and the fatal error logged on query failure, while sqlLog below
	 * receives only the generated SQL text at debug level.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	

	/**
	 * Returns one page of rows from WF_INS_PROCESS plus the total number of matching rows. filter
	 * is raw SQL condition text placed after WHERE, and user must be non-null when isAuthorized is
	 * true because its ids are read to build the check.
	 */
	public Page queryProcessInses(String filter, String sortFilter, boolean isAuthorized, 
			      String sessionId, MFUser user, int start, int count, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
			log.debug("query process instances for#" + filter);
		}
		// start is a zero-based offset, so 0 is valid; count must be at least 1 or the row range
		// below would end before it starts.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
        
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try {
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH   FROM ");
			sql.append("(SELECT a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PACKAGE_TMPL_ID,a.PROCESS_NAME,a.DESCRIPTION,");
			sql.append("a.CREATOR,a.STARTER,STATUS,a.PARENT_PTID,a.PARENT_PIID,a.PARENT_PNAME,");
			sql.append("a.STARTED_DATE,a.CREATED_DATE,a.TOP_PIID,a.TOP_PTID,a.TOP_PNAME, ");
			sql.append("a.COMPLETED_DATE,a.LAST_MODIFIED_DATE,a.PENDING_STATUS,");
			// rownumber() OVER() numbers the rows produced by the inner subquery, which is sorted
			// by priority then start date, giving the 1-based ROW_NEXT used for paging.
			sql.append("a.PROCESS_INS_ID,a.PRIORITY ,a.EXPIRED_DATE,a.WORK_DURATION,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH , rownumber() OVER() AS ROW_NEXT from ");
			sql.append("(SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			// The schema text is concatenated straight onto the table name, so whatever getSchema
			// returns must already end with its separator.
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH   FROM ").append(getSchema()).append("WF_INS_PROCESS ");			
			
			
			StringBuffer whereFilter = new StringBuffer();
			// Only a non-blank filter produces a WHERE; a blank or null filter leaves the clause
			// empty, so every row is read.
			if (filter != null && filter.trim().length() != 0)
				whereFilter.append("WHERE " + filter);			
			
			
			// When authorized, an IN subquery on the administrator table keeps only instance ids
			// whose entries match criteria built from the user's id, department ids, role ids and
			// positions. It joins the caller's filter with AND, or starts the clause itself when
			// there is no filter.
			if (isAuthorized) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				// Any placeholders in this criteria text are bound by setUserParameters below,
				// ahead of the two row bounds, so their number and order must match what that call
				// binds.
				String criteria = generateCriteria(user.getUserId(),user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(getSchema() + " WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
	            whereFilter.append(" ) ");
			}
			
			// Without sortFilter the outer query repeats the default ordering, because in SQL,
			// selecting from the numbered derived table does not by itself keep row order.
			if (sortFilter == null || sortFilter.trim().length() == 0){
				sql.append(whereFilter.toString());
				sql.append("  ORDER BY PRIORITY DESC, STARTED_DATE DESC ) a ) AS WF_INS_PROCESS1 " + "WHERE ROW_NEXT BETWEEN ? and ?  ORDER BY PRIORITY DESC, STARTED_DATE DESC ");	
			}else{
				sql.append(whereFilter.toString());
				// A supplied sortFilter is appended verbatim after the row-range predicate, so it
				// must be a complete clause such as an ORDER BY. It only orders rows already
				// picked by the default ranking and does not change which rows fall in the page.
				sql.append("  ORDER BY PRIORITY DESC, STARTED_DATE DESC ) a  )  AS WF_INS_PROCESS1 " + " WHERE ROW_NEXT BETWEEN ? and ? ");
				sql.append(sortFilter);
			}
			
			
			stmt = conn.prepareStatement(sql.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			
			// i holds the last bound parameter index. setUserParameters receives it, and the
			// result is incremented before each row bound, so the bounds land right after the
			// authorization parameters.
			int i = 0;
			
			if (isAuthorized) {
				i = this.setUserParameters(user, stmt, i);
			}
			
			
			i++;
			// Converts the zero-based offset to inclusive ROW_NEXT bounds: start 20 and count 10
			// bind 21 and 30, returning rows 21 through 30.
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, start + count);

			rset = stmt.executeQuery();
			
			List processList = new ArrayList();
			
			ProcessInstanceVO processIns = null;
			// Each row gets a fresh VO filled by getProcessInsVOFromResultSet; the last page may
			// hold fewer than count rows.
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);

			}
			
			// The total comes from a separate COUNT(*) over the same WHERE text, with no paging or
			// sorting, so it counts every matching row.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*)  FROM " + getSchema() + "WF_INS_PROCESS ");
			sqlSize.append(whereFilter.toString());
		
			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			
			int j = 0;
			
			// The count statement needs the same authorization parameters as the main query, bound
			// again from index 0; it has no row-range placeholders.
			if (isAuthorized) {
				j = this.setUserParameters(user, stmtSize, j);
			}
			
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);	
			
			// BasicPage receives the requested start and count rather than the number of rows
			// read, together with the full total.
			Page page = new BasicPage(processList, start, count, totalSize);			

			return page;			
			
		}catch (SQLException e) {

			// An SQLException from either query is logged and rethrown wrapped in
			// MFFoundationException, with the filter text in the message.
			log.fatal("Unable to query process instance List for #" + filter, e);
			throw new MFFoundationException(
					"Unable to query process instance List for #" + filter, e);
		}finally {
			// Closes both result sets and statements but not conn, which belongs to the caller;
			// exceptions raised while closing are only printed.
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
                                
                if (rsSize != null)
					rsSize.close();
                if (stmtSize != null)
					stmtSize.close();                                
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Same paging and counting as queryProcessInses, but reads WF_HIS_PROCESS and checks
	 * administrator entries in WF_HIS_ADMINISTRATOR; the same rules for filter, user, start and
	 * count apply.
	 */
	public Page queryProcessInsHistorys(String filter, String sortFilter, boolean isAuthorized, 
			      String sessionId, MFUser user, int start, int count, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
			log.debug("query process instances for#" + filter);
		}
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
        
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		
		try {
			
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH   FROM ");
			sql.append("(SELECT a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PACKAGE_TMPL_ID,a.PROCESS_NAME,a.DESCRIPTION,");
			sql.append("a.CREATOR,a.STARTER,STATUS,a.PARENT_PTID,a.PARENT_PIID,a.PARENT_PNAME,");
			sql.append("a.STARTED_DATE,a.CREATED_DATE,a.TOP_PIID,a.TOP_PTID,a.TOP_PNAME, ");
			sql.append("a.COMPLETED_DATE,a.LAST_MODIFIED_DATE,a.PENDING_STATUS,");
			sql.append("a.PROCESS_INS_ID,a.PRIORITY ,a.EXPIRED_DATE,a.WORK_DURATION,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH , rownumber() OVER() AS ROW_NEXT from ");
			sql.append("(SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH   FROM ").append(getSchema()).append("WF_HIS_PROCESS ");			
			
			
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0)
				whereFilter.append("WHERE " + filter);			
			
			
			if (isAuthorized) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				String criteria = generateCriteria(user.getUserId(),user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(getSchema() + "WF_HIS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
                whereFilter.append(" ) ");				
			}
			
			if (sortFilter == null || sortFilter.trim().length() == 0){
				sql.append(whereFilter.toString());
				// With no sortFilter, the row range is followed by the repeated default ordering,
				// exactly as in the query on WF_INS_PROCESS.
				sql.append("  ORDER BY PRIORITY DESC, STARTED_DATE DESC ) a ) AS WF_HIS_PROCESS1 " + "WHERE ROW_NEXT BETWEEN ? and ?  ORDER BY PRIORITY DESC, STARTED_DATE DESC ");			
			}else{
				sql.append(whereFilter.toString());
				sql.append("  ORDER BY PRIORITY DESC, STARTED_DATE DESC ) a  )  AS WF_HIS_PROCESS1 " + " WHERE ROW_NEXT BETWEEN ? and ? ");
				sql.append(sortFilter);
			}
			
			
			
			stmt = conn.prepareStatement(sql.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			
			
			int i = 0;
			if (isAuthorized) {
				i = this.setUserParameters(user, stmt, i);
			}
			
			
			i++;
			// For example, start 0 and count 25 bind 1 and 25, giving the first page.
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, start + count);

			rset = stmt.executeQuery();
			
			List processList = new ArrayList();
			
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);

			}
			
			StringBuffer sqlSize = new StringBuffer();
			// Counts WF_HIS_PROCESS with the same WHERE text, so the total uses the same filter
			// and authorization check as the paged rows.
			sqlSize.append(" SELECT COUNT(*)  FROM " + getSchema() + "WF_HIS_PROCESS ");			
			sqlSize.append(whereFilter.toString());
	

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			int j=0;
			if (isAuthorized) {				
				j = this.setUserParameters(user, stmtSize, j);
			}
			
			
			rsSize = stmtSize.executeQuery();
			
			
			int totalSize = getEntityTotalSize(rsSize);	

			Page page = new BasicPage(processList, start, count, totalSize);			

			return page;			
			
		}catch (SQLException e) {

			log.fatal("Unable to query process instance List for #" + filter, e);
			throw new MFFoundationException(
					"Unable to query process instance List for #" + filter, e);
		}finally {
			// The connection is left open here, as in the method above.
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
                                
                if (rsSize != null)
					rsSize.close();
                if (stmtSize != null)
					stmtSize.close();                                
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
}
