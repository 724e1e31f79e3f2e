/*
 * Reads pages of workflow activity-instance rows from a DB2 database through JDBC, for one process
 * instance, for the live activity table, or for the history table. Each method builds a
 * three-level SELECT: the inner query filters and sorts, the middle one numbers rows with
 * rownumber(), and the outer one keeps only the requested window. A second COUNT(*) query with the
 * same WHERE text gives the total. The rows and the total go into a BasicPage. Access checks, the
 * schema prefix, row mapping and the count read come from the inherited store methods.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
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
 * DB2 flavour of the activity store, paging with rownumber() OVER(). It takes a caller-owned
 * Connection on every call and closes only the statements and result sets it opens, never the
 * connection.
 */
public class DB2ActivityStore extends AbstractActivityStore implements ActivityInstanceStore {
	/**
	 * Flow messages go to the "MatrixLogic" logger and generated SQL text to "MatrixSQL", so SQL
	 * tracing can be switched on by itself; both are logged only at debug level.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	public DB2ActivityStore() {
		super();
	}
	/**
	 * Returns one page of the activities of process instance piid, limited to processes whose
	 * administrator rows match the user. user must be non-null, because its ids are read
	 * unconditionally to build the access clause.
	 */
	@Override
	public Page getActInsesOfProcess(String piid, String sessionId, MFUser user, int start, int count, Connection conn) throws MFFoundationException {
		if (DB2ActivityStore.log.isDebugEnabled()) {
			DB2ActivityStore.log.debug("get a activity instance of process#" + piid);
		}
		// start is a zero-based offset and count a positive page size; both are turned into
		// one-based row numbers further down.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		try {
			// Every column is listed three times, once per query level; a column added to the
			// innermost select must also be added to the middle and outer lists, or
			// getActivityInsVOFromResultSet will not see it.
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
			sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,");
			sql.append("EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID "
					+ " from");
			sql.append(
					"(SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
			sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
			sql.append("a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR,a.RECEIVED_DATE,");
			sql.append(
					"a.ACTIVATED_DATE,a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,");
			sql.append("a.SUBFLOW_ACT_IID,a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,");
			sql.append("a.ACTIVITY_INS_ID,a.START_MODE, a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK");
			sql.append(",a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,");
			sql.append("a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,");
			// ROW_NEXT numbers the rows in the order the inner subquery hands them over, so the
			// numbering follows the inner ORDER BY.
			sql.append("a.SUBFLOW_PROC_TID,a.FROM_ACT_INS_ID  , rownumber() OVER() AS ROW_NEXT from ");
			sql.append("(SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
			sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  ");
			// getSchema() is pasted directly before the table name, so a schema value must carry
			// its own trailing dot.
			sql.append("FROM " + this.getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			StringBuffer checkACE = new StringBuffer();
			// The criteria text holds the user's id, department, role and position conditions. Its
			// placeholders sit between the piid parameter and the row bounds, which is why binding
			// happens in that order below.
			String criteria = this.generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
					user.getPositions());
			// Restricts rows to process instances that have a matching row in the administrator
			// table. The same clause object is reused in the count query, so both queries apply
			// identical access rules.
			checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
			checkACE.append(this.getSchema() + "WF_INS_ADMINISTRATOR where ( ");
			checkACE.append(criteria.toString());
			checkACE.append(" )) ");
			sql.append(checkACE.toString());
			// Inner sort is highest priority first, then newest received, which fixes which rows
			// get the low ROW_NEXT numbers.
			sql.append("  ORDER BY PRIORITY DESC, RECEIVED_DATE DESC  ) a  ");
			// Keeps only the window and sorts it again, because the outer select does not inherit
			// the order of the subquery.
			sql.append("   )AS WF_INS_ACTIVITY1 WHERE ROW_NEXT BETWEEN ? and ?  ORDER BY PRIORITY DESC, RECEIVED_DATE DESC   ");
			stmt = conn.prepareStatement(sql.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sql.toString());
			}
			// Parameter 1 is always piid. i starts at 1 so that setUserParameters continues
			// binding after it.
			stmt.setString(1, piid);
			int i = 1;
			// set user's info to statement
			i = this.setUserParameters(user, stmt, i);
			// setUserParameters returns the last index it used, so the bounds go one past it.
			i++;
			// Converts the zero-based offset to inclusive one-based row numbers: start 20 with
			// count 10 binds 21 and 30.
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, start + count);
			rset = stmt.executeQuery();
			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			// Each row becomes a fresh value object, filled by the inherited mapper; an empty
			// window gives an empty list, not an error.
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				this.getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}
			// to get total rows of activity instance
			StringBuffer sqlSize = new StringBuffer();
			// The total uses the same base WHERE and access clause but no window, so it counts
			// every visible activity of the process.
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM " + this.getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			// check ACE
			sqlSize.append(checkACE.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1, piid);
			// The count statement has its own numbering, so binding restarts after piid at index
			// 1, with no row bounds to add.
			i = 1;
			// set user's info to statement
			i = this.setUserParameters(user, stmtSize, i);
			rsSize = stmtSize.executeQuery();
			// getEntityTotalSize reads the single COUNT(*) value from this result set.
			int totalSize = this.getEntityTotalSize(rsSize);
			// The page keeps the requested start and count, not the number of rows found. With 25
			// rows in total, start 20 and count 10 return a list of 5 and totalSize 25.
			BasicPage page = new BasicPage(activityList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			DB2ActivityStore.log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
			throw new MFFoundationException("Unable to get a process instance List of process #" + piid);
		} finally {
			// Closes both queries' result sets and statements. A failure while closing is printed
			// and swallowed, so it never replaces the returned page or the exception already
			// thrown.
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns one page of live activities matching a caller-supplied SQL filter and sort. The
	 * access clause is added only when isAuthorized is true, and the user is read only in that
	 * case.
	 */
	public Page queryActivityInses(String filter, String sortFilter, boolean isAuthorized, String sessionId,
			MFUser user, int start, int count, Connection conn) throws MFFoundationException {
		if (DB2ActivityStore.log.isDebugEnabled()) {
			DB2ActivityStore.log.debug("query activity instances for#" + filter + ", start is: " + start
					+ ", count is: " + count);
		}
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append(
					"SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
			sql.append(
					",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  FROM");
			sql.append(" (SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
			sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
			sql.append(
					"a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR,a.RECEIVED_DATE,a.ACTIVATED_DATE");
			sql.append(
					",a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,a.SUBFLOW_ACT_IID,");
			sql.append(
					"a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,a.START_MODE, a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK");
			sql.append(
					",a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.SUBFLOW_PROC_TID,a.FROM_ACT_INS_ID   , rownumber() OVER() AS ROW_NEXT from ");
			sql.append(" (SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append(
					"SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
			sql.append(
					",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  ");
			sql.append("FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			StringBuffer whereFilter = new StringBuffer();
			// filter is raw SQL condition text. Wrapping it in parentheses keeps any OR inside it
			// from binding looser than the AND added for the access clause.
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter.append("WHERE (" + filter + ") ");
			}
			// If no filter was given, the access clause has to open the WHERE itself; otherwise it
			// is joined to the filter with AND.
			if (isAuthorized) {
				// combin the filter and ACE as new filter
				if (CommonUtil.isNullOrEmpty(filter)) {
					whereFilter.append(" WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				String criteria = this.generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(this.getSchema() + "WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			// sortFilter is pasted in as is, so it must hold a complete ORDER BY clause, naming
			// only columns present at both the inner and outer levels.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			sql.append("  ) a  ");
			// The window bounds are the last two placeholders in the statement, after any user
			// parameters.
			sql.append(") AS WF_INS_STATISTICS1 WHERE ROW_NEXT BETWEEN ? and ? ");
			// The same sort text is applied again to the outer window so the returned page keeps
			// the caller's order.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sql.toString());
			}
			// i starts at 0 because no piid is bound here. Without authorization the row bounds
			// become parameters 1 and 2.
			int i = 0;
			if (isAuthorized) {
				// set user's info to statement
				i = this.setUserParameters(user, stmt, i);
			}
			i++;
			// Same offset conversion as above: start 0 with count 15 selects rows 1 through 15.
			stmt.setInt(i, start + 1);
			i++;
			stmt.setInt(i, start + count);
			rset = stmt.executeQuery();
			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				this.getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}
			// to get total rows of activity instance
			StringBuffer sqlSize = new StringBuffer();
			// The count reuses whereFilter exactly, so filter and access rules match the page
			// query. It has no sort or window, so only user parameters are bound.
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sqlSize.toString());
			}
			// Binding restarts at 0 for the count statement, because it is a separate
			// PreparedStatement with its own parameter numbering.
			i = 0;
			if (isAuthorized) {
				// set user's info to statement
				i = this.setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			// totalSize counts every row matching the filter, so callers can work out the number
			// of pages from it and count.
			int totalSize = this.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(activityList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			DB2ActivityStore.log.fatal("Unable to query activity instance List for #" + filter, e);
			throw new MFFoundationException("Unable to query activity instance List for #" + filter);
		} finally {
			// Same close sequence as the other methods; the connection stays open for the caller.
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Works the same way as queryActivityInses, but reads the history tables. Both the activity
	 * rows and the access check come from the history table pair, so live and history records are
	 * never mixed in one page.
	 */
	public Page queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId,
			MFUser user, int start, int count, Connection conn) throws MFFoundationException {
		if (DB2ActivityStore.log.isDebugEnabled()) {
			DB2ActivityStore.log.debug("query history activity instances for#" + filter + ", start is: " + start
					+ ", count is: " + count);
		}
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append(
					"SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
			sql.append(
					",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  FROM");
			sql.append(" (SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
			sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
			sql.append(
					"a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR,a.RECEIVED_DATE,a.ACTIVATED_DATE");
			sql.append(
					",a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,a.SUBFLOW_ACT_IID,");
			sql.append(
					"a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,a.START_MODE, a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK");
			sql.append(
					",a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.SUBFLOW_PROC_TID,a.FROM_ACT_INS_ID   , rownumber() OVER() AS ROW_NEXT from ");
			sql.append(" (SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append(
					"SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
			sql.append(
					",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  ");
			// History rows share the live table's column list, so the same mapper fills
			// ActivityInstanceVO from them.
			sql.append("FROM " + this.getSchema() + "WF_HIS_ACTIVITY ");
			StringBuffer whereFilter = new StringBuffer();
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter.append("WHERE (" + filter + ") ");
			}
			if (isAuthorized) {
				// combin the filter and ACE as new filter
				if (CommonUtil.isNullOrEmpty(filter)) {
					whereFilter.append(" WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				String criteria = this.generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				// The access check uses the history administrator table, matching the history
				// activity table read above.
				whereFilter.append(this.getSchema() + "WF_HIS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			sql.append("  ) a  ");
			sql.append(") AS WF_HIS_STATISTICS1 WHERE ROW_NEXT BETWEEN ? and ? ");
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			stmt = conn.prepareStatement(sql.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sql.toString());
			}
			int i = 0;// start index for dynamic parameters
			if (isAuthorized) {
				// set user's info to statement
				i = this.setUserParameters(user, stmt, i);
			}
			// After any user parameters, the next two indices take the first and last row numbers
			// of the window.
			i++;
			stmt.setInt(i, start + 1);
			i++;
			// With isAuthorized false and start 40, count 20, parameters 1 and 2 are bound to 41
			// and 60.
			stmt.setInt(i, start + count);
			rset = stmt.executeQuery();
			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				this.getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}
			// to get total rows of activity instance
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			// The count runs against the history table with the same WHERE text, so the total
			// matches the rows the page query can reach.
			sqlSize.append("FROM " + this.getSchema() + "WF_HIS_ACTIVITY ");
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (DB2ActivityStore.sqlLog.isDebugEnabled()) {
				DB2ActivityStore.sqlLog.debug(sqlSize.toString());
			}
			i = 0;// start index for dynamic parameters
			if (isAuthorized) {
				// set user's info to statement
				i = this.setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			// The total of matching history rows is read from the single COUNT(*) value.
			int totalSize = this.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(activityList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			// The logged message names the filter text, which helps find the failing generated SQL
			// next to the "MatrixSQL" debug output.
			DB2ActivityStore.log.fatal("Unable to query history activity instance List for #" + filter, e);
			throw new MFFoundationException("Unable to query history activity instance List for #" + filter);
		} finally {
			// Closes the page and count resources; any close error is printed and not rethrown.
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
