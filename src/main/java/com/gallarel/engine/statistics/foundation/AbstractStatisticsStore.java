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

/**
 * Reads and writes statistics diagrams, indicators, expressions and conditions through JDBC on a
 * connection the caller passes in. No method here commits, rolls back or closes that connection,
 * so the caller owns the transaction.
 */
public class AbstractStatisticsStore implements IStatisticsStore{

	private static final Log log = LogFactory.getLog("MatrixStatistic");
	
	/**
	 * DB database scheme
	 * @return schema name followed by ".", or an empty string when no schema is configured
	 */
	protected String getSchema(){
		// A blank or whitespace-only schema gives no prefix, and table names stay unqualified. A
		// schema "STATS" gives "STATS." and so "STATS.WF_STATS_DIAGRAM".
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
		StatisticsDiagram model = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info("get Statistics Diagram Model been called, the id#"+ diaramId);
			// construct SQL sentence
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ID, ALIAS, NAME, DESCRIPTION," +
					"INDICATOR_ID, ISPUBLISHED, CATALOG_ID,ISREFRESH,DURATION_TIME FROM "+ getSchema() +"WF_STATS_DIAGRAM WHERE ID=? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, diaramId);
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			rs = stmt.executeQuery();
			/* read result rows */
			while (rs.next()) {
				model = new StatisticsDiagram();
				String id = rs.getString(1);
				String alias = rs.getString(2);
				String name = rs.getString(3);
				String desc = rs.getString(4);
				String indicatorId = rs.getString(5);
				// JDBC getInt returns 0 for SQL NULL, so a missing flag or duration reads as 0.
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
				// LinkedHashSet keeps the order in which the dimensions were loaded and drops
				// entries that are equal.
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
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.error("error at get Statistics Diagram Model been called, the id#" + 
					diaramId + e.getStackTrace());
			throw new MFFoundationException(e);
		}
		return model;
	}
	
	/**
	 * get statistics indicator model.
	 * @param conn Connection
	 * @param indicatorId
	 */
	public StatisticsIndicator getStatisticsIndicator(String indicatorId,Connection conn) {
		StatisticsIndicator model = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.info(" get Statistics Indicator been called, the id#"+ indicatorId);
			// construct SQL sentence
			StringBuffer sql = new StringBuffer();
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
				model.setConditions(expressionsSet);
				//get dynamic condition,return only includes the variableId 
				List dynamicConditions = this.getDynamicConditionsOfIndicator(id, conn);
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
		if(log.isDebugEnabled()){
			log.debug("get dynamic conditions of indicator #"+ indicatorId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT A.VARIABLE_ID FROM " + getSchema() +"WF_STATS_DYNAMIC_CONDITION A,WF_STATS_VARIABLE B " );
			// Results follow the variables' CREATED_DATE, so callers get variable ids in the order
			// the variables were created.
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
			log.fatal("Unable to get dynamic conditions of indicator #"+
					indicatorId, e);
			throw new MFFoundationException("Unable to get dynamic conditions of indicator #"+
					indicatorId);
		} finally {
			// Close failures are ignored so they cannot replace the returned list or the exception
			// already being thrown.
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
			// A failed insert, for example one rejected by a table constraint, surfaces as
			// MFFoundationException carrying the indicator and variable ids.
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
		if(log.isDebugEnabled()){
			log.debug("delete dynamic condition of indicator #"+ indicatorId + ",variableId:"+ variableId);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM " + getSchema() +"WF_STATS_DYNAMIC_CONDITION ");
			// Removes the link for this indicator and variable pair. When no row matches, zero
			// rows change and no error is raised.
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
		if(log.isDebugEnabled()){
			log.debug("get expressions of indicator #"+ indicatorId);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT A.ID, A.LOGIC_SYMBOL, A.LEFT_PARENTHESIS, A.VARIABLE_ENGLISH_NAME, A.OPERATOR, A.VALUE,");
			sql.append("  A.RIGHT_PARENTHESIS,A.VALUE_TYPE FROM " + getSchema() +"WF_STATS_EXPRESSION A, WF_STATS_STATIC_CONDITIONS B WHERE A.ID=B.EXPRESSION_ID ");
			// Expressions come back in the order their static conditions were created. This keeps
			// the logic symbols and parentheses in the sequence they were added.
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
				// The integer columns read as 0 when NULL, per JDBC getInt.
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
			// The result stays null when no row matches the id.
			Expression expression = null;
			while (rs.next()) {
				expression = new Expression();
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
		if(log.isDebugEnabled()){
			log.debug("create new StatsStaticConditions ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The created date stored here is what getExpressionsOfIndicator orders by. It
			// therefore sets the position of the linked expression within its indicator.
			sql.append(" INSERT INTO " + getSchema() +"WF_STATS_STATIC_CONDITIONS(INDICATOR_ID, EXPRESSION_ID, CREATED_DATE) VALUES(?,?,?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (log.isDebugEnabled()) {
				log.debug(sql.toString());
			}
			stmt.setString(1, condition.getIndicatorId());
			stmt.setString(2, condition.getExpressionId());
			// The condition's create date must be non-null. Its millisecond value is copied into a
			// SQL Timestamp.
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
		if(log.isDebugEnabled()){
			log.debug("create new expression ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO " + getSchema() +"WF_STATS_EXPRESSION(ID, LOGIC_SYMBOL, LEFT_PARENTHESIS, VARIABLE_ENGLISH_NAME, OPERATOR, VALUE,");
			// There are nine placeholders. INDICATOR_ID is bound at 8 and VALUE_TYPE at 9, so the
			// setter indexes below must keep this column order.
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
		if(log.isDebugEnabled()){
			log.debug("update expression ");
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" UPDATE " + getSchema() +"WF_STATS_EXPRESSION SET LOGIC_SYMBOL=?, LEFT_PARENTHESIS=?, VARIABLE_ENGLISH_NAME=?, OPERATOR=?, VALUE=?,");
			// Only the listed columns change. ID is the key, and INDICATOR_ID is left as stored.
			// When no row has the id, zero rows change and no error is raised.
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
		if(log.isDebugEnabled()){
			log.debug("delete expression by ids#"+(expressionIds != null ? expressionIds.toString() : "null"));
		}
		// A null or empty list returns before any SQL runs. Without this check the loop below
		// would add no WHERE clause, and the DELETE would remove every expression row.
		if(expressionIds == null || expressionIds.size()<=0){
			return;
		}
		PreparedStatement stmt = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(" DELETE FROM " + getSchema() +"WF_STATS_EXPRESSION ");
			int size = expressionIds.size();
			// One placeholder is added per id, joined by OR. For example, three ids give " WHERE
			// ID=?  OR ID=?  OR ID=? ". The binding loop below must fill exactly that many.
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
			// The counter is bumped before each bind because JDBC parameter indexes start at 1.
			// Ids are bound in the list's iteration order, and each element is turned into a
			// String with toString().
			for (Iterator it = expressionIds.iterator(); it.hasNext();) {
				j ++;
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
	
}
