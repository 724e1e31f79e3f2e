/*
 * Answers paged queries over current and historical process instance rows for PointBase, reading
 * WF_INS_PROCESS or WF_HIS_PROCESS under the configured schema prefix. Both methods follow one
 * path: check the paging bounds, build a SELECT from the caller's filter, an optional
 * administrator subquery and a sort clause, then skip and collect rows in Java. They then run a
 * COUNT(*) over the same WHERE text to size the page. Criteria building, parameter binding, row
 * mapping and count reading come from inherited AbstractProcessStore helpers.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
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

/**
 * Implementation of the <code>ProcessInstanceStore</code> interface for
 * PointBase.
 * 
 */
public class PointBaseProcessStore extends AbstractProcessStore implements
		ProcessInstanceStore {

	/**
	 * Logs under the fixed MatrixLogic category rather than under this class's name.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Returns running instances matching filter as a page of at most count rows after offset
	 * start, limited to instances the user administers when isAuthorized is true; sessionId is not
	 * read here.
	 */
	public Page queryProcessInses(String filter, String sortFilter,
			boolean isAuthorized, String sessionId, MFUser user, int start,
			int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process instances for#" + filter);
		}
		// start is a zero-based offset and count must be positive, so a zero-size page is rejected
		// before any SQL runs.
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

			sql
					.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql
					.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql
					.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");
			sql.append(" FROM " + this.getSchema() + "WF_INS_PROCESS ");
			StringBuffer whereFilter = new StringBuffer();
			// filter is raw SQL text placed after WHERE; a null or blank filter adds no clause.
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter.append("WHERE " + filter);
			}
			// Authorized queries keep only instance ids whose WF_INS_ADMINISTRATOR rows satisfy
			// criteria built from the user's id, department ids, role ids and positions, joined
			// with AND when a filter already opened the WHERE clause.
			if (isAuthorized) {
				if (CommonUtil.isNullOrEmpty(filter)) {
					whereFilter.append(" WHERE ");
				} else {
					whereFilter.append(" AND ");
				}

				// 限定为具有流程管理员权限的流程实例
				String criteria = generateCriteria(user.getUserId(), user
						.getTotalDepIds(), user.getRoleIds(), user
						.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( ");
				whereFilter.append("select PROCESS_INS_ID from " + super.getSchema() +""
						+ "WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}

			// 去除排序部分的SQL的条件取出总记录数
			String onlywhereFilter = whereFilter.toString();
			// The WHERE text was copied just before this, so the count query reuses it without the
			// sort; sortFilter is appended verbatim and must carry its own leading space and ORDER
			// BY.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				whereFilter.append(sortFilter);
			}

			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			int i = 0;

			// The criteria text can hold placeholders, so the user's values are bound here
			// starting from index 0; without isAuthorized no parameters are bound.
			if (isAuthorized) {
				i = setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			// 循环游标，将start和end以外的去掉
			int index = 0;
			// Rows are numbered from 1 and paging is done client-side: with start 20 and count 10,
			// rows 1 to 20 are skipped, rows 21 to 30 are mapped, and the loop stops on row 31. A
			// shorter result yields a shorter list.
			while (rset.next()) {
				index++;
				if (index <= start) {
					continue;
				} else if (index > start + count) {
					break;
				}
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);
			}
			// The total comes from a separate COUNT(*) over the same WHERE text, so the user's
			// parameters must be bound again on this new statement.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) " + " FROM "
							+ this.getSchema() + "WF_INS_PROCESS ");
			sqlSize.append(onlywhereFilter);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			i = 0;
			if (isAuthorized) {
				setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			// BasicPage gets the requested start and count plus the total from the count query;
			// the list itself may hold fewer rows.
			BasicPage page = new BasicPage(processList, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query process instance List for #" + filter, e);
			throw new MFFoundationException(
					"Unable to query process instance List for #" + filter, e);
		} finally {
			// Both result sets and both statements are closed here on success and failure; close
			// errors are printed and swallowed, so they do not replace the method's result or
			// exception.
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
			} catch (Exception eq) {
				eq.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as queryProcessInses but over WF_HIS_PROCESS and WF_HIS_ADMINISTRATOR, so filter
	 * and sortFilter apply to the history table.
	 */
	public Page queryProcessInsHistorys(String filter, String sortFilter,
			boolean isAuthorized, String sessionId, MFUser user, int start,
			int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query history process instances for#" + filter);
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

			sql
					.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql
					.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql
					.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");
			sql.append(" FROM " + this.getSchema() + "WF_HIS_PROCESS ");
			StringBuffer whereFilter = new StringBuffer();
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter.append("WHERE " + filter);
			}

			if (isAuthorized) {
				if (CommonUtil.isNullOrEmpty(filter)) {
					whereFilter.append(" WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				// 限定为具有流程管理员权限的流程实例
				String criteria = null;
				criteria = generateCriteria(user.getUserId(), user
						.getTotalDepIds(), user.getRoleIds(), user
						.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( ");
				// The administrator subquery reads the history administrator table, matching the
				// history process table selected above.
				whereFilter.append("select PROCESS_INS_ID from " + super.getSchema() +""
						+ "WF_HIS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");

			}

			// 去除排序部分的SQL的条件取出总记录数
			String onlywhereFilter = whereFilter.toString();

			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				whereFilter.append(sortFilter);
			}

			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			if (isAuthorized) {
				i = setUserParameters(user, stmt, i);
			}

			rset = stmt.executeQuery();
			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			// 循环游标，将start和end以外的去掉
			int index = 0;
			// Same client-side window as the running-instance query: rows start+1 through
			// start+count are kept.
			while (rset.next()) {
				index++;
				if (index <= start) {
					continue;
				} else if (index > start + count) {
					break;
				}
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize
					.append(" SELECT COUNT(*) " + " FROM "
							+ this.getSchema() + "WF_HIS_PROCESS ");
			// The count reuses the sort-free WHERE snapshot against WF_HIS_PROCESS.
			sqlSize.append(onlywhereFilter);
			stmtSize = conn.prepareStatement(sqlSize.toString());
			i = 0;
			if (isAuthorized) {
				setUserParameters(user, stmtSize, i);
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(processList, start, count, totalSize);
			return page;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(
					"Unable to query history process instance List for #"
							+ filter, e);
			throw new MFFoundationException(
					"Unable to query history process instance List for #"
							+ filter, e);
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
			} catch (Exception eq) {
				eq.printStackTrace();
			}
		}
	}

}
