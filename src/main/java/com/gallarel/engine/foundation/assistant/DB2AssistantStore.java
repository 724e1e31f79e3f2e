/*
 * Runs paged DB2 queries over five assistant tables: active messages, comments and urgencies, and
 * history comments and urgencies. Each query method builds a three-level SELECT. The innermost
 * level applies the caller's filter and sort, the middle level numbers the rows with rownumber()
 * OVER(), and the outer level keeps only the requested window. The rows are mapped into value
 * objects by inherited helpers. A second COUNT(*) query with the same filter, but no sort,
 * supplies the total. Both results are wrapped in a BasicPage. The caller supplies and owns the
 * Connection; each method closes only the statements and result sets it opens.
 */
package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.instance.assistant.CommentInfoVO;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.assistant.UrgencyInfoVO;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.MessageInfoVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DB2 flavour of the assistant store; the five query methods share one pattern and differ only in
 * table name, column list and value-object type.
 */
public class DB2AssistantStore extends AbstractAssistantStore implements
		AssistantStore {
	
	/**
	 * Operational logger; debug traces of each call and the fatal entry written before an
	 * SQLException is rethrown go here.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Receives the generated SQL text at debug level, separate from the operational log.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	public DB2AssistantStore() {
	}

	/**
	 * Returns one page of WF_INS_MESSAGE_INFO rows plus the total matching count. filter is raw
	 * SQL condition text without the WHERE keyword, and sortFilter is raw SQL appended after it;
	 * neither is bound as a parameter.
	 */
	@Override
	public Page queryMessageInfos(String filter, String sortFilter, int start,
			int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query message info of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			// Outer select, then the numbered middle select, then the inner select from the
			// schema-qualified table; the closing parentheses are appended after the filter text.
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED FROM ");
			sql
					.append(" (SELECT a.MESSAGE_ID,a.USER_ID,a.CREATED_DATE, a.SUBJECT_VALUE,a.CONTENT_VALUE,a.IS_READED, rownumber() OVER() AS ROW_NEXT  from ");
			sql
					.append((new StringBuilder(
							" (SELECT MESSAGE_ID,USER_ID,CREATED_DATE, SUBJECT_VALUE,CONTENT_VALUE,IS_READED FROM ")
							.append(getSchema()).append("WF_INS_MESSAGE_INFO ")).toString());

			// A blank or whitespace-only filter leaves the inner select with no WHERE clause at
			// all.
			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}

			// sortFilter is appended directly after the WHERE text with no separator, so it must
			// carry its own leading space and keyword. For example, filter "USER_ID='u1'" and
			// sortFilter " ORDER BY CREATED_DATE" give "WHERE USER_ID='u1' ORDER BY CREATED_DATE".
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter == null)
						|| (whereFilter.trim().length() == 0)) {
					whereFilter = sortFilter;
				} else {
					whereFilter = new StringBuilder(String.valueOf(whereFilter)).append(sortFilter).toString();
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			// Closes the inner and middle selects and restricts the outer select to the numbered
			// range bound below.
			sql.append("   ) a )AS WF_INS_MESSAGE_INFO1 WHERE ROW_NEXT BETWEEN ? and ?  ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// start is zero-based while ROW_NEXT starts at 1. For example, start=20 and count=10
			// bind 21 and 30, giving rows 21 to 30; a count of 0 binds an empty range, so no rows
			// come back.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List msgInfos = new ArrayList();
			MessageInfoVO info = null;

			// Each row gets a fresh value object filled by the inherited mapper, so the list keeps
			// the order of ROW_NEXT within the window.
			while (rs.next()) {
				info = new MessageInfoVO();
				getMessageInfoFromResultSet(rs, info);
				msgInfos.add(info);
			}

			// The total query reuses only filter; sortFilter is left out because ordering does not
			// change the count.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append((new StringBuilder(" SELECT COUNT(*) FROM ")
							.append(getSchema()).append("WF_INS_MESSAGE_INFO ")).toString());
			if ((filter != null) && (filter.trim().length() != 0)) {
				sqlSize.append("WHERE ").append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			rsSize = stmtSize.executeQuery();
			// The inherited helper reads the total from the COUNT(*) result; the page then carries
			// the window rows together with the overall total.
			int totalSize = super.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(msgInfos, start, count,
					totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query message info of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query message info of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		} finally {
			// Closes both result sets and both statements but not conn, which stays open for the
			// caller; any exception raised while closing is ignored.
			try {
				if (rs != null) {
					rs.close();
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
			}
		}
	}

	/**
	 * Same paging pattern as queryMessageInfos, applied to active comments in WF_INS_COMMENT_INFO
	 * and producing CommentInfoVO objects.
	 */
	@Override
	public Page queryCommentInfos(String filter, String sortFilter, int start,
			int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query comment info of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ");
			sql
					.append(" (SELECT a.COMMENT_ID,a.PIID, a.AIID, a.ADID, a.TASKID, a.ACTIVITY_NAME,");
			sql
					.append("  a.USER_ID,a.USER_NAME, a.CREATED_DATE, a.LASTUPDATE_DATE,a.SUBJECT_VALUE, a.CONTENT_VALUE,a.IS_SUBMIT, rownumber() OVER() AS ROW_NEXT  from ");

			sql
					.append(" (SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append((new StringBuilder(
							"  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ")
							.append(getSchema()).append("WF_INS_COMMENT_INFO ")).toString());

			// Same rule as in queryMessageInfos: sortFilter is appended directly after the WHERE
			// text and needs its own leading space.
			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter == null)
						|| (whereFilter.trim().length() == 0)) {
					whereFilter = sortFilter;
				} else {
					whereFilter = new StringBuilder(String.valueOf(whereFilter)).append(sortFilter).toString();
				}
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql
					.append("   ) a )AS WF_INS_COMMENT_INFO1 WHERE ROW_NEXT BETWEEN ? and ?  ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Binds the zero-based start as a one-based inclusive range, so start=0 and count=15
			// select ROW_NEXT 1 to 15.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List commentInfos = new ArrayList();

			CommentInfoVO info = null;
			while (rs.next()) {
				info = new CommentInfoVO();
				getCommentInfoFromResultSet(rs, info);
				commentInfos.add(info);
			}

			// The count query uses filter only, so the total is unaffected by sortFilter.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append((new StringBuilder(" SELECT COUNT(*) FROM ")
							.append(getSchema()).append("WF_INS_COMMENT_INFO ")).toString());
			if ((filter != null) && (filter.trim().length() != 0)) {
				sqlSize.append("WHERE ").append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			rsSize = stmtSize.executeQuery();
			int totalSize = super.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(commentInfos, start, count,
					totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query comment info of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query comment info of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
			}
		}
	}

	/**
	 * Same paging pattern over WF_INS_URGENCY_INFO; this query also selects PROCESS_NAME and
	 * ACTIVITY_NAME, which the history urgency query does not.
	 */
	@Override
	public Page queryUrgencyInfos(String filter, String sortFilter, int start,
			int count, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query urgency info of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ");

			sql
					.append(" (SELECT a.URGENCY_ID,a.PIID, a.AIID, a.PROCESS_NAME, a.ACTIVITY_NAME, a.USER_ID,a.USER_NAME, a.CREATED_DATE,");
			sql
					.append("  a.LASTUPDATE_DATE, a.LEVEL_VALUE,a.TITLE_VALUE,a.CONTENT_VALUE,a.TARGET_TYPE,a.IS_SUBMIT, rownumber() OVER() AS ROW_NEXT from ");

			sql
					.append(" (SELECT URGENCY_ID,PIID, AIID, PROCESS_NAME, ACTIVITY_NAME, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append((new StringBuilder(
							"  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ")
							.append(getSchema()).append("WF_INS_URGENCY_INFO ")).toString());

			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter == null)
						|| (whereFilter.trim().length() == 0)) {
					whereFilter = sortFilter;
				} else {
					whereFilter = new StringBuilder(String.valueOf(whereFilter)).append(sortFilter).toString();
				}
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql
					.append("   ) a )AS WF_INS_URGENCY_INFO1 WHERE ROW_NEXT BETWEEN ? and ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List infos = new ArrayList();

			// Declared as the UrgencyInfo interface while each row is built as the concrete
			// UrgencyInfoVO.
			UrgencyInfo info = null;

			while (rs.next()) {
				info = new UrgencyInfoVO();
				getUrgencyInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append((new StringBuilder(" SELECT COUNT(*) FROM ")
							.append(getSchema()).append("WF_INS_URGENCY_INFO ")).toString());
			if ((filter != null) && (filter.trim().length() != 0)) {
				sqlSize.append("WHERE ").append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			rsSize = stmtSize.executeQuery();
			int totalSize = super.getEntityTotalSize(rsSize);
			// count here is the requested page size, not the number of rows actually returned,
			// which can be smaller on the last page.
			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query urgency info of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query urgency info of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
			}
		}
	}

	/**
	 * Same paging pattern as queryCommentInfos, but over WF_HIS_COMMENT_INFO; it reads the same
	 * column list and uses the same mapper.
	 */
	@Override
	public Page queryHistoryCommentInfos(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query comment history info of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append("  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ");
			sql
					.append(" (SELECT a.COMMENT_ID,a.PIID, a.AIID, a.ADID, a.TASKID, a.ACTIVITY_NAME,");
			sql
					.append("  a.USER_ID,a.USER_NAME, a.CREATED_DATE, a.LASTUPDATE_DATE,a.SUBJECT_VALUE, a.CONTENT_VALUE,a.IS_SUBMIT, rownumber() OVER() AS ROW_NEXT  from ");
			sql
					.append(" (SELECT COMMENT_ID,PIID, AIID, ADID, TASKID, ACTIVITY_NAME,");
			sql
					.append((new StringBuilder(
							"  USER_ID,USER_NAME, CREATED_DATE, LASTUPDATE_DATE,SUBJECT_VALUE, CONTENT_VALUE,IS_SUBMIT FROM ")
							.append(getSchema()).append("WF_HIS_COMMENT_INFO ")).toString());

			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter == null)
						|| (whereFilter.trim().length() == 0)) {
					whereFilter = sortFilter;
				} else {
					whereFilter = new StringBuilder(String.valueOf(whereFilter)).append(sortFilter).toString();
				}
			}
			// When both filter and sortFilter are blank, the inner select reads the whole history
			// table.
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql
					.append("   ) a )AS WF_HIS_COMMENT_INFO1 WHERE ROW_NEXT BETWEEN ? and ?  ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Same window binding as the other queries: rows start+1 to start+count, inclusive.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List commentInfos = new ArrayList();
			CommentInfoVO info = null;

			while (rs.next()) {
				info = new CommentInfoVO();
				getCommentInfoFromResultSet(rs, info);
				commentInfos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append((new StringBuilder(" SELECT COUNT(*) FROM ")
							.append(getSchema()).append("WF_HIS_COMMENT_INFO ")).toString());
			if ((filter != null) && (filter.trim().length() != 0)) {
				sqlSize.append("WHERE ").append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			// The total counts every filtered history row, not only the rows in this window.
			rsSize = stmtSize.executeQuery();
			int totalSize = super.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(commentInfos, start, count,
					totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query comment history info of filter #"
					+ filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query comment history info of filter #"
							+ filter + " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
			}
		}
	}

	/**
	 * Same paging pattern over WF_HIS_URGENCY_INFO; its column list leaves out PROCESS_NAME and
	 * ACTIVITY_NAME compared with queryUrgencyInfos.
	 */
	@Override
	public Page queryHistoryUrgencyInfos(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query urgency history info of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The three select levels must name the same columns, because the outer and middle
			// levels read them by name from the level below.
			sql
					.append(" SELECT URGENCY_ID,PIID, AIID, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append("  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ");

			sql
					.append(" (SELECT a.URGENCY_ID,a.PIID, a.AIID, a.USER_ID,a.USER_NAME, a.CREATED_DATE,");
			sql
					.append("  a.LASTUPDATE_DATE, a.LEVEL_VALUE,a.TITLE_VALUE,a.CONTENT_VALUE,a.TARGET_TYPE,a.IS_SUBMIT, rownumber() OVER() AS ROW_NEXT from ");

			sql
					.append(" (SELECT URGENCY_ID,PIID, AIID, USER_ID,USER_NAME, CREATED_DATE,");
			sql
					.append((new StringBuilder(
							"  LASTUPDATE_DATE, LEVEL_VALUE,TITLE_VALUE,CONTENT_VALUE,TARGET_TYPE,IS_SUBMIT FROM ")
							.append(getSchema()).append("WF_HIS_URGENCY_INFO ")).toString());

			String whereFilter = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter == null)
						|| (whereFilter.trim().length() == 0)) {
					whereFilter = sortFilter;
				} else {
					whereFilter = new StringBuilder(String.valueOf(whereFilter)).append(sortFilter).toString();
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql
					.append("   ) a )AS WF_HIS_URGENCY_INFO1 WHERE ROW_NEXT BETWEEN ? and ?  ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List infos = new ArrayList();
			UrgencyInfo info = null;

			while (rs.next()) {
				info = new UrgencyInfoVO();
				// Uses the same mapper as queryUrgencyInfos even though this result set has fewer
				// columns.
				getUrgencyInfoFromResultSet(rs, info);
				infos.add(info);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append((new StringBuilder(" SELECT COUNT(*) FROM ")
							.append(getSchema()).append("WF_HIS_URGENCY_INFO ")).toString());
			if ((filter != null) && (filter.trim().length() != 0)) {
				sqlSize.append("WHERE ").append(filter);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			rsSize = stmtSize.executeQuery();
			// As in the other queries, the total and the window come from two separate statements
			// on the same connection.
			int totalSize = super.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(infos, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query urgency history info of filter #"
					+ filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query urgency history info of filter #"
							+ filter + " sortFilter is:" + sortFilter);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
			}
		}
	}
}
