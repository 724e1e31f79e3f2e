package com.gallarel.engine.foundation.template.db;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTemplateStore {

    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog =  LogFactory.getLog("MatrixSQL");
    /**
     * Passed as the second argument of getActualParameters for process-level parameters. The third
     * argument picks input (1) or output (2).
     */
    private static int PROCESS = 2;

    /**
     * Fills the related data of a process whose row is already loaded. It reads PTID, package TID
     * and deadline id from that row, so it must run after getProcessTemplFromResult. The lists
     * from the getters are filled in place rather than replaced.
     */
    private void getProcessReleInfo(WorkflowProcess process, Connection conn) throws SQLException {
        // 获取流程附加属性
        ExAttributesEle exEles = getTmplExAttrs(process.getPTID(), "0", conn);
        process.setExAttributesEle(exEles);
        // 获取流程数据字段属性
        getDataFields(process.getPTID(), process.getDataFields(), conn);
        // 获取流程参数属性 (1 = input, 2 = output)
        getActualParameters(process.getPTID(), PROCESS, 1, process.getInputActualParamers(), conn);
        getActualParameters(process.getPTID(), PROCESS, 2, process.getOutputActualParamers(), conn);
        // 获取流程管理员相关属性
        getProcessAdmins(process.getPTID(), process.getAdministrators(), conn);
        // 获取流程升级动作相关属性
        getEscalationActions(process.getPTID(), "0", process.getEscalationActions(), conn);
        // 获取流程通知相关属性
        getNotifyInfos(process.getPTID(), "0", process.getNotifyInfos(), conn);
        // 获取泳道信息
        getSwimlines(process.getPTID(), "0", process.getSwimlines(), conn);
        
        // 获取流程定义的软件
        List apps = this.getApplicationTmpls(process.getPackageTID(), conn);
        process.setApplications(apps);
        
        // 获取DeadLineInfo
        if (process.getDeadLineId() != null && process.getDeadLineId().trim().length() > 0) {
            DeadLineInfo deadLineInfo = this.getDeadLineInfo(process.getDeadLineId(), conn);
            process.setDeadLineInfo(deadLineInfo);
        }
        
        // user defined
        Map values = getUserDefinedExValueMap(process.getPTID(), process.getPTID(), "process", conn);
        
        process.setUserDefinedExValueMap(values);

    }

    /**
     * Loads one process template row plus all its related data. A missing row raises
     * TemplateNotExist. Any SQLException, including those from the related lookups, becomes
     * MFFoundationException, and the cause is only logged.
     */
    public WorkflowProcess getProcessTempl(String ptid, Connection conn)
            throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get ProcessTempl for ptid#" + ptid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            // getProcessTemplFromResult reads this result set, so a column added here must also be
            // read there.
            sql.append(
                    "SELECT PROCESS_TID, PROCESS_DID,PROCESS_NAME,PROCESS_DESCRIPTION,");
            sql.append(
                    "IS_PH_TRUE,PH_CREATED,PH_DESCRIPTION,PH_LIMIT,PH_PRIORITY,");
            sql.append(
                    "PH_VALID_FROM,PH_VALID_TO,PH_DURATION_UNIT,IS_TE_TRUE,");
            sql.append(
                    "PH_TE_WAITING_TIME,PH_TE_DURATION,PH_TE_WORKING_TIME,");
            sql.append(
                    "IS_RH_TRUE,RH_AUTHOR,RH_CODE_PAGE,PH_COUNTRY_KEY,");
            sql.append(
                    "RH_RESPONSIBLES,PH_PUBLICATION_STATUS,RH_VERSION,");
            sql.append(
                    "INITIAL_ACTIVITY_TID,INITIAL_ACTIVITY_DID,START_ACTIVITY_TID,START_ACTIVITY_DID,INPUT_STRUCT_DID,");
            sql.append("OUTPUT_STRUCT_DID,PACKAGE_TID,TOTAL_VERSION_NUM,DESC_EXPRESSION,PUBLISH_DATE, ");
            sql.append("IS_KEEP_TASKS,IS_INCLUDE_START,DEADLINE_ID ");
            // getSchema() is joined straight onto the table name, so it must return either nothing
            // or a prefix that ends in its own separator.
            sql.append("FROM ").append(getSchema()).append(
                    "WF_TMPL_PROCESS WHERE PROCESS_TID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, ptid);
            rset = stmt.executeQuery();
            // A null result means no row matched this PTID.
            WorkflowProcess process = getProcessTemplFromResult(rset, conn);

            if (process == null)
                throw new TemplateNotExist(
                        "Unable to find process for #"
                                + ptid
                                + ", the process doesnt' exist");

            // Related data is loaded only after the row is known to exist, so a missing template
            // never runs the extra queries.
            getProcessReleInfo(process, conn);

            return process;
        } catch (SQLException e) {
            log.fatal("Unable to find process for #" + ptid, e);
            throw new MFFoundationException("Unable to find process for #"
                    + ptid);
        } finally {
            // Close failures are only printed, so they never hide the returned process or the
            // exception already in flight.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up an activity by process TID and activity DID. The DID alone is not used as the key
     * here; the query also filters on the process TID.
     */
    public Activity getActivityTempl(String ptid, String adid,
            Connection conn) throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get activity for ptid#" + ptid + ",adid#" + adid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            // This column list must stay the same as the one in the other overload, because both
            // feed getActivityByResultSet2.
            sql.append(
                    "SELECT PACKAGE_TID, PROCESS_TID, BLOCK_TID, BLOCK_DID, ACTIVITY_TID, ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
            sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
            sql.append(
                    "ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
            sql.append(
                    "IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
            sql.append(
                    " TOOL_DID, ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
            sql.append("TOOL_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME,");
            sql.append(
                    "SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
            sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,");
            sql.append(
                    "SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
            sql.append(
                    "IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE, ");
            sql.append("INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, DESC_EXPRESSION, ");
            sql.append(" IS_KEEP_TASKS,ASSIGN_TYPE,PULL_TYPE,PUSH_TYPE, ");
            sql.append(
                    "IS_SIGNLE_ACT_INS,PROGRAM_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
            sql.append(
                    " PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
            sql.append(
                    " IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
            sql.append(" FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND  ACTIVITY_DID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, ptid);
            stmt.setString(2, adid);

            rset = stmt.executeQuery();
            Activity activity = getActivityByResultSet2(rset, conn);

            // Resources are closed on the success path and then nulled so the finally block does
            // not close them a second time.
            if (rset != null) {
                rset.close();
            }
            rset = null;
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;

            return activity;
        } catch (SQLException e) {
            // The trace is printed and logged, and only the message reaches the caller's
            // exception.
            e.printStackTrace();
            log.fatal("Unable to get activity for ptid#" + ptid + ",adid#"
                    + adid, e);
            throw new MFFoundationException("Unable to get activity for ptid#"
                    + ptid + ",adid#" + adid);
        } finally {
            try {
                if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up an activity by its template id alone, with the same columns and mapping as the
     * PTID/DID overload.
     */
    public Activity getActivityTempl(String atid, Connection conn)
            throws TemplateNotExist, MFFoundationException {
        if (log.isDebugEnabled())
            log.debug("get activity for atid#" + atid);
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(
                    "SELECT PACKAGE_TID, PROCESS_TID, BLOCK_TID,BLOCK_DID,ACTIVITY_TID, ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
            sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
            sql.append(
                    "ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
            sql.append(
                    "IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
            sql.append(
                    " TOOL_DID, ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
            sql.append("TOOL_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME,");
            sql.append(
                    "SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
            sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,");
            sql.append(
                    "SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
            sql.append(
                    "IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE, ");

            sql.append("INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, DESC_EXPRESSION, ");
            sql.append(" IS_KEEP_TASKS,ASSIGN_TYPE,PULL_TYPE,PUSH_TYPE, ");
            sql.append(
                    "IS_SIGNLE_ACT_INS,PROGRAM_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
            sql.append(
                    " PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
            sql.append(
                    " IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
            sql.append(" FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE ACTIVITY_TID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
            stmt.setString(1, atid);

            rset = stmt.executeQuery();

            Activity activity = getActivityByResultSet2(rset, conn);
            // Closed and nulled here so that the finally block skips them.
            if (rset != null) {
                rset.close();
            }
            rset = null;
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;
            return activity;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get activity for atid#" + atid, e);
            throw new MFFoundationException("Unable to get activity for atid#"
                    + atid);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e) {

                e.printStackTrace();
            }
        }
    }
}
