/*
 * Reads pages of audit-trail records from WF_AUDIT_TRAIL with the LIMIT count OFFSET start syntax,
 * selected by activity instance, by process instance, or by a condition and sort the caller
 * supplies. Each method runs two queries on the caller's connection. The first fetches the
 * requested window, and each row is mapped into an AuditTrailVO through the inherited
 * getAuditTrailVOFromResultSet. The second is a COUNT(*) over the same condition, read through
 * getEntityTotalSize, and both results are wrapped in a BasicPage.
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

public class KingBaseAuditTrailStore extends AbstractAuditTrailStore {
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * A separate MatrixSQL category lets the generated SQL text be switched on at debug level by
	 * itself.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 获取某个活动上的所有审计信息
	 * 
	 * @param aiid
	 *            活动实例ID
	 * @return 所有审计信息
	 * @exception MFFoundationException
	 *                由数据操作引起的异常
	 */
	@Override
	public Page getAuditsOfActivity(String aiid, int start, int count,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get auditTrails of activity #" + aiid);
		}
		// Both bounds are checked before any SQL is built, because they are written into the LIMIT
		// clause as literals rather than bound; start 0 is the first row.
		if (start < 0) {
			throw new MFFoundationException("start number must not < 0");
		}
		if (count <= 0) {
			throw new MFFoundationException("count number must not <= 0");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
			// getSchema() is joined to the table name with no separator added here, so any schema
			// prefix it returns must carry its own dot.
			sql
					.append("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM "
							+ getSchema() + "WF_AUDIT_TRAIL");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			// KingBase paging: start 20 and count 10 give " LIMIT 10 OFFSET 20", which skips 20
			// rows and returns up to 10, rows 21 to 30.
			sql.append( new StringBuilder(" LIMIT ").append(count).append(" OFFSET ").append(start).toString());
			
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, aiid);
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			// Each row gets a new AuditTrailVO so list entries stay distinct; no ORDER BY is
			// applied, so row order is whatever the database returns.
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);

				audits.add(audit);
			}
			// The count repeats the same WHERE condition without LIMIT, so the total covers every
			// matching row, not just this page.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			sqlSize.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1, aiid);
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			// The total comes from the count query, so a short or empty page still reports how
			// many rows match.
			BasicPage page = new BasicPage(audits, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			// The stack trace goes only to the log; the thrown exception carries a message alone.
			log.fatal("Unable to get auditTrails of activity #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get auditTrails of activity#" + aiid);
		} finally {
			// Releases result sets and statements but not the caller's connection; close errors
			// are discarded so they cannot replace the result or the rethrown error.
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
	 * Free-form query: filter is raw SQL placed after WHERE and sortFilter is raw SQL after that,
	 * both written into the statement text, so no parameters are bound.
	 */
	@Override
	public Page queryAudits(String filter, String sortFilter, int start,
			int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query auditTrails of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
			sql
					.append("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM "
							+ getSchema() + "WF_AUDIT_TRAIL ");
			String whereFilter = null;
			String whereFilter2 = null;
			if (filter != null && filter.trim().length() != 0) {
				whereFilter = " WHERE " + filter;
			}
			// whereFilter2 is copied before the sort is added so COUNT(*) gets the condition
			// alone: filter "COMMAND = 'X'" with sortFilter "ORDER BY OPERATE_DATE" gives " WHERE
			// COMMAND = 'X' ORDER BY OPERATE_DATE" for the page and " WHERE COMMAND = 'X'" for the
			// count.
			whereFilter2 = whereFilter;
			// sortFilter is appended verbatim, so it must carry its own keyword such as ORDER BY;
			// with a blank filter it follows the table name directly.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter == null || whereFilter.trim().length() == 0) {
					whereFilter = " " + sortFilter;
				} else {
					whereFilter += " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			// Paging comes last, after any sort, so the window is cut from the sorted rows.
			sql.append( new StringBuilder(" LIMIT ").append(count).append(" OFFSET ").append(start).toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);

				audits.add(audit);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_AUDIT_TRAIL ");
			if (whereFilter2 != null && whereFilter2.trim().length() > 0) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(audits, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query auditTrails of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query auditTrails of filter #" + filter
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
	 * 获取某个流程上的所有审计信息
	 * 
	 * @param piid
	 *            流程实例ID
	 * @return 所有审计信息
	 * @exception MFFoundationException
	 *                由数据操作引起的异常
	 */
	@Override
	public Page getAuditsOfProcess(String piid, int start, int count,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get auditTrails of process #" + piid);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" SELECT AUDIT_ID, PROCESS_INS_ID, ACTIVITY_INS_ID, COMMAND_PARAMETERS, COMMAND,");
			sql
					.append("  OPERATOR,OPERATOR_NAME, OPERATE_DATE, ACTIVITY_NAME, PROCESS_NAME FROM "
							+ getSchema() + "WF_AUDIT_TRAIL ");
			sql.append(" WHERE PROCESS_INS_ID = ? ");
			// Same KingBase paging as the activity query, here bound to the process instance ID.
			sql.append( new StringBuilder(" LIMIT ").append(count).append(" OFFSET ").append(start).toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			while (rs.next()) {
				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);

				audits.add(audit);
			}

			// The page statement is closed before the count query is prepared; its reference stays
			// set, so the finally block closes it a second time.
			stmt.close();

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) FROM " + getSchema() +"WF_AUDIT_TRAIL ");
			sqlSize.append(" WHERE PROCESS_INS_ID = ? ");
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			
			stmtSize.setString(1, piid);
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(audits, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal("Unable to get auditTrails of process #" + piid, e);
			throw new MFFoundationException(
					"Unable to get auditTrails of process#" + piid);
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
