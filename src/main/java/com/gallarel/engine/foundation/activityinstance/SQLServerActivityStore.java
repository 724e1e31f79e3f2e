/*
 * Reads workflow activity instances from SQL Server tables through a JDBC connection the caller
 * supplies, and turns each row into an ActivityInstanceVO. Single lookups query WF_INS_ACTIVITY by
 * id with a row lock. List queries page with TOP plus a NOT IN subquery that skips earlier rows,
 * then run a second COUNT(*) query so the returned BasicPage knows the total. List queries can
 * restrict rows to process instances the user administers, using an inherited criteria builder and
 * parameter binder. The connection is never closed here; each method closes only its own
 * statements and result sets.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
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
 * SQL Server form of the activity store: the ROWLOCK hint and TOP-based paging are T-SQL syntax.
 * The schema prefix, row mapping and authority helpers are inherited rather than defined here.
 */
public class SQLServerActivityStore extends AbstractActivityStore implements ActivityInstanceStore {

  /**
   * Logger for call tracing and failures, kept apart from sqlLog so that statement text can be
   * switched on at debug level on its own.
   */
  private static final Log log      = LogFactory.getLog("MatrixLogic");

  /**
   * Receives each statement's text just before it runs, and only when debug is enabled for this
   * category.
   */
  private static final Log sqlLog   = LogFactory.getLog("MatrixSQL");

  // //////////////////////////////////// ActivityInstance methods //////////////////////////////

