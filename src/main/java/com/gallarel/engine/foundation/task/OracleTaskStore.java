/*
 * Reads workflow task rows from Oracle tables through caller-supplied JDBC connections and returns
 * them either as one page plus a total count, or as a single locked row. Each paging method builds
 * its SQL text in three nested selects: the innermost applies conditions and sorting, the middle
 * numbers rows with rownum, and the outer keeps one window of those numbers. A second COUNT(*)
 * statement with the same conditions gives the total stored in the BasicPage. The conditions are
 * security criteria text whose placeholders are filled by setUserParameters, the caller's raw
 * filter, optional tenant and org equality taken from MAppContext, and a raw sortFilter appended
 * last. The biz variants join business columns described by QueryBizTaskModel. fetchTask takes the
 * first matching row with FOR UPDATE.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TaskStore接口针对于Oracle的实现
 */
public class OracleTaskStore extends AbstractTaskStore implements TaskStore {
    /**
     * Named logger for the debug line each method writes on entry and for the fatal entry written
     * when a query fails.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Separate named logger that gets every built SQL string at debug level just before it is
     * prepared, so SQL tracing can be switched on apart from the general debug output.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Pages through WF_INS_TASK. start is a zero-based row offset and count is the page size. The
     * result holds at most count TaskVO rows and the total number of rows that match the same
     * conditions without paging. Statements and result sets are closed here, but conn is left open
     * for the caller.
     */
    @Override
    public Page queryTasks(MFUser user, String filter, String sortFilter, String sessionId, int start, int count,
            boolean isAuthed, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("query a tasks of filter#").append(filter).toString());
        }
        // These are declared outside the try block so the finally block can close whichever of
        // them were opened before a failure.
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            // Oracle assigns rownum as rows leave a query block. The sort therefore has to run in
            // the innermost select, and the number has to be taken one level up, or it would
            // follow fetch order instead of sort order. The outer level is needed because a
            // condition such as rownum >= 21 on the same level would never be true.
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION,");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
            sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
            sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
            sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY,");
            sql.append("a.DESCRIPTION, a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,");
            sql.append("a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownum rnum FROM ");
            sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, ");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,");
            sql.append("EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            sql.append(new StringBuilder().append(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());
            // WHERE is written only when a condition will follow. Each later piece adds a leading
            // AND only if something is already in front of it. Example: not authed, filter
            // STATUS=1, tenant on gives WHERE ( STATUS=1 ) AND TENANT_ID = '...'.
            if (isAuthed || !CommonUtil.isNullOrEmpty(filter)
                    || MAppProperties.getInstance().isTenantEnable()
                    || MAppProperties.getInstance().isGroupEnable()) {
                sql.append(" WHERE ");
            }
            String securityStr = "";
            // The security criteria come first in the SQL text, so their placeholders come first
            // in binding order. The text is kept in securityStr so the count query can reuse it.
            if (isAuthed) {
                securityStr = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
            }
            StringBuffer whereFilter = new StringBuffer();
            //传进来的查询条件
            if (filter != null && filter.trim().length() != 0) {
                if (isAuthed) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(new StringBuilder().append(" ( ").append(filter).append(" ) ").toString());
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                // AND goes in front only when the security text or an earlier filter term is
                // already present; otherwise this equality is the first term after WHERE.
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                // The tenant id is read from MAppContext for the current call and written as a
                // quoted literal rather than a placeholder, so it does not change the parameter
                // indexes.
                whereFilter.append(new StringBuilder().append(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(new StringBuilder().append(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }

            // sortFilter is appended verbatim after every condition, still inside the innermost
            // select. An ORDER BY in it therefore takes effect before rownum numbers the rows, and
            // it has to stay the last piece appended.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null && whereFilter.length() > 0) {
                sql.append(whereFilter.toString());
            }
            // Example with start=20 and count=10: the binds are rownum <= 30 and rnum >= 21, which
            // gives rows 21 to 30. With start=0 the page holds rows 1 to count.
            sql.append(" ) a where rownum <= ?  ");
            sql.append(") where  rnum>= ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // Placeholders are filled in the order they appear in the text. setUserParameters
            // fills those in securityStr and returns the last index it used, and the two paging
            // bounds follow. Without auth the bounds are parameters 1 and 2.
            int i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            i++;
            stmt.setInt(i, (start + count));
            i++;
            stmt.setInt(i, start + 1);
            rset = stmt.executeQuery();
            java.util.List taskList = new java.util.ArrayList();
            TaskVO task = null;
            // Each row is copied into a new TaskVO by getTaskVOFromResultSet. The list keeps the
            // sortFilter order, and the outer rnum bound limits it to count rows.
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
                taskList.add(task);
            }
            //读取总数
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(new StringBuilder().append(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());
            sqlSize.append(" WHERE ");
            if (isAuthed) {
                sqlSize.append(securityStr);
            } else {
                sqlSize.append(" 1=1 ");
            }
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sqlSize.append(" AND (");
                sqlSize.append(filter.toString());
                sqlSize.append(" ) ");
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder().append(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder().append(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            // Only the security placeholders exist in the count SQL, so no paging values are bound
            // here.
            i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            // The single COUNT(*) row is turned into the total by getEntityTotalSize, independent
            // of start and count.
            int totalSize = getEntityTotalSize(rsSize);
            // The page carries the rows along with start, count and the unpaged total, so callers
            // can work out how many pages exist.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;

        } catch (java.sql.SQLException e) {
            log.fatal(new StringBuilder().append("Unable to query tasks offilter#").append(filter).toString(), e);
            throw new MFFoundationException(
                new StringBuilder().append("Unable to query tasks offilter#").append(filter).toString());
        } finally {
            // Both result sets and both statements are closed whether the method returns or
            // throws. An exception while closing is printed and swallowed so it cannot replace the
            // method's result or its own exception.
            try {
                if (rset != null) {
                    rset.close();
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
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages through tasks joined with a business object. The join is described by queryModel, and
     * each QueryBizField adds one column named B_ plus its column name. Paging, counting and
     * parameter binding follow the plain queryTasks. Rows are mapped by getListFromResult instead
     * of into bare TaskVOs.
     */
    @Override
    public Page queryTasks(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter, String sessionId, int start, int count,
            boolean isAuthed, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("query biz tasks of filter#").append(filter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            // The three loops below each walk queryFields in the same order, one for each select
            // level. A biz column is created innermost and passed outward by its alias. An empty
            // list leaves only the task columns.
            java.util.List queryFields = queryModel.getQueryBizFields();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION,");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            java.util.Iterator iter = queryFields.iterator();
            while (iter.hasNext()) {
                QueryBizField field = (QueryBizField) iter.next();
                // The outer level can only refer to the alias produced two levels down, which is
                // why the B_ prefix is repeated here.
                sql.append(new StringBuilder().append(" ,B_").append(field.getColName()).toString());
            }
            sql.append(" FROM ");
            sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
            sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
            sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY,");
            sql.append("a.DESCRIPTION, a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,");
            sql.append("a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE ");
            java.util.Iterator iter1 = queryFields.iterator();
            while (iter1.hasNext()) {
                QueryBizField field = (QueryBizField) iter1.next();
                // The middle level reads the same aliases through a, the name given to the
                // innermost select.
                sql.append(new StringBuilder().append(" ,a.B_").append(field.getColName()).toString());
            }
            // rnum is appended after the biz columns, so it becomes the last column of the middle
            // level.
            sql.append(", rownum rnum FROM ");
            sql.append(" (SELECT t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
            sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
            sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, ");
            sql.append("t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,");
            sql.append("t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
            java.util.Iterator iter2 = queryFields.iterator();
            while (iter2.hasNext()) {
                QueryBizField field = (QueryBizField) iter2.next();
                // Each business column is renamed with a B_ prefix so it cannot collide with a
                // task column of the same name. Example: column NAME gives bo.NAME AS B_NAME here,
                // a.B_NAME in the middle and B_NAME outside.
                sql.append(new StringBuilder().append(" ,bo.").append(field.getColName()).toString());
                sql.append(new StringBuilder().append(" AS B_").append(field.getColName()).toString());
            }
            // from子句
            sql.append(getFromStr(queryModel));
            // WHERE is always written here, with either securityStr or 1=1 as the first term, so
            // the association filter and every later condition can start with AND.
            sql.append(" WHERE ");
            String securityStr = "";
            if (isAuthed) {
                // Both biz methods build their criteria with generateTOCriteria instead of
                // generateCriteria. The text is kept for the count query, and its placeholders are
                // filled later by setUserParameters.
                securityStr = generateTOCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
            } else {
                sql.append(" 1=1 ");
            }
            //关联的条件组装到sql中
            if (queryModel.getAssosiationFilter() != null && queryModel.getAssosiationFilter().trim().length() > 0) {
                sql.append(" AND (");
                sql.append(queryModel.getAssosiationFilter());
                sql.append(" ) ");
            }
            //传进来的查询条件
            StringBuffer whereFilter = new StringBuffer();
            // Every term in whereFilter begins with AND because the WHERE clause above always has
            // a first term.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ( ");
                whereFilter.append(filter);
                whereFilter.append(" ) ");
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                // Tenant and org are qualified with t, the alias the task columns are read from,
                // so the equality applies to that table inside the join.
                whereFilter.append(new StringBuilder().append(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder().append(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            // Appended last and raw, as in the plain query, so its ordering runs before rownum is
            // taken.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null && whereFilter.length() > 0) {
                sql.append(whereFilter.toString());
            }
            // The same paging window applies as in the plain query: rows start+1 through
            // start+count of the sorted join.
            sql.append(" ) a where rownum <= ?  ");
            sql.append(") where  rnum>= ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // The binding order matches the text: security placeholders first, then the upper
            // bound, then the lower bound.
            int i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            i++;
            stmt.setInt(i, (start + count));
            i++;
            stmt.setInt(i, start + 1);
            rset = stmt.executeQuery();
            // getListFromResult builds the page rows from the result set together with queryModel,
            // which tells it which B_ columns exist.
            java.util.List taskList = getListFromResult(queryModel, rset);
            //读取总数
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(getFromStr(queryModel));
            sqlSize.append(" WHERE ");
            if (isAuthed) {
                sqlSize.append(securityStr);
            } else {
                sqlSize.append(" 1=1 ");
            }
            //关联的条件组装到sqlSize中
            if (queryModel.getAssosiationFilter() != null && queryModel.getAssosiationFilter().trim().length() > 0) {
                sqlSize.append(" AND (");
                sqlSize.append(queryModel.getAssosiationFilter());
                sqlSize.append(" ) ");
            }
            // The caller's filter is added again, parenthesized, using the same emptiness test
            // that the plain queryTasks count uses.
            if (!CommonUtil.isNullOrEmpty(filter)) {
                sqlSize.append(" AND (");
                sqlSize.append(filter.toString());
                sqlSize.append(" ) ");
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder().append(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                sqlSize.append(" AND ");
                sqlSize.append(new StringBuilder().append(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            // The total counts joined rows, so a task that matches several business rows is
            // counted once for each of them.
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;

        } catch (java.sql.SQLException e) {
            log.fatal(new StringBuilder().append("Unable to query biz tasks offilter#").append(filter).toString(), e);
            throw new MFFoundationException(
                new StringBuilder().append("Unable to query biz tasks offilter#").append(filter).toString());
        } finally {
            try {
                if (rset != null) {
                    rset.close();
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
                e.printStackTrace();
            }
        }
    }

    /**
     * The history counterpart of the biz queryTasks. It uses getFromHisStr for the FROM text, and
     * its WHERE structure differs, so it keeps the same paging, column aliasing and row mapping.
     * The count query reuses the page query's whereFilter with the sort text removed.
     */
    @Override
    public Page queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter, String sessionId, int start,
            int count, boolean isAuthed, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("query biz task historys of filter#").append(filter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            java.util.List queryFields = queryModel.getQueryBizFields();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION,");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            java.util.Iterator iter = queryFields.iterator();
            while (iter.hasNext()) {
                QueryBizField field = (QueryBizField) iter.next();
                sql.append(new StringBuilder().append(" ,B_").append(field.getColName()).toString());
            }
            sql.append(" FROM ");
            sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
            sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
            sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY,");
            sql.append("a.DESCRIPTION, a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,");
            sql.append("a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE ");
            java.util.Iterator iter1 = queryFields.iterator();
            while (iter1.hasNext()) {
                QueryBizField field = (QueryBizField) iter1.next();
                sql.append(new StringBuilder().append(" ,a.B_").append(field.getColName()).toString());
            }
            sql.append(", rownum rnum FROM ");
            sql.append(" (SELECT t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
            sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
            sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, ");
            sql.append("t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,");
            sql.append("t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");
            java.util.Iterator iter2 = queryFields.iterator();
            while (iter2.hasNext()) {
                QueryBizField field = (QueryBizField) iter2.next();
                sql.append(new StringBuilder().append(" ,bo.").append(field.getColName()).toString());
                sql.append(new StringBuilder().append(" AS B_").append(field.getColName()).toString());
            }
            //历史表的from子句
            sql.append(getFromHisStr(queryModel));

            //关联的条件组装到sql中
            sql.append(queryModel.getAssosiationFilter());

            String securityStr = "";
            // When isAuthed is true the criteria are wrapped in AND ( ... ). When it is false
            // nothing is added here, so no 1=1 term is needed.
            if (isAuthed) {
                sql.append(" AND (");
                securityStr = generateTOCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
                sql.append(" ) ");
            }

            //传进来的查询条件
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(new StringBuilder().append(" AND ( ").append(filter).append(" ) ").toString());
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder().append(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder().append(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null && whereFilter.length() > 0) {
                sql.append(whereFilter.toString());
            }
            sql.append(" ) a where rownum <= ?  ");
            sql.append(") where  rnum>= ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // setUserParameters fills the security placeholders, which sit after any in the FROM
            // and association text. This only lines up if those texts carry no placeholders of
            // their own.
            int i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            i++;
            stmt.setInt(i, (start + count));
            i++;
            stmt.setInt(i, start + 1);
            rset = stmt.executeQuery();
            java.util.List taskList = getListFromResult(queryModel, rset);
            //读取总数
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append(getFromHisStr(queryModel));

            //关联的条件组装到sqlSize中
            sqlSize.append(queryModel.getAssosiationFilter());
            if (isAuthed) {
                sqlSize.append(" AND (");
                sqlSize.append(securityStr);
                sqlSize.append(" ) ");
            }

            // When a sortFilter was given, whereFilter ends with exactly that string, so removing
            // sortFilter.length() characters from its end leaves only the conditions. Example: '
            // AND ( x=1 ) ' followed by ' ORDER BY y' is cut back to ' AND ( x=1 ) '.
            sqlSize.append(sortFilter != null && sortFilter.trim().length() != 0 ? whereFilter.substring(0, whereFilter.length() - sortFilter.length()) : whereFilter.toString());
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);
            // The total here counts joined history rows under the same conditions as the page.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;

        } catch (java.sql.SQLException e) {
            log.fatal(new StringBuilder().append("Unable to query biz task historys offilter#").append(filter).toString(), e);
            throw new MFFoundationException(
                new StringBuilder().append("Unable to query biz task historys offilter#").append(filter).toString());
        } finally {
            try {
                if (rset != null) {
                    rset.close();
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
                e.printStackTrace();
            }
        }
    }

    /**
     * fetch一个task
     */
    @Override
    public TaskVO fetchTask(MFUser user, String filter, String sortFilter, Connection conn) throws MFFoundationException {
        // Selects at most one task that passes the user's security criteria and locks it with FOR
        // UPDATE. The lock is held in the transaction on conn until the caller commits or rolls
        // back. Returns null when no row matches. The criteria are always applied; there is no
        // isAuthed switch.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("fetch a task of filter#").append(filter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION,");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
            sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
            sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
            sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY,");
            sql.append("a.DESCRIPTION, a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,");
            sql.append("a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownum rnum FROM ");
            sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, ");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,");
            sql.append("EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            // WHERE is written unconditionally because the security criteria that follow always
            // form the first term.
            sql.append(new StringBuilder().append(" FROM  ").append(getSchema()).append("WF_INS_TASK WHERE ").toString());
            // This call passes user.getDepIds(), whereas the paging methods pass getTotalDepIds();
            // the rest of the arguments are the same.
            String securityStr = generateCriteria(user.getUserId(), user.getDepIds(), user.getRoleIds(), user.getPositions());
            sql.append(securityStr);
            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                sql.append(" AND TENANT_ID = ? ");
            }
            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                sql.append(" AND ORG_ID = ? ");
            }
            StringBuffer whereFilter = new StringBuffer();
            // The filter is appended after the tenant and org terms, so it must not carry
            // placeholders, or it would take positions meant for the paging binds.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(new StringBuilder().append(" AND ( ").append(filter).append(" ) ").toString());
            }
            // sortFilter decides which of several matching tasks comes first and is therefore the
            // one fetched and locked.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null && whereFilter.length() > 0) {
                sql.append(whereFilter.toString());
            }
            sql.append(" ) a where rownum <= ?  ");
            // FOR UPDATE is placed at the end of the whole statement, after the rnum condition, so
            // it applies to the row that the outer select returns.
            sql.append(") where  rnum>= ?  FOR UPDATE ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // Binding runs in text order: security values, then tenant, then org, then the two
            // paging bounds.
            int i = 0;
            i = setUserParameters(user, stmt, i);
            if (MAppProperties.getInstance().isTenantEnable()) {
                stmt.setString(++i, MAppContext.getTenantId());
            }
            if (MAppProperties.getInstance().isGroupEnable()) {
                stmt.setString(++i, MAppContext.getOrgId());
            }
            i++;
            // Both bounds are 1, so rownum <= 1 and rnum >= 1 keep only the first row after
            // sorting.
            stmt.setInt(i, 1);
            i++;
            stmt.setInt(i, 1);
            rset = stmt.executeQuery();
            TaskVO task = null;
            // At most one row can arrive. task is still null when none matched, and that null is
            // what the method returns.
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
            }

            return task;
        } catch (java.sql.SQLException e) {
            log.fatal(new StringBuilder().append("Unable to fetch a task of filter#").append(filter).toString(), e);
            throw new MFFoundationException(
                new StringBuilder().append("Unable to fetch a task of filter#").append(filter).toString());
        } finally {
            // Only one statement and one result set are opened here; closing them does not release
            // the row lock, which ends with the transaction.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages through WF_HIS_TASK with the same paging and binding as the plain queryTasks. It
     * differs in the WHERE clause, which is always written with 1=1 as the first term when
     * isAuthed is false. The count query reuses whereFilter with the sort text removed instead of
     * rebuilding the conditions.
     */
    @Override
    public Page queryTaskHistorys(MFUser user, String filter, String sortFilter, String sessionId, int start, int count, boolean isAuthed,
            Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder().append("query a task historys of filter#").append(filter).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ResultSet rsSize = null;
        PreparedStatement stmtSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION,");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE FROM ");
            sql.append(" (SELECT a.ACTIVITY_INS_ID, a.ACTIVITY_TMPL_ID, a.ACTIVITY_DEF_ID,a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID, a.PROCESS_INS_ID,a.BLOCK_INS_ID,a.OWNER, ");
            sql.append("a.PROCESS_NAME, a.BLOCK_NAME, a.RECEIVED_DATE,a.STARTED_DATE, a.LAST_MODIFIED_DATE,");
            sql.append("a.SUSPENDED_DATE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.STARTER, a.ACTIVITY_NAME,a.PRIORITY,");
            sql.append("a.DESCRIPTION, a.STATUS, a.TASK_IID,a.ASSIGN_TYPE,a.FROM_USER_ID,a.TARGET_USER_ID,a.IS_GOBACK,");
            sql.append("a.EXATTRIBUTEA,a.EXATTRIBUTEB,a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.TASK_TYPE,a.USER_ID,a.DEP_ID,a.ROLE_ID,a.COMPLETE_TYPE, rownum rnum FROM ");
            sql.append(" (SELECT ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, ");
            sql.append("STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,");
            sql.append("EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            sql.append(new StringBuilder().append(" FROM  ").append(getSchema()).append("WF_HIS_TASK ").toString());
            // WHERE is always written because the first term is either securityStr or 1=1, so
            // every later term can begin with AND.
            sql.append(" WHERE ");
            String securityStr = "";
            if (isAuthed) {
                securityStr = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
                sql.append(securityStr);
            } else {
                sql.append(" 1=1 ");
            }
            // Every term here starts with AND, including the filter, so this buffer can follow
            // either first term and can later be reused for the count.
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder().append(" ( ").append(filter).append(" ) ").toString());
            }

            //Tenant id
            if (MAppProperties.getInstance().isTenantEnable()) {
                whereFilter.append(" AND ");
                // The tenant and org values are quoted literals, so they add no placeholders and
                // the binding stays security values, then the paging bounds.
                whereFilter.append(new StringBuilder().append(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
            }

            //Group id
            if (MAppProperties.getInstance().isGroupEnable()) {
                whereFilter.append(" AND ");
                whereFilter.append(new StringBuilder().append(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null && whereFilter.length() > 0) {
                sql.append(whereFilter.toString());
            }
            // The same window rules apply: start=0 and count=15 binds 15 and 1 and returns rows 1
            // to 15.
            sql.append(" ) a where rownum <= ?  ");
            sql.append(") where  rnum>= ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmt, i);
            }
            i++;
            stmt.setInt(i, (start + count));
            i++;
            stmt.setInt(i, start + 1);
            rset = stmt.executeQuery();
            java.util.List taskList = new java.util.ArrayList();
            TaskVO task = null;
            while (rset.next()) {
                task = new TaskVO();
                getTaskVOFromResultSet(rset, task);
                taskList.add(task);
            }
            //读取总数
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            // The count reads the same history table with the same first term as the page query,
            // so setUserParameters fills the same placeholders.
            sqlSize.append(new StringBuilder().append(" FROM  ").append(getSchema()).append("WF_HIS_TASK ").toString());
            sqlSize.append(" WHERE ");
            if (isAuthed) {
                sqlSize.append(securityStr);
            } else {
                sqlSize.append(" 1=1 ");
            }
            // The sort text is cut from the end of whereFilter by length, as in the biz history
            // query, because an ORDER BY is not wanted in a COUNT(*) over the whole table.
            sqlSize.append(sortFilter != null && sortFilter.trim().length() != 0 ? whereFilter.substring(0, whereFilter.length() - sortFilter.length()) : whereFilter.toString());
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            i = 0;
            if (isAuthed) {
                i = setUserParameters(user, stmtSize, i);
            }
            rsSize = stmtSize.executeQuery();
            // The total is the number of history rows that match the conditions, regardless of the
            // window selected by start and count.
            int totalSize = getEntityTotalSize(rsSize);
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;

        } catch (java.sql.SQLException e) {
            log.fatal(new StringBuilder().append("Unable to query tasks offilter#").append(filter).toString(), e);
            throw new MFFoundationException(
                new StringBuilder().append("Unable to query tasks offilter#").append(filter).toString());
        } finally {
            // Closing follows the same order as the other paging methods; the caller's connection
            // stays open.
            try {
                if (rset != null) {
                    rset.close();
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
                e.printStackTrace();
            }
        }
    }
}
