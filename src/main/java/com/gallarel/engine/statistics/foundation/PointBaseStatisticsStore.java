/*
 * Reads paged lists of statistics diagrams, indicators, dashboards and tables from their database
 * tables over a JDBC connection supplied by the caller. Each of the four methods builds a SELECT
 * from the schema prefix, an optional WHERE taken from the filter and an optional trailing sort
 * clause. It then walks the result set, keeping only rows start to start + count - 1, and runs a
 * COUNT(*) with the same WHERE but no sort to get the total. The kept models and that total are
 * wrapped in a BasicPage. The connection belongs to the caller and is never closed here; only the
 * statements and result sets each call opens are closed.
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
 * PointBase的Statistics持久层实现类
 */
public class PointBaseStatisticsStore extends AbstractStatisticsStore {
	/**
	 * One logger is shared by every method. The debug text (the filters and each SQL string) is
	 * only built when debug is enabled. Failures are logged at fatal level with the SQLException
	 * attached.
	 */
	private final static Log log = LogFactory.getLog("MatrixStatistic");




	/* (non-Javadoc)
	 * @see com.gallarel.engine.statistics.foundation.AbstractStatisticsStore#getStatisticDiagramsOfPage(java.lang.String, java.lang.String, int, int, java.sql.Connection)
	 */
	@Override
	public Page getStatisticDiagramsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("query statistic diagrams of filter #" + filter + " sortFilter is:" + sortFilter);
		}
		PreparedStatement stmt = null;		
		ResultSet rs = null;		
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		List models;
		StatisticsDiagram model;
		String whereFilter, whereFilter2;
		try {
			StringBuffer sql = new StringBuffer();
			// The table name is appended directly after getSchema() with no separator in between.
			// The schema value must therefore carry its own trailing separator, or be empty to use
			// the default schema.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM " + this.getSchema() +"WF_STATS_DIAGRAM ");			
			whereFilter = null;
			whereFilter2 = null;
			// filter is raw SQL condition text placed after WHERE; null or blank means no WHERE
			// clause at all. Example: filter "ISPUBLISHED = 1" with sortFilter "ORDER BY NAME"
			// gives " WHERE ISPUBLISHED = 1 ORDER BY NAME".
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = " WHERE " + filter;
			}
			// Keeps the WHERE part before any sort is added. The COUNT query below reuses it,
			// because an ORDER BY does not change a row count.
			whereFilter2 = whereFilter;
			// sortFilter must be a complete clause such as ORDER BY ... because nothing is added
			// in front of it. Without a filter it is appended on its own after a single space.
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0)) {
					whereFilter = whereFilter + " " + sortFilter;
				} else {
					whereFilter = " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}		
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			models = new ArrayList();
			model = null;
			// Paging is done in Java, not in SQL. Every row before start is read and skipped, rows
			// start to start + count - 1 are mapped, and the loop stops at the first row after
			// that. Example: start 10 and count 5 keep zero-based rows 10 to 14 and break on row
			// 15. With fewer rows in the result the list is shorter or empty.
			int index = -1;
			while (rs.next()) {
				index++;
				if (index >= start) {
					if (index < (start + count)) {
						model = new StatisticsDiagram();
						String id = rs.getString(1);
						String alias = rs.getString(2);
						String name = rs.getString(3);
						String desc = rs.getString(4);
						// getInt returns 0 when the column is SQL NULL, so a missing published
						// flag is stored as 0.
						int isPublished = rs.getInt(5);
						model.setId(id);
						model.setName(name);
						model.setAlias(alias);
						model.setDescription(desc);
						model.setIsPublished(isPublished);
						models.add(model);
					} else {
						break;
					}
				}
			}			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_DIAGRAM ");
			// Uses the same table and WHERE as the data query, so the total counts every matching
			// row, not just the rows on this page.
			if ((whereFilter2 != null) && (whereFilter2.trim().length() > 0)) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if(log.isDebugEnabled()){
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			// BasicPage receives the requested start and count, not the number of rows actually
			// mapped.
			int totalSize = this.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query statistic diagrams of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic diagrams of filter #" + filter
							+ " sortFilter is:" + sortFilter);
		} finally {
			// Exceptions from closing are discarded, so the caller receives the returned page or
			// the exception already thrown. The connection itself is left open.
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

	/* (non-Javadoc)
	 * @see com.gallarel.engine.statistics.foundation.AbstractStatisticsStore#getStatisticIndicatorsOfPage(java.lang.String, java.lang.String, int, int, java.sql.Connection)
	 */
	@Override
	public Page getStatisticIndicatorsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("query statistic indicators of filter #" + filter + " sortFilter is:" + sortFilter);
		}
		PreparedStatement stmt = null;		
		ResultSet rs = null;		
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		List models;
		StatisticsIndicator model;
		String whereFilter, whereFilter2;
		try {
			StringBuffer sql = new StringBuffer();
			// Here column 5 is a timestamp, where the diagram and dashboard queries read a
			// published flag in that position.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM "+ this.getSchema() +"WF_STATS_INDICATOR ");			
			whereFilter = null;
			whereFilter2 = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = " WHERE " + filter;
			}
			whereFilter2 = whereFilter;
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0)) {
					whereFilter = whereFilter + " " + sortFilter;
				} else {
					whereFilter = " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			models = new ArrayList();
			model = null;
			// Uses the same skip-then-map paging as the diagram query. Reaching row start + count
			// ends the loop without reading the remaining rows.
			int index = -1;
			while (rs.next()) {
				index++;
				if (index >= start) {
					if (index < (start + count)) {						
						model = new StatisticsIndicator();
						String id = rs.getString(1);
						String alias = rs.getString(2);
						String name = rs.getString(3);
						String desc = rs.getString(4);
						// getTimestamp returns null for a NULL column, and that null is stored as
						// the last-modified date.
						Timestamp lastModifiedDate=rs.getTimestamp(5);
						model.setId(id);
						model.setName(name);
						model.setAlias(alias);
						model.setDescription(desc);
						model.setLastModifiedDate(lastModifiedDate);
						models.add(model);
					} else {
						break;
					}
				}
			}
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_INDICATOR ");
			if ((whereFilter2 != null) && (whereFilter2.trim().length() > 0)) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if(log.isDebugEnabled()){
				log.debug(sqlSize.toString());			
			}
			rsSize = stmtSize.executeQuery();
			// The total comes from the COUNT(*) result through the inherited helper. The page list
			// holds no more than count models.
			int totalSize = this.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query auditTrails of filter #" + filter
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

	/* (non-Javadoc)
	 * @see com.gallarel.engine.statistics.foundation.AbstractStatisticsStore#getStatisticDashboardsOfPage(java.lang.String, java.lang.String, int, int, java.sql.Connection)
	 */
	@Override
	public Page getStatisticDashboardsOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("query statistic dashboard of filter #" + filter + " sortFilter is:" + sortFilter);
		}
		PreparedStatement stmt = null;		
		ResultSet rs = null;		
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		List models;
		StatisticsDashboard model;
		String whereFilter, whereFilter2;
		try {
			StringBuffer sql = new StringBuffer();
			// Same column layout and mapping as the diagram query, read from the dashboard table
			// instead.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED FROM "+ this.getSchema() +"WF_STATS_DASHBOARD ");			
			whereFilter = null;
			whereFilter2 = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = " WHERE " + filter;
			}
			whereFilter2 = whereFilter;
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0)) {
					whereFilter = whereFilter + " " + sortFilter;
				} else {
					whereFilter = " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			models = new ArrayList();
			model = null;
			// Counts from -1 so the first row fetched gets index 0, and start is then compared as
			// a zero-based row number.
			int index = -1;
			while (rs.next()) {
				index++;
				if (index >= start) {
					if (index < (start + count)) {						
						model = new StatisticsDashboard();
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
					} else {
						break;
					}
				}
			}
			
			StringBuffer sqlSize = new StringBuffer();
			// The count query gets no sort clause. For example, a sortFilter alone produces a
			// plain COUNT(*) over the whole dashboard table.
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_DASHBOARD ");
			if ((whereFilter2 != null) && (whereFilter2.trim().length() > 0)) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if(log.isDebugEnabled()){
				log.debug(sqlSize.toString());			
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);
			BasicPage page = new BasicPage(models, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query statistic dashboard of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic dashboard of filter #" + filter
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

	@Override
	public Page queryStatisticsTablesOfPage(String filter, String sortFilter,
			int start, int count, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("query statistic table of filter #" + filter + " sortFilter is:" + sortFilter);
		}
		PreparedStatement stmt = null;		
		ResultSet rs = null;		
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		List tables;
		StatisticsTable table;
		String whereFilter, whereFilter2;
		try {
			StringBuffer sql = new StringBuffer();
			
			// Selects eight columns. The mapping below reads them by position with a running
			// counter, so this column order and the order of the setter calls must stay in step.
			sql.append(" SELECT ST_ID, ST_NAME, ST_ALIAS, ST_FROM_TYPE, ST_CREATOR_NAME, ST_CREATED_DATE, ST_LAST_DATE, ST_IS_VALID FROM "+ this.getSchema() +"WF_STATS_TABLE ");			
			whereFilter = null;
			whereFilter2 = null;
			if ((filter != null) && (filter.trim().length() != 0)) {
				whereFilter = " WHERE " + filter;
			}
			whereFilter2 = whereFilter;
			if ((sortFilter != null) && (sortFilter.trim().length() != 0)) {
				if ((whereFilter != null) && (whereFilter.trim().length() != 0)) {
					whereFilter = whereFilter + " " + sortFilter;
				} else {
					whereFilter = " " + sortFilter;
				}
			}
			if (whereFilter != null) {
				sql = sql.append(whereFilter.toString());
			}
			
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			tables = new ArrayList();
			table = null;
			int index = -1;
			while (rs.next()) {
				index++;
				if (index >= start) {
					if (index < (start + count)) {
						
						table = new StatisticsTable();
						// i is pre-incremented before each read. The first getString therefore
						// uses index 1, as JDBC requires, and the final getInt uses index 8.
						int i = 0;
						table.setId(rs.getString(++i));
						table.setName(rs.getString(++i));
						table.setAlias(rs.getString(++i));
						// From-type and validity are read as ints, so a NULL in either column
						// becomes 0.
						table.setFromType(rs.getInt(++i));
						table.setCreatorName(rs.getString(++i));
						table.setCreatedDate(rs.getTimestamp(++i));
						table.setLastDate(rs.getTimestamp(++i));
						table.setIsValid(rs.getInt(++i));

						tables.add(table);
					} else {
						break;
					}
				}
			}
			
			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) FROM " + this.getSchema()+ "WF_STATS_TABLE ");
			if ((whereFilter2 != null) && (whereFilter2.trim().length() > 0)) {
				sqlSize.append(whereFilter2);
			}
			stmtSize = conn.prepareStatement(sqlSize.toString());
			if(log.isDebugEnabled()){
				log.debug(sqlSize.toString());
			}
			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);
			// Example: with 42 matching rows, start 40 and count 10, the loop maps two tables and
			// the page reports a total of 42.
			BasicPage page = new BasicPage(tables, start, count, totalSize);

			return page;
		} catch (SQLException e) {
			log.fatal("Unable to query statistic table of filter #" + filter
					+ " sortFilter is:" + sortFilter, e);
			throw new MFFoundationException(
					"Unable to query statistic table of filter #" + filter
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

}
