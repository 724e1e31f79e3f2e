/*
 * Reads one page of statistics diagrams, indicators, dashboards or tables from Oracle tables under
 * the schema prefix from getSchema(), using the classic nested ROWNUM pattern for paging. Each of
 * the four methods runs the same two queries on the caller's connection: first a page query whose
 * rows are mapped by column position into model objects, then a COUNT(*) query with the same
 * filter but no sort. The mapped list, the requested start and count, and the total are then
 * wrapped in a BasicPage. Any SQLException is logged and rethrown as MFFoundationException, and
 * the statements and result sets are closed in finally while the connection is left open.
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
 * Oracle-specific store; the schema prefix and getEntityTotalSize come from
 * AbstractStatisticsStore, and each method builds SQL text only for the table it serves.
 */
public class OracleStatisticsStore extends AbstractStatisticsStore {

	/**
	 * Logs under the shared category name "MatrixStatistic" rather than under this class's name.
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Page getStatisticDiagramsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"query models of filter #").append(filter).append(
							" sortFilter is:").append(sortFilter).toString());
		}
		// All four handles start as null so the finally block can tell which ones were actually
		// opened before a failure.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Three nested selects: the innermost filters and sorts the base table, the middle one
			// numbers those rows with rownum as rnum and keeps the first start+count, and the
			// outer one drops the first start rows.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ");
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION, a.ISPUBLISHED, rownum rnum from ");
			sql.append(
					new StringBuilder(
					" (SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ")
							.append(getSchema()).append(
									"WF_STATS_DIAGRAM ").toString());

			String whereFilter = null;
			String whereFilter2 = null;
			// A null or blank filter adds no WHERE clause, so every row of the table qualifies.
			if (filter == null || filter.trim().length() == 0) {
				// ignore
			} else {
				whereFilter = new StringBuilder(" WHERE ").append(
						filter).toString();
			}
			// Keeps the filter-only clause before any sort text is added, because the count query
			// below reuses it and ordering has no effect on COUNT(*).
			whereFilter2 = whereFilter;
			// The sort text is appended exactly as given, with no separator added, directly after
			// the WHERE clause or alone when there is no filter. Both filter and sortFilter go
			// into the SQL text verbatim; only the two row bounds are bound parameters.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter != null && whereFilter.trim().length() != 0) {
					whereFilter = new StringBuilder(
							String.valueOf(whereFilter)).append(sortFilter).toString();
				} else {
					whereFilter = sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			// The first placeholder is the upper rownum bound and the second is the lower rnum
			// bound; this order must match the setInt calls below.
			sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			int idx = 1;
			int indexStart = start;
			int offset = count;
			// The start argument acts as a zero-based offset. With start=20 and count=10, rownum
			// <= 30 and rnum >= 21 select rows 21 to 30 in sort order. If start+count exceeds
			// Integer.MAX_VALUE the sum wraps to a negative bound and no rows come back.
			stmt.setInt(idx++, indexStart + offset);
			stmt.setInt(idx++, indexStart + 1);
			rs = stmt.executeQuery();
			List<StatisticsDiagram> models = new ArrayList<StatisticsDiagram>();
			StatisticsDiagram model = null;
			// Columns are read by position, so the getter order must follow the SELECT list ID,
			// ALIAS, NAME, DESCRIPTION, ISPUBLISHED. If nothing matches, the list stays empty and
			// the page still carries the total from the count query.
			while (rs.next()) {
				model = new StatisticsDiagram();
				int work_idx = 1;
				String id = rs.getString(work_idx++);
				String alias = rs.getString(work_idx++);
				String name = rs.getString(work_idx++);
				String desc = rs.getString(work_idx++);
				int isPublished = rs.getInt(work_idx++);
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				models.add(model);
			}

			// The count runs against the base table with only the filter, so the total covers
			// every matching row, not just the ones on this page.
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(
					new StringBuilder(" SELECT COUNT(*) FROM ").append(
							getSchema()).append(
									"WF_STATS_DIAGRAM ").toString());
			if (whereFilter2 == null || whereFilter2.trim().length() == 0) {
				// empty filter;
			} else {
				sqlSize.append(whereFilter2.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			// The inherited helper turns the single COUNT(*) row into the total used for the page.
			int totalSize = getEntityTotalSize(rsSize);
			// The page gets the requested start and count, not the number of rows read, so a last
			// page may hold fewer items than count.
			BasicPage page = new BasicPage(models, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			// The failure is logged at fatal level with the SQLException, then rethrown as
			// MFFoundationException with the same message text.
			log.fatal(
					new StringBuilder("Unable to query models of"
							+ " filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to query models"
							+ " of filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString());
		} finally {
			// Only the statements and result sets opened here are closed; the connection belongs
			// to the caller, and errors raised while closing are swallowed so they cannot hide the
			// result or the original exception.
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
				// ignore
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Page getStatisticIndicatorsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"query statistic indicator of filter #").append(filter).append(
							" sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Same paging shape as the diagram query, but against WF_STATS_INDICATOR. The fifth
			// column is LAST_MODIFIED_DATE instead of a published flag.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM ");
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION, a.LAST_MODIFIED_DATE, rownum rnum from ");
			sql.append(
					new StringBuilder(
					" (SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM ")
							.append(getSchema()).append(
									"WF_STATS_INDICATOR ").toString());

			String whereFilter = null;
			String whereFilter2 = null;
			if (filter == null || filter.trim().length() == 0) {
				// ignore
			} else {
				whereFilter = new StringBuilder(" WHERE ").append(
						filter).toString();
			}
			// Snapshot of the filter-only clause, taken before the sort is appended, for the
			// unsorted count query further down.
			whereFilter2 = whereFilter;
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter != null && whereFilter.trim().length() != 0) {
					whereFilter = new StringBuilder(
							String.valueOf(whereFilter)).append(sortFilter).toString();
				} else {
					whereFilter = sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			int idx = 1;
			int indexStart = start;
			int offset = count;
			// Upper bound first, then lower bound. For example start=0 and count=15 bind 15 and 1,
			// giving rows 1 to 15.
			stmt.setInt(idx++, indexStart + offset);
			stmt.setInt(idx++, indexStart + 1);
			rs = stmt.executeQuery();
			List<StatisticsIndicator> models = new ArrayList<StatisticsIndicator>();
			StatisticsIndicator model = null;
			while (rs.next()) {
				model = new StatisticsIndicator();
				int work_idx = 1;
				String id = rs.getString(work_idx++);
				String alias = rs.getString(work_idx++);
				String name = rs.getString(work_idx++);
				String desc = rs.getString(work_idx++);
				// The fifth column is read as a Timestamp, to match LAST_MODIFIED_DATE in the
				// SELECT list.
				Timestamp lastModfiedDate = rs.getTimestamp(work_idx++);

				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setLastModifiedDate(lastModfiedDate);
				models.add(model);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(
					new StringBuilder(" SELECT COUNT(*) FROM ").append(
							getSchema()).append(
									"WF_STATS_INDICATOR ").toString());
			if (whereFilter2 == null || whereFilter2.trim().length() == 0) {
				// empty filter;
			} else {
				sqlSize.append(whereFilter2.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(models, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal(
					new StringBuilder("Unable to query statistic indicator "
							+ "of filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to query statistic indicator "
							+ "of filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString());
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
				// ignore
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Page getStatisticDashboardsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"query statistic dashboard of filter #").append(filter).append(
							" sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Same columns and paging as the diagram query, read from WF_STATS_DASHBOARD; the
			// mapping loop below relies on that identical column order.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ");
			sql.append(" (SELECT a.ID, a.ALIAS, a.NAME, a.DESCRIPTION, a.ISPUBLISHED, rownum rnum from ");
			sql.append(
					new StringBuilder(
					" (SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM ")
							.append(getSchema()).append(
									"WF_STATS_DASHBOARD ").toString());

			String whereFilter = null;
			String whereFilter2 = null;
			if (filter == null || filter.trim().length() == 0) {
				// ignore
			} else {
				whereFilter = new StringBuilder(" WHERE ").append(
						filter).toString();
			}
			whereFilter2 = whereFilter;
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter != null && whereFilter.trim().length() != 0) {
					whereFilter = new StringBuilder(
							String.valueOf(whereFilter)).append(sortFilter).toString();
				} else {
					whereFilter = sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			int idx = 1;
			int indexStart = start;
			int offset = count;
			// Binds rownum <= start+count and rnum >= start+1. With start=5 and count=5, rows 6 to
			// 10 are returned.
			stmt.setInt(idx++, indexStart + offset);
			stmt.setInt(idx++, indexStart + 1);
			rs = stmt.executeQuery();
			List<StatisticsDashboard> models = new ArrayList<StatisticsDashboard>();
			StatisticsDashboard model = null;
			while (rs.next()) {
				model = new StatisticsDashboard();
				int work_idx = 1;
				String id = rs.getString(work_idx++);
				String alias = rs.getString(work_idx++);
				String name = rs.getString(work_idx++);
				String desc = rs.getString(work_idx++);
				int isPublished = rs.getInt(work_idx++);
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				models.add(model);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(
					new StringBuilder(" SELECT COUNT(*) FROM ").append(
							getSchema()).append(
									"WF_STATS_DASHBOARD ").toString());
			// The count uses only the WHERE part, so a sort-only request counts the whole
			// dashboard table.
			if (whereFilter2 == null || whereFilter2.trim().length() == 0) {
				// empty filter;
			} else {
				sqlSize.append(whereFilter2.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(models, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal(
					new StringBuilder("Unable to query statistic dashboard "
							+ "of filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to query statistic dashboard "
							+ "of filter #").append(filter).append(
									" sortFilter is:").append(sortFilter).toString());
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
				// ignore
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Page queryStatisticsTablesOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(
					new StringBuilder(
							"query statistic table of filter #")
							.append(filter).append(" sortFilter is:").append(
									sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Eight ST_ columns are selected at each of the three nesting levels; the lists must
			// stay in the same order, because the outer select and the positional reads below
			// depend on it.
			sql.append(" SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM ");
			sql.append(" (SELECT  a.ST_ID, a.ST_NAME, a.ST_ALIAS, a.ST_FROM_TYPE, a.ST_CREATOR_NAME, "
					+ "a.ST_CREATED_DATE, a.ST_LAST_DATE, a.ST_IS_VALID, rownum rnum from ");
			sql.append(new StringBuilder(
							" (SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM ")
							.append(getSchema()).append("WF_STATS_TABLE ")
							.toString());

			String whereFilter = null;
			String whereFilter2 = null;
			if (filter == null || filter.trim().length() == 0) {
				// ignore
			} else {
				whereFilter = new StringBuilder(" WHERE ").append(filter)
						.toString();
			}
			whereFilter2 = whereFilter;
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				if (whereFilter != null && whereFilter.trim().length() != 0) {
					whereFilter = new StringBuilder(String.valueOf(whereFilter))
							.append(sortFilter).toString();
				} else {
					whereFilter = sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}

			sql.append("   ) a where rownum <= ?  ) where  rnum>= ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			int idx = 1;
			int indexStart = start;
			int offset = count;
			stmt.setInt(idx++, indexStart + offset);
			stmt.setInt(idx++, indexStart + 1);
			rs = stmt.executeQuery();
			List<StatisticsTable> tables = new ArrayList<StatisticsTable>();
			StatisticsTable table = null;
			// Positions 1 to 8 map in SELECT order. ST_FROM_TYPE and ST_IS_VALID are read as ints
			// and the two dates as Timestamps; a SQL NULL in an int column comes back from getInt
			// as 0.
			while (rs.next()) {
				table = new StatisticsTable();
				int work_idx = 1;
				table.setId(rs.getString(work_idx++));
				table.setName(rs.getString(work_idx++));
				table.setAlias(rs.getString(work_idx++));
				table.setFromType(rs.getInt(work_idx++));
				table.setCreatorName(rs.getString(work_idx++));
				table.setCreatedDate(rs.getTimestamp(work_idx++));
				table.setLastDate(rs.getTimestamp(work_idx++));
				table.setIsValid(rs.getInt(work_idx++));
				tables.add(table);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(new StringBuilder(" SELECT COUNT(*) FROM ").append(
					getSchema()).append("WF_STATS_TABLE ").toString());
			if (whereFilter2 == null || whereFilter2.trim().length() == 0) {
				// empty filter;
			} else {
				sqlSize.append(whereFilter2.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled()) {
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = getEntityTotalSize(rsSize);
			// The table list goes into the page with the requested start and count and the
			// unsorted, filter-only total.
			BasicPage page = new BasicPage(tables, start, count, totalSize);
			return page;
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to query statistic table of filter #").append(
							filter).append(" sortFilter is:").append(sortFilter)
					.toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to query statistic table of filter #")
							.append(filter).append(" sortFilter is:").append(
									sortFilter).toString());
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
				// ignore
			}
		}
	}

}
