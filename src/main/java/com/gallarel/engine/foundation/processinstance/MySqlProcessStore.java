/*
 * Pages through process instances on MySQL. queryProcessInses reads WF_INS_PROCESS and
 * queryProcessInsHistorys reads WF_HIS_PROCESS. Each builds one WHERE text from the caller's
 * filter and an optional administrator subquery for the user. When the application properties
 * enable them, it also adds tenant and org equality tests whose values come from MAppContext. That
 * WHERE text, plus the sort and MySQL's offset-first LIMIT, drives the page query; the same WHERE
 * text without sort or limit drives a COUNT(*) query, and both results go into a BasicPage. The
 * caller owns the connection, while the statements and result sets opened here are closed here.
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

/**
 * MySql的流程实例业务实现类
 * 
 */
public class MySqlProcessStore extends AbstractProcessStore implements
		ProcessInstanceStore {

	/**
	 * Logger under a fixed category name; debug output is guarded so the filter is only
	 * concatenated when debug is on.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	@Override
	public Page queryProcessInses(String filter, String sortFilter, boolean isAuthorized, String sessionId,
			MFUser user, int start, int count, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {

			log.debug("query process instances for#" + filter);
		}
		// Checked before any SQL is built, so invalid paging fails without touching the
		// connection.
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
			sql
					.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql
					.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql
					.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql
					.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql
					.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");

			sql.append(" FROM " + getSchema() + "WF_INS_PROCESS ");
			StringBuffer whereFilter = new StringBuffer();
			// The raw filter is placed after WHERE as given; a blank filter leaves the buffer
			// empty.
			if (filter != null && filter.trim().length() != 0) {
				
				whereFilter.append("WHERE " + filter);
			}
			if (isAuthorized) {

				// WHERE opens the clause when there is no filter; otherwise the subquery is ANDed
				// to it.
				if (CommonUtil.isNullOrEmpty(filter)) {
					
					whereFilter.append(" WHERE ");
				} else {
					
					whereFilter.append(" AND ");
				}

				// 取类主属的用户，用户所属，用户所属主组，所属部门
				String criteria = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

				// Keeps only instance ids with a WF_INS_ADMINISTRATOR row matching criteria from
				// the user's id, departments, roles and positions.
				whereFilter
						.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter
						.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}

			// Tenant scoping is read from global properties on each call. The empty-buffer test,
			// not the filter, chooses WHERE or AND, so it works whether or not the earlier clauses
			// were added; e.g. with no filter and no authorization it yields "WHERE  TENANT_ID =
			// 't1' ".
			if (MAppProperties.getInstance().isTenantEnable()) {
				
				if (whereFilter.length() == 0) {
					whereFilter.append("WHERE ");
				} else {
					whereFilter.append(" AND ");
				}
				
				whereFilter.append(" TENANT_ID = '" + MAppContext.getTenantId()
						+ "' ");
			}

			// Org scoping follows the same pattern and comes after any tenant clause, so with both
			// enabled the text ends "... TENANT_ID = 't1'  AND  ORG_ID = 'o1' ".
			if (MAppProperties.getInstance().isGroupEnable()) {

				if (whereFilter.length() == 0) {
					
					whereFilter.append("WHERE ");
				} else {
					
					whereFilter.append(" AND ");
				}
				
				whereFilter.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");
			}

			// 条件过滤
			String onlywhereFilter = whereFilter.toString();

			// 加上排序条件
			if (sortFilter != null && sortFilter.trim().length() != 0) {

				// Added after onlywhereFilter was captured, so the count query stays unsorted;
				// sortFilter needs its own leading space.
				whereFilter.append(sortFilter);
			}

			if (whereFilter != null) {

				sql = sql.append(whereFilter.toString());
			}

			// MySQL's two-argument LIMIT takes the offset first and the row count second:
			// start=20, count=10 gives " LIMIT 20 , 10", rows 21 to 30.
			sql.append(" LIMIT " + start + " , " + count);

			stmt = conn.prepareStatement(sql.toString());
			// 是否需要设置权限参数
			int i = 0;
			if (isAuthorized) {
				
				// Calls setUserParameters from offset 0 only when the authorization subquery is
				// present, between prepare and execute.
				i = setUserParameters(user, stmt, 0);
			}

			rset = stmt.executeQuery();

			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			while (rset.next()) {

				processIns = new ProcessInstanceVO();
				// One new VO per row, filled from that row's columns.
				getProcessInsVOFromResultSet(rset, processIns);

				processList.add(processIns);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*)  FROM " + getSchema()
							+ "WF_INS_PROCESS ");
			// onlywhereFilter already holds the tenant and org clauses, so the total is counted
			// within the same tenant and org as the page.
			sqlSize.append(onlywhereFilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			// 是否需要设置权限参数
			i = 0;
			if (isAuthorized) {
				
				// The count statement has its own parameters, so the user values are set on it
				// again.
				i = setUserParameters(user, stmtSize, 0);
			}

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			// 分页返回
			BasicPage page = new BasicPage(processList, start, count, totalSize);

			return page;

		} catch (SQLException e) {
			
			// SQLExceptions are logged with the filter and rethrown as MFFoundationException after
			// the finally block runs.
			log.fatal("Unable to query process instance List for #" + filter, e);

			throw new MFFoundationException("Unable to query process instance List for #"
							+ filter, e);
		} finally {
			
			try {
				// Result sets are closed before their statements; the connection stays open for
				// the caller.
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

	@Override
	public Page queryProcessInsHistorys(String filter, String sortFilter,
			boolean isAuthorized, String sessionId, MFUser user, int start, int count, Connection conn)
			throws MFFoundationException {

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
			sql
					.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql
					.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql
					.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql
					.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql
					.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");

			// Same steps as queryProcessInses over the history tables: rows from WF_HIS_PROCESS,
			// authorization from WF_HIS_ADMINISTRATOR.
			sql.append(" FROM " + getSchema() + "WF_HIS_PROCESS ");
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				
				whereFilter.append("WHERE " + filter);
			}
			if (isAuthorized) {

				if (CommonUtil.isNullOrEmpty(filter)) {
					
					whereFilter.append(" WHERE ");
				} else {
					
					whereFilter.append(" AND ");
				}

				// 取类主属的用户，用户所属，用户所属主组，所属部门
				String criteria = generateCriteria(user.getUserId(),
						user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

				whereFilter
						.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter
						.append(getSchema() + "WF_HIS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}

			// Tenant filter applies to history rows too, joined with WHERE or AND depending on
			// whether the buffer is still empty.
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
			
			// 条件过滤
			String onlywhereFilter = whereFilter.toString();

			// 加上排序条件
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				
				whereFilter.append(sortFilter);
			}

			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			
			// Offset first, then page size, e.g. start=0, count=15 gives " LIMIT 0 , 15".
			sql.append(" LIMIT " + start + " , " + count);

			stmt = conn.prepareStatement(sql.toString());
			// 是否需要设置权限参数
			int i = 0;
			if (isAuthorized) {
				
				i = setUserParameters(user, stmt, 0);
			}
			
			rset = stmt.executeQuery();

			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				
				processList.add(processIns);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*)  FROM "
							+ getSchema() + "WF_HIS_PROCESS ");
			// Counts history rows under the same unsorted WHERE text, including tenant and org
			// clauses.
			sqlSize.append(onlywhereFilter);

			stmtSize = conn.prepareStatement(sqlSize.toString());
			// 是否需要设置权限参数
			i = 0;
			if (isAuthorized) {
				
				// Parameters are set again on the separate count statement from offset 0.
				i = setUserParameters(user, stmtSize, 0);
			}
			
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			
			// 分页返回
			BasicPage page = new BasicPage(processList, start, count, totalSize);
			
			return page;

		} catch (SQLException e) {
			
			// Logged and wrapped like the live query, with a history-specific message.
			log.fatal("Unable to query history process instance List for #"
							+ filter, e);

			throw new MFFoundationException("Unable to query history process instance List for #"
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
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
}
