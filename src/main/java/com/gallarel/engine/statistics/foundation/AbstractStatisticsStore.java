/*
 * Stores and loads the statistics model through plain JDBC, all in WF_STATS_* tables prefixed by
 * getSchema(). The model covers diagrams with dimensions, items, sub-items and their expressions;
 * indicators with variables, measures, static expressions and dynamic conditions; dashboards with
 * timers and notify targets; and statistics tables with fields. Methods that touch the database
 * take a caller-supplied Connection and close only statements and result sets they open. They
 * never commit, roll back or close the connection, so the caller owns the transaction. Deep reads
 * nest further queries on the same connection. Deletes cascade by hand, children first, reading
 * child ids before the link rows that lead to them are removed.
 */
package com.gallarel.engine.statistics.foundation;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatsStaticConditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.Variable;
import java.util.Date;
import com.gallarel.engine.statistics.model.DimensionSubitem;
import com.gallarel.engine.statistics.model.SubitemToExpression;
import java.sql.ResultSetMetaData;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.api.util.Page;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.ValueType;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsTable;
import java.util.LinkedHashMap;

/**
 * Despite its name the class is concrete and serves as the JDBC implementation of
 * IStatisticsStore. It keeps no per-instance state, the only field being the static logger, and a
 * subclass can change the table prefix for every statement by overriding getSchema().
 */
public class AbstractStatisticsStore implements IStatisticsStore{

	/**
	 * All output goes to the fixed category MatrixStatistic rather than a class-based logger. SQL
	 * text and stack traces are printed only when debug is enabled for that category, while
	 * failures are logged at error or fatal level regardless of the debug setting.
	 */
	private static final Log log = LogFactory.getLog("MatrixStatistic");
	
	/**
	 * DB database scheme
	 * @return schema name followed by ".", or an empty string when no schema is configured
	 */
	protected String getSchema(){
		// Read on every call instead of cached, so each statement built picks up the current
		// setting. Example: a schema of STATS yields "STATS.", turning WF_STATS_DIAGRAM into
		// STATS.WF_STATS_DIAGRAM; a null or blank schema yields an empty prefix and unqualified
		// table names.
		String schema = MFSystemProperties.getInstance().getSchema();
		if(schema != null && schema.trim().length() > 0){
			return schema + ".";
		}
		return "";
	}
	
