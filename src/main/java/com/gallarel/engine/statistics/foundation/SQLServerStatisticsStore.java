/*
 * Builds SQL Server paged queries over the statistics tables for diagrams, indicators, dashboards
 * and statistics tables, and each method follows the same path. A page is fetched with SELECT TOP
 * count plus an ID NOT IN (SELECT TOP start ...) subquery that skips earlier rows. The caller's
 * filter and sort text go as given into both the outer query and the inner one. A second COUNT(*)
 * query with the same WHERE text gives the total, and the rows and total are wrapped in a
 * BasicPage. SQL errors are logged and rethrown as MFFoundationException, and the finally block
 * closes every statement and result set.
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
 * The raw List used for page rows makes add() an unchecked call, and this annotation silences that
 * warning.
 */
@SuppressWarnings("unchecked")
public class SQLServerStatisticsStore extends AbstractStatisticsStore
{
	/**
	 * Shared by all instances and logs under the "MatrixStatistic" category; query text is logged
	 * only when debug is enabled.
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * Returns one page of diagram rows. The filter is a WHERE body without the keyword, and
	 * sortFilter is a whole clause such as ORDER BY NAME, because both are appended as given.
	 * Example: start 20 and count 10 give TOP 10 rows whose ID is not among the first 20 in sort
	 * order, so rows 21 to 30.
	 */
	public Page getStatisticDiagramsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("query statistic diagram of filter #" + filter+ " sortFilter is:" + sortFilter);
		}

		// Two statement and result pairs are kept so the finally block can close both the page
		// query and the count query.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try
		{
			// A negative count becomes 0, which gives TOP 0, so no rows come back but the total is
			// still counted.
			if (count < 0)
			{
				count = 0;
			}
			String count_str = String.valueOf(count);

			String start_str;
			// Any start below 1 skips nothing, so start 0 and start -5 both put TOP 0 in the
			// subquery, while start 1 skips one row.
			if ((start - 1) < 0)
			{
				start_str = "0";
			}
			else
			{
				start_str = String.valueOf(start);
			}

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TOP " + count_str + " ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM " + this.getSchema()+ "WF_STATS_DIAGRAM ");

			// The count query reuses this text, so both queries work on the same set of rows.
			String whereFilter = null;

			if ((filter == null) || (filter.trim().length() == 0))
			{
				// Spaces are used instead of a clause, so the count query appends nothing that
				// limits it and counts the whole table.
				whereFilter = "  ";
				sql = sql.append(whereFilter.toString());

				// With no filter, the NOT IN subquery excludes the first start IDs of the whole
				// unfiltered table.
				sql.append(" WHERE ID " + " NOT IN ( "+ " SELECT TOP " + start_str + " ID " + " FROM "+ this.getSchema() + "WF_STATS_DIAGRAM ");
				// The inner query must use the same ordering as the outer one, or the skipped IDs
				// would not be the rows that come before the page.
				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}
			else
			{
				whereFilter =  " WHERE " + filter;
				sql = sql.append(whereFilter.toString());

				// The filter is repeated inside the subquery so the skipped IDs come from the same
				// filtered set; otherwise rows outside the filter would use up the skip count.
				sql.append(" AND ID " + " NOT IN ( "+ " SELECT TOP " + start_str + " ID " + " FROM "+ this.getSchema() + "WF_STATS_DIAGRAM " + whereFilter + " ");

				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}

			// Ordering the outer query returns the page's rows in the same sequence the subquery
			// used to choose which IDs to skip.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0))
			{
				sql.append(sortFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sql.toString());
			}

			rs = stmt.executeQuery();

			List models = new ArrayList();
			
			StatisticsDiagram model = null;

			// Columns are read by position, so this order must match the SELECT list: ID, ALIAS,
			// NAME, DESCRIPTION, ISPUBLISHED.
			while (rs.next())
			{
				model = new StatisticsDiagram();

				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				// getInt returns 0 for a NULL ISPUBLISHED.
				int isPublished = rs.getInt(5);

				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);

				models.add(model);
			}

			StringBuffer sqlSize = new StringBuffer();
			// The count ignores start and count, so totalSize is the number of matching rows
			// across all pages.
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_DIAGRAM ");
			if (whereFilter != null)
			{
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();

			// The inherited helper reads the total from the single COUNT(*) result.
			int totalSize = getEntityTotalSize(rsSize);

			// BasicPage gets the clamped count but the start as passed in, so a negative start
			// still reaches the page unchanged.
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		}
		catch (SQLException e)
		{
			// The cause is logged here with the filter and sort inputs but is not chained into the
			// thrown exception, so its stack trace appears only in this log.
			log.fatal(
					"Unable to query statistic diagram of filter #"
							+ filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic diagram of filter #"
							+ filter + " sortFilter is:" + sortFilter);
		}
		finally
		{
			// Close errors are printed and dropped, so they never replace the returned page or the
			// exception thrown from the try block.
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();

				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same paging scheme as the diagram query but reads WF_STATS_INDICATOR. Its rows
	 * carry a last-modified timestamp where diagrams carry a published flag.
	 */
	public Page getStatisticIndicatorsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("query statistic indicator of filter #" + filter+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try
		{
			if (count < 0)
			{
				count = 0;
			}
			String count_str = String.valueOf(count);

			String start_str;
			if ((start - 1) < 0)
			{
				start_str = "0";
			}
			else
			{
				start_str = String.valueOf(start);
			}

			StringBuffer sql = new StringBuffer();
			// The fifth column differs from the diagram query, so the read loop below takes a
			// Timestamp at position 5.
			sql.append(" SELECT TOP " + count_str + " ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM " + this.getSchema()+ "WF_STATS_INDICATOR ");

			String whereFilter = null;

			if ((filter == null) || (filter.trim().length() == 0))
			{
				whereFilter = "  ";
				sql = sql.append(whereFilter.toString());

				sql.append(" WHERE ID " + " NOT IN ( "+ " SELECT TOP " + start_str + " ID " + " FROM "+ this.getSchema() + "WF_STATS_INDICATOR ");
				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}
			else
			{
				whereFilter =  " WHERE " + filter;
				sql = sql.append(whereFilter.toString());

				// The filter is repeated inside the subquery so that the skip count applies only
				// to matching indicators.
				sql.append(" AND ID " + " NOT IN ( "+ " SELECT TOP " + start_str + " ID " + " FROM "+ this.getSchema() + "WF_STATS_INDICATOR " + whereFilter + " ");

				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0))
			{
				sql.append(sortFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sql.toString());
			}

			rs = stmt.executeQuery();

			List models = new ArrayList();
			
			StatisticsIndicator model = null;

			while (rs.next())
			{
				model = new StatisticsIndicator();

				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				// A NULL LAST_MODIFIED_DATE comes back as null and is stored that way on the
				// model.
				Timestamp lastModifiedDate = rs.getTimestamp(5);

				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setLastModifiedDate(lastModifiedDate);

				models.add(model);
			}

			StringBuffer sqlSize = new StringBuffer();
			// The count uses the same whereFilter as the page query, so with no filter it counts
			// every indicator.
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_INDICATOR ");
			if (whereFilter != null)
			{
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		}
		catch (SQLException e)
		{
			log.fatal(
					"Unable to query statistic indicator of filter #"
							+ filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic indicator of filter #"
							+ filter + " sortFilter is:" + sortFilter);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();

				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses the same paging scheme over WF_STATS_DASHBOARD, with the same five columns and types as
	 * the diagram query.
	 */
	public Page getStatisticDashboardsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("query statistic dashboard of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try
		{
			if (count < 0)
			{
				count = 0;
			}
			String count_str = String.valueOf(count);

			String start_str;
			if ((start - 1) < 0)
			{
				start_str = "0";
			}
			else
			{
				start_str = String.valueOf(start);
			}

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT TOP " + count_str
					+ " ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM "
					+ this.getSchema() + "WF_STATS_DASHBOARD ");

			String whereFilter = null;

			if ((filter == null) || (filter.trim().length() == 0))
			{
				whereFilter = "  ";
				sql = sql.append(whereFilter.toString());

				sql.append(" WHERE ID " + " NOT IN ( " + " SELECT TOP "
						+ start_str + " ID " + " FROM " + this.getSchema()
						+ "WF_STATS_DASHBOARD ");
				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}
			else
			{
				whereFilter = " WHERE " + filter;
				sql = sql.append(whereFilter.toString());

				// The inner query repeats the filter, so the first start dashboards skipped are
				// counted only among matching rows.
				sql.append(" AND ID " + " NOT IN ( " + " SELECT TOP "
						+ start_str + " ID " + " FROM " + this.getSchema()
						+ "WF_STATS_DASHBOARD " + whereFilter + " ");

				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0))
			{
				sql.append(sortFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sql.toString());
			}

			rs = stmt.executeQuery();

			List models = new ArrayList();
			
			StatisticsDashboard model = null;

			while (rs.next())
			{
				model = new StatisticsDashboard();

				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				// A NULL ISPUBLISHED is read as 0 here as well.
				int isPublished = rs.getInt(5);

				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIsPublished(isPublished);

				models.add(model);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema() + "WF_STATS_DASHBOARD ");
			if (whereFilter != null)
			{
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		}
		catch (SQLException e)
		{
			log.fatal("Unable to query statistic dashboard of filter #"
					+ filter + " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic dashboard of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();

				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same paging scheme over WF_STATS_TABLE. The key column is ST_ID, so both the NOT IN
	 * test and its subquery select ST_ID instead of ID.
	 */
	public Page queryStatisticsTablesOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("query statistic table of filter #" + filter
					+ " sortFilter is:" + sortFilter);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;

		try
		{
			if (count < 0)
			{
				count = 0;
			}
			String count_str = String.valueOf(count);

			String start_str;
			if ((start - 1) < 0)
			{
				start_str = "0";
			}
			else
			{
				start_str = String.valueOf(start);
			}

			StringBuffer sql = new StringBuffer();
			// Eight columns are selected, and the read loop below consumes them in exactly this
			// order.
			sql.append(" SELECT TOP " + count_str + " " +
					"ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM " 
					+ this.getSchema() + "WF_STATS_TABLE ");

			String whereFilter = null;

			if ((filter == null) || (filter.trim().length() == 0))
			{
				whereFilter = "  ";
				sql = sql.append(whereFilter.toString());

				// Without a filter, the subquery skips the first start ST_ID values of the whole
				// table in sort order.
				sql.append(" WHERE ST_ID " + " NOT IN ( " + " SELECT TOP "
						+ start_str + " ST_ID " + " FROM " + this.getSchema()
						+ "WF_STATS_TABLE ");
				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}
			else
			{
				whereFilter = " WHERE " + filter;
				sql = sql.append(whereFilter.toString());

				sql.append(" AND ST_ID " + " NOT IN ( " + " SELECT TOP "
						+ start_str + " ST_ID " + " FROM " + this.getSchema()
						+ "WF_STATS_TABLE " + whereFilter + " ");

				if ((sortFilter != null) && (sortFilter.trim().length() != 0))
				{
					sql.append(sortFilter);
				}
				sql.append(" ) ");
			}

			if ((sortFilter != null) && (sortFilter.trim().length() != 0))
			{
				sql.append(sortFilter);
			}

			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sql.toString());
			}

			rs = stmt.executeQuery();

			List tables = new ArrayList();
			
			StatisticsTable table = null;
			// the query already returns only the rows of the requested page
			while (rs.next())
			{
				table = new StatisticsTable();

				// The counter is incremented before each read, so positions run from 1 to 8 and
				// follow the SELECT list. Adding a column means adding a setter at the same place.
				int i = 0;
				table.setId(rs.getString(++i));
				table.setName(rs.getString(++i));
				table.setAlias(rs.getString(++i));
				// ST_FROM_TYPE and ST_IS_VALID are read as ints, so NULL values become 0.
				table.setFromType(rs.getInt(++i));
				table.setCreatorName(rs.getString(++i));
				table.setCreatedDate(rs.getTimestamp(++i));
				table.setLastDate(rs.getTimestamp(++i));
				table.setIsValid(rs.getInt(++i));

				tables.add(table);
			}

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()
					+ "WF_STATS_TABLE ");
			if (whereFilter != null)
			{
				sqlSize.append(whereFilter.toString());
			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (log.isDebugEnabled())
			{
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();

			int totalSize = getEntityTotalSize(rsSize);

			// The page carries StatisticsTable objects, and the total comes from the separate
			// count query.
			BasicPage page = new BasicPage(tables, start, count, totalSize);

			return page;
		}
		catch (SQLException e)
		{
			log.fatal("Unable to query statistic table of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic table of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();

				if (rsSize != null)
					rsSize.close();
				if (stmtSize != null)
					stmtSize.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
