/*
 * Reads pages of workflow audit-trail rows from the WF_AUDIT_TRAIL table. Rows are selected by
 * activity instance, by process instance, or by caller-supplied WHERE and sort text. Each method
 * runs a select, cuts the page from its rows in Java, and then runs a matching COUNT(*) query for
 * the total. The page and the total are returned together as a BasicPage. Row mapping, the schema
 * prefix and reading the count come from inherited helpers, and each method closes only its own
 * statements and result sets, never the connection.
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

/**
 * <p.Title: PointBaseAuditTrailStore </p>
 * <p>Description:audittrail 读取工具类 </p>
 */
public class PointBaseAuditTrailStore extends AbstractAuditTrailStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Paging is done by reading matching rows in order here. With zero-based start and a count,
	 * rows start through start+count-1 are kept, so start 10 and count 5 keeps the 11th to 15th
	 * rows.
	 */
	@Override
	public Page getAuditsOfActivity(String aiid, int start, int count,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get auditTrails of activity #" + aiid);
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
							+ getSchema() + "WF_AUDIT_TRAIL");
			// No ORDER BY is given, so which rows fall in the page depends on the order the
			// database returns them.
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, aiid);
			rs = stmt.executeQuery();

			List audits = new ArrayList();
			AuditTrailVO audit = null;
			int index = -1;
			while (rs.next()) {
				index += 1;

				// Rows before the page are still fetched from the database and only skipped here.
				// A negative start skips nothing.
				if (index < start) {
					continue;
				}

				// Reading stops once the page is full. With count 0 or less, the first row at or
				// past start already ends the loop, leaving an empty list.
				if (index >= (start + count)) {
					break;
				}

				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);
				audits.add(audit);
			}
			// 查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) FROM " + getSchema()
							+ "WF_AUDIT_TRAIL ");
			sqlSize.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1, aiid);
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			Page page = new BasicPage(audits, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			PointBaseAuditTrailStore.log.fatal(
					"Unable to get auditTrails of activity #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get auditTrails of activity#" + aiid);
		} finally {
			// Close failures are ignored so they cannot replace the returned page or the exception
			// already being thrown.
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
	 * 查询audit list 数据，过滤，排序
	 * 
	 * @param filter
	 *            数据过滤的sql where 语句
	 * @param sortFilter
	 *            排序字段
	 * @param start
	 * @param count
	 * @param conn
	 * @return
	 * @throws MFFoundationException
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

			// whereFilter ends up holding the WHERE clause plus the sort for the data query.
			// whereFilter2 keeps only the WHERE clause for the count query.
			String whereFilter = null;
			String whereFilter2 = null;
			// filter is inserted as raw SQL after " WHERE ", so it must be a complete condition
			// without the keyword. A null or blank filter selects every row.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter = " WHERE " + filter;
			}
			whereFilter2 = whereFilter;

			// sortFilter is appended verbatim, so it must hold the whole clause, e.g. "ORDER BY
			// OPERATE_DATE DESC". With no filter, it follows the FROM clause directly.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter != null && whereFilter.trim().length() != 0) {
					whereFilter += " " + sortFilter;
				} else {

					whereFilter = " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// No parameters are bound, so every value must already be written into filter and
			// sortFilter.
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			int index = -1;
			while (rs.next()) {
				index += 1;

				if (index < start) {
					continue;
				}

				if (index >= (start + count)) {
					break;
				}

				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);
				audits.add(audit);
			}

			// 查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) FROM " + getSchema()
							+ "WF_AUDIT_TRAIL ");
			// The count uses only the filter, so the total is every matching row whatever
			// sortFilter, start and count are.
			if (whereFilter2 != null && whereFilter2.trim().length() > 0) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			Page page = new BasicPage(audits, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			PointBaseAuditTrailStore.log.fatal(
					"Unable to query auditTrails of filter #" + filter
							+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query auditTrails of filter #" + filter
							+ " sortFilter is:" + sortFilter);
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
	 * 获取实例相关的audit list 数据
	 */
	@Override
	public Page getAuditsOfProcess(String piid, int start, int count,
			Connection conn) throws MFFoundationException {
		// Same flow as getAuditsOfActivity, but keyed on PROCESS_INS_ID instead of
		// ACTIVITY_INS_ID.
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
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rs = stmt.executeQuery();
			List audits = new ArrayList();
			AuditTrailVO audit = null;
			int index = -1;
			while (rs.next()) {
				index += 1;

				if (index < start) {
					continue;
				}

				if (index >= (start + count)) {
					break;
				}

				audit = new AuditTrailVO();
				getAuditTrailVOFromResultSet(rs, audit);
				audits.add(audit);
			}
			stmt.close();
			// 查询总数
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) FROM " + getSchema()
							+ "WF_AUDIT_TRAIL ");
			// The count binds the same process id as the data query, so the total covers the rows
			// the page was cut from.
			sqlSize.append(" WHERE PROCESS_INS_ID = ? ");
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}
			stmtSize.setString(1, piid);
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);
			Page page = new BasicPage(audits, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			PointBaseAuditTrailStore.log.fatal(
					"Unable to get auditTrails of process #" + piid, e);
			throw new MFFoundationException(
					"Unable to get auditTrails of process#" + piid);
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
