package com.gallarel.template.storage.db;
import com.gallarel.api.template.PublicationStatus;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.PackageHeader;
import com.gallarel.template.object.Script;
import com.gallarel.template.object.WFTmplException;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.application.BasicApplication;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.DeadLineType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.resource.TimeOutPolicy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTemplateStore implements PackageTemplateStore {
  private final static Log log = LogFactory.getLog("MatrixLogic");
  private final static Log sqlLog = LogFactory.getLog("MatrixSQL");
  /**
   * Flag columns in WF_TMPL_PACKAGE are compared against this value to decide whether optional
   * headers and script are present.
   */
  private static int TRUE = 1;

  /**
   * Inserts one actual parameter row, owned by either a process or an activity depending on type.
   */
  private void createActualParameter(boolean isCustom,
      ActualParameter actualParameter, Connection conn, String tid, String type)
      throws SQLException {
    PreparedStatement stmt = null;
    try {
      // create the basic information
      log.debug("create new ActualParameter: : " + actualParameter.getStructId());

      StringBuffer sql = new StringBuffer();
      // The schema prefix is joined to the table name with no separator between them.
      sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACTUAL_PARAMETER(");
      // MEMEBER_NAME is the column name as it stands in the table.
      sql.append("MEMEBER_NAME,PROCESS_TID,ACTIVITY_TID,IN_OUT_MODE,DF_DID,DF_VALUE)");
      sql.append(" VALUES(?,?,?,?,?,?)");
      stmt = conn.prepareStatement(sql.toString());
      // set the value
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, actualParameter.getStructId());
      // Only "process" fills PROCESS_TID. Any other type, null included, is stored against
      // ACTIVITY_TID. The unused column gets "0".
      if ("process".equals(type)) {
        stmt.setString(2, tid);
        stmt.setString(3, "0");
      } else {
        stmt.setString(2, "0");
        stmt.setString(3, tid);
      }

      stmt.setInt(4, actualParameter.getActualParameterType().getValue());
      stmt.setString(5, actualParameter.getValue());
      stmt.setString(6, actualParameter.getDefaultValue());

      stmt.executeUpdate();
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to create ActualParameter for #" + actualParameter.getStructId(),
          e);
      // The rethrown exception carries only the message. The original cause and stack are kept
      // only in the log.
      throw new SQLException("Unable to create  ActualParameter for #"
          + actualParameter.getStructId());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Inserts one deadline row and returns its id, which callers store as the reference to this
   * deadline.
   */
  private String createDeadlineInfo(boolean isCustom, DeadLineInfo info, Connection conn)
      throws SQLException {
    PreparedStatement stmt = null;
    try {
      // create the basic information
      log.debug("create deadline info ");

      // A sequence number is taken even when info is null. The caller then gets an id with no
      // WF_TMPL_DEADLINE row behind it.
      String newTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_DEADLINE", conn);
      // Custom deadlines get a "c_" prefix on the sequence value, so sequence value 42 becomes
      // "c_42".
      if (isCustom) newTid = "c_" + newTid;

      StringBuffer sql = new StringBuffer();
      sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_DEADLINE(");
      sql.append("DEADLINE_ID, IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE, POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID)");
      sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?)");

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }

      // Statement preparation and the insert are skipped when info is null. The id is still
      // returned.
      if (info != null) {
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, newTid);
        // Booleans are stored as 1/0.
        stmt.setInt(2, (info.getIsSetDeadLine() ? 1 : 0));
        stmt.setInt(3, (info.getIsSetCalendar() ? 1 : 0));
        stmt.setString(4, info.getCalendarId());
        stmt.setInt(5, info.getValueType().getValue());
        stmt.setString(6, info.getDurationValue());
        stmt.setInt(7, info.getUnitType().getValue());

        if (info.getTimeoutPolicy() != null) {
          stmt.setInt(8, info.getTimeoutPolicy().getValue());
        } else {
          // A missing timeout policy is stored as the none type, so the column is never left
          // unset.
          stmt.setInt(8, TimeOutPolicy._NONE_TYPE);
        }
        stmt.setInt(9, info.getDeadLineType().getValue());
        stmt.setString(10, info.getVariableId());
        stmt.executeUpdate();
      }

      return newTid;

    } catch (Exception e) { // sql exception and no matter what error as well.

      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create deadline info ", e);
      throw new SQLException("Unable to create deadline info ");
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  /**
   * Loads a deadline by id.
   */
  private DeadLineInfo getDeadLineInfo(String deadlineTid, Connection conn)
      throws SQLException {

    log.debug("try to get deadline of deadlineTid#" + deadlineTid);

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      StringBuffer sql = new StringBuffer();
      sql
          .append("SELECT IS_SET_DEADLINE, IS_SET_CALENDAR, CALENDAR_ID, VALUE_TYPE, DURATION_VALUE, UNIT_TYPE,");
      sql.append("POLICY_VALUE, DEADLINE_TYPE, VARIABLE_ID ");
      sql
          .append(" FROM " + getSchema() + "WF_TMPL_DEADLINE WHERE DEADLINE_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, deadlineTid);
      rs = stmt.executeQuery();

      DeadLineInfo info = null;
      // If several rows share the id, the last one read wins. No row returns null.
      while (rs.next()) {
        // recover all the base information first
        int isSetDeadLine = rs.getInt(1);
        int isSetCalendar = rs.getInt(2);
        String calendarId = rs.getString(3);
        int valueType = rs.getInt(4);
        String durationValue = rs.getString(5);
        int unitType = rs.getInt(6);
        int policyValue = rs.getInt(7);
        int deadlineType = rs.getInt(8);
        String variableId = rs.getString(9);

        // construct a new DealLineInfo
        info = new DeadLineInfo();
        info.setCalendarId(calendarId);
        info.setDurationValue(durationValue);
        // Flags are read back as true only for exactly 1, matching the 1/0 written by
        // createDeadlineInfo.
        info.setIsSetCalendar((isSetCalendar == 1));
        info.setIsSetDeadLine((isSetDeadLine == 1));
        info.setValueType(DurationValueType.valueToType(valueType));
        info.setUnitType(DurationUnitType.valueToType(unitType));
        info.setTimeoutPolicy(TimeOutPolicy.valueToType(policyValue));
        info.setDeadLineType(DeadLineType.valueToType(deadlineType));
        info.setVariableId(variableId);
      }
      // Callers must handle a null return for an unknown id.
      return info;
    } catch (SQLException e) {
      log.fatal("Unable to get deadline of deadlineTid#" + deadlineTid, e);
      throw new SQLException("Unable to get deadline of deadlineTid#" + deadlineTid);
    } finally {
      try {
        if (rs != null) rs.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  @Override
  public WorkflowPackage DownloadTemplate(String pkgTID, Connection conn)
      throws WFTmplException {

    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {
      StringBuffer sql = new StringBuffer();
      sql.append("SELECT PACKAGE_DID, PACKAGE_NAME, PACKAGE_DESCRIPTION,");
      sql
          .append("IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
      sql.append("PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
      sql
          .append("RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
      sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR,PACKAGE_OWNER, PKG_SUBMIT_TIME, IS_TEMPLATE ");
      sql.append("FROM " + getSchema() + "WF_TMPL_PACKAGE  WHERE PACKAGE_TID = ?");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, pkgTID);
      rset = stmt.executeQuery();
      WorkflowPackage pkg = null;

      // If more than one row matches, only the last is kept.
      while (rset.next()) {

        String pkgDID = rset.getString(1);
        String pkgName = rset.getString(2);
        String pkgDesc = rset.getString(3);
        int isPHTrue = rset.getInt(4);
        String phXpdlVersion = rset.getString(5);
        String phVendor = rset.getString(6);
        Date phCreated = rset.getTimestamp(7);
        String phDesc = rset.getString(8);
        String phDoc = rset.getString(9);
        String phPriorityUnit = rset.getString(10);
        String phCostUnit = rset.getString(11);
        int isRHTrue = rset.getInt(12);
        String rhAuthor = rset.getString(13);
        String rhVersion = rset.getString(14);
        String rhCodePage = rset.getString(15);
        String rhCountryKey = rset.getString(16);
        String rhPubStatus = rset.getString(17);
        String rhResponsibles = rset.getString(18);
        rset.getString(19);
        int isScriptTrue = rset.getInt(20);
        String scriptType = rset.getString(21);
        String scriptVersion = rset.getString(22);
        String scriptGrammar = rset.getString(23);
        String owner = rset.getString(24);
        Timestamp subTime=rset.getTimestamp(25);
        int isTemplate=rset.getInt(26);

        PackageHeader pkgHeader = null;
        // Header columns are only applied when the flag column equals TRUE. Otherwise the package
        // header and script stay null.
        if (isPHTrue == TRUE) {
          pkgHeader = new PackageHeader();
          pkgHeader.setCostUnit(phCostUnit);
          pkgHeader.setCreated(phCreated);
          pkgHeader.setDescription(phDesc);
          pkgHeader.setDocumentation(phDoc);
          pkgHeader.setPriorityUnit(phPriorityUnit);
          pkgHeader.setVendor(phVendor);
          pkgHeader.setXPDLVersion(phXpdlVersion);
        }

        Script script = null;
        if (isScriptTrue == TRUE) {
          script = new Script();
          script.setGrammar(scriptGrammar);
          script.setType(scriptType);
          script.setVersion(scriptVersion);
        }
        // create the basic package
        pkg = new WorkflowPackage(pkgDID, pkgName, pkgHeader, script);
        pkg.setDescription(pkgDesc);
        pkg.setPkgTID(pkgTID);

        // create the re-defineable header
        BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
        if (isRHTrue == TRUE) {
          redefinableHeader.setAuthor(rhAuthor);
          redefinableHeader.setCodepage(rhCodePage);
          redefinableHeader.setCountrykey(rhCountryKey);
          redefinableHeader.setPublicationStatus(PublicationStatus
              .stringToType(rhPubStatus));
          redefinableHeader.setResponsible(rhResponsibles);
          redefinableHeader.setVersion(rhVersion);
          pkg.setRedefinableHeader(redefinableHeader);
        }

        if (isPHTrue == TRUE) {
          pkg.setPackageHeader(pkgHeader);
        }

        if (isScriptTrue == TRUE) pkg.setScript(script);

        pkg.setOwner(owner);
        // The publication status string is stored on the package even when the redefinable header
        // flag is off.
        pkg.setPublicationStatus(rhPubStatus);
        pkg.setSubmitTime(subTime);
        // Only a stored 1 marks a business template. Any other value reads as false.
        pkg.setIsBusinessTmplFlag(isTemplate==1);
      }

      // Throws before the child loads, which need a package to fill. This WFTmplException is not
      // caught by the SQLException handler below, so it reaches the caller as is.
      if (pkg == null) throw new WFTmplException("Unable to download template for #"
          + pkgTID + ", the package not exist!");
      // get all the internal information in detail.
      // 1. for all process recursively.
      getProcessesTmpl(pkgTID, pkg.getWorkflowProcesses(), conn);
      // 2. applications
      getApplications(pkgTID, pkg.getApplications(), conn);
      // 3. data struct
      getDataStructs(pkgTID, pkg.getTypeDeclarations(), conn);
      // 4. participant
      getParticipants(pkgTID, pkg.getParticipants(), conn);

      return pkg;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to download template for #" + pkgTID, e);
      throw new WFTmplException("Unable to download template for #" + pkgTID);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  @Override
  public WorkflowPackage DownloadTemplateByName(String pkgName, Connection conn)
      throws WFTmplException {

    String pkgDID = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append("SELECT PACKAGE_DID, PACKAGE_TID, PACKAGE_DESCRIPTION,");
      sql
          .append("IS_PH_TRUE, PH_XPDL_VERSION, PH_VENDOR, PH_CREATED, PH_DESCRIPTION, PH_DOCUMENTATION,");
      sql.append("PH_PRIORITY_UNIT, PH_COST_UNIT, IS_RH_TRUE, RH_AUTHOR, RH_VERSION, RH_CODE_PAGE,");
      sql
          .append("RH_COUNTRY_KEY, RH_PUB_STATUS, RH_RESPONSIBLES, CONFORMANCE_CLASS, IS_SCRIPT_TRUE, SCRIPT_TYPE,");
      sql.append("SCRIPT_VERSION, SCRIPT_GRAMMAR, PACKAGE_OWNER, PKG_SUBMIT_TIME, IS_TEMPLATE ");
      sql.append("FROM " + getSchema() + "WF_TMPL_PACKAGE ");
      // Picks the highest PACKAGE_TID among released business templates with this name. The status
      // is inlined as a literal and only the name is bound.
      sql.append(" WHERE PACKAGE_TID = (SELECT MAX(PACKAGE_TID) FROM " + getSchema() + "WF_TMPL_PACKAGE  ");
      sql.append(" WHERE PACKAGE_NAME = ? AND IS_TEMPLATE = 1 AND RH_PUB_STATUS = '" + PublicationStatus.RELEASED + "')");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, pkgName);
      rset = stmt.executeQuery();
      WorkflowPackage pkg = null;

      String pkgTID = null;

      // The subquery yields at most one PACKAGE_TID, but the loop still keeps the last row if the
      // outer query returns several.
      while (rset.next()) {

        pkgDID = rset.getString(1);
        pkgTID = rset.getString(2);

        String pkgDesc = rset.getString(3);
        int isPHTrue = rset.getInt(4);
        String phXpdlVersion = rset.getString(5);
        String phVendor = rset.getString(6);
        Date phCreated = rset.getTimestamp(7);
        String phDesc = rset.getString(8);
        String phDoc = rset.getString(9);
        String phPriorityUnit = rset.getString(10);
        String phCostUnit = rset.getString(11);
        int isRHTrue = rset.getInt(12);
        String rhAuthor = rset.getString(13);
        String rhVersion = rset.getString(14);
        String rhCodePage = rset.getString(15);
        String rhCountryKey = rset.getString(16);
        String rhPubStatus = rset.getString(17);
        String rhResponsibles = rset.getString(18);
        rset.getString(19);
        int isScriptTrue = rset.getInt(20);
        String scriptType = rset.getString(21);
        String scriptVersion = rset.getString(22);
        String scriptGrammar = rset.getString(23);
        String owner = rset.getString(24);
        Timestamp subTime=rset.getTimestamp(25);
        int isTemplate=rset.getInt(26);

        PackageHeader pkgHeader = null;
        if (isPHTrue == TRUE) {
          pkgHeader = new PackageHeader();
          pkgHeader.setCostUnit(phCostUnit);
          pkgHeader.setCreated(phCreated);
          pkgHeader.setDescription(phDesc);
          pkgHeader.setDocumentation(phDoc);
          pkgHeader.setPriorityUnit(phPriorityUnit);
          pkgHeader.setVendor(phVendor);
          pkgHeader.setXPDLVersion(phXpdlVersion);
        }

        Script script = null;
        if (isScriptTrue == TRUE) {
          script = new Script();
          script.setGrammar(scriptGrammar);
          script.setType(scriptType);
          script.setVersion(scriptVersion);
        }
        // create the basic package
        pkg = new WorkflowPackage(pkgDID, pkgName, pkgHeader, script);
        pkg.setDescription(pkgDesc);
        pkg.setPkgTID(pkgTID);
        // The name from the argument is set again after the constructor, so the package carries
        // the name that was searched for.
        pkg.setName(pkgName);

        // create the re-defineable header
        BasicRedefinableHeader redefinableHeader = new BasicRedefinableHeader();
        if (isRHTrue == TRUE) {
          redefinableHeader.setAuthor(rhAuthor);
          redefinableHeader.setCodepage(rhCodePage);
          redefinableHeader.setCountrykey(rhCountryKey);
          redefinableHeader.setPublicationStatus(PublicationStatus
              .stringToType(rhPubStatus));
          redefinableHeader.setResponsible(rhResponsibles);
          redefinableHeader.setVersion(rhVersion);
          pkg.setRedefinableHeader(redefinableHeader);
        }

        if (isPHTrue == TRUE) {
          pkg.setPackageHeader(pkgHeader);
        }

        if (isScriptTrue == TRUE) pkg.setScript(script);

        pkg.setOwner(owner);
        pkg.setPublicationStatus(rhPubStatus);
        pkg.setSubmitTime(subTime);
        pkg.setIsBusinessTmplFlag(isTemplate==1);
      }

      // Reached when no released business template has this name.
      if (pkg == null) throw new WFTmplException("Unable to download template for #"
          + pkgDID);

      // Children are loaded by the TID found in the row, not by the name.
      getProcessesTmpl(pkgTID, pkg.getWorkflowProcesses(), conn);
      getApplications(pkgTID, pkg.getApplications(), conn);
      getDataStructs(pkgTID, pkg.getTypeDeclarations(), conn);
      getParticipants(pkgTID, pkg.getParticipants(), conn);

      return pkg;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to download template for #" + pkgDID, e);
      throw new WFTmplException("Unable to download template for #" + pkgDID);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

  // ////////////////////////// utility

  public void getApplications(String pkgtid, List appMap, Connection conn)
      throws SQLException {

    PreparedStatement stmt = null;
    ResultSet rset = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append("SELECT APPLICATION_TID, APPLICATION_DID, APPLICATION_NAME,");
      sql.append("APPLICATION_DESCRIPTION, TYPE,\tLOCATION, INPUT_STRUCT_DID,");
      sql
          .append("OUTPUT_STRUCT_DID, IS_SPECIFIED_STRUCT,JMS_TYPE,");
      sql
          .append("CONNECTION_FACTORY,JNDI,MSG_SERVER,FORM_NAME ");
      sql.append("FROM " + getSchema() + "WF_TMPL_APPLICATION WHERE PACKAGE_TID = ? ");
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // Each row becomes one BasicApplication keyed by its own TID. The package TID only filters
      // the rows.
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, pkgtid);
      rset = stmt.executeQuery();
      Application app = null;
      while (rset.next()) {
        String apptid = rset.getString(1);
        String appdid = rset.getString(2);
        String appName = rset.getString(3);
        String appDesc = rset.getString(4);
        int type = rset.getInt(5);
        String location = rset.getString(6);
        String inputStructId = rset.getString(7);
        String outputStructId = rset.getString(8);
        int isSpecified = rset.getInt(9);
        int queueType = rset.getInt(10);
        String connectionFactory = rset.getString(11);
        String connectionJndi = rset.getString(12);
        String msgServer = rset.getString(13);
        String formName=rset.getString(14);
        app = new BasicApplication(appdid, appName);
        app.setTID(apptid);
        app.setDescription(appDesc);
        app.setApplicationType(ApplicationType.valueToType(type));
        app.setInputStructDID(inputStructId);
        app.setOutputStructDID(outputStructId);
        app.setLocation(location);
        // Only a stored 1 sets the specified-struct flag.
        app.setSpecifiedStructFlag((isSpecified == 1));

        // 0 means no queue type is set
        if(queueType!=0)
            app.setQueueType(QueueType.valueToType(queueType));
        app.setConnectionFactoryName(connectionFactory);
        app.setQueueJndi(connectionJndi);
        app.setMsgServer(msgServer);
        app.setFormName(formName);

        appMap.add(app);

      }
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to find applications for #" + pkgtid, e);
      throw new SQLException("Unable to find applications for #" + pkgtid);
    } finally {
      try {
        if (rset != null) rset.close();
      } catch (Exception xx) {
      }
      try {
        if (stmt != null) stmt.close();
      } catch (Exception xx) {
      }
    }
  }

}
