/*
 * Reads workflow task rows for one user from SQL Server tables: a single task, or a page of tasks
 * from the live task table or the history table, optionally joined with business data. Each method
 * builds its SQL text by concatenation: a fixed column list, a FROM clause, security criteria from
 * inherited helpers, the caller's filter text and the caller's sort text. It then binds the user's
 * values through setUserParameters. Paging uses TOP with a NOT IN subquery that repeats the same
 * criteria, and a separate COUNT(*) query over the same criteria gives the total stored in the
 * returned BasicPage. The caller owns the Connection; only statements and result sets are closed
 * here.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.util.Page;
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
 * 
 * 类功能说明：任务处理的实现。
 *  
 */
 public class SQLServerTaskStore extends AbstractTaskStore implements TaskStore{

   /**
    * Logger for flow messages and for the fatal entries written when a query fails.
    */
   private static final Log log = LogFactory.getLog("MatrixLogic");
   /**
    * Separate logger that receives the full generated SQL text at debug level, so statements can
    * be traced without turning on the flow logging.
    */
   private static final Log sqlLog = LogFactory.getLog("MatrixSQL");


   /* (非 Javadoc) 
    * <p>Title: fetchTask</p> 
    * @param user
    * @param filter
    * @param sortFilter
    * @param conn
    * @return
    * @throws MFFoundationException 
    * @see com.gallarel.engine.foundation.task.TaskStore#fetchTask(com.gallarel.api.identity.MFUser, java.lang.String, java.lang.String, java.sql.Connection) 
    */ 
   public TaskVO fetchTask(MFUser user, String filter,
                               String sortFilter,Connection conn)throws
        MFFoundationException {
        // The debug check avoids building the message string when debug logging is off.
        if (log.isDebugEnabled()){
          log.debug(new StringBuilder("fetch a task of filter#").append(filter).toString());
        }

        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
          StringBuffer sql = new StringBuffer();
          // TOP 1 limits the result to a single row; which row that is depends on the sort text
          // appended below.
          sql.append(" SELECT TOP 1 ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
          sql
              .append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
          sql
              .append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
          sql
              .append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,");
          sql.append("EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
          // WITH (ROWLOCK) is a SQL Server table hint asking for row-level locks on the task
          // table. The WHERE keyword is always added here because security criteria always follow,
          // so the user must not be null.
          sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK  WITH (ROWLOCK) ").append(" WHERE ").toString());


          // Unlike the paged queries, this uses getDepIds rather than getTotalDepIds when building
          // the criteria.
          String securityStr = generateCriteria(user.getUserId(),
                                                 user.getDepIds(),
                                                  user.getRoleIds(),
                                                 user.getPositions());

          sql.append(securityStr);

          // 附加查询条件
          StringBuffer whereFilter = new StringBuffer();
          // The caller's filter is raw SQL text, wrapped in parentheses and joined with AND so
          // that an OR inside it cannot widen the security criteria. Null or blank filters add
          // nothing.
          if (filter != null && filter.trim().length() != 0) {
              whereFilter.append(new StringBuilder(" AND ( ").append(filter).append(" ) ").toString());
          }

          if (whereFilter != null)
              sql.append(whereFilter.toString());

          // 指定排序
          if (sortFilter != null && sortFilter.trim().length() != 0)
              sql.append(sortFilter);

          // Only the user values become statement parameters; filter and sort text are already
          // part of the SQL string at this point.
          stmt = conn.prepareStatement(sql.toString());
          if (sqlLog.isDebugEnabled())
            sqlLog.debug(sql.toString());
          // Parameter index passed to setUserParameters. Its return value is kept as the index for
          // any further binding.
          int i = 0;

          // 设置用户相关权限参数
          i = setUserParameters(user, stmt, i);

          // Binding must finish before executeQuery. Every placeholder produced by the criteria
          // text needs a value, or the driver raises a SQLException.
          rset = stmt.executeQuery();

          // Remains null when no row matches, so callers receive null rather than an exception for
          // "no task".
          TaskVO task = null;
          
          // With TOP 1 this loop runs at most once; it simply maps the one row, if any, into a
          // fresh TaskVO.
          while(rset.next()){
            // 初始化任务对象
            task = new TaskVO();

            //把查到的数放入TaskVO对象中
            getTaskVOFromResultSet(rset,task);
          }

          // Returning from inside the try still runs the finally block, so the result set and
          // statement are closed before the caller sees the task.
          return task;
        }
        catch (SQLException e) {
          e.printStackTrace();
          // The full SQLException with its stack trace is logged here. The MFFoundationException
          // thrown next carries only the message text.
          log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
          throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
        }
        finally {
            // Closes in reverse order of opening: result set first, then statement. The connection
            // is left open for the caller.
            try {
                if (rset != null)
                  rset.close();
                if (stmt != null)
                  stmt.close();
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
       
    }

   /**
    * 
    * 函数功能说明：执行具体查询的sql、数据赋值 
    *      
    * @param user MFUser
    * @param filter 查询过滤字句
    * @param sortFilter sql中的order字句
    * @param sessionId  session编号
    * @param start  分页开始位置 
    * @param count  一页显示数
    * @param conn conn
    * @return Page
    * @throws MFFoundationException
    */
    public Page queryTasks(MFUser user, String filter,
                              String sortFilter,String sessionId, int start,int count,boolean isAuthed,Connection conn)
                               throws MFFoundationException {
         // The paged variant applies security only when isAuthed is true. Without it, only the
         // caller's filter restricts rows.
         if (log.isDebugEnabled()){
           log.debug(new StringBuilder("query a tasks of filter#").append(filter).toString());
         }

         PreparedStatement stmt = null;
         ResultSet rset = null;
         ResultSet rsSize = null;

         PreparedStatement stmtSize = null;
         try {
            // A negative page size is clamped to 0, which yields SELECT TOP 0 and therefore an
            // empty page while the total is still counted.
            if (count < 0) {
                    count = 0;
            }
            // Page size and skip count go into the SQL as literal text, because TOP takes them
            // inline here rather than as parameters.
            String count_str = String.valueOf(count);
            String start_str = "";
            //计算开始位置
            if (start - 1 < 0) {
                // Any start below 1 becomes 0, meaning nothing is skipped. Otherwise start is used
                // as is: for example, start 20 yields SELECT TOP 20 in the subquery, so those 20
                // rows are excluded.
                start_str = "0";
            } else {
                start_str = String.valueOf(start);
            }
            
            StringBuffer sql = new StringBuffer();
            // The outer SELECT TOP count picks the page rows. With count 10 and start 20, the
            // final shape is SELECT TOP 10 ... WHERE criteria AND TASK_IID NOT IN (SELECT TOP 20
            // TASK_IID ... WHERE criteria sort) sort.
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(" ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ").toString());
              sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
              sql
                  .append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
              sql
                  .append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,");
              sql.append("EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
              // No lock hint here, unlike fetchTask.
              sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());

              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                   sql.append(" WHERE ");

              //权限拼装sql
              String securityStr = "";
              // securityStr is kept in a variable because the same text is appended three times:
              // to the outer query, to the NOT IN subquery and to the count query.
              if(isAuthed){
                  securityStr =  generateCriteria(user.getUserId(),
                                                  user.getTotalDepIds(),
                                                  user.getRoleIds(),
                                                  user.getPositions());

                   sql.append(securityStr);
              }

              // 附加查询条件
              StringBuffer whereFilter = new StringBuffer();
              // The AND is only needed when security criteria precede the filter. When not
              // authorised, the parenthesised filter directly follows WHERE.
              if (filter != null && filter.trim().length() != 0){
                 if(isAuthed)
                     whereFilter.append(" AND ");
                   whereFilter.append(" ( ").append(filter).append(" ) ");
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());
              
              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                      sql.append(" AND ");
              else
                      sql.append(" WHERE ");
              // TASK_IID identifies the rows to skip. The subquery selects the first start ids
              // under the same criteria and sort, so the outer query begins right after them.
              sql.append(new StringBuilder(" TASK_IID  NOT IN (  SELECT TOP ").append(start_str).append(" TASK_IID ").toString());
              // The subquery reads the same table as the outer query, so both see the same row set
              // before the skip is applied.
              sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());
            
              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                      sql.append(" WHERE ");

              if(isAuthed){

                  //权限拼装sql
                  sql.append(securityStr);
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());
              
              
              // The sort text goes inside the subquery before its closing parenthesis. SQL Server
              // accepts ORDER BY in a subquery only together with TOP, which is present here. The
              // same order decides which rows count as already shown.
              sql.append((sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "") + " ) ");

              // 指定排序
              if (sortFilter != null && sortFilter.trim().length() != 0)
                 sql.append(sortFilter);

           // Sort text is appended verbatim with no keyword added here, so it must contain its own
           // ORDER BY clause.
           stmt = conn.prepareStatement(sql.toString());
           if (sqlLog.isDebugEnabled())
             sqlLog.debug(sql.toString());
           int i = 0;

           //设置用户权限相关参数
           if(isAuthed){
               // First binding fills the placeholders of the outer query's security criteria.
               i = setUserParameters(user, stmt, i);
               // Second binding fills the identical placeholders repeated inside the NOT IN
               // subquery. It continues from the index returned by the first call, so both sets
               // line up with the order of the text.
               i = setUserParameters(user, stmt, i);
           }
           //查询
           rset = stmt.executeQuery();

           // 声明集合
           List taskList = new ArrayList();

           TaskVO task = null;

           // Each row becomes its own TaskVO, kept in query order, so the list reflects the sort
           // text.
           while(rset.next()){
              // 初始化任务对象
              task = new TaskVO();

              //把查到的数放入TaskVO对象中
              getTaskVOFromResultSet(rset,task);
              
              taskList.add(task);

           }


           // 查看实体数目
           StringBuffer sqlSize = new StringBuffer();
           // The count query reuses the same security and filter text but has no TOP and no NOT
           // IN, so it counts every matching row, not just this page.
           sqlSize.append(" SELECT COUNT(*) ");
              sqlSize.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());

              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                   sqlSize.append(" WHERE ");

              if(isAuthed){

                  //权限拼装sql
                  sqlSize.append(securityStr);
              }
              // whereFilter is reused as built above. It starts with AND only when security
              // criteria precede it.
              sqlSize.append(whereFilter.toString());

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
              sqlLog.debug(sqlSize.toString());
            // The index restarts at 0 for the new statement; the count query contains the security
            // criteria once, so it is bound once.
            i = 0;

            //设置用户权限相关参数
            if(isAuthed)
                i = setUserParameters(user, stmtSize, i);
            //查询
            rsSize = stmtSize.executeQuery();
            // getEntityTotalSize reads the single COUNT(*) value from this result set.
            int totalSize = getEntityTotalSize(rsSize);

            // The page records the caller's original start and the clamped count, not the
            // rewritten skip text.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;
         }
         catch (SQLException e) {
           e.printStackTrace();
           log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
           throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
         }
         finally {
          // Both result sets and both statements are closed. Failures during closing are printed
          // and not rethrown.
          try {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              if (rsSize != null)
                rsSize.close();
              if (stmtSize != null)
                stmtSize.close();
          }
          catch (Exception ex1) {
              ex1.printStackTrace();
          }
      }

    }

    /**
     *
     * 函数功能说明：query tasks with biz_list
     *
     * @param user MFUser
     * @param queryModel QueryBizTaskModel BizTask的queryModel
     * @param filter 查询过滤字句
     * @param sortFilter sql中的order字句
     * @param sessionId  session编号
     * @param start  分页开始位置
     * @param count  一页显示数
     * @param conn conn
     * @return Page
     * @throws MFFoundationException
     */
    public Page queryTasks(MFUser user,QueryBizTaskModel queryModel, String filter,
                              String sortFilter,String sessionId, int start,int count,boolean isAuthed,Connection conn)
                               throws MFFoundationException {
         // The business variant selects from the task table aliased t plus a business table
         // aliased bo, as supplied through queryModel.
         if (log.isDebugEnabled()){
           log.debug(new StringBuilder("query biz tasks of filter#").append(filter).toString());
         }

         PreparedStatement stmt = null;
         ResultSet rset = null;
         ResultSet rsSize = null;

         PreparedStatement stmtSize = null;
         try {
            // Same clamping as the plain query: negative count becomes TOP 0.
            if (count < 0) {
                    count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str = "";
            //计算开始位置
            if (start - 1 < 0) {
                start_str = "0";
            } else {
                start_str = String.valueOf(start);
            }

            StringBuffer sql = new StringBuffer();
            // Task columns carry the t. prefix because the business table is joined in and could
            // share column names.
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(" t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ").toString());
              sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
              sql
                  .append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, ");
              sql
                  .append("t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,");
              sql.append("t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

             //生成biz数据字段
             List queryFields = queryModel.getQueryBizFields();
             // One extra column is added per business field. With no fields, only the task columns
             // are returned.
             Iterator iter = queryFields.iterator();
             while(iter.hasNext())
             {
                 QueryBizField field = (QueryBizField)iter.next();
                 sql.append(new StringBuilder(" ,bo.").append(field.getColName()).toString());
                 // Each business column is renamed with a B_ prefix; a field named AMOUNT comes
                 // back as B_AMOUNT, keeping it apart from task columns.
                 sql.append(new StringBuilder(" AS B_").append(field.getColName()).toString());  //返回字段名前增加B_前缀
             }

              // getFromStr supplies the FROM text for the join. The column list above refers to
              // aliases t and bo, so that text must declare both.
              sql.append(getFromStr(queryModel));

              //分页与Authorize
              sql.append(" WHERE ");

             //bizTask与Task连接字句
              sql.append(queryModel.getAssosiationFilter());

              //权限拼装sql
              String securityStr = "";
              // Here the criteria come from generateTOCriteria and are enclosed in their own
              // parentheses after AND, because the association filter always precedes them.
              if(isAuthed){
                  sql.append(" AND (");
                  securityStr =  generateTOCriteria(user.getUserId(),
                                                  user.getTotalDepIds(),
                                                  user.getRoleIds(),
                                                  user.getPositions());

                   sql.append(securityStr);
                  sql.append(" ) ");
              }

              // 附加查询条件
              StringBuffer whereFilter = new StringBuffer();
              // In this variant the filter is always joined with AND, since the association filter
              // always occupies the start of the WHERE clause.
              if (filter != null && filter.trim().length() != 0){
                 whereFilter.append(" AND ( ");
                    whereFilter.append(filter);
                    whereFilter.append(" ) ");
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());

              //分页
              sql.append(new StringBuilder(" AND t.TASK_IID  NOT IN (  SELECT TOP ").append(start_str).append(" t.TASK_IID ").toString());
              sql.append(getFromStr(queryModel));

              //分页与Authorize
              sql.append(" WHERE ");

              //bizTask与Task连接字句
              sql.append(queryModel.getAssosiationFilter());

              // 权限设置
              if(isAuthed){

                  sql.append(" AND (");
                  //权限拼装sql
                  sql.append(securityStr);
                  sql.append(" ) ");
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());

              // The sort text closes the subquery, as in the plain variant. Column references in
              // it must fit the joined FROM clause.
              sql.append((sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "") + " ) ");


              // 指定排序
              if (sortFilter != null && sortFilter.trim().length() != 0)
                 sql.append(sortFilter);

           // No placeholders come from queryModel here; only the two copies of the security
           // criteria are bound below.
           stmt = conn.prepareStatement(sql.toString());
           if (sqlLog.isDebugEnabled())
             sqlLog.debug(sql.toString());
           // Index for setUserParameters; each call continues from the value the previous call
           // returned.
           int i = 0;

            //设置用户相关权限参数
            if(isAuthed){
                i = setUserParameters(user, stmt, i);
                // Second binding covers the security criteria repeated inside the NOT IN subquery.
                i = setUserParameters(user, stmt, i);
            }
                          
           //查询
           rset = stmt.executeQuery();

           // getListFromResult maps the rows using queryModel, which knows the B_-prefixed
           // business columns, instead of the TaskVO mapping used by the plain variants.
           List taskList = getListFromResult(queryModel,rset);

           // 查看实体数目
           StringBuffer sqlSize = new StringBuffer();
           sqlSize.append(" SELECT COUNT(*) ");
              // The count query uses the same joined FROM text so its total matches the rows the
              // page query can return.
              sqlSize.append(getFromStr(queryModel));

              //分页
              sqlSize.append(" WHERE ");

             //bizTask与Task连接字句
              sqlSize.append(queryModel.getAssosiationFilter());

              //权限拼装sql
              if(isAuthed){
                   sqlSize.append(" AND (");
                  //权限拼装sql
                  sqlSize.append(securityStr);
                  sqlSize.append(" ) ");
              }

              // whereFilter is empty when no filter was given, leaving the count query ending with
              // the association and security parts.
              sqlSize.append(whereFilter.toString());
           
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
              sqlLog.debug(sqlSize.toString());
            // Reset before binding the count statement, which holds one copy of the criteria.
            i = 0;

             //设置用户相关权限参数
              if(isAuthed)
                i = setUserParameters(user, stmtSize, i);
            //查询
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);

            // The total counts all matching rows across pages.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;
         }
         catch (SQLException e) {
           e.printStackTrace();
           log.fatal(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString(),e);
           // The message text is the same as the live-task variant's. Only the filter value in it
           // differs between calls.
           throw new MFFoundationException(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString());
         }
         finally {
          // Cleanup mirrors the other paged methods.
          try {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              if (rsSize != null)
                rsSize.close();
              if (stmtSize != null)
                stmtSize.close();
          }
          catch (Exception ex1) {
              ex1.printStackTrace();
          }
      }

    }


    /**
     *
     * 函数功能说明：query taskHistory with biz_list
     *
     * @param user MFUser
     * @param filter 查询过滤字句
     * @param sortFilter sql中的order字句
     * @param sessionId  session编号
     * @param start  分页开始位置
     * @param count  一页显示数
     * @param conn conn
     * @return Page
     * @throws MFFoundationException
     */
    public Page queryTaskHistorys(MFUser user,QueryBizTaskModel queryModel, String filter,
                              String sortFilter,String sessionId, int start,int count,boolean isAuthed,Connection conn)
                               throws MFFoundationException {
         // Same steps as the business task query, but against the history tables through
         // getFromHisStr.
         if (log.isDebugEnabled()){
           log.debug(new StringBuilder("query biz task historys of filter#").append(filter).toString());
         }

         PreparedStatement stmt = null;
         ResultSet rset = null;
         ResultSet rsSize = null;

         PreparedStatement stmtSize = null;
         try {
            // Negative counts become TOP 0, giving an empty list with a real total.
            if (count < 0) {
                    count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str = "";
            //计算开始位置
            if (start - 1 < 0) {
                start_str = "0";
            } else {
                start_str = String.valueOf(start);
            }

            StringBuffer sql = new StringBuffer();
            // Column list matches the live-task business query, so both feed the same result
            // mapping.
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(" t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ").toString());
              sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
              sql
                  .append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, ");
              sql
                  .append("t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK,t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,");
              sql.append("t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

             //生成biz数据字段
             List queryFields = queryModel.getQueryBizFields();
             // Business columns are added the same way, each with a B_ alias.
             Iterator iter = queryFields.iterator();
             while(iter.hasNext())
             {
                 QueryBizField field = (QueryBizField)iter.next();
                 sql.append(new StringBuilder(" ,bo.").append(field.getColName()).toString());
                 sql.append(new StringBuilder(" AS B_").append(field.getColName()).toString());  //返回字段名前增加B_前缀
             }

              // Unlike the live-task variant, no WHERE is appended after this FROM text. The
              // association filter follows getFromHisStr's output directly.
              sql.append(getFromHisStr(queryModel));

             //bizTask与Task连接字句
              sql.append(queryModel.getAssosiationFilter());


              //权限拼装sql
              String securityStr = "";
              // Security criteria from generateTOCriteria, parenthesised and joined with AND after
              // the association filter.
              if(isAuthed){
                  sql.append(" AND (");
                  securityStr =  generateTOCriteria(user.getUserId(),
                                                  user.getTotalDepIds(),
                                                  user.getRoleIds(),
                                                  user.getPositions());

                   sql.append(securityStr);
                  sql.append(" ) ");
              }

              // 附加查询条件
              StringBuffer whereFilter = new StringBuffer();
              // The caller's filter is joined with AND, after the association and security parts.
              if (filter != null && filter.trim().length() != 0){
                 whereFilter.append(new StringBuilder(" AND ( ").append(filter).append(" ) ").toString());
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());

              //分页
              sql.append(new StringBuilder(" AND t.TASK_IID  NOT IN (  SELECT TOP ").append(start_str).append(" t.TASK_IID ").toString());
              sql.append(getFromHisStr(queryModel));

              //bizTask与Task连接字句
              sql.append(queryModel.getAssosiationFilter());

              // 权限设置
              if(isAuthed){

                  sql.append(" AND (");
                  //权限拼装sql
                  sql.append(securityStr);
                  sql.append(" ) ");
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());
              
              // The sort text inside the subquery decides which history rows were on earlier
              // pages.
              sql.append((sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "") + " ) ");


              // 指定排序
              if (sortFilter != null && sortFilter.trim().length() != 0)
                 sql.append(sortFilter);

           // The SQL is fully assembled here; only the security placeholders remain to be bound.
           stmt = conn.prepareStatement(sql.toString());
           if (sqlLog.isDebugEnabled())
             sqlLog.debug(sql.toString());
           int i = 0;

           //设置用户相关权限参数
            if(isAuthed){
                // First binding is for the outer query's criteria.
                i = setUserParameters(user, stmt, i);
                // Second binding is for the copy inside the NOT IN subquery.
                i = setUserParameters(user, stmt, i);
            }
           
           //查询
           rset = stmt.executeQuery();

           // Rows are mapped by queryModel as in the live-task business query.
           List taskList = getListFromResult(queryModel,rset);

           // 查看实体数目
           StringBuffer sqlSize = new StringBuffer();
           sqlSize.append(" SELECT COUNT(*) ");
              // The count query uses the same history FROM text and association filter, with no
              // paging.
              sqlSize.append(getFromHisStr(queryModel));

             //bizTask与Task连接字句
              sqlSize.append(queryModel.getAssosiationFilter());

              //权限拼装sql
              if(isAuthed){
                   sqlSize.append(" AND (");
                  //权限拼装sql
                  sqlSize.append(securityStr);
                  sqlSize.append(" ) ");
              }

              sqlSize.append(whereFilter.toString());
           
            // Prepared and executed separately from the page query, so the total reflects the
            // database at this moment.
            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
              sqlLog.debug(sqlSize.toString());
            // The count statement holds one copy of the criteria, so binding restarts at 0 and
            // runs once.
            i = 0;

             //设置用户相关权限参数
              if(isAuthed)
                i = setUserParameters(user, stmtSize, i);
            //查询
            rsSize = stmtSize.executeQuery();
            int totalSize = getEntityTotalSize(rsSize);

            // The BasicPage combines this page's rows with the overall total.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;
         }
         catch (SQLException e) {
           e.printStackTrace();
           // The message text is shared with the live-task business query.
           log.fatal(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString(),e);
           throw new MFFoundationException(new StringBuilder("Unable to query biz tasks of filter#").append(filter).toString());
         }
         finally {
          // Closes both result sets and statements; the connection stays open.
          try {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              if (rsSize != null)
                rsSize.close();
              if (stmtSize != null)
                stmtSize.close();
          }
          catch (Exception ex1) {
              ex1.printStackTrace();
          }
      }

    }

     /**
     *
     * 函数功能说明：query taskHistory
     *
     * @param user MFUser
     * @param filter 查询过滤字句
     * @param sortFilter sql中的order字句
     * @param sessionId  session编号
     * @param start  分页开始位置
     * @param count  一页显示数
     * @param conn conn
     * @return Page
     * @throws MFFoundationException
     */
    public Page queryTaskHistorys(MFUser user, String filter,
                              String sortFilter,String sessionId, int start,int count,boolean isAuthed,Connection conn)
                               throws MFFoundationException {
         // Plain history query: same structure as the plain task query, against WF_HIS_TASK
         // instead of WF_INS_TASK.
         if (log.isDebugEnabled()){
           log.debug(new StringBuilder("query a task historys of filter#").append(filter).toString());
         }

         PreparedStatement stmt = null;
         ResultSet rset = null;
         ResultSet rsSize = null;

         PreparedStatement stmtSize = null;
         try {
            // A negative count is clamped to TOP 0.
            if (count < 0) {
                    count = 0;
            }
            String count_str = String.valueOf(count);
            String start_str = "";
            //计算开始位置
            if (start - 1 < 0) {
                start_str = "0";
            } else {
                start_str = String.valueOf(start);
            }
            
            StringBuffer sql = new StringBuffer();
            // History rows carry the same columns as live tasks, so the same TaskVO mapping is
            // reused below.
            sql.append(new StringBuilder(" SELECT TOP ").append(count_str).append(" ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ").toString());
              sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
              sql
                  .append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, ");
              sql
                  .append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,");
              sql.append("EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
              // No lock hint on the history table.
              sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_HIS_TASK ").toString());

              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                   sql.append(" WHERE ");

              //权限拼装sql
              String securityStr = "";
              // Security uses getTotalDepIds like the other paged queries, not the getDepIds used
              // by fetchTask.
              if(isAuthed){
                  securityStr =  generateCriteria(user.getUserId(),
                                                  user.getTotalDepIds(),
                                                  user.getRoleIds(),
                                                  user.getPositions());

                   sql.append(securityStr);
              }

              // 附加查询条件
              StringBuffer whereFilter = new StringBuffer();
              // The AND prefix only when security criteria precede; otherwise the filter directly
              // follows WHERE.
              if (filter != null && filter.trim().length() != 0){
                 if(isAuthed)
                     whereFilter.append(" AND ");
                   whereFilter.append(" ( ").append(filter).append(" ) ");
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());
              
              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                      sql.append(" AND ");
              else
                      sql.append(" WHERE ");
              // When neither security nor filter applies, this becomes the first condition and
              // gets its own WHERE. For example, start 10 and count 5 give SELECT TOP 5 ... WHERE
              // TASK_IID NOT IN (SELECT TOP 10 TASK_IID FROM WF_HIS_TASK sort) sort.
              sql.append(new StringBuilder(" TASK_IID  NOT IN (  SELECT TOP ").append(start_str).append(" TASK_IID ").toString());
              // The subquery reads the same history table as the outer query.
              sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_HIS_TASK ").toString());
            
              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                      sql.append(" WHERE ");

              if(isAuthed){

                  //权限拼装sql
                  sql.append(securityStr);
              }

              if (whereFilter != null)
                 sql.append(whereFilter.toString());
              
              
              // The sort text inside the subquery keeps the skipped rows aligned with the outer
              // order.
              sql.append((sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "") + " ) ");

              // 指定排序
              if (sortFilter != null && sortFilter.trim().length() != 0)
                 sql.append(sortFilter);

           // The sort text must carry its own ORDER BY; it is appended verbatim.
           stmt = conn.prepareStatement(sql.toString());
           if (sqlLog.isDebugEnabled())
             sqlLog.debug(sql.toString());
           int i = 0;

           //设置用户权限相关参数
           if(isAuthed){
               // Binds the outer criteria.
               i = setUserParameters(user, stmt, i);
               // Binds the repeated criteria inside the subquery, continuing from the returned
               // index.
               i = setUserParameters(user, stmt, i);
           }
           //查询
           rset = stmt.executeQuery();

           // 声明集合
           List taskList = new ArrayList();

           TaskVO task = null;

           // Each history row becomes a TaskVO, kept in sort order.
           while(rset.next()){
              // 初始化任务对象
              task = new TaskVO();

              //把查到的数放入TaskVO对象中
              getTaskVOFromResultSet(rset,task);

              taskList.add(task);

           }


           // 查看实体数目
           StringBuffer sqlSize = new StringBuffer();
           // Counts all matching history rows, without paging.
           sqlSize.append(" SELECT COUNT(*) ");
              sqlSize.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_HIS_TASK ").toString());

              //分页
              if(isAuthed||!CommonUtil.isNullOrEmpty(filter))
                   sqlSize.append(" WHERE ");

              if(isAuthed){

                  //权限拼装sql
                  sqlSize.append(securityStr);
              }
              // Same filter text as the page query.
              sqlSize.append(whereFilter.toString());

            stmtSize = conn.prepareStatement(sqlSize.toString());
            if (sqlLog.isDebugEnabled())
              sqlLog.debug(sqlSize.toString());
            // Index restarts for the count statement.
            i = 0;

            //设置用户权限相关参数
            if(isAuthed)
                i = setUserParameters(user, stmtSize, i);
            //查询
            rsSize = stmtSize.executeQuery();
            // The single COUNT(*) value is read through the inherited helper.
            int totalSize = getEntityTotalSize(rsSize);

            // The original start and the clamped count are recorded.
            BasicPage page = new BasicPage(taskList, start, count, totalSize);

            return page;
         }
         catch (SQLException e) {
           e.printStackTrace();
           // Failure is logged at fatal with the cause, then rethrown as MFFoundationException
           // carrying only the message.
           log.fatal(new StringBuilder("Unable to query task historys offilter#").append(filter).toString(),e);
           throw new MFFoundationException(new StringBuilder("Unable to query task historys offilter#").append(filter).toString());
         }
         finally {
          // Cleanup of both result sets and statements; close failures are only printed.
          try {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              if (rsSize != null)
                rsSize.close();
              if (stmtSize != null)
                stmtSize.close();
          }
          catch (Exception ex1) {
              ex1.printStackTrace();
          }

        }
    }
}
