/*
 * Reads workflow tasks for a user from MySQL: one active task, a page of active or historical
 * tasks, or a page of tasks joined with business-object columns. Each method builds SQL text in
 * the same order: a fixed column list, a security clause from the inherited criteria builders, an
 * optional caller filter, tenant and organization conditions switched on by MAppProperties, an
 * optional sort clause and a MySQL LIMIT. The inherited setUserParameters then binds the security
 * clause's placeholders starting at index 1, so no placeholder may come before that clause. Paged
 * methods also run a COUNT(*) query over the same conditions to fill a BasicPage.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on inherited helpers for schema prefix, security clauses, parameter binding, row mapping,
 * FROM clauses and row counts. None of its methods close the connection; the caller owns it.
 */
public class MySqlTaskStore extends AbstractTaskStore implements TaskStore {

    /**
     * Messages and SQL failures go to the MatrixLogic log; the full generated SQL text goes to
     * MatrixSQL, and only at debug level.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the first active task that the user may see and that matches the raw SQL filter, in
     * sortFilter order, or null when no row matches. Unlike the paged methods, this one binds
     * tenant and organization ids as parameters rather than inlining them.
     */
    public TaskVO fetchTask(MFUser user, String filter, String sortFilter, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled())
            log.debug(new StringBuilder("fetch a task of filter#").append(filter).toString());
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
            sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            // getSchema's result is put straight in front of the table name with nothing between
            // them, and the WHERE keyword is added here because the security clause follows at
            // once.
            sql.append(new StringBuilder(" FROM  ").append(this.getSchema()).append("WF_INS_TASK WHERE ").toString());
            // The security clause comes first after WHERE, so its placeholders are numbered from
            // 1, matching setUserParameters below.
            String securityStr = this.generateCriteria(user.getUserId(),
                user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
            sql.append(securityStr);
            String whereFilter = null;
            //	检查过滤器
            if (filter != null && filter.trim().length() != 0) {
                // The filter is wrapped in parentheses so an OR inside it cannot escape the AND
                // and widen the security clause.
                whereFilter = new StringBuilder(" AND ( ").append(filter).append(" ) ").toString();
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                // Only a placeholder is added here; the tenant value is bound after the user
                // parameters, in this same order.
                sql.append(" AND TENANT_ID = ? ");
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                sql.append(" AND ORG_ID = ? ");
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(new StringBuilder(" ").append(sortFilter.toString()).toString());
            }
            // MySQL offset 0, row count 1: only the first row after any sort is returned.
            sql.append(" LIMIT 0 , 1 ");

            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            // setUserParameters returns the last index it used, so ++i continues the numbering; if
            // the user's clause takes three slots, tenant is bound at 4 and organization at 4 or
            // 5.
            i = setUserParameters(user, stmt, i);
            if (MAppProperties.getInstance().isTenantEnable()) {
                stmt.setString(++i, MAppContext.getTenantId());
            }
            if (MAppProperties.getInstance().isGroupEnable()) {
                stmt.setString(++i, MAppContext.getOrgId());
            }
            rset = stmt.executeQuery();
            TaskVO task = null;
            // With LIMIT 1 this loop runs at most once; if no row comes back, task stays null and
            // null is returned.
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
            }
            return task;
        }
        catch (SQLException e) {
            // The SQLException is printed and logged with its stack, then replaced by an
            // MFFoundationException whose message names the filter.
            e.printStackTrace();
            log.fatal(new StringBuilder("Unable to query tasks of").append("filter#").append(filter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query tasks of").append("filter#").append(filter).toString());
        }finally {
            // Result set is closed before its statement; a failure while closing is only printed,
            // so it never hides the method's result or exception.
            try {
                if(rset != null) {
                    rset.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one page of active tasks plus the total count of matching rows. When isAuthed is
     * false, the security clause is left out and every task passing the filter, tenant and
     * organization conditions is visible. sessionId is not read here.
     */
    public Page queryTasks(MFUser user, String filter, String sortFilter, String sessionId, int start, int count, boolean isAuthed, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled())
            log.debug(new StringBuilder("query a tasks of filter#").append(filter).toString());
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
            sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            sql.append(new StringBuilder(" FROM  ").append(this.getSchema()).append("WF_INS_TASK ").toString());
            sql.append(" WHERE ");
            String securityStr = "";
            // The security clause is built once and kept, so the count query below uses exactly
            // the same text.
            if(isAuthed) {
                securityStr = this.generateCriteria(user.getUserId(),
                    user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
            }
            else {
                // An always-true condition keeps the WHERE valid so every later clause can start
                // with AND.
                sql.append(" 1=1 ");
            }
            //	检查过滤器
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ( ");
                whereFilter.append(filter);
                whereFilter.append(" ) ");
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                // Here the tenant id is written into the SQL as a quoted literal, so the only
                // bound parameters are those of the security clause.
                whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(new StringBuilder(" ").append(sortFilter.toString()).toString());
            }
            // MySQL LIMIT offset, count: start 20 and count 10 give " LIMIT 20 , 10", rows 21
            // through 30 of the sorted result.
            sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ").append(count).toString());

            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            // Without the security clause there are no placeholders, so nothing is bound.
            if(isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            rset = stmt.executeQuery();
            // Each row becomes a new TaskVO filled by getTaskVOFromResultSet, kept in result
            // order.
            List taskList = new ArrayList();
            TaskVO task = null;
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
                taskList.add(task);
            }

            //组装获取查询总数的SQL
            StringBuffer sqlSize = new StringBuffer();
            // Same table and conditions as the page query, without sort or LIMIT, so the total
            // counts all matching rows, not only this page.
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(new StringBuilder(" FROM  ").append(this.getSchema()).append("WF_INS_TASK ").toString());
            sqlSize.append(" WHERE ");
            if(isAuthed) {
                sqlSize.append(securityStr);
            }
            else {
                sqlSize.append(" 1=1 ");
            }
            sqlSize.append(whereFilter.toString());

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            // The count query is a separate statement, so its parameter numbering starts again at
            // 1.
            i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            // getEntityTotalSize reads the single COUNT(*) value; BasicPage pairs it with this
            // page's rows and the requested start and count.
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(taskList, start, count, totalSize);
            return page;
        }
        catch (SQLException e) {
            // Both statements and result sets are closed in the finally block even when this path
            // throws.
            e.printStackTrace();
            log.fatal(new StringBuilder("Unable to query tasks of").append("filter#").append(filter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query tasks of").append("filter#").append(filter).toString());
        }finally {
            try {
                if(rset != null) {
                    rset.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(rsSize != null) {
                    rsSize.close();
                }
                if(stmtSize != null) {
                    stmtSize.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a page of active tasks joined to business-object columns described by queryModel,
     * plus the total count. Task columns are read through alias t and business columns through
     * alias bo, so getFromStr and the association filter must define those aliases.
     */
    public Page queryTasks(MFUser user, QueryBizTaskModel queryModel,
                           String filter, String sortFilter, String sessionId, int start, int count, boolean isAuthed, Connection conn)
        throws MFFoundationException {
        if(log.isDebugEnabled())
            log.debug(new StringBuilder("query biz tasks of filter#").append(filter).toString());
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            //	字段
            sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
            sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
            sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
            sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
            //	业务字段
            List queryFields = queryModel.getQueryBizFields();
            for (Iterator iter = queryFields.iterator(); iter.hasNext();) {
                QueryBizField field = (QueryBizField) iter.next();
                String colName = field.getColName();
                // A column named AMOUNT is added as ",bo.AMOUNT AS B_AMOUNT"; the B_ prefix keeps
                // business columns apart from task columns of the same name.
                sql.append(new StringBuilder(",bo.").append(colName).toString());
                sql.append(new StringBuilder(" AS B_").append(field.getColName()).toString());
            }
            sql.append(this.getFromStr(queryModel));
            sql.append(" WHERE ");
            // The association filter is the first WHERE condition, so no always-true condition is
            // needed even when isAuthed is false.
            sql.append(queryModel.getAssosiationFilter());
            String securityStr = "";
            if(isAuthed) {
                // The security clause here is built by generateTOCriteria and wrapped in
                // parentheses so its own ORs stay inside the AND.
                sql.append(" AND (");
                securityStr = this.generateTOCriteria(user.getUserId(),
                    user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
                sql.append(" ) ");
            }
            //	检查过滤器
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ( ");
                whereFilter.append(filter);
                whereFilter.append(" ) ");
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                // Tenant and organization columns are qualified with t so they refer to the task
                // table in the join.
                whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(new StringBuilder(" ").append(sortFilter.toString()).toString());
            }
            sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ").append(count).toString());

            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            // Binding still starts at 1, which lines up because the association filter comes
            // before the security clause in this query.
            rset = stmt.executeQuery();

            // getListFromResult turns rows into list entries using queryModel, which knows the
            // business columns selected above.
            List taskList = getListFromResult(queryModel, rset);
            //组装获取查询总数的SQL
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(this.getFromStr(queryModel));
            sqlSize.append(" WHERE ");
            sqlSize.append(queryModel.getAssosiationFilter());
            // The count query is rebuilt instead of reusing whereFilter; it keeps the same
            // conditions but puts the filter before the security clause, so setUserParameters
            // numbering from 1 lines up only while the filter text holds no ? placeholders.
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sqlSize.append(" AND (");
                sqlSize.append(filter);
                sqlSize.append(" ) ");
            }
            if(isAuthed) {
                sqlSize.append(" AND (");
                sqlSize.append(securityStr);
                sqlSize.append(" ) ");
            }

            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }

            //查询数据量
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            // New statement, so parameter numbering restarts at 1.
            i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // The total comes from the count query, not from the size of taskList, which LIMIT
            // caps at count.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);
            return page;
        }
        catch (SQLException e) {
            e.printStackTrace();
            log.fatal(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString());
        }finally {
            try {
                if(rset != null) {
                    rset.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(rsSize != null) {
                    rsSize.close();
                }
                if(stmtSize != null) {
                    stmtSize.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the joined active-task query but reads historical tasks through getFromHisStr;
     * sessionId is not read.
     */
    public Page queryTaskHistorys(MFUser user,
                                  QueryBizTaskModel queryModel, String filter, String sortFilter, String sessionId, int start,
                                  int count, boolean isAuthed, Connection conn)
        throws MFFoundationException {
        if(log.isDebugEnabled())
            log.debug(new StringBuilder("query biz task historys of filter#").append(filter).toString());
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            //	字段
            sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
            sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
            sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
            sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
            //	业务字段
            List queryFields = queryModel.getQueryBizFields();
            for (Iterator iter = queryFields.iterator(); iter.hasNext();) {
                QueryBizField field = (QueryBizField) iter.next();
                String colName = field.getColName();
                sql.append(new StringBuilder(",bo.").append(colName).toString());
                sql.append(new StringBuilder(" AS B_").append(field.getColName()).toString());
            }
            // No WHERE keyword is appended between the FROM text and the association filter here,
            // unlike the active-task version, so the keyword has to come from getFromHisStr or
            // from the association filter.
            sql.append(this.getFromHisStr(queryModel));
            sql.append(queryModel.getAssosiationFilter());
            String securityStr = "";
            // Security is ANDed after the association filter and wrapped in parentheses, as in the
            // active-task join.
            if(isAuthed) {
                sql.append(" AND (");
                securityStr = this.generateTOCriteria(user.getUserId(),
                    user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
                sql.append(" ) ");
            }

            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ( ");
                whereFilter.append(filter);
                whereFilter.append(" ) ");
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(new StringBuilder(" ").append(sortFilter.toString()).toString());
            }
            // Same offset and row count LIMIT as the other paged queries, for example start 0 and
            // count 15 gives the first 15 rows.
            sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ").append(count).toString());

            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            rset = stmt.executeQuery();
            List taskList = getListFromResult(queryModel, rset);

            //组装获取查询总数的SQL
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            // The count query uses the same FROM text and association filter, so the WHERE keyword
            // rule above applies to both queries.
            sqlSize.append(this.getFromHisStr(queryModel));
            sqlSize.append(queryModel.getAssosiationFilter());
            // Filter, security, tenant and organization conditions follow here in a different
            // order from the page query, but with the same AND semantics.
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sqlSize.append(" AND (");
                sqlSize.append(filter);
                sqlSize.append(" ) ");
            }
            if(isAuthed) {
                sqlSize.append(" AND (");
                sqlSize.append(securityStr);
                sqlSize.append(" ) ");
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            //查询数据量
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            // Restart numbering for the separate count statement.
            i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // The page holds at most count history rows; totalSize covers all matching history
            // rows.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);
            return page;
        }
        catch (SQLException e) {
            e.printStackTrace();
            log.fatal(new StringBuilder("Unable to query biz task historys of filter#").append(filter)
                .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query biz task historys of filter#")
                .append(filter).toString());
        }finally {
            try {
                if(rset != null) {
                    rset.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(rsSize != null) {
                    rsSize.close();
                }
                if(stmtSize != null) {
                    stmtSize.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a page of historical tasks from WF_HIS_TASK, built the same way as the unjoined
     * active-task page: optional security clause, shared filter text, literal tenant and
     * organization ids, and a matching COUNT(*) query.
     */
    public Page queryTaskHistorys(MFUser user, String filter, String sortFilter, String sessionId,
                                  int start, int count, boolean isAuthed, Connection conn) throws MFFoundationException {
        if(log.isDebugEnabled())
            log.debug(new StringBuilder("query a task historys of filter#").append(filter).toString());
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
            sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            // Reads the history table with the same column list, so getTaskVOFromResultSet maps
            // history rows just as it maps active ones.
            sql.append(new StringBuilder(" FROM  ").append(this.getSchema()).append("WF_HIS_TASK ").toString());
            String securityStr = "";
            sql.append(" WHERE ");
            if(isAuthed) {
                securityStr = this.generateCriteria(user.getUserId(),
                    user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
            }
            else {
                // With no security clause, an always-true condition lets the shared AND clauses
                // follow.
                sql.append(" 1=1 ");
            }
            //	检查过滤器
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ( ");
                whereFilter.append(filter);
                whereFilter.append(" ) ");
            }
            //多租户
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }
            //多组织
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                sql.append(new StringBuilder(" ").append(sortFilter.toString()).toString());
            }
            // MySQL LIMIT offset, count: start 0 and count 50 return up to the first 50 history
            // rows.
            sql.append(new StringBuilder(" LIMIT ").append(start).append(" , ").append(count).toString());

            stmt = conn.prepareStatement(sql.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            // Only the security clause has placeholders, so nothing is bound when isAuthed is
            // false.
            if(isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            rset = stmt.executeQuery();
            List taskList = new ArrayList();
            TaskVO task = null;
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
                taskList.add(task);
            }

            //组装获取查询总数的SQL
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(new StringBuilder(" FROM  ").append(this.getSchema()).append("WF_HIS_TASK ").toString());
            sqlSize.append(" WHERE ");
            if(isAuthed) {
                sqlSize.append(securityStr);
            }
            else {
                sqlSize.append(" 1=1 ");
            }
            // Count query ends with the same shared conditions as the page query but has no sort
            // or LIMIT.
            sqlSize.append(whereFilter.toString());
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if(sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            // The separate count statement binds its own parameters from 1.
            i = 0;
            if(isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // BasicPage receives this page's rows, the requested start and count, and the full
            // count.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);
            return page;
        }
        catch (SQLException e) {
            // Logged with its stack and replaced by an MFFoundationException naming the filter;
            // the finally block still closes everything opened so far.
            e.printStackTrace();
            log.fatal(new StringBuilder("Unable to query task history s of").append("filter#").append(filter)
                .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query task historys of").append("filter#")
                .append(filter).toString());
        }finally {
            // Each resource is closed only if it was opened, so a failure partway through the
            // method leaves nothing open.
            try {
                if(rset != null) {
                    rset.close();
                }
                if(stmt != null) {
                    stmt.close();
                }
                if(rsSize != null) {
                    rsSize.close();
                }
                if(stmtSize != null) {
                    stmtSize.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
