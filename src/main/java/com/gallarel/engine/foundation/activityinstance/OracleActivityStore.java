/*
 * Serves paged lists of activity instances from an Oracle database, one method reading the live
 * table and the other the history table. Each method builds a three-level SELECT. The innermost
 * query applies the caller's filter, an optional authorization subquery over the matching
 * administrator table, tenant and organization restrictions, and then the caller's sort text. The
 * middle level numbers rows with rownum and caps them, and the outer level drops rows below the
 * start. A second COUNT(*) query reuses the same conditions without the sort, so the returned
 * BasicPage carries the total; both methods work on a Connection supplied by the caller.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state. Schema prefix, authorization criteria, parameter binding, row mapping
 * and total extraction come from the shared helpers it calls; only the rownum paging SQL is
 * written here.
 */
public class OracleActivityStore extends AbstractActivityStore implements ActivityInstanceStore {
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Receives each generated SQL text at debug level, apart from the logic log, so statements can
     * be traced without other debug output.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
    
    /**
     * Returns rows start+1 through start+count of WF_INS_ACTIVITY in sortFilter order. For
     * example, start 20 and count 10 ask for rownum up to 30 and keep rnum from 21, giving at most
     * ten rows. filter and sortFilter are spliced into the SQL as text, so each must be a complete
     * fragment, and sortFilter must be text that can end the inner query, such as an ORDER BY
     * clause. sessionId is not read here, and user is read only when isAuthorized is true.
     */
    @Override
    public Page queryActivityInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("query activity instances for#" + filter + ", start is: " + start + ", count is: " + count);
        }

        // start is a zero-based offset that later becomes the one-based lower bound start + 1.
        if (start < 0) {
            throw new MFFoundationException("start number must not < 0");
        }

        // With count zero the upper bound would equal start and no row could qualify, so it is
        // rejected before any SQL is built.
        if (count <= 0) {
            throw new MFFoundationException("count number must not <= 0");
        }
        // Both statement and result pairs live outside the try so the finally block can close
        // whichever were opened.
        PreparedStatement stmt = null;
        ResultSet rset = null;
        PreparedStatement stmtSize = null;
        ResultSet rsSize = null;
        try {
            // The outer SELECT names every column again so the rnum column added by the middle
            // level is not returned to the row mapper.
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
            sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            // Ends the outer column list with FROM and opens the middle query, which adds rownum
            // as rnum. Numbering has to sit one level above the sorted inner query; otherwise
            // rownum would be assigned before the sort and the page would not follow the requested
            // order.
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID FROM");            sql.append(" (SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
            sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
            sql.append("a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR, a.RECEIVED_DATE,a.ACTIVATED_DATE");
            sql.append(",a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,a.SUBFLOW_ACT_IID,");
            sql.append("a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,a.START_MODE,");      
            sql.append(" a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,");
            sql.append("a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID, rownum rnum from ");
            
            sql.append(" (SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
            sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,");                        
            sql.append("EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
            // getSchema's result is prefixed directly to the table name with no separator added
            // here.
            sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");

            // Gathers every condition plus the trailing sort text. It is appended to the inner
            // query and, without the sort, reused by the count query, so both queries see the same
            // rows.
            StringBuffer whereFilter = new StringBuffer();
            
            // The filter is wrapped in parentheses so any OR inside it cannot bind with the AND
            // terms appended after it.
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append("WHERE (" + filter + ") ");
            } 

            // for authorization 
            if (isAuthorized) {
                // The filter is the only text that can precede this clause, so whether it was
                // judged empty decides between opening the WHERE and joining with AND.
                if (CommonUtil.isNullOrEmpty(filter)) {
                    whereFilter.append(" WHERE ");
                }else {
                    whereFilter.append(" AND ");
                }
                // Builds the administrator-table predicate from the user's id, department ids,
                // role ids and positions. Whatever values it needs are bound later by
                // setUserParameters, on both the page and the count statements.
                String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
                        user.getPositions());
                // Keeps only activities whose process instance has an administrator row matching
                // the criteria.
                whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
                whereFilter.append(getSchema() +   "WF_INS_ADMINISTRATOR where ");
                whereFilter.append(criteria.toString());
                whereFilter.append(" ) ");
            }
            
            // Tenant and organization terms test whereFilter's length because the filter and
            // authorization parts may or may not be present. Their ids are written into the text
            // as quoted literals, so they add no placeholders and the binding order stays criteria
            // first, then paging.
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' "); 
            }
            
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" ORG_ID = '" + MAppContext.getOrgId() + "' "); 
            }
            // The sort text goes last and inside the inner query, so rows are ordered before the
            // middle level numbers them.
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
          
            //2.solve paging
            if(whereFilter != null){
            	sql.append(whereFilter.toString());
            }
            // Only the upper bound can be applied at this level. Rownum reaches n only after rows
            // 1 to n-1 are accepted, so a condition such as rownum >= 21 here would return
            // nothing.
            sql.append(" ) a where rownum <= ?  ");          
            // The lower bound filters on rnum, which the middle level has already fixed for each
            // row.
            sql.append(") where  rnum>= ? ");
             
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // Running JDBC parameter index; placeholders are numbered from 1, so each bind first
            // increments it.
            int i = 0;

            // for authorization
            if (isAuthorized) {
                // Binds the authorization values, whose placeholders come before the paging ones
                // in the text, and hands back the index reached so the paging values follow them.
                i = setUserParameters(user, stmt, i);
            }               
            //3.set start and count values,rownum must begin with 1, so must set (start + 1 .. start + count)
            i++;
            // Without authorization these are indices 1 and 2; with start 20 and count 10 they
            // receive 30 and then 21.
            stmt.setInt(i,start + count);
            i++;
            stmt.setInt(i,start + 1);
            
            rset = stmt.executeQuery();

            List<ActivityInstanceVO> activityList = new ArrayList<ActivityInstanceVO>();
            ActivityInstanceVO activityIns = null;
            // Each row is mapped into a fresh value object. When no row matches, the list stays
            // empty and the count query still runs.
            while (rset.next()) {
            	activityIns = new ActivityInstanceVO();
            	getActivityInsVOFromResultSet(rset,activityIns);
                activityList.add(activityIns);
            }

            // Reset because the count statement numbers its placeholders from scratch.
            i = 0;
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
            // The sort text was the last thing appended, so cutting exactly its length leaves only
            // the conditions; an ordering is not needed for COUNT(*). With no conditions at all,
            // every row of the table is counted.
            sqlSize.append(sortFilter != null && sortFilter.trim().length() != 0 ? whereFilter.substring(0, whereFilter.length() - sortFilter.length()) : whereFilter.toString());
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }
            
            // for authorization
            if (isAuthorized) {
                // The count text holds the same authorization placeholders but none for paging, so
                // only the user values are bound.
                i = setUserParameters(user, stmtSize, i);
            }        
            rsSize = stmtSize.executeQuery();
            int totalSize = this.getEntityTotalSize(rsSize);            
            // The page records the requested start and count, not the number of rows fetched,
            // which can be smaller on the last page.
            BasicPage page = new BasicPage(activityList, start, count, totalSize);
            return page;

        } catch (SQLException e) {
            // The SQLException is logged with its stack trace, while the thrown exception carries
            // only the message and filter text.
            log.fatal("Unable to query activity instance List for #" + filter, e);
            throw new MFFoundationException("Unable to query activity instance List for #" + filter);
        }finally {
            // Only statements and result sets are closed here; the connection stays with the
            // caller.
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
            catch(Exception e) {
                // A failure while closing is printed rather than thrown, so it does not replace
                // the returned page or an exception already on its way out.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same paging and filtering as queryActivityInses, but it reads WF_HIS_ACTIVITY and authorizes
     * against WF_HIS_ADMINISTRATOR. Any change to the column list, clause order or parameter
     * binding in one method has to be made in both to keep their results alike.
     */
    @Override
    public Page queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, int start, int count, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("query history activity instances for#" + filter + ", start is: " + start + ", count is: " + count);
        }

        if (start < 0) {
            throw new MFFoundationException("start number must not < 0");
        }

        if (count <= 0) {
            throw new MFFoundationException("count number must not <= 0");
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        PreparedStatement stmtSize = null;
        ResultSet rsSize = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
            sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
            // Ends the outer column list and opens the middle query that numbers the sorted rows
            // as rnum.
            sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID FROM");            sql.append(" (SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
            sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
            sql.append("a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR, a.RECEIVED_DATE,a.ACTIVATED_DATE");
            sql.append(",a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,a.SUBFLOW_ACT_IID,");
            sql.append("a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,a.START_MODE,");      
            sql.append(" a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,");
            sql.append("a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID, rownum rnum from ");
            
            sql.append(" (SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
            sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,");                         
            sql.append("EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
            // History rows come from WF_HIS_ACTIVITY, prefixed by the same schema text as the live
            // table.
            sql.append("FROM " + getSchema() + "WF_HIS_ACTIVITY ");

            StringBuffer whereFilter = new StringBuffer();
            
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append("WHERE (" + filter + ") ");
            } 

            // for authorization 
            if (isAuthorized) {
                if (CommonUtil.isNullOrEmpty(filter)) {
                    whereFilter.append(" WHERE ");
                }else {
                    whereFilter.append(" AND ");
                }
                String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(),
                        user.getPositions());
                whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
                // Authorization here checks the history administrator table, matching the history
                // activity table above.
                whereFilter.append(getSchema() + "WF_HIS_ADMINISTRATOR where ");
                whereFilter.append(criteria.toString());
                whereFilter.append(" ) ");
            }            
            
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' "); 
            }
            
            // The organization term is joined the same way as the tenant term, by testing whether
            // any condition already precedes it.
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" ORG_ID = '" + MAppContext.getOrgId() + "' "); 
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
          
            //2.solve paging
            if(whereFilter != null){
            	sql.append(whereFilter.toString());
            }
            // The upper bound start + count applies here, and the lower bound start + 1 is checked
            // on rnum one level out.
            sql.append(" ) a where rownum <= ?  ");          
            sql.append(") where  rnum>= ? ");
             
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            int i = 0;

            // for authorization
            if (isAuthorized) {
                i = setUserParameters(user, stmt, i);
            }               
            //3.set start and count values,rownum must begin with 1, so must set (start + 1 .. start + count)
            i++;
            // As in the live query, the paging values follow any authorization values; start 0 and
            // count 50 bind 50 and 1.
            stmt.setInt(i,start + count);
            i++;
            stmt.setInt(i,start + 1);
            
            rset = stmt.executeQuery();

            List<ActivityInstanceVO> activityList = new ArrayList<ActivityInstanceVO>();
            ActivityInstanceVO activityIns = null;
            while (rset.next()) {
            	activityIns = new ActivityInstanceVO();
            	getActivityInsVOFromResultSet(rset,activityIns);
                activityList.add(activityIns);
            }

            i = 0;
            StringBuffer sqlSize = new StringBuffer();
            sqlSize.append(" SELECT COUNT(*) ");
            sqlSize.append("FROM " + getSchema() + "WF_HIS_ACTIVITY ");
            // The sort text is stripped by its length so the history count uses exactly the page's
            // conditions.
            sqlSize.append(sortFilter != null && sortFilter.trim().length() != 0 ? whereFilter.substring(0, whereFilter.length() - sortFilter.length()) : whereFilter.toString());
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlSize.toString());
            }

            // for authorization
            if (isAuthorized) {
                // Only the authorization values are bound, because the count text has no paging
                // placeholders.
                i = setUserParameters(user, stmtSize, i);
            }    
            
            rsSize = stmtSize.executeQuery();
            int totalSize = this.getEntityTotalSize(rsSize);
            // The returned page keeps the requested window alongside the total from the count
            // query.
            BasicPage page = new BasicPage(activityList, start, count, totalSize);
            return page;

        } catch (SQLException e) {
            log.fatal("Unable to query activity instance history List for #" + filter, e);
            // The message names the history list so failures in the two methods can be told apart
            // in logs.
            throw new MFFoundationException("Unable to query activity instance history List for #" + filter);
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
                    // The count statement is closed last, after both result sets and the page
                    // statement.
                    stmtSize.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
