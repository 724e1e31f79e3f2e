/*
 * Runs paged, filtered reads of activity instances on MySQL, over either the live table
 * WF_INS_ACTIVITY or the history table WF_HIS_ACTIVITY. Each public method validates start and
 * count, builds a row SELECT and a COUNT(*) over the same conditions, and binds the user's access
 * parameters into both statements. It then maps each row into an ActivityInstanceVO and returns a
 * BasicPage of the rows with the total. The caller supplies the Connection and keeps it; only
 * statements and result sets are closed here.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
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
 * Adds MySQL LIMIT paging to the inherited helpers for schema prefix, access criteria, parameter
 * binding, row mapping and count reading.
 */
public class MysqlActivityStore extends AbstractActivityStore implements
		ActivityInstanceStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Pages live activity instances matching a caller-written SQL condition, narrowed by
	 * administrator access when isAuthorized is true and by tenant or org when those features are
	 * enabled.
	 */
	public Page queryActivityInses(String filter, String sortFilter,
			boolean isAuthorized, String sessionId, MFUser user, int start,
			int count, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("query activity instances for#")
					.append(filter).append(", start is: ").append(start)
					.append(", count is: ").append(count).toString());
		}

		// Rejected before any SQL runs; start 0 is the first row, and count must ask for at least
		// one row.
		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");

		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(new StringBuilder("FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY ").toString());
			// Kept apart from the SELECT text so the COUNT(*) query below reuses exactly the same
			// conditions without the sort and LIMIT.
			StringBuffer whereFilter = new StringBuffer();
			// The filter is wrapped in parentheses so an OR inside it cannot escape the AND
			// clauses appended after it.
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter
						.append(new StringBuilder("WHERE (").append(filter)
								.append(") ").toString());
			}

			// Here WHERE versus AND is decided from the filter argument, not from whereFilter's
			// length, so it depends on the filter check above having added the WHERE.
			if (isAuthorized) {
				if (CommonUtil.isNullOrEmpty(filter))
					whereFilter.append(" WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				// The criteria come from the user's id, department ids, role ids and positions,
				// and are placed inside a subquery on the administrator table. Its placeholders
				// are bound later by setUserParameters on both statements.
				String criteria = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter
						.append(
								new StringBuilder()
										.append(getSchema())
										.append(
												"WF_INS_ADMINISTRATOR where ")
										.toString()
								).toString();
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}

			// Tenant and org clauses test whereFilter's length, so each opens with WHERE only if
			// no earlier condition was written. Example: no filter, not authorized, tenant on,
			// group on gives "WHERE  TENANT_ID = '<tenant>'  AND  ORG_ID = '<org>' ".
			if (MAppProperties.getInstance().isTenantEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				whereFilter
						.append(new StringBuilder(" TENANT_ID = '").append(
								MAppContext.getTenantId()).append("' ")
								.toString());
			}

			if (MAppProperties.getInstance().isGroupEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" ORG_ID = '").append(
						MAppContext.getOrgId()).append("' ").toString());
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			// Appended verbatim after the conditions, so it must carry its own ORDER BY keywords;
			// without it MySQL returns rows in no fixed order.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			// MySQL's "LIMIT offset , rows" form: start=20, count=10 yields "LIMIT 20 , 10", that
			// is rows 21 to 30 of the result.
			sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ")
					.append(count).toString());

			stmt = conn.prepareStatement(sql.toString());
			// No parameter precedes the access criteria here, so binding starts from index 0;
			// unauthorized queries bind nothing.
			int i = 0;
			if (isAuthorized)
				i = setUserParameters(user, stmt, i);
			rset = stmt.executeQuery();

			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {

				activityIns = new ActivityInstanceVO();
				getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}

			// The count ignores start and count, so totalSize is the number of all matching rows,
			// letting BasicPage report pages beyond this one.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(new StringBuilder("FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY ").toString());
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());

			i = 0;
			// The same parameters must be bound again because this is a separate statement built
			// from the same whereFilter.
			if (isAuthorized)
				i = setUserParameters(user, stmtSize, i);
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(activityList, start, count,
					totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to query activity instance List for #").append(
					filter).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to query activity instance List for #").append(
					filter).toString());
		} finally {
			// Close failures are printed and swallowed so they do not replace the returned page or
			// the exception already being thrown.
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
	 * Same steps as queryActivityInses, but reads completed activity instances from
	 * WF_HIS_ACTIVITY and checks access against WF_HIS_ADMINISTRATOR.
	 */
	public Page queryActivityInsHistorys(String filter, String sortFilter,
			boolean isAuthorized, String sessionId, MFUser user, int start,
			int count, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"query history activity instances for#").append(filter)
					.append(", start is: ").append(start)
					.append(", count is: ").append(count).toString());
		}

		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");

		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmtSize = null;
		ResultSet rsSize = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			// The table name is prefixed directly with getSchema(), the same way in the row and
			// count queries.
			sql.append(new StringBuilder("FROM ").append(getSchema())
					.append("WF_HIS_ACTIVITY ").toString());
			StringBuffer whereFilter = new StringBuffer();
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter
						.append(new StringBuilder("WHERE (").append(filter)
								.append(") ").toString());
			}

			if (isAuthorized) {
				if (CommonUtil.isNullOrEmpty(filter))
					whereFilter.append(" WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				String criteria = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(),
						user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				// Uses the history administrator table so access is judged on history records,
				// matching the history activity table above.
				whereFilter
						.append(
								new StringBuilder()
										.append(getSchema())
										.append(
												"WF_HIS_ADMINISTRATOR where ")
										.toString()).toString();
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}

			if (MAppProperties.getInstance().isTenantEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				whereFilter
						.append(new StringBuilder(" TENANT_ID = '").append(
								MAppContext.getTenantId()).append("' ")
								.toString());
			}

			if (MAppProperties.getInstance().isGroupEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else {
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" ORG_ID = '").append(
						MAppContext.getOrgId()).append("' ").toString());
			}

			// The conditions, sort and LIMIT are assembled in the same order as the live query.
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				sql.append(sortFilter);
			}
			sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ")
					.append(count).toString());

			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			if (isAuthorized)
				i = setUserParameters(user, stmt, i);
			rset = stmt.executeQuery();

			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {

				activityIns = new ActivityInstanceVO();
				getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append(new StringBuilder("FROM ").append(getSchema())
					.append("WF_HIS_ACTIVITY ").toString());
			sqlSize.append(whereFilter.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());

			i = 0;
			if (isAuthorized)
				i = setUserParameters(user, stmtSize, i);
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(activityList, start, count,
					totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to query history activity instance List for #")
					.append(filter).toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to query history activity instance List for #")
							.append(filter).toString());
		} finally {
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
	 * Paged activity instances of a process that the user may see, with MySQL's LIMIT (start is
	 * 0-based, as in the other queries of this store).
	 */
	public Page getActInsesOfProcess(String piid, String sessionId, MFUser user, int start, int count, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a activity instance of process#" + piid);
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
			// The access criteria are built once and reused for both statements, so the parameters
			// bound by setUserParameters line up in each.
			StringBuffer checkACE = getCheckACECriteria(user);
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
			sql.append("START_MODE,FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			sql.append(checkACE.toString());
			// Unlike the other queries, the order is fixed (highest priority first, then earliest
			// received) and the LIMIT values are bound as parameters.
			sql.append(" ORDER BY PRIORITY DESC, RECEIVED_DATE ASC LIMIT ?, ? ");
			stmt = conn.prepareStatement(sql.toString());
			// piid takes index 1, and setUserParameters is handed 1 and returns the last index it
			// used, so the pre-increments bind start and count just after. Example: if it binds
			// three values (2 to 4) it returns 4, and start goes to 5, count to 6.
			int i = 1;
			stmt.setString(i, piid);
			i = setUserParameters(user, stmt, i);
			stmt.setInt(++i, start);
			stmt.setInt(++i, count);
			rset = stmt.executeQuery();
			List activityList = new ArrayList();
			while (rset.next()) {
				ActivityInstanceVO activityIns = new ActivityInstanceVO();
				getActivityInsVOFromResultSet(rset, activityIns);
				activityList.add(activityIns);
			}

			// The count query carries no LIMIT placeholders, so only piid and the user parameters
			// are bound.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			sqlSize.append(checkACE.toString());
			stmtSize = conn.prepareStatement(sqlSize.toString());
			i = 1;
			stmtSize.setString(i, piid);
			i = setUserParameters(user, stmtSize, i);
			rsSize = stmtSize.executeQuery();
			// getEntityTotalSize reads the single COUNT(*) value, which becomes the total of the
			// returned page.
			int totalSize = getEntityTotalSize(rsSize);
			return new BasicPage(activityList, start, count, totalSize);
		} catch (SQLException e) {
			// The log entry includes the cause; the thrown exception carries only the piid in its
			// message.
			log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
			throw new MFFoundationException("Unable to get a process instance List of process #" + piid);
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
}
