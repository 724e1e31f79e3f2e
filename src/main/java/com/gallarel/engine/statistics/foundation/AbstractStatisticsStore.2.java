package com.gallarel.engine.statistics.foundation;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.Variable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC store for variables, measures and dimensions of statistics indicators. Every method runs on
 * the Connection passed in and never commits, rolls back or closes it, so the caller owns the
 * transaction and the connection. Each method closes only its own statements and result sets, in
 * finally, and ignores errors raised while closing.
 */
public class AbstractStatisticsStore implements IStatisticsStore {
    /** Logger */
    private static final Log log = LogFactory.getLog("MatrixStatistic");

    public List getVariablesOfIndicator(String indicatorId, Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get variables of indicator #" + indicatorId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
            // The schema prefix is joined directly to the table name, so it must already end with
            // its separator.
            strSQL.append(" SELECT ID, NAME,ATTRIBUTE,TYPE, CREATED_DATE,ENGLISH_NAME" + " FROM "
                            + this.getSchema() + "WF_STATS_VARIABLE ");
            // Rows come back in creation order, and rows with equal CREATED_DATE come back in
            // whatever order the database chooses. No match yields an empty list, never null.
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
                Timestamp createdDate = rs.getTimestamp(5);
                String englishName = rs.getString(6);
                variable.setId(id);
                variable.setName(name);
                variable.setProperty(attribute);
                variable.setType(type);
                variable.setEnglishName(englishName);
                variable.setCreatedDate(createdDate);
                // The indicator id comes from the argument. It equals the column value because the
                // WHERE clause matches on it.
                variable.setIndicatorId(indicatorId);
                variables.add(variable);
            }
            return variables;
        } catch (SQLException e) {
            // The SQLException is written only to the log. The thrown MFFoundationException
            // carries the message text alone.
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
            // No match returns null. If several rows share the id, the last row read wins.
            while (rs.next()) {
                variable = new Variable();
                String id = rs.getString(1);
                String indicatorId = rs.getString(2);
                String name = rs.getString(3);
                String attribute = rs.getString(4);
                int type = rs.getInt(5);
                Timestamp createdDate = rs.getTimestamp(6);
                String englishName = rs.getString(7);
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
            // The id is taken from the caller. Nothing here generates or checks it, so a duplicate
            // surfaces as the database's SQLException.
            ps.setString(1, variable.getId());
            ps.setString(2, variable.getIndicatorId());
            ps.setString(3, variable.getName());
            ps.setString(4, variable.getProperty());
            ps.setInt(5, variable.getType());
            // The variable must carry a created date. It is copied into a Timestamp through
            // getTime, and a null date throws NullPointerException before the insert runs.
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
            // An unknown id updates zero rows and is not reported.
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

    public void deleteVariable(String indicatorId,
                               List varIds,
                               Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete variable indicatorId:" + indicatorId + " varIds:" + (varIds == null ? "null"
                            : varIds.toString()));
        }
        // A null or empty id list, or a blank indicator id, deletes nothing and raises no error.
        // Related rows are left untouched as well.
        if (varIds == null || varIds.size() == 0 || indicatorId == null || indicatorId.trim().length() == 0) {
            return;
        }
        PreparedStatement ps = null;
        try {
            // This must run before the DELETE below. The expression and measure updates find their
            // rows through a subselect on WF_STATS_VARIABLE by ID. Once the variable rows are
            // gone, that subselect matches nothing and the old English names would stay in place.
            deleteRelativeOfVariable(indicatorId, varIds, connection);
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" DELETE FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_VARIABLE WHERE INDICATOR_ID=? ")
                            .toString());
            // The placeholders follow varIds one to one. For two ids the SQL ends "WHERE
            // INDICATOR_ID=? AND ( ID=? OR ID=? )", giving three parameters in all.
            int size = varIds.size();
            if (size > 0) {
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
            ps.setString(++index, indicatorId);
            for (Iterator iter = varIds.iterator(); iter.hasNext();) {
                // Elements are bound through toString(), so any element type works, but a null
                // element throws NullPointerException.
                String varId = iter.next().toString();
                ps.setString(++index, varId);
            }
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
        // Repeats the caller's guard, so a direct call with no ids or a blank indicator id is also
        // a no-op.
        if (varIds == null || varIds.size() == 0 || indicatorId == null || indicatorId.trim().length() == 0) {
            return;
        }
        // Dynamic conditions are deleted outright, while expressions and measures are kept with
        // their variable name cleared. All three statements run in the caller's transaction, so a
        // failure midway leaves earlier changes to the caller's commit or rollback.
        try { // 删除动态条件
            StringBuffer strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" DELETE FROM ")
                            .append(this.getSchema())
                            .append("WF_STATS_DYNAMIC_CONDITION WHERE INDICATOR_ID=? ")
                            .toString());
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
            // Each statement is closed before ps is reassigned, so only the latest one is left for
            // the finally block. Closing an already closed JDBC statement has no effect, so the
            // second close there is harmless.
            ps.close();
            // 更新表达式
            strSQL = new StringBuffer();
            strSQL.append(new StringBuilder(" UPDATE ")
                            .append(this.getSchema())
                            .append("WF_STATS_EXPRESSION SET VARIABLE_ENGLISH_NAME=?")
                            .toString());
            // The subselect turns the variable ids into their English names, and the outer filter
            // limits the change to this indicator. For ids [a, b] the tail reads "IN(SELECT
            // ENGLISH_NAME FROM <schema>WF_STATS_VARIABLE WHERE ID=? OR ID=? )".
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
            // Parameter 1 is SQL NULL, which clears VARIABLE_ENGLISH_NAME on the matching
            // expressions. The indicator id goes in 2 and the variable ids in 3..n+2, in list
            // order.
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
            // Same binding as the expression update: NULL clears the measure's variable name, then
            // the indicator id, then each variable id.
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
            // There is no ORDER BY, so the order of the measures depends on the database.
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
                // Same rule as for dimensions: a measure row with a null CREATED_DATE ends the
                // call with NullPointerException.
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
            // Dimensions come back in creation order, each with its items already loaded.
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
                // Only the value 1 means true. SQL NULL reads as 0 through getInt, so it maps to
                // false.
                dimension.setIsRestrainCondition(isRestrain == 1 ? true : false);
                dimension.setDiagramId(diaId);
                // CREATED_DATE must be non-null. A null column makes getTime throw
                // NullPointerException, which the SQLException handler does not catch.
                dimension.setCreatedDate(new Date(createdDate.getTime()));
                // The item query runs while this result set is still open on the same connection,
                // so the driver must allow more than one open statement per connection.
                List items = this.getDimensionItemsOfDimension(id, connection);
                // LinkedHashSet keeps the CREATED_DATE order of the items and drops any item equal
                // to one already added.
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

    public List getDimensionItemsOfDimension(String dimensionId,
                                             Connection connection) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get dimension items of dimensionId #" + dimensionId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer strSQL = new StringBuffer();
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
                // getDouble and getInt return 0 for SQL NULL, so missing intervals and day counts
                // read as 0.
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
                item.setDimensionId(dimensionId);
                item.setCreatedDate(new Date(createdDate.getTime()));
                // Sub-items are fetched with one query per item, so a dimension with 3 items costs
                // 4 queries here.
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
}
