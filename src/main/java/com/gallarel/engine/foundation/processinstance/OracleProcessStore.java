/*
 * Pages through workflow process instance rows in Oracle, from either the live WF_INS_PROCESS
 * table or the WF_HIS_PROCESS history table, and returns each page with the total number of
 * matches. Each query method builds one WHERE clause and uses it twice. The clause combines the
 * caller's filter, an optional authorization subquery on the matching administrator table, and
 * optional tenant and organization conditions. The first use is inside a three-level ROWNUM query
 * that fetches the requested window, and the second is a COUNT(*) query for the total. Row
 * mapping, criteria generation, parameter binding and schema lookup are delegated to inherited
 * helpers. The caller supplies and keeps the Connection; only statements and result sets are
 * closed here.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Store operations for ProcessInstance object in DB. */
public class OracleProcessStore extends AbstractProcessStore implements ProcessInstanceStore {

	/**
	 * General logger for query progress and failures, kept apart from the SQL logger so statement
	 * text can be switched on independently.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");

	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 *
	 * @param isAuthorized :过滤当前人被授权了的数据
	 */
	@Override
	public Page queryProcessInses(String filter, String sortFilter, boolean isAuthorized,
	        String sessionId, MFUser user, int start, int count, Connection conn)
	        throws MFFoundationException {
		// filter is SQL condition text without the WHERE keyword and sortFilter is text that is
		// valid at the end of a query, such as an ORDER BY clause. Both are pasted into the
		// statement as they are; only the authorization values and the two paging bounds are bound
		// as parameters. start is a zero-based offset and count is the page size.
		if (log.isDebugEnabled()) {
			log.debug("query process instances for#" + filter);
		}
		// Rejects offsets and page sizes that would give an empty or inverted ROWNUM window,
		// before any SQL is built.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		// Declared outside the try so the finally block can close whatever was opened, even if a
		// later statement fails.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Outer level: keeps only the data columns and drops the rnum helper column from the
			// result.
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH FROM ");
			// Middle level: numbers the filtered, sorted rows with ROWNUM as rnum. The ROWNUM <= ?
			// bound is applied here because ROWNUM is assigned as rows are returned, so rnum >= ?
			// can only be tested one level further out.
			sql.append("(SELECT a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PACKAGE_TMPL_ID,a.PROCESS_NAME,a.DESCRIPTION,");
			sql.append("a.CREATOR,a.STARTER,STATUS,a.PARENT_PTID,a.PARENT_PIID,a.PARENT_PNAME,");
			sql.append("a.STARTED_DATE,a.CREATED_DATE,a.TOP_PIID,a.TOP_PTID,a.TOP_PNAME, ");
			sql.append("a.COMPLETED_DATE,a.LAST_MODIFIED_DATE,a.PENDING_STATUS,");
			sql.append("a.PROCESS_INS_ID,a.PRIORITY,a.EXPIRED_DATE,a.WORK_DURATION,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH , rownum rnum from ");
			// Inner level: reads the table with the WHERE clause and sort applied, so the
			// numbering follows the sort order.
			sql.append("(SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH FROM "
			        + getSchema() + "WF_INS_PROCESS ");
			// Kept apart from sql so the same conditions can be reused for the COUNT(*) query.
			// Only the first condition added gets a leading WHERE.
			StringBuffer whereFilter = new StringBuffer();

			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append("WHERE " + filter);
			}
			// 如果 只能 查 授权范围 的 处理
			if (isAuthorized) {
				// 如果 条件为空 ,则用 where 连接
				if (CommonUtil.isNullOrEmpty(filter))
					whereFilter.append(" WHERE ");
				else
					whereFilter.append(" AND ");

				// generateCriteria builds the administrator-table condition from the user's id,
				// departments, roles and positions, and setUserParameters binds its values later.
				// A true isAuthorized therefore needs a non-null user.
				String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
				// Keeps only instances that have at least one matching row in
				// WF_INS_ADMINISTRATOR.
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}
			// Tenant and organization ids are written into the SQL as quoted literals rather than
			// bound, so they add no parameter positions. The length check chooses WHERE or AND
			// because the earlier parts may have added nothing.
			if (MAppProperties.getInstance().isTenantEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				whereFilter.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");

			}
			if (MAppProperties.getInstance().isGroupEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				whereFilter.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");

			}
			// With a sort, the same sortFilter text follows each of the three levels. At the inner
			// level it orders rows before they are numbered, and at the outer levels it keeps that
			// order in the page. Without a sort, the page holds whichever rows the database
			// returns first.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(whereFilter.toString());
				sql.append(sortFilter);
				sql.append( " ) a where rownum <= ?  " );
				sql.append( sortFilter );
				sql.append( " ) where  rnum>= ?   " );
				sql.append(sortFilter);
			} else {
				sql.append(whereFilter.toString());
				// Example: start 20 and count 10 bind rownum <= 30 and rnum >= 21, giving the 21st
				// to 30th rows.
				sql.append(" ) a where rownum <= ? ) where  rnum>= ?   ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Parameter positions follow the order of placeholders in the SQL text. Authorization
			// values inside the WHERE clause come first, then the ROWNUM upper bound, then the
			// rnum lower bound.
			int i = 0;
			if (isAuthorized) {

				// The returned index is where the paging bounds continue from.
				i = setUserParameters(user, stmt, i);
			}
			// 设置 分页的参数
			stmt.setInt(++i, start + count);
			// The lower bound is start + 1 because rnum is one-based while start is a zero-based
			// offset.
			stmt.setInt(++i, start + 1);

			rset = stmt.executeQuery();
			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			// Each row fills a fresh ProcessInstanceVO. An offset past the end gives an empty
			// list, not an error.
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);
			}
			// count the number

			StringBuffer sqlSize = new StringBuffer();
			// Counts the whole filtered set without sorting or paging, so the page can report its
			// total size.
			sqlSize
			        .append(" SELECT COUNT(*)  FROM " + getSchema()
			                + "WF_INS_PROCESS ");
			sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// The count statement has only the authorization placeholders, so binding restarts at
			// position zero and no paging bounds are set.
			if (isAuthorized) {
				i = 0;
				i = setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			// The page records the requested start and count, not the number of rows fetched,
			// which can be fewer on the last page.
			BasicPage page = new BasicPage(processList, start, count, totalSize);
			return page;

		} catch (SQLException e) {
			// Any SQL failure in either query is logged and rethrown wrapped, with the filter text
			// for context.
			log.fatal("Unable to query process instance List for #" + filter, e);
			throw new MFFoundationException("Unable to query process instance List for #" + filter, e);
		} finally {
			// Close failures are printed rather than thrown, so they do not replace the returned
			// page or an exception already on its way out. The connection itself stays open for
			// the caller.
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
	 * Follows the same flow as queryProcessInses, but over WF_HIS_PROCESS, with the same
	 * validation, paging window and parameter order.
	 */
	@Override
	public Page queryProcessInsHistorys(String filter, String sortFilter,
	                                    boolean isAuthorized,
	                                    String sessionId, MFUser user,
	                                    int start, int count,
	                                    Connection conn)
	        throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process instances history for#" + filter);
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
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH FROM ");
			sql.append("(SELECT a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PACKAGE_TMPL_ID,a.PROCESS_NAME,a.DESCRIPTION,");
			sql.append("a.CREATOR,a.STARTER,STATUS,a.PARENT_PTID,a.PARENT_PIID,a.PARENT_PNAME,");
			sql.append("a.STARTED_DATE,a.CREATED_DATE,a.TOP_PIID,a.TOP_PTID,a.TOP_PNAME, ");
			sql.append("a.COMPLETED_DATE,a.LAST_MODIFIED_DATE,a.PENDING_STATUS,");
			sql.append("a.PROCESS_INS_ID,a.PRIORITY,a.EXPIRED_DATE,a.WORK_DURATION,a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH , rownum rnum from ");
			sql.append("(SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");

			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH FROM " +
			        getSchema() +
			        "WF_HIS_PROCESS ");
			StringBuffer whereFilter = new StringBuffer();

			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append("WHERE " + filter);
			}
			// 如果 只能 查 授权范围 的 处理
			if (isAuthorized) {
				// 如果 条件为空 ,则用 where 连接
				if (CommonUtil.isNullOrEmpty(filter)) {
					whereFilter.append(" WHERE ");
				} else {
					whereFilter.append(" AND ");
				}

				// The authorization subquery targets WF_HIS_ADMINISTRATOR, so a user sees a
				// history row only where that table matches.
				String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(getSchema() + "WF_HIS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}
			if (MAppProperties.getInstance().isTenantEnable()) {
				if (whereFilter.length() == 0) {
					whereFilter.append("WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				whereFilter.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");
			}
			if (MAppProperties.getInstance().isGroupEnable()) {
				if (whereFilter.length() == 0) {
					whereFilter.append("WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				whereFilter.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");
			}
			// The page query and the COUNT query share the same WHERE text, so the total agrees
			// with the rows that can be paged through.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(whereFilter.toString());
				sql.append(sortFilter);
				sql.append( " ) a where rownum <= ?  " );
				sql.append( sortFilter );
				sql.append( " ) where  rnum>= ?   " );
				sql.append(sortFilter);
			} else {
				sql.append(whereFilter.toString());
				sql.append(" ) a where rownum <= ? ) where  rnum>= ?   ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			if (isAuthorized) {
				i = setUserParameters(user, stmt, i);
			}
			// Example: start 0 and count 15 bind 15 and 1, returning the first fifteen history
			// rows.
			stmt.setInt(++i, start + count);
			stmt.setInt(++i, start + 1);

			rset = stmt.executeQuery();
			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);
			}
			// count the number

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*)  FROM " + getSchema() + "WF_HIS_PROCESS ");
			sqlSize.append(whereFilter.toString());

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			// As in the live query, only the authorization values are bound again for the count.
			if (isAuthorized) {
				i = 0;
				i = setUserParameters(user, stmtSize, i);
			}

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			// totalSize comes from the separate count, so callers can work out the number of pages
			// without fetching them.
			BasicPage page = new BasicPage(processList, start, count, totalSize);
			return page;

		} catch (SQLException e) {
			// The message names the history table query so that its failures can be told apart
			// from live-table ones in the log.
			log.fatal("Unable to query process instance history List for #" + filter, e);
			throw new MFFoundationException("Unable to query process instance history List for #" + filter, e);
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
