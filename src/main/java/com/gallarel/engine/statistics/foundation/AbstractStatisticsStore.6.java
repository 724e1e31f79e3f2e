package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsIndicator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC store for statistics dashboards, indicators, diagrams and their expressions. Every method
 * works on the caller's Connection and never commits, rolls back or closes it; only the statements
 * and result sets it opens are closed here.
 */
public class AbstractStatisticsStore implements IStatisticsStore {
    private final static Log log = LogFactory.getLog("MatrixStatistic");

    /**
     * Overwrites every editable dashboard column for the row whose ID is model.getId(), and stamps
     * LAST_MODIFIED_DATE with the current time.
     */
    public void updateStatisticsDashboard(StatisticsDashboard model, Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        try {
            log.info("update Statistics Dashbord, name=" + model.getName() + " englishName=" + model.getAlias());
            StringBuffer sql = new StringBuffer();
            // getSchema() is prepended with no separator, so a schema prefix must carry its own
            // trailing dot.
            sql.append(" UPDATE " + getSchema() + "WF_STATS_DASHBOARD SET NAME=?,ALIAS=?,DESCRIPTION=?,");
            sql.append("ISPUBLISHED=?,TYPE=?,VALUE_TYPE=?,VALUE_VALUE=?,TOTAL_VALUE_TYPE=?,TOTAL_VALUE=?,");
            sql.append("PERMIT_MIN_VALUE=?,PERMIT_MAX_VALUE=?,ALERT_MIN_VALUE=?,ALERT_MAX_VALUE=?,LAST_MODIFIED_DATE=?,DISPLAY_TYPE=?,LARGE_PART=?,SMALL_PART=? ");
            sql.append(" WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            // Parameters are bound positionally, so the setter order must match the SET list
            // exactly: 17 columns and then ID as the 18th placeholder. Adding a column means
            // adding its setter at the same position.
            int i=0;
            stmt.setString(++i, model.getName());
            stmt.setString(++i, model.getAlias());
            stmt.setString(++i, model.getDescription());
            stmt.setInt(++i, model.getIsPublished());
            // getType(), getValueType() and getTotalValueType() are dereferenced, so a null on any
            // of them throws here and is rethrown as MFFoundationException.
            stmt.setInt(++i, model.getType().getValue());
            stmt.setInt(++i, model.getValueType().getValue());
            stmt.setString(++i, model.getValueValue());
            stmt.setInt(++i, model.getTotalValueType().getValue());
            stmt.setString(++i, model.getTotalValue());
            stmt.setString(++i, model.getPermitMinValue());
            stmt.setString(++i, model.getPermitMaxValue());
            stmt.setString(++i, model.getAlertMinValue());
            stmt.setString(++i, model.getAlertMaxValue());
            // The timestamp comes from the JVM clock, not the database clock.
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(++i, curTime);
            stmt.setString(++i, model.getDisplayType());
            stmt.setInt(++i, model.getLargePart());
            stmt.setInt(++i, model.getSmallPart());
            stmt.setString(++i, model.getId());
            if (log.isDebugEnabled()) {
                log.debug(sql.toString());
            }
            // The affected row count is not checked, so an unknown ID changes nothing and raises
            // no error.
            stmt.executeUpdate();
            
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.error("update Statistics Dashbord,name=" + model.getName() + " englishName=" + model.getAlias());
            throw new MFFoundationException(e);
        } finally {
            // Errors while closing are swallowed, so they cannot replace the exception already
            // being rethrown.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }
    }
        
    /**
     * Updates name, alias, description, table id and modification time of one indicator. There are
     * six placeholders, with ID last.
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
     * Writes isPublished to the diagram row as given, with no range check on the value.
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
     * Deletes the given diagrams together with the dimensions found for them. A null or empty list
     * does nothing except log.
     */
    public void deleteStatisticsDiagram(List diagramIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.deleteStatisticsModel(diagramIds)开始执行。modelIds=" + 
                    (diagramIds != null ? diagramIds.toString() : "null"));
            if (diagramIds != null && diagramIds.size() > 0) {
                // Dimension ids are looked up and deleted before the diagram rows themselves are
                // removed.
                List dimensionIds = getDimensionIdsOfDiagram(diagramIds,conn);
                if (dimensionIds != null && dimensionIds.size() > 0) {
                    deleteDimension(dimensionIds,conn);
                }
                
                StringBuffer sql = new StringBuffer();
                sql.append(" DELETE FROM " + getSchema() + "WF_STATS_DIAGRAM ");
                // One placeholder is added per id, joined with OR; for example, three ids give "
                // WHERE ID=?  OR ID=?  OR ID=? ". The bind loop below must fill exactly that many,
                // in iteration order.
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
                    // Each element is bound through toString(), so ids may be any type, but a null
                    // element throws and the whole call fails.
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
     * Deletes dashboard rows by id. A null or empty list returns at once, before any SQL is built,
     * so no unfiltered DELETE is ever issued.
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
     * Deletes indicators together with their dynamic conditions, static conditions, measures and
     * variables. A null or empty list returns before anything is touched.
     */
    public void deleteStatisticsIndicator(List indicatorIds,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("delete Statistics Indicator been called,indicatorIds=" + (indicatorIds != null ? indicatorIds.toString() : "null"));
            if (indicatorIds == null || indicatorIds.size() < 1) {
                return;
            }
            
            // Dependent rows go first and the indicator rows last. The steps share the caller's
            // connection and nothing is committed here, so a failure partway leaves earlier
            // deletes to the caller's transaction handling.
            deleteDynamicConditionOfIndicator(indicatorIds,conn);
            
            deleteStaticConditionOfIndicator(indicatorIds,conn);
            
            deleteMeasureOfIndicator(indicatorIds,conn);
            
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
     * Returns the expressions linked to one dimension sub-item. The result is an empty list, never
     * null, when there are none.
     */
    public List getExpressionsOfDimensionSubItem(String subItemId,Connection conn) throws MFFoundationException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            log.info("StatisticsStore.getExpressionsOfDimensionSubItem(subItemId)开始执行。subItemId=" + subItemId);
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT A.ID, A.LOGIC_SYMBOL, A.LEFT_PARENTHESIS, A.VARIABLE_ENGLISH_NAME, A.OPERATOR, A.VALUE,");
            sql.append("  A.RIGHT_PARENTHESIS,A.VALUE_TYPE FROM " + getSchema() + "WF_STATS_EXPRESSION A, WF_STATS_SUBITEM_EXPRESSIONS B WHERE A.ID=B.EXPRESSION_ID ");
            // Ordering by the link's CREATED_DATE returns the expressions in the order they were
            // attached to the sub-item.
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
                // getInt yields 0 for a SQL NULL, so missing symbol, parenthesis, operator or
                // value-type columns read as 0.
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
     * Collects EXPRESSION_ID values linked to any of the given sub-items. It returns null for a
     * null or empty list and a possibly empty list otherwise, so callers must handle both.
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
                Expression expression = null;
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
        return null;
    }
    
    /**
     * 根据itemId找到对应的subItemIds
     */
    private List getDimensionSubItemIdsOfItem(List itemIds,Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get dimension sub itemIds of items #" + (itemIds != null ? itemIds.toString() : "null"));
        }
        // Returns null for a null or empty list, but an empty list when the query finds no rows.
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
            // Only SQLException is caught here; runtime errors such as a null id propagate
            // unwrapped. The SQLException is logged above, and the thrown exception carries only
            // the message.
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
     * Collects WF_STATS_DIMENSION_ITEM ids for the given dimensions using the same OR-chained
     * placeholders, one per dimension id.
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
                DimensionItem item = null;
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
        
        // Reached only for a null or empty list; a query with no rows returns an empty list
        // instead.
        return null;
    }
    
}
