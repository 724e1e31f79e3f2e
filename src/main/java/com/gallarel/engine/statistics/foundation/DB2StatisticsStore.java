/*
 * Reads paged lists of statistics diagrams, indicators, dashboards and tables from DB2 tables, and
 * each of the four methods follows the same two-query pattern. A three-level SELECT numbers the
 * filtered rows with DB2's rownumber() window function and keeps only the requested window, whose
 * rows are mapped into model objects. A second COUNT(*) query with the same WHERE clause gives the
 * total, and both results go into a BasicPage. Callers pass raw SQL fragments for the condition
 * and the ordering plus an open Connection, which is used but not closed here; any SQLException is
 * logged and rethrown as an MFFoundationException.
 */
package com.gallarel.engine.statistics.foundation;

import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatisticsTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DB2-specific store; the paging depends on rownumber() OVER(...), so the SQL built here only
 * works on a database that supports that function.
 */
public class DB2StatisticsStore extends AbstractStatisticsStore {

	/**
	 * Logs under a fixed category name rather than the class name, so its level and output are set
	 * through that name.
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * Returns one page of diagram rows. Both fragments are copied into the SQL as given, so filter
	 * must be a predicate without the WHERE keyword, and sortFilter must be valid both inside
	 * OVER(...) and after the inner SELECT, such as an ORDER BY clause. A null or blank value for
	 * either is treated as absent.
	 */
	@Override
	public Page getStatisticDiagramsOfPage(String filter,
			String sortFilter, int start, int count, Connection conn)
			throws MFFoundationException {

		// Guarded so the message string is only built when debug output is on.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder()
					.append("query statistic diagrams of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		}

		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ");
			
			// rownumber() counts from 1 in the order given by sortFilter; with no sortFilter the
			// OVER() is empty and the row order is left to the database.
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION, a.ISPUBLISHED, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT from ");
			
			// getSchema() is prepended directly to the table name, so it must carry its own
			// separator. The trailing space after the table name keeps the following WHERE or sort
			// text from running into it.
			sql.append((new StringBuilder(" (SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ").append(this.getSchema())
					.append("WF_STATS_DIAGRAM ")).toString());

			String whereFilter = null;
			
			// Whitespace-only filters are skipped the same as null, so the query then covers every
			// row of the table.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter = new StringBuilder(" WHERE ").append(filter).toString();
			}
			
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(new StringBuilder(" ").append(sortFilter).toString());
			}
			// The outer WHERE keeps the window of row numbers, and the outer ORDER BY keeps the
			// page in that numbering order. ROW_NEXT is not in the outer select list, so each row
			// has exactly five columns.
			sql.append(" ) a )AS WF_AUDIT_TRAIL1 WHERE ROW_NEXT BETWEEN ? and ? ORDER BY ROW_NEXT ");

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			// Row numbers are 1-based while start is a 0-based offset. For example, start 20 and
			// count 10 bind 21 and 30, which returns the 21st to 30th rows. With count 0 the upper
			// bound is below the lower one and no rows come back.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List models = new ArrayList();
			StatisticsDiagram model = null;
			// Columns are read by position, so these indexes must follow the order of the outer
			// SELECT list.
			while (rs.next()) {
				model = new StatisticsDiagram();
				
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				int isPublished = rs.getInt(5);
				
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				
				models.add(model);
			}

