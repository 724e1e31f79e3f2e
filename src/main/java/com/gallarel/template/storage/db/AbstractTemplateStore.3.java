package com.gallarel.template.storage.db;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DeclaredType;
import com.gallarel.template.object.datafield.SchemaElement;
import com.gallarel.template.object.participant.BasicParticipant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes template package parts as rows, one INSERT per item on the caller's connection. No method
 * here commits or rolls back.
 */
public class AbstractTemplateStore implements PackageTemplateStore {

  private static final Log log = LogFactory.getLog("MatrixLogic");
  /**
   * SQL text goes to its own logger, so it can be switched on separately from logic messages.
   */
  private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

  private void createParticipant(boolean isCustom, String pkgtid, List participants,
          Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    try {
      log.debug("create new participants ");
      StringBuffer sql = new StringBuffer();

      // getSchema() is joined straight onto the table name, so it must carry its own trailing
      // separator.
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_PARTICIPANT(");
      sql.append("PARTICIPANT_DID, PACKAGE_TID, NAME, DESCRIPTION, TYPE)");
      sql.append(" VALUES(?,?,?,?,?)");

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }

      BasicParticipant participant = null;
      Iterator iterator = participants.iterator();
      while (iterator.hasNext()) {
        // Every element must be a BasicParticipant. Any other type throws ClassCastException,
        // which this catch does not handle.
        participant = (BasicParticipant) iterator.next();
        // A fresh statement is prepared for each participant. The finally block closes the last
        // one again, which JDBC treats as a no-op.
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, participant.getId());
        stmt.setString(2, pkgtid);
        stmt.setString(3, participant.getName());
        stmt.setString(4, participant.getDescription());
        stmt.setInt(5, participant.getParticipantType().getValue());
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      this.log.fatal("Unable to create new participants of pkg#" + pkgtid, e);
      e.printStackTrace();
      // Callers get only this message. The original cause and its stack trace go to the log alone.
      throw new SQLException("Unable to create new participants of pkg#" +
              pkgtid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
      }
    }
  }

  private void createDataStructMember(boolean isCustom, SchemaElement ele, Connection conn,
          String pkgtid, String structId, int index) throws SQLException {
    try {
      this.log.debug("create new Data Struct Member: : " + ele.getName());

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_STRUCT_MEMBER(");
      sql.append("MEMBER_NAME,STRUCT_DID,PACKAGE_TID,DESCRIPTION,INDEX_NO,KIND,");
      sql.append("BASIC_TYPE,ARRAY_SIZE,DECLARE_TYPE_DID)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");

      PreparedStatement stmt = conn.prepareStatement(sql.toString());

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ele.getName());
      stmt.setString(2, structId);
      stmt.setString(3, pkgtid);
      stmt.setString(4, ele.getDescription());
      // The caller's index is stored as-is in INDEX_NO.
      stmt.setInt(5, index);
      stmt.setInt(6, ele.getKind().getValue());
      // the basic type is only stored for members of kind 1
      if (ele.getKind().getValue() != 1) {
        // Non-basic members store 0 here, matching the 0 written for declared types in data
        // fields.
        stmt.setInt(7, 0);
      } else {
        stmt.setInt(7, ele.getType().getValue());
      }

      stmt.setInt(8, ele.getLength());
      stmt.setString(9, ele.getDeclareId());
      stmt.executeUpdate();

      stmt.close();
    } catch (SQLException e) {
      this.log.fatal("Unable to create data struct for #" + ele.getName(), e);
      throw new SQLException("Unable to create process for #" + ele.getName());
    }
  }

  private void createDataField(boolean isCustom, DataField dataField, Connection conn, String ptid)
          throws SQLException {
    try {
      this.log.debug("create new Data Struct Member: : " +
              dataField.getName());

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_DATA_FIELD(DF_DID,PROCESS_TID,MEMBER_NAME,DESCRIPTION,KIND,BASIC_TYPE,");
      sql.append("DECLARE_TYPE_DID,ARRAY_SIZE,DEFAULT_VALUE)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?)");

      PreparedStatement stmt = conn.prepareStatement(sql.toString());

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      stmt.setString(1, dataField.getId());
      stmt.setString(2, ptid);
      stmt.setString(3, dataField.getName());
      stmt.setString(4, dataField.getDescription());
      // kind 2 refers to a declared type, kind 1 to a basic type
      if ((dataField.getDataType().getType() instanceof DeclaredType)) {
        stmt.setInt(5, 2);
        stmt.setInt(6, 0);
        stmt.setString(7, ((DeclaredType) dataField.getDataType().getType()).getId());
      } else {
        stmt.setInt(5, 1);
        stmt.setInt(6, ((BasicType) dataField.getDataType().getType()).
                getValue());
        // For basic types the declared-type id stays null, and the basic type goes in its own
        // column instead.
        stmt.setString(7, null);
      }

      stmt.setInt(8, dataField.getLength());
      stmt.setString(9, dataField.getInitialValue());
      stmt.executeUpdate();

      stmt.close();
    } catch (SQLException e) {
      e.printStackTrace();
      this.log.fatal("Unable to create data field for #" +
              dataField.getName(), e);
      throw new SQLException("Unable to create data field for #" +
              dataField.getName());
    }
  }

  private void createTmplUserDefinedExValue(boolean isCustom, String ptid, String tid, String type,
          Map values, Connection conn) throws SQLException {
    try {
      this.log.debug("create new tmpl ex values");
      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  ").append(this.getSchema()).append(
              "WF_TMPL_UD_EX_VALUE(PTID, TID, TYPE, KEY2, VALUE)");
      sql.append(" VALUES(?,?,?,?,?)");
      PreparedStatement stmt = null;

      if (this.sqlLog.isDebugEnabled()) {
        this.sqlLog.debug(sql.toString());
      }
      Iterator iter = values.keySet().iterator();
      while (iter.hasNext()) {
        // Keys and values must be Strings, or these casts fail.
        String key = (String) iter.next();
        String value = (String) values.get(key);
        // Entries with a null value are skipped and get no row. An empty map writes nothing.
        if (value == null) {
          continue;
        }
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, ptid);
        stmt.setString(2, tid);
        stmt.setString(3, type);
        stmt.setString(4, key);
        stmt.setString(5, value);
        stmt.executeUpdate();
        stmt.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      this.log.fatal("Unable to create new tmpl ex values", e);
      throw new SQLException("Unable to create new tmpl ex values");
    }
  }
}
