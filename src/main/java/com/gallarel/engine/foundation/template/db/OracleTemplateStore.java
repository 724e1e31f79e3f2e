/*
 * Reads pages of workflow template data from an Oracle database: process templates, template
 * packages and process-catalog tree entries. Each query method builds a three-level nested SELECT
 * around the caller's filter and sort text, binds the window end and start as its only parameters,
 * maps the returned rows, then runs a separate COUNT(*) with the same filter and wraps rows and
 * total in a BasicPage. The caller supplies the connection and this class never closes it; each
 * call closes only the statements and result sets it opened, in its finally block. The schema
 * prefix, mapping of process-template rows and reading of the count come from the inherited base
 * class.
 */
package com.gallarel.engine.foundation.template.db;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.PkgTemplateKeyInfoVO;
import com.gallarel.engine.foundation.domain.ProcessCatalog;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleTemplateStore extends AbstractTemplateStore implements TemplateDBStore{

	/**
	 * Two log categories keep the generated SQL text separate from general messages, so SQL
	 * tracing can be switched on by itself.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	@SuppressWarnings("resource")
	public Page queryProcessTemplates(MFUser user, String sessionId, String filter,
			String sortFilter, int start, int count, boolean isModel, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process templates , filter is:" + filter);
		}
		// 测试参数的合法性
		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		// A count of zero would make the upper bound start-1 and return nothing, so it is rejected
		// before any SQL runs.
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");

		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			List processTemplates = new ArrayList();
			StringBuffer sql = new StringBuffer();
			// Oracle assigns rownum before ORDER BY takes effect, so sorting happens in the
			// innermost SELECT, the middle level numbers the sorted rows as rnum, and the outer
			// level cuts the window by rnum.
			sql.append("SELECT PROCESS_TID, PROCESS_DID,"
							+ "PROCESS_NAME,PROCESS_DESCRIPTION,"
							+ "IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,"
							+ "PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,"
							+ "PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,"
							+ "IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,"
							+ "RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,"
							+ "INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE,"
							+ "IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID  "
							+ "FROM "
							+ " (SELECT a.PROCESS_TID, a.PROCESS_DID,"
							+ "a.PROCESS_NAME,a.PROCESS_DESCRIPTION,"
							+ "a.IS_PH_TRUE,a.PH_CREATED,a.PH_DESCRIPTION,a.PH_LIMIT,a.PH_PRIORITY,"
							+ "a.PH_VALID_FROM,a.PH_VALID_TO,a.PH_DURATION_UNIT,a.IS_TE_TRUE,"
							+ "a.PH_TE_WAITING_TIME,a.PH_TE_DURATION,a.PH_TE_WORKING_TIME,"
							+ "a.IS_RH_TRUE,a.RH_AUTHOR,a.RH_CODE_PAGE,a.PH_COUNTRY_KEY,"
							+ "a.RH_RESPONSIBLES,a.PH_PUBLICATION_STATUS,a.RH_VERSION,"
							+ "a.INITIAL_ACTIVITY_TID,a.INITIAL_ACTIVITY_DID,a.START_ACTIVITY_TID,a.START_ACTIVITY_DID,a.INPUT_STRUCT_DID,a.OUTPUT_STRUCT_DID,a.PACKAGE_TID,a.TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE ,"
							+ "a.IS_KEEP_TASKS,a.IS_INCLUDE_START,a.DEADLINE_ID, rownum rnum from  "
							+ " (SELECT PROCESS_TID, PROCESS_DID,"
							+ "PROCESS_NAME,PROCESS_DESCRIPTION,"
							+ "IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,"
							+ "PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,"
							+ "PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,"
							+ "IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,"
							+ "RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,"
							+ "INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, "
							+ "IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID "
							+ "FROM "
							+ getSchema()
							+ "WF_TMPL_PROCESS WHERE ");
			// The IS_TEMPLATE flag splits model templates (1) from other process rows (0); the
			// count query below repeats the same choice so the total matches the page.
			if (isModel) {
				sql.append(" IS_TEMPLATE = 1 ");
			} else {
				sql.append(" IS_TEMPLATE = 0 ");
			}

			StringBuffer whereFilter = new StringBuffer();
			// The caller's filter is inserted as raw SQL text inside parentheses after AND, so an
			// OR within it cannot widen the result beyond the IS_TEMPLATE condition.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			// The sort text is appended verbatim with no separator, so it must bring its own
			// leading space and ORDER BY keyword.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			sql.append("  ) a where rownum <= ?  ) where  rnum>= ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			int i = 0;
			// The window is 1-based and inclusive: start 11 and count 10 bind rownum <= 20 and
			// rnum >= 11, giving rows 11 to 20. With start 0, the window ends at row count-1, so
			// one fewer row comes back.
			stmt.setInt(++i, start + count - 1);
			stmt.setInt(++i, start);
			rset = stmt.executeQuery();

			while (rset.next()) {
				// Row mapping is delegated to the inherited getProcessTemplProxyFromResult, which
				// also receives this connection. The cast needs it to return a ProcessTemplateVO;
				// a ClassCastException is not caught below, but finally still closes the
				// statements.
				ProcessTemplateVO process = (ProcessTemplateVO) getProcessTemplProxyFromResult(rset,conn);
				processTemplates.add(process);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			// The count uses the same table and filter but no sort text and no rownum window, so
			// it yields the full number of matches rather than the page size.
			sqlSize.append("FROM "
							+ getSchema()
							+ "WF_TMPL_PROCESS WHERE ");
			if (isModel) {
				sqlSize.append(" IS_TEMPLATE = 1 ");
			} else {
				sqlSize.append(" IS_TEMPLATE = 0 ");
			}

			if (filter != null && filter.trim().length() != 0) {
				sqlSize.append(" AND ( " + filter + " ) ");
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			i = 0;

			rsSize = stmtSize.executeQuery();
			// The count result set is handed to the inherited getEntityTotalSize to read the
			// single COUNT(*) value.
			int totalSize = getEntityTotalSize(rsSize);

			// The page holds at most count rows, while totalSize is the number of all matching
			// rows, so callers can tell how many pages exist.
			BasicPage page = new BasicPage(processTemplates, start, count, totalSize);

			return page;

		} catch (SQLException e) {
			// The SQL error goes to the fatal log with its stack; the exception thrown to the
			// caller carries only the message with the filter text.
			log.fatal("Unable to query process templates , filter is:" + filter, e);
			throw new MFFoundationException("Unable to query process templates , filter is:" + filter);
		} finally {
			// Only result sets and statements are closed; the connection stays open because it
			// belongs to the caller.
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
	 * Uses the same windowed paging scheme as the process-template query, but over the package
	 * table and with rows mapped field by field here.
	 */
	public Page queryPkgTemplates(String filter, String sortFilter, int start, int count, boolean isModel, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process templates , filter is:" + filter);
		}
		// 测试参数的合法性
		if (start < 0)
			throw new MFFoundationException("start number must not < 0");
		if (count <= 0)
			throw new MFFoundationException("count number must not <= 0");

		PreparedStatement stmt = null;
		ResultSet rset = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {
			List pkgTemplates = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT  PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,"
							+ " RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED  "
							+ "FROM "
							+ " (SELECT a.PACKAGE_TID, a.PACKAGE_DID, a.PACKAGE_NAME, a.PACKAGE_DESCRIPTION,"
							+ " a.RH_AUTHOR,a.RH_VERSION,a.RH_PUB_STATUS, a.STATUS, a.PACKAGE_OWNER, a.PKG_SUBMIT_TIME,a.PKG_SUBMIT_ID,a.PH_CREATED, rownum rnum from  "
							+ " (SELECT PACKAGE_TID, PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,"
							+ " RH_AUTHOR,RH_VERSION,RH_PUB_STATUS, STATUS, PACKAGE_OWNER, PKG_SUBMIT_TIME,PKG_SUBMIT_ID,PH_CREATED "
							+ "FROM "
							+ getSchema()
							+ "WF_TMPL_PACKAGE ");

			StringBuffer whereFilter = new StringBuffer();
			// No fixed condition exists for packages, so WHERE is added only when a filter is
			// given; without one, every package row is eligible.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" WHERE ");
				whereFilter.append(filter);
			}
			// The sort text follows the filter directly with no space, so it must start with its
			// own space and ORDER BY clause.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			sql.append("  ) a where rownum <= ?  ) where  rnum>= ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			
			int i = 0;
			// Same inclusive 1-based window: start 1 and count 25 bind 25 and 1, returning the
			// first 25 sorted packages.
			stmt.setInt(++i, start + count - 1);
			stmt.setInt(++i, start);
			rset = stmt.executeQuery();

			PkgTemplateKeyInfoVO pkg = null;
			while (rset.next()) {
				// Columns are read by position, so these indexes must stay in step with the order
				// of the outer SELECT list above.
				String pkgTID = rset.getString(1);
				String pkgDID = rset.getString(2);
				String name = rset.getString(3);
				String description = rset.getString(4);
				String author = rset.getString(5);
				String version = rset.getString(6);
				String pstatus = rset.getString(7);
				// getInt returns 0 when STATUS is SQL NULL, so a missing status reads as 0.
				int status = rset.getInt(8);
				String owner = rset.getString(9);
				Timestamp submitTime = rset.getTimestamp(10);
				String submitId = rset.getString(11);
				Timestamp createdTime = rset.getTimestamp(12);

				pkg = new PkgTemplateKeyInfoVO();
				pkg.setPkgTid(pkgTID);
				pkg.setPkgDid(pkgDID);
				pkg.setDesc(description);
				pkg.setPkgName(name);
				pkg.setAuthor(author);
				pkg.setOwner(owner);
				pkg.setSubmitTime(submitTime);
				pkg.setSubmitor(submitId);
				// The stored publication status text is turned into a PublicationStatus value by
				// stringToType.
				pkg.setPublicationStatus(PublicationStatus.stringToType(pstatus));
				pkg.setStatus(status);
				pkg.setVersion(version);
				pkg.setCreatedTime(createdTime);

				pkgTemplates.add(pkg);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM "
							+ getSchema()
							+ "WF_TMPL_PACKAGE ");

			// The count query applies the filter without the sort text, since ordering does not
			// change a count.
			if (filter != null && filter.trim().length() != 0) {
				sqlSize.append(" WHERE " + filter);
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			i = 0;

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(pkgTemplates, start, count, totalSize);

			return page;

		} catch (SQLException e) {
			log.fatal("Unable to query process templates , filter is:" + filter, e);
			throw new MFFoundationException("Unable to query process templates , filter is:" + filter);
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
	 * Pages through the process-catalog tree table with the same nested rownum scheme. This method
	 * has no throws clause yet throws MFFoundationException, which the language allows only
	 * because that exception is unchecked.
	 */
	public Page queryProcessCatalogs(String filter, String sortFilter, int start, int count, Connection conn) {
		if (log.isDebugEnabled()) {
			log.debug("query prcess catalog page by filter:" + filter + ", and order filter:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The outer SELECT lists eight columns in a fixed order that the positional reads in
			// the loop below depend on.
			sql.append(" SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC FROM ");
			sql.append(" (SELECT a.M_ID,a.M_NAME,a.M_DESC,a.M_TYPE,a.M_INDEX,a.M_PROCESS_ID,a.M_PARENT_ID,a.M_IS_PUBLIC, rownum rnum from  ");
				sql.append(" (SELECT M_ID,M_NAME,M_DESC,M_TYPE,M_INDEX,M_PROCESS_ID,M_PARENT_ID,M_IS_PUBLIC ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_PROCESS_TREE ");
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" WHERE ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if (whereFilter != null) {
				sql.append(whereFilter.toString());
			}
			sql.append("  ) a where rownum <= ?  ) where  rnum>= ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// Parameters are bound by fixed index here: 1 is the last row number (start+count-1),
			// 2 is the first (start).
			stmt.setInt(1, start + count - 1);
			stmt.setInt(2, start);
			rs = stmt.executeQuery();

			List catalogs = new ArrayList();

			while (rs.next()) {
				ProcessCatalog catalog = new ProcessCatalog();

				// A fresh counter per row walks the columns 1 to 8 in SELECT order.
				int i = 0;
				String id = rs.getString(++i);
				String name = rs.getString(++i);
				String desc = rs.getString(++i);
				int type = rs.getInt(++i);
				int index = rs.getInt(++i);
				String processId = rs.getString(++i);
				String parentId = rs.getString(++i);
				int isPublic = rs.getInt(++i);

				catalog.setId(id);
				catalog.setName(name);
				catalog.setDesc(desc);
				catalog.setType(type);
				catalog.setIndex(index);
				catalog.setProcessId(processId);
				catalog.setParentId(parentId);
				// Only a stored value of exactly 1 marks a catalog public; 0, NULL (read as 0) or
				// any other number gives false.
				catalog.setPublic(isPublic == 1);

				catalogs.add(catalog);
			}
			// sql for page size
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");
			sqlSize.append("FROM " + getSchema() + "WF_TMPL_PROCESS_TREE  ");

			// The count query repeats the filter so the total covers every matching catalog entry,
			// not just the current window.
			if (filter != null && filter.trim().length() != 0) {
				sqlSize.append(" WHERE " + filter);
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(catalogs, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			// The failure is both printed and logged fatally, then rethrown as an
			// MFFoundationException naming the filter and sort text.
			e.printStackTrace();
			log.fatal("Unable to query prcess catalog by filter:" + filter + ", and order filter:" + sortFilter, e);
			throw new MFFoundationException("Unable to query prcess catalog by filter:" + filter
					+ ", and order filter:" + sortFilter);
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