	/**
	 * get statistics diagram model.
	 * @param conn Connection
	 * @param diaramId
	 */
	public StatisticsDiagram getStatisticsDiagram(String diaramId,Connection conn) {
		// Stays null when no row matches the id, so an unknown diagram comes back as null rather
		// than as an exception; the nested loads below run only for a matched row.
		StatisticsDiagram model = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("get Statistics Diagram Model been called, the id#"+ diaramId);
			// construct SQL sentence
			StringBuffer sql = new StringBuffer();
			// The select list fixes the column indexes read in the loop: ID is 1 and DURATION_TIME
			// is 9, so adding or reordering a column means renumbering every getXxx call below.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION," +
					"INDICATOR_ID, ISPUBLISHED, CATALOG_ID,ISREFRESH,DURATION_TIME FROM "+ getSchema() +"WF_STATS_DIAGRAM WHERE ID=? ");
			// The id is bound as a parameter, so only the schema prefix is spliced into the SQL
			// text.
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, diaramId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			/* read result rows */
			while (rs.next()) {
				// ID is matched by equality, so at most one row is expected; should several rows
				// match, each pass builds a fresh model and the last one read is returned.
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				String indicatorId = rs.getString(5);
				// Per JDBC, getInt yields 0 for SQL NULL, so a missing ISPUBLISHED, ISREFRESH or
				// DURATION_TIME reads as 0 rather than failing.
				int isPublished= rs.getInt(6);
				String catalogId = rs.getString(7);
				int isRefresh = rs.getInt(8);
				int durationTime = rs.getInt(9);
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setIndicatorId(indicatorId);
				model.setIsPublished(isPublished);
				model.setCatalogId(catalogId);
				model.setIsRefresh(isRefresh);
				model.setDurationTime(durationTime);
				//get dimensions
				List dimensions = this.getDimensionsOfDiagram(id, conn);
				// Copying into a LinkedHashSet keeps the CREATED_DATE order that
				// getDimensionsOfDiagram returns, while elements equal under Dimension's equals
				// collapse into one.
				LinkedHashSet dimensionsSet = new LinkedHashSet();
				dimensionsSet.addAll(dimensions);
				model.setDimensions(dimensionsSet);
				//get indicator
				if(indicatorId != null && indicatorId.trim().length()>0){
					StatisticsIndicator indicator = this.getStatisticsIndicator(indicatorId, conn);
					model.setIndicator(indicator);
				}
			}
		} catch (Exception e) {
			// Catching Exception also traps MFFoundationException thrown by the nested loads
			// above, so those arrive wrapped once more inside a new MFFoundationException.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Diagram Model been called, the id#" + 
					diaramId + e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			// Close failures are ignored so they cannot replace the result or the exception
			// already in flight; the connection itself is left open for the caller, who owns it.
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
		return model;
	}
	
	/**
	 * get statistics indicator model.
	 * @param conn Connection
	 * @param indicatorId
	 */
	public StatisticsIndicator getStatisticsIndicator(String indicatorId,Connection conn) {
		// Null when no row has this id. A matched indicator is returned fully loaded, unlike
		// getStatisticsIndicatorById, which returns only the indicator's own columns.
		StatisticsIndicator model = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(" get Statistics Indicator been called, the id#"+ indicatorId);
			// construct SQL sentence
			StringBuffer sql = new StringBuffer();
			// Six columns, read by index 1 to 6 below; TABLE_ID at index 6 drives the table lookup
			// at the end of the loop.
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION,CATALOG_ID,TABLE_ID FROM "+ getSchema() +"WF_STATS_INDICATOR WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, indicatorId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			/* read result rows */
			while (rs.next()) {
				model = new StatisticsIndicator();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				String catalogId = rs.getString(5);
				String tableId = rs.getString(6);
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setCatalogId(catalogId);
				model.setTableId(tableId);
				//get measures
				List measures = getMeasuresOfIndicator(id, conn);
				LinkedHashSet measuresSet = new LinkedHashSet();
				measuresSet.addAll(measures);
				model.setMeasures(measuresSet);
				//get variables
				List variables = getVariablesOfIndicator(id, conn);
				LinkedHashSet variablesSet = new LinkedHashSet();
				variablesSet.addAll(variables);
				model.setVariables(variablesSet);
				//get expression
				List expressions = this.getExpressionsOfIndicator(id, conn);
				LinkedHashSet expressionsSet = new LinkedHashSet();
				expressionsSet.addAll(expressions);
				// Static expressions are stored under the conditions property, in the order
				// getExpressionsOfIndicator returns them, which is the creation order of their
				// link rows.
				model.setConditions(expressionsSet);
				//get dynamic condition,return only includes the variableId 
				List dynamicConditions = this.getDynamicConditionsOfIndicator(id, conn);
				// This set holds plain variable id strings, not Variable objects; code needing the
				// variable itself resolves each id with getVariableById.
				LinkedHashSet dynamicConditionsSet = new LinkedHashSet();
				dynamicConditionsSet.addAll(dynamicConditions);
				model.setDynamicCondition(dynamicConditionsSet);
				//get table
				if(tableId != null && tableId.trim().length()>0){
					model.setTable(this.getStatisticsTableById(tableId, conn));
				}
				
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Indicator been called, the id#" + 
					indicatorId + e.getStackTrace());
			throw new MFFoundationException(e);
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
		return model;
	}
	
	/**
	 * get dynamic condition list of indicator
	 * @param indicatorId
	 * @param conn
	 * @return list of variable ids
	 */
	public List getDynamicConditionsOfIndicator(String indicatorId,Connection conn) throws MFFoundationException{
		// Returns the ids of variables used as dynamic conditions of one indicator; an indicator
		// with none yields an empty list, never null.
		if(log.isDebugEnabled()){
			log.debug("get dynamic conditions of indicator #"+ indicatorId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The join to WF_STATS_VARIABLE orders ids by the variable's creation date; being an
			// inner join, it also drops condition rows whose variable row no longer exists.
			sql.append(" SELECT A.VARIABLE_ID FROM " + getSchema() +"WF_STATS_DYNAMIC_CONDITION A," + getSchema() + "WF_STATS_VARIABLE B " );
			sql.append(" WHERE A.INDICATOR_ID = ? AND A.VARIABLE_ID=B.ID ORDER BY B.CREATED_DATE ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, indicatorId);
			rs = stmt.executeQuery();
			List conditions = new ArrayList(); 
			while (rs.next()) {
				String variableid = rs.getString(1);
				conditions.add(variableid);
			}
			return conditions;
		} catch (SQLException e) {
			// Only SQLException is caught here; the exception thrown carries just the message
			// text, while the SQLException itself, with its stack, is written to the fatal log.
			log.fatal("Unable to get dynamic conditions of indicator #"+
					indicatorId, e);
			throw new MFFoundationException("Unable to get dynamic conditions of indicator #"+
					indicatorId);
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
	 * create a dynamic condition into database 
	 * @param indicatorId
	 * @param variableId
	 * @param conn
	 */
	public void createDynamicCondition(String indicatorId,String variableId,Connection conn) throws MFFoundationException{
		// Adds one link row tying a variable to an indicator as a dynamic condition. Nothing here
		// checks for an existing pair, so a repeat call adds a second row unless a table
		// constraint rejects it.
		if(log.isDebugEnabled()){
			log.debug("create dynamic conditions of indicator #"+ indicatorId + ",variableId:"+ variableId);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO " + getSchema() +"WF_STATS_DYNAMIC_CONDITION(INDICATOR_ID,VARIABLE_ID) ");
			sql.append(" VALUES(?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, indicatorId);
			stmt.setString(2, variableId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create dynamic conditions of indicator #"+
					indicatorId + ",variableId:"+ variableId, e);
			throw new MFFoundationException("Unable to create dynamic conditions of indicator #"+
					indicatorId + ",variableId:"+ variableId);
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * delete dynamic condition from database 
	 * @param indicatorId
	 * @param variableId
	 * @param conn
	 */
	public void deleteDynamicCondition(String indicatorId,String variableId,Connection conn) throws MFFoundationException{
		// Removes every link row for this indicator and variable pair; zero matching rows is not
		// an error, and the variable itself stays in WF_STATS_VARIABLE.
		if(log.isDebugEnabled()){
			log.debug("delete dynamic condition of indicator #"+ indicatorId + ",variableId:"+ variableId);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM " + getSchema() +"WF_STATS_DYNAMIC_CONDITION ");
			sql.append(" WHERE INDICATOR_ID=? AND VARIABLE_ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, indicatorId);
			stmt.setString(2, variableId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to delete dynamic condition of model #"+
					indicatorId + ",variableId:"+ variableId, e);
			throw new MFFoundationException("Unable to delete dynamic condition of indicator #"+
					indicatorId + ",variableId:"+ variableId);
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * get expressions of indicator
	 * @param indicatorId
	 * @param conn
	 */
	public List getExpressionsOfIndicator(String indicatorId,Connection conn) throws MFFoundationException{
		// Reads the static-condition expressions of an indicator through the link table
		// WF_STATS_STATIC_CONDITIONS rather than the INDICATOR_ID column on the expression row, so
		// an expression without a link row is not returned.
		if(log.isDebugEnabled()){
			log.debug("get expressions of indicator #"+ indicatorId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT A.ID, A.LOGIC_SYMBOL, A.LEFT_PARENTHESIS, A.VARIABLE_ENGLISH_NAME, A.OPERATOR, A.VALUE,");
			// Rows are ordered by the link row's CREATED_DATE, which comes from
			// StatsStaticConditions.getCreateDate() at insert time; the caller's dates therefore
			// decide the sequence in which expression fragments come back.
			sql.append("  A.RIGHT_PARENTHESIS,A.VALUE_TYPE FROM " + getSchema() +"WF_STATS_EXPRESSION A, " + getSchema() + "WF_STATS_STATIC_CONDITIONS B WHERE A.ID=B.EXPRESSION_ID ");
			sql.append(" AND B.INDICATOR_ID = ? ORDER BY B.CREATED_DATE ASC ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, indicatorId);
			rs = stmt.executeQuery();
			List expressions = new ArrayList();
			Expression expression = null;
			while (rs.next()) {
				expression = new Expression();
				String id = rs.getString(1);
				// LOGIC_SYMBOL, both parenthesis counts, OPERATOR and VALUE_TYPE are read with
				// getInt, so NULL in any of them becomes 0.
				int logicSymbol = rs.getInt(2);
				int leftParent = rs.getInt(3);
				String engName = rs.getString(4);
				int operator = rs.getInt(5);
				String value = rs.getString(6);
				int rightParent = rs.getInt(7);
				int valueType = rs.getInt(8);
				expression.setId(id);
				expression.setLogicSymbol(logicSymbol);
				expression.setLeftParenthesis(leftParent);
				expression.setOperator(operator);
				expression.setVariableEnglishName(engName);
				expression.setValue(value);
				expression.setRightParenthesis(rightParent);
				expression.setValueType(valueType);
				// The expressions returned carry no indicator id, since INDICATOR_ID is not in the
				// select list even though createExpression writes it.
				expressions.add(expression);
				
			}
			return expressions;
		} catch (SQLException e) {
			log.fatal("Unable to get expressions of indicator #"+
					indicatorId, e);
			throw new MFFoundationException("Unable to get expressions of indicator #"+
					indicatorId);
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
	 * get expression object by expression id
	 * @param id
	 * @param conn
	 * @return the expression, or null when none matches
	 * @throws MFFoundationException
	 */
	public Expression getExpressionById(String id,Connection conn) throws MFFoundationException{
		// Looks up one expression row directly by id, with no link table involved, so it finds
		// expressions whether they hang off an indicator, a sub-item or nothing; null when no row
		// matches.
		if(log.isDebugEnabled()){
			log.debug("get expression by id #"+ id);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT A.ID, A.LOGIC_SYMBOL, A.LEFT_PARENTHESIS, A.VARIABLE_ENGLISH_NAME, A.OPERATOR, A.VALUE,");
			sql.append("  A.RIGHT_PARENTHESIS,A.VALUE_TYPE FROM " + getSchema() +"WF_STATS_EXPRESSION A ");
			sql.append(" WHERE A.ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			Expression expression = null;
			while (rs.next()) {
				expression = new Expression();
				// The ID column is read and discarded; the object takes the id argument instead,
				// which is the same value because of the WHERE clause.
				rs.getString(1);
				int logicSymbol = rs.getInt(2);
				int leftParent = rs.getInt(3);
				String engName = rs.getString(4);
				int operator = rs.getInt(5);
				String value = rs.getString(6);
				int rightParent = rs.getInt(7);
				int valueType = rs.getInt(8);
				expression.setId(id);
				expression.setLogicSymbol(logicSymbol);
				expression.setLeftParenthesis(leftParent);
				expression.setOperator(operator);
				expression.setVariableEnglishName(engName);
				expression.setValue(value);
				expression.setRightParenthesis(rightParent);
				expression.setValueType(valueType);
				
			}
			return expression;
		} catch (SQLException e) {
			log.fatal("Unable to get expression by id #"+
					id, e);
			throw new MFFoundationException("Unable to get expression by id #"+
					id);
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
	 * create a static condition(StatsStaticConditions) into database
	 * @param condition
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void createStaticCondition(StatsStaticConditions condition,Connection conn)throws MFFoundationException {
		// Links an existing expression to an indicator. The link's CREATED_DATE, taken from
		// condition.getCreateDate(), is the sort key used by getExpressionsOfIndicator, so that
		// date must be non-null and should reflect the intended order.
		if(log.isDebugEnabled()){
			log.debug("create new StatsStaticConditions ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO " + getSchema() +"WF_STATS_STATIC_CONDITIONS(INDICATOR_ID, EXPRESSION_ID, CREATED_DATE) VALUES(?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, condition.getIndicatorId());
			stmt.setString(2, condition.getExpressionId());
			// A null create date throws NullPointerException here, before the statement runs; that
			// exception falls outside the SQLException catch and reaches the caller unwrapped.
			stmt.setTimestamp(3, new Timestamp(condition.getCreateDate().getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new StatsStaticConditions", e); 
			throw new MFFoundationException("Unable to create new StatsStaticConditions");
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * create a new Expression in database 
	 * @param expression
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void createExpression(Expression expression,Connection conn) throws MFFoundationException{
		// Writes only the expression row. It becomes visible through getExpressionsOfIndicator or
		// getExpressionsOfDimensionSubItem only after a link row is added with
		// createStaticCondition, createExpressionReleIndicator or createExpression_SubItem.
		if(log.isDebugEnabled()){
			log.debug("create new expression ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO " + getSchema() +"WF_STATS_EXPRESSION(ID, LOGIC_SYMBOL, LEFT_PARENTHESIS, VARIABLE_ENGLISH_NAME, OPERATOR, VALUE,");
			// Nine placeholders bound in column order below; INDICATOR_ID is position 8 and
			// VALUE_TYPE position 9, so any change to the column list must shift the setter
			// indexes with it.
			sql.append("  RIGHT_PARENTHESIS, INDICATOR_ID,VALUE_TYPE) VALUES(?,?,?,?,?,?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, expression.getId());
			stmt.setInt(2, expression.getLogicSymbol());
			stmt.setInt(3, expression.getLeftParenthesis());
			stmt.setString(4, expression.getVariableEnglishName());
			stmt.setInt(5, expression.getOperator());
			stmt.setString(6, expression.getValue());
			stmt.setInt(7, expression.getRightParenthesis());
			stmt.setString(8, expression.getIndicatorId());
			stmt.setInt(9, expression.getValueType());
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new expression", e); 
			throw new MFFoundationException("Unable to create new expression");
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * update a Expression into database
	 * @param expression
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateExpression(Expression expression,Connection conn) throws MFFoundationException{
		// Rewrites every column except ID and INDICATOR_ID, so the owning indicator of an
		// expression cannot be changed through this method.
		if(log.isDebugEnabled()){
			log.debug("update expression ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE " + getSchema() +"WF_STATS_EXPRESSION SET LOGIC_SYMBOL=?, LEFT_PARENTHESIS=?, VARIABLE_ENGLISH_NAME=?, OPERATOR=?, VALUE=?,");
			sql.append("  RIGHT_PARENTHESIS=?,VALUE_TYPE=? WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setInt(1, expression.getLogicSymbol());
			stmt.setInt(2, expression.getLeftParenthesis());
			stmt.setString(3, expression.getVariableEnglishName());
			stmt.setInt(4, expression.getOperator());
			stmt.setString(5, expression.getValue());
			stmt.setInt(6, expression.getRightParenthesis());
			stmt.setInt(7, expression.getValueType());
			// The id goes last because its placeholder belongs to the WHERE clause that follows
			// the seven SET values.
			stmt.setString(8, expression.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update expression", e);
			throw new MFFoundationException("Unable to update expression");
		}finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * delete expression from database by expression ids
	 * @param expressionIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteExpression(List expressionIds,Connection conn) throws MFFoundationException {
		// Deletes expression rows only; link rows in WF_STATS_STATIC_CONDITIONS or
		// WF_STATS_SUBITEM_EXPRESSIONS are left alone, so cascades such as deleteDimensionSubItem
		// remove the links first and pass the ids here.
		if(log.isDebugEnabled()){
			log.debug("delete expression by ids#"+(expressionIds != null ? expressionIds.toString() : "null"));
		}
		// Returning early on a null or empty list matters: with no ids the loop below would add no
		// WHERE clause and the DELETE would clear the whole table.
		if(expressionIds == null || expressionIds.size()<=0){
			return;
		}
		PreparedStatement stmt = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM " + getSchema() +"WF_STATS_EXPRESSION ");
			// One placeholder per id joined by OR. For ids [e1, e2, e3] the text ends in ' WHERE
			// ID=?  OR ID=?  OR ID=? ', and the binding loop walks the same list, so parameter j
			// receives the j-th id.
			int size = expressionIds.size();
			for (int i = 0; i < size; i++) {
				if(i == 0){
					sql.append(" WHERE ID=? ");
				}else{
					sql.append(" OR ID=? ");
				}
			}
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int j = 0;
			for (Iterator it = expressionIds.iterator(); it.hasNext();) {
				j ++;
				// Each element is converted with toString, so any id type works, but a null
				// element throws NullPointerException, which this SQLException catch does not
				// trap.
				stmt.setString(j, it.next().toString());
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to delete expression by ids#"+
					(expressionIds != null ? expressionIds.toString() : "null"), e);
			throw new MFFoundationException("Unable to delete expression by ids#"+
					(expressionIds != null ? expressionIds.toString() : "null"));
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			} 
		}
	}
	

    /** Logger */

    public List getVariablesOfIndicator(String indicatorId, Connection connection) throws MFFoundationException {
        // Returns the indicator's variables oldest first by CREATED_DATE; an indicator with none
        // gives an empty list. Each Variable gets the indicator id from the argument and the
        // ATTRIBUTE column as its property.
        if (log.isDebugEnabled()) {
            log.debug("get variables of indicator #" + indicatorId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(" SELECT ID, NAME,ATTRIBUTE,TYPE, CREATED_DATE,ENGLISH_NAME" + " FROM "
                            + this.getSchema() + "WF_STATS_VARIABLE ");
            strSQL.append(" WHERE INDICATOR_ID = ? " + "ORDER BY CREATED_DATE ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, indicatorId);
            rs = ps.executeQuery();
            List variables = new ArrayList();
            Variable variable = null;
            while (rs.next()) {
                variable = new Variable();
                String id = rs.getString(1);
                String name = rs.getString(2);
                String attribute = rs.getString(3);
                int type = rs.getInt(4);
                // The Timestamp is stored as read, whereas the measure and dimension readers copy
                // CREATED_DATE into a plain java.util.Date.
                Timestamp createdDate = rs.getTimestamp(5);
                String englishName = rs.getString(6);
                variable.setId(id);
                variable.setName(name);
                variable.setProperty(attribute);
                variable.setType(type);
                variable.setEnglishName(englishName);
                variable.setCreatedDate(createdDate);
                variable.setIndicatorId(indicatorId);
                variables.add(variable);
            }
            return variables;
        } catch (SQLException e) {
            log.fatal("Unable to get measures of indicator #" + indicatorId, e);
            throw new MFFoundationException("Unable to get measures of indicator #" + indicatorId);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Null when no row matches. The indicator id comes from the row, so this is how a variable's
     * owning indicator is found from the variable id alone.
     */
    public Variable getVariableById(String variableId,
                                    Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get variables by id #" + variableId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" SELECT ID, INDICATOR_ID, NAME, ATTRIBUTE,TYPE, CREATED_DATE,ENGLISH_NAME FROM ")
                            .append(getSchema())
                            .append("WF_STATS_VARIABLE ")
                            .toString());
            strSQL.append(" WHERE ID = ? ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, variableId);
            rs = ps.executeQuery();
            Variable variable = null;
            while (rs.next()) {
                variable = new Variable();
                String id = rs.getString(1);
                String indicatorId = rs.getString(2);
                String name = rs.getString(3);
                String attribute = rs.getString(4);
                int type = rs.getInt(5);
                Timestamp createdDate = rs.getTimestamp(6);
                String englishName = rs.getString(7);
                // The id set is the argument, equal to the ID column read above because of the
                // WHERE clause.
                variable.setId(variableId);
                variable.setIndicatorId(indicatorId);
                variable.setName(name);
                variable.setProperty(attribute);
                variable.setType(type);
                variable.setCreatedDate(createdDate);
                variable.setEnglishName(englishName);
            }
            return variable;
        } catch (SQLException e) {
            log.fatal("Unable to get variables by id #" + variableId, e);
            throw new MFFoundationException("Unable to get variables by id #" + variableId);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * ENGLISH_NAME is not checked for uniqueness here; isVariableEnglishExist tests for a clash
     * within an indicator. CREATED_DATE must be non-null, and it sets the variable's place in the
     * ordering used by getVariablesOfIndicator and getDynamicConditionsOfIndicator.
     */
    public void createVariable(Variable variable,
                               Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("create new variable");
        }
        PreparedStatement ps = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" INSERT INTO ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE (ID, INDICATOR_ID, NAME,ATTRIBUTE,TYPE, CREATED_DATE,ENGLISH_NAME)")
                            .toString());
            strSQL.append(" VALUES(?,?,?,?,?,?,?) ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, variable.getId());
            ps.setString(2, variable.getIndicatorId());
            ps.setString(3, variable.getName());
            ps.setString(4, variable.getProperty());
            ps.setInt(5, variable.getType());
            // A null created date throws NullPointerException before the insert, outside the
            // SQLException catch.
            ps.setTimestamp(6, new Timestamp(variable.getCreatedDate().getTime()));
            ps.setString(7, variable.getEnglishName());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to create new variable", e);
            throw new MFFoundationException("Unable to create new variable");
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do;
            }
        }
    }

    /**
     * Only NAME, TYPE and ENGLISH_NAME change; ATTRIBUTE, INDICATOR_ID and CREATED_DATE keep their
     * stored values. Rows in other tables that refer to the variable through VARIABLE_ENGLISH_NAME
     * are left as they are.
     */
    public void updateVariable(Variable variable,
                               Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("update variable. variableId: " + variable.getId());
        }
        PreparedStatement ps = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" UPDATE ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE SET NAME=?,TYPE=?,ENGLISH_NAME=?  ")
                            .toString());
            strSQL.append(" WHERE ID=? ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, variable.getName());
            ps.setInt(2, variable.getType());
            ps.setString(3, variable.getEnglishName());
            ps.setString(4, variable.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            log.fatal("update variable. variableId: " + variable.getId(), e);
            throw new MFFoundationException("update variable. variableId: " + variable.getId());
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do;
            }
        }
    }

    /**
     * Removes variables of one indicator together with what refers to them. Dynamic-condition rows
     * are deleted and expression and measure references are cleared before the variable rows go.
     */
    public void deleteVariable(String indicatorId,
                               List varIds,
                               Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete variable indicatorId:" + indicatorId + " varIds:" + (varIds == null ? "null"
                            : varIds.toString()));
        }
        // Null or empty ids, or a blank indicator id, return silently without touching the
        // database.
        if (varIds == null || varIds.size() == 0 || indicatorId == null || indicatorId.trim().length() == 0) {
            return;
        }
        PreparedStatement ps = null;
        try {
            // Must run before the DELETE below: its UPDATE statements find the referencing rows
            // through a subquery on WF_STATS_VARIABLE by id, and once the variable rows are gone
            // that subquery would match nothing and leave the references in place.
            deleteRelativeOfVariable(indicatorId, varIds, connection);
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" DELETE FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE WHERE INDICATOR_ID=? ")
                            .toString());
            int size = varIds.size();
            if (size > 0) {
                // The parentheses are required because AND binds tighter than OR. For two ids the
                // clause is 'INDICATOR_ID=? AND ( ID=?  OR ID=? )'; without them it would read as
                // '(INDICATOR_ID=? AND ID=?) OR ID=?' and delete the second id under any
                // indicator.
                strSQL.append(" AND (");
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        strSQL.append(" ID=? ");
                    } else {
                        strSQL.append(" OR ID=? ");
                    }
                }
                strSQL.append(" ) ");
            }
            ps = connection.prepareStatement(strSQL.toString());
            int index = 0;
            // Parameter 1 is the indicator id; the variable ids follow at 2 to n+1, in list order,
            // matching the placeholders built above.
            ps.setString(++index, indicatorId);
            for (Iterator iter = varIds.iterator(); iter.hasNext();) {
                String varId = iter.next().toString();
                ps.setString(++index, varId);
            }
            // Runs on the caller's connection after the cleanup statements; if this fails, the
            // cleanup already executed stays in effect unless the caller rolls back.
            ps.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable delete variable indicatorId:" + indicatorId + " varIds:" + (varIds == null ? "null"
                            : varIds.toString()), e);
            throw new MFFoundationException("Unable delete variable indicatorId:" + indicatorId + " varIds:"
                            + (varIds == null ? "null" : varIds.toString()));
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do;
            }
        }
    }

    /**
     * 删除变量相关的信息
     * 
     * @param indicatorId 指标Id
     * @param varIds 需要删除的变量Id
     * @param connection 数据库连接
     * @throws MFFoundationException
     */
    private void deleteRelativeOfVariable(String indicatorId,
                                          List varIds,
                                          Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete variable relative info varIds:" + (varIds == null ? "null" : varIds.toString()));
        }
        PreparedStatement ps = null;
        // The guard is repeated because this method builds its own OR chains; with no ids they
        // would be empty and the statements would be malformed or too broad.
        if (varIds == null || varIds.size() == 0 || indicatorId == null || indicatorId.trim().length() == 0) {
            return;
        }
        try { // 删除动态条件
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" DELETE FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_DYNAMIC_CONDITION WHERE INDICATOR_ID=? ")
                            .toString());
            // The same id list and size drive all three statements, so each OR chain has exactly
            // one placeholder per variable id.
            int size = varIds.size();
            if (size > 0) {
                strSQL.append(" AND (");
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        strSQL.append(" VARIABLE_ID=? ");
                    } else {
                        strSQL.append(" OR VARIABLE_ID=? ");
                    }
                }
                strSQL.append(") ");
            }
            ps = connection.prepareStatement(strSQL.toString());
            int index = 0;
            ps.setString(++index, indicatorId);
            for (Iterator iter = varIds.iterator(); iter.hasNext();) {
                String varId = iter.next().toString();
                ps.setString(++index, varId);
            }
            ps.executeUpdate();
            // Closed before ps is reassigned, because the finally block can only close the
            // statement last assigned to ps.
            ps.close();
            // 更新表达式
            strSQL = new StringBuffer();
            // Clears the variable name on this indicator's expressions that use any of the deleted
            // variables. For two ids the statement ends in 'IN(SELECT ENGLISH_NAME FROM
            // <schema>WF_STATS_VARIABLE  WHERE ID=?  OR ID=? ) '; the closing parenthesis keeps
            // the OR chain inside the subquery.
            strSQL.append(new StringBuilder(" UPDATE ")
                            .append(this.getSchema())
                            .append("WF_STATS_EXPRESSION SET VARIABLE_ENGLISH_NAME=?")
                            .toString());
            strSQL.append(new StringBuilder(" WHERE INDICATOR_ID=? AND VARIABLE_ENGLISH_NAME IN(SELECT ENGLISH_NAME FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE ")
                            .toString());
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        strSQL.append(" WHERE ID=? ");
                    } else {
                        strSQL.append(" OR ID=? ");
                    }
                }
            }
            strSQL.append(") ");
            ps = connection.prepareStatement(strSQL.toString());
            index = 0;
            // Parameter 1 is the new value and is bound as null, clearing the name; parameter 2 is
            // the indicator id and the variable ids follow from 3.
            ps.setString(++index, null);
            ps.setString(++index, indicatorId);
            for (Iterator iter = varIds.iterator(); iter.hasNext();) {
                String varId = iter.next().toString();
                ps.setString(++index, varId);
            }
            ps.executeUpdate();
            ps.close();
            // 更新度量值
            strSQL = new StringBuffer();
            // Same clearing for measures: a measure of this indicator that named a deleted
            // variable keeps its row but loses its VARIABLE_ENGLISH_NAME.
            strSQL.append(new StringBuilder(" UPDATE ")
                            .append(this.getSchema())
                            .append("WF_STATS_MEASURE SET VARIABLE_ENGLISH_NAME=?")
                            .toString());
            strSQL.append(new StringBuilder(" WHERE INDICATOR_ID=? AND VARIABLE_ENGLISH_NAME IN(SELECT ENGLISH_NAME FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE ")
                            .toString());
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        strSQL.append(" WHERE ID=? ");
                    } else {
                        strSQL.append(" OR ID=? ");
                    }
                }
            }
            strSQL.append(") ");
            ps = connection.prepareStatement(strSQL.toString());
            index = 0;
            ps.setString(++index, null);
            ps.setString(++index, indicatorId);
            for (Iterator iter = varIds.iterator(); iter.hasNext();) {
                String varId = iter.next().toString();
                ps.setString(++index, varId);
            }
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            log.fatal("Unable delete variable relative info varIds:" + (varIds == null ? "null" : varIds.toString()), e);
            throw new MFFoundationException("Unable delete variable relative info varIds:" + (varIds == null ? "null"
                            : varIds.toString()));
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do;
            }
        }
    }

    /**
     * Returns the measures of one indicator. There is no ORDER BY, so their order is whatever the
     * database returns, unlike variables and dimensions, which are sorted by creation date.
     */
    public List getMeasuresOfIndicator(String indicatorId, Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get measures of indicator #" + indicatorId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(" SELECT ID, INDICATOR_ID, VARIABLE_ENGLISH_NAME, COMPUTE_WAY,"
                            + " RESULT_COMPUTE_FORMULA,");
            strSQL.append("  RESULT_FORMAT,RESULT_UNIT, CREATED_DATE, NAME"
                            + " FROM " + this.getSchema() + "WF_STATS_MEASURE ");
            strSQL.append(" WHERE INDICATOR_ID = ? ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, indicatorId);
            rs = ps.executeQuery();
            List measures = new ArrayList();
            Measure measure = null;
            while (rs.next()) {
                measure = new Measure();
                String id = rs.getString(1);
                // INDICATOR_ID is read but the object receives the argument, which the WHERE
                // clause makes equal.
                String bindIndicatorId = rs.getString(2);
                String englishName = rs.getString(3);
                int computeWay = rs.getInt(4);
                String resultComputeFormula = rs.getString(5);
                String resultFormat = rs.getString(6);
                String resultUnit = rs.getString(7);
                Timestamp createdDate = rs.getTimestamp(8);
                String name = rs.getString(9);
                measure.setId(id);
                measure.setIndicatorId(indicatorId);
                measure.setVariableEnglishName(englishName);
                measure.setComputeWay(computeWay);
                measure.setResultComputeFormula(resultComputeFormula);
                measure.setResultFormat(resultFormat);
                measure.setResultUnit(resultUnit);
                // CREATED_DATE is copied into a java.util.Date; a row with NULL there makes
                // getTime throw NullPointerException, which is not an SQLException and so leaves
                // this method unwrapped.
                measure.setCreatedDate(new Date(createdDate.getTime()));
                measure.setName(name);
                measures.add(measure);
            }
            return measures;
        } catch (SQLException e) {
            log.fatal("Unable to get measures of indicator #" + indicatorId, e);
            throw new MFFoundationException("Unable to get measures of indicator #" + indicatorId);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Builds the full dimension tree for one diagram, and the query count grows with its size: one
     * for dimensions, one per dimension for items, one per item for sub-items, one per sub-item
     * for expressions. Example: 2 dimensions with 3 items each and 2 sub-items per item make 1 + 2
     * + 6 + 12 = 21 queries.
     */
    public List getDimensionsOfDiagram(String diagramId,
                                       Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get measures of diagram #" + diagramId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" SELECT ID, NAME, IS_RESTRAIN_CONDITION, DIAGRAM_ID, CREATED_DATE")
                            .append(" FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_DIMENSION ")
                            .toString());
            // Oldest dimension first; the LinkedHashSet built by getStatisticsDiagram keeps this
            // order.
            strSQL.append(" WHERE DIAGRAM_ID = ? " + "ORDER BY CREATED_DATE ");
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, diagramId);
            rs = ps.executeQuery();
            List dimensions = new ArrayList();
            Dimension dimension = null;
            while (rs.next()) {
                dimension = new Dimension();
                String id = rs.getString(1);
                String name = rs.getString(2);
                int isRestrain = rs.getInt(3);
                String diaId = rs.getString(4);
                Timestamp createdDate = rs.getTimestamp(5);
                dimension.setId(id);
                dimension.setName(name);
                // Only the stored value 1 means restraining; 0, NULL (read as 0) and any other
                // number give false.
                dimension.setIsRestrainCondition(isRestrain == 1 ? true : false);
                dimension.setDiagramId(diaId);
                dimension.setCreatedDate(new Date(createdDate.getTime()));
                // Items are loaded while this dimension result set is still open, on the same
                // connection, and each item load opens further statements for sub-items and
                // expressions.
                List items = this.getDimensionItemsOfDimension(id, connection);
                dimension.setItems(new LinkedHashSet(items));
                dimensions.add(dimension);
            }
            return dimensions;
        } catch (SQLException e) {
            log.fatal("Unable to get measures of diagram #" + diagramId, e);
            throw new MFFoundationException("Unable to get measures of diagram #" + diagramId);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads one dimension's items in creation order, each with its sub-items and their
     * expressions.
     */
    public List getDimensionItemsOfDimension(String dimensionId,
                                             Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get dimension items of dimensionId #" + dimensionId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            // Twelve columns, read by index 1 to 12 below; KEYWORD_VALUE and KEYWORD_VALUE_SQL at
            // 6 and 7 map to the keyword values, and DAY_NUMBER at 10 maps to the item's day
            // count.
            strSQL.append(" SELECT ID,NAME,IS_STATS_ITEM,SETUP_MODE,VARIABLE_ENGLISH_NAME,KEYWORD_VALUE,KEYWORD_VALUE_SQL, ");
            strSQL.append(" NUMBER_INTERVAL,DATE_INTERVAL,DAY_NUMBER,DIMENSION_ID,CREATED_DATE ");
            strSQL.append(new StringBuilder(" FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_DIMENSION_ITEM WHERE DIMENSION_ID = ? ORDER BY CREATED_DATE")
                            .toString());
            ps = connection.prepareStatement(strSQL.toString());
            if (log.isDebugEnabled()) {
                log.debug(strSQL.toString());
            }
            ps.setString(1, dimensionId);
            rs = ps.executeQuery();
            List items = new ArrayList();
            DimensionItem item = null;
            while (rs.next()) {
                item = new DimensionItem();
                String id = rs.getString(1);
                String name = rs.getString(2);
                int isStatisticsItem = rs.getInt(3);
                int setupMode = rs.getInt(4);
                String variableEnglishName = rs.getString(5);
                String keyWordValue = rs.getString(6);
                String keyWordValueSql = rs.getString(7);
                // getDouble and getInt give 0 for NULL, so unset intervals and day numbers come
                // back as 0, the same value createDimensionItem writes for null wrappers.
                double numberInterval = rs.getDouble(8);
                int dateInterval = rs.getInt(9);
                int dayNumber = rs.getInt(10);
                String dimensionIdOfItem = rs.getString(11);
                Timestamp createdDate = rs.getTimestamp(12);
                item.setId(id);
                item.setName(name);
                item.setIsStatisticsItem(isStatisticsItem == 1 ? true : false);
                item.setSetupMode(setupMode);
                item.setVariableEnglishName(variableEnglishName);
                item.setKeyWordValues(keyWordValue);
                item.setKeyWordValuesSql(keyWordValueSql);
                item.setNumberInterval(numberInterval);
                item.setDateInterval(dateInterval);
                item.setDayCount(dayNumber);
                // The dimension id set is the argument; the DIMENSION_ID read at index 11 is equal
                // to it by the WHERE clause.
                item.setDimensionId(dimensionId);
                item.setCreatedDate(new Date(createdDate.getTime()));
                List subItems = this.getDimensionSubItemsOfItem(id, connection);
                item.setSubitems(new LinkedHashSet(subItems));
                items.add(item);
            }
            return items;
        } catch (SQLException e) {
            log.fatal("Unable to get dimension items of dimensionId #" + dimensionId, e);
            throw new MFFoundationException("Unable to get dimension items of dimensionId #" + dimensionId);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }


    /**
     * Reads the sub-items of one item, each with its expressions. There is no ORDER BY, so
     * sub-item order follows the database.
     */
    @Override
    public List getDimensionSubItemsOfItem(String itemId, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension sub items of item #"+itemId);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM WHERE DIMENSION_ITEM_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, itemId);
			
			rs = stmt.executeQuery();
			List items = new ArrayList();
			DimensionSubitem item = null;
			while (rs.next()) {
			    item = new DimensionSubitem();
				String id = rs.getString(1);
				String name = rs.getString(2);	
				String dimensionItemId = rs.getString(3);	
				Timestamp createdDate = rs.getTimestamp(4);
				
				item.setId(id);
				item.setName(name);
				item.setDimensionItemId(dimensionItemId);
				// A NULL CREATED_DATE throws NullPointerException here, outside the SQLException
				// catch.
				item.setCreatedDate(new Date(createdDate.getTime()));
				
				// Expressions come through the WF_STATS_SUBITEM_EXPRESSIONS link table, ordered by
				// link creation date, and the LinkedHashSet below keeps that order.
				List list = getExpressionsOfDimensionSubItem(id,conn);
				
				LinkedHashSet conditions = new LinkedHashSet();
				conditions.addAll(list);			
				item.setConditions(conditions);
				
				items.add(item);
			}
			return items;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension sub items of item #"+itemId, e);
			throw new MFFoundationException("Unable to get dimension sub items of item #"+itemId);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Loads one sub-item with its expressions; null when the id matches no row.
     */
    @Override
    public DimensionSubitem getDimensionSubItemById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension sub item by id #"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();

			DimensionSubitem item = null;
			while (rs.next()) {
			    item = new DimensionSubitem();
				String subItemId = rs.getString(1);
				String name = rs.getString(2);	
				String dimensionItemId = rs.getString(3);
				Timestamp createdDate = rs.getTimestamp(4);	

				// Expressions are fetched with the id read from the row before the object's fields
				// are set; the id stored on the object is the argument, equal by the WHERE clause.
				List exps = getExpressionsOfDimensionSubItem(subItemId,conn);				
				LinkedHashSet conditions = new LinkedHashSet();
				conditions.addAll(exps);	
				
				item.setId(id);
				item.setName(name);
				item.setDimensionItemId(dimensionItemId);
				item.setCreatedDate(new Date(createdDate.getTime()));
				item.setConditions(conditions);
			}
			return item;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension sub item by id #"+id, e);
			throw new MFFoundationException("Unable to get dimension sub item by id #"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Writes only the sub-item row; its conditions are added separately, one createExpression plus
     * one createExpression_SubItem per expression.
     */
    @Override
    public void createDimensionSubItem(DimensionSubitem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("create new dimension sub item ");
        }
        PreparedStatement stmt = null;		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM (ID,NAME,DIMENSION_ITEM_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getId());
			stmt.setString(2,item.getName());
			stmt.setString(3,item.getDimensionItemId());
			stmt.setTimestamp(4, new Timestamp(item.getCreatedDate().getTime()));

			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new dimension sub item", e);
			throw new MFFoundationException("Unable to create new dimension sub item");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Only NAME changes; the parent item and creation date stay, and the expressions are managed
     * through their own methods.
     */
    @Override
    public void updateDimensionSubItem(DimensionSubitem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("update dimension sub item ");
        }
        PreparedStatement stmt = null;		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM SET NAME=?");
			sql.append(" WHERE ID=? ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getName());
			stmt.setString(2,item.getId());
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update dimension sub item", e);
			throw new MFFoundationException("Unable to update dimension sub item");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Removes sub-items together with their expression links and the linked expressions; an
     * expression is deleted even if another sub-item or an indicator also links to it.
     */
    @Override
    public void deleteDimensionSubItem(List ids, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"));
        }
        // Null or empty ids do nothing, which keeps the OR-chain deletes below from losing their
        // WHERE clause.
        if(ids!=null&&ids.size()>0){
            PreparedStatement stmt = null;		
    		try {
    			//Get expressions of dimension sub item
    		    StringBuffer sql = new StringBuffer();
    	        
    			List expressionIds = getExpressionIdsOfDimensionSubItem(ids,conn);
    			
    			// Link rows are deleted first, then the expressions, then the sub items
    			// themselves. The expression ids are read above, while these link rows still
    			// exist.
    			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_SUBITEM_EXPRESSIONS ");
    			
    			// One placeholder per id: for 3 ids this builds " WHERE DIMENSION_SUBITEM_ID=?  OR
    			// DIMENSION_SUBITEM_ID=?  OR DIMENSION_SUBITEM_ID=? ". The size check above
    			// matters because an empty list would leave no WHERE clause and delete every row.
    			int size = ids.size();
    			for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE DIMENSION_SUBITEM_ID=? ");
    			    }else{
    			        sql.append(" OR DIMENSION_SUBITEM_ID=? ");
    			    }
    			}
    			
    			// Placeholders are bound from the same list that sized the chain, so parameter j
    			// is the j-th sub-item id.
    			stmt = conn.prepareStatement(sql.toString());				
    			int j=0;
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}			
    			stmt.executeUpdate();
    			// Closed here because stmt is reassigned below and the finally block only closes
    			// the last statement.
    			stmt.close();			
    			
    			//Delete expressions
    			if(expressionIds!=null&&expressionIds.size()>0){
    			    // deleteExpression uses its own statement; an expression id listed twice, for
    			    // example one linked to two of the sub-items, just appears twice in its OR
    			    // chain.
    			    deleteExpression(expressionIds,conn);
    			}    	       
    			
    			//Delete dimension sub item
    	        sql = new StringBuffer();
    	        // Sub-item rows go last, after the link rows that pointed at them are gone.
    	        sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DIMENSION_SUBITEM ");
    	        for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE ID=? ");
    			    }else{
    			        sql.append(" OR ID=? ");
    			    }
    			}
    	        
    	        if(log.isDebugEnabled()){
                    log.debug(sql.toString());
                }
    	        
    			stmt = conn.prepareStatement(sql.toString());
    			j=0;
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}
    			stmt.executeUpdate();					
    		} catch (SQLException e) {
    			log.fatal("Unable to delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"), e);
    			throw new MFFoundationException("Unable to delete dimension sub item by ids#"+(ids!=null?ids.toString():"null"));
    		} finally {
    			try {
    				if (stmt != null)
    				    stmt.close();				
    			} catch (Exception e) {
    			}
    		}
        }
    }

    @Override
    public void deleteDimensionSubItemByItemId(String itemId, Connection conn) throws MFFoundationException {
        // Deletes all sub-items of one item by resolving their ids first. An item with no
        // sub-items yields an empty list, and deleteDimensionSubItem then does nothing.
        if(log.isDebugEnabled()){
            log.debug("delete dimension sub items by itemId#"+itemId);
        }
        try {			
		    List itemIds = new ArrayList();
		    // A null itemId is added as an element; its toString in the id lookup throws
		    // NullPointerException, which the catch below turns into MFFoundationException.
		    itemIds.add(itemId);
		    List subItemIds = getDimensionSubItemIdsOfItem(itemIds,conn);
		    deleteDimensionSubItem(subItemIds,conn);
		} catch (Exception e) {
			// Catching Exception also rewraps MFFoundationException from the two calls, replacing
			// its message with this one.
			log.fatal("Unable to delete dimension sub items by itemId#"+itemId, e);
			throw new MFFoundationException("Unable to delete dimension sub items by itemId#"+itemId);
		}
    }

    /**
     * Loads one item with its sub-items and their expressions; null when no row matches.
     */
    @Override
    public DimensionItem getDimensionItemById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimension item by id #"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID,NAME,IS_STATS_ITEM,SETUP_MODE,VARIABLE_ENGLISH_NAME,KEYWORD_VALUE,KEYWORD_VALUE_SQL, ");
			sql.append(" NUMBER_INTERVAL,DATE_INTERVAL,DAY_NUMBER,DIMENSION_ID,CREATED_DATE ");
			sql.append(" FROM "+this.getSchema()+"WF_STATS_DIMENSION_ITEM WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();			
			DimensionItem item = null;
			while (rs.next()) {
			    item = new DimensionItem();
				String itemId = rs.getString(1);
				String name = rs.getString(2);	
				int isStatsItem = rs.getInt(3);
				int setupMode = rs.getInt(4);
				String variableEnglishName = rs.getString(5);
				String keywordValue = rs.getString(6);
				String keywordValueSQL = rs.getString(7);
				double numberInterval = rs.getDouble(8);
				int dateInterval = rs.getInt(9);
				int dayNumber = rs.getInt(10);
				String dimensionId = rs.getString(11);
				Timestamp createdDate = rs.getTimestamp(12);
				
				// The object takes the id argument; the sub-item lookup below uses itemId from the
				// row, the same value by the WHERE clause.
				item.setId(id);
				item.setName(name);
				item.setIsStatisticsItem(isStatsItem==1);
				item.setSetupMode(setupMode);
				item.setVariableEnglishName(variableEnglishName);
				item.setKeyWordValues(keywordValue);
				item.setKeyWordValuesSql(keywordValueSQL);
				item.setNumberInterval(numberInterval);
				item.setDateInterval(dateInterval);
				item.setDayCount(dayNumber);
				item.setDimensionId(dimensionId);
				item.setCreatedDate(new Date(createdDate.getTime()));	
				
				List list = getDimensionSubItemsOfItem(itemId,conn);
				LinkedHashSet subItems = new LinkedHashSet();
				subItems.addAll(list); 
				
				item.setSubitems(subItems);
			}
			return item;
		} catch (SQLException e) {
			log.fatal("Unable to get dimension item by id #"+id, e);
			throw new MFFoundationException("Unable to get dimension item by id #"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Null wrapper fields default to 0: a null setup mode, number interval, date interval or day
     * count is written as 0, which the readers also return for NULL. The statistics-item flag must
     * be non-null, since booleanValue() would throw.
     */
    @Override
    public void createDimensionItem(DimensionItem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("create new dimension item ");
        }
        PreparedStatement stmt = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIMENSION_ITEM(ID,NAME,IS_STATS_ITEM,SETUP_MODE,VARIABLE_ENGLISH_NAME,KEYWORD_VALUE,KEYWORD_VALUE_SQL, ");
			sql.append(" NUMBER_INTERVAL,DATE_INTERVAL,DAY_NUMBER,DIMENSION_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?) ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getId());
			stmt.setString(2,item.getName());
			// Stored as 1 or 0; readers treat only 1 as true.
			stmt.setInt(3,item.getIsStatisticsItem().booleanValue()?1:0);
			stmt.setInt(4, item.getSetupMode()==null?0:item.getSetupMode().intValue());
			stmt.setString(5, item.getVariableEnglishName());
			stmt.setString(6, item.getKeyWordValues());
			stmt.setString(7, item.getKeyWordValuesSql());
			stmt.setDouble(8, item.getNumberInterval()==null?0:item.getNumberInterval().doubleValue());
			stmt.setInt(9, item.getDateInterval()==null?0:item.getDateInterval().intValue());
			stmt.setInt(10, item.getDayCount()==null?0:item.getDayCount().intValue());
			stmt.setString(11, item.getDimensionId());
			stmt.setTimestamp(12, new Timestamp(item.getCreatedDate().getTime()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to create new dimension item ", e);
			throw new MFFoundationException("Unable to create new dimension item ");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Rewrites every column except ID, including DIMENSION_ID and CREATED_DATE, so it can move the
     * item to another dimension and changes its place in the CREATED_DATE ordering.
     */
    @Override
    public void updateDimensionItem(DimensionItem item, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("update dimension item ");
        }
        PreparedStatement stmt = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIMENSION_ITEM SET NAME=?,IS_STATS_ITEM=?,SETUP_MODE=?,VARIABLE_ENGLISH_NAME=?,KEYWORD_VALUE=?,KEYWORD_VALUE_SQL=?, ");
			sql.append(" NUMBER_INTERVAL=?,DATE_INTERVAL=?,DAY_NUMBER=?,DIMENSION_ID=?,CREATED_DATE=? ");
			sql.append(" WHERE ID=? ");
			
			stmt = conn.prepareStatement(sql.toString());
			
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, item.getName());
			stmt.setInt(2,item.getIsStatisticsItem().booleanValue()?1:0);
			// Unlike createDimensionItem, the setup mode is unboxed directly here, so it must be
			// non-null; a null throws NullPointerException outside the SQLException catch.
			stmt.setInt(3, item.getSetupMode());
			stmt.setString(4, item.getVariableEnglishName());
			stmt.setString(5, item.getKeyWordValues());
			stmt.setString(6, item.getKeyWordValuesSql());
			stmt.setDouble(7, item.getNumberInterval()==null?0:item.getNumberInterval().doubleValue());
			stmt.setInt(8, item.getDateInterval()==null?0:item.getDateInterval().intValue());
			stmt.setInt(9, item.getDayCount()==null?0:item.getDayCount().intValue());
			stmt.setString(10, item.getDimensionId());
			stmt.setTimestamp(11, new Timestamp(item.getCreatedDate().getTime()));
			stmt.setString(12, item.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update new dimension item ", e);
			throw new MFFoundationException("Unable to update new dimension item ");
		} finally {
			try {
				if (stmt != null)
				    stmt.close();				
			} catch (Exception e) {
			}
		}
    }

    /**
     * Deletes items after their sub-items, so no sub-item row is left pointing at a removed item.
     */
    @Override
    public void deleteDimensionItem(List ids, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("delete dimension item by ids#"+(ids!=null?ids.toString():"null"));
        }     
        if(ids!=null&&ids.size()>0){
            PreparedStatement stmt = null;
    		
    		try {
    			// Sub-item ids are collected across all the given items in one query; items
    			// without sub-items give an empty list and the sub-item delete is skipped.
    			List subItemIds = getDimensionSubItemIdsOfItem(ids,conn);
    			if(subItemIds!=null&&subItemIds.size()>0){
    			    deleteDimensionSubItem(subItemIds,conn);
    			}
    			
    			StringBuffer sql = new StringBuffer();
    			// The table name ends without a space, which works because every WHERE fragment
    			// appended starts with one.
    			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DIMENSION_ITEM");
    			int size = ids.size();
    			for(int i=0;i<size;i++){
    			    if(i==0){
    			        sql.append(" WHERE ID=? ");
    			    }else{
    			        sql.append(" OR ID=? ");
    			    }
    			}
    			
    			if(log.isDebugEnabled()){
                    log.debug(sql.toString());
                }
    			stmt = conn.prepareStatement(sql.toString());
    			int j=0;
    			for(Iterator it = ids.iterator();it.hasNext();){
    			    j++;
    			    stmt.setString(j,it.next().toString());
    			}
    			
    			stmt.executeUpdate();
    		} catch (SQLException e) {
    			log.fatal("Unable to delete dimension item by ids#"+(ids!=null?ids.toString():"null"),e);
    			throw new MFFoundationException("Unable to delete dimension item by ids#"+(ids!=null?ids.toString():"null"));
    		} finally {
    			try {
    				if (stmt != null)
    				    stmt.close();				
    			} catch (Exception e) {
    			}
    		}
        }
    }

    /**
     * Loads one dimension with its full item tree; null when no row matches.
     */
    @Override
    public Dimension getDimensionById(String id, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled()){
            log.debug("get dimenstion by id#"+id);
        }
        PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, NAME, IS_RESTRAIN_CONDITION, DIAGRAM_ID, CREATED_DATE FROM "+this.getSchema()+"WF_STATS_DIMENSION ");
			sql.append(" WHERE ID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()){
			    log.debug(sql.toString());
			}
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();
			
			Dimension dimension = null;
			while (rs.next()) {
			    dimension = new Dimension();
			    String dimensionId = rs.getString(1);
			    String name = rs.getString(2);
			    int isRestrain = rs.getInt(3);
			    String diagramId = rs.getString(4);
			    Timestamp createdDate = rs.getTimestamp(5);
			    
			    
			    // The id set is the argument; the item lookup uses the row's ID, equal by the
			    // WHERE clause.
			    dimension.setId(id);
			    dimension.setName(name);
			    dimension.setIsRestrainCondition(isRestrain==1);
			    
				List items = getDimensionItemsOfDimension(dimensionId,conn);
				LinkedHashSet itemsSet = new LinkedHashSet();
				itemsSet.addAll(items);
				dimension.setItems(itemsSet);
				
				dimension.setDiagramId(diagramId);
				dimension.setCreatedDate(new Date(createdDate.getTime()));
			}
			return dimension;
		} catch (SQLException e) {
			log.fatal("Unable to get dimenstion by id#"+id,e);
			throw new MFFoundationException("Unable to get dimenstion by id#"+id);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();				
			} catch (Exception e) {
			}
		}
    }




	/**
	 * create Dimension
	 */
	public void createDimension(Dimension dimension, Connection conn) throws MFFoundationException {
		// Writes only the dimension row; items are created one by one with createDimensionItem.
		// CREATED_DATE must be non-null, and it places the dimension in getDimensionsOfDiagram's
		// order.
		if (log.isDebugEnabled()) {
			log.debug("create new dimenstion been called");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO ").append(this.getSchema())
					.append("WF_STATS_DIMENSION(ID, NAME, IS_RESTRAIN_CONDITION, DIAGRAM_ID, CREATED_DATE)  ");
			sql.append(" VALUES(?,?,?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, dimension.getId());
			stmt.setString(2, dimension.getName());
			stmt.setInt(3, dimension.getIsRestrainCondition() ? 1 : 0);
			stmt.setString(4, dimension.getDiagramId());
			stmt.setTimestamp(5, new Timestamp(dimension.getCreatedDate().getTime()));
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
	 * update dimension
	 */
	public void updateDimension(Dimension dimension, Connection conn) throws MFFoundationException {
		// Only NAME and IS_RESTRAIN_CONDITION change; the diagram link and creation date stay.
		if (log.isDebugEnabled()) {
			log.debug("create new dimenstion been called");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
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
		// Deletes dimensions after the whole chain below them: items, and through
		// deleteDimensionItem their sub-items, sub-item links and linked expressions.
		if (log.isDebugEnabled()) {
			log.debug("delete dimenstion by ids#" + (ids != null ? ids.toString() : "null"));
		}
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

				// One placeholder per dimension id; for [d1, d2] the clause is ' WHERE ID=?  OR
				// ID=? '.
				int size = ids.size();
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
		// Loads one measure by id, with the indicator id taken from the row; null when none
		// matches.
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
				// As in getMeasuresOfIndicator, a NULL CREATED_DATE throws NullPointerException
				// here.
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
		// INSERT with nine placeholders in column order; the created date must be non-null since
		// its getTime() is called.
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
		// Rewrites every column except ID, including INDICATOR_ID and CREATED_DATE, so this can
		// also reassign the measure to another indicator.
		if (log.isDebugEnabled()) {
			log.debug("update measure been called");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE ").append(this.getSchema())
					.append("WF_STATS_MEASURE SET INDICATOR_ID=?, VARIABLE_ENGLISH_NAME=?, COMPUTE_WAY=?, RESULT_COMPUTE_FORMULA=?,");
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
		// Unlike the other batch deletes, there is no guard on the list. An empty list leaves the
		// text ending in 'WHERE ', which the database rejects, so the call fails with
		// MFFoundationException and no row is deleted; a null list throws NullPointerException.
		if (log.isDebugEnabled()) {
			log.debug("update measure been called");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM ").append(this.getSchema()).append("WF_STATS_MEASURE WHERE ");

			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					sql.append(" OR ");
				}
				// Builds ' ID=? ' per id with ' OR ' between. For three ids: ' WHERE  ID=?  OR
				// ID=?  OR  ID=? '.
				sql.append(" ID=? ");
			}

			stmt = conn.prepareStatement(sql.toString());

			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			int i = 0;

			for (Iterator iter = ids.iterator(); iter.hasNext();) {
				// Elements are cast to String rather than converted with toString, so a list
				// holding other types throws ClassCastException.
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
		// Reads the first column of the first row, as returned by a COUNT query. The result set
		// must have at least one row; when it has none, next() returns false and getInt throws
		// SQLException. The caller keeps ownership of the result set, which is not closed here.
		rsSize.next();
		return rsSize.getInt(1);
	}

	/**
	 * Removes the link between one expression and one indicator; the expression row itself stays
	 * in WF_STATS_EXPRESSION and needs deleteExpression to go.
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
			// Closed in the try and again in finally; JDBC allows close on an already closed
			// statement, where it does nothing.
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
	 * Removes only the link between one expression and one sub-item; the expression row remains.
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
		// Adds a link from a sub-item to an expression. Its CREATED_DATE, from getCreateDate(), is
		// the sort key of getExpressionsOfDimensionSubItem and must be non-null.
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
			stmt.setString(1, submitToExpression.getSubitemId());
			stmt.setString(2, submitToExpression.getExpressionId());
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
	 * Writes the same link row as createStaticCondition, but wraps any failure, including a null
	 * create date, in MFFoundationException.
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
	 * COUNT(*) always yields one row, so the loop runs once; true when the count is above 0. The
	 * return inside try still runs the finally block, which closes statement and result set.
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
	 * Runs caller-built query text as is, with no parameters bound, and returns every row as an
	 * Object[] sized to the column count. The whole result is held in memory; a query with no rows
	 * gives an empty list.
	 */
	public List executeSQL(String sql, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			this.log.info("StatisticsStore.executeSQL(String sql)开始执行。 sql=" + sql);
			
			stmt = conn.prepareStatement(sql);

			rs = stmt.executeQuery();
			ResultSetMetaData rsData = rs.getMetaData();
			// The column count is read once from the metadata; for a query selecting NAME and
			// COUNT(*), each element is a two-slot array holding the name and the count.
			int count = rsData.getColumnCount();
			List result = new ArrayList();
			while (rs.next()) {
				Object[] objs = new Object[count];
				// JDBC columns are 1-based, hence i + 1, while the array slot is i. Values come
				// from getObject, so their Java types are whatever the driver maps the column
				// types to.
				for (int i = 0; i < count; i++) {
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
	 * 判断统计指标下的变量别名是否已经存在,要求同一个统计指标下变量别名不重复
	 * @param indicatorId 统计指标ID
	 * @param varId 需要排除的变量ID，可为空
	 * @param englishName  需要判断的变量别名
	 * @param conn 数据库连接
	 * @return boolean 已经存在返回true,否则返回false
	 */
	@Override
    public boolean isVariableEnglishExist(String indicatorId,String varId,String englishName, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isVariableEnglishExist(modelId,varId,englishName)开始执行。indicatorId="+indicatorId+" varId="+varId+" englishName="+englishName);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_VARIABLE WHERE ENGLISH_NAME=? AND INDICATOR_ID=? ");
			if(varId != null && varId.trim().length()>0) {//如果非空，则表示为修改某个变量的别名，此时需要过滤掉该变量的重复检测
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			
			// Binding follows the text: name at 1, indicator at 2, and the excluded id at 3 only
			// when the same blank test appended ' AND ID<>?'; the two tests must stay identical or
			// the placeholder count and bindings diverge.
			stmt.setString(1, englishName);
			stmt.setString(2, indicatorId);
			if(varId != null && varId.trim().length()>0) {//如果非空，则表示为修改某个变量的别名，此时需要过滤掉该变量的重复检测
				stmt.setString(3, varId);
			}
			rs = stmt.executeQuery();
			
			int i = 0;
			while (rs.next()) {
				i =  rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getModelByEnglishName(varId,englishName)调用出现异常。modelId="+indicatorId+" varId="+varId+" englishName="+englishName+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 判断统计图表的别名是否已经存在
	 * @param diagramId 需要排除的统计图表ID，可为空
	 * @param alias  需要判断的别名
	 * @param conn 数据库连接
	 * @return boolean 已经存在返回true,否则返回false
	 */
	@Override
    public boolean isStatisticsDiagramAliasExist(String diagramId,String alias, Connection conn) throws MFFoundationException {
		// Alias uniqueness is checked across all diagrams, not per catalog or indicator. A
		// non-blank diagramId excludes that diagram, so an edit that keeps its alias is not a
		// clash.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isVariableEnglishExist(modelId,alias)开始执行。diagramId="+diagramId+" alias="+alias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ALIAS=? ");
			if(diagramId != null && diagramId.trim().length()>0) {//如果非空，则表示为修改某个统计图表的别名，此时需要过滤掉该图表的重复检测
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			
			// The alias is parameter 1 and the excluded id parameter 2, present only when the
			// clause above was appended.
			stmt.setString(1, alias);
			if(diagramId != null && diagramId.trim().length()>0) {//如果非空，则表示为修改某个统计图表的别名，此时需要过滤掉该图表的重复检测
				stmt.setString(2, diagramId);
			}
			rs = stmt.executeQuery();
			
			int i = 0;
			while (rs.next()) {
				i =  rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.isVariableEnglishExist(diagramId,alias)调用出现异常。diagramId="+diagramId+" alias="+alias+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 根据别名获取统计图表。
	 * @param englishName 统计图表别名
	 * @param conn 数据库连接
	 * @return StatisticsDiagram 查找得到的统计图表，如果不存在则为null。
	 */
	@Override
    public StatisticsDiagram getDiagramByEnglishName(String englishName, Connection conn) throws MFFoundationException {
		// Reads only the diagram's own columns, without dimensions, indicator, CATALOG_ID or
		// INDICATOR_ID; getStatisticsDiagram is the deep loader.
		StatisticsDiagram result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getModelByEnglishName(englishName)开始执行。englishName="+englishName);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,ISREFRESH,DURATION_TIME FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ALIAS=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, englishName);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			List models = new ArrayList();
			StatisticsDiagram model = null;
			while (rs.next()) {
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				int isPublished = rs.getInt(5);
				int isRefresh = rs.getInt(6);
				int durationTime = rs.getInt(7);
				
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				
				model.setIsRefresh(isRefresh);
				model.setDurationTime(durationTime);
				
				models.add(model);
			}
			// Only the first row is returned; with duplicate aliases, which row comes first is not
			// fixed since there is no ORDER BY.
			if(models!=null && !models.isEmpty()) {
				result = (StatisticsDiagram)models.get(0);
			}
			log.info("StatisticsStore.getModelByEnglishName(englishName)结束执行。");
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getModelByEnglishName(englishName)调用出现异常。englishName="+englishName+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 新建统计图表
	 * @param diagram
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException {
		// Inserts the diagram row only; dimensions are created separately with createDimension.
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics Model been called "+"name="+diagram.getName()+" englishName="+diagram.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DIAGRAM(ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED, CATALOG_ID, INDICATOR_ID, LAST_MODIFIED_DATE,ISREFRESH,DURATION_TIME)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			// The running counter i numbers the ten placeholders in column order; ISPUBLISHED at 5
			// is bound as 0 whatever the object holds, and publishStatisticsDiagram changes it
			// later.
			int i = 0;
			stmt.setString(++i, diagram.getId());
			stmt.setString(++i, diagram.getAlias());
			stmt.setString(++i, diagram.getName());
			stmt.setString(++i, diagram.getDescription());
			stmt.setInt(++i, 0);//新添加的图表默认为未发布状态		
			stmt.setString(++i, diagram.getCatalogId());		
			stmt.setString(++i, diagram.getIndicatorId());
			// LAST_MODIFIED_DATE is stamped from the system clock, not taken from the diagram
			// object.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			// getIsRefresh and getDurationTime are written as ints; getStatisticsDiagram reads
			// them back into the same properties, with NULL becoming 0.
			stmt.setInt(++i, diagram.getIsRefresh());
			stmt.setInt(++i, diagram.getDurationTime());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics Model error,"+"name="+diagram.getName()+" englishName="+diagram.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}

	/**
	 * 新建统计仪表
	 * @param model
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsDashboard(StatisticsDashboard model, Connection conn) throws MFFoundationException {
		// Inserts the dashboard row only; its timer and notify targets are written separately with
		// createDashboardTimer and createDashboardNotifyTarget.
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics dashbord been called "+"name="+model.getName()+" englishName="+model.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DASHBOARD(ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			// Nineteen placeholders, bound in column order by the running counter i; ISPUBLISHED
			// at 5 is always 0 for a new dashboard.
			int i = 0;
			stmt.setString(++i, model.getId());
			stmt.setString(++i, model.getAlias());
			stmt.setString(++i, model.getName());
			stmt.setString(++i, model.getDescription());
			stmt.setInt(++i, 0);//新添加的仪表默认为未发布状态		
			
			// The type, value type and total value type are stored as ints via getValue(), so all
			// three must be non-null; readers map them back with valueToType.
			stmt.setInt(++i, model.getType().getValue());			
			stmt.setInt(++i, model.getValueType().getValue());
			stmt.setString(++i, model.getValueValue());
			stmt.setInt(++i, model.getTotalValueType().getValue());			
			stmt.setString(++i, model.getTotalValue());
			
			stmt.setString(++i, model.getPermitMinValue());			
			stmt.setString(++i, model.getPermitMaxValue());
			stmt.setString(++i, model.getAlertMinValue());
			stmt.setString(++i, model.getAlertMaxValue());
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, model.getCatalogId());
			stmt.setString(++i, model.getDisplayType());
			stmt.setInt(++i, model.getLargePart());
			stmt.setInt(++i, model.getSmallPart());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics dashbord error,"+"name="+model.getName()+" englishName="+model.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}
	
	/**
	 * 新建统计指标
	 * @param indicator
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void createStatisticsIndicator(StatisticsIndicator indicator, Connection conn) throws MFFoundationException {
		// Inserts only the indicator row, with LAST_MODIFIED_DATE from the clock; variables,
		// measures, static and dynamic conditions are added through their own create methods.
		PreparedStatement stmt = null;
		
		try {
			log.info("create Statistics indicator been called "+"name="+indicator.getName()+" englishName="+indicator.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_INDICATOR(ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE,CATALOG_ID,TABLE_ID)");
			sql.append(" VALUES(?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			
			int i = 0;
			stmt.setString(++i, indicator.getId());
			stmt.setString(++i, indicator.getAlias());
			stmt.setString(++i, indicator.getName());
			stmt.setString(++i, indicator.getDescription());
			
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, indicator.getCatalogId());
			stmt.setString(++i, indicator.getTableId());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error(" create Statistics Indicator error,"+"name="+indicator.getName()+" englishName="+indicator.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}
	
	/**
	 * 根据ID获取统计图表。
	 * @param diagramId
	 * @param conn 数据库连接
	 * @return StatisticsDiagram 查找得到的统计图表，如果不存在则为null。
	 */
	@Override
    public StatisticsDiagram getStatisticsDiagramById(String diagramId, Connection conn) throws MFFoundationException {
		// Shallow read: no dimensions or indicator object, and ISREFRESH and DURATION_TIME are not
		// selected, so those properties keep their defaults. getStatisticsDiagram returns the same
		// row fully loaded.
		StatisticsDiagram result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getStatisticsDiagramById(diagramId)开始执行。diagramId="+diagramId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,CATALOG_ID,INDICATOR_ID FROM "+this.getSchema()+"WF_STATS_DIAGRAM WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, diagramId);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			List models = new ArrayList();
			StatisticsDiagram model = null;
			while (rs.next()) {
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				int isPublished = rs.getInt(5);
				String catalogId = rs.getString(6);
				String indicatorId = rs.getString(7);
				
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				model.setIsPublished(isPublished);
				model.setCatalogId(catalogId);
				model.setIndicatorId(indicatorId);
				
				models.add(model);
			}
			if(models!=null && !models.isEmpty()) {
				result = (StatisticsDiagram)models.get(0);
			}
			log.info("StatisticsStore.getStatisticsDiagramById(diagramId)结束执行。");
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.getStatisticsDiagramById(diagramId)调用出现异常。diagramId="+diagramId+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try{
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 根据统计指标id获取统计指标。
	 * @param indicatorId
	 * @param conn 数据库连接
	 * @return 查找得到的统计指标，如果不存在则为null。
	 */
	@Override
    public StatisticsIndicator getStatisticsIndicatorById(String indicatorId, Connection conn) throws MFFoundationException {
		// Shallow read of the indicator's own columns, without the measures, variables, conditions
		// and table that getStatisticsIndicator adds.
		StatisticsIndicator result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("get Statistics Indicator ById(indicatorId)开始执行。indicatorId="+indicatorId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION,CATALOG_ID,TABLE_ID FROM "+this.getSchema()+"WF_STATS_INDICATOR WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.setString(1, indicatorId);
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			rs = stmt.executeQuery();
			
			StatisticsIndicator model = null;
			while (rs.next()) {
				model = new StatisticsIndicator();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				String catalogId = rs.getString(5);
				String tableId = rs.getString(6);
				model.setId(id);
				model.setAlias(alias);
				model.setName(name);
				model.setDescription(desc);
				
				model.setCatalogId(catalogId);
				model.setTableId(tableId);
			}
			// model is still null when no row matched, so the method returns null for an unknown
			// id.
			result = model;
			
			return result;
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("get Statistics Indicator ById(indicatorId) error,"+"indicatorId="+indicatorId+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {try{
			if(stmt!=null) stmt.close();
			if(rs!=null) rs.close();
		}catch(Exception e){
			
		}}
	}
	
	/**
	 * 更新统计图表
	 * @param diagram
	 * @param conn 数据库连接
	 * @throws MFFoundationException
	 */
	@Override
    public void updateStatisticsDiagram(StatisticsDiagram diagram, Connection conn) throws MFFoundationException {
		// ISPUBLISHED and CATALOG_ID are not touched; publishing goes through
		// publishStatisticsDiagram. LAST_MODIFIED_DATE is set from the clock.
		PreparedStatement stmt = null;
		
		try {
			log.info("StatisticsStore.updateStatisticsModel(model)开始执行。name="+diagram.getName()+" englishName="+diagram.getAlias());
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DIAGRAM SET NAME=?,ALIAS=?,DESCRIPTION=?,INDICATOR_ID=?,LAST_MODIFIED_DATE=?,ISREFRESH=?,DURATION_TIME=?");
			sql.append(" WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			
			int i = 0;
			stmt.setString(++i, diagram.getName());
			stmt.setString(++i, diagram.getAlias());			
			stmt.setString(++i, diagram.getDescription());
			stmt.setString(++i, diagram.getIndicatorId());
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(++i, curTime);
			stmt.setInt(++i, diagram.getIsRefresh());
			stmt.setInt(++i, diagram.getDurationTime());
			
			stmt.setString(++i, diagram.getId());
			
			if (log.isDebugEnabled())
				log.debug(sql.toString());
			stmt.executeUpdate();
			log.info("StatisticsStore.updateStatisticsModel(model)结束执行。");
		} catch (Exception e) {
			if(log.isDebugEnabled())e.printStackTrace();
			log.error("StatisticsStore.updateStatisticsModel(model)调用出现异常。name="+diagram.getName()+" englishName="+diagram.getAlias());
			throw new MFFoundationException(e);
		} finally{
			try{
				if(stmt!=null) stmt.close();
			} catch(Exception e){}
		}
	}



    /**
     * Unlike updateStatisticsDiagram, this rewrites ISPUBLISHED from the model too, so the model
     * must carry the current flag or the publish state changes. CATALOG_ID stays as stored.
     */
    public void updateStatisticsDashboard(StatisticsDashboard model, Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        try {
            log.info("update Statistics Dashbord, name=" + model.getName() + " englishName=" + model.getAlias());
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + getSchema() + "WF_STATS_DASHBOARD SET NAME=?,ALIAS=?,DESCRIPTION=?,");
            sql.append("ISPUBLISHED=?,TYPE=?,VALUE_TYPE=?,VALUE_VALUE=?,TOTAL_VALUE_TYPE=?,TOTAL_VALUE=?,");
            sql.append("PERMIT_MIN_VALUE=?,PERMIT_MAX_VALUE=?,ALERT_MIN_VALUE=?,ALERT_MAX_VALUE=?,LAST_MODIFIED_DATE=?,DISPLAY_TYPE=?,LARGE_PART=?,SMALL_PART=? ");
            sql.append(" WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            int i=0;
            stmt.setString(++i, model.getName());
            stmt.setString(++i, model.getAlias());
            stmt.setString(++i, model.getDescription());
            stmt.setInt(++i, model.getIsPublished());
            // As on insert, the three type properties must be non-null because their getValue() is
            // written.
            stmt.setInt(++i, model.getType().getValue());
            stmt.setInt(++i, model.getValueType().getValue());
            stmt.setString(++i, model.getValueValue());
            stmt.setInt(++i, model.getTotalValueType().getValue());
            stmt.setString(++i, model.getTotalValue());
            stmt.setString(++i, model.getPermitMinValue());
            stmt.setString(++i, model.getPermitMaxValue());
            stmt.setString(++i, model.getAlertMinValue());
            stmt.setString(++i, model.getAlertMaxValue());
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(++i, curTime);
            stmt.setString(++i, model.getDisplayType());
            stmt.setInt(++i, model.getLargePart());
            stmt.setInt(++i, model.getSmallPart());
            stmt.setString(++i, model.getId());
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            stmt.executeUpdate();
            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("update Statistics Dashbord,name=" + model.getName() + " englishName=" + model.getAlias());
            throw new MFFoundationException(e);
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
     * CATALOG_ID is left alone; TABLE_ID may be changed, and getStatisticsIndicator then loads the
     * new table.
     */
    public void updateStatisticsIndicator(StatisticsIndicator indicator,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        try {
            log.info("update Statistics Indicator,name=" + indicator.getName() + " englishName=" + indicator.getAlias());
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + getSchema() + "WF_STATS_INDICATOR SET NAME=?,ALIAS=?,DESCRIPTION=?,LAST_MODIFIED_DATE=?,TABLE_ID=?");
            sql.append(" WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            int i=0;
            stmt.setString(++i, indicator.getName());
            stmt.setString(++i, indicator.getAlias());
            stmt.setString(++i, indicator.getDescription());
            Timestamp curTime =  new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(++i, curTime);
            stmt.setString(++i, indicator.getTableId());
            stmt.setString(++i, indicator.getId());
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            stmt.executeUpdate();
            log.info("update Statistics Indicator");
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("update Statistics Indicator, name=" + indicator.getName() + " englishName=" + indicator.getAlias());
            throw new MFFoundationException(e);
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
     * Stores the given flag as is, with no range check; the create methods store 0 for a new,
     * unpublished diagram.
     */
    public void publishStatisticsDiagram(String diagramId, int isPublished,Connection conn) throws MFFoundationException {
        PreparedStatement stmt =  null;
        try {
            log.info("StatisticsStore.publishStatisticsModel(modelId,isPublished)开始执行。diagramId=" + diagramId + " isPublished=" + isPublished);
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE " + this.getSchema() + "WF_STATS_DIAGRAM SET ISPUBLISHED=?");
            sql.append(" WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            int i=0;
            stmt.setInt(++i, isPublished);
            stmt.setString(++i, diagramId);
            
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            stmt.executeUpdate();
            log.info("StatisticsStore.publishStatisticsModel(modelId,isPublished)结束执行。");
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.publishStatisticsModel(modelId,isPublished)调用出现异常。modelId=" + diagramId + " isPublished=" + isPublished);
            throw new MFFoundationException(e);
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
     * Deletes diagrams after their dimensions and everything under them. The indicator named by
     * INDICATOR_ID is not deleted; deleteStatisticsIndicator removes indicators on their own.
     */
    public void deleteStatisticsDiagram(List diagramIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.deleteStatisticsModel(diagramIds)开始执行。modelIds=" + 
                    (diagramIds != null ? diagramIds.toString() : "null"));
            // Null or empty ids only log and return.
            if (diagramIds != null && diagramIds.size() > 0) {
                // Dimension ids are collected across all the given diagrams in one query, then
                // deleteDimension cascades to items, sub-items, links and expressions.
                List dimensionIds = getDimensionIdsOfDiagram(diagramIds,conn);
                if (dimensionIds != null && dimensionIds.size() > 0) {
                    deleteDimension(dimensionIds,conn);
                }
                
                StringBuffer sql = new StringBuffer();
                sql.append(" DELETE FROM " + getSchema() + "WF_STATS_DIAGRAM ");
                int size = diagramIds.size();
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        sql.append(" WHERE ID=? ");
                    } else {
                        sql.append(" OR ID=? ");
                    }
                }
                
                stmt = conn.prepareStatement(sql.toString());
                Iterator it = diagramIds.iterator();
                int index = 0;
                while (it.hasNext()) {
                    stmt.setString(++index, it.next().toString());
                }
                stmt.executeUpdate();
            }
            log.info("StatisticsStore.deleteStatisticsModel(modelIds)结束执行。");
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.deleteStatisticsModel(modelIds)调用出现异常。modelIds=" + 
                    (diagramIds != null ? diagramIds.toString() : "null"));
            throw new MFFoundationException(e);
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
    }
        
    /**
     * Deletes dashboard rows only; timers and notify targets are removed by
     * deleteTimerByDashboardId, which finds them by DASHBOARD_ID and so works whether it runs
     * before or after this.
     */
    public void deleteStatisticsDashboard(List dashboardIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.deleteStatisticsDashboard(dashboardIds)开始执行。dashboardIds=" + 
                    (dashboardIds != null ? dashboardIds.toString() : "null"));
            if (dashboardIds == null || dashboardIds.size() < 1) {
                return;
            }
            
            StringBuffer sql = new StringBuffer();
            sql.append(" DELETE FROM " + getSchema() + "WF_STATS_DASHBOARD ");
            int size = dashboardIds.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    sql.append(" WHERE ID=? ");
                } else {
                    sql.append(" OR ID=? ");
                }
            }
            
            stmt = conn.prepareStatement(sql.toString());
            
            Iterator it = dashboardIds.iterator();
            int index =0;
            while (it.hasNext()) {
                stmt.setString(++index, it.next().toString());
            }
            stmt.executeUpdate();
            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("delete Statistics Dashboard error,dashboardIds="
                    + (dashboardIds != null ? dashboardIds.toString() : "null"));
            throw new MFFoundationException(e);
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
    }
        
    /**
     * Deletes indicators after everything hanging off them. Diagrams or dashboards that refer to
     * the indicator are not updated, and the statistics table named by TABLE_ID stays.
     */
    public void deleteStatisticsIndicator(List indicatorIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("delete Statistics Indicator been called,indicatorIds=" + (indicatorIds != null ? indicatorIds.toString() : "null"));
            if (indicatorIds == null || indicatorIds.size() < 1) {
                return;
            }
            
            // Dynamic conditions go first, removing every link to the indicator's variables before
            // those variables are deleted.
            deleteDynamicConditionOfIndicator(indicatorIds,conn);
            
            // Static conditions go through deleteStaticConditionOfIndicator, which reads the
            // expression ids before deleting the link rows that lead to them, then deletes the
            // expressions.
            deleteStaticConditionOfIndicator(indicatorIds,conn);
            
            // Measures are deleted by INDICATOR_ID; their references to variable names go with
            // them.
            deleteMeasureOfIndicator(indicatorIds,conn);
            
            // Variables go by INDICATOR_ID without deleteVariable's reference clearing, since the
            // expressions and measures that could refer to them were removed just above.
            deleteVariableOfIndicator(indicatorIds,conn);
            
            StringBuffer sql = new StringBuffer();
            sql.append(" DELETE FROM " + getSchema() + "WF_STATS_INDICATOR ");
            int size = indicatorIds.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    sql.append(" WHERE ID=? ");
                } else {
                    sql.append(" OR ID=? ");
                }
            }
            
            stmt = conn.prepareStatement(sql.toString());
            Iterator it = indicatorIds.iterator();
            int index =0;
            while (it.hasNext()) {
                stmt.setString(++index, it.next().toString());
            }
            stmt.executeUpdate();
            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("delete Statistics indicatorIds,indicatorIds="
                    + (indicatorIds != null ? indicatorIds.toString() : "null"));
            throw new MFFoundationException(e);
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
    }
    
     
    /**
     * Same reading as getExpressionsOfIndicator but through WF_STATS_SUBITEM_EXPRESSIONS; an
     * expression not linked to the sub-item is not returned, and the order is the link rows'
     * creation order.
     */
    public List getExpressionsOfDimensionSubItem(String subItemId,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.getExpressionsOfDimensionSubItem(subItemId)开始执行。subItemId=" + subItemId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT A.ID, A.LOGIC_SYMBOL, A.LEFT_PARENTHESIS, A.VARIABLE_ENGLISH_NAME, A.OPERATOR, A.VALUE,");
            sql.append("  A.RIGHT_PARENTHESIS,A.VALUE_TYPE FROM " + getSchema() + "WF_STATS_EXPRESSION A, " + getSchema() + "WF_STATS_SUBITEM_EXPRESSIONS B WHERE A.ID=B.EXPRESSION_ID ");
            sql.append(" AND B.DIMENSION_SUBITEM_ID = ? ORDER BY B.CREATED_DATE ASC ");
            stmt = conn.prepareStatement(sql.toString());
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            stmt.setString(1, subItemId);
            rs = stmt.executeQuery();
            
            List expressions = new ArrayList();
            Expression expression = null;
            while (rs.next()) {
                expression = new Expression();
                String id = rs.getString(1);
                int logicSymbol = rs.getInt(2);
                int leftParent = rs.getInt(3);
                String engName = rs.getString(4);
                int operator = rs.getInt(5);
                String value = rs.getString(6);
                int rightParent =rs.getInt(7);
                int valueType = rs.getInt(8);
                expression.setId(id);
                expression.setLogicSymbol(logicSymbol);
                expression.setLeftParenthesis(leftParent);
                expression.setOperator(operator);
                expression.setVariableEnglishName(engName);
                expression.setValue(value);
                expression.setRightParenthesis(rightParent);
                expression.setValueType(valueType);
                expressions.add(expression);
            }
            log.info("StatisticsStore.getExpressionsOfDimensionSubItem(subItemId)结束执行。");
            return expressions;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getExpressionsOfDimensionSubItem(subItemId)调用出现异常。subItemId=" + 
                    subItemId);
            throw new MFFoundationException(e);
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
    }     
    
    /**
     * Returns the expression ids linked to any of the given sub-items, or null for a null or empty
     * list. An expression linked to two of the sub-items appears twice.
     */
    private List getExpressionIdsOfDimensionSubItem(List subItemIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.getExpressionIdsOfDimensionSubItem(subItemIds)开始执行。subItemIds #" + 
                    (subItemIds != null ? subItemIds.toString() : "null"));
            if (subItemIds != null && subItemIds.size() > 0) {
                StringBuffer sql = new StringBuffer();
                sql.append(" SELECT EXPRESSION_ID FROM " + getSchema() + "WF_STATS_SUBITEM_EXPRESSIONS ");
                int size = subItemIds.size();
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        sql.append(" WHERE DIMENSION_SUBITEM_ID=? ");
                    } else {
                        sql.append(" OR DIMENSION_SUBITEM_ID=? ");
                    }
                }
                stmt = conn.prepareStatement(sql.toString());
                if (log.isDebugEnabled()) {
                    log.debug(sql.toString());
                }
                Iterator it = subItemIds.iterator();
                int index = 0;
                while (it.hasNext()) {
                    stmt.setString(++index, it.next().toString());
                }
                rs = stmt.executeQuery();
                
                List expressionIds = new ArrayList();
                while (rs.next()) {
                    String id = rs.getString(1);
                    expressionIds.add(id);
                }
                return expressionIds;
            }
            log.info("StatisticsStore.getExpressionIdsOfDimensionSubItem(subItemIds)结束执行。");
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getExpressionIdsOfDimensionSubItem(subItemIds)调用出现异常。subItemId &" + 
                    (subItemIds != null ? subItemIds.toString() : "null"));
            throw new MFFoundationException(e);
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
        // Reached only when the list is null or empty; a non-empty list returns from inside the
        // try.
        return null;
    }
    
    /**
     * 根据itemId找到对应的subItemIds
     */
    private List getDimensionSubItemIdsOfItem(List itemIds,Connection conn) throws MFFoundationException {
        // Returns the sub-item ids of any of the given items, or null for a null or empty list;
        // items without sub-items yield an empty list.
        if (log.isDebugEnabled()) {
            log.debug("get dimension sub itemIds of items #" + (itemIds != null ? itemIds.toString() : "null"));
        }
        if (itemIds == null || itemIds.size() < 1) {
            return null;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ID FROM " + getSchema() + "WF_STATS_DIMENSION_SUBITEM ");
            int size = itemIds.size();
            for (int i = 0 ; i < size; i++) {
                if (i == 0) {
                    sql.append(" WHERE DIMENSION_ITEM_ID=? ");
                } else {
                    sql.append(" OR DIMENSION_ITEM_ID=? ");
                }
            }
            
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            
            stmt = conn.prepareStatement(sql.toString());
            
            Iterator it = itemIds.iterator();
            int index =0;
            while (it.hasNext()) {
                stmt.setString(++index, it.next().toString());
            }
            
            rs = stmt.executeQuery();
            List subItemIds = new ArrayList();
            while (rs.next()) {
                subItemIds.add(rs.getString(1));
            }
            return subItemIds;
        } catch (SQLException e) {
            // log exception
            log.fatal("Unable to get dimension sub itemIds of items #" + (itemIds != null ? itemIds.toString() : "null"), e);
            throw new MFFoundationException("Unable to get dimension sub itemIds of items #" + (itemIds != null ? itemIds.toString() : "null"));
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
     * Returns the item ids of any of the given dimensions, or null for a null or empty list.
     */
    private List getDimensionItemIdsOfDimension(List dimensionIds,Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get dimension itemIds of dimensionIds #" + (dimensionIds != null ? dimensionIds.toString() : "null"));
        }
        if (dimensionIds != null && dimensionIds.size() > 0) {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            
            try {
                StringBuffer sql = new StringBuffer();
                sql.append(" SELECT ID FROM " + getSchema() + "WF_STATS_DIMENSION_ITEM ");
                int size = dimensionIds.size();
                for (int i = 0; i < size; i++) {
                    if (i == 0) {
                        sql.append(" WHERE DIMENSION_ID=? ");
                    } else {
                        sql.append(" OR DIMENSION_ID=? ");
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug(sql.toString());
                }
                stmt = conn.prepareStatement(sql.toString());
                Iterator it = dimensionIds.iterator();
                int index = 0;
                while (it.hasNext()) {
                    stmt.setString(++index, it.next().toString());
                }
                
                rs = stmt.executeQuery();
                List itemIds = new ArrayList();
                while (rs.next()) {
                    itemIds.add(rs.getString(1));
                }
                return itemIds;
                
            } catch (SQLException e) {
                // log exception
                log.fatal("Unable to get dimension itemIds of dimensionIds #" + (dimensionIds != null ? dimensionIds.toString() : "null"), e);
                throw new MFFoundationException("Unable to get dimension itemIds of dimensionIds #" + (dimensionIds != null ? dimensionIds.toString() : "null"));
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
        
        return null;
    }
    

	/**
	 * Returns the dimension ids of any of the given diagrams, or null for a null or empty list.
	 */
	private List getDimensionIdsOfDiagram(List diagramIds,
			Connection conn) throws MFFoundationException {    
		if(log.isDebugEnabled()) {
			log.info("StatisticsStore.getDimensionIdsOfModel(modelId)开始执行。modelId="+(diagramIds!=null?diagramIds.toString():"null"));
		}
		if (diagramIds != null && diagramIds.size() > 0) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ID FROM " + getSchema()+ "WF_STATS_DIMENSION ");
				int size = diagramIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE DIAGRAM_ID=? ");
					} else {
						sql.append(" OR DIAGRAM_ID=? ");
					}
				}
				if (log.isDebugEnabled())
					log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = diagramIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				rs = stmt.executeQuery();    
				List dimensionIds = new ArrayList();
				while (rs.next()) {
					dimensionIds.add(rs.getString(1));
				}
				if(log.isDebugEnabled()) {
					log.info("StatisticsStore.getDimensionIdsOfDiagram(diagramId)执行结束。diagramId="+(diagramIds!=null?diagramIds.toString():"null"));
				}
				return dimensionIds;
			} catch (SQLException e) {
				log.fatal("Unable to get dimensionIds of model #" + (diagramIds!=null?diagramIds.toString():"null"),e);
				throw new MFFoundationException("Unable to get dimensionIds of model #" + (diagramIds!=null?diagramIds.toString():"null"));
			} finally {
				try {
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the expression ids linked as static conditions to any of the given indicators, or
	 * null for a null or empty list.
	 */
	private List getExpressionIdsOfIndicator(List indicatorIds,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.getExpressionIdsOfIndicator(indicatorIds)开始执行。indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
			if(indicatorIds!=null&&indicatorIds.size()>0) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT EXPRESSION_ID FROM "
						+ getSchema() + "WF_STATS_STATIC_CONDITIONS ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					}else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				stmt = conn.prepareStatement(sql.toString());
				if (log.isDebugEnabled())
					log.debug(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				rs = stmt.executeQuery();
				List expressionIds = new ArrayList();
				while (rs.next()) {
					expressionIds.add(rs.getString(1));
				}
				return expressionIds;
			} else {
				log.info("StatisticsStore.getExpressionIdsOfModel(modelIds)结束执行。");
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.getExpressionIdsOfModel(modelIds)调用出现异常。modelIds &"+(indicatorIds!=null?indicatorIds.toString():"null"));
			throw new MFFoundationException(e);
		} finally {
			try {
				if(stmt!=null) stmt.close();
				if(rs!=null) rs.close();
			}catch(Exception ignored) {
				
			}
		}
		return null;
	}
	
	
	/**
	 * Deletes every dynamic-condition row of the given indicators; the variables themselves stay.
	 * Null or empty does nothing.
	 */
	public void deleteDynamicConditionOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) 
			log.debug("delete dynamic condition of indicators #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema() + "WF_STATS_DYNAMIC_CONDITION ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled()) log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete dynamic condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete dynamic condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	/**
	 * Reads the linked expression ids first, deletes the link rows, then deletes the expressions;
	 * reading after the link delete would find no ids and leave the expression rows in place.
	 */
	private void deleteStaticConditionOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()) {
			log.debug("delete static condition of models #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		}
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				List expressionIds = getExpressionIdsOfIndicator(indicatorIds,conn);
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema() + "WF_STATS_STATIC_CONDITIONS ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled()) log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
				// An indicator without static conditions gives an empty list, and deleteExpression
				// is skipped.
				if(expressionIds!=null&&expressionIds.size()>0) {
					deleteExpression(expressionIds,conn);
				}
			} catch (SQLException e) {
				log.fatal("Unable to delete static condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete static condition of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	/**
	 * Deletes all measures of the given indicators by INDICATOR_ID; null or empty does nothing.
	 */
	private void deleteMeasureOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("delete measure of indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema()+ "WF_STATS_MEASURE ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled())
					log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete measure of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete measure of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
		
		
	}
	
	
	/**
	 * Deletes all variables of the given indicators by INDICATOR_ID, without the reference
	 * clearing that deleteVariable does.
	 */
	private void deleteVariableOfIndicator(List indicatorIds, Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled())
			log.debug("delete variable of indicatorIds #"+(indicatorIds!=null?indicatorIds.toString():"null"));
		if(indicatorIds!=null&&indicatorIds.size()>0) {
			PreparedStatement stmt = null;
			try {
				StringBuffer sql = new StringBuffer();
				sql.append(" DELETE FROM "+getSchema()+ "WF_STATS_VARIABLE ");
				int size = indicatorIds.size();
				for (int i = 0; i < size; i++) {
					if (i == 0) {
						sql.append(" WHERE INDICATOR_ID=? ");
					} else {
						sql.append(" OR INDICATOR_ID=? ");
					}
				}
				if(log.isDebugEnabled())log.debug(sql.toString());
				stmt = conn.prepareStatement(sql.toString());
				int j = 0;
				for (Iterator iter = indicatorIds.iterator(); iter.hasNext();) {
					j++;
					stmt.setString(j, iter.next().toString());
				}
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.fatal("Unable to delete variable of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"),e);
				throw new MFFoundationException("Unable to delete variable of indicator #" + (indicatorIds!=null?indicatorIds.toString():"null"));
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	

	

	@Override
	public Page getStatisticDashboardsOfPage(String criteria,
			String sortFilter, int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}

	@Override
	public Page getStatisticDiagramsOfPage(String criteria, String sortFilter,
			int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}

	@Override
	public Page getStatisticIndicatorsOfPage(String criteria,
			String sortFilter, int startRow, int rowCount, Connection conn)
			throws MFFoundationException {
		return null;
	}


	/**
	 * Alias uniqueness across all indicators; a non-blank indicatorId excludes that indicator's
	 * own row. The finally block runs on the early return too, closing result set and statement.
	 */
	@Override
	public boolean isStatisticIndicatorAliasExist(String indicatorId,
			String alias, Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isStatisticIndicatorAliasExist(modelId,alias)开始执行。indicatorId=" + indicatorId + " alias="
					+ alias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM " + getSchema() + "WF_STATS_INDICATOR WHERE ALIAS=? ");
			if (indicatorId != null && indicatorId.trim().length() > 0) {
				sql.append(" AND ID<>?");
			}
			if(log.isDebugEnabled()) log.debug(sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, alias);
			if (indicatorId != null && indicatorId.trim().length() > 0) {
				stmt.setString(2, indicatorId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0)
					return true;
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.isStatisticIndicatorAliasExist(diagramId,alias)调用出现异常。indicatorId="+ indicatorId + " alias=" + alias+" "+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Lists indicators with only ID, ALIAS, NAME, DESCRIPTION and LAST_MODIFIED_DATE filled.
	 * filter and sortFilter are SQL fragments appended to the text, not bound parameters.
	 */
	public List getStatisticIndicators(String filter, String sortFilter,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()) {
			log.debug("query statistic indicators of filter #"+filter+" sortFilter is:"+sortFilter);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSize = null;
		PreparedStatement stmtSize = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, LAST_MODIFIED_DATE FROM "+getSchema()+ "WF_STATS_INDICATOR ");
			String whereFilter = null;
			// filter follows ' WHERE ' and sortFilter is appended after a space, so sortFilter
			// must carry its own ORDER BY. Example: filter CATALOG_ID='c1' with sortFilter ORDER
			// BY NAME gives '... WHERE CATALOG_ID='c1' ORDER BY NAME'; with a blank filter the
			// sort fragment follows the table name directly.
			if(filter!=null&&filter.trim().length()!=0) {
				whereFilter = " WHERE "+filter;  
			}
			if(sortFilter!=null&&sortFilter.trim().length()!=0) {
				if(whereFilter!=null&&whereFilter.trim().length()!=0) {
					whereFilter+=" "+sortFilter;
				}else {
					whereFilter = " "+sortFilter;
				}
			}
			if(whereFilter!=null) {
				sql = sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if(log.isDebugEnabled()) log.debug(sql.toString());
			rs = stmt.executeQuery();
			List models = new ArrayList();
			StatisticsIndicator model = null;
			while(rs.next()) {
				model = new StatisticsIndicator();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4); 
				Timestamp lastModifiedDate = rs.getTimestamp(5);
				
				model.setId(id);
				model.setName(name);
				model.setAlias(alias);
				model.setDescription(desc);
				model.setLastModifiedDate(lastModifiedDate);
				
			
				models.add(model);
			}
			return models;
		} catch (SQLException e) {
			log.fatal("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter,e);
			throw new MFFoundationException("Unable to query auditTrails of filter #" + filter+" sortFilter is:"+sortFilter);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
				if(rsSize!=null) rsSize.close();
				if(stmtSize!=null) stmtSize.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Deep read of one dashboard: besides its columns it loads the indicator behind a dynamic
	 * value or total and the dashboard's timer, with notify targets when the timer is in use. Null
	 * when no row matches.
	 */
	public StatisticsDashboard getStatisticsDashboard(String dashboardId,
			Connection conn) throws MFFoundationException {
		StatisticsDashboard dashboard = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			log.info(" get Statistics Dashboard been called, the id#"+dashboardId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART FROM " + getSchema()+ "WF_STATS_DASHBOARD WHERE ID=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dashboardId);
			if(log.isDebugEnabled()) log.debug(sql.toString());
			
			rs = stmt.executeQuery();
			while(rs.next()){
          		// The running index i follows the select list, 1 for ID through 19 for SMALL_PART.
          		int i = 0;
          		dashboard = new StatisticsDashboard();
          		String id = rs.getString(++i);
          		String alias = rs.getString(++i);
          		String name = rs.getString(++i); 
          		String desc = rs.getString(++i); 
          		int isPublished = rs.getInt(++i); 
          		int type = rs.getInt(++i); 
          		int valueType = rs.getInt(++i);
          		String valueValue = rs.getString(++i);
          		int totalValueType = rs.getInt(++i);
          		String totalValue = rs.getString(++i);
          		String permitMinValue = rs.getString(++i);
          		String permitMaxValue = rs.getString(++i);
          		String alertMinValue = rs.getString(++i);
          		String alertMaxValue = rs.getString(++i);
          		Timestamp lastModifiedDate = rs.getTimestamp(++i);
				String catalogId = rs.getString(++i);
				String displayType = rs.getString(++i);
				int largePart = rs.getInt(++i);
				int smallPart = rs.getInt(++i);

				dashboard.setId(id);
				dashboard.setName(name);
				dashboard.setAlias(alias);
				dashboard.setDescription(desc);
				dashboard.setIsPublished(isPublished);
				dashboard.setCatalogId(catalogId);
				dashboard.setDisplayType(displayType);
				dashboard.setLargePart(largePart);
				dashboard.setSmallPart(smallPart);
				dashboard.setType(DashboardType.valueToType(type));
				dashboard.setValueType(ValueType.valueToType(valueType));
				dashboard.setValueValue(valueValue);
				// value type 2: the value refers to an indicator id
				if(valueType == ValueType.DYNAMIC_TYPE){
					StatisticsIndicator indicator = null;
					if(valueValue != null && valueValue.trim().length() > 0){
						indicator = getStatisticsIndicator(valueValue,conn);
					}
					dashboard.setValueIndicator(indicator);
				}
				dashboard.setTotalValueType(ValueType.valueToType(totalValueType));
				dashboard.setTotalValue(totalValue);
				// The total gets the same treatment as the value: a dynamic total names an
				// indicator, loaded the same way.
				if(totalValueType == ValueType.DYNAMIC_TYPE){
					StatisticsIndicator indicator = null;
					if(totalValue != null && totalValue.trim().length() > 0){
						indicator = getStatisticsIndicator(totalValue,conn);
					}
					dashboard.setTotalIndicator(indicator);
				}
				dashboard.setPermitMinValue(permitMinValue);
				dashboard.setPermitMaxValue(permitMaxValue);
				dashboard.setAlertMinValue(alertMinValue);
				dashboard.setAlertMaxValue(alertMaxValue);
				dashboard.setLastModifiedDate(lastModifiedDate);
				// The timer is looked up by the argument id; its notify targets are fetched only
				// when timer.isUsed() is true, so an unused timer comes back without targets.
				DashboardTimer timer = getTimerByDashboardId(dashboardId,conn);
				if(timer!=null&&timer.isUsed()){
					List targets = getNotifyTargetsByTimerId(timer.getTimerId(),conn);
					timer.setNotifyTargets(targets);
				}
				dashboard.setTimer(timer);
			}
		}catch(Exception e){
			if(log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Dashboard been called, the id#"+dashboardId+e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception ignored) {
			}
		}
		return dashboard;
	}




	/**
	 * Shallow counterpart of getStatisticsDashboard: same columns, but no indicators, timer or
	 * targets are loaded.
	 */
	public StatisticsDashboard getStatisticsDashboardById(String dashboardId,Connection conn) throws MFFoundationException{
		StatisticsDashboard dashboard = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(" get Statistics Dashboard been called, the id#" + dashboardId);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION, ISPUBLISHED,");
			sql.append(" TYPE,VALUE_TYPE,VALUE_VALUE,TOTAL_VALUE_TYPE,TOTAL_VALUE,");
			sql.append(" PERMIT_MIN_VALUE,PERMIT_MAX_VALUE,ALERT_MIN_VALUE,ALERT_MAX_VALUE,LAST_MODIFIED_DATE,CATALOG_ID,DISPLAY_TYPE,LARGE_PART,SMALL_PART FROM " + this.getSchema() + "WF_STATS_DASHBOARD WHERE ID=?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dashboardId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				int i = 0;
				dashboard = new StatisticsDashboard();
				i++;String id = rs.getString(i);
				i++;String alias = rs.getString(i);
				i++;String name = rs.getString(i);
				i++;String desc = rs.getString(i);
				i++;int isPublished = rs.getInt(i);
				i++;int type = rs.getInt(i);
				i++;int valueType = rs.getInt(i);
				i++;String valueValue = rs.getString(i);
				i++;int totalValueType = rs.getInt(i);
				i++;String totalValue = rs.getString(i);
				i++;String permitMinValue = rs.getString(i);
				i++;String permitMaxValue = rs.getString(i);
				i++;String alertMinValue = rs.getString(i);
				i++;String alertMaxValue = rs.getString(i);
				i++;Timestamp lastModifiedDate = rs.getTimestamp(i);
				i++;String catalogId = rs.getString(i);
				i++;String displayType = rs.getString(i);
				i++;int largePart = rs.getInt(i);
				i++;int smallPart = rs.getInt(i);
				
				dashboard.setId(id);
				dashboard.setName(name);
				dashboard.setAlias(alias);
				dashboard.setDescription(desc);
				dashboard.setIsPublished(isPublished);
				dashboard.setCatalogId(catalogId);
				dashboard.setDisplayType(displayType);
				dashboard.setLargePart(largePart);
				dashboard.setSmallPart(smallPart);
				
				dashboard.setType(DashboardType.valueToType(type));
				dashboard.setValueType(ValueType.valueToType(valueType));
				dashboard.setValueValue(valueValue);
				
				dashboard.setTotalValueType(ValueType.valueToType(totalValueType));
				dashboard.setTotalValue(totalValue);
				dashboard.setPermitMinValue(permitMinValue);
				dashboard.setPermitMaxValue(permitMaxValue);
				dashboard.setAlertMinValue(alertMinValue);
				dashboard.setAlertMaxValue(alertMaxValue);
				dashboard.setLastModifiedDate(lastModifiedDate);
			}
			// dashboard is null when no row matched, so an unknown id returns null.
			return dashboard;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Dashboard been called, the id#" + dashboardId + e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Stores the flag as given, with no range check; after creation only this method and
	 * updateStatisticsDashboard change ISPUBLISHED.
	 */
	public void publishStatisticsDashboard(String dashboardId,int isPublished,Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			log.info("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)开始执行。" + "dashboardId=" + dashboardId + " isPublished=" + isPublished);
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DASHBOARD SET ISPUBLISHED=?");
			sql.append(" WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setInt(i, isPublished);
			i++;stmt.setString(i, dashboardId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.executeUpdate();
			log.info("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)结束执行。");
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.publishStatisticsDashboard(dashboardId,isPublished)调用出现异常。" + "dashboardId=" + dashboardId + " isPublished=" + isPublished);
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 判断其英文名称是否已存在。
	 * @param dashboardId
	 * @param newAlias
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public boolean isStatisticsDashboardEnglishExist(String dashboardId,String newAlias,Connection conn) throws MFFoundationException{
		// A non-blank dashboardId excludes that dashboard's own row, so saving without renaming is
		// not a clash; uniqueness is across all dashboards.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("StatisticsStore.isStatisticsDashboardEnglishExist(dashboardId,alias)开始执行。" + "dashboardId=" + dashboardId + " alias=" + newAlias);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT COUNT(*) FROM "+this.getSchema()+"WF_STATS_DASHBOARD WHERE ALIAS=? ");
			if(dashboardId!=null && dashboardId.trim().length()>0){
				sql.append(" AND ID<>?");
			}
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, newAlias);
			if(dashboardId!=null && dashboardId.trim().length()>0){
				stmt.setString(2, dashboardId);
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				int i = rs.getInt(1);
				if(i>0){
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.isStatisticsDashboardEnglishExist(dashboardId,alias)调用出现异常。" + "dashboardId=" + dashboardId + " alias=" + newAlias + " "
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * A null target is ignored. TIMER_ID ties the target to a timer, and getNotifyTargetsByTimerId
	 * reads targets back by that id.
	 */
	public void createDashboardNotifyTarget(DashboardNotifyTarget target,Connection conn) throws MFFoundationException{
		PreparedStatement stmt = null;
		if(target==null){
			return;
		}
		try {
			log.info("StatisticsStore.createDashboardNotifyTarget(target,conn)开始执行。" + "targetName=" + target.getTargetName());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_NOTIFY_TARGET(TARGET_ID,TARGET_NAME,TARGET_TYPE,USER_ID,DEP_ID,ROLE_ID,TIMER_ID) ");
			sql.append("  VALUES(?,?,?,?,?,?,?)");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setString(i, target.getTargetId());
			i++;stmt.setString(i, target.getTargetName());
			i++;stmt.setInt(i, target.getTargetType());
			i++;stmt.setString(i, target.getUserId());
			i++;stmt.setString(i, target.getDepId());
			i++;stmt.setString(i, target.getRoleId());
			i++;stmt.setString(i, target.getTimerId());
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.createDashboardNotifyTarget(target,conn)调用出现异常。" + "targetName=" + target.getTargetName()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 删除通知目标对象。
	 * @param targetIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteNotifyTarget(List targetIds,Connection conn) throws MFFoundationException{
		// Deletes targets by their own ids; null or empty does nothing. For [t1, t2] the clause is
		// ' WHERE TARGET_ID=?  OR TARGET_ID=? '.
		PreparedStatement stmt = null;
		if(targetIds==null || targetIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteNotifyTarget(targetIds,conn)开始执行。" + "targetIds=" + targetIds.toString());
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET ");
			int size = targetIds.size();
			for(int i=0;i<size;i++){
				if(i==0){
					sql.append(" WHERE TARGET_ID=? ");
				}else{
					sql.append(" OR TARGET_ID=? ");
				}
			}
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i=0;
			for(Iterator it = targetIds.iterator();it.hasNext();){
				Object targetId = it.next();
				i++;stmt.setString(i, targetId.toString());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteNotifyTarget(targetIds,conn)调用出现异常。" + "targetIds=" + targetIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 创建仪表板计时器对象。
	 * @param timer
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void createDashboardTimer(DashboardTimer timer,Connection conn) throws MFFoundationException{
		// A null timer is ignored. CREATED_DATE is taken from the clock, not from the timer
		// object; duration and start unit types must be non-null since their getValue() is
		// written.
		PreparedStatement stmt = null;
		if(timer==null){
			return ;
		}
		try {
			log.info("StatisticsStore.createDashboardTimer(timer,conn)开始执行。" + "timerId=" + timer.getTimerId());
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER(TIMER_ID,IS_USED,DURATION_UNIT_TYPE,");
			sql.append("DURATION_VALUE,START_UNIT_TYPE,START_VALUE,NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,DASHBOARD_ID,CREATED_DATE) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setString(i, timer.getTimerId());
			i++;stmt.setInt(i, timer.getIsUsed());
			i++;stmt.setInt(i, timer.getDurationUnitType().getValue());
			i++;stmt.setInt(i, timer.getDurationValue());
			i++;stmt.setInt(i, timer.getStartUnitType().getValue());
			i++;stmt.setString(i, timer.getStartValue());
			i++;stmt.setString(i, timer.getNotifyMode());
			i++;stmt.setString(i, timer.getNotifyTitle());
			i++;stmt.setString(i, timer.getNotifyContent());
			i++;stmt.setString(i, timer.getDashboardId());
			i++;stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.createDashboardTimer(timer,conn)调用出现异常。" + "timerId=" + timer.getTimerId()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * 更新仪表板计时器对象。
	 * @param timer
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateDashboardTimer(DashboardTimer timer,Connection conn) throws MFFoundationException{
		// Changes schedule and notification settings by TIMER_ID; DASHBOARD_ID and CREATED_DATE
		// stay as inserted, and targets are not touched.
		PreparedStatement stmt =  null;
		if(timer==null){
			return;
		}
		try {
			log.info("StatisticsStore.updateDashboardTimer(timer,conn)开始执行。" + "timerId=" + timer.getTimerId());
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER SET IS_USED=?,DURATION_UNIT_TYPE=?,DURATION_VALUE=?");
			sql.append(" ,START_UNIT_TYPE=?,START_VALUE=?,NOTIFY_MODE=?,NOTIFY_TITLE=?,NOTIFY_CONTENT=? WHERE TIMER_ID=? ");
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			i++;stmt.setInt(i, timer.getIsUsed());
			i++;stmt.setInt(i, timer.getDurationUnitType().getValue());
			i++;stmt.setInt(i, timer.getDurationValue());
			i++;stmt.setInt(i, timer.getStartUnitType().getValue());
			i++;stmt.setString(i, timer.getStartValue());
			i++;stmt.setString(i, timer.getNotifyMode());
			i++;stmt.setString(i, timer.getNotifyTitle());
			i++;stmt.setString(i, timer.getNotifyContent());
			i++;stmt.setString(i, timer.getTimerId());
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.updateDashboardTimer(timer,conn)调用出现异常。" + "timerId=" + timer.getTimerId()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 根据仪表板ID做批量删除。
	 * @param dashboardIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteTimerByDashboardId(List dashboardIds,Connection conn) throws MFFoundationException{
		// Deletes the timers of the given dashboards and their notify targets, targets first; null
		// or empty does nothing.
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		if(dashboardIds==null || dashboardIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteTimerByDashboardId(dashboardIds,conn)开始执行。" + "dashboardIds=" + dashboardIds.toString());
			int size = dashboardIds.size();
			StringBuffer whereSQL = new StringBuffer();
			// The WHERE text is built once and appended to both statements; for two ids it is '
			// WHERE DASHBOARD_ID=?  OR DASHBOARD_ID=? '.
			for(int i=0;i<size;i++){
				if(i==0){
					whereSQL.append(" WHERE DASHBOARD_ID=? ");
				}else{
					whereSQL.append(" OR DASHBOARD_ID=? ");
				}
			}
			StringBuffer sql1 = new StringBuffer();
			// Targets are found through a subquery on the timer table, so this must run before the
			// timers are deleted; afterwards the subquery would return no TIMER_IDs and the
			// targets would remain.
			sql1.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET WHERE TIMER_ID IN ");
			sql1.append(" ( SELECT TIMER_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
			sql1.append(whereSQL);
			sql1.append(" ) ");
			if(log.isDebugEnabled()){
				log.debug(sql1.toString());
			}
			stmt1 = conn.prepareStatement(sql1.toString());
			int i = 0;
			for(Iterator it = dashboardIds.iterator();it.hasNext();){
				Object dashboardId = it.next();
				i++;stmt1.setString(i, dashboardId.toString());
			}
			stmt1.executeUpdate();
			
			StringBuffer sql2 = new StringBuffer();
			sql2.append(" DELETE FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
			sql2.append(whereSQL);
			if(log.isDebugEnabled()){
				log.debug(sql2.toString());
			}
			stmt2 = conn.prepareStatement(sql2.toString());
			// The ids are bound again, in the same order, since each prepared statement has its
			// own parameters.
			i = 0;
			for(Iterator it = dashboardIds.iterator();it.hasNext();){
				Object dashboardId = it.next();
				i++;stmt2.setString(i, dashboardId.toString());
			}
			stmt2.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteTimerByDashboardId(dashboardIds,conn)调用出现异常。" + "dashboardIds=" + dashboardIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt1!=null){
					stmt1.close();stmt1=null;
				}
				if(stmt2!=null){
					stmt2.close();stmt2=null;
				}
			}catch(Exception e){
			}
		}
	}
	
	/**
	 * 根据计时器删除通知目标对象。
	 * @param timerIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void deleteNotifyTargetByTimerId(List timerIds,Connection conn) throws MFFoundationException{
		// Deletes all targets of the given timers; null or empty does nothing, and the timers
		// themselves stay.
		PreparedStatement stmt = null;
		if(timerIds==null || timerIds.size()==0){
			return;
		}
		try {
			log.info("StatisticsStore.deleteNotifyTargetByTimerId(timerIds,conn)开始执行。" + "timerIds=" + timerIds.toString());
			int size = timerIds.size();
			StringBuffer whereSQL = new StringBuffer();
			for(int i=0;i<size;i++){
				if(i==0){
					whereSQL.append(" WHERE TIMER_ID=? ");
				}else{
					whereSQL.append(" OR TIMER_ID=? ");
				}
			}
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET ");
			sql.append(whereSQL);
			if(log.isDebugEnabled()){
				log.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			int i = 0;
			for(Iterator it = timerIds.iterator();it.hasNext();){
				Object timerId = it.next();
				i++;stmt.setString(i, timerId.toString());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("StatisticsStore.deleteNotifyTargetByTimerId(timerIds,conn)调用出现异常。" + "timerIds=" + timerIds.toString()
					+ e.getStackTrace());
			throw new MFFoundationException(e);
		}finally{
			try{
				if(stmt!=null){
					stmt.close();stmt=null;
				}
			}catch(Exception e){
				
			}
		}
	}



    /**
     * 根据TimerId获取数据库里的一条定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public DashboardTimer getDashboardTimerByTimerId(String timerId, Connection conn) throws MFFoundationException
    {
        // Null for a blank timer id, and null when no row matches. The timer id set on the object
        // is the argument, so the select list starts at IS_USED and the running index covers ten
        // columns.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (timerId == null || timerId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getDashboardTimerByTimerId(timerId,conn)开始执行。timerId="+timerId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE,DASHBOARD_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER WHERE TIMER_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, timerId);
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                timer.setTimerId(timerId);
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                // Unit types are stored as ints and mapped back with DurationUnitType.valueToType.
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                i++;
                timer.setDashboardId(rs.getString(i));//DASHBOARD_ID
            }
            return timer;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getDashboardTimerByTimerId(timerId,conn)调用出现异常。timerId="+timerId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
	/**
     * 根据DashboardId获取数据库里的一条定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public DashboardTimer getTimerByDashboardId(String dashboardId, Connection conn) throws MFFoundationException
    {
        // Null for a blank dashboard id or no row. If several timer rows share the dashboard id,
        // the loop keeps the last one read, and with no ORDER BY which one that is isn't fixed.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        if (dashboardId == null || dashboardId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getTimerByDashboardId(dashboardId,conn)开始执行。dashboardId="+dashboardId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TIMER_ID,IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER WHERE DASHBOARD_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, dashboardId);
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                i++;
                timer.setTimerId(rs.getString(i));
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                timer.setDashboardId(dashboardId);//DASHBOARD_ID
            }
            return timer;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getTimerByDashboardId(dashboardId,conn)调用出现异常。dashboardId="+dashboardId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }
    /**
     * 根据多个DashboardId获取数据库里的定时关联信息。
     * 
     * @throws MFFoundationException
     */
    public List getTimersByDashboardId(List dashboardIds, Connection conn) throws MFFoundationException
    {
        // An empty list, not null, for null or empty input and for no matching rows; otherwise one
        // timer per matching row, without targets.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List timers=new ArrayList();
        if (dashboardIds == null || dashboardIds.size()==0)
        {
            return timers;
        }
        
        try
        {
            log.info("StatisticsStore.getTimersByDashboardId(dashboardIds,conn)开始执行。dashboardIds="+dashboardIds.toString());
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TIMER_ID,IS_USED,DURATION_UNIT_TYPE,DURATION_VALUE,START_UNIT_TYPE,START_VALUE,");
            sql.append(" NOTIFY_MODE,NOTIFY_TITLE,NOTIFY_CONTENT,CREATED_DATE,DASHBOARD_ID FROM "+this.getSchema()+"WF_STATS_DASHBOARD_TIMER ");
            for(int i=0;i<dashboardIds.size();i++)
            {
                if(i==0)
                {
                    sql.append(" WHERE DASHBOARD_ID=? ");
                }
                else
                {
                    sql.append(" OR DASHBOARD_ID=? ");
                }
            }
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            int j=0;
            for(Iterator it=dashboardIds.iterator();it.hasNext();)
            {
                j++;
                stmt.setString(j, it.next().toString());
            }
            rs = stmt.executeQuery();
            
            DashboardTimer timer=null;
            while(rs.next())
            {
                int i=0;
                timer = new DashboardTimer();
                i++;
                timer.setTimerId(rs.getString(i));
                i++;
                timer.setIsUsed(rs.getInt(i));//IS_USED
                i++;
                timer.setDurationUnitType(DurationUnitType.valueToType(rs.getInt(i)));//DURATION_UNIT_TYPE
                i++;
                timer.setDurationValue(rs.getInt(i));//DURATION_VALUE
                i++;
                timer.setStartUnitType(DurationUnitType.valueToType(rs.getInt(i)));//START_UNIT_TYPE
                i++;
                timer.setStartValue(rs.getString(i));//START_VALUE
                i++;
                timer.setNotifyMode(rs.getString(i));//NOTIFY_MODE
                i++;
                timer.setNotifyTitle(rs.getString(i));//NOTIFY_TITLE
                i++;
                timer.setNotifyContent(rs.getString(i));//NOTIFY_CONTENT
                i++;
                timer.setCreatedDate(rs.getTimestamp(i));//CREATED_DATE
                i++;
                timer.setDashboardId(rs.getString(i));//DASHBOARD_ID
                timers.add(timer);
            }
            return timers;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getTimersByDashboardId(dashboardId,conn)调用出现异常。dashboardIds="+dashboardIds.toString()+e.getStackTrace());
            throw new MFFoundationException(e);
        }
    }
	
	    /**
     * 根据TimerId获取数据库里的目标。
     * 
     * @throws MFFoundationException
     */
    public List getNotifyTargetsByTimerId(String timerId, Connection conn) throws MFFoundationException
    {
        // Returns null for a blank timer id but an empty list when the timer has no targets, so
        // callers must handle both.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List targets=new ArrayList();
        if (timerId == null || timerId.trim().length() == 0)
        {
            return null;
        }
        
        try
        {
            log.info("StatisticsStore.getNotifyTargetsByTimerId(timerId,conn)开始执行。timerId="+timerId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT TARGET_ID,TARGET_TYPE,TARGET_NAME,USER_ID,DEP_ID,ROLE_ID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_NOTIFY_TARGET WHERE TIMER_ID=? ");

            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, timerId);
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                DashboardNotifyTarget target = new DashboardNotifyTarget();
                int i=0;
                i++;
                target.setTargetId(rs.getString(i));//TARGET_ID
                i++;
                target.setTargetType(rs.getInt(i));//TARGET_TYPE
                i++;
                target.setTargetName(rs.getString(i));//TARGET_NAME
                i++;
                target.setUserId(rs.getString(i));//USER_ID
                i++;
                target.setDepId(rs.getString(i));//DEP_ID
                i++;
                target.setRoleId(rs.getString(i));//ROLE_ID
                target.setTimerId(timerId);
                targets.add(target);
            }
            return targets;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getNotifyTargetsByTimerId(timerId,conn)调用出现异常。timerId="+timerId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }
	
	/**
	 * 创建一个统计表。
	 * 
	 * @throws MFFoundationException
	 */
    public void createStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException
    {
        // A null table is ignored. ST_CREATED_DATE and ST_LAST_DATE both come from the clock, read
        // in two calls, so they can differ by a millisecond. Fields are added separately with
        // createStatisticsField.
        PreparedStatement stmt = null;
        if (table == null)
            return;
        try
        {
            log.info("StatisticsStore.createStatisticsTable(table,conn)开始执行。tableName="+table.getName());
            StringBuffer sql = new StringBuffer();
            
            sql.append(" INSERT INTO "+this.getSchema()+"WF_STATS_TABLE(ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            int paramCount=0;
            paramCount++;
            stmt.setString(paramCount, table.getId());
            paramCount++;
            stmt.setString(paramCount, table.getName());
            paramCount++;
            stmt.setString(paramCount, table.getAlias());
            paramCount++;
            stmt.setString(paramCount, table.getResource());
            paramCount++;
            stmt.setInt(paramCount, table.getFromType());
            paramCount++;
            stmt.setInt(paramCount, table.getEntityType());
            paramCount++;
            stmt.setString(paramCount, table.getConditions());
            paramCount++;
            stmt.setString(paramCount, table.getDesc());
            paramCount++;
            stmt.setString(paramCount, table.getCreator());
            paramCount++;
            stmt.setString(paramCount, table.getCreatorName());
            paramCount++;
            stmt.setTimestamp(paramCount, new Timestamp(System.currentTimeMillis()));
            paramCount++;
            stmt.setTimestamp(paramCount, new Timestamp(System.currentTimeMillis()));
            paramCount++;
            stmt.setInt(paramCount, table.getIsValid());
            
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.createStatisticsTable(table,conn)调用出现异常。tableName"+table.getName()+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
	/**
	 * 获取统计表。
	 * 
	 * @throws MFFoundationException
	 */
    public List getStatisticsTables(String filter, Connection conn) throws MFFoundationException
    {
        // Lists tables, each with its fields keyed by field id; listing N tables runs N + 1
        // queries.
        PreparedStatement stmt = null;
        ResultSet rs=null;
        List tables = new ArrayList();
        
        try
        {
            log.info("StatisticsStore.getStatisticsTables(filter,conn)开始执行。filter="+filter);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE ");
            
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            // filter is a SQL fragment appended after ' WHERE '. The debug line above is written
            // before this, so it shows the statement without the filter.
            if(filter!=null && filter.trim().length()>0)
            {
                sql.append(" WHERE "+filter);
            }

            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            
            while(rs.next())
            {
                StatisticsTable table = new StatisticsTable();
                int paramCount=0;
                paramCount++;
                String tableId = rs.getString(paramCount);// ST_ID
                table.setId(tableId);
                paramCount++;
                table.setName(rs.getString(paramCount));// ST_NAME
                paramCount++;
                table.setAlias(rs.getString(paramCount));// ST_ALIAS
                paramCount++;
                table.setResource(rs.getString(paramCount));// ST_RESOURCE
                paramCount++;
                table.setFromType(rs.getInt(paramCount));// ST_FROM_TYPE
                paramCount++;
                table.setEntityType(rs.getInt(paramCount));// ST_ENTITY_TYPE
                paramCount++;
                table.setConditions(rs.getString(paramCount));// ST_CONDITIONS
                paramCount++;
                table.setDesc(rs.getString(paramCount));// ST_DESC
                paramCount++;
                table.setCreator(rs.getString(paramCount));// ST_CREATOR
                paramCount++;
                table.setCreatorName(rs.getString(paramCount));// ST_CREATOR_NAME
                paramCount++;
                table.setCreatedDate(rs.getTimestamp(paramCount));// ST_CREATED_DATE
                paramCount++;
                table.setLastDate(rs.getTimestamp(paramCount));// ST_LAST_DATE
                paramCount++;
                table.setIsValid(rs.getInt(paramCount));// ST_IS_VALID
                // Fields are loaded on the same connection while this result set is still open.
                List fields = this.getStatisticsFieldsByTableId(tableId, conn);
                table.setFieldMap(convertFieldListToMap(fields));
                tables.add(table);
            }
            return tables;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getStatisticsTables(filter,conn)调用出现异常。filter="+filter+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
	
	
    /**
     * 分页查询统计表，目前未实现，始终返回null。
     * 
     * @throws MFFoundationException
     */
    public Page queryStatisticsTablesOfPage(String filter, String sortFilter, int start, int count, Connection conn)
            throws MFFoundationException
    {
        Page page = null;
        return page;
    }
    
    /**
     * 将Field的列表转化Map以字段Id为键值.
     */
    private LinkedHashMap convertFieldListToMap(List fields)
    {
        // Keys are field ids in list order; since getStatisticsFieldsByTableId sorts by
        // SF_CREATED_DATE, iteration follows field creation. A repeated id replaces the value but
        // keeps its first position, as LinkedHashMap does. Null or empty input gives an empty map.
        LinkedHashMap fieldMap = new LinkedHashMap();
        if (fields == null || fields.size() <= 0)
            return fieldMap;
        StatisticsField field = null;
        for (Iterator i = fields.iterator(); i.hasNext();)
        {
            field = (StatisticsField) i.next();
            fieldMap.put(field.getId(), field);
        }
        return fieldMap;
    }
   
    
	/**
	 * 根据Id获取一个统计表。
	 * 
	 * @param tableId 表Id。
	 * @param conn 数据库连接。
	 * @return 统计表。
	 * @throws MFFoundationException 异常时抛出。
	 */
    public StatisticsTable getStatisticsTableById(String tableId, Connection conn) throws MFFoundationException
    {
        // Null for a blank id or when no row matches; a matched table carries its fields keyed by
        // id.
        PreparedStatement stmt = null;
        ResultSet rs=null;
        
        try
        {
            log.info("StatisticsStore.getStatisticsTableById(tableId,conn)开始执行。tableId="+tableId);
            if (tableId == null || tableId.trim().length() <= 0)
                return null;
            
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ST_ID,ST_NAME,ST_ALIAS,ST_RESOURCE,ST_FROM_TYPE,ST_ENTITY_TYPE,ST_CONDITIONS,ST_DESC");
            sql.append(" ,ST_CREATOR,ST_CREATOR_NAME,ST_CREATED_DATE,ST_LAST_DATE,ST_IS_VALID ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE WHERE ST_ID=?");
           
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tableId);
            rs = stmt.executeQuery();
            
            // The object is created before the row check but returned only when a row exists.
            StatisticsTable table = new StatisticsTable();
            if(rs.next())
            {
                int paramCount=0;
                paramCount++;
                table.setId(rs.getString(paramCount));// ST_ID
                paramCount++;
                table.setName(rs.getString(paramCount));// ST_NAME
                paramCount++;
                table.setAlias(rs.getString(paramCount));// ST_ALIAS
                paramCount++;
                table.setResource(rs.getString(paramCount));// ST_RESOURCE
                paramCount++;
                table.setFromType(rs.getInt(paramCount));// ST_FROM_TYPE
                paramCount++;
                table.setEntityType(rs.getInt(paramCount));// ST_ENTITY_TYPE
                paramCount++;
                table.setConditions(rs.getString(paramCount));// ST_CONDITIONS
                paramCount++;
                table.setDesc(rs.getString(paramCount));// ST_DESC
                paramCount++;
                table.setCreator(rs.getString(paramCount));// ST_CREATOR
                paramCount++;
                table.setCreatorName(rs.getString(paramCount));// ST_CREATOR_NAME
                paramCount++;
                table.setCreatedDate(rs.getTimestamp(paramCount));// ST_CREATED_DATE
                paramCount++;
                table.setLastDate(rs.getTimestamp(paramCount));// ST_LAST_DATE
                paramCount++;
                table.setIsValid(rs.getInt(paramCount));// ST_IS_VALID
                List fields = this.getStatisticsFieldsByTableId(tableId, conn);
                table.setFieldMap(convertFieldListToMap(fields));
                
            }else
            {
                return null;
            }
            
            return table;
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getStatisticsTableById(tableId,conn)调用出现异常。tableId="+tableId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }
    
    /**
     * 获取统计表的最后更新时间。
     * 
     * @throws MFFoundationException
     */
    public Timestamp getLastModifiedDateOfStatisticsTable(String tableId, Connection conn)
            throws MFFoundationException
    {
        // Returns ST_LAST_DATE, which createStatisticsTable and updateStatisticsTable stamp from
        // the clock; null for a blank id or unknown table.
        PreparedStatement stmt = null;
        ResultSet rs=null;
        
        try
        {
            log.info("StatisticsStore.getLastModifiedDateOfStatisticsTable(tableId,conn)开始执行。tableId="+tableId);
            if (tableId == null || tableId.trim().length() <= 0)
                return null;
            
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ST_LAST_DATE ");
            sql.append(" FROM "+this.getSchema()+"WF_STATS_TABLE WHERE ST_ID=?");
           
            if (log.isDebugEnabled())
                log.debug(sql.toString());
            
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tableId);
            rs = stmt.executeQuery();
            
            if(rs.next())
            {
                return rs.getTimestamp(1);
            }else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                e.printStackTrace();
            }
            log.error("StatisticsStore.getLastModifiedDateOfStatisticsTable(tableId,conn)调用出现异常。tableId="+tableId+e.getStackTrace());
            throw new MFFoundationException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }



    /**
     * 更新统计表
     *
     * @throws MFFoundationException
     */
    public void updateStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException {

        // A null table is ignored. ST_LAST_DATE is set to now; creator, creator name and creation
        // date stay, and fields are not touched.
        PreparedStatement pstmt = null;
        if (table == null) {
            return;
        }
        try {
            log.info("StatisticsStore.updateStatisticsTable(table,conn)开始执行。tableId=" + table.getId());

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" UPDATE " + getSchema() + "WF_STATS_TABLE SET ST_NAME=?,ST_ALIAS=?,ST_RESOURCE=?,ST_FROM_TYPE=?,ST_ENTITY_TYPE=?");
            sbuf.append(" ,ST_CONDITIONS=?,ST_DESC=?,ST_LAST_DATE=?,ST_IS_VALID=? ");
            sbuf.append(" WHERE ST_ID=?");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            int index = 0;
            pstmt.setString(++index, table.getName());
            pstmt.setString(++index, table.getAlias());
            pstmt.setString(++index, table.getResource());
            pstmt.setInt(++index, table.getFromType());
            pstmt.setInt(++index, table.getEntityType());
            pstmt.setString(++index, table.getConditions());
            pstmt.setString(++index, table.getDesc());
            pstmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
            pstmt.setInt(++index, table.getIsValid());
            pstmt.setString(++index, table.getId());

            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.updateStatisticsTable(table,conn)调用出现异常。tableId" + table.getId() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 删除统计表
     *
     * @throws MFFoundationException
     */
    public void deleteStatisticsTables(List tableIds, Connection conn) throws MFFoundationException {
        // Deletes fields before tables. validateRelationOfStatisticsTable is not consulted: an
        // indicator whose TABLE_ID names a removed table keeps that id, and getStatisticsIndicator
        // then gets a null table for it.
        PreparedStatement pstmt = null;

        if (tableIds == null || tableIds.size() == 0) {
            return;
        }
        try {

            log.info("StatisticsStore.deleteStatisticsTables(tableIds,conn)开始执行。tableIds=" + tableIds.toString());

            //删除实体字段数据
            deleteStatisticsFieldByTableId(tableIds, conn);

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" DELETE FROM " + getSchema() + "WF_STATS_TABLE ");
            for (int i = 0; i < tableIds.size(); i++) {
                if (i == 0) {
                    sbuf.append(" WHERE ST_ID=?");
                } else {
                    sbuf.append(" OR ST_ID=?");
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            int i = 0;
            Iterator it = tableIds.iterator();
            while (it.hasNext()) {
                String tableId = it.next().toString();
                pstmt.setString(++i, tableId);
            }
            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.deleteStatisticsTables(tableIds,conn)调用出现异常。tableIds=" + tableIds.toString() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 创建实体字段
     *
     * @throws MFFoundationException
     */
    public void createStatisticsField(StatisticsField field, Connection conn) throws MFFoundationException {
        // A null field is ignored. SF_CREATED_DATE comes from the clock and sets the field's
        // position in getStatisticsFieldsByTableId.
        PreparedStatement pstmt = null;
        if (field == null) {
            return;
        }
        try {
            log.info("StatisticsStore.createStatisticsField(field,conn)开始执行。fieldName=" + field.getName());

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" INSERT INTO " + getSchema() + "WF_STATS_FIELD(SF_ID,SF_NAME,SF_ALIAS,SF_FIELD,SF_TYPE,SF_TABLE_ID,SF_CREATED_DATE) ");
            sbuf.append(" VALUES(?,?,?,?,?,?,?)");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());

            int index = 0;
            pstmt.setString(++index, field.getId());
            pstmt.setString(++index, field.getName());
            pstmt.setString(++index, field.getAlias());
            pstmt.setString(++index, field.getField());
            pstmt.setInt(++index, field.getType());
            pstmt.setString(++index, field.getTableId());
            pstmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.createStatisticsField(field,conn)调用出现异常。fieldName" + field.getName() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 获取实体视图字段列表(按创建时间的升序排列)
     *
     * @throws MFFoundationException
     */
    public List getStatisticsFieldsByTableId(String tableId, Connection conn) throws MFFoundationException {
        // Empty list for a blank table id or a table with no fields, never null. The table id set
        // on each field is the argument.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List list = new ArrayList();

        try {
            log.info("StatisticsStore.getStatisticsFieldsByTableId(tableId,conn)开始执行。tableId=" + tableId);
            if (tableId == null || tableId.trim().length() <= 0) {
                return list;
            }

            StringBuffer sbuf = new StringBuffer();
            sbuf.append("SELECT SF_ID,SF_NAME,SF_ALIAS,SF_FIELD,SF_TYPE ");
            sbuf.append(" FROM " + getSchema() + "WF_STATS_FIELD  WHERE SF_TABLE_ID=? ORDER BY SF_CREATED_DATE ASC");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            pstmt.setString(1, tableId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int index = 0;
                StatisticsField field = new StatisticsField();
                field.setId(rs.getString(++index));
                field.setName(rs.getString(++index));
                field.setAlias(rs.getString(++index));
                field.setField(rs.getString(++index));
                field.setType(rs.getInt(++index));
                field.setTableId(tableId);
                list.add(field);
            }

            return list;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.getStatisticsFieldsByTableId(tableId,conn)调用出现异常。tableId=" + tableId + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 根据实体字段的唯一标识返回实体字段
     *
     * @throws MFFoundationException
     */
    public StatisticsField getStatisticsFieldById(String fieldId, Connection conn) throws MFFoundationException {
        // Null for a blank id or no row; returns from inside the loop on the first row.
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            log.info("StatisticsStore.StatisticsFieldById(fieldId,conn)开始执行。fieldId=" + fieldId);
            if (fieldId == null || fieldId.trim().length() <= 0) {
                return null;
            }

            StringBuffer sbuf = new StringBuffer();
            sbuf.append("SELECT SF_NAME,SF_ALIAS,SF_FIELD,SF_TYPE,SF_TABLE_ID ");
            sbuf.append(" FROM " + getSchema() + "WF_STATS_FIELD WHERE SF_ID=?");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            pstmt.setString(1, fieldId);
            rs = pstmt.executeQuery();
            StatisticsField field = new StatisticsField();
            while (rs.next()) {
                int index = 0;
                field.setName(rs.getString(++index));
                field.setAlias(rs.getString(++index));
                field.setField(rs.getString(++index));
                field.setType(rs.getInt(++index));
                field.setTableId(rs.getString(++index));
                field.setId(fieldId);
                return field;
            }
            return null;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.StatisticsFieldById(fieldId,conn)调用出现异常。fieldId=" + fieldId + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 更新实体视图字段
     *
     * @throws MFFoundationException
     */
    public void updateStatisticsField(StatisticsField field, Connection conn) throws MFFoundationException {
        // Only name, alias, column and type change; SF_TABLE_ID and creation date stay.
        PreparedStatement pstmt = null;
        if (field == null) {
            return;
        }

        try {
            log.info("StatisticsStore.updateStatisticsField(field,conn)开始执行。fieldId=" + field.getId());
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" UPDATE " + getSchema() + "WF_STATS_FIELD SET SF_NAME=?,SF_ALIAS=?,SF_FIELD=?,SF_TYPE=? ");
            sbuf.append(" WHERE SF_ID=? ");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            int index = 0;
            pstmt.setString(++index, field.getName());
            pstmt.setString(++index, field.getAlias());
            pstmt.setString(++index, field.getField());
            pstmt.setInt(++index, field.getType());
            pstmt.setString(++index, field.getId());
            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("StatisticsStore.updateStatisticsField(field,conn)调用出现异常。fieldId=" + field.getId() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 删除实体视图字段
     *
     * @throws MFFoundationException
     */
    public void deleteStatisticsFields(List fieldIds, Connection conn) throws MFFoundationException {
        // Deletes fields by their own ids; null or empty does nothing.
        PreparedStatement pstmt = null;

        if (fieldIds == null || fieldIds.size() == 0) {
            return;
        }
        try {

            log.info("StatisticsStore.deleteStatisticsFields(fieldIds,conn)开始执行。fieldIds=" + fieldIds.toString());

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" DELETE FROM " + getSchema() + "WF_STATS_FIELD ");
            for (int i = 0; i < fieldIds.size(); i++) {
                if (i == 0) {
                    sbuf.append(" WHERE SF_ID=?");
                } else {
                    sbuf.append(" OR SF_ID=?");
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());

            int i = 0;
            Iterator it = fieldIds.iterator();
            while (it.hasNext()) {
                String fieldId = it.next().toString();
                pstmt.setString(++i, fieldId);
            }
            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.deleteStatisticsFields(fieldIds,conn)调用出现异常。fieldIds=" + fieldIds.toString() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 删除实体视图下的所有字段
     *
     * @throws MFFoundationException
     */
    public void deleteStatisticsFieldByTableId(List tableIds, Connection conn) throws MFFoundationException {
        // Deletes all fields of the given tables by SF_TABLE_ID; null or empty does nothing, and
        // the loop variable named fieldId holds a table id.
        PreparedStatement pstmt = null;

        if (tableIds == null || tableIds.size() == 0) {
            return;
        }
        try {

            log.info("StatisticsStore.deleteStatisticsFieldByTableId(tableIds,conn)开始执行。tableIds=" + tableIds.toString());

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" DELETE FROM " + getSchema() + "WF_STATS_FIELD ");
            for (int i = 0; i < tableIds.size(); i++) {
                if (i == 0) {
                    sbuf.append(" WHERE SF_TABLE_ID=?");
                } else {
                    sbuf.append(" OR SF_TABLE_ID=?");
                }
            }
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());

            int i = 0;
            Iterator it = tableIds.iterator();
            while (it.hasNext()) {
                String fieldId = it.next().toString();
                pstmt.setString(++i, fieldId);
            }
            pstmt.executeUpdate();
            return;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.deleteStatisticsFields(tableIds,conn)调用出现异常。tableIds=" + tableIds.toString() + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 统计表是否已被使用
     */
    public boolean validateRelationOfStatisticsTable(String tableId, Connection conn) throws MFFoundationException {
        // True when at least one indicator names this table in TABLE_ID; a blank id gives false
        // without a query.
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        if (tableId == null || tableId.trim().length() == 0) {
            return false;
        }


        try {

            log.info("StatisticsStore.validateRelationOfStatisticsTable(tableId,conn)开始执行。tableId=" + tableId);

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" SELECT COUNT(ID) FROM " + getSchema() + "WF_STATS_INDICATOR WHERE TABLE_ID=? ");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            pstmt.setString(1, tableId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.validateRelationOfStatisticsTable(tableId,conn)调用出现异常。tableId=" + tableId + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * 实体视图的字段别名是否存在。指定了字段标识时只判断该字段。
     */
    public boolean isFieldAliasExist(String tableId, String fieldId, String fieldAlias, Connection conn) throws MFFoundationException {
        // Blank alias returns false without a query. Unlike the other exist checks, a given
        // fieldId narrows the count to that field with SF_ID=? instead of excluding it. Example:
        // table T, alias amt, field F1 counts only F1's row, true when F1 already has alias amt;
        // with no field id any field of T with alias amt counts.
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        if (fieldAlias == null || fieldAlias.trim().length() == 0) {
            return false;
        }


        try {

            log.info("StatisticsStore.isFieldAliasExist(tableId,fieldId,fieldAlias,conn)开始执行。tableId=" + tableId + ";fieldId=" + fieldId + ";fieldAlias=" + fieldAlias);

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" SELECT COUNT(SF_ID) FROM " + getSchema() + "WF_STATS_FIELD WHERE SF_TABLE_ID=? AND SF_ALIAS=? ");
            if (fieldId != null && fieldId.trim().length() > 0) {
                sbuf.append(" AND SF_ID=? ");
            }

            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            int index = 0;
            pstmt.setString(++index, tableId);
            pstmt.setString(++index, fieldAlias);
            if (fieldId != null && fieldId.trim().length() > 0) {
                pstmt.setString(++index, fieldId);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.isFieldAliasExist(tableId,fieldId,fieldAlias,conn)调用出现异常。tableId=" + tableId + ";fieldId=" + fieldId + ";fieldAlias=" + fieldAlias + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 根据指标ID返回指标中所引用的所有的对象属性
     *
     * @throws MFFoundationException
     */
    public List getAllPropertiesOfVariableByIndicatorId(String indicatorId, Connection conn) throws MFFoundationException {
        // Empty list for a blank id; otherwise the non-blank ATTRIBUTE values of the indicator's
        // variables, duplicates kept and in no fixed order.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        if (indicatorId == null || indicatorId.trim().length() == 0) {
            return list;
        }


        try {

            log.info("StatisticsStore.getAllPropertiesOfVariableByIndicatorId(indicatorId,conn)开始执行。indicatorId=" + indicatorId);

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" SELECT ATTRIBUTE FROM " + getSchema() + "WF_STATS_VARIABLE WHERE INDICATOR_ID=? ");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            pstmt.setString(1, indicatorId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String property = rs.getString(1);
                if (property != null && property.trim().length() > 0) {
                    list.add(property);
                }
            }
            return list;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }

            log.error("StatisticsStore.getAllPropertiesOfVariableByIndicatorId(indicatorId,conn)调用出现异常。indicatorId=" + indicatorId + e.getStackTrace());
            throw new MFFoundationException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }

            } catch (Exception ex) {
            }
        }
    }

}