  public ActivityInstanceVO getActivityInsById(String aiid, Connection conn)
      throws ActivityInsNotExistException, MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("get a activity instance#" + aiid);
    }
    // Looks up one activity instance by id on the given connection. The aiid is bound as the only
    // parameter and is also set on the VO directly, while the mapping helper fills the other
    // fields. Throws ActivityInsNotExistException when no row matches and MFFoundationException
    // for SQL failures.
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
      sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION ");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE, ");
      sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      // Select and lock the ins dedicatedly
      sql.append(" FROM " + getSchema() + "WF_INS_ACTIVITY WITH (ROWLOCK) WHERE ACTIVITY_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, aiid);
      rset = stmt.executeQuery();

      ActivityInstanceVO activityIns = null;
      // Each matching row replaces the VO, so if several rows matched, the last one wins. No row
      // leaves it null, which the check below turns into the not-exist exception.
      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        activityIns.setAiid(aiid);
        // resultSet convert to vo
        getActivityInsDetailFromResultSet(rset, activityIns);

      }

      if (activityIns == null) {
        throw new ActivityInsNotExistException("Unable to get a activity instance for #" + aiid
            + ", the activity instance doesn't exist");
      }

      return activityIns;
    } catch (SQLException e) {
      // The stack is logged here because the MFFoundationException thrown next carries only the
      // message, not the cause. ActivityInsNotExistException is not a SQLException, so it passes
      // through this catch unchanged.
      log.fatal("Unable to get a activity instance for #" + aiid, e);
      throw new MFFoundationException("Unable to get a activity instance for #" + aiid);
    } finally {
      // The result set is closed before its statement. A close failure is only printed, so it
      // never replaces the returned value or an exception already in flight. The connection stays
      // open for the caller.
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
   * Same row lookup as getActivityInsById, but it also selects LAST_MODIFIED_DATE and IS_GOBACK.
   * It maps through getActivityInsVOFromResultSet, the helper the list queries use, instead of
   * getActivityInsDetailFromResultSet. The row read is the one whose ACTIVITY_INS_ID equals aiid.
   */
  @Override
  public ActivityInstanceVO getPreviousActivityIns(String aiid, Connection conn)
      throws ActivityInsNotExistException, MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("get previous activity instance#" + aiid);
    }
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
      sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE, ");
      sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      // Select and lock the ins dedicatedly
      sql.append(" FROM " + getSchema() + "WF_INS_ACTIVITY WITH (ROWLOCK) WHERE ACTIVITY_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, aiid);
      rset = stmt.executeQuery();

      ActivityInstanceVO activityIns = null;
      // As above, the last matching row wins, and no row leads to the not-exist exception.
      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        activityIns.setAiid(aiid);
        // resultSet convert to vo
        getActivityInsVOFromResultSet(rset, activityIns);
      }

      if (activityIns == null) {
        throw new ActivityInsNotExistException("Unable to get a activity instance for #" + aiid
            + ", the activity instance doesn't exist");
      }

      return activityIns;
    } catch (SQLException e) {
      log.fatal("Unable to get a activity instance for #" + aiid, e);
      throw new MFFoundationException("Unable to get a activity instance for #" + aiid);
    } finally {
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
   * Returns one page of the activity instances of process piid, in ACTIVITY_INS_ID order, limited
   * to processes the user administers. start is a zero-based row offset and count the page size.
   */
  @Override
  public Page getActInsesOfProcess(String piid, String sessionId, MFUser user,
      int start, int count, Connection conn) throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("get a activity instance of process#" + piid);
    }
    // Both paging arguments are checked before any statement is prepared, so bad values never
    // reach the database.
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
      if (count < 0) {
        count = 0;
      }
      String count_str = String.valueOf(count);
      String start_str;
      // start 0 gives TOP 0 in the skip subquery, which skips nothing; any larger start is used as
      // is.
      if (start - 1 < 0) {
        start_str = "0";
      } else {
        start_str = String.valueOf(start);
      }
      // TOP count takes rows from those left after the NOT IN subquery removes the first start ids
      // of this process in ACTIVITY_INS_ID order. Example: start=20, count=10 drops the 20 lowest
      // ids and returns the next 10, rows 21 to 30. The outer ORDER BY has to match the subquery's
      // order for the pages to line up.
      sql.append("SELECT TOP " + count_str
          + " ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,[DESCRIPTION],PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
      sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
      sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
      // skip the rows before start
      sql.append(" FROM " + getSchema()
          + "WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID  NOT IN (  SELECT TOP " + start_str
          + " ACTIVITY_INS_ID  FROM " + getSchema()
          + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ORDER BY ACTIVITY_INS_ID) ");
      // The process filter appears twice, once in the subquery and once here, so piid is bound to
      // both placeholder 1 and placeholder 2 below.
      sql.append(" AND PROCESS_INS_ID = ? ");

      // user authority
      StringBuffer checkACE = new StringBuffer();
      // The condition is built from the user's id, departments, roles and positions, and keeps
      // only process instances that match it in WF_INS_ADMINISTRATOR. checkACE is reused word for
      // word in the count query, so both queries see the same rows.
      String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(),
          user.getRoleIds(), user.getPositions());
      checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
      checkACE.append(getSchema() + "WF_INS_ADMINISTRATOR where ( ");
      checkACE.append(criteria.toString());
      checkACE.append(" )) ");

      sql.append(checkACE.toString());
      sql.append(" ORDER BY ACTIVITY_INS_ID ");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.setString(2, piid);
      // i counts the placeholders already bound, here the two piid values, so the user's values
      // fill the positions after them. The returned value is the position reached.
      int i = 2;
      // User parameter
      i = setUserParameters(user, stmt, i);

      rset = stmt.executeQuery();
      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;
      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        // resultSet convert to vo
        getActivityInsVOFromResultSet(rset, activityIns);
        activityList.add(activityIns);

      }

      // get size
      StringBuffer sqlSize = new StringBuffer();
      // Counts every activity of the process that passes the authority check, without paging, so
      // the page can report the full total.
      sqlSize.append(" SELECT COUNT(*) ");
      sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      sqlSize.append(checkACE.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sqlSize.toString());
      }
      stmtSize.setString(1, piid);
      // Only one piid placeholder comes before the criteria in this query, so user binding
      // continues after position 1.
      i = 1;
      i = setUserParameters(user, stmtSize, i);

      rsSize = stmtSize.executeQuery();

      int totalSize = getEntityTotalSize(rsSize);

      // The page is given the requested start and count, not the number of rows actually read,
      // which is smaller on a last, partial page.
      BasicPage page = new BasicPage(activityList, start, count, totalSize);
      return page;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
      throw new MFFoundationException(
          "Unable to get a process instance List of process #" + piid);
    } finally {
      // Closes both the page query and the count query resources; the connection is left to the
      // caller.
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

  public Page queryActivityInses(String filter, String sortFilter, boolean isAuthorized,
      String sessionId, MFUser user, int start, int count, Connection conn)
      throws MFFoundationException {
    // Returns one page of WF_INS_ACTIVITY rows matching a SQL condition supplied by the caller and
    // an optional sort clause, optionally limited to process instances the user administers.
    // filter is wrapped in parentheses as a WHERE condition. sortFilter is appended as is after
    // the query, so it must be a complete ORDER BY clause.
    if (log.isDebugEnabled()) {
      log.debug("query activity instances for#" + filter + ", start is: " + start + ", count is: "
          + count);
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
      if (count < 0) {
        count = 0;
      }
      String count_str = String.valueOf(count);
      String start_str;
      // As in getActInsesOfProcess, start 0 becomes TOP 0 in the skip subquery, and a larger start
      // is used unchanged.
      if (start - 1 < 0) {
        start_str = "0";
      } else {
        start_str = String.valueOf(start);
      }
      sql.append(" SELECT TOP " + count_str
          + " ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,[DESCRIPTION],PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
      sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
      sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  ");
      sql.append(" FROM " + getSchema() + "WF_INS_ACTIVITY ");

      // whereFilter holds the whole WHERE clause, keyword included, because it is reused three
      // times: on the outer query, inside the skip subquery and on the count query.
      StringBuffer whereFilter = new StringBuffer();
      if (filter != null && filter.trim().length() != 0) {
        whereFilter.append("WHERE (" + filter + ") ");
      }
      // With a filter, the authority condition is joined by AND; without one, it opens the WHERE
      // clause itself.
      if (isAuthorized) {
        if (CommonUtil.isNullOrEmpty(filter)) {
          whereFilter.append(" WHERE ");
        } else {
          whereFilter.append(" AND ");
        }
        // user authority
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(),
            user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        whereFilter.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
        whereFilter.append(criteria.toString());
        whereFilter.append(" ) ");

      }
      if (whereFilter != null) {
        sql.append(whereFilter.toString());
      }
      // The joining keyword depends on whether any WHERE clause was written. The subquery repeats
      // whereFilter and the sort, so the skipped ids are the first start rows in the same order
      // the page is read. Example: filter STATUS=1, start=10, count=5 gives WHERE (STATUS=1) AND
      // ACTIVITY_INS_ID NOT IN (SELECT TOP 10 ... WHERE (STATUS=1) ORDER BY ...) and returns
      // matching rows 11 to 15.
      sql.append((whereFilter.length() == 0 ? " WHERE" : " AND")
          + " ACTIVITY_INS_ID  NOT IN (  SELECT TOP " + start_str
          + " ACTIVITY_INS_ID  FROM " + getSchema() + "WF_INS_ACTIVITY " + whereFilter.toString()
          + (sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "")
          + ")  ");

      // sort
      if (sortFilter != null && sortFilter.trim().length() != 0) {
        sql.append(sortFilter);
      }

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // Positions start at 0 because filter and sortFilter bring no placeholders of their own. The
      // criteria appears twice in this SQL, first in the outer WHERE and then in the subquery, so
      // its values are bound twice in that order.
      int i = 0;
      // User parameter
      if (isAuthorized) {
        i = setUserParameters(user, stmt, i);
        i = setUserParameters(user, stmt, i);
      }

      rset = stmt.executeQuery();
      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;
      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        // resultSet convert to vo
        getActivityInsVOFromResultSet(rset, activityIns);
        activityList.add(activityIns);

      }

      // get size
      StringBuffer sqlSize = new StringBuffer();
      // The count uses whereFilter once and no paging, so the user values are bound a single time
      // below.
      sqlSize.append(" SELECT COUNT(*) ");
      sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
      sqlSize.append(whereFilter.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sqlSize.toString());
      }
      i = 0;
      if (isAuthorized) {
        i = setUserParameters(user, stmtSize, i);
      }

      rsSize = stmtSize.executeQuery();

      int totalSize = getEntityTotalSize(rsSize);

      BasicPage page = new BasicPage(activityList, start, count, totalSize);
      return page;
    } catch (SQLException e) {
      log.fatal("Unable to query activity instance List for #" + filter, e);
      throw new MFFoundationException("Unable to query activity instance List for #" + filter);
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

  public Page queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized,
      String sessionId, MFUser user, int start, int count, Connection conn)
      throws MFFoundationException {
    // History version of queryActivityInses, with the same query shape, paging and binding. It
    // reads WF_HIS_ACTIVITY and checks against WF_HIS_ADMINISTRATOR instead of the live tables.
    if (log.isDebugEnabled()) {
      log.debug("query activity instances for#" + filter + ", start is: " + start + ", count is: "
          + count);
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
      if (count < 0) {
        count = 0;
      }
      String count_str = String.valueOf(count);
      String start_str;
      if (start - 1 < 0) {
        start_str = "0";
      } else {
        start_str = String.valueOf(start);
      }
      sql.append(" SELECT TOP " + count_str
          + " ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,[DESCRIPTION],PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
      sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
      sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID  ");
      sql.append(" FROM " + getSchema()  + "WF_HIS_ACTIVITY ");

      // The clause is reused three times, as in the live query: on the outer query, in the skip
      // subquery and in the count.
      StringBuffer whereFilter = new StringBuffer();
      if (filter != null && filter.trim().length() != 0) {
        whereFilter.append("WHERE (" + filter + ") ");
      }
      if (isAuthorized) {
        if (CommonUtil.isNullOrEmpty(filter)) {
          whereFilter.append(" WHERE ");
        } else {
          whereFilter.append(" AND ");
        }
        // user authority
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(),
            user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        whereFilter.append(getSchema()  + "WF_HIS_ADMINISTRATOR where ");
        whereFilter.append(criteria.toString());
        whereFilter.append(" ) ");

      }
      if (whereFilter != null) {
        sql.append(whereFilter.toString());
      }
      // The skip subquery also reads the history table, so the ids it excludes come from the same
      // rows the page is taken from.
      sql.append((whereFilter.length() == 0 ? " WHERE" : " AND")
          + " ACTIVITY_INS_ID  NOT IN (  SELECT TOP " + start_str
          + " ACTIVITY_INS_ID  FROM " + getSchema() + "WF_HIS_ACTIVITY " + whereFilter.toString()
          + (sortFilter != null && sortFilter.trim().length() != 0 ? " " + sortFilter : "")
          + ")  ");

      // sort
      if (sortFilter != null && sortFilter.trim().length() != 0) {
        sql.append(sortFilter);
      }

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      int i = 0;
      // User parameter
      if (isAuthorized) {
        // Two bindings for the two copies of the criteria, in the order they appear in the SQL.
        i = setUserParameters(user, stmt, i);
        i = setUserParameters(user, stmt, i);
      }

      rset = stmt.executeQuery();
      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;
      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        // resultSet convert to vo
        getActivityInsVOFromResultSet(rset, activityIns);
        activityList.add(activityIns);

      }

      // get size
      StringBuffer sqlSize = new StringBuffer();
      sqlSize.append(" SELECT COUNT(*) ");
      sqlSize.append("FROM " + getSchema()  + "WF_HIS_ACTIVITY ");
      sqlSize.append(whereFilter.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sqlSize.toString());
      }
      i = 0;
      if (isAuthorized) {
        // The count query holds one copy of the criteria, so it needs only one binding.
        i = setUserParameters(user, stmtSize, i);
      }

      rsSize = stmtSize.executeQuery();

      int totalSize = getEntityTotalSize(rsSize);

      BasicPage page = new BasicPage(activityList, start, count, totalSize);
      return page;
    } catch (SQLException e) {
      log.fatal("Unable to query history activity instance List for #" + filter, e);
      throw new MFFoundationException("Unable to query history activity instance List for #" + filter);    } 
    finally {
      // Closing here never touches conn, so the caller can keep using the same connection
      // afterwards.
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
