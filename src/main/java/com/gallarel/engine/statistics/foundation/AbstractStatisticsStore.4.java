package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.StatsStaticConditions;
import com.gallarel.engine.statistics.model.SubitemToExpression;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persists statistics model rows (dimensions, measures and expression links) through plain JDBC.
 * Every method works on the caller's Connection and never commits, rolls back or closes it, so the
 * caller owns the transaction and the connection's lifetime.
 */
public class AbstractStatisticsStore implements IStatisticsStore {

	private static final Log log = LogFactory.getLog("MatrixStatistic");

	/**
	 * create Dimension
	 */
	public void createDimension(Dimension dimension, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("create new dimenstion been called");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The schema prefix is joined straight onto the table name with no separator, so it
			// must already end with one; for example "STATS." gives "STATS.WF_STATS_DIMENSION".
			sql.append(" INSERT INTO ").append(this.getSchema())
					.append("WF_STATS_DIMENSION(ID, NAME, IS_RESTRAIN_CONDITION, DIAGRAM_ID, CREATED_DATE)  ");
			sql.append(" VALUES(?,?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, dimension.getId());
			stmt.setString(2, dimension.getName());
			// The boolean flag is stored as 1 or 0 in IS_RESTRAIN_CONDITION.
			stmt.setInt(3, dimension.getIsRestrainCondition() ? 1 : 0);
			stmt.setString(4, dimension.getDiagramId());
			// The created date must be set beforehand, because getTime() is called on it directly.
			stmt.setTimestamp(5, new Timestamp(dimension.getCreatedDate().getTime()));
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create new dimenstion", e);
			throw new MFFoundationException("Unable to create new dimenstion");
		} finally {
			// Errors while closing are swallowed so they cannot replace the result or the
			// exception already being thrown.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * update dimension
	 */
	public void updateDimension(Dimension dimension, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("create new dimenstion been called");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Only NAME and IS_RESTRAIN_CONDITION change; DIAGRAM_ID and CREATED_DATE keep their
			// stored values.
			sql.append(" UPDATE ").append(this.getSchema())
					.append("WF_STATS_DIMENSION SET NAME=?, IS_RESTRAIN_CONDITION=? ");
			sql.append(" WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, dimension.getName());
			stmt.setInt(2, dimension.getIsRestrainCondition() ? 1 : 0);
			stmt.setString(3, dimension.getId());
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create new dimenstion", e);
			throw new MFFoundationException("Unable to create new dimenstion");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * delete dimension by ids
	 */
	public void deleteDimension(List ids, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("delete dimenstion by ids#" + (ids != null ? ids.toString() : "null"));
		}
		// A null or empty id list does nothing and sends no statement.
		if (ids != null && ids.size() > 0) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {

				// get associated children
				List itemIds = this.getDimensionItemIdsOfDimension(ids, conn);
				// delete associated children
				if (itemIds != null && itemIds.size() > 0) {
					this.deleteDimensionItem(itemIds, conn);
				}

				// delete dimension itself
				StringBuffer sql = new StringBuffer();
				sql = new StringBuffer();
				sql.append(" DELETE FROM ").append(this.getSchema()).append("WF_STATS_DIMENSION ");

				int size = ids.size();
				// One placeholder is emitted per id. For three ids this gives " WHERE ID=?  OR
				// ID=?  OR ID=? ".
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE ID=? ");
					} else {
						sql.append(" OR ID=? ");
					}
				}
				if (log.isDebugEnabled()) {
					log.debug(sql.toString());
				}
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				// Placeholders are bound 1..n in iteration order, matching how the clause was
				// built. Elements go through toString(), so ids need not be Strings.
				for (Iterator it = ids.iterator(); it.hasNext();) {
					j++;
					stmt.setString(j, it.next().toString());
				}
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				log.fatal("Unable to delete dimenstion by ids#" + (ids != null ? ids.toString() : "null"), e);
				throw new MFFoundationException("Unable to delete dimenstion by ids#" + (ids != null ? ids.toString()
						: "null"));
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * get measure by id
	 */
	public Measure getMeasuresById(String id, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get measure by id#" + id);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, INDICATOR_ID, VARIABLE_ENGLISH_NAME, COMPUTE_WAY, RESULT_COMPUTE_FORMULA,");
			sql.append("  RESULT_FORMAT,RESULT_UNIT, CREATED_DATE, NAME FROM ").append(this.getSchema())
					.append("WF_STATS_MEASURE ");
			sql.append(" WHERE ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, id);

			rs = stmt.executeQuery();
			Measure measure = null;
			// Returns null when no row matches. If several rows share the id, the last one read
			// wins.
			while (rs.next()) {
				measure = new Measure();
				String measureId = rs.getString(1);
				String indicatorId = rs.getString(2);
				String engName = rs.getString(3);

				int computeWay = rs.getInt(4);
				String resultComputeFormula = rs.getString(5);
				String resultFormat = rs.getString(6);
				String resultUnit = rs.getString(7);
				Timestamp createdDate = rs.getTimestamp(8);
				String name = rs.getString(9);

				measure.setId(measureId);
				measure.setIndicatorId(indicatorId);
				measure.setVariableEnglishName(engName);

				measure.setComputeWay(computeWay);
				measure.setResultComputeFormula(resultComputeFormula);
				measure.setResultFormat(resultFormat);
				measure.setResultUnit(resultUnit);
				// A stored row with a null CREATED_DATE cannot be mapped, because getTime() is
				// called on it directly.
				measure.setCreatedDate(new Date(createdDate.getTime()));
				measure.setName(name);

			}

			return measure;
		} catch (SQLException e) {
			log.fatal("Unable to get measure by id#" + id, e);
			throw new MFFoundationException("Unable to get measure by id#" + id);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * create measure
	 */
	public void createMeasure(Measure measure, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("create new measure ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO ").append(this.getSchema())
					.append("WF_STATS_MEASURE(ID, INDICATOR_ID, VARIABLE_ENGLISH_NAME, COMPUTE_WAY, RESULT_COMPUTE_FORMULA,");
			sql.append("  RESULT_FORMAT,RESULT_UNIT, CREATED_DATE,NAME) VALUES(?,?,?,?,?,?,?,?,?)  ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, measure.getId());
			stmt.setString(2, measure.getIndicatorId());
			stmt.setString(3, measure.getVariableEnglishName());

			stmt.setInt(4, measure.getComputeWay());
			stmt.setString(5, measure.getResultComputeFormula());
			stmt.setString(6, measure.getResultFormat());
			stmt.setString(7, measure.getResultUnit());
			stmt.setTimestamp(8, new Timestamp(measure.getCreatedDate().getTime()));
			stmt.setString(9, measure.getName());
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create new measure", e);
			throw new MFFoundationException("Unable to create new measure");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * update measure
	 */
	public void updateMeasure(Measure measure, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("update measure been called");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE ").append(this.getSchema())
					.append("WF_STATS_MEASURE SET INDICATOR_ID=?, VARIABLE_ENGLISH_NAME=?, COMPUTE_WAY=?, RESULT_COMPUTE_FORMULA=?,");
			// Every column, including CREATED_DATE, is overwritten, so the measure must carry its
			// original created date to keep it unchanged.
			sql.append("  RESULT_FORMAT=?,RESULT_UNIT=?, CREATED_DATE=?,NAME=? WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, measure.getIndicatorId());
			stmt.setString(2, measure.getVariableEnglishName());

			stmt.setInt(3, measure.getComputeWay());
			stmt.setString(4, measure.getResultComputeFormula());
			stmt.setString(5, measure.getResultFormat());
			stmt.setString(6, measure.getResultUnit());
			stmt.setTimestamp(7, new Timestamp(measure.getCreatedDate().getTime()));

			stmt.setString(8, measure.getName());
			stmt.setString(9, measure.getId());
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create new measure", e);
			throw new MFFoundationException("Unable to create new measure");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * delete measure ids
	 */
	public void deleteMeasure(List ids, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("update measure been called");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM ").append(this.getSchema()).append("WF_STATS_MEASURE WHERE ");

			// Callers pass a non-empty list, since the statement already ends in "WHERE " before
			// the loop. Each element is cast to String when it is bound.
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					sql.append(" OR ");
				}
				sql.append(" ID=? ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			int i = 0;

			for (Iterator iter = ids.iterator(); iter.hasNext();) {
				String id = (String) iter.next();
				i++;
				stmt.setString(i, id);
			}

			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create new measure", e);
			throw new MFFoundationException("Unable to create new measure");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * read the count from the first column of the first row
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		rsSize.next();
		return rsSize.getInt(1);
	}

	/**
	 * Removes the single link row identified by both the expression id and the indicator id.
	 */
	public void deleteExpressionReleIndicator(String expressionId, String indicatorId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("delete expression_model by id#" + expressionId + " indicatorId#" + indicatorId);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM ").append(this.getSchema()).append("WF_STATS_STATIC_CONDITIONS ");
			sql.append("  WHERE EXPRESSION_ID=? AND INDICATOR_ID=? ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, expressionId);
			stmt.setString(2, indicatorId);
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal("Unable to delete expression_model by id#" + expressionId + " indicatorId#" + indicatorId, e);
			throw new MFFoundationException("Unable to delete expression_model by id#" + expressionId + " modelId#"
					+ indicatorId);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Removes the single link row identified by both the expression id and the dimension subitem
	 * id.
	 */
	public void deleteExpression_SubItem(String expressionId, String subItemId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("delete expression_subItem by id#" + expressionId + " subItemId#" + subItemId);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM ").append(this.getSchema()).append("WF_STATS_SUBITEM_EXPRESSIONS ");
			sql.append("  WHERE EXPRESSION_ID=? AND DIMENSION_SUBITEM_ID=? ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, expressionId);
			stmt.setString(2, subItemId);
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal("Unable to delete expression_subItem by id#" + expressionId + " subItemId#" + subItemId, e);
			throw new MFFoundationException("Unable to delete expression_subItem by id#" + expressionId + " subItemId#"
					+ subItemId);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * create Expression_SubItem
	 */
	public void createExpression_SubItem(SubitemToExpression submitToExpression, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("create expression_subItem by expressionId#" + submitToExpression.getExpressionId()
					+ " subItemId#" + submitToExpression.getSubitemId());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO ").append(this.getSchema())
					.append("WF_STATS_SUBITEM_EXPRESSIONS(DIMENSION_SUBITEM_ID,EXPRESSION_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?)");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			// The column list puts DIMENSION_SUBITEM_ID before EXPRESSION_ID, so the bind order
			// follows the column list and not the order in the log message.
			stmt.setString(1, submitToExpression.getSubitemId());
			stmt.setString(2, submitToExpression.getExpressionId());
			// The create date must be set, because getTime() is called on it directly.
			stmt.setTimestamp(3, new Timestamp(submitToExpression.getCreateDate().getTime()));
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal("Unable to create expression_subItem by expressionId#"
					+ submitToExpression.getExpressionId() + " subItemId#" + submitToExpression.getSubitemId(), e);
			throw new MFFoundationException("Unable to create expression_subItem by expressionId#"
					+ submitToExpression.getExpressionId() + " subItemId#" + submitToExpression.getSubitemId());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inserts a link row between an expression and an indicator. The indicator id is bound first
	 * to match the column list.
	 */
	public void createExpressionReleIndicator(StatsStaticConditions staticConditions, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("delete expression_model by expressionId#" + staticConditions.getExpressionId()
					+ " subItemId#" + staticConditions.getIndicatorId());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO ").append(this.getSchema())
					.append("WF_STATS_STATIC_CONDITIONS(INDICATOR_ID,EXPRESSION_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?)");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, staticConditions.getIndicatorId());
			stmt.setString(2, staticConditions.getExpressionId());
			stmt.setTimestamp(3, new Timestamp(staticConditions.getCreateDate().getTime()));
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal("Unable to delete expression_model by expressionId#"
					+ staticConditions.getExpressionId() + " subItemId#" + staticConditions.getIndicatorId(), e);
			throw new MFFoundationException("Unable to delete expression_model by expressionId#"
					+ staticConditions.getExpressionId() + " subItemId#" + staticConditions.getIndicatorId());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reports true only when a COUNT(*) over WF_STATS_EXPRESSION finds at least one row with this
	 * id. Otherwise it returns false.
	 */
	public boolean isExpressionExist(String expressionId, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("is expression exist by expressionId#" + expressionId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM ").append(this.getSchema()).append("WF_STATS_EXPRESSION ");
			sql.append(" WHERE ID=?");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}

			stmt.setString(1, expressionId);
			rs = stmt.executeQuery();
			// COUNT(*) returns exactly one row, so this loop runs once.
			while (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return true;
				}
			}
		} catch (SQLException e) {
			log.fatal("Unable to is expression exist by expressionId#" + expressionId, e);
			throw new MFFoundationException("Unable to is expression exist by expressionId#" + expressionId);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Runs the given text as a complete query with no parameters. Each row becomes an Object[]
	 * sized to the column count, and the list keeps the rows in the order they were read.
	 */
	public List executeSQL(String sql, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			this.log.info("StatisticsStore.executeSQL(String sql)开始执行。 sql=" + sql);
			
			stmt = conn.prepareStatement(sql);

			rs = stmt.executeQuery();
			ResultSetMetaData rsData = rs.getMetaData();
			int count = rsData.getColumnCount();
			List result = new ArrayList();
			while (rs.next()) {
				Object[] objs = new Object[count];
				for (int i = 0; i < count; i++) {
					// JDBC columns are 1-based, so column i + 1 fills array slot i.
					Object value = rs.getObject(i + 1);
					objs[i] = value;
				}
				result.add(objs);
			}
			
			this.log.info("StatisticsStore.executeSQL(String sql)开始执行。 sql=" + sql);

			return result;
		} catch (Exception e) {
			if (this.log.isDebugEnabled())
				e.printStackTrace();
			this.log.error("StatisticsStore.executeSQL(String sql)执行异常。 sql=" + sql);

			throw new MFFoundationException(e);
		}
	}

}