			// The count reuses only the WHERE clause, not the window or the sort. totalSize is
			// therefore the number of all matching rows: for example, 47 for a filter that matches
			// 47 diagrams, even when the page holds 10.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(
					this.getSchema()).append("WF_STATS_DIAGRAM ").toString());

			if (whereFilter != null) {
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();

			// get totalSize
			int totalSize = getEntityTotalSize(rsSize);
			
			// The page keeps the requested start and count next to the rows actually read, which
			// can be fewer than count on the last page.
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			e.printStackTrace();
			// The logged and thrown messages both carry the filter and sort text, so the failing
			// fragments can be identified; the SQLException itself goes only to the log.
			log.fatal(new StringBuilder()
					.append("Unable to query statistic diagram of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString(), e);
			throw new MFFoundationException(new StringBuilder()
					.append("Unable to query statistic diagram of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		} finally {
			// Close failures are caught and ignored so they do not replace the returned page or
			// the MFFoundationException already being thrown. Each statement is closed after its
			// result set.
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
	 * Indicator counterpart of the diagram query. It differs in its table and in reading the fifth
	 * column as a last-modified timestamp instead of a published flag.
	 */
	@Override
	public Page getStatisticIndicatorsOfPage(String filter,
			String sortFilter, int start, int count, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder()
					.append("query statistic indicator of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM ");
			
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION,a.LAST_MODIFIED_DATE, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT from ");
			
			sql.append((new StringBuilder(" (SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM ").append(this.getSchema())
					.append("WF_STATS_INDICATOR ")).toString());

			String whereFilter = null;
			
			if (filter != null && filter.trim().length() != 0) {
				// The WHERE keyword has no leading space here. The trailing space after the table
				// name separates the two, and the count query relies on the same trailing space.
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}
			
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(new StringBuilder(" ").append(sortFilter).toString());
			}
			sql.append("   ) a )AS WF_STATS_INDICATOR1 WHERE ROW_NEXT BETWEEN ? and ? ORDER BY ROW_NEXT ");

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			// Same 1-based window as the diagram query: start 0 and count 25 bind 1 and 25, the
			// first 25 rows.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List models = new ArrayList();
			StatisticsIndicator model = null;
			while (rs.next()) {
				model = new StatisticsIndicator();
				
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				// getTimestamp returns null for a NULL column, and that null is passed to the
				// model unchanged.
				Timestamp lastModifiedDate = rs.getTimestamp(5);
				
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setLastModifiedDate(lastModifiedDate);
				
				models.add(model);
			}

			// Counted over all rows matching the filter, independent of start and count.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(
					this.getSchema()).append("WF_STATS_INDICATOR ").toString());

			if (whereFilter != null) {
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();

			// get totalSize
			int totalSize = getEntityTotalSize(rsSize);
			
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder()
					.append("Unable to query statistic indicator of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString(), e);
			throw new MFFoundationException(new StringBuilder()
					.append("Unable to query statistic indicator of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		} finally {
			// Result sets are closed before their statements, and any close failure is ignored, as
			// in the diagram query.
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
	 * Dashboard counterpart. Its table has the same five columns as the diagram table, so the row
	 * mapping matches the diagram query apart from the model class.
	 */
	@Override
	public Page getStatisticDashboardsOfPage(String filter,
			String sortFilter, int start, int count, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder()
					.append("query statistic dashboard of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ");
			
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION, a.ISPUBLISHED, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT from ");
			
			sql.append((new StringBuilder(" (SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ").append(this.getSchema())
					.append("WF_STATS_DASHBOARD ")).toString());

			String whereFilter = null;
			
			if (filter != null && filter.trim().length() != 0) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}
			
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(new StringBuilder(" ").append(sortFilter).toString());
			}
			// The derived table's alias is not referred to anywhere else, so its name has no
			// effect on the result.
			sql.append("   ) a )AS WF_STATS_INDICATOR1 WHERE ROW_NEXT BETWEEN ? and ? ORDER BY ROW_NEXT ");

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List models = new ArrayList();
			StatisticsDashboard model = null;
			while (rs.next()) {
				model = new StatisticsDashboard();

				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				// getInt returns 0 for a NULL ISPUBLISHED, so a missing flag reaches the model as
				// 0.
				int isPublished = rs.getInt(5);

				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);

				models.add(model);
			}

			// Counts every dashboard matching the same WHERE clause, so the total does not depend
			// on the window.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(
					this.getSchema()).append("WF_STATS_DASHBOARD ").toString());

			if (whereFilter != null) {
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();

			// get totalSize
			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder()
					.append("Unable to query statistic dashboard of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString(), e);
			throw new MFFoundationException(new StringBuilder()
					.append("Unable to query statistic dashboard of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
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
	 * Table query with eight ST_ columns. sortFilter is applied both inside OVER(...) and after
	 * the inner SELECT, so it must use these column names.
	 */
	@Override
	public Page queryStatisticsTablesOfPage(String filter,
			String sortFilter, int start, int count, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder()
					.append("query statistic table of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try {

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM ");
			
			sql.append(" (SELECT a.ST_ID, a.ST_NAME, a.ST_ALIAS, a.ST_FROM_TYPE, a.ST_CREATOR_NAME, a.ST_CREATED_DATE, a.ST_LAST_DATE, a.ST_IS_VALID, rownumber() OVER("
					+ (sortFilter != null && sortFilter.trim().length() != 0 ? sortFilter : "")
					+ ") AS ROW_NEXT from ");
			
			sql.append((new StringBuilder(" (SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM ").append(this.getSchema())
					.append("WF_STATS_TABLE ")).toString());

			String whereFilter = null;
			
			if (filter != null && filter.trim().length() != 0) {
				whereFilter = new StringBuilder("WHERE ").append(filter).toString();
			}
			
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			if (sortFilter != null && sortFilter.trim().length() != 0) {
				sql.append(new StringBuilder(" ").append(sortFilter).toString());
			}
			// The window and outer ordering work as in the diagram query, here over eight columns.
			sql.append("   ) a )AS WF_STATS_TABLE1 WHERE ROW_NEXT BETWEEN ? and ? ORDER BY ROW_NEXT ");

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			// For example, start 40 and count 20 bind 41 and 60.
			stmt.setInt(1, start + 1);
			stmt.setInt(2, start + count);

			rs = stmt.executeQuery();

			List tables = new ArrayList();
			StatisticsTable table = null;
			while (rs.next()) {
				table = new StatisticsTable();
				// i is pre-incremented before each read, so the calls use indexes 1 to 8 in order.
				// Inserting or reordering a setter shifts every later column.
				int i = 0;
				table.setId(rs.getString(++i));
				table.setName(rs.getString(++i));
				table.setAlias(rs.getString(++i));
				// getInt yields 0 for NULL, so a missing from-type or validity flag arrives as 0.
				table.setFromType(rs.getInt(++i));
				table.setCreatorName(rs.getString(++i));
				table.setCreatedDate(rs.getTimestamp(++i));
				table.setLastDate(rs.getTimestamp(++i));
				table.setIsValid(rs.getInt(++i));
				
				tables.add(table);
			}

			// The total covers all matching table rows, whatever window was requested.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(
					this.getSchema()).append("WF_STATS_TABLE ").toString());

			if (whereFilter != null) {
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			
			rsSize = stmtSize.executeQuery();

			// get totalSize
			int totalSize = getEntityTotalSize(rsSize);
			
			// The list holds StatisticsTable objects in ROW_NEXT order.
			BasicPage page = new BasicPage(tables, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder()
					.append("Unable to query statistic table of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString(), e);
			throw new MFFoundationException(new StringBuilder()
					.append("Unable to query statistic table of filter #")
					.append(filter).append(" sortFilter is:").append(sortFilter)
					.toString());
		} finally {
			// Closes the two result sets and statements in pairs; any close error is ignored so it
			// cannot mask the outcome of the query.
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
