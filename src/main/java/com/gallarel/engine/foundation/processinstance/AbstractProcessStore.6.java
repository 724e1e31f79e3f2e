package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.data.BasicDataType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.ProcessDataVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores process instance variables, activities and tasks through the caller's Connection. Each
 * method prepares its own statement and closes it in finally. Nothing here commits or rolls back,
 * so the caller's transaction decides what is kept.
 */
public class AbstractProcessStore extends SuperProcessStore {
  private static final Log log = LogFactory.getLog("MatrixLogic");
  private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

  /**
   * Prepares the statement deleting the instance data of a process template;
   * the statement is not executed.
   * 
   * @param ptid
   *          process template ID
   * @param conn
   *          Database Connection object
   * @throws SQLException
   */
  private void deleteProcessDataByPtid(String ptid, Connection conn)
      throws SQLException {
    if (log.isDebugEnabled()) {
      log.debug("delete process instance data by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // getSchema() is prefixed directly to each table name, so it has to carry its own separator.
      // The subquery reaches every instance of the template through WF_INS_PROCESS.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_VARIABLE WHERE PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM ")
          .append(getSchema()).append(
              "WF_INS_PROCESS WHERE PROCESS_TMPL_ID=?) ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);

    } catch (SQLException e) {
      log.fatal("Unable to delete process instance data of ptid#" + ptid, e);
      throw new SQLException("Unable to delete process instance data of ptid#"
          + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void deleteActInsesOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process'activity instances for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      // Closed before the nested call so only one statement is open at a time. The second close in
      // finally has no effect on an already closed statement.
      stmt.close();
      // Activity rows are deleted before task rows. If the task delete fails, its
      // MFFoundationException propagates after the activity delete has already executed.
      deleteTasksOfProcessIns(piid, conn);
    } catch (SQLException e) {
      log.fatal("Unable to delete process'activity instances for#" + piid, e);
      throw new MFFoundationException(
          "Unable to delete process'activity instances for#" + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void deleteActInsesByPtid(String ptid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process'activity instances by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_ACTIVITY WHERE PROCESS_TMPL_ID = ? ");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);
      stmt.executeUpdate();
      stmt.close();
      // Same order as deleteActInsesOfProcessIns, but matched by template, so activities and tasks
      // of every instance of that template go.
      deleteTasksByPtid(ptid, conn);
    } catch (SQLException e) {
      log.fatal("Unable to delete process'activity instances for#" + ptid, e);
      throw new MFFoundationException(
          "Unable to delete process'activity instances for#" + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * delete the tasks of a process instance
   * 
   * @param piid
   * @param conn
   */

  public void deleteTasksOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + piid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 
   * @param piid
   * @param conn
   * @throws MFFoundationException
   */
  public void deleteRunningTasksOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // Tasks whose STATUS is 3 are kept; every other task of the instance is deleted.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_INS_ID = ? AND STATUS <>").append(
          3);

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + piid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 
   * @param ptid
   * @param conn
   * @throws MFFoundationException
   */
  public void deleteTasksByPtid(String ptid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_TMPL_ID = ? ");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);
      stmt.executeUpdate();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + ptid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * create process instance data
   * 
   * @param instanceData
   * @param conn
   */
  public void createProcessInsData(ProcessDataVO instanceData, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("create new instance variable #"
          + instanceData.getPiid());
    }
    PreparedStatement stmt = null;
    try {
      String iid = instanceData.getPiid();
      HashMap eleMap = instanceData.getMemberElement();
      StringBuffer sql = new StringBuffer();
      sql.append(" INSERT INTO ").append(getSchema()).append(
          "WF_INS_VARIABLE( PROCESS_INS_ID,VARIABLE_NAME, VARIABLE_TYPE,");
      sql.append("STRING_VALUE, NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE) ");
      sql.append(" VALUES(?,?,?,?,?,?,?)");
      Set itemSet = eleMap.keySet();
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // HashMap order is unspecified. Rows inserted before a failing member stay written; this
      // method does not undo them.
      for (Iterator iterator = itemSet.iterator(); iterator.hasNext();) {
        String memberName = (String) iterator.next();
        DataElement ele = (DataElement) eleMap.get(memberName);
        BasicDataType.valueToType(ele.getType());
        int typeValue = ele.getType();
        Object value = ele.getValue();

        // The statement is reused for every member, and JDBC keeps parameter values between
        // executions, so all four value columns are reset first. Without this, a Double left in
        // FLOAT_VALUE by one member would also be written for the next String member.
        stmt.setString(1, iid);
        stmt.setString(2, memberName);
        stmt.setInt(3, typeValue);
        stmt.setString(4, "");
        stmt.setNull(5, java.sql.Types.NUMERIC);
        stmt.setNull(6, java.sql.Types.FLOAT);
        stmt.setNull(7, java.sql.Types.TIMESTAMP);
        try {
          // Type codes select the one value column: 1 STRING_VALUE, 2 FLOAT_VALUE, 3, 4 and 6
          // NUMBER_VALUE, 5 DATE_VALUE. getProcessInsData reads with the same mapping, so a change
          // here has to be made in all four switches.
          switch (typeValue) {
            // String type
            case 1:
              String vo_ = (String) value;
              stmt.setString(4, vo_);
              break;
            // Double type
            case 2: {
              Double d = (Double) value;
              stmt.setDouble(6, d.doubleValue());
              break;
            }
            // Int type
            case 3:
              Integer i = (Integer) value;
              stmt.setInt(5, i.intValue());
              break;
            // Long type
            case 4:
              Long l = (Long) value;
              stmt.setLong(5, l.longValue());
              break;
            // Date type
            case 5:
              Timestamp date = (Timestamp) value;
              // Copying through getTime() keeps only milliseconds, so a Timestamp of
              // 10:15:30.123456789 is stored as 10:15:30.123.
              stmt.setTimestamp(7, new Timestamp(date.getTime()));
              break;
            // Boolean type, stored as 1 or 0
            case 6:
              // Here a null or non-Boolean value is turned into SQLException and ends as the
              // generic "Unable to create" failure. For cases 2 to 5, a null value makes the
              // unboxing throw NullPointerException, which neither catch handles.
              try {
                Boolean boolVal = (Boolean) value;
                stmt.setInt(5, boolVal.booleanValue() ? 1 : 0);
              } catch (Exception ee) {
                log.fatal("Invalid instance variable type#" + memberName);
                throw new SQLException("Invalid instance variable type#"
                    + memberName);
              }
              break;
            default:
              // An unknown code raises SQLException inside the try, which the outer catch logs and
              // wraps into MFFoundationException.
              throw new SQLException("This type isn't supported!");
          }
        } catch (java.lang.ClassCastException ee) {
          // ClassCastException is not a SQLException, so it skips the outer catch and leaves
          // directly as MFFoundationException; finally still closes the statement.
          log
              .fatal("Invalid instance variable type of member#"
                  + memberName, ee);
          throw new MFFoundationException("the type of variable :" + memberName
              + " is invalide");
        }
        int insertedRow = stmt.executeUpdate();
        // A zero count is raised as SQLException so it goes through the same logging and wrapping
        // as driver errors.
        if (insertedRow <= 0) {
          throw new SQLException("unable to create process data");
        }
      }
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create new instance variable #"
          + instanceData.getPiid(), e);
      throw new MFFoundationException(
          "Unable to create new instance variable #" + instanceData.getPiid());
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * create process instance variable
   * 
   * @param piid
   * @param memberName
   * @param value
   * @param conn
   * @throws MFFoundationException
   */
  public void createProcessInsVariable(String piid, String memberName,
      String value, Connection conn) throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("create new instance variable " + memberName + "#"
          + value);
    }
    PreparedStatement stmt = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" INSERT INTO ").append(getSchema()).append(
          "WF_INS_VARIABLE( PROCESS_INS_ID,VARIABLE_NAME, VARIABLE_TYPE,");
      sql.append("STRING_VALUE, NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE) ");
      sql.append(" VALUES(?,?,?,?,?,?,?)");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // Always stored as type 1; a null value leaves STRING_VALUE NULL rather than "".
      stmt.setString(1, piid);
      stmt.setString(2, memberName);
      // String type
      stmt.setInt(3, 1);
      stmt.setString(4, value);
      stmt.setNull(5, java.sql.Types.NUMERIC);
      stmt.setNull(6, java.sql.Types.FLOAT);
      stmt.setNull(7, java.sql.Types.TIMESTAMP);

      stmt.executeUpdate();
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create new instance variable " + memberName + "#"
          + value, e);
      throw new MFFoundationException(
          "Unable to create new instance variable " + memberName + "#" + value);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * update process instance data
   * 
   * @param processData
   * @param conn
   */
  public void updateProcessInsData(ProcessDataVO processData, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("update process instance variable #"
          + processData.getPiid());
    }
    PreparedStatement stmt = null;
    try {
      String piid = processData.getPiid();
      HashMap eleMap = processData.getMemberElement();
      StringBuffer sql = new StringBuffer();
      sql.append(" UPDATE ").append(getSchema()).append(
          "WF_INS_VARIABLE SET ");
      sql.append("STRING_VALUE = ?, NUMBER_VALUE =?,FLOAT_VALUE = ?,DATE_VALUE = ? ");
      sql.append(" WHERE  PROCESS_INS_ID = ? AND VARIABLE_NAME = ?");
      Set itemSet = eleMap.keySet();
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      for (Iterator iterator = itemSet.iterator(); iterator.hasNext();) {
        String memberName = (String) iterator.next();
        // Unmodified members are skipped, so a call where no member is modified executes nothing
        // and succeeds.
        DataElement ele = (DataElement) eleMap.get(memberName);
        // if it is modified,it will execute update
        if (ele.isModified()) {
          BasicDataType.valueToType(ele.getType());
          int typeValue = ele.getType();
          Object value = ele.getValue();

          // Same reset as on insert: parameters survive from the previous modified member, so each
          // row starts with STRING_VALUE "" and the other value columns NULL before its one typed
          // column is set.
          stmt.setString(1, "");
          stmt.setNull(2, java.sql.Types.NUMERIC);
          stmt.setNull(3, java.sql.Types.FLOAT);
          stmt.setNull(4, java.sql.Types.TIMESTAMP);
          stmt.setString(5, piid);
          stmt.setString(6, memberName);
          try {
            switch (typeValue) {
              // String type
              case 1:
                String vo_ = (String) value;
                stmt.setString(1, vo_);
                break;
              // Double type
              case 2: {
                Double d = (Double) value;
                stmt.setDouble(3, d.doubleValue());
                break;
              }
              // Int type
              case 3:
                Integer i = (Integer) value;
                stmt.setInt(2, i.intValue());
                break;
              // Long type
              case 4:
                Long l = (Long) value;
                stmt.setLong(2, l.longValue());
                break;
              // Date type
              case 5:
                Timestamp date = (Timestamp) value;
                stmt.setTimestamp(4, new Timestamp(date.getTime()));
                break;
              // Boolean type, stored as 1 or 0
              case 6:
                Boolean boolVal = (Boolean) value;
                stmt.setInt(2, boolVal.booleanValue() ? 1 : 0);
                break;
              default:
                throw new SQLException("This type isn't supported!");
            }
          } catch (java.lang.ClassCastException ee) {
            log.fatal("Invalid instance variable type of member#"
                + memberName, ee);
            throw new MFFoundationException(
                "Invalid instance variable type of member#" + memberName, ee);
          }
          // UPDATE never creates a row. A member whose variable was not inserted first matches
          // zero rows and fails the whole call, while members already updated in this loop stay
          // updated.
          int updatedRow = stmt.executeUpdate();
          if (updatedRow <= 0) {
            throw new SQLException("unable to update process data");
          }
        }
      }
      // Closing and clearing here means finally has nothing left to close on success.
      if (stmt != null) {
        stmt.close();
      }
      stmt = null;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to update process instance variable #"
          + processData.getPiid(), e);
      throw new MFFoundationException(
          "Unable to update process instance variable #"
              + processData.getPiid(), e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Update process instance variable's value
   * 
   * @param piid
   *          Process instance ID
   * @param variableName
   *          variable name
   * @param typeValue
   *          variable type
   * @param value
   *          the new variable value
   * @param conn
   *          Database Connection object
   */
  public void updateProcessInsVariable(String piid, String variableName,
      int typeValue, Object value, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("update process instance variable piid#" + piid + ", the variableName#"
          + variableName + ",type #" + typeValue + ", the value #" + value);
    }
    PreparedStatement stmt = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" UPDATE ").append(getSchema()).append(
          "WF_INS_VARIABLE SET ");
      sql.append("STRING_VALUE = ?, NUMBER_VALUE =?,FLOAT_VALUE = ?,DATE_VALUE = ? ");
      sql.append(" WHERE  PROCESS_INS_ID = ? AND VARIABLE_NAME = ?");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, "");
      stmt.setNull(2, java.sql.Types.NUMERIC);
      stmt.setNull(3, java.sql.Types.FLOAT);
      stmt.setNull(4, java.sql.Types.TIMESTAMP);
      stmt.setString(5, piid);
      stmt.setString(6, variableName);
      // typeValue comes from the caller, not from the table, and VARIABLE_TYPE is not updated.
      // Updating an Int variable with type 2 writes FLOAT_VALUE and clears NUMBER_VALUE, so
      // getProcessInsData then reads it as 0.
      try {
        switch (typeValue) {
          // String type
          case 1:
            String vo_ = (String) value;
            stmt.setString(1, vo_);
            break;
          // Double type
          case 2: {
            Double d = (Double) value;
            stmt.setDouble(3, d.doubleValue());
            break;
          }
          // Int type
          case 3:
            Integer i = (Integer) value;
            stmt.setInt(2, i.intValue());
            break;
            // Long type
          case 4:
            Long l = (Long) value;
            stmt.setLong(2, l.longValue());
            break;
          // Date type
          case 5:
            Timestamp date = (Timestamp) value;
            stmt.setTimestamp(4, new Timestamp(date.getTime()));
            break;
          // Boolean type, stored as 1 or 0
          case 6:
            Boolean boolVal = (Boolean) value;
            stmt.setInt(2, boolVal.booleanValue() ? 1 : 0);
            break;
          default:
            throw new SQLException("This type isn't supported!");
        }
      } catch (java.lang.ClassCastException ee) {
        log.fatal("Invalid instance variable type of member#"
            + variableName, ee);
        throw new MFFoundationException(
            "Invalid instance variable type of member#" + variableName, ee);
      }
      int updatedRow = stmt.executeUpdate();
      if (updatedRow <= 0) {
        throw new SQLException("unable to update process instance variable");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to update process instance variable #"
          + piid, e);
      throw new MFFoundationException(
          "Unable to update process instance variable #"
              + piid, e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * get process instance data
   * 
   * @param piid
   *          process instance ID
   * @param conn
   */

  public ProcessDataVO getProcessInsData(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("get a process instance variable #"
          + piid);
    }
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" SELECT VARIABLE_NAME, VARIABLE_TYPE,STRING_VALUE, ");
      sql.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
      sql.append(" FROM  ").append(getSchema()).append(
          "WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);

      rs = stmt.executeQuery();

      // An instance with no rows yields an empty ProcessDataVO carrying piid, never null.
      ProcessDataVO processData = new ProcessDataVO();
      DataElement ele = null;
      Object o = null;
      processData.setPiid(piid);
      while (rs.next()) {
        String memberName = rs.getString(1);
        int typeValue = rs.getInt(2);
        switch (typeValue) {
          // String type
          case 1:
            o = rs.getString("STRING_VALUE");
            break;
          // Double type
          case 2:
            // getDouble, getInt and getLong return 0 for SQL NULL, so a missing number comes back
            // as 0.0, 0 or 0L rather than null. Only String and Date keep null.
            o = new Double(rs
                .getDouble("FLOAT_VALUE"));
            break;
          // Int type
          case 3:
            o = new Integer(rs
                .getInt("NUMBER_VALUE"));
            break;
          // Long type
          case 4:
            o = new Long(rs
                .getLong("NUMBER_VALUE"));
            break;
          // Date type
          case 5:
            o = rs.getTimestamp("DATE_VALUE");
            break;
          // Boolean type, stored as 1 or 0
          case 6:
            // Only 1 reads as true; any other stored number, say 2, or a NULL that getInt returns
            // as 0, reads as false.
            int boolVal = rs
                .getInt("NUMBER_VALUE");
            o = new Boolean(boolVal == 1);
            break;
          default:
            // This is not a SQLException, so it passes the catch unwrapped; finally still closes
            // rs and stmt.
            throw new MFFoundationException("doesn't support this type yet.");
        }
        ele = new DataElement(typeValue, o);
        // A duplicate VARIABLE_NAME for the same instance replaces the earlier element, so the
        // last row returned wins.
        processData.getMemberElement().put(memberName, ele);
      }
      if (rs != null) {
        rs.close();
      }
      rs = null;
      if (stmt != null) {
        stmt.close();
      }
      stmt = null;
      return processData;
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to get process instance variable #"
          + piid, e);
      throw new MFFoundationException(
          "Unable to get process instance variable #"
              + piid, e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
