/*
 * Reads activity instances over JDBC and returns them one page at a time. It serves either a
 * single process instance or a caller-supplied SQL filter over the live (WF_INS_) or history
 * (WF_HIS_) tables. Each method builds a SELECT over the same column list, binds the user's
 * identity values where access checks apply, walks the result set to keep only rows from start up
 * to start+count, then runs a COUNT(*) with the same WHERE text to give the page its total. Schema
 * prefix, criteria text, parameter binding and row mapping come from inherited helpers, and the
 * caller owns the Connection: only statements and result sets are closed here.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Package-private and declares no instance fields, so one instance can serve calls on different
 * connections.
 */
class PointBaseActivityStore extends AbstractActivityStore implements
	ActivityInstanceStore {

    /**
     * Logger is looked up by a fixed category name rather than by class, so its output joins that
     * shared category.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    public PointBaseActivityStore() {
    }

    /**
     * Returns the page of activity instances of process piid that pass the user's access criteria,
     * ordered by priority descending, then received date ascending; start is a zero-based row
     * offset and count the page size, both checked before any SQL runs.
     */
    @Override
    public Page getActInsesOfProcess(String piid, String sessionId,
	    MFUser user, int start, int count, Connection conn)

	    throws MFFoundationException {
	if (log.isDebugEnabled()) {
	    log.debug("get a activity instance of process#" + piid);
	}

	// 参数安全性检查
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

	    // Get Data according parameters
	    StringBuffer checkACE = getCheckACECriteria(user);

	    // This column list should include each column getActivityInsVOFromResultSet reads, since
	    // rows are mapped straight from this result set.
	    StringBuffer sql = new StringBuffer();
	    sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
	    sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
	    sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
	    sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
	    sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
	    sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
	    sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
	    sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
	    sql.append("FROM " + getSchema()
		    + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
	    // The same criteria text is appended to the count query below, so the page and its total
	    // are drawn from the same rows.
	    sql.append(checkACE.toString());
	    sql.append(" ORDER BY PRIORITY DESC, RECEIVED_DATE ASC ");

	    stmt = conn.prepareStatement(sql.toString());
	    // Placeholder 1 is the process id; the criteria placeholders follow in the order bound
	    // here: user id at 2, then each department id, then each role id. With 2 departments and 1
	    // role, indices 2 to 5 are used.
	    stmt.setString(1, piid);
	    int i = 1;
	    stmt.setString(++i, user.getUserId());
	    for (Iterator iter = user.getTotalDepIds().iterator(); iter.hasNext();) {
		String group = (String) iter.next();
		stmt.setString(++i, group);
	    }
	    for (Iterator iter = user.getRoleIds().iterator(); iter.hasNext();) {
		String title = (String) iter.next();
		stmt.setString(++i, title);
	    }

	    rset = stmt.executeQuery();

	    List activityList = new ArrayList();
	    ActivityInstanceVO activityIns = null;
	    int index = -1;
	    // Paging happens in Java: rows before start are read and discarded, and the loop stops
	    // once index reaches start+count. For start=10, count=5, indexes 0-9 are skipped, 10-14
	    // are mapped, and the loop breaks at index 15.
	    while (rset.next()) {
		index++;

		// skip those activity instances before start number
		if (index < start) {
		    continue;
		}

		// break from the while loop after count of
		// activity instances are collected
		if (index >= (start + count)) {
		    break;
		}

		// A new value object per row, because each one is kept in the list.
		activityIns = new ActivityInstanceVO();
		getActivityInsVOFromResultSet(rset, activityIns);
		activityList.add(activityIns);
	    }

	    // Get total list count
	    StringBuffer sqlSize = new StringBuffer();
	    // Counts with the same WHERE text but no ORDER BY, so the total covers every matching row,
	    // not only the collected ones.
	    sqlSize.append("" + " SELECT COUNT(*) ");
	    sqlSize.append("FROM " + getSchema()
		    + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
	    sqlSize.append(checkACE.toString());

	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    stmtSize.setString(1, piid);
	    // Index reset to 1 so the count query gets the exact binding sequence of the main query.
	    i = 1;
	    stmtSize.setString(++i, user.getUserId());
	    for (Iterator iter = user.getTotalDepIds().iterator(); iter.hasNext();) {
		String group = (String) iter.next();
		stmtSize.setString(++i, group);
	    }
	    for (Iterator iter = user.getRoleIds().iterator(); iter.hasNext();) {
		String title = (String) iter.next();
		stmtSize.setString(++i, title);
	    }

	    rsSize = stmtSize.executeQuery();

	    int totalSize = getEntityTotalSize(rsSize);

	    // The page receives the requested start and count, not the number of rows collected, so a
	    // last page can hold fewer than count items.
	    Page page = new BasicPage(activityList, start, count, totalSize);

	    return page;

	} catch (SQLException e) {
		e.printStackTrace();
	    // The SQLException is logged with its stack, then replaced by an MFFoundationException
	    // that carries no cause.
	    log.fatal("Unable to get a activity instance List of process instance #"
		    + piid, e);
	    throw new MFFoundationException(
		    "Unable to get a process instance List of process #" + piid);
	} finally {
	    // Closes both queries' result sets and statements; a failure while closing is only
	    // printed, so the returned page or the thrown exception still reaches the caller.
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
     * Pages through live activity instances matching a raw SQL condition, optionally restricted by
     * a subquery on WF_INS_ADMINISTRATOR. filter is placed unchanged inside WHERE ( ... ) and
     * sortFilter appended verbatim, so both must be valid SQL for WF_INS_ACTIVITY; no placeholders
     * are bound for them.
     */
    public Page queryActivityInses(String filter, String sortFilter,
	    boolean isAuthorized, String sessionId, MFUser user, int start,
	    int count, Connection conn) throws MFFoundationException {
	if (log.isDebugEnabled()) {
	    log.debug("query activity instances for#" + filter
		    + ", start is: " + start + ", count is: " + count);
	}

	// 参数安全性检查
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

	    // Get Data according parameters
	    StringBuffer sql = new StringBuffer();
	    sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
	    sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
	    sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
	    sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
	    sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
	    sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
	    sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
	    sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
	    sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
	    StringBuffer whereFilter = new StringBuffer();
	    // A null or blank filter adds no WHERE clause, leaving the table unrestricted unless
	    // authorization applies.
	    if (filter != null && filter.trim().length() != 0) {
		whereFilter.append("WHERE (" + filter + ") ");
	    }
	    if (isAuthorized) {

		// With authorization on, the subquery either opens the WHERE clause or joins the filter
		// with AND. Example: filter STATUS=1 yields WHERE (STATUS=1) AND PROCESS_INS_ID in (
		// select PROCESS_INS_ID from ...WF_INS_ADMINISTRATOR where <criteria> ).
		if (CommonUtil.isNullOrEmpty(filter)) {
		    whereFilter.append(" WHERE ");
		} else {
		    whereFilter.append(" AND ");
		}

		// The criteria text is built from user id, department ids, role ids and positions; its
		// placeholders are filled later by setUserParameters, which must follow the same order.
		String criteria = generateCriteria(user.getUserId(),
			user.getTotalDepIds(), user.getRoleIds(), user
				.getPositions());
		whereFilter
			.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
		whereFilter.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
		whereFilter.append(criteria.toString());
		whereFilter.append(" ) ");
	    }

	    if (whereFilter != null) {
		sql = sql.append(whereFilter.toString());
	    }

	    // sortFilter is appended only to the data query and must carry its own ORDER BY keyword.
	    if (sortFilter != null && sortFilter.trim().length() != 0) {
		sql.append(sortFilter);
	    }

	    stmt = conn.prepareStatement(sql.toString());
	    int i = 0;
	    // Values are bound only when authorization added placeholders; the filter is expected to
	    // hold literal values.
	    if (isAuthorized) {
		i = setUserParameters(user, stmt, i);
	    }
	    rset = stmt.executeQuery();

	    List activityList = new ArrayList();
	    ActivityInstanceVO activityIns = null;
	    int index = -1;
	    // Same skip-then-collect paging as getActInsesOfProcess: rows before start are discarded
	    // and reading stops at index start+count.
	    while (rset.next()) {
		index++;

		// skip those activity instances before start number
		if (index < start) {
		    continue;
		}

		// break from the while loop after count of
		// activity instances are collected
		if (index >= (start + count)) {
		    break;
		}

		activityIns = new ActivityInstanceVO();
		getActivityInsVOFromResultSet(rset, activityIns);
		activityList.add(activityIns);
	    }

	    // Get total list count
	    StringBuffer sqlSize = new StringBuffer();
	    sqlSize.append("" + " SELECT COUNT(*) ");
	    sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
	    // The count reuses whereFilter without sortFilter, so its total matches the rows the data
	    // query can return.
	    sqlSize.append(whereFilter.toString());

	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    // Index reset to 0 so the count statement receives the same user values as the data
	    // statement.
	    i = 0;
	    if (isAuthorized) {
		i = setUserParameters(user, stmtSize, i);
	    }

	    rsSize = stmtSize.executeQuery();

	    int totalSize = getEntityTotalSize(rsSize);

	    Page page = new BasicPage(activityList, start, count, totalSize);

	    return page;

	} catch (SQLException e) {
		// Unlike getActInsesOfProcess, the thrown exception keeps the SQLException as its cause.
		e.printStackTrace();
	    log.fatal(
		    "Unable to query activity instance List for #" + filter,
		    e);
	    throw new MFFoundationException(
		    "Unable to query activity instance List for #" + filter,
		    e);
	} finally {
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
     * History counterpart of queryActivityInses: same filter handling, paging and counting, but it
     * reads WF_HIS_ACTIVITY and checks access against WF_HIS_ADMINISTRATOR, so filter and
     * sortFilter must name columns of the history table.
     */
    public Page queryActivityInsHistorys(String filter, String sortFilter,
	    boolean isAuthorized, String sessionId, MFUser user, int start,
	    int count, Connection conn) throws MFFoundationException {
	if (log.isDebugEnabled()) {
	    log.debug("query activity instances for#" + filter
		    + ", start is: " + start + ", count is: " + count);
	}

	// 参数安全性检查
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

	    // Get Data according parameters
	    StringBuffer sql = new StringBuffer();
	    sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
	    sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
	    sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
	    sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
	    sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
	    sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
	    sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
	    sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
	    sql.append("FROM " + getSchema() + "WF_HIS_ACTIVITY ");
	    StringBuffer whereFilter = new StringBuffer();
	    if (filter != null && filter.trim().length() != 0) {
		whereFilter.append("WHERE (" + filter + ") ");
	    }
	    if (isAuthorized) {

		if (CommonUtil.isNullOrEmpty(filter)) {
		    whereFilter.append(" WHERE ");
		} else {
		    whereFilter.append(" AND ");
		}

		String criteria = generateCriteria(user.getUserId(),
			user.getTotalDepIds(), user.getRoleIds(), user
				.getPositions());
		whereFilter
			.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
		// The access subquery reads the history administrator table, keeping access checks for
		// history rows separate from the live ones.
		whereFilter.append(getSchema() + "WF_HIS_ADMINISTRATOR where ");
		whereFilter.append(criteria.toString());
		whereFilter.append(" ) ");
	    }

	    if (whereFilter != null) {
		sql = sql.append(whereFilter.toString());
	    }

	    if (sortFilter != null && sortFilter.trim().length() != 0) {
		sql.append(sortFilter);
	    }

	    stmt = conn.prepareStatement(sql.toString());
	    int i = 0;
	    if (isAuthorized) {
		i = setUserParameters(user, stmt, i);
	    }
	    rset = stmt.executeQuery();

	    List activityList = new ArrayList();
	    ActivityInstanceVO activityIns = null;
	    int index = -1;
	    // Skip-then-collect paging again; every row up to start+count is fetched from the driver
	    // even though only count are mapped.
	    while (rset.next()) {
		index++;

		// skip those activity instances before start number
		if (index < start) {
		    continue;
		}

		// break from the while loop after count of
		// activity instances are collected
		if (index >= (start + count)) {
		    break;
		}

		activityIns = new ActivityInstanceVO();
		getActivityInsVOFromResultSet(rset, activityIns);
		activityList.add(activityIns);
	    }

	    // Get total list count
	    StringBuffer sqlSize = new StringBuffer();
	    // COUNT(*) over the history table with the same WHERE text, giving the page its total.
	    sqlSize.append("" + " SELECT COUNT(*) ");
	    sqlSize.append("FROM " + getSchema() + "WF_HIS_ACTIVITY ");
	    sqlSize.append(whereFilter.toString());

	    stmtSize = conn.prepareStatement(sqlSize.toString());
	    i = 0;
	    if (isAuthorized) {
		i = setUserParameters(user, stmtSize, i);
	    }

	    rsSize = stmtSize.executeQuery();

	    int totalSize = getEntityTotalSize(rsSize);

	    Page page = new BasicPage(activityList, start, count, totalSize);

	    return page;

	} catch (SQLException e) {
	    // The fatal log entry is the only place the SQLException survives, since the thrown
	    // exception carries just the message.
	    log.fatal(
		    "Unable to query activity instance List for #" + filter,
		    e);
	    throw new MFFoundationException(
		    "Unable to query activity instance List for #" + filter);
	} finally {
	    // Closing errors are printed and swallowed, as in the other two methods, so they never
	    // replace the result or the original exception.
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
