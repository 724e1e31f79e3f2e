package com.gallarel.engine.statistics.foundation;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each method runs one prepared statement on the caller's connection, which it never commits or
 * closes. Any failure is logged and rethrown as MFFoundationException, and the statement is closed
 * in finally.
 */
public class AbstractStatisticsStore implements IStatisticsStore {
    private static final Log log = LogFactory.getLog("MatrixStatistic");


    /**
     * 更新统计表
     *
     * @throws MFFoundationException
     */
    public void updateStatisticsTable(StatisticsTable table, Connection conn) throws MFFoundationException {

        PreparedStatement pstmt = null;
        // A null table is ignored silently rather than reported.
        if (table == null) {
            return;
        }
        try {
            log.info("StatisticsStore.updateStatisticsTable(table,conn)开始执行。tableId=" + table.getId());

            StringBuffer sbuf = new StringBuffer();
            // The getSchema() result is joined straight onto the table name with nothing in
            // between, so it must carry its own separator. The same holds for every table name in
            // this class.
            sbuf.append(" UPDATE " + getSchema() + "WF_STATS_TABLE SET ST_NAME=?,ST_ALIAS=?,ST_RESOURCE=?,ST_FROM_TYPE=?,ST_ENTITY_TYPE=?");
            sbuf.append(" ,ST_CONDITIONS=?,ST_DESC=?,ST_LAST_DATE=?,ST_IS_VALID=? ");
            sbuf.append(" WHERE ST_ID=?");
            // Only the SQL text is logged; bound values are not.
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
            // ST_LAST_DATE is always stamped with the current time, never taken from the table
            // object.
            pstmt.setTimestamp(++index, new Timestamp(System.currentTimeMillis()));
            pstmt.setInt(++index, table.getIsValid());
            // ST_ID is the last placeholder, and the setters must follow the SET list column for
            // column. An id that matches no row updates nothing and raises no error.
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
            // Errors while closing are swallowed so they cannot replace the exception thrown from
            // the try block.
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
        PreparedStatement pstmt = null;

        // A null or empty list returns at once, so no statement with a bare WHERE-less DELETE is
        // ever built.
        if (tableIds == null || tableIds.size() == 0) {
            return;
        }
        try {

            log.info("StatisticsStore.deleteStatisticsTables(tableIds,conn)开始执行。tableIds=" + tableIds.toString());

            //删除实体字段数据
            deleteStatisticsFieldByTableId(tableIds, conn);

            // The field rows of these tables were deleted just before this, on the same
            // connection. The two deletes only commit or roll back together when the caller has
            // turned off auto-commit.
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" DELETE FROM " + getSchema() + "WF_STATS_TABLE ");
            // One placeholder per id, joined by OR. Three ids give " WHERE ST_ID=? OR ST_ID=? OR
            // ST_ID=?". The binding loop below must set exactly that many values, so the list must
            // not change in between.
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
                // Ids are bound through toString(), so they need not be Strings. A null element
                // throws here and surfaces as MFFoundationException. A repeated id deletes nothing
                // extra.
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
        PreparedStatement pstmt = null;
        // A null field is ignored silently; nothing is inserted.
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
            // The id comes from the caller; nothing here generates it.
            pstmt.setString(++index, field.getId());
            pstmt.setString(++index, field.getName());
            pstmt.setString(++index, field.getAlias());
            pstmt.setString(++index, field.getField());
            pstmt.setInt(++index, field.getType());
            pstmt.setString(++index, field.getTableId());
            // The created date is this process's clock at insert time.
            // getStatisticsFieldsByTableId sorts on it, so fields come back in the order they were
            // created.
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
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List list = new ArrayList();

        try {
            log.info("StatisticsStore.getStatisticsFieldsByTableId(tableId,conn)开始执行。tableId=" + tableId);
            // A null or blank id returns an empty list, never null. The start is still logged.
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
                // Column indexes follow the SELECT list order; adding a column there shifts every
                // later getter.
                int index = 0;
                StatisticsField field = new StatisticsField();
                field.setId(rs.getString(++index));
                field.setName(rs.getString(++index));
                field.setAlias(rs.getString(++index));
                field.setField(rs.getString(++index));
                field.setType(rs.getInt(++index));
                // The table id is copied from the argument because the query already filters on
                // it.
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
            // Only the first matching row is read, because the return inside the loop ends it. No
            // row, or a null or blank id, gives null.
            while (rs.next()) {
                int index = 0;
                field.setName(rs.getString(++index));
                field.setAlias(rs.getString(++index));
                field.setField(rs.getString(++index));
                field.setType(rs.getInt(++index));
                field.setTableId(rs.getString(++index));
                // The id is taken from the argument, since it is not in the SELECT list.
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
        PreparedStatement pstmt = null;
        // A null field is ignored silently; nothing is updated.
        if (field == null) {
            return;
        }

        try {
            log.info("StatisticsStore.updateStatisticsField(field,conn)开始执行。fieldId=" + field.getId());
            StringBuffer sbuf = new StringBuffer();
            // SF_TABLE_ID and SF_CREATED_DATE are not in the SET list. An update therefore cannot
            // move a field to another table or change its place in the creation-ordered list.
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
        PreparedStatement pstmt = null;

        // A null or empty list returns at once; otherwise the DELETE below would have no WHERE
        // clause.
        if (fieldIds == null || fieldIds.size() == 0) {
            return;
        }
        try {

            log.info("StatisticsStore.deleteStatisticsFields(fieldIds,conn)开始执行。fieldIds=" + fieldIds.toString());

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" DELETE FROM " + getSchema() + "WF_STATS_FIELD ");
            // Same OR chain as for tables: one placeholder per id, bound in list order by the loop
            // below.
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
        PreparedStatement pstmt = null;

        if (tableIds == null || tableIds.size() == 0) {
            return;
        }
        try {

            // This also runs as the first step of deleteStatisticsTables. An empty or null list is
            // a no-op there too.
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
                // Despite its name, fieldId holds a table id here, matched against SF_TABLE_ID.
                // Every field of each listed table is removed.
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
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        if (tableId == null || tableId.trim().length() == 0) {
            return false;
        }


        try {

            log.info("StatisticsStore.validateRelationOfStatisticsTable(tableId,conn)开始执行。tableId=" + tableId);

            StringBuffer sbuf = new StringBuffer();
            // The answer is true when at least one WF_STATS_INDICATOR row refers to the table. A
            // null or blank id gives false without a query.
            sbuf.append(" SELECT COUNT(ID) FROM " + getSchema() + "WF_STATS_INDICATOR WHERE TABLE_ID=? ");
            if (log.isDebugEnabled()) {
                log.debug(sbuf.toString());
            }
            pstmt = conn.prepareStatement(sbuf.toString());
            pstmt.setString(1, tableId);
            rs = pstmt.executeQuery();
            // COUNT always yields exactly one row, so this loop body runs once.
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
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // A null or blank alias returns false before any query. tableId is not checked here.
        if (fieldAlias == null || fieldAlias.trim().length() == 0) {
            return false;
        }


        try {

            log.info("StatisticsStore.isFieldAliasExist(tableId,fieldId,fieldAlias,conn)开始执行。tableId=" + tableId + ";fieldId=" + fieldId + ";fieldAlias=" + fieldAlias);

            StringBuffer sbuf = new StringBuffer();
            sbuf.append(" SELECT COUNT(SF_ID) FROM " + getSchema() + "WF_STATS_FIELD WHERE SF_TABLE_ID=? AND SF_ALIAS=? ");
            // When a field id is given, the count covers only that one field, so the answer is
            // whether that field itself carries the alias. Without one, every field of the table
            // is checked. The same test guards the binding below, and both must stay identical or
            // the placeholder count will not match.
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
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        // A null or blank indicator id returns an empty list, never null.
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
                // Null or blank ATTRIBUTE values are dropped and duplicates are kept. With no
                // ORDER BY, the order is whatever the database returns.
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
