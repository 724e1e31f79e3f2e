/*
 * Reads workflow process instances from SQL Server tables, either one row by id (optionally with
 * an update lock) or as pages of live or history instances. Both paging methods build one WHERE
 * clause from the caller's raw filter text plus, when authorized, a subquery on an administrator
 * table. They use that clause twice in the page query and once in a COUNT(*) query, then wrap the
 * rows and total in a BasicPage. Paging uses SELECT TOP count ... NOT IN (SELECT TOP start ...),
 * so the skipped rows are the first start rows under the same filter and sort. Statements and
 * result sets are closed here; the connection is left to the caller.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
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
 * Supplies the SQL Server dialect: TOP for limits, WITH (UPDLOCK, ROWLOCK) for locking and
 * bracketed [DESCRIPTION]. Row mapping, the schema prefix, criteria text and parameter binding
 * come from inherited methods.
 */
public class SQLServerProcessStore
  extends AbstractProcessStore
  implements ProcessInstanceStore
{
  /**
   * Logs operations and failures; SQL text goes to the separate category below, so it can be
   * switched on alone at debug level.
   */
  private static final Log log = LogFactory.getLog("MatrixLogic");
  private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

  /**
   * Loads one instance row by id, mapping it with getProcessInsVOFromResultSet; isForUpdate adds a
   * lock hint so callers can read and then update the row in the same transaction.
   */
  protected ProcessInstanceVO getProcessIns(String piid, boolean isForUpdate, Connection conn)
    throws ProcessInsNotExist, MFFoundationException
  {
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder("get a process instance#").append(piid).toString());
    }
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");

      sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");

      sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,COMPLETED_DATE,");

      sql.append("LAST_MODIFIED_DATE,PENDING_STATUS,PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");

      sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH ");

      sql.append(new StringBuilder("FROM ").append(getSchema()).append("WF_INS_PROCESS  ").toString());
      if (isForUpdate) {
        // In SQL Server, UPDLOCK holds an update lock on the row until the transaction ends, so
        // two callers cannot both read the row for update at once; this needs a transaction on
        // conn to last beyond this statement.
        sql.append(" WITH (UPDLOCK, ROWLOCK) ");
      }
      sql.append(" WHERE PROCESS_INS_ID = ? ");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled())
        sqlLog.debug(sql.toString());
      int index = 0;
      stmt.setString(++index, piid);

      rset = stmt.executeQuery();

      ProcessInstanceVO processIns = null;
      // If several rows matched, each is mapped into a new object and only the last is kept.
      while (rset.next()) {
        processIns = new ProcessInstanceVO();
        getProcessInsVOFromResultSet(rset, processIns);
      }
      // Zero rows gives ProcessInsNotExist rather than null, so callers never get a null result
      // from this method.
      if (processIns == null) {
        throw new ProcessInsNotExist("Process Instance doesn't exist");
      }
      // The id on the result is set from the argument after mapping.
      processIns.setPiid(piid);

      return processIns;
    } catch (SQLException e) {
      // Any SQLException is logged and rethrown wrapped, with the id in the message.
      log.fatal(new StringBuilder("Unable to get a process instance for #").append(piid).toString(), e);
      throw new MFFoundationException(new StringBuilder("Unable to get a process instance for #").append(piid).toString(), e);
    }
    finally
    {
      try {
        if (rset != null) {
          rset.close();
        }
        if (stmt != null)
          stmt.close();
      } catch (SQLException e) {
        // A failure while closing is only printed; it does not replace the returned value or the
        // exception already being thrown.
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns one page of live instances; sessionId is not read here, and user is read only when
   * isAuthorized is true.
   */
  public Page queryProcessInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, int start, int count, Connection conn)
    throws MFFoundationException
  {
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder("query process instances for#").append(filter).toString());
    }
    // start is a zero-based row offset and count a page size; bad values are rejected before any
    // SQL is built.
    if (start < 0) {
      throw new MFFoundationException("start number must not < 0");
    }
    if (count <= 0) {
      throw new MFFoundationException("count number must not <= 0");
    }

    PreparedStatement stmt = null;
    ResultSet rset = null;
    ResultSet rsSize = null;
    PreparedStatement stmtSize = null;
    try {
      if (count < 0) {
        count = 0;
      }
      String count_str = String.valueOf(count);
      String start_str;
      if (start < 0)
        start_str = "0";
      else {
        start_str = String.valueOf(start);
      }
      StringBuffer sql = new StringBuffer();

      sql.append(new StringBuilder("SELECT TOP ").append(count_str).append(" PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,[DESCRIPTION],").toString());

      sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
      sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
      sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
      sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE ");
      sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_PROCESS ").toString());

      StringBuffer whereFilter = new StringBuffer();
      // The filter is inserted verbatim as SQL condition text, so it must be a valid expression
      // over WF_INS_PROCESS columns.
      if ((filter != null) && (filter.trim().length() != 0)) {
        whereFilter.append(new StringBuilder("WHERE ").append(filter).toString());
      }

      // Authorized queries keep only instances whose id appears in the administrator table under
      // the user's criteria; the join word depends on whether a filter was written.
      if (isAuthorized) {
        if (CommonUtil.isNullOrEmpty(filter)) {
          whereFilter.append(" WHERE ");
        }
        else {
          whereFilter.append(" AND ");
        }
        // The criteria text is built from the user's id, departments, roles and positions; any
        // placeholders it holds are bound later by setUserParameters.
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        whereFilter.append(new StringBuilder(String.valueOf(getSchema())).append("WF_INS_ADMINISTRATOR where ").toString());
        whereFilter.append(criteria.toString());
        whereFilter.append(" ) ");
      }
      // the paging condition opens the WHERE clause when no other condition exists
      String pagingJoin = whereFilter.length() == 0 ? " WHERE" : " AND";
      // With no sort text, the page order and the skipped rows follow whatever order the database
      // returns.
      if ((sortFilter == null) || (sortFilter.trim().length() == 0))
      {
        sql.append(whereFilter.toString());
        // Example: start 20, count 10 gives SELECT TOP 10 ... WHERE filter AND PROCESS_INS_ID NOT
        // IN (SELECT TOP 20 ... WHERE filter), that is rows 21 to 30; with start 0 the subquery is
        // TOP 0 and excludes nothing.
        sql.append(new StringBuilder(pagingJoin).append(" PROCESS_INS_ID  NOT IN (  SELECT TOP ").append(start_str).append(" PROCESS_INS_ID  FROM ").append(getSchema()).append("WF_INS_PROCESS ").append(whereFilter).append(") ").toString());
      }
      else {
        sql.append(whereFilter.toString());
        // sortFilter is placed inside the subquery and again at the end, so the skipped rows and
        // the returned page use the same order; it must therefore be a full ORDER BY clause.
        sql.append(new StringBuilder(pagingJoin).append(" PROCESS_INS_ID  NOT IN (  SELECT TOP ").append(start_str).append(" PROCESS_INS_ID  FROM ").append(getSchema()).append("WF_INS_PROCESS ").append(whereFilter).append(sortFilter).append(") ").toString());
        sql.append(sortFilter);
      }

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
      int i = 0;
      if (isAuthorized) {
        // whereFilter appears twice in the page SQL, so the user parameters are bound twice; the
        // index returned by the first call is the starting index of the second.
        setUserParameters(user, stmt, setUserParameters(user, stmt, i));
      }
      rset = stmt.executeQuery();

      List processList = new ArrayList();
      ProcessInstanceVO processIns = null;
      // Rows are mapped in result order, at most count of them.
      while (rset.next()) {
        processIns = new ProcessInstanceVO();
        getProcessInsVOFromResultSet(rset, processIns);

        processList.add(processIns);
      }

      StringBuffer sqlSize = new StringBuffer();
      // The total counts every row matching whereFilter, ignoring start and count, so the page can
      // report how many rows exist in all.
      sqlSize.append(new StringBuilder(" SELECT COUNT(*)  FROM ").append(getSchema()).append("WF_INS_PROCESS ").toString());
      sqlSize.append(whereFilter.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());
      if (sqlLog.isDebugEnabled()) sqlLog.debug(sqlSize.toString());
      int j = 0;
      if (isAuthorized) {
        // The count SQL holds whereFilter once, so the parameters are bound only once, from index
        // zero.
        setUserParameters(user, stmtSize, j);
      }
      rsSize = stmtSize.executeQuery();
      int totalSize = getEntityTotalSize(rsSize);

      // The page keeps the requested start and count together with the total, even when fewer rows
      // came back.
      BasicPage page = new BasicPage(processList, start, count, totalSize);

      return page;
    }
    catch (SQLException e) {
      log.fatal(new StringBuilder("Unable to query process instance List for #").append(filter).toString(), e);
      throw new MFFoundationException(new StringBuilder("Unable to query process instance List for #").append(filter).toString(), e);
    }
    finally
    {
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
        if (stmtSize != null)
          stmtSize.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same paging, authorization and counting as queryProcessInses, but against the history tables
   * WF_HIS_PROCESS and WF_HIS_ADMINISTRATOR.
   */
  public Page queryProcessInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, int start, int count, Connection conn)
    throws MFFoundationException
  {
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder("query history process instances for#").append(filter).toString());
    }
    if (start < 0) {
      throw new MFFoundationException("start number must not < 0");
    }
    if (count <= 0) {
      throw new MFFoundationException("count number must not <= 0");
    }

    PreparedStatement stmt = null;
    ResultSet rset = null;
    ResultSet rsSize = null;
    PreparedStatement stmtSize = null;
    try {
      if (count < 0) {
        count = 0;
      }
      String count_str = String.valueOf(count);
      String start_str;
      if (start < 0)
        start_str = "0";
      else {
        start_str = String.valueOf(start);
      }
      StringBuffer sql = new StringBuffer();

      sql.append(new StringBuilder("SELECT TOP ").append(count_str).append(" PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,[DESCRIPTION],").toString());

      sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
      sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
      sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
      sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE ");
      sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_HIS_PROCESS ").toString());

      StringBuffer whereFilter = new StringBuffer();
      if ((filter != null) && (filter.trim().length() != 0)) {
        whereFilter.append(new StringBuilder("WHERE ").append(filter).toString());
      }

      if (isAuthorized) {
        if (CommonUtil.isNullOrEmpty(filter)) {
          whereFilter.append(" WHERE ");
        }
        else {
          whereFilter.append(" AND ");
        }
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        // Authorization for history rows checks the history administrator table, not the live one.
        whereFilter.append(new StringBuilder(String.valueOf(getSchema())).append("WF_HIS_ADMINISTRATOR where ").toString());
        whereFilter.append(criteria.toString());
        whereFilter.append(" ) ");
      }
      // the paging condition opens the WHERE clause when no other condition exists
      String pagingJoin = whereFilter.length() == 0 ? " WHERE" : " AND";
      if ((sortFilter == null) || (sortFilter.trim().length() == 0))
      {
        sql.append(whereFilter.toString());
        sql.append(new StringBuilder(pagingJoin).append(" PROCESS_INS_ID  NOT IN (  SELECT TOP ").append(start_str).append(" PROCESS_INS_ID  FROM ").append(getSchema()).append("WF_HIS_PROCESS ").append(whereFilter).append(") ").toString());
      }
      else {
        sql.append(whereFilter.toString());
        // As for live instances, the sort text is repeated inside the subquery so that both TOP
        // selections rank rows the same way.
        sql.append(new StringBuilder(pagingJoin).append(" PROCESS_INS_ID  NOT IN (  SELECT TOP ").append(start_str).append(" PROCESS_INS_ID  FROM ").append(getSchema()).append("WF_HIS_PROCESS ").append(whereFilter).append(sortFilter).append(") ").toString());
        sql.append(sortFilter);
      }

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
      int i = 0;
      if (isAuthorized) {
        // Two bindings again, one for each use of whereFilter in the page SQL.
        setUserParameters(user, stmt, setUserParameters(user, stmt, i));
      }
      rset = stmt.executeQuery();

      List processList = new ArrayList();
      ProcessInstanceVO processIns = null;
      while (rset.next()) {
        processIns = new ProcessInstanceVO();
        getProcessInsVOFromResultSet(rset, processIns);

        processList.add(processIns);
      }

      StringBuffer sqlSize = new StringBuffer();
      sqlSize.append(new StringBuilder(" SELECT COUNT(*)  FROM ").append(getSchema()).append("WF_HIS_PROCESS ").toString());
      sqlSize.append(whereFilter.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());
      if (sqlLog.isDebugEnabled()) sqlLog.debug(sqlSize.toString());
      int j = 0;
      // One binding for the single whereFilter in the history count query.
      if (isAuthorized) {
        setUserParameters(user, stmtSize, j);
      }
      rsSize = stmtSize.executeQuery();
      int totalSize = getEntityTotalSize(rsSize);

      BasicPage page = new BasicPage(processList, start, count, totalSize);

      return page;
    }
    catch (SQLException e) {
      log.fatal(new StringBuilder("Unable to query history process instance List for #").append(filter).toString(), e);
      throw new MFFoundationException(new StringBuilder("Unable to query history process instance List for #").append(filter).toString(), e);
    }
    finally
    {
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
        if (stmtSize != null)
          stmtSize.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Public entry point for a locked read; the lock lasts only as long as the transaction on conn.
   */
  @Override
  public ProcessInstanceVO getProcessInsByIdForUpdate(String piid, Connection conn) throws ProcessInsNotExist, MFFoundationException
  {
    return getProcessIns(piid, true, conn);
  }
}
