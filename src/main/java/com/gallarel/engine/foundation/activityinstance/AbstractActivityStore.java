package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.task.CompleteType;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.InsideType;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.identity.MFUser;
import java.util.ArrayList;
import java.util.List;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import java.util.UUID;
import com.gallarel.api.instance.activity.ActivityInstance;
import java.util.Set;
import com.gallarel.api.util.Page;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.domain.BasicPage;
import com.gallarel.engine.util.CommonUtil;

/**
 * JDBC-based operations that create, complete, terminate, restart and look up
 * activity instances in the workflow tables.
 */
public class AbstractActivityStore {

    /**
     * Static logger named "MatrixLogic", shared by every instance. Methods use it for debug traces
     * of each call and for fatal reports just before they convert a failure into
     * MFFoundationException.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Second static logger, named "MatrixSQL". Each method writes its generated SQL text here at
     * debug level, so statements can be traced separately from the flow log by turning on only
     * this category.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * <!-- getSchema -->
     * returns the configured schema followed by a dot, or an empty string
     *
     * @return String
     */
    protected String getSchema() {
        // The schema is read from MFSystemProperties on every call instead of being cached, so a
        // changed setting applies to the next statement built.
        String schema = MFSystemProperties.getInstance().getSchema();
        // A null, empty or all-blank schema gives unqualified table names. For example "  "
        // returns "" and the SQL reads WF_INS_ACTIVITY, while "WF" returns "WF." and the SQL reads
        // WF.WF_INS_ACTIVITY.
        if (schema == null || schema.trim().length() <= 0) {
            return "";
        }
        return new StringBuilder(String.valueOf(schema)).append(".").toString();
    }

    /**
     * <!-- createActivityIns -->
     * create activity instace
     *
     * @return ActivityInstanceVO
     */
    public ActivityInstanceVO createActivityIns(ActivityInstanceVO activityIns,
                                                Connection conn) throws MFFoundationException {
        // The debug text is only built when debug logging is on, which avoids string work on the
        // normal path.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder(
                    "create new activity #").append(
                    activityIns.getActivityName()).append(
                    ", status is: ").append(activityIns.getStatus()).toString());
        }
        PreparedStatement stmt = null;
        try {
            // The new id comes from the "SQ_WF_INS_ACTIVITY" sequence through the caller's own
            // connection before the insert runs. It is written into ACTIVITY_INS_ID and copied
            // onto the value object only after the insert succeeds.
            String newAIID = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_ACTIVITY",conn);
            // The column list below and the run of binds that follows must match one for one: 46
            // columns, 46 placeholders and 46 binds, with the running index ending at 46.
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_INS_ACTIVITY(").append("").toString());
            sql.append("ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,STATUS,PENDING_STATUS,SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,");
            sql.append("IS_PARALLEL_ITEM,PARALLEL_ID,IS_END_ACTIVITY,START_MODE, FINISH_MODE, ");
            sql.append("ACTIVITY_INS_ID,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,FROM_TRANSITION_DID,FROM_ACT_INS_ID,WORK_DURATION,IS_PARALLEL_JOINED,IS_GOBACK,");
            sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,ERROR_REASON,TENANT_ID,ORG_ID)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // The statement is prepared before the SQL is logged, so a prepare failure goes
            // straight to the catch block without a SQL log entry.
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // Every bind pre-increments i, so position is fixed only by order. Adding or removing
            // a column means changing the column list, the placeholder count and exactly one bind
            // at the same place, since nothing else checks that they match.
            int i = 0;
            stmt.setString(++i, activityIns.getAtid());
            stmt.setString(++i, activityIns.getAdid());
            stmt.setString(++i, activityIns.getActivityName());
            stmt.setString(++i, activityIns.getDesc());
            stmt.setString(++i, activityIns.getPiid());
            stmt.setString(++i, activityIns.getPtid());
            stmt.setString(++i, activityIns.getPdid());
            stmt.setString(++i, activityIns.getProcessName());
            stmt.setString(++i, activityIns.getBiid());
            stmt.setString(++i, activityIns.getBtid());
            stmt.setString(++i, activityIns.getBlockName());
            // Inside type and priority are bound as plain ints from the value object. Activity
            // type, status, start mode and finish mode go through their getValue() codes, so those
            // four getters must not return null.
            stmt.setInt(++i, activityIns.getInsideType());
            stmt.setInt(++i, activityIns.getActivityType().getValue());
            stmt.setInt(++i, activityIns.getPriority());
            stmt.setString(++i, activityIns.getStarterId());
            stmt.setString(++i, activityIns.getExecutorId());
            // The started date fills RECEIVED_DATE. Both readers map RECEIVED_DATE back into
            // startedDate, so the two names stand for the same column in both directions.
            stmt.setTimestamp(++i, activityIns.getStartedDate());
            stmt.setTimestamp(++i, activityIns.getActivedDate());
            stmt.setInt(++i, activityIns.getStatus().getValue());
            stmt.setInt(++i, activityIns.getPendingStatus());
            stmt.setString(++i, activityIns.getSubflowIID());
            stmt.setString(++i, activityIns.getSubflowTID());
            // Booleans are stored as the integers 1 and 0. For example isParallelItem() true
            // writes 1 to IS_PARALLEL_ITEM, and isJoinItem() false writes 0 to IS_PARALLEL_JOINED.
            stmt.setInt(++i, (activityIns.isParallelItem() ? 1 : 0));
            stmt.setString(++i, activityIns.getParallelID());
            stmt.setInt(++i, activityIns.IsEndActivity());
            stmt.setInt(++i, activityIns.getStartMode().getValue());
            stmt.setInt(++i, activityIns.getFinishMode().getValue());
            // The sequence value becomes ACTIVITY_INS_ID. Any aiid already on the value object is
            // ignored by the insert and replaced after it.
            stmt.setString(++i, newAIID);
            stmt.setTimestamp(++i, activityIns.getExpiredDate());
            stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
            stmt.setString(++i, activityIns.getFromTransitionDid());
            stmt.setString(++i, activityIns.getFromActInsId());
            // WORK_DURATION starts at 0. This lets updateActivityInsWorkingTime add to it later
            // with WORK_DURATION + ?.
            stmt.setInt(++i, 0);
            stmt.setInt(++i, (activityIns.isJoinItem() ? 1 : 0));
            stmt.setInt(++i, (activityIns.isGoBack() ? 1 : 0));
            // getExAttributes() is used without a null check, so the value object must carry an
            // ExAttributes. If it is null, the NullPointerException is caught by the general
            // handler below and surfaces as MFFoundationException.
            ExAttributes exAttributes = activityIns.getExAttributes();
            // A null extension attribute is stored as an empty string, not SQL NULL.
            // updateActivityInsExAttributes, by contrast, binds nulls as they are, so the same
            // column can hold either form depending on which method wrote it last.
            stmt.setString(++i, (exAttributes.getExAttributeA() == null) ? "" : exAttributes.getExAttributeA());
            stmt.setString(++i, (exAttributes.getExAttributeB() == null) ? "" : exAttributes.getExAttributeB());
            stmt.setString(++i, (exAttributes.getExAttributeC() == null) ? "" : exAttributes.getExAttributeC());
            stmt.setString(++i, (exAttributes.getExAttributeD() == null) ? "" : exAttributes.getExAttributeD());
            stmt.setString(++i, (exAttributes.getExAttributeE() == null) ? "" : exAttributes.getExAttributeE());
            stmt.setString(++i, (exAttributes.getExAttributeF() == null) ? "" : exAttributes.getExAttributeF());
            stmt.setString(++i, (exAttributes.getExAttributeG() == null) ? "" : exAttributes.getExAttributeG());
            stmt.setString(++i, (exAttributes.getExAttributeH() == null) ? "" : exAttributes.getExAttributeH());
            stmt.setString(++i, activityIns.getErrorReason());
            // Tenant and organization ids come from MAppContext rather than from the value object,
            // so that context must be set before this call for the row to carry them.
            stmt.setString(++i, MAppContext.getTenantId());
            stmt.setString(++i, MAppContext.getOrgId());
            // The update count is not inspected. Success here only means the database accepted the
            // insert.
            stmt.executeUpdate();
            // The aiid is set only after the insert succeeds, so a failed insert leaves it
            // unchanged. The same object that was passed in is returned.
            activityIns.setAiid(newAIID);
            return activityIns;
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            log.fatal(
                    new StringBuilder("Unable to create activity for #").append(
                            activityIns.getActivityName()).toString(), e);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to create  activity for #").append(
                    activityIns.getActivityName()).toString());
        } catch (Exception ee) {
            if (log.isDebugEnabled()) {
                ee.printStackTrace();
            }
            log.fatal(
                    new StringBuilder("Unable to create activity for #").append(
                            activityIns.getActivityName()).toString(), ee);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to create  activity for #").append(
                    activityIns.getActivityName()).toString());
        } finally {
            // Only the statement is closed. The connection stays open and uncommitted for the
            // caller, and a failure while closing is printed rather than thrown, so it cannot hide
            // the method's result.
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <!-- completeActivityIns -->
     * set activity instance to be completed
     *
     * @return void
     */
    public void completeActivityIns(String aiid, String userId, Timestamp completeDate,
                                    int completeStatus, double workingTime, boolean isDeletedWIs, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder("complete activity instance#").append(
                            aiid).toString());
        }
        // Two statements are used: stmt changes the activity row, then stmt1 deletes or closes its
        // tasks. Both are closed in the finally block.
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET ").append(
                    "COMPLETED_DATE = ?, STATUS = ?, EXECUTOR=?, LAST_MODIFIED_DATE = ?, WORK_DURATION = ? ").toString());
            // STATUS <> ? is bound to completeStatus. A row already in that status is therefore
            // left untouched and keeps its earlier COMPLETED_DATE and EXECUTOR, but the task step
            // below still runs.
            sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <> ?");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            // completeDate fills both COMPLETED_DATE and LAST_MODIFIED_DATE. The same value later
            // becomes the tasks' LAST_MODIFIED_DATE, so the activity and its closed tasks share
            // one timestamp.
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, completeStatus);
            stmt.setString(3, userId);
            stmt.setTimestamp(4, completeDate);
            stmt.setDouble(5, workingTime);
            stmt.setString(6, aiid);
            // Parameter 7 repeats completeStatus for the STATUS <> ? guard. Parameters 1 to 5 are
            // the SET values and 6 is the aiid.
            stmt.setInt(7, completeStatus);
            // The row count is ignored, so an unknown aiid completes with zero rows changed and no
            // error, and the task step still runs against that id.
            stmt.executeUpdate();
            // isDeletedWIs chooses between deleting the open tasks and marking them status 3. In
            // both branches, tasks already in status 3 and tasks with ASSIGN_TYPE 4 stay as they
            // are.
            if (isDeletedWIs) {
                StringBuffer sql2 = new StringBuffer();
                sql2.append(new StringBuilder(
                        "DELETE FROM ").append(getSchema()).append("WF_INS_TASK ").toString());
                // Example: tasks T1 (status 1), T2 (status 3) and T3 (status 1, ASSIGN_TYPE 4)
                // leave only T1 deleted. In the other branch, only T1 moves to status 3.
                sql2.append(" " + " where STATUS <> 3  AND ");
                sql2.append(" ACTIVITY_INS_ID = ? ");
                sql2.append(" AND ASSIGN_TYPE <> 4");
                // The delete statement is prepared before its SQL is logged. Its single parameter
                // is the aiid.
                stmt1 = conn.prepareStatement(sql2.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql2.toString());
                }
                stmt1.setString(1, aiid);
                stmt1.executeUpdate();
            } else {
                StringBuffer sql2 = new StringBuffer();
                sql2.append(new StringBuilder(
                        "UPDATE ").append(getSchema()).append("WF_INS_TASK ").append(
                        "SET ").toString());
                // Tasks moved to status 3 also get COMPLETE_TYPE from CompleteType.COMPLETED_TYPE.
                // The activity's own status is whatever the caller passed as completeStatus.
                sql2.append("LAST_MODIFIED_DATE = ?,COMPLETE_TYPE=?, STATUS = 3");
                sql2.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <>3");
                sql2.append(" AND ASSIGN_TYPE <> 4");
                stmt1 = conn.prepareStatement(sql2.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql2.toString());
                }
                stmt1.setTimestamp(1, completeDate);
                // COMPLETE_TYPE is written only in this branch. Deleted tasks leave no trace of
                // how they ended.
                stmt1.setInt(2, CompleteType.COMPLETED_TYPE);
                stmt1.setString(3, aiid);
                stmt1.executeUpdate();

            }

        } catch (SQLException e) {
            // Only SQLException is handled here. A runtime exception passes through unchanged
            // after the finally block closes whatever statements exist.
            log.fatal(
                    new StringBuilder(
                            "Unable to complete activity instance for #").append(
                            aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to complete activity instance for #").append(aiid).toString());
        } finally {
            // stmt1 is null when the activity update itself failed, so the null checks let the
            // finally block run no matter which step threw.
            try {
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <!-- updateActivityInsWorkingTime -->
     * The method update activity instance working time
     *
     * @return void
     */
    public void updateActivityInsWorkingTime(String aiid, long workingTime,
                                             Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder(
                            "update activity instance working time of#").append(
                            aiid).toString());
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            // The amount is added inside the database rather than read into Java and written back.
            // For example, a stored 120 plus workingTime 30 gives 150.
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET WORK_DURATION = WORK_DURATION + ? ").toString());
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            // workingTime is bound as a long here, while completeActivityIns writes a double into
            // the same WORK_DURATION column.
            stmt.setLong(1, workingTime);
            stmt.setString(2, aiid);
            // An aiid with no row updates nothing and raises no error.
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal(
                    new StringBuilder(
                            "Unable to update activity instance working time of#").append(aiid).toString(), e);
            throw new MFFoundationException(
                    new StringBuilder(
                            "Unable to update activity instance working time of#").append(
                            aiid).toString());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <!-- terminateActivityInses -->
     * The method terminates the given activity instances and their unfinished tasks
     *
     * @return void
     */
    public void terminateActivityInses(HashSet aiides, Timestamp completeDate,
                                       int terminateStatus, long workingTime, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder("complete activity instance#").append(
                            aiides).toString());
        }
        // aiides is a raw HashSet that must hold String ids. Each element is cast when bound, so
        // an element of any other type raises ClassCastException, which this method does not
        // catch.
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET ").append(
                    "COMPLETED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, WORK_DURATION = ?  WHERE ").toString());
            // One placeholder per id, joined by OR. For three ids the clause reads
            // "ACTIVITY_INS_ID = ? OR ACTIVITY_INS_ID = ? OR ACTIVITY_INS_ID = ?", and the ids
            // fill parameters 5, 6 and 7 after the four SET values.
            StringBuffer wherePart = new StringBuffer();
            // The loop only counts; the ids are bound later. The set must not be empty: with no
            // ids the SQL ends at WHERE, the database rejects it, and the method throws
            // MFFoundationException.
            for (int i = 0; i < aiides.size(); i++) {
                if (wherePart.length() > 0) {
                    wherePart.append(" OR  ACTIVITY_INS_ID = ? ");
                } else {
                    wherePart.append(" ACTIVITY_INS_ID = ? ");
                }
            }
            sql.append(wherePart.toString());
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // completeDate fills both COMPLETED_DATE and LAST_MODIFIED_DATE, as in
            // completeActivityIns. Unlike there, no status guard exists, so rows already in
            // terminateStatus are written again.
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, terminateStatus);
            stmt.setTimestamp(3, completeDate);
            // The same workingTime replaces the stored duration of every listed instance rather
            // than being added to it.
            stmt.setLong(4, workingTime);
            // j starts at 4 because the four SET placeholders use indexes 1 to 4, so the first id
            // goes to index 5.
            int j = 4;
            Iterator iter = aiides.iterator();
            // The order in which the set yields ids does not matter, because the id placeholders
            // are interchangeable inside the OR chain.
            while (iter.hasNext()) {
                String aiid = (String) iter.next();
                stmt.setString(++j, aiid);
            }
            stmt.executeUpdate();
            StringBuffer sql1 = new StringBuffer();
            // Every task of the listed instances that is not in status 3 moves to status 4. The OR
            // chain is wrapped in parentheses so the STATUS <> 3 test applies to each id, not just
            // the first.
            sql1.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_TASK ").append(
                    "SET ").append("STATUS = ").append(4).append(" WHERE STATUS <> ").append(
                    3).append(" AND ").append(
                    "(").toString());

            // The OR chain is rebuilt with the same count as before. This statement has no SET
            // placeholders, so here the ids start at index 1.
            wherePart = new StringBuffer();
            for (int i = 0; i < aiides.size(); i++) {
                if (wherePart.length() > 0) {
                    wherePart.append(" OR  ACTIVITY_INS_ID = ? ");
                } else {
                    wherePart.append(" ACTIVITY_INS_ID = ? ");
                }
            }
            sql1.append(wherePart.toString());
            sql1.append(" ) ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            int k = 0;
            Iterator iter1 = aiides.iterator();
            while (iter1.hasNext()) {
                String aiid = (String) iter1.next();
                stmt1.setString(++k, aiid);
            }
            // No LAST_MODIFIED_DATE is written on the tasks; only their status changes.
            stmt1.executeUpdate();

        } catch (SQLException e) {
            log.fatal(
                    new StringBuilder(
                            "Unable to complete activity instances for #").append(
                            aiides).toString(), e);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to complete activity instances for #").append(aiides).toString());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <!-- reStartActivityIns -->
     * set activity instance and its tasks back to the running state
     *
     * @return void
     */
    public void reStartActivityIns(String aiid, Timestamp restartDate, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder("restart activity instance#").append(
                            aiid).toString());
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET ").append(
                    "COMPLETED_DATE = ?,").toString());
            // ACTIVATED_DATE, EXECUTED_DATE and LAST_MODIFIED_DATE all take restartDate, while
            // COMPLETED_DATE is cleared by the null bound as parameter 1.
            sql.append(" ACTIVATED_DATE = ?, EXECUTED_DATE = ?,");
            // STATUS 1 is written as literal SQL text, not bound, and is applied whatever status
            // the row had before.
            sql.append(" STATUS =1, LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // setTimestamp with null writes SQL NULL. This is how the earlier completion date is
            // removed.
            stmt.setTimestamp(1, null);
            stmt.setTimestamp(2, restartDate);
            stmt.setTimestamp(3, restartDate);
            stmt.setTimestamp(4, restartDate);
            stmt.setString(5, aiid);
            stmt.executeUpdate();
            StringBuffer sql1 = new StringBuffer();
            sql1.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_TASK ").append(
                    "SET ").toString());
            // Every task of the instance moves to status 1 and loses its OWNER, whatever its
            // current status or assign type. Example: a task in status 3 with an owner comes back
            // as status 1 with no owner.
            sql1.append(" LAST_MODIFIED_DATE = ? , OWNER= ?, STATUS=1");
            sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, restartDate);
            // setString with null writes SQL NULL into OWNER.
            stmt1.setString(2, null);
            stmt1.setString(3, aiid);
            // Neither row count is checked. An aiid without a row or without tasks changes nothing
            // and returns normally.
            stmt1.executeUpdate();
        } catch (SQLException e) {
            log.fatal(
                    new StringBuilder(
                            "Unable to complete activity instance for #").append(
                            aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to complete activity instance for #").append(aiid).toString());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * <!-- getReadyActInsIdByPIIDAndATID -->
     * get the ready activity instance id of the given process instance id and activity definition id
     *
     * @return String
     */
    public String getReadyActInsIdByPIIDAndATID(String piid, String adid,
                                                Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder(
                            "get the ready activity instance of #").append(
                            piid).append(", adid is:").append(adid).toString());
        }
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY ").toString());
            // The template id is not passed in. It is found by taking the process instance's
            // PROCESS_TMPL_ID and then the template activity whose ACTIVITY_DID equals the adid
            // argument, which is why piid is bound twice.
            sql.append(" WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ");
            sql.append(new StringBuilder(
                    "( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=").toString());
            sql.append(new StringBuilder(
                    "( SELECT PROCESS_TMPL_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE PROCESS_INS_ID = ?) AND ACTIVITY_DID=?) ").toString());
            // Only rows with STATUS 1 are returned.
            sql.append(" AND STATUS =1");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // Parameters 1 and 2 are both piid: one for the outer row filter and one for the
            // process template lookup. Parameter 3 is the activity definition id.
            stmt.setString(1, piid);
            stmt.setString(2, piid);
            stmt.setString(3, adid);
            rset = stmt.executeQuery();
            String actInsId = null;
            // If several rows match, the id from the last row read is returned. If none match,
            // null is returned.
            while (rset.next()) {
                actInsId = rset.getString(1);
            }
            return actInsId;
        } catch (SQLException e) {
            log.fatal(
                    new StringBuilder(
                            "Unable to get the ready activity instance of #").append(
                            piid).append(", adid is:").append(adid).toString(),
                    e);
            throw new MFFoundationException(
                    new StringBuilder(
                            "Unable to get the ready activity instance of #").append(
                            piid).append(", adid is:").append(adid).toString());
        } finally {
            try {
                if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    
    
    
    /**
	 * get available activity instance of #piid and adid
	 */
	public String getAvailableActInsIdByPIIDAndATID(String piid, String atid,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get the available activity instance of #" + piid + ", adid is:" + atid);
		}
        
		PreparedStatement stmt = null;
		ResultSet rset = null;
         
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_INS_ID FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			// Unlike getReadyActInsIdByPIIDAndATID, the template id arrives directly as atid, with
			// no lookup through WF_TMPL_ACTIVITY or WF_INS_PROCESS.
			sql.append(" WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ?");
			// Rows in status 3, 6, 4 or 0 are excluded. Any other status counts as available here.
			sql.append(" AND STATUS <>3");
			sql.append(" AND STATUS <>6");
			sql.append(" AND STATUS <>4");
			sql.append(" AND STATUS <>0");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// piid and atid are trimmed, so both must be non-null. A null raises
			// NullPointerException, which is not an SQLException and so leaves the method
			// unlogged.
			stmt.setString(1,piid.trim());
			stmt.setString(2,atid.trim());
			rset = stmt.executeQuery();
			
			String actInsId = null;
			
			// If several rows match, the last one read wins. No match gives null.
			while (rset.next()) {
				actInsId = rset.getString(1);
			}

			return actInsId;
		}catch (SQLException e) {
			log.fatal("Unable to get the available activity instance of #" + piid + ", adid is:" + atid, e);
			e.printStackTrace();
            throw new MFFoundationException("Unable to get the available activity instance of #" + piid + ", adid is:" + atid);
		}finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    
    /**
	 * get all activity instance ids of a activity instance
	 */
	public List getAvailableActInsIdsByFromAIID(String aiid,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get the available activity instance ids of aiid is:" + aiid);
		}
        
		PreparedStatement stmt = null;
		ResultSet rset = null;
         
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_INS_ID FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			// Returns every instance whose FROM_ACT_INS_ID equals aiid, whatever its status or
			// template.
			sql.append(" WHERE FROM_ACT_INS_ID = ?");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// aiid is trimmed before binding, so surrounding blanks in the argument do not affect
			// the match, and a null aiid raises NullPointerException.
			stmt.setString(1,aiid.trim());
			rset = stmt.executeQuery();
			
			// The list is empty, never null, when nothing matches. The ids keep the order the
			// database returns, since the query has no ORDER BY.
			List actInsIds = new ArrayList();
			
			while (rset.next()) {
				String actInsId = rset.getString(1);
				actInsIds.add(actInsId);
			}

			return actInsIds;
		}catch (SQLException e) {
			log.fatal("Unable to get the available instance ids of aiid is:" + aiid, e);
			e.printStackTrace();
            throw new MFFoundationException("Unable to get the available instance ids of aiid is:" + aiid);
		}finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
	 * check whether ALL activity instances from a completed
	 */
	public boolean isAllActInsIdsByFromAIIDCompleted(String aiid,String atid,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("check whether activity instances from a activity instance completed of pre act ins id#" + aiid + ", atid is:" + atid);
		}
        
		PreparedStatement stmt = null;
		ResultSet rset = null;
         
		try {
			StringBuffer sql = new StringBuffer();
			// Counts the instances sent from aiid for template atid that are not in status 3.
			sql.append("SELECT COUNT(*) FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			sql.append(" WHERE FROM_ACT_INS_ID = ?");
			sql.append(" AND STATUS <>3");
			sql.append(" AND ACTIVITY_TMPL_ID = ?");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1,aiid.trim());
			stmt.setString(2,atid.trim());
			rset = stmt.executeQuery();
			
			// The result starts as true and changes only inside the loop. COUNT(*) returns exactly
			// one row, so the loop runs once.
			boolean isCompletd = true;
			
			while (rset.next()) {
				int count = rset.getInt(1);
				// The result is true unless the count is greater than 1. Counts 0 and 1 both give
				// true, and a count of 2 gives false.
				if(count > 1){
					isCompletd = false;
				}
			}

			return isCompletd;
		}catch (SQLException e) {
			log.fatal("Unable to check whether activity instances from a activity instance completed of pre act ins id#" + aiid + ", atid is:" + atid, e);
			if (log.isDebugEnabled()){
				e.printStackTrace();
			}
            throw new MFFoundationException("Unable to check whether activity instances from a activity instance completed of pre act ins id#" + aiid + ", atid is:" + atid);
		}finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	
    /*
     * update the priority of an activity instance and its tasks
     */
    public void updatePriority(String aiid,MFUser user,Timestamp operateDate,int newPriority,Connection conn) throws ActivityInsNotExistException,MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("change priority of activity instance#" + aiid);
        
		PreparedStatement stmt2 = null;
        PreparedStatement stmt1 = null;
        
     
		try {
            StringBuffer sql1 = new StringBuffer();
			// The activity row is updated first, and its row count decides whether the tasks are
			// touched at all.
			sql1.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt1 = conn.prepareStatement(sql1.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql1.toString());
            }
			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newPriority);
			stmt1.setString(3, aiid);
			// The row count from executeUpdate is kept so that a missing activity stops the method
			// before any task is changed.
			int row = stmt1.executeUpdate();
			
            // Any count other than one throws ActivityInsNotExistException. It is not an
            // SQLException, so it skips the fatal log and reaches the caller as declared. The
            // activity update already made stays on the connection for the caller to commit or
            // roll back.
            if(row != 1){
				throw new ActivityInsNotExistException("Unable to complete activity instance for #"
				+ aiid + ", the instance doesn't exist or has not permission ");
			}
            
            StringBuffer sql2 = new StringBuffer();
			// Every task of the instance gets the same priority and timestamp, whatever its
			// status.
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql2.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt2 = conn.prepareStatement(sql2.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
			stmt2.setTimestamp(1, operateDate);
			stmt2.setInt(2, newPriority);
			stmt2.setString(3, aiid);
			stmt2.executeUpdate();

		}catch (SQLException e) {
			log.fatal("Unable to complete activity instance for #" + aiid, e);
            throw new MFFoundationException("Unable to complete activity instance for #" + aiid);
		}finally {
			try {
                if(stmt2 != null)
                    stmt2.close();
                if(stmt1 != null)
                    stmt1.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /*
     * update the description of an activity instance and its tasks
     */
    public void updateDescription(String aiid,Timestamp operateDate,String newDesc,Connection conn) throws ActivityInsNotExistException,MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("change priority of activity instance#" + aiid);
        
		PreparedStatement stmt2 = null;
        PreparedStatement stmt1 = null;
        
     
		try {
            StringBuffer sql1 = new StringBuffer();
			// Same two-step pattern as updatePriority: first the activity's DESCRIPTION and
			// LAST_MODIFIED_DATE, then the same values on its tasks.
			sql1.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, DESCRIPTION = ?");
			sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt1 = conn.prepareStatement(sql1.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql1.toString());
            }
			stmt1.setTimestamp(1, operateDate);
			stmt1.setString(2, newDesc);
			stmt1.setString(3, aiid);
			// Task descriptions are rewritten only if exactly one activity row changed. Otherwise
			// ActivityInsNotExistException is thrown and is not logged here.
			int row = stmt1.executeUpdate();
			
            if(row != 1){
				throw new ActivityInsNotExistException("Unable to update activity instance description for #"
				+ aiid + ", the instance doesn't exist");
			}
            
            StringBuffer sql2 = new StringBuffer();
			// The task update has no row-count check, so an activity with no tasks is a normal
			// case.
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET LAST_MODIFIED_DATE = ?, DESCRIPTION = ?");
			sql2.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt2 = conn.prepareStatement(sql2.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
			stmt2.setTimestamp(1, operateDate);
			stmt2.setString(2, newDesc);
			stmt2.setString(3, aiid);
			stmt2.executeUpdate();

		}catch (SQLException e) {
			log.fatal("Unable to update activity instance description for #" + aiid, e);
            throw new MFFoundationException("Unable to update activity instance description for #" + aiid);
		}finally {
			try {
                if(stmt2 != null)
                    stmt2.close();
                if(stmt1 != null)
                    stmt1.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
	 * mark activity instance as executed
	 */
	public void markExecuted(String aiid,String userId,Timestamp executeDate,int executeStatus,boolean isChangeWIs,Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("mark activity instance as executed, #" + aiid);
		}
		PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
		try {
			StringBuffer sql = new StringBuffer();
			// executeDate fills both EXECUTED_DATE and LAST_MODIFIED_DATE. STATUS takes the
			// caller's executeStatus and EXECUTOR the userId, with no guard on the row's current
			// status.
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET EXECUTED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, EXECUTOR = ? ");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setTimestamp(1, executeDate);
			stmt.setInt(2, executeStatus);
			stmt.setTimestamp(3, executeDate);
			stmt.setString(4, userId);
			stmt.setString(5, aiid);
			stmt.executeUpdate();
            
            // When isChangeWIs is true, the instance's tasks move to status 3, except those with
            // ASSIGN_TYPE 4. Unlike completeActivityIns, tasks already in status 3 are rewritten
            // too and COMPLETE_TYPE is not set.
            if(isChangeWIs){
            
                StringBuffer sql1 = new StringBuffer();
                sql1.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET LAST_MODIFIED_DATE = ? ,STATUS="+3);
                sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
                sql1.append(" AND ASSIGN_TYPE <> 4");
                // This second statement is not written to the SQL log, so only the activity update
                // shows up in the MatrixSQL trace.
                stmt1 = conn.prepareStatement(sql1.toString());
                stmt1.setTimestamp(1, executeDate);
                stmt1.setString(2, aiid);
                stmt1.executeUpdate();
            }
		}catch (SQLException e) {
			if (log.isDebugEnabled()){
				e.printStackTrace();
			}
			log.fatal("Unable to mark activity instance for #" + aiid + " as executed", e);
            throw new MFFoundationException("Unable to mark activity instance for #" + aiid + " as executed");
		}finally {
			try {
				if (stmt != null)
					stmt.close();
                if (stmt1 != null)
                    stmt1.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    
    
    /*
	 * mark relevant activities of block or subflow as finished
	 */
	public void markBSFinished(String aiid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("mark relevant activities of block or subflow as finished #" + aiid);
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Sets IS_B_S_FINISHED to 1 on the single instance. No status, date or task is
			// changed, and nothing in this class sets the flag back to 0.
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET IS_B_S_FINISHED = 1");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, aiid);
			stmt.executeUpdate();
		}catch (SQLException e) {
			log.fatal("Unable to mark relevant activities of block or subflow as finished for #" + aiid, e);
			throw new MFFoundationException("Unable to mark relevant activities of block or subflow as finished for #" + aiid);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /*
	 * update activity instance exptected timestamp
	 */
	public void updateActivityInsExpectedTime(String aiid, Timestamp expectedDate, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("update activity instance exptected timestamp of #" + aiid);
		}
		PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Writes the same EXPIRED_DATE to the instance and then to all its tasks.
			// updateActivityExpectedDate further down writes the instance row only.
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET EXPIRED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setTimestamp(1, expectedDate);
			stmt.setString(2, aiid);
			stmt.executeUpdate();
            
            
            StringBuffer sql2 = new StringBuffer();
			// Tasks are matched by ACTIVITY_INS_ID alone, so finished tasks get the new date as
			// well. A null expectedDate clears the date on both tables.
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET EXPIRED_DATE = ?");
			sql2.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt2 = conn.prepareStatement(sql2.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql2.toString());
			}
			stmt2.setTimestamp(1, expectedDate);
			stmt2.setString(2, aiid);
			stmt2.executeUpdate();
			
		}catch (SQLException e) {
			log.fatal("Unable to update activity instance  exptected timestamp of #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance exptected timestamp of #" + aiid);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
                if (stmt2 != null)
                    stmt2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    /*
	 * update activity instance container exptected timestamp
	 */
	public void updateActivityInsContainerTime(String aiid, Timestamp expectedDate, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("update activity instance container exptected timestamp of #" + aiid);
		}
		PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
		try {
			StringBuffer sql = new StringBuffer();
			// CONTAINER_EXPIRED_DATE is set on the instance row first and then copied to every one
			// of its tasks.
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET CONTAINER_EXPIRED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}			
			stmt.setTimestamp(1, expectedDate);
			stmt.setString(2, aiid);
			stmt.executeUpdate();
            
            
            StringBuffer sql2 = new StringBuffer();
			// No status filter applies to the tasks, so tasks in any state receive the new
			// container date.
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET CONTAINER_EXPIRED_DATE = ?");
			sql2.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt2 = conn.prepareStatement(sql2.toString());
            
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
            
			stmt2.setTimestamp(1, expectedDate);
			stmt2.setString(2, aiid);
			stmt2.executeUpdate();
		}catch (SQLException e) {
			log.fatal("Unable to update activity instance container exptected timestamp of #" + aiid, e);
            throw new MFFoundationException("Unable to update activity instance container exptected timestamp of #" + aiid);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
                if (stmt2 != null)
                    stmt2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    
    /**
	 * update activity instance container exptected timestamp for relevant block of subflow
     * @param biid  block instance id
	 */
	public void updateContainerTimeOfReleBlock(String biid, Timestamp expectedDate, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("update activity instance container exptected timestamp of biid#" + biid);
		}
		PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET CONTAINER_EXPIRED_DATE = ?");
			// Only activity rows in block biid that have the interactive-application activity type
			// and the block inside type are changed, and only where CONTAINER_EXPIRED_DATE > 0
			// holds. Rows whose date is null are left alone, because a comparison with NULL is
			// never true in SQL.
			sql.append(" WHERE BLOCK_INS_ID = ? AND ACTIVITY_TYPE = ? AND INSIDE_TYPE =? AND CONTAINER_EXPIRED_DATE > 0 ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			
			stmt.setTimestamp(1, expectedDate);
			stmt.setString(2, biid);
            // The type codes are bound as parameters taken from
            // ActivityInsType._IMPL_INTERACTIVE_APP_TYPE and InsideType._BLOCK_TYPE.
            stmt.setInt(3, ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
            stmt.setInt(4, InsideType._BLOCK_TYPE);
			stmt.executeUpdate();
            
            StringBuffer sql2 = new StringBuffer();
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET CONTAINER_EXPIRED_DATE = ?");
			// Tasks are filtered only by BLOCK_INS_ID and an existing container date, without the
			// type tests used for the activity rows.
			sql2.append(" WHERE BLOCK_INS_ID = ? AND  CONTAINER_EXPIRED_DATE > 0 ");
			stmt2 = conn.prepareStatement(sql2.toString());
            
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
            
			stmt2.setTimestamp(1, expectedDate);
			stmt2.setString(2, biid);
			stmt2.executeUpdate();
		}catch (SQLException e) {
			log.fatal("Unable to update activity instance container exptected timestamp of #" + biid, e);
            throw new MFFoundationException("Unable to update activity instance container exptected timestamp of #" + biid);
		}finally {
			try {
				if (stmt != null)
					stmt.close();
                if (stmt2 != null)
                    stmt2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}


/**
 * These are JDBC reads of activity instances from WF_INS_ACTIVITY and its history table
 * WF_HIS_ACTIVITY. Every method works on a connection passed in by the caller and closes only its
 * own statement and result set. A SQLException is logged at fatal level and rethrown as
 * MFFoundationException, which carries only the message.
 */
	//for activity log
	//for activity SQL log

	/**
	 * get a activity instance status
	 * @param aiid
	 * @return - activity instance status
	 * @throws MFFoundationException
	 */
	public int getActivityInsStatus(final String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get activity instance status of#").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get a activity instance status from db
		try {
			StringBuffer sql = new StringBuffer();
			// Reads the single STATUS column of one instance from the live table, not from
			// history.
			sql.append(new StringBuilder().append("SELECT  STATUS FROM ").append(getSchema()).append("WF_INS_ACTIVITY ").toString());
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			
			stmt.setString(1, aiid);
			
			rset = stmt.executeQuery();
			// The status starts at 0 and is returned unchanged when no row matches, so an unknown
			// aiid gives 0 rather than an exception.
			int status = 0;
			while (rset.next()) {
				status = rset.getInt(1);
			}
			// The result set is closed here and again in finally. Closing a JDBC result set that
			// is already closed has no effect.
			rset.close();
			return status;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get activity instance status of #").append(aiid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get activity instance status of #").append(aiid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * get a activity instance
	 * @param aiid
	 * @return - activity instance
	 * @throws ActivityInsNotExistException,MFFoundationException
	 */
	public ActivityInstanceVO getActivityInsById(final String aiid,
			boolean isForUpdate, Connection conn)
			throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get a activity instance#").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get a activity instance from db
		try {
			StringBuffer sql = new StringBuffer();
			// Selects 42 columns in exactly the order that getActivityInsDetailFromResultSet reads
			// by index. Adding or moving a column means changing both places together.
			sql.append(
					"SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,")
					.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,")
					.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,")
					.append("ACTIVATED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,")
					.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,")
					.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION ")
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,")
					.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ")
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ? ").toString());
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			
			stmt.setString(1, aiid);
			
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;
			// A new value object is built for each row read, so if more than one row came back
			// only the last would be returned.
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				// Setting the given aiid first lets the reader's error message name the instance.
				// The reader then overwrites the aiid with the stored column 27.
				activityIns.setAiid(aiid);
				getActivityInsDetailFromResultSet(rset, activityIns);
			}
			// ActivityInsNotExistException is thrown inside the try block, but it is not an
			// SQLException, so it reaches the caller without the fatal log entry.
			if (activityIns == null)
				throw new ActivityInsNotExistException(new StringBuilder().append("Unable to get a activity instance for #").append(aiid)
						.append(", the activity instance doesn't exist").toString());

			return activityIns;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder().append("Unable to get a activity instance for #").append(aiid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get a activity instance for #").append(aiid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get a activity from history db.
	 * @param aiid
	 * @return - activity instance
	 * @throws ActivityInsNotExistException,MFFoundationException
	 */
	public ActivityInstanceVO getActivityInsHistoryById(String aiid, Connection conn)
			throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get a activity instance#").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get a activity instance from history db
		try {
			StringBuffer sql = new StringBuffer();
			// Same 42-column list as getActivityInsById but read from WF_HIS_ACTIVITY, so both
			// methods share getActivityInsDetailFromResultSet.
			sql.append(
					"SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,")
					.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,")
					.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,")
					.append("ACTIVATED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,")
					.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,")
					.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION ")
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,")
					.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ")
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_HIS_ACTIVITY WHERE ACTIVITY_INS_ID = ? ").toString());
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			
			stmt.setString(1, aiid);
			
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAiid(aiid);
				getActivityInsDetailFromResultSet(rset, activityIns);
			}
			// An instance that exists only in WF_INS_ACTIVITY is not found here and raises
			// ActivityInsNotExistException.
			if (activityIns == null)
				throw new ActivityInsNotExistException(new StringBuilder().append("Unable to get a activity instance for #").append(aiid)
						.append(", the activity instance doesn't exist").toString());

			return activityIns;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder().append("Unable to get a activity instance for #").append(aiid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get a activity instance for #").append(aiid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get a activity instance's executor
	 * @param piid
	 * @param ptid
	 * @param actId: activity did
	 * @return - executorId
	 * @throws MFFoundationException
	 */
	public String getExecutorByIds(final String piid,final String ptid,final String actId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get a activity instance executor of piid#")
					.append(piid).append(", act id #").append(actId).append(", process tid #").append(ptid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get a activity instance executor from db
		try {
			StringBuffer sql = new StringBuffer();
			// The template id is looked up in WF_TMPL_ACTIVITY from process template ptid and
			// activity definition actId. Every instance of that template in piid is then read, in
			// no particular order.
			sql.append(
					"SELECT ACTIVITY_INS_ID,EXECUTOR ")
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ").toString())
					.append(new StringBuilder().append("( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND ACTIVITY_DID=?) ").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, piid);
			stmt.setString(2, ptid);
			stmt.setString(3, actId);
			
			rset = stmt.executeQuery();
			int i = 0;
			String actInsId = null;
			String executor = null;
			//keep the executor of the greatest activity instance id
			while (rset.next()) {
				// The first row sets the candidate. Later rows replace it only when their
				// ACTIVITY_INS_ID is greater by String.compareTo; for example, ids "0002", "0005"
				// and "0003" leave the executor of "0005".
				if(i == 0){
					actInsId = rset.getString(1);
					executor = rset.getString(2);
				}else{
					String tempActInsId = rset.getString(1);
					String tempExecutor = rset.getString(2);
					
					// If the first row's id is null, the actInsId != null test fails for every
					// later row, so the first row's executor is returned.
					if(actInsId != null && tempActInsId.compareTo(actInsId)>0){
						actInsId = tempActInsId;
						executor = tempExecutor;
					}
				}
				i++;
			}
			// With no rows the executor stays null. The id that was compared is not returned to
			// the caller.
			return executor;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get a activity instance executor of piid#")
					.append(piid).append(", act id #").append(actId).append(", process tid #").append(ptid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get a activity instance executor of piid#")
					.append(piid).append(", act id #").append(actId).append(", process tid #").append(ptid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get a activity instance latest instance iid
	 * @param piid
	 * @param ptid
	 * @param actId: activity did
	 * @return - latest activity instance iid
	 * @throws MFFoundationException
	 */
	public String getLatestActIIDByIds(final String piid,final String ptid,final String actId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get the latest activity instance id of  act did #").append(actId).append(", process tid #").append(ptid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get the latest activity instance id from db
		try {
			StringBuffer sql = new StringBuffer();
			// The outer query filters on ACTIVITY_DEF_ID = actId, while the MAX(RECEIVED_DATE)
			// subquery finds the template id through WF_TMPL_ACTIVITY from ptid and actId. The row
			// returned must pass both filters.
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ?  AND ACTIVITY_DEF_ID= ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ").toString())
					.append(new StringBuilder().append("( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND ACTIVITY_DID=?)) ").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// Binding order: piid and actId for the outer query, then piid, ptid and actId for the
			// subquery. The placeholder positions in the SQL fix this order.
			stmt.setString(1, piid);
			stmt.setString(2, actId);
			stmt.setString(3, piid);
			stmt.setString(4, ptid);
			stmt.setString(5, actId);
			rset = stmt.executeQuery();
			String actInsId = null;
			// If several rows share the latest RECEIVED_DATE, the last one read is returned. If
			// there is no instance, MAX yields NULL, nothing matches and null is returned.
			while (rset.next()) {
				actInsId = rset.getString(1);
			}
			return actInsId;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get a activity template id of  act did #").append(actId).append(", process tid #").append(ptid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get a activity template id of  act did #").append(actId).append(", process tid #").append(ptid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get a activity instance latest instance iid
	 * @param piid
	 * @param atid: activity tid
	 * @return - latest activity instance iid
	 * @throws MFFoundationException
	 */
	public String getLatestActIID(final String piid,final String atid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get the latest activity instance id from db
		try {
			StringBuffer sql = new StringBuffer();
			// Same approach using the template id directly: the returned row is the one with the
			// greatest RECEIVED_DATE among instances of atid in piid.
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? ) ").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// piid and atid are each bound twice: indexes 1 and 2 for the outer filter, and 3 and
			// 4 for the subquery.
			stmt.setString(1, piid);
			stmt.setString(2, atid);
			stmt.setString(3, piid);
			stmt.setString(4, atid);
			rset = stmt.executeQuery();
			String actInsId = null;
			while (rset.next()) {
				actInsId = rset.getString(1);
			}
			return actInsId;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get the earliest received other instance id of the same activity template in the process instance
	 * @param piid
	 * @param atid
	 * @param aiid: current activity instance iid, excluded
	 * @param conn
	 * @return - activity instance iid
	 * @throws MFFoundationException
	 */
	public String getOriginalLatestActIID(final String piid,final String atid, final String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).append(", current aiid:").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get the original activity instance id from db
		try {
			StringBuffer sql = new StringBuffer();
			// The template filter and the exclusion of aiid apply in both the outer query and the
			// subquery. The outer query matches any other instance of the same template in the
			// process whose RECEIVED_DATE equals that minimum, and when several match, the last
			// row read is returned. With no other instance, MIN yields NULL, nothing matches and
			// null is returned.
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID<>? AND PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND RECEIVED_DATE = (SELECT MIN(RECEIVED_DATE)  ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND ACTIVITY_INS_ID<>? )").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// Parameter order follows the placeholders: 1 is the excluded id, 2 and 4 are the
			// process iid, 3 and 5 are the template id and 6 is the excluded id again.
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, aiid);
			stmt.setString(2, piid);
			stmt.setString(3, atid);
			stmt.setString(4, piid);
			stmt.setString(5, atid);
			stmt.setString(6, aiid);
			rset = stmt.executeQuery();
			String actInsId = null;
			while (rset.next()) {
				actInsId = rset.getString(1);
			}
			return actInsId;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get the latest activity instance id of  act tid #").append(atid).append(", process iid #").append(piid).toString());
		}finally{
			try{
				if(rset != null ){rset.close();}
				if(stmt != null ){stmt.close();}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * fill the ActivityInstanceVO from the current row of the ResultSet, by column index.
	 * @param rset
	 * @param activityIns
	 * @throws SQLException
	 */
	public void getActivityInsDetailFromResultSet(final ResultSet rset,
			ActivityInstanceVO activityIns) throws SQLException {
		try {
			// Reads 42 columns by position. The order of these calls is the contract with the
			// select lists of getActivityInsById and getActivityInsHistoryById, and any added
			// column must go in at the same position in both.
			int i = 0;
			activityIns.setAtid(rset.getString(++i));
			activityIns.setAdid(rset.getString(++i));
			activityIns.setActivityName(rset.getString(++i));
			activityIns.setDesc(rset.getString(++i));
			activityIns.setPiid(rset.getString(++i));
			activityIns.setPtid(rset.getString(++i));
			activityIns.setPdid(rset.getString(++i));
			activityIns.setProcessName(rset.getString(++i));
			activityIns.setBiid(rset.getString(++i));
			activityIns.setBtid(rset.getString(++i));
			activityIns.setBlockName(rset.getString(++i));
			// Integer columns read with getInt return 0 for SQL NULL, so a null INSIDE_TYPE,
			// ACTIVITY_TYPE or PRIORITY arrives as 0.
			activityIns.setInsideType(rset.getInt(++i));
			activityIns.setActivityType(rset.getInt(++i));
			activityIns.setPriority(rset.getInt(++i));
			activityIns.setStarterId(rset.getString(++i));
			activityIns.setExecutorId(rset.getString(++i));
			// RECEIVED_DATE (column 17) becomes startedDate, mirroring createActivityIns, which
			// writes startedDate into RECEIVED_DATE.
			activityIns.setStartedDate(rset.getTimestamp(++i));

			activityIns.setActivedDate(rset.getTimestamp(++i));
			activityIns.setCompletedDate(rset.getTimestamp(++i));
			activityIns.setStatus(rset.getInt(++i));
			activityIns.setPendingStatus(rset.getInt(++i));
			activityIns.setErrorReason(rset.getString(++i));
			activityIns.setSubflowIID(rset.getString(++i));
			activityIns.setSubflowTID(rset.getString(++i));
			activityIns.setIsParallelItem(rset.getInt(++i));
			activityIns.setParallelID(rset.getString(++i));
			// Column 27 replaces whatever aiid the caller set before calling, so the stored id is
			// what the object carries afterwards.
			activityIns.setAiid(rset.getString(++i));

			activityIns.setStartMode(rset.getInt(++i));
			activityIns.setFinishMode(rset.getInt(++i));

			activityIns.setExpiredDate(rset.getTimestamp(++i));
			activityIns.setContainerExpiredDate(rset.getTimestamp(++i));
			// getLong returns 0 for a null WORK_DURATION.
			activityIns.setWorkDuration(rset.getLong(++i));
			
			// A new ExAttributesVO replaces any attributes the object held. Nulls stay null here,
			// while createActivityIns stores empty strings for missing values.
			ExAttributesVO exs = new ExAttributesVO();
			exs.setExAttributeA(rset.getString(++i));
			exs.setExAttributeB(rset.getString(++i));
			exs.setExAttributeC(rset.getString(++i));
			exs.setExAttributeD(rset.getString(++i));
			exs.setExAttributeE(rset.getString(++i));
			exs.setExAttributeF(rset.getString(++i));
			exs.setExAttributeG(rset.getString(++i));
			exs.setExAttributeH(rset.getString(++i));
			activityIns.setExAttributes(exs);
			//subflow process tid
			activityIns.setSubflowPTID(rset.getString(++i));
			activityIns.setFromActInsId(rset.getString(++i));
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				log.fatal(new StringBuilder().append("Unable to get a activity vo for #").append(activityIns.getAiid()).toString(), e);
			}
			// The new SQLException carries only a message naming the aiid. The original cause is
			// logged, at fatal level, only when debug logging is enabled.
			throw new SQLException(new StringBuilder().append("Unable to get a activity vo for #").append(activityIns.getAiid()).toString());
		}
	}

	

	/**
	 * 更新那些扩展属性
	 * @param aiid
	 * @param exAttributes
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsExAttributes(String aiid,ExAttributes exAttributes,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance extend attributes#"+aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            // All eight extension columns are overwritten, so a null getter writes SQL NULL and
            // clears that column. To change a single column, use updateActivityInsExAttribute.
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
            		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            int i = 0;
            // Parameters 1 to 8 are attributes A to H in order, and parameter 9 is the aiid. The
            // same layout is repeated for the task statement below.
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            i++; stmt.setString(i, aiid);
           
            stmt.executeUpdate();
            // The first statement is closed before the variable is reused, so the finally block
            // only has the task statement to close. If the first update fails, finally closes the
            // first statement instead.
            stmt.close();
            
            
            //更新tasks中的扩展字段
            sql = new StringBuffer();
            
            
            // The task rows get the same eight values, keeping the extension attributes of the
            // activity and its tasks in step.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
            		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
            i = 0;
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            i++; stmt.setString(i, aiid); 
            
           stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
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
	 * Sets one named column to value on the instance row and then on all its tasks. The column
	 * must exist in both WF_INS_ACTIVITY and WF_INS_TASK; otherwise the second update fails after
	 * the first has already run on the caller's connection.
	 */
	public void updateActivityInsExAttribute(String aiid,String exAttribute,String value,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance extend attributes#"+aiid);
		}
		
		// 列名直接拼入SQL，只允许标识符字符
		if (exAttribute == null || !exAttribute.matches("\\w+")) {
			// String.matches tests the whole name against \w+, so "EXATTRIBUTEC" passes while
			// "EXATTRIBUTEC=1" or "A B" stops here, before any SQL is built or logged.
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            // The checked name goes straight into the SQL text, and only the value and the aiid
            // are bound.
            sql.append(exAttribute);
            sql.append("= ? ");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, value);
            stmt.setString(2, aiid);
           
            stmt.executeUpdate();
            // The first statement is closed before the variable takes the task statement, leaving
            // finally one statement to close.
            stmt.close();
            
            
            //更新tasks中的扩展字段
            sql = new StringBuffer();
            // The same column name and value are applied to every task of the instance, whatever
            // the task's status.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append(exAttribute);
            sql.append("= ? ");    
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            stmt.setString(1, value);
            stmt.setString(2, aiid); 
            
           stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  extend attributes for #" + aiid);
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
	 * Combines the status fields that markExecuted writes with the eight columns that
	 * updateActivityInsExAttributes writes, in a single update of the instance row. Unlike both of
	 * those methods, it leaves the task rows untouched.
	 */
	public void updateActivityInsStatusAndExAttributes(String aiid,String userId,
			Timestamp executeDate,int executeStatus,ExAttributes exAttributes,Connection conn) throws MFFoundationException{
		
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status:"+executeStatus+", and extend attributes#"+aiid);
		}
		
		PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET ");
            
            sql.append("EXECUTED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, EXECUTOR = ?, ");            
            sql.append("EXATTRIBUTEA=?,EXATTRIBUTEB=?,EXATTRIBUTEC=?,EXATTRIBUTED=?," +
    		"EXATTRIBUTEE=?,EXATTRIBUTEF=?,EXATTRIBUTEG=?,EXATTRIBUTEH=?");
            
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());

            // Binding order: executeDate twice (EXECUTED_DATE and LAST_MODIFIED_DATE), then
            // status, then userId, then attributes A to H, and finally the aiid as parameter 13.
            int i = 0;
            i++; stmt.setTimestamp(i, executeDate);
            i++; stmt.setInt(i, executeStatus);
            i++; stmt.setTimestamp(i, executeDate);
            i++; stmt.setString(i, userId);
            i++; stmt.setString(i, exAttributes.getExAttributeA());
            i++; stmt.setString(i, exAttributes.getExAttributeB());
            i++; stmt.setString(i, exAttributes.getExAttributeC());
            i++; stmt.setString(i, exAttributes.getExAttributeD());
            i++; stmt.setString(i, exAttributes.getExAttributeE());
            i++; stmt.setString(i, exAttributes.getExAttributeF());
            i++; stmt.setString(i, exAttributes.getExAttributeG());
            i++; stmt.setString(i, exAttributes.getExAttributeH());
            i++; stmt.setString(i, aiid);
           
            stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance  status and  extend attributes for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance  status and  extend attributes for #" + aiid);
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
	 * 更新环节实例的状态
	 * @param aiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsStaus(String aiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status#"+aiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Only STATUS and LAST_MODIFIED_DATE change. Tasks and the other dates stay as they
			// are, and an unknown aiid changes nothing and raises no error.
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, aiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance status for #" + aiid);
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
	 * 更新环节实例的锁定状态
	 * @param aiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsAsLocked(String aiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status#"+aiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The SQL and binds are the same as in updateActivityInsStaus. The status written is
			// whatever the caller passes.
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, aiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for #" + aiid, e);
			throw new MFFoundationException("Unable to update activity instance status for #" + aiid);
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
	 * 根据taskId来更新环节实例的状态
	 * @param wiid
	 * @param executeStatus
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void updateActivityInsStausByTaskId(String wiid,Timestamp executeDate,int executeStatus,Connection conn) throws MFFoundationException{
		
		if(log.isDebugEnabled()) {
			log.debug("update activity instance status by wiid#"+wiid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?");
			// The instance is found through the task row whose TASK_IID equals wiid. If no task
			// matches, the subquery yields NULL and no instance is updated.
			sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_TASK WHERE TASK_IID = ?) ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
			stmt.setInt(1, executeStatus);
			stmt.setTimestamp(2, executeDate);
			stmt.setString(3, wiid);
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update activity instance status for of taskId#" + wiid, e);
			throw new MFFoundationException("Unable to update activity instance status for of taskId#" + wiid);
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
	 * 釋放那些封鎖的環節
	 * @param aiid
	 * @param executeDate
	 * @param isGoBack 是否是释放被回退后封锁的环节
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void releaseActivityIns2(String aiid,Timestamp executeDate,boolean isGoBack,Connection conn) throws MFFoundationException{      
	    if(log.isDebugEnabled()) log.debug("release activity instance of aiid#"+aiid );
	    
        PreparedStatement stmt = null;
        ResultSet rset=null;
        try {
            StringBuffer sql = new StringBuffer();
            
            int isGoBackFlag=0;
            if(isGoBack){
               isGoBackFlag=1; 
            }
         
            //更新活动实例的状态
            sql.append("UPDATE " + getSchema() + "WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?, COMPLETED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            // The activity returns to ActivityInsStatus._READY with COMPLETED_DATE cleared. This
            // happens before any task work, in both branches.
            stmt = conn.prepareStatement(sql.toString());            
            if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());     
            stmt.setInt(1, ActivityInsStatus._READY);              
            stmt.setTimestamp(2, executeDate);                        
            stmt.setTimestamp(3, null);
            stmt.setString(4, aiid);
            stmt.executeUpdate();
            // Closing here lets the same variable hold the next statement. On the go-back path it
            // is reassigned several times, and each statement is closed before the next prepare.
            stmt.close();
            
            /**
             * 处理回退的情况
             */
            if(isGoBack){
                /**
                 *  回退时不改变原有task实例，而是为每条task实例纪录一条新的task实例，
                 *  并将IS_GOBACK置为1，以便和正常的情况加以区分
                */
               
                //取到那些未回退的taskInstance id
                String countSql=" SELECT TASK_IID FROM "+getSchema()+"WF_INS_TASK WHERE ACTIVITY_INS_ID=? and is_goback <>1";
                // The task ids are collected and the query is closed before any insert, so no
                // result set is open on WF_INS_TASK while new rows are added to it.
                stmt = conn.prepareStatement(countSql.toString());
                stmt.setString(1, aiid);
                
                rset=stmt.executeQuery();
                List taskIds=new ArrayList();
                // Only tasks not yet flagged IS_GOBACK 1 are listed, whatever their status or
                // complete type; releaseActivityIns narrows this list further.
                while(rset.next()){
                    String taskId=rset.getString(1);
                    taskIds.add(taskId);
                }
                stmt.close();
                //循环插入
                Iterator iter=taskIds.iterator();
                // Each listed task gets a copy with a new UUID as TASK_IID, status 1,
                // COMPLETE_TYPE 0 and IS_GOBACK 1, and the original row is kept. Example: two
                // original tasks give two new rows, four in total.
                while(iter.hasNext()){
                    String oldTaskId=(String)iter.next();
                    // The UUID text holds only hex digits and hyphens, and it is placed between
                    // quotes directly in the INSERT ... SELECT rather than bound.
                    String newTaskId=UUID.randomUUID().toString();
                
                    sql = new StringBuffer();
                    sql.append("INSERT INTO  "+getSchema()+"WF_INS_TASK(");
                    sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, " +
                            "PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
                    sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
                    sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,COMPLETE_TYPE,");
                    sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED," +
                            "EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,IS_GOBACK) ");
                    sql.append(" SELECT ");
                    sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, " +
                            "PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
                    sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
                    sql.append("PRIORITY, DESCRIPTION, 1,'"+newTaskId+"',ASSIGN_TYPE,FROM_USER_ID,0,");
                    sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED," +
                            "EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,1 ");
                    // The is_goback <> 1 test on the source row stops a row that is already a
                    // go-back copy from being copied again.
                    sql.append(" FROM "+getSchema()+"WF_INS_TASK WHERE TASK_IID=? and is_goback <>1 ");
                    
                    stmt = conn.prepareStatement(sql.toString());            
                    stmt.setString(1, oldTaskId);                                               
                    stmt.executeUpdate();
                    stmt.close();
                }
                
                //重置状态为1的task实例的接收时间和修改时间
                sql = new StringBuffer();            
                // Then every task of the instance whose status equals TaskStatus._READY gets
                // RECEIVED_DATE set to executeDate.
                sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE = ?,LAST_MODIFIED_DATE = ? ");
                sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = ? ");
                
                stmt = conn.prepareStatement(sql.toString());            
                if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
                stmt.setTimestamp(1, executeDate);                        
                // LAST_MODIFIED_DATE is cleared, not set, on those ready tasks.
                stmt.setTimestamp(2, null);  
                stmt.setString(3, aiid);
                stmt.setInt(4, TaskStatus._READY);            
               
                stmt.executeUpdate();
            }else{
                //更新任务实例的状态
                sql = new StringBuffer();            
                // Without go-back, every task of the instance returns to TaskStatus._READY, with
                // LAST_MODIFIED_DATE set to executeDate and IS_GOBACK reset to 0.
                sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET STATUS = ?, LAST_MODIFIED_DATE = ?,IS_GOBACK=? ");
                // The nested select returns the aiid only when the instance row exists, so tasks
                // of a missing instance are left alone.
                sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?) ");
                
                stmt = conn.prepareStatement(sql.toString());            
                if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());                 
                stmt.setInt(1, TaskStatus._READY);              
                stmt.setTimestamp(2, executeDate);                        
                if(isGoBack){
                    stmt.setInt(3, 1); 
                }else{
                    stmt.setInt(3, 0); 
                }
                stmt.setString(4, aiid);      
                stmt.executeUpdate();
            }
            
            
		} catch (SQLException e) {
			log.fatal("Unable to release activity instance of aiid#" + aiid, e);
			throw new MFFoundationException("Unable to release activity instance of aiid#" + aiid);
		} finally {
			try {
				// Only the statement still held needs closing here. Under JDBC, closing a
				// statement also closes its open result set, which covers rset.
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	



	/**
	 * <p>
	 * release a activity instance
	 * </p>
	 *
	 * <pre>
	 * 1) update the activity instance status
	 * 2) update the tasks of the activity instance
	 * </pre>
	 *
	 * @param aiid
	 *            activity instance id
	 * @param executeDate
	 *            execute date
	 * @param isGoBack
	 *            true means the activity instance for rollback action, false means not
	 * @param conn
	 *            a sql connection
	 * @throws MFFoundationException
	 *             if the releasing activity instance failed
	 */
	public void releaseActivityIns(
		String aiid,
		Timestamp executeDate,
		boolean isGoBack,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("release activity instance of aiid#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();
			int isGoBackFlag =0;
			if(  isGoBack){
				isGoBackFlag=1;
			}
			// it will change the activity instance state

			sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ACTIVITY SET STATUS = ?, LAST_MODIFIED_DATE = ?, COMPLETED_DATE = ? ");

			sql.append(" WHERE ACTIVITY_INS_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			// Same first step as releaseActivityIns2: status _READY, COMPLETED_DATE cleared and
			// LAST_MODIFIED_DATE set to executeDate.
			stmt.setInt(1, ActivityInsStatus._READY);
			stmt.setTimestamp(2, executeDate);
			stmt.setTimestamp(3, null);
			stmt.setString(4, aiid);

			stmt.executeUpdate();
			// Closed right away so the variable can take the next statement, whichever branch
			// follows.
			stmt.close();

			// on go back, every matching task is copied as a new go-back task
			if (isGoBack)
			{
				// This differs from releaseActivityIns2 in two ways: only tasks with complete_type
				// 1 are selected for copying, and the copies below also carry DEP_ID and ROLE_ID.
				String countSql = 
					" SELECT TASK_IID FROM " + this.getSchema() + "WF_INS_TASK WHERE ACTIVITY_INS_ID=? and is_goback <>1 and complete_type= 1 ";

				stmt = conn.prepareStatement(countSql.toString());
				stmt.setString(1, aiid);
				rset = stmt.executeQuery();

				List taskIds = new ArrayList();
				while (rset.next())
				{
					String taskId = rset.getString(1);
					taskIds.add(taskId);
				}

				// The id list is read in full and the query closed before the insert loop reuses
				// stmt.
				stmt.close();

				Iterator iter = taskIds.iterator();
				while (iter.hasNext())
				{
					String oldTaskId = (String) iter.next();
					String newTaskId = UUID.randomUUID().toString();

					sql = new StringBuffer();
					sql.append("INSERT INTO  ").append(this.getSchema()).append("WF_INS_TASK(");
					sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID,DEP_ID,ROLE_ID, "); 
					sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
					sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,COMPLETE_TYPE,");
					sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,IS_GOBACK) ");

					sql.append(" SELECT ");
					sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE, USER_ID,DEP_ID,ROLE_ID, ");
					sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME, ");
					// Each copy is inserted with status 1, the new UUID as TASK_IID, COMPLETE_TYPE
					// 0 and IS_GOBACK 1. All other listed columns come from the source task.
					sql.append("PRIORITY, DESCRIPTION, 1,'").append(newTaskId).append("',ASSIGN_TYPE,FROM_USER_ID,0,");
					sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,1 ");
					// The source is matched again by TASK_IID and is_goback <> 1, so a row flagged
					// as a go-back copy is never used as a source.
					sql.append(" FROM ").append(this.getSchema()).append("WF_INS_TASK WHERE TASK_IID=? and is_goback <>1 ");

					stmt = conn.prepareStatement(sql.toString());
					stmt.setString(1, oldTaskId);
					stmt.executeUpdate();
					stmt.close();
				}
				
				// it will update the received date of the tasks
				sql = new StringBuffer();
				// Resets the received date of the instance's ready tasks to executeDate and clears
				// their LAST_MODIFIED_DATE, as releaseActivityIns2 does.
				sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET RECEIVED_DATE = ?,LAST_MODIFIED_DATE = ? ");
				sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = ? ");
	
				stmt = conn.prepareStatement(sql.toString());
	
				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}
				
				stmt.setTimestamp(1, executeDate);
				stmt.setTimestamp(2, null);
				stmt.setString(3, aiid);
				stmt.setInt(4, TaskStatus._READY);

				stmt.executeUpdate();
			}
			else
			{
				// it will change the task state
				sql = new StringBuffer();
				// In this branch every task of the instance returns to TaskStatus._READY with
				// IS_GOBACK written as 0.
				sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET STATUS = ?, LAST_MODIFIED_DATE = ?,IS_GOBACK=? ");

				sql.append(" WHERE ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID FROM ");
				// The subquery makes the task update depend on the activity row existing. A
				// missing instance matches nothing.
				sql.append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?) ");

				stmt = conn.prepareStatement(sql.toString());

				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}

				stmt.setInt(1, TaskStatus._READY);
				stmt.setTimestamp(2, executeDate);
			
				if(isGoBack)stmt.setInt(3, 1);
				else stmt.setInt(3, 0);
				stmt.setString(4, aiid);
				
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			log.fatal("Unable to release activity instance of aiid#" + aiid, e);
			throw new MFFoundationException("Unable to release activity instance of aiid#" + aiid);
		}
		finally
		{
			try
			{
				// Only the statement still held is closed. Earlier ones in this method were closed
				// as soon as their step finished.
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * <p>
	 * update SubflowPTID
	 * </p>
	 * 
	 * @param aiid
	 *            activity instance id
	 * @param subflowPTID
	 *            subflow process template id
	 * @param conn
	 *            a sql connection
	 * @throws MFFoundationException
	 *             if updating the SubflowPTID failed
	 */
	public void updateSubflowPTIDOfActivityIns(	String aiid,
			                                    String subflowPTID, 
												Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("update SubflowPTID " + subflowPTID + " of activity instance #" + aiid);
		}
	
		PreparedStatement stmt = null;
	
		try
		{
			StringBuffer sql = new StringBuffer();
			// Stores the subflow process template id on the instance row only. Both readers return
			// it as SUBFLOW_PROC_TID: column 41 in the 42-column reader and column 43 in the
			// 44-column reader.
			sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ACTIVITY SET SUBFLOW_PROC_TID = ? ");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
	
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}
	
			// A null subflowPTID is bound as SQL NULL and clears the column. An unknown aiid
			// changes nothing.
			stmt.setString(1, subflowPTID);
			stmt.setString(2, aiid);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			log.fatal("Unable to update SubflowPTID " + subflowPTID + " of activity instance #" + aiid, e);
			throw new MFFoundationException("Unable to update SubflowPTID " + subflowPTID + " of activity instance #" + aiid);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get a activity instance based on a activity instance id
	 * </p>
	 *
	 * @param aiid
	 *            activity instance id
	 * @param conn
	 *            a sql connection
	 * @return a activity instance
	 * @throws ActivityInsNotExistException
	 *             if the activity instance doesn't exist
	 * @throws MFFoundationException
	 *             if getting the activity instance failed
	 */
	public ActivityInstanceVO getPreviousActivityIns(
		String aiid,
		Connection conn)
		throws ActivityInsNotExistException, MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get previous activity instance#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();

			// Reads the row whose id equals aiid itself, with no link followed to any other
			// instance. It uses the 44-column list of getActivityInsVOFromResultSet, which adds
			// LAST_MODIFIED_DATE and IS_GOBACK to the columns that getActivityInsById reads.
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(" FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ? ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;

			while (rset.next())
			{
				activityIns = new ActivityInstanceVO();
				// The given id is set first so the reader's error text can name it. Column 28 then
				// replaces it.
				activityIns.setAiid(aiid);
				getActivityInsVOFromResultSet(rset, activityIns);
			}

			// No row means ActivityInsNotExistException, which passes the SQLException handler and
			// reaches the caller without being logged.
			if (activityIns == null)
			{
				throw new ActivityInsNotExistException(
					"Unable to get a activity instance for #"
						+ aiid
						+ ", the activity instance doesn't exist");
			}

			return activityIns;
		}
		catch (SQLException e)
		{
			log.fatal("Unable to get a activity instance for #" + aiid, e);
			throw new MFFoundationException("Unable to get a activity instance for #" + aiid);
		}
		finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the activity instance id of the end activity instance for a block activity instance
	 * </p>
	 *
	 * @param biid
	 *            the block activity instance id
	 * @param conn
	 *            a sql connection
	 * @return the end activity id
	 * @throws MFFoundationException
	 *             if getting the activity instance id failed
	 */
	public String getEndActivityInsIdOfBlockAct(String biid, Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get end activity instance id of block act ins#" + biid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try
		{
			StringBuffer sql = new StringBuffer();

			// Looks for rows in block biid that are flagged IS_END_ACTIVITY 1. createActivityIns
			// stores that flag from IsEndActivity().
			sql.append("SELECT ACTIVITY_INS_ID FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE BLOCK_INS_ID = ? AND IS_END_ACTIVITY=1 ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, biid);
			rset = stmt.executeQuery();

			String endAiid = null;

			// If more than one row matches, the last one read wins. Null means no row in the block
			// carries the flag.
			while (rset.next())
			{
				endAiid = rset.getString(1);
			}

			return endAiid;
		}
		catch (SQLException e)
		{
			log.fatal(
				"Unable to get end activity instance id of block act ins#" + biid,
				e);
			throw new MFFoundationException(
				"Unable to get end activity instance id of block act ins#" + biid);
		}
		finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the latest executor by process instance id and activity template id
	 * </p>
	 * 
	 * <pre>
	 * 1) if the activity was executed more than once in the process instance,
	 *    the executor is looked up by following the sending activity instances;
	 * 2) otherwise the executor of the latest received activity instance is returned.
	 * </pre>
	 * @param piid
	 *            process instance id
	 * @param atid
	 *            activity template id
	 * @param aiid
	 *            activity instance id
	 * @param conn
	 *            a sql connection
	 * @return executor
	 * @throws MFFoundationException
	 *             if getting the executor failed
	 */
	public String getLatestExecutorByPIAndAT(
		String piid,
		String atid,
		String aiid,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug(
				"getLatestExecutorByPIAndAT been called, piid#"
					+ piid
					+ " and atid#"
					+ atid
					+" and aiid#"
					+ aiid);
		}
		
		//获取该活动在此流程实例中的执行次数
		int count = this.getExecutedActInsCountByPIAndAT(piid, atid, conn);
		// The count covers instances of atid in piid with status 3 or 6, and it decides which
		// lookup is used next.
		log.debug("the count of executors is:" + count);

		// When the count is more than one, the executor is found by walking back from aiid through
		// FROM_ACT_INS_ID to the nearest instance of atid. With a count of 0 or 1 the query below
		// is used. Example: count 2 leads to the walk, count 1 to the query.
		if(count > 1){
			/*
			 * 说明当前活动实例需要找寻【发送方活动实例】
			 */
			String lastExecutor = this.getReleActInsIdByAIAndAT(aiid, atid, conn);
			log.debug("the last executor of actvity instance is:" + lastExecutor);
			return lastExecutor;
		}else{
			PreparedStatement stmt = null;
			ResultSet rset = null;
	
			try
			{
				StringBuffer sql = new StringBuffer();
	
				// The subquery finds the greatest RECEIVED_DATE among instances of atid in piid
				// with status ActivityInsStatus._COMPLETED. The outer query then returns the
				// executor of any instance of that template with that date, without a status test
				// of its own.
				sql.append("SELECT EXECUTOR FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
				sql.append("AND ACTIVITY_TMPL_ID = ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ");
				sql.append(" FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND STATUS= ? )");
				stmt = conn.prepareStatement(sql.toString());
	
				if (sqlLog.isDebugEnabled())
				{
					sqlLog.debug(sql.toString());
				}
	
				stmt.setString(1, piid);
				stmt.setString(2, atid);
				stmt.setString(3, piid);
				stmt.setString(4, atid);
				// Parameters 1 and 2 feed the outer filter, 3 and 4 the subquery, and 5 the status
				// code.
				stmt.setInt(5, ActivityInsStatus._COMPLETED);
				
				rset = stmt.executeQuery();
	
				String executor = null;
	
				// If several rows share the date, the last one's executor is returned. If no
				// instance is completed, MAX gives NULL, nothing matches and null is returned.
				while (rset.next())
				{
					executor = rset.getString(1);
				}
				
				log.debug("the executor is:" + executor);
				return executor;
			}
			catch (SQLException e)
			{
				log.fatal(
					"Unable to get the latest executor by piid#"
						+ piid
						+ " and atid#"
						+ atid,
					e);
				throw new MFFoundationException(
					"Unable to get the latest executor by piid#"
						+ piid
						+ " and atid#"
						+ atid);
			}
			finally
			{
				try
				{
					if (rset != null)
					{
						rset.close();
					}
	
					if (stmt != null)
					{
						stmt.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * <p>
	 * get rele activity instance id by aiid and atid
	 * </p>
	 * 
	 * @param aiid
	 *            activity instance id
	 * @param atid
	 *            activity template id
	 * @param conn
	 *            a sql connection
	 * @return last executor
	 * @throws MFFoundationException
	 *             if the action failed
	 */
	private String getReleActInsIdByAIAndAT(
			String aiid,
			String atid,
			Connection conn)
			throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get rele activity instance id by aiid#"+aiid+ ", atid#"+atid);
		}
		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try{
			StringBuffer sql = new StringBuffer();
			// Reads one instance. If its template equals atid, its executor is the answer;
			// otherwise the search continues from its FROM_ACT_INS_ID. Example: C (template X)
			// sent from B (template Y), sent from A (template atid), takes three lookups and
			// returns A's executor.
			sql.append("SELECT ACTIVITY_INS_ID,ACTIVITY_TMPL_ID,EXECUTOR,FROM_ACT_INS_ID FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?  ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			rset = stmt.executeQuery();
			String aiid2=null,atid2=null,executor=null,fromAIID=null;
			boolean isExistData = false;
			// ACTIVITY_INS_ID is matched exactly, so at most the last matching row's four values
			// are kept.
			while (rset.next()){
				aiid2 = rset.getString(1);
				atid2 = rset.getString(2);
				executor = rset.getString(3);
				fromAIID = rset.getString(4);
				isExistData = true;
			}
			
			// A missing row ends the walk with null. This includes a null or unknown from-id at
			// the end of the chain.
			if(!isExistData)
				return null;
			else{
				// Closing before the recursive call means only one statement and one result set
				// are open at any depth. The second close in finally has no effect on objects that
				// are already closed.
				if(rset != null) rset.close();
				if(stmt != null) stmt.close();
				
				// atid must be non-null because equals is called on it. atid2 may be null, in
				// which case it simply does not match and the walk goes on.
				if(atid.equals(atid2))
					return executor;
				else{
					//递归获取数据；
					executor = this.getReleActInsIdByAIAndAT(fromAIID, atid, conn);
					// Each step costs one query. The walk stops only at a matching template or a
					// missing row, so it relies on the FROM_ACT_INS_ID chain not looping back to
					// an instance already visited.
					return executor;
				}
			}
		}catch (SQLException e)
		{
			log.fatal("Unable to get rele activity instance id by aiid#"+aiid, e);
			throw new MFFoundationException("Unable to get rele activity instance id by aiid#"+aiid);
		} finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * get the executed activity instance count by piid and atid
	 * </p>
	 * 
	 * @param piid
	 *            process instance id
	 * @param atid
	 *            activity template id
	 * @param conn
	 *            a sql connection
	 * @return executedCount
	 * @throws MFFoundationException
	 *             if getting the executed activity instance count failed
	 */
	private int getExecutedActInsCountByPIAndAT(
		String piid,
		String atid,
		Connection conn)
		throws MFFoundationException
	{
		if (log.isDebugEnabled())
		{
			log.debug("get the executed activity instance count by piid#"
					+ piid
					+ " and atid#"
					+ atid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try
		{
			StringBuffer sql = new StringBuffer();

			// Statuses 3 and 6 are written into the SQL text; only piid and atid are bound.
			sql.append("SELECT COUNT(ACTIVITY_INS_ID) FROM ").append(this.getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
			sql.append("AND ACTIVITY_TMPL_ID = ? AND ( STATUS = ").append(3);
			sql.append(" OR STATUS = ").append(6).append(")");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
			{
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, piid);
			stmt.setString(2, atid);
			rset = stmt.executeQuery();
			// COUNT returns a single row, so the loop runs once. The initial 0 is only the
			// starting value.
			int count = 0;
			while (rset.next())
			{
				count = rset.getInt(1);
			}
			return count;
		}
		catch (SQLException e)
		{
			log.fatal(
					"Unable to get the executed activity instance count by "+
					" piid#" + piid + " and atid#" + atid,
				e);

			throw new MFFoundationException(
					"Unable to get the executed activity instance count by "+
					" piid#" + piid + " and atid#" + atid);
		}
		finally
		{
			try
			{
				if (rset != null)
				{
					rset.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}




	/**
	 * Looks up one instance by id, using the 44-column list and getActivityInsVOFromResultSet, and
	 * returns it as the ActivityInstance interface.
	 */
	public ActivityInstance getActivityInsByUserAndId(MFUser user, String aiid, String sessoinId, boolean isUpdate,
	        Connection conn) throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get a activity instance#").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(new StringBuilder(" FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?").toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// aiid is trimmed for the lookup, so a null aiid raises NullPointerException before
			// any query runs.
			stmt.setString(1, aiid.trim());
			rset = stmt.executeQuery();

			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				// The untrimmed argument is set first and then replaced by the stored id in column
				// 28.
				activityIns.setAiid(aiid);
				
				getActivityInsVOFromResultSet(rset,activityIns);
			}

			// No row means ActivityInsNotExistException, which reaches the caller without the
			// fatal log.
			if (activityIns == null)
				throw new ActivityInsNotExistException(new StringBuilder("Unable to get a activity instance for #")
						.append(aiid).append(", the activity instance doesn't exist").toString());
			return activityIns;
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get a activity instance for #").append(aiid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to get a activity instance for #").append(aiid).toString());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the instance that owns task wiid through a subquery on WF_INS_TASK. If the task does
	 * not exist, the subquery is NULL, no row matches and ActivityInsNotExistException is thrown.
	 */
	public ActivityInstance getActivityInsByUserAndTaskId(MFUser user, String wiid, String sessoinId, Connection conn)
	        throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get a activity instance by wiid#").append(wiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ")
					.toString());
			// The scalar subquery must yield at most one ACTIVITY_INS_ID, which holds when
			// TASK_IID identifies a single task row.
			sql.append(new StringBuilder("  ( SELECT ACTIVITY_INS_ID FROM ").append(getSchema())
					.append("WF_INS_TASK WHERE TASK_IID = ? )").toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, wiid);
			rset = stmt.executeQuery();

			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				// The aiid here comes only from column 28, since it is not known before the query
				// runs.
				getActivityInsVOFromResultSet(rset,activityIns);
			}

			if (activityIns == null) {
				throw new ActivityInsNotExistException(new StringBuilder("Unable to get a activity instance for wiid#")
						.append(wiid).append(", the activity instance doesn't exist").toString());
			}
			return activityIns;
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get a activity instance for wiid#").append(wiid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to get a activity instance for wiid#").append(wiid).toString());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns every instance of piid, filled by getActivityInsVOFromResultSet. An empty list means
	 * the process has no instances in the live table.
	 */
	public List getActInsesOfProcess(String piid, String sessionId, MFUser user, Connection conn)
	        throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("get all activity instance of process#").append(piid).toString());
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(new StringBuilder("FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ")
					.toString());
			// Sorted by highest PRIORITY first and, within equal priority, by earliest
			// RECEIVED_DATE.
			sql.append(" ORDER BY PRIORITY DESC, RECEIVED_DATE ASC ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				getActivityInsVOFromResultSet(rset,activityIns);
				activityList.add(activityIns);
			}
			return activityList;
		} catch (SQLException e) {
			log.fatal(
					new StringBuilder("Unable to get all activity instance List of process instance #").append(piid)
							.toString(),
					e);
			throw new MFFoundationException(new StringBuilder("Unable to get all process instance List of process #")
					.append(piid).toString());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts the instances of piid with activity type 4 that are in status 1, 2 or 5. The process
	 * counts as finished only when that count is 0; for example, one such instance in status 2
	 * gives a count of 1 and returns false.
	 */
	public boolean isProcessInsFinished(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("check the process instance finished or not, the piid#").append(piid).toString());
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(*) ");
			sql.append(new StringBuilder("FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TYPE=")
					.append(4).toString());
			sql.append(" AND ( STATUS = ");
			sql.append(1);
			sql.append(" OR STATUS = ");
			sql.append(2);
			sql.append(" OR STATUS = ");
			sql.append(5);
			sql.append(" )");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			// The result starts as false and is set only inside the loop, which runs once because
			// COUNT returns a single row.
			boolean isFinished = false;

			while (rset.next()) {
				int count = rset.getInt(1);
				// An instance of type 4 in any status other than 1, 2 or 5 does not hold the
				// process open under this test.
				if (count == 0)
					isFinished = true;
				log.debug(new StringBuilder("the count is:").append(count).append(",the status of isFinished is:")
						.append(isFinished).toString());
			}

			return isFinished;
		} catch (SQLException e) {
			log.fatal(
					new StringBuilder("Unable to check the process instance finished or not, the piid#")
							.append(piid).toString(),
					e);
			throw new MFFoundationException(
					new StringBuilder("Unable to check the process instance finished or not, the piid#").append(piid)
							.toString());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects piid and all its descendant process instances, one level at a time through
	 * PARENT_PIID in WF_INS_PROCESS, then reads the basic fields of every activity instance of all
	 * of them in one query.
	 */
	public List getAllActInsBasicInfosOfProcess(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all activity instance of process#").append(piid).toString());
		}
		Set piids = new HashSet();
		piids.add(piid);
		Set allPiids = new HashSet();
		allPiids.addAll(piids);
		// Example: P has children S1 and S2, and S2 has child S3. The rounds return {S1, S2}, then
		// {S3}, then nothing, so the activities of P, S1, S2 and S3 are returned.
		Set subPiids = getSubProcesseIds(piids, "WF_INS_PROCESS", conn);
		// The loop ends only when a level has no children, so it relies on PARENT_PIID links
		// having no cycle. Each level is queried with the ids of the previous level only.
		while ((subPiids != null) && (subPiids.size() > 0)) {
			allPiids.addAll(subPiids);
			subPiids = getSubProcesseIds(subPiids, "WF_INS_PROCESS", conn);
		}

		List activityList = getActInsBasicInfosOfProcess(allPiids, "WF_INS_ACTIVITY", conn);
		return activityList;
	}

	/**
	 * Same walk over WF_HIS_PROCESS, with the activities read from WF_HIS_ACTIVITY, so it sees
	 * only history rows.
	 */
	public List getAllActHisBasicInfosOfProcess(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all activity instance history of process#").append(piid).toString());
		}
		Set piids = new HashSet();
		piids.add(piid);
		Set allPiids = new HashSet();
		allPiids.addAll(piids);
		Set subPiids = getSubProcesseIds(piids, "WF_HIS_PROCESS", conn);
		while ((subPiids != null) && (subPiids.size() > 0)) {
			allPiids.addAll(subPiids);
			subPiids = getSubProcesseIds(subPiids, "WF_HIS_PROCESS", conn);
		}

		List activityList = getActInsBasicInfosOfProcess(allPiids, "WF_HIS_ACTIVITY", conn);
		return activityList;
	}

	/**
	 * Reads 21 basic columns for all instances of the given process ids, ordered by RECEIVED_DATE,
	 * into partly filled value objects. Fields that are not selected keep the value object's
	 * defaults.
	 */
	private List getActInsBasicInfosOfProcess(Set piids, String tableName, Connection conn)
	        throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get activity instance of process#").append(piids).toString());
		}
		List activityInsList = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					"SELECT ACTIVITY_INS_ID,ACTIVITY_NAME,DESCRIPTION,ACTIVITY_TYPE,ACTIVITY_TMPL_ID,FROM_ACT_INS_ID,STATUS,RECEIVED_DATE,COMPLETED_DATE,PARALLEL_ID,ERROR_REASON,BLOCK_INS_ID,SUBFLOW_ACT_IID,");
			sql.append(" IS_END_ACTIVITY,PROCESS_INS_ID,EXECUTOR,FROM_TRANSITION_DID,SUBFLOW_ACT_IID,PROCESS_TMPL_ID,ACTIVITY_DEF_ID,BLOCK_TMPL_ID ");
			sql.append(new StringBuilder(" FROM ").append(getSchema()).toString());
			// tableName goes into the SQL text as given. Within this class, the callers pass only
			// WF_INS_ACTIVITY or WF_HIS_ACTIVITY.
			sql.append(tableName);
			sql.append(" WHERE ");
			// Adds one "PROCESS_INS_ID = ?" per id, joined by OR. The set must not be empty; the
			// callers here always pass at least the starting piid.
			Iterator iter = piids.iterator();
			while (iter.hasNext()) {
				iter.next();
				sql.append("PROCESS_INS_ID = ? ");
				if (iter.hasNext()) {
					sql.append(" OR ");
				}

			}

			sql.append(" ORDER BY RECEIVED_DATE ASC ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 0;
			// A second iterator over the same unchanged set yields the ids in the same order,
			// which is what lets the binds line up with the placeholders counted above.
			iter = piids.iterator();
			while (iter.hasNext()) {
				String piid = (String) iter.next();
				i++;
				stmt.setString(i, piid);
			}
			rset = stmt.executeQuery();

			Set subflowIIds = new HashSet();

			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();

				String actInsId = rset.getString(1);
				String actName = rset.getString(2);
				String desc = rset.getString(3);

				int type = rset.getInt(4);
				String actTmplId = rset.getString(5);
				String fromInsId = rset.getString(6);
				int status = rset.getInt(7);

				Timestamp startedDate = rset.getTimestamp(8);
				Timestamp completedDate = rset.getTimestamp(9);
				String parallelId = rset.getString(10);

				String reason = rset.getString(11);

				String blockIId = rset.getString(12);
				String subflowIId = rset.getString(13);

				int isEndActivity = rset.getInt(14);

				String piid = rset.getString(15);

				String executorId = rset.getString(16);

				String fromTransitionDID = rset.getString(17);

				String subflowActIID = rset.getString(18);

				String ptid = rset.getString(19);
				String adid = rset.getString(20);
				String btid = rset.getString(21);

				activityIns.setAiid(actInsId);
				activityIns.setActivityName(actName);
				activityIns.setDesc(desc);
				activityIns.setActivityType(type);
				activityIns.setAtid(actTmplId);
				activityIns.setFromActInsId(fromInsId);
				activityIns.setStatus(status);
				activityIns.setStartedDate(startedDate);
				activityIns.setCompletedDate(completedDate);
				activityIns.setParallelID(parallelId);
				activityIns.setBiid(blockIId);
				activityIns.setSubflowIID(subflowIId);
				activityIns.setIsEndActivity(isEndActivity);
				activityIns.setPiid(piid);
				activityIns.setExecutorId(executorId);
				activityIns.setFromTransitionDid(fromTransitionDID);
				activityIns.setSubflowIID(subflowActIID);
				activityIns.setPtid(ptid);
				activityIns.setAdid(adid);
				activityIns.setBtid(btid);

				// An ERROR_REASON starting with "u_" loses that prefix, and the rest is appended
				// to the from-id. For example, reason "u_A7" with from-id "A3" gives "A3A7".
				if ((reason != null) && (reason.trim().length() > 0) && (reason.startsWith("u_"))) {
					reason = reason.substring(2);
					activityIns.setFromActInsId(new StringBuilder(String.valueOf(activityIns.getFromActInsId()))
							.append(reason).toString());
				}

				// Any non-blank from-id then gets a trailing semicolon, so the example above ends
				// as "A3A7;" and a plain "A3" becomes "A3;".
				if ((activityIns.getFromActInsId() != null) && (activityIns.getFromActInsId().trim().length() > 0)) {
					activityIns.setFromActInsId(
							new StringBuilder(String.valueOf(activityIns.getFromActInsId())).append(";").toString());
				}

				if ((subflowIId != null) && (subflowIId.trim().length() > 0)) {
					subflowIIds.add(subflowIId);
				}

				activityInsList.add(activityIns);

			}

			return activityInsList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(
					new StringBuilder("Unable to get a activity instance List of process instance #").append(piids)
							.toString(),
					e);
			throw new MFFoundationException(
					new StringBuilder("Unable to get a process instance List of process #").append(piids).toString());
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the PROCESS_INS_ID of every row in tableName whose PARENT_PIID is one of piids, in a
	 * set so duplicates collapse. The set passed in must not be empty, because an empty one would
	 * leave the WHERE clause with nothing after it.
	 */
	private Set getSubProcesseIds(Set piids, String tableName, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("get sub process instances ids of current process instance#").append(piids)
					.toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema()).toString());
			sql.append(tableName);
			sql.append(" WHERE ");
			// One "PARENT_PIID = ?" per id, joined by OR, in the order of this iterator. The same
			// order is used again for binding.
			Iterator iter = piids.iterator();
			while (iter.hasNext()) {
				iter.next();
				sql.append("PARENT_PIID = ? ");
				if (iter.hasNext()) {
					sql.append(" OR ");
				}

			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			int i = 0;
			iter = piids.iterator();
			while (iter.hasNext()) {
				String piid = (String) iter.next();
				i++;
				stmt.setString(i, piid);
			}
			rs = stmt.executeQuery();
			// An empty set is how the caller's loop learns that the deepest level has been
			// reached.
			Set subProcessIds = new HashSet();
			while (rs.next()) {
				String subPiid = rs.getString(1);
				subProcessIds.add(subPiid);
			}

			return subProcessIds;
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get sub process instances ids of #").append(piids).toString(), e);
			// Unlike most methods here, this exception carries the original SQLException as its
			// cause.
			throw new MFFoundationException(
					new StringBuilder("Unable to get sub process instances ids of #").append(piids).toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


/**
 * 抽象活动实例管理类
 */

	public List getRunningActInsesByCalendarIdAfterStartTime(String calendarId,Timestamp startTime,Connection conn)
	    throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get uncompleted activity instance list by calendar#" + calendarId + " and start time after " + startTime);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();

			// Joins each instance to its template row so that it can filter on the template's
			// BUSINESS_CALENDAR.
			sql.append("SELECT A.ACTIVITY_TMPL_ID,A.ACTIVITY_DEF_ID,A.ACTIVITY_INS_ID,A.STARTER, A.ACTIVITY_NAME,A.RECEIVED_DATE,A.PROCESS_INS_ID ");
			sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY A, " + getSchema() + "WF_TMPL_ACTIVITY B ");
			sql.append("WHERE A.ACTIVITY_TMPL_ID = B.ACTIVITY_TID ");
			sql.append("AND B.BUSINESS_CALENDAR = ? ");
			// Excludes status 3 and 4, and keeps only activity types 4 and 2.
			sql.append(" AND ( A.STATUS <> 3");
			sql.append(" AND A.STATUS <> 4 ) ");
			// The test is strictly greater, so an instance received exactly at startTime is not
			// returned.
			sql.append(" AND A.RECEIVED_DATE > ?");
			sql.append(" AND ( A.ACTIVITY_TYPE = 4");
			sql.append(" OR A.ACTIVITY_TYPE = 2");
			sql.append(" )");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, calendarId);
			stmt.setTimestamp(2, startTime);

			rset = stmt.executeQuery();

			List activityList = new ArrayList();
			ActivityInstanceVO activityIns = null;

			// Only seven fields are filled. The rest keep the value object's defaults.
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAtid(rset.getString(1));
				activityIns.setAdid(rset.getString(2));
				activityIns.setAiid(rset.getString(3));
				activityIns.setStarterId(rset.getString(4));
				activityIns.setActivityName(rset.getString(5));
				activityIns.setStartedDate(rset.getTimestamp(6));
				activityIns.setPiid(rset.getString(7));

				activityList.add(activityIns);
			}

			return activityList;
		} catch (SQLException e) {
			log.fatal("Unable to get uncompleted activity instance list by processId#" + calendarId + " and start time after " + startTime, e);
			throw new MFFoundationException("Unable to get uncompleted activity instance list by processId#" + calendarId + " and start time after " + startTime);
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
	 * Returns one page of the instances of piid that the user is allowed to administer, together
	 * with the total number of matches, using nested rownum queries and a separate count.
	 */
	public Page getActInsesOfProcess(String piid, String sessionId, MFUser user, int start, int count,Connection conn)
    throws MFFoundationException {
    if(log.isDebugEnabled()){
      log.debug("get a activity instance of process#" + piid);
    }
    // start is a zero-based offset and count is the page size. Both are checked before any SQL is
    // built.
    if(start<0){
      throw new MFFoundationException("start number must not < 0");
    }
    if(count<=0){
      throw new MFFoundationException("count number must not <= 0");
    }
    

    PreparedStatement stmt = null;
    ResultSet rset = null;
    PreparedStatement stmtSize = null;
    ResultSet rsSize = null;

    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
      sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
      sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID from");
      // paging via nested rownum queries
      sql.append("(SELECT a.ACTIVITY_TMPL_ID,a.ACTIVITY_DEF_ID,a.ACTIVITY_NAME,a.DESCRIPTION,a.PROCESS_INS_ID,");
      sql.append("a.PROCESS_TMPL_ID,a.PROCESS_DEF_ID,a.PROCESS_NAME,a.BLOCK_INS_ID,a.BLOCK_TMPL_ID,a.BLOCK_NAME,");
      sql.append("a.INSIDE_TYPE,a.ACTIVITY_TYPE,a.PRIORITY,a.STARTER,a.EXECUTOR, a.RECEIVED_DATE,");
      sql.append("a.ACTIVATED_DATE,a.LAST_MODIFIED_DATE,a.COMPLETED_DATE,a.STATUS,a.PENDING_STATUS,a.ERROR_REASON,");
      sql.append("a.SUBFLOW_ACT_IID,a.SUBFLOW_ACT_TID,a.IS_PARALLEL_ITEM,a.PARALLEL_ID,a.ACTIVITY_INS_ID,");
      sql.append("a.START_MODE, a.FINISH_MODE,a.EXPIRED_DATE,a.CONTAINER_EXPIRED_DATE,a.WORK_DURATION,a.IS_GOBACK,a.EXATTRIBUTEA,a.EXATTRIBUTEB,");
      sql.append("a.EXATTRIBUTEC,a.EXATTRIBUTED,a.EXATTRIBUTEE,a.EXATTRIBUTEF,a.EXATTRIBUTEG,a.EXATTRIBUTEH,a.SUBFLOW_PROC_TID,a.FROM_ACT_INS_ID, rownum rnum from ");
      sql.append("(SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,");
      sql.append("START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK,EXATTRIBUTEA,EXATTRIBUTEB,");
      sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      // The same administrator subquery is reused for the count below, so the page and the total
      // apply the same filter.
      StringBuffer checkACE = new StringBuffer();
      String criteria = null;
      criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
      checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
      checkACE.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
      checkACE.append(criteria.toString());

      checkACE.append(" ) ");
      sql.append(checkACE.toString());
      // The innermost query sorts, the middle one numbers the sorted rows with rownum and keeps
      // those up to start+count, and the outer one keeps rnum from start+1. For example, start 20
      // and count 10 bind 30 and 21 and return rows 21 to 30.
      sql.append("   ORDER BY PRIORITY DESC, RECEIVED_DATE ASC   ) a where rownum <= ?  ");
      sql.append("  ORDER BY a.PRIORITY DESC, a.RECEIVED_DATE ASC  ) where  rnum>= ?     ORDER BY PRIORITY DESC, RECEIVED_DATE ASC   ");


      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // Parameter 1 is piid. setUserParameters then fills the criteria placeholders from index 2
      // and returns the last index it used, so the two paging bounds go into the next two indexes.
      stmt.setString(1, piid);
      int i = 1;
      i = setUserParameters(user, stmt, i);
      // Upper bound first, then lower bound, matching the order of the rownum and rnum
      // placeholders in the SQL.
      stmt.setInt(++i, start+count);
      stmt.setInt(++i, start+1);

      rset = stmt.executeQuery();

      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;

      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        getActivityInsVOFromResultSet(rset, activityIns);

        activityList.add(activityIns);
      }
      
      //get total size of matching activity instances
      StringBuffer sqlSize = new StringBuffer();
      // The count uses the same filter without paging, so totalSize is the full number of matching
      // instances, not the size of this page.
      sqlSize.append(" SELECT COUNT(*) ");

      sqlSize.append("FROM " + getSchema() + "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      sqlSize.append(checkACE.toString());

      stmtSize = conn.prepareStatement(sqlSize.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sqlSize.toString());
      }
      stmtSize.setString(1, piid);
      // i is reset to 1 because this statement also starts with piid at index 1.
      i =1;
      i = setUserParameters(user, stmtSize, i);
 
      rsSize = stmtSize.executeQuery();
      
      int totalSize =getEntityTotalSize(rsSize); 
      
      // BasicPage receives the page list, the requested start and count, and the total from the
      // count query.
      BasicPage page = new BasicPage(activityList, start, count, totalSize);
      return page;
    } catch (SQLException e) {
      log.fatal("Unable to get a activity instance List of process instance #" + piid, e);
      throw new MFFoundationException("Unable to get a process instance List of process #" + piid);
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
	 * Builds the WHERE clause from up to four parts, in this order: the caller's filter in
	 * parentheses, the administrator subquery when isAuthorized, TENANT_ID when tenancy is
	 * enabled, and ORG_ID when groups are enabled. Every part after the first is joined with AND.
	 */
	public List queryActivityInses(String filter, String sortFilter,boolean isAuthorized,String sessionId,MFUser user,Connection conn)
    throws MFFoundationException {
    if(log.isDebugEnabled()){
      log.debug("query activity instances for filter#" + filter + ", sortFilter#" + sortFilter);
    }

    PreparedStatement stmt = null;
    ResultSet rset = null;

    try {
      StringBuffer sql = new StringBuffer();

      sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
      sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
      sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
      sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
      sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
      sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");

      sql.append("FROM " + getSchema() + "WF_INS_ACTIVITY ");
      StringBuffer whereFilter = new StringBuffer();
      // The filter text is inserted as SQL inside parentheses, so it must be a complete boolean
      // expression on WF_INS_ACTIVITY columns with no placeholders of its own.
      if(filter!=null && filter.trim().length()!=0){
      	whereFilter.append("WHERE (" + filter + ") ");
      }
      // The administrator part opens the clause with WHERE when CommonUtil.isNullOrEmpty reports
      // no filter, and otherwise extends the filter with AND.
      if(isAuthorized){
        if(CommonUtil.isNullOrEmpty(filter)){
          whereFilter.append(" WHERE ");
        }else{
          whereFilter.append(" AND ");
        }
        String criteria = null;
        criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());
        whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        whereFilter.append(getSchema() + "WF_INS_ADMINISTRATOR where ");
        whereFilter.append(criteria.toString());

        whereFilter.append(" ) ");
        
      } 
      // The tenant and group switches are read once and reused when binding, so the clause that is
      // built and the parameters that are bound follow the same decision.
      boolean tenantEnable = MAppProperties.getInstance().isTenantEnable();
      if(tenantEnable){
        if(whereFilter.length()==0){
          whereFilter.append("WHERE ");
        }else{
          whereFilter.append(" AND ");
        }
        whereFilter.append(" TENANT_ID = ? ");
      }
      boolean groupEnable = MAppProperties.getInstance().isGroupEnable();
	  if(groupEnable){
		  if(whereFilter.length()==0){
			  whereFilter.append("WHERE ");
		  }else{
			  whereFilter.append(" AND ");
		  }
		  whereFilter.append(" ORG_ID = ? ");
	  }
      // sortFilter is appended after all conditions exactly as given, so it must bring its own
      // ORDER BY keyword.
      if(sortFilter!=null && sortFilter.trim().length()!=0){
      	whereFilter.append(sortFilter);
      }
      if(whereFilter!=null){
        sql =sql.append(whereFilter.toString());
      }
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }

      // Binding follows the order of the clause: user parameters first, then the tenant id, then
      // the org id. For example, with isAuthorized false, tenancy on and groups off, the tenant id
      // is parameter 1.
      int i = 0;
      if(isAuthorized){
        i = setUserParameters(user,stmt,i);
      }
      if(tenantEnable){
        stmt.setString(++i, String.valueOf(MAppContext.getTenantId()));
      }
      if(groupEnable){
        stmt.setString(++i, String.valueOf(MAppContext.getOrgId()));
      }
      // Each row is read by getActivityInsVOFromResultSet, which matches the 44 columns selected
      // above.
      rset = stmt.executeQuery();

      List activityList = new ArrayList();

      ActivityInstanceVO activityIns = null;

      while (rset.next()) {
        activityIns = new ActivityInstanceVO();
        getActivityInsVOFromResultSet(rset, activityIns);

        activityList.add(activityIns);
      }

      return activityList;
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
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
	
	/**
	 * Returns key fields of the instances of piid in status 5. With isDeep it also covers the
	 * direct child processes, found through PARENT_PIID one level down, but not their own
	 * children.
	 */
	public List getSuspendedActInsKeyInfosByProcInsId(String piid, boolean isDeep,Connection conn)
  	throws MFFoundationException {
	    if(log.isDebugEnabled()){
	      log.debug("get available activity instances of process instance#" + piid + ", isDeep#" + isDeep);
	    }
	
	    PreparedStatement stmt = null;
	    ResultSet rset = null;
	
	    try {
	      StringBuffer sql = new StringBuffer();
	
	      sql.append("SELECT ACTIVITY_INS_ID,ACTIVITY_DEF_ID,ACTIVITY_TMPL_ID,ACTIVATED_DATE,EXPIRED_DATE, ");
	      sql.append("LAST_MODIFIED_DATE,PROCESS_INS_ID,WORK_DURATION,ACTIVITY_TYPE FROM " + getSchema() + "WF_INS_ACTIVITY ");
	      sql.append(" WHERE STATUS = 5");
	      // The deep form wraps both alternatives in parentheses so the STATUS = 5 test applies to
	      // the child processes' instances as well.
	      if(isDeep){
	      	sql.append(" AND ( PROCESS_INS_ID = ? ");
	      	sql.append(" OR  PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM " + getSchema() + "WF_INS_PROCESS ");
	      	sql.append(" WHERE PARENT_PIID = ? )) ");	        
	      }else{
	      	sql.append(" AND PROCESS_INS_ID = ? ");
	      }
	
	      stmt = conn.prepareStatement(sql.toString());
	
	      if (sqlLog.isDebugEnabled()) {
	        sqlLog.debug(sql.toString());
	      }
	
	      // piid fills both placeholders when isDeep is set: once as the process itself and once
	      // as the parent.
	      stmt.setString(1, piid);
	      if(isDeep){
	        stmt.setString(2, piid);
	      }
	      rset = stmt.executeQuery();
	
	      List activityList = new ArrayList();
	
	      ActivityInstanceVO activityIns = null;
	
	      while (rset.next()) {
	        // Only nine fields are set on each value object. The rest keep their defaults.
	        activityIns = new ActivityInstanceVO();
	        
	        String aiid = rset.getString(1);
	        String adid = rset.getString(2);
	        String atid = rset.getString(3);
	        Timestamp activatedDate = rset.getTimestamp(4);
	        Timestamp expectDate = rset.getTimestamp(5);
	        Timestamp lastModifiedDate = rset.getTimestamp(6);
	        String piid2 = rset.getString(7);
	        long workingTime = rset.getLong(8);
	        int actInsType = rset.getInt(9);
	        activityIns.setAiid(aiid);
	        activityIns.setAdid(adid);
	        activityIns.setAtid(atid);
	        activityIns.setActivedDate(activatedDate);
	        activityIns.setExpiredDate(expectDate);
	        activityIns.setLastModifieddate(lastModifiedDate);
	        activityIns.setPiid(piid2);
	        activityIns.setWorkDuration(workingTime);
	        activityIns.setActivityType(actInsType);
	        activityList.add(activityIns);
	      }
	      return activityList;
	    } catch (SQLException e) {
	      log.fatal("Unable to get available activity instances of process instance#" + piid + ", isDeep#" + isDeep, e);
	      throw new MFFoundationException("Unable to get available activity instances of process instance#" + piid + ", isDeep#" + isDeep);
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
     * the usual log
     */

    /**
     * the sql log
     */

    /**
     * 
     * get the key infos of the active activity instances of a process instance
     * <p>
     * @param piid
     * @param isDeep also include the activity instances of the direct sub process instances
     * @param conn
     * @return List of activity instance
     * @throws MFFoundationException
     */
    public List getActiveActInsKeyInfosByProcInsId(String piid, boolean isDeep, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get available activity instances of process instance#").append(piid)
                    .append(", isDeep#").append(isDeep).toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            sql
                    .append(
                            "SELECT ACTIVITY_INS_ID,ACTIVITY_DEF_ID,ACTIVITY_TMPL_ID,ACTIVATED_DATE,EXPIRED_DATE, ");
            sql
                    .append(new StringBuilder("LAST_MODIFIED_DATE,PROCESS_INS_ID,WORK_DURATION,ACTIVITY_TYPE,PROCESS_TMPL_ID FROM ")
                    .append(getSchema()).append("WF_INS_ACTIVITY ")
                    .toString());
            // Same shape as the suspended-instance query, but for status 1 or 2, and it also
            // returns PROCESS_TMPL_ID as column 10.
            sql.append(" WHERE ( STATUS = 1 OR STATUS=2 ) ");
            // isDeep adds the instances of direct child processes only, as in
            // getSuspendedActInsKeyInfosByProcInsId.
            if (isDeep) {
                sql.append(" AND ( PROCESS_INS_ID = ? ");
                sql
                        .append(new StringBuilder(" OR  PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM ").append(getSchema())
                        .append("WF_INS_PROCESS ").toString());
                sql.append(" WHERE PARENT_PIID = ? )) ");
            } else {
                sql.append(" AND PROCESS_INS_ID = ? ");
            }

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // Parameter 1 is always piid. Parameter 2 exists only in the deep form and holds the
            // same id as the parent filter.
            stmt.setString(1, piid);

            if (isDeep) {
                stmt.setString(2, piid);
            }
            // execute the SQL
            rset = stmt.executeQuery();

            // construct a List of the activity instances
            List activityList = new ArrayList();
            ActivityInstanceVO activityIns = null;
            // The locals are declared outside the loop and overwritten on each row. Every row
            // still gets its own new value object.
            String aiid = null, adid = null, atid = null, piid2 = null, ptid = null;
            Timestamp activatedDate = null, expectDate = null, lastModifiedDate = null;
            long workingTime = 0L;
            int actInsType;
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                aiid = rset.getString(1);
                adid = rset.getString(2);
                atid = rset.getString(3);
                activatedDate = rset.getTimestamp(4);
                expectDate = rset.getTimestamp(5);
                lastModifiedDate = rset.getTimestamp(6);
                piid2 = rset.getString(7);
                workingTime = rset.getLong(8);
                actInsType = rset.getInt(9);
                ptid = rset.getString(10);

                activityIns.setAiid(aiid);
                activityIns.setAdid(adid);
                activityIns.setAtid(atid);
                activityIns.setActivedDate(activatedDate);
                activityIns.setExpiredDate(expectDate);
                activityIns.setLastModifieddate(lastModifiedDate);
                activityIns.setPiid(piid2);
                activityIns.setWorkDuration(workingTime);
                activityIns.setActivityType(actInsType);
                activityIns.setPtid(ptid);
                activityList.add(activityIns);
            }

            // return
            return activityList;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to get available activity instances of process instance#").append(piid)
                    .append(", isDeep#").append(isDeep)
                    .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to get available activity instances of process instance#")
                    .append(piid).append(", isDeep#")
                    .append(isDeep)
                    .toString());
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
     * query activity instance History List for user's audit right
     * <p>
     * @param filter
     * @param sortFilter
     * @param isAuthorized
     * @param sessionId
     * @param user
     * @param conn
     * @return List of activity instance
     * @throws MFFoundationException
     */
    public List queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized,
            String sessionId, MFUser user, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("query history activity instances for#").append(filter).toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql
                    .append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql
                    .append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR, RECEIVED_DATE,");
            sql
                    .append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql
                    .append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
            sql
                    .append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
            sql
                    .append(new StringBuilder("FROM ").append(getSchema()).append("WF_HIS_ACTIVITY ")
                    .toString());

            // Built like queryActivityInses, but against WF_HIS_ACTIVITY, with access checked
            // through WF_HIS_ADMINISTRATOR.
            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0) {
                whereFilter.append(new StringBuilder("WHERE (").append(filter).append(") ").toString());
            }

            // check ACE in Administrator table.
            if (isAuthorized) {
                // start the where clause or extend the given filter
                if (CommonUtil.isNullOrEmpty(filter)) {
                    // With no filter the administrator part opens the clause. Otherwise it is
                    // appended to the filter with AND.
                    whereFilter.append(" WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }

                // span the criteria.
                String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

                // append to parameters list.
                whereFilter
                        .append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
                whereFilter.append(new StringBuilder(String.valueOf(getSchema())).append("WF_HIS_ADMINISTRATOR where ")
                        .toString());
                whereFilter.append(criteria.toString());
                whereFilter.append(" ) ");
            }

            // check tenant.
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                // Tenant and org ids are written into the SQL as quoted text rather than as
                // placeholders, so the only values bound are the user parameters, starting at
                // index 1.
                whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId())
                        .append("' ").toString());
            }

            // check org.
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (whereFilter.length() == 0) {
                    whereFilter.append("WHERE ");
                } else {
                    whereFilter.append(" AND ");
                }
                // The org condition follows the tenant condition, and sortFilter comes last, as in
                // queryActivityInses.
                whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ")
                        .toString());
            }

            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }

            if (whereFilter != null) {
                sql = sql.append(whereFilter.toString());
            }

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // set the parameters
            int i = 0;

            // set the parameters
            if (isAuthorized) {
                // set the parameters.
                i = setUserParameters(user, stmt, i);
            }

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // execute the SQL
            rset = stmt.executeQuery();

            // construct a List of the activity instances
            List activityList = new ArrayList();
            ActivityInstanceVO activityIns = null;
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                getActivityInsVOFromResultSet(rset, activityIns);
                activityList.add(activityIns);
            }

            // return
            return activityList;
        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to query activity instance List for #").append(filter)
                    .toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to query activity instance List for #")
                    .append(filter).toString());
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
     * fill the activity instance from the current row of the result set.
     * <p>
     * @param rset
     * @param activityIns
     * @throws SQLException
     */
    public void getActivityInsVOFromResultSet(ResultSet rset, ActivityInstanceVO activityIns)
            throws SQLException {
        try {
            // Reads 44 columns by position: the 42 read by getActivityInsDetailFromResultSet, plus
            // LAST_MODIFIED_DATE after ACTIVATED_DATE and IS_GOBACK after WORK_DURATION. Every
            // select feeding this reader must list its columns in this order.
            int i = 0;
            activityIns.setAtid(rset.getString(++i));
            activityIns.setAdid(rset.getString(++i));
            activityIns.setActivityName(rset.getString(++i));
            activityIns.setDesc(rset.getString(++i));
            activityIns.setPiid(rset.getString(++i));
            activityIns.setPtid(rset.getString(++i));
            activityIns.setPdid(rset.getString(++i));
            activityIns.setProcessName(rset.getString(++i));
            activityIns.setBiid(rset.getString(++i));
            activityIns.setBtid(rset.getString(++i));
            activityIns.setBlockName(rset.getString(++i));
            activityIns.setInsideType(rset.getInt(++i));
            activityIns.setActivityType(rset.getInt(++i));
            activityIns.setPriority(rset.getInt(++i));
            activityIns.setStarterId(rset.getString(++i));
            activityIns.setExecutorId(rset.getString(++i));
            activityIns.setStartedDate(rset.getTimestamp(++i));
            activityIns.setActivedDate(rset.getTimestamp(++i));
            // LAST_MODIFIED_DATE is column 19 here, which shifts every later column one place
            // compared with the 42-column reader.
            activityIns.setLastModifieddate(rset.getTimestamp(++i));
            activityIns.setCompletedDate(rset.getTimestamp(++i));
            activityIns.setStatus(rset.getInt(++i));
            activityIns.setPendingStatus(rset.getInt(++i));
            activityIns.setErrorReason(rset.getString(++i));
            activityIns.setSubflowIID(rset.getString(++i));
            activityIns.setSubflowTID(rset.getString(++i));
            activityIns.setIsParallelItem(rset.getInt(++i));
            activityIns.setParallelID(rset.getString(++i));
            // ACTIVITY_INS_ID is column 28 here and replaces any aiid the caller set beforehand.
            activityIns.setAiid(rset.getString(++i));
            activityIns.setStartMode(rset.getInt(++i));
            activityIns.setFinishMode(rset.getInt(++i));
            activityIns.setExpiredDate(rset.getTimestamp(++i));
            activityIns.setContainerExpiredDate(rset.getTimestamp(++i));
            activityIns.setWorkDuration(rset.getLong(++i));
            // IS_GOBACK is read with getBoolean, so the 1 or 0 written by createActivityIns comes
            // back as true or false, and SQL NULL comes back as false.
            activityIns.setGoBackFlag(rset.getBoolean(++i));

            // The extension attributes A to H are columns 35 to 42, followed by SUBFLOW_PROC_TID
            // (43) and FROM_ACT_INS_ID (44).
            ExAttributesVO exs = new ExAttributesVO();
            exs.setExAttributeA(rset.getString(++i));
            exs.setExAttributeB(rset.getString(++i));
            exs.setExAttributeC(rset.getString(++i));
            exs.setExAttributeD(rset.getString(++i));
            exs.setExAttributeE(rset.getString(++i));
            exs.setExAttributeF(rset.getString(++i));
            exs.setExAttributeG(rset.getString(++i));
            exs.setExAttributeH(rset.getString(++i));
            activityIns.setExAttributes(exs);

            activityIns.setSubflowPTID(rset.getString(++i));

            activityIns.setFromActInsId(rset.getString(++i));
        } catch (SQLException e) {
            if (log.isDebugEnabled()) {
                log.fatal(new StringBuilder("Unable to get a activity vo for #").append(activityIns.getAiid())
                        .toString(), e);
            }
            // Only the message survives in the new SQLException. The cause is logged, and only
            // when debug logging is on.
            throw new SQLException(new StringBuilder("Unable to get a activity vo for #").append(activityIns.getAiid())
                    .toString());
        }
    }

    /**
     * get entity total size.
     * <p>
     * @param rsSize
     * @return size of the entity.
     * @throws SQLException
     */
    public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
        int maxNumber;
        // Moves to the first row without checking the result. This method is meant for a COUNT(*)
        // result, which has exactly one row.
        rsSize.next();
        maxNumber = rsSize.getInt(1);
        return maxNumber;
    }

    /**
     * add ACE check criteria part
     * @param user
     * @return
     * @throws MFFoundationException
     */
    protected StringBuffer getCheckACECriteria(MFUser user) throws MFFoundationException {
        StringBuffer checkACE = new StringBuffer();
        // span the criteria.
        String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(), user.getRoleIds(), user.getPositions());

        // append to parameters list.
        checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
        // Produces the same " AND PROCESS_INS_ID in (...)" fragment that the paged
        // getActInsesOfProcess builds inline. Because it starts with AND, it must follow an
        // existing WHERE, and the caller must bind the user parameters at the matching position
        // with setUserParameters.
        checkACE.append(new StringBuilder(String.valueOf(getSchema())).append("WF_INS_ADMINISTRATOR where ").toString());
        checkACE.append(criteria.toString());
        checkACE.append(" ) ");
        return checkACE;
    }

    /**
     * get sub process instances by process instance id
     * <p>
     * @param piid
     * @param conn
     * @return List of sub process instance ids
     * @throws MFFoundationException
     */
    private List getSubProcesses(String piid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("get sub process instances of current process instance#").append(piid)
                    .toString());
        }

        // create a prepare statement and result set
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // get sql
            StringBuffer sql = new StringBuffer();
            // Direct children only, found by PARENT_PIID in the live process table.
            sql
                    .append(new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema())
                    .append("WF_INS_PROCESS WHERE PARENT_PIID = ? ")
                    .toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt.setString(1, piid);

            // execute the SQL
            rs = stmt.executeQuery();

            // construct a List of the sub process instance ids
            List subProcesses = new ArrayList();
            // The ids keep the order the database returns, since the query has no ORDER BY.
            while (rs.next()) {
                String subPiid = rs.getString(1);
                subProcesses.add(subPiid);
            }

            // return
            return subProcesses;
        } catch (SQLException e) {
            // The fatal log entry is written only when debug is enabled. The thrown exception
            // carries the cause either way.
            if (log.isDebugEnabled()) {
                log.fatal(new StringBuilder("Unable to suspend process for #").append(piid).toString(), e);
            }
            throw new MFFoundationException(new StringBuilder("Unable to suspend  process for #").append(piid)
                    .toString(), e);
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

    /**
     * delete activity's tasks
     * <p>
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteTasks(String aiid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {

            // delete tasks
            stmt = conn.prepareStatement(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? ")
                    .toString());
            // Removes every task of the instance, whatever its status or assign type. Compare
            // deleteReleTasks, which keeps tasks with ASSIGN_TYPE 4.
            stmt.setString(1, aiid);
            stmt.executeUpdate();
            // Closed right away. The second close in finally then has no effect, because closing
            // an already closed statement is a no-op under JDBC.
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity's tasks except those with assign type 4
     * <p>
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteReleTasks(String aiid, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {
            // delete tasks
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? ")
                    .toString());
            // Tasks with ASSIGN_TYPE 4 are kept, while every other task of the instance is
            // removed, whatever its status.
            sql.append(" AND ASSIGN_TYPE <> 4");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, aiid);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity's tasks of other users, except those with assign type 4
     * <p>
     * @param aiid
     * @param ownerId
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteReleTasks(String aiid, String ownerId, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity'tasks for#").append(aiid).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {
            // delete tasks
            stmt = conn.prepareStatement(new StringBuilder("DELETE FROM ").append(getSchema())
                    .append("WF_INS_TASK WHERE ACTIVITY_INS_ID = ? AND USER_ID<>? AND ASSIGN_TYPE <> ")
                    .append(4)
                    .toString());
            // Keeps the tasks of ownerId and those with assign type 4. A null ownerId makes
            // USER_ID <> NULL unknown for every row, so nothing is deleted.
            stmt.setString(1, aiid);
            // ownerId is matched against USER_ID exactly as given, with no trimming.
            stmt.setString(2, ownerId);
            stmt.executeUpdate();
            stmt.close();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity'tasks for#").append(aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity'tasks for#").append(aiid)
                    .toString());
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
     * delete activity instances and their tasks
     * <p>
     * @param actInsIds
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteActivityInstances(List actInsIds, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("delete activity instances for#").append(actInsIds).toString());
        }

        // create a prepare statement
        PreparedStatement stmt = null;

        try {

            // delete activity
            StringBuffer sql = new StringBuffer();
            // The OR chain is built once and reused for the task delete, since both statements
            // filter on ACTIVITY_INS_ID with the same ids in the same list order. For example, two
            // ids give "ACTIVITY_INS_ID = ? OR ACTIVITY_INS_ID = ?".
            StringBuffer wherePart = new StringBuffer();
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ").toString());
            // The list must not be empty. With no ids, both statements end at WHERE, and the first
            // one fails with MFFoundationException.
            for (int i = 0; i < actInsIds.size(); i++) {
                if (i > 0) {
                    wherePart.append(" OR ");
                }
                wherePart.append(" ACTIVITY_INS_ID = ? ");
            }
            sql.append(wherePart.toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // log
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            // set the parameters
            int k = 0;

            // Ids are bound from 1 in list order, and each element must be a String, or the cast
            // fails.
            for (Iterator iter = actInsIds.iterator(); iter.hasNext();) {
                String id = (String) iter.next();
                k = k + 1;
                stmt.setString(k, id);
            }

            // Instances are deleted before their tasks. Both run on the caller's connection, so if
            // the task delete fails, the instance rows stay deleted unless the caller rolls back.
            stmt.execute();

            stmt.close();

            // delete tasks
            sql = new StringBuffer();
            // The same wherePart is reused, so the task statement has the same number of
            // placeholders as the activity statement.
            sql.append(new StringBuilder("DELETE FROM ").append(getSchema()).append("WF_INS_TASK WHERE ").toString());
            sql.append(wherePart.toString());

            // create prepare statement
            stmt = conn.prepareStatement(sql.toString());

            // set the parameters
            k = 0;

            // The ids are bound again from 1, in the same list order.
            for (Iterator iter = actInsIds.iterator(); iter.hasNext();) {
                String id = (String) iter.next();
                k = k + 1;
                stmt.setString(k, id);
            }

            // execute
            stmt.execute();

        } catch (SQLException e) {
            log.fatal(new StringBuilder("Unable to delete activity instances for#").append(actInsIds).toString(), e);
            throw new MFFoundationException(new StringBuilder("Unable to delete activity instances for#")
                    .append(actInsIds)
                    .toString());
        } finally {
            // Only the task statement is still held here if both steps ran. The activity statement
            // was closed before the variable was reused.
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
     * Gets all the following activity instance ids of one activity instance
     * 
     * @param aiid
     *            the activity instance id
     * @param conn
     *            java.sql.Connection
     * @return List
     * @throws MFFoundationException
     */
    public List getFollowingInsIdesOfActIns(String aiid, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("get following instance ides of activity instance #"
                    + aiid);
        }
        // Starts from aiid and repeatedly fetches the instances whose FROM_ACT_INS_ID is in the
        // current frontier, collecting every id found. The full rows are loaded once at the end.
        List actInseIds = new ArrayList();
        List blockInsIds = new ArrayList();
        actInseIds.add(aiid);
        List allFollowAIIDs = new ArrayList();
        log.debug("getFollowingInsIdesOfActIns of actInseIds:" + actInseIds);
        // The first round looks only at direct followers. Any block ids it records are cleared
        // inside the loop below before they are used.
        List followAIIDs = getFollowingInsIdesOfActIns(actInseIds, blockInsIds,
                false, conn);
        // The followers found in the first round are kept, and the loop starts from them.
        allFollowAIIDs.addAll(followAIIDs);

        // 查询跟随者，以及跟随者的分支块结束节点的的跟随者。

        while (followAIIDs != null && followAIIDs.size() > 0) {
            log.debug("getFollowingInsIdesOfActIns of followAIIDs:"
                    + followAIIDs);
            // Each round replaces the frontier with the followers of the previous frontier.
            // blockInsIds collects the blocks whose end route instances appeared in that round.
            followAIIDs = getFollowingInsIdesOfActIns(followAIIDs, blockInsIds,
                    false, conn);
            if (followAIIDs != null && followAIIDs.size() > 0) {
                allFollowAIIDs.addAll(followAIIDs);
            }
            // When blocks were found, the followers of those block instances that lie outside them
            // are added to the result, and they become the next frontier in place of this round's
            // followers.
            if (blockInsIds != null && blockInsIds.size() > 0) {
                log.debug("getFollowingInsIdesOfActIns of blockInsIds:"
                        + blockInsIds);
                List blockInsIds2 = new ArrayList();
                // A separate list receives the blocks found while following blocks. It is not fed
                // back into later rounds.
                followAIIDs = getFollowingInsIdesOfActIns(blockInsIds,
                        blockInsIds2, true, conn);
                if (followAIIDs != null && followAIIDs.size() > 0) {
                    allFollowAIIDs.addAll(followAIIDs);
                }
            }
            // Clearing the list lets the next round record only its own blocks.
            if (blockInsIds != null) {
                blockInsIds.clear();
            }
        }

        // The loop ends when a round finds nothing, which relies on the FROM_ACT_INS_ID links
        // forming no cycle. The collected ids are then read in one query. Example: A→B→C gives
        // rounds {B}, {C} and then nothing, and the rows of B and C are returned.
        return getFollowingInsInfosOfActIns(allFollowAIIDs, conn);
    }

    /**
     * 查看指定活动实例ID列表的跟随者
     * 
     * @param actInseIds
     * @param blockInsIds
     *            the block ins ids to store the catch block activity instance.
     * @param isFollowOfBlock
     *            为true的话，就是跟随已经结束的块节点的跟随者。
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    private List getFollowingInsIdesOfActIns(List actInseIds, List blockInsIds,
            boolean isFollowOfBlock, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log
                    .debug("get following instance ides of activity instances #"
                            + actInseIds);
        }
        // A new list is returned on every path, so the caller may keep it or add to it freely.
        List followAIIDList = new ArrayList();
        // A null or empty list returns an empty list without running a query, which also avoids a
        // WHERE clause with nothing after it.
        if (actInseIds == null || actInseIds.size() == 0) {
            return followAIIDList;
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_INS_ID,BLOCK_INS_ID,FROM_ACT_INS_ID,ACTIVITY_TYPE,IS_END_ACTIVITY ");
            sql.append(" FROM " + this.getSchema()
                    + "WF_INS_ACTIVITY WHERE  ");

            StringBuffer whereStr = new StringBuffer();
            // One FROM_ACT_INS_ID placeholder per id, joined by OR. The list is walked twice in
            // the same order: once to count and once to bind.
            for (Iterator iter = actInseIds.iterator(); iter.hasNext();) {
                iter.next();
                if (whereStr.length() > 0) {
                    whereStr.append(" OR FROM_ACT_INS_ID = ? ");
                } else {
                    whereStr.append(" FROM_ACT_INS_ID = ? ");
                }
            }
            sql.append(whereStr);

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            // Ids are bound from index 1 in list order.
            for (Iterator iter = actInseIds.iterator(); iter.hasNext();) {
                String aiid = (String) iter.next();
                i++;
                stmt.setString(i, aiid);
            }

            rset = stmt.executeQuery();

            while (rset.next()) {
                String aiid = rset.getString(1);
                String blockInsId = rset.getString(2);
                String fromInsId = rset.getString(3);
                int activityType = rset.getInt(4);
                int isEndActivity = rset.getInt(5);

                // In block mode, rows whose FROM_ACT_INS_ID equals their own BLOCK_INS_ID are
                // skipped, so only instances reached from the block that lie outside it are
                // returned. fromInsId cannot be null here, because the query matched it against a
                // bound id.
                if (isFollowOfBlock) {
                    // 只添加指定块节点的跟随者。
                    if (!fromInsId.equals(blockInsId)) {
                        followAIIDList.add(aiid);
                    }
                } else {
                    // 添加全部跟随者。
                    followAIIDList.add(aiid);
                }

                // 活动类型和结束标志都为1时，把所属块实例ID增加到blockInsIds里
                if (blockInsId != null && blockInsId.trim().length() > 0) {
                    // A block id is recorded only once, and only when the row is of route type
                    // ActivityInsType._ROUTE_TYPE and is flagged IS_END_ACTIVITY 1. A row with a
                    // blank BLOCK_INS_ID adds nothing.
                    if (!blockInsIds.contains(blockInsId)) {
                        if (activityType == ActivityInsType._ROUTE_TYPE
                                && isEndActivity == 1) {
                            blockInsIds.add(blockInsId);
                        }
                    }
                }
            }
            return followAIIDList;
        } catch (SQLException e) {
            log.fatal("Unable to get following instance ides of activity instances #"
                    + actInseIds, e);
            throw new MFFoundationException(
                    "Unable to get following instance ides of activity instances #"
                            + actInseIds);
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
     * Gets all the following activity instance infos of activity instances
     * 
     * @param aiids
     *            the activity instance ids
     * @param conn
     *            java.sql.Connection
     * @return List
     * @throws MFFoundationException
     */
    private List getFollowingInsInfosOfActIns(List aiids, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log
                    .debug("get following instance infos of activity instances #"
                            + aiids);
        }
        // An empty or null list returns an empty list without a query.
        if (aiids == null || aiids.size() == 0) {
            return new ArrayList();
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql
                    .append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql
                    .append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
            sql
                    .append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
            sql
                    .append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
            sql
                    .append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
            sql
                    .append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,");
            sql
                    .append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
            sql.append(" FROM " + this.getSchema()
                    + "WF_INS_ACTIVITY WHERE ( ");
            // One ACTIVITY_INS_ID placeholder per id. The whole OR chain sits inside parentheses
            // before ORDER BY.
            StringBuffer whereStr = new StringBuffer();
            for (Iterator iter = aiids.iterator(); iter.hasNext();) {
                String aiid = (String) iter.next();
                if (whereStr.length() > 0) {
                    whereStr.append(" OR ACTIVITY_INS_ID = ? ");
                } else {
                    whereStr.append(" ACTIVITY_INS_ID = ? ");
                }
            }
            sql.append(whereStr);
            // Newest received first. If an id is repeated in aiids, its placeholder repeats too,
            // but the row is still returned only once.
            sql.append(" ) ORDER BY RECEIVED_DATE DESC ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            for (Iterator iter = aiids.iterator(); iter.hasNext();) {
                String aiid = (String) iter.next();
                i++;
                stmt.setString(i, aiid);
            }

            rset = stmt.executeQuery();

            List activityList = new ArrayList();
            ActivityInstanceVO activityIns = null;
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                // Each row is read by the 44-column reader, which matches the select list above.
                getActivityInsVOFromResultSet(rset, activityIns);
                activityList.add(activityIns);
            }
            return activityList;
        } catch (SQLException e) {
            log.fatal("Unable to get following instance ides of activity instances #"
                    + aiids, e);
            throw new MFFoundationException(
                    "Unable to get following instance ides of activity instances #"
                            + aiids);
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
     * 更新活动实例的预期完成时间。
     * 
     * @param aiid
     *            实例ID
     * @param expectedDate
     *            预期完成日期
     * @param conn
     *            Connection
     * @throws MFFoundationException
     */
    public void updateActivityExpectedDate(String aiid,
            java.sql.Timestamp expectedDate, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log
                    .debug("update activity instance expected timestamp of#"
                            + aiid);
        }

        PreparedStatement stmt = null;

        try {
            StringBuffer sql = new StringBuffer();
            // Updates only the instance's EXPIRED_DATE. Its tasks keep theirs, unlike in
            // updateActivityInsExpectedTime.
            sql.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY SET EXPIRED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, expectedDate);
            stmt.setString(2, aiid);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal(
                    "Unable to update activity instance  expected timestamp  of #"
                            + aiid, e);
            // The thrown exception carries the original SQLException as its cause.
            throw new MFFoundationException(
                    "Unable to update activity  expected timestamp  status of #"
                            + aiid, e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * 获取与分支块实例ID对应的、状态不为3和6的活动实例
     * 
     * @param blockInsId
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public List getUnCompletedActInsIdsOfBlock(String blockInsId,
            Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log
                    .debug("get un completed activity instance ids of block activity instances #"
                            + blockInsId);
        }
        // A null or blank block id returns an empty list without querying.
        if (blockInsId == null || blockInsId.trim().length() == 0) {
            return new ArrayList();
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_INS_ID,ACTIVITY_TMPL_ID FROM "
                            + this.getSchema() + "WF_INS_ACTIVITY");
            sql.append(" WHERE BLOCK_INS_ID = ? ");
            // Statuses other than 3 and 6 count as uncompleted here.
            sql.append(" AND STATUS != 3");
            sql.append(" AND STATUS != 6");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, blockInsId);
            rset = stmt.executeQuery();

            List actInses = new ArrayList();
            ActivityInstanceVO activityIns = null;
            // Only aiid and atid are set on each value object.
            while (rset.next()) {
                activityIns = new ActivityInstanceVO();
                String aiid = rset.getString(1);
                String atid = rset.getString(2);

                activityIns.setAiid(aiid);
                activityIns.setAtid(atid);
                actInses.add(activityIns);
            }
            return actInses;
        } catch (SQLException e) {
            log.fatal(
                    "Unable to get un completed activity instance ids of block activity instances #"
                            + blockInsId, e);
            throw new MFFoundationException(
                    "Unable to get un completed activity instance ids of block activity instances #"
                            + blockInsId);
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
     * 暂停一个活动实例及其状态不为3的任务。
     * 
     * @param aiid
     *            活动实例ID
     * @param operateDate
     * @param conn
     * @throws MFFoundationException
     */
    public void suspendActivityInstance(String aiid, Timestamp operateDate,
            Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("suspend activity instances for #" + aiid);
        }

        PreparedStatement stmt1 = null;
        PreparedStatement stmt3 = null;

        try {
            // update the activity instance status to suspended;
            StringBuffer sql1 = new StringBuffer();
            StringBuffer sql3 = new StringBuffer();

            // In a single UPDATE, the right-hand sides see the row's values from before the
            // change, so PENDING_STATUS receives the old STATUS while STATUS becomes 5. For
            // example, status 2 becomes STATUS 5 with PENDING_STATUS 2.
            sql1.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY"
                    + " SET PENDING_STATUS = STATUS,"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 5);
            // The row is changed whatever its current status. resumeActivityInstance later
            // restores STATUS from the PENDING_STATUS saved here.
            sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setString(2, aiid);
            stmt1.executeUpdate();

            // Tasks are handled the same way: the old status is saved in PENDING_STATUS and STATUS
            // becomes 5.
            sql3.append("UPDATE " + this.getSchema()
                    + "WF_INS_TASK" + " SET PENDING_STATUS = STATUS,"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 5);
            // Tasks in status 3 keep their status and PENDING_STATUS. All other tasks of the
            // instance are suspended.
            sql3.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <> 3");
            stmt3 = conn.prepareStatement(sql3.toString());
            stmt3.setTimestamp(1, operateDate);
            stmt3.setString(2, aiid);
            stmt3.executeUpdate();

        } catch (SQLException e) {
            log
                    .fatal("Unable to suspend activity instance for #" + aiid,
                            e);
            throw new MFFoundationException(
                    "Unable to suspend activity instance for #" + aiid, e);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt3 != null) {
                    stmt3.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * 终止一个活动实例及其状态不为3的任务。
     * 
     * @param aiid
     *            活动实例ID
     * @param operateDate
     * @param conn
     * @throws MFFoundationException
     */
    public void terminateActivityInstance(String aiid, Timestamp operateDate,
            Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("terminate activity instances for #" + aiid);
        }

        PreparedStatement stmt1 = null;
        PreparedStatement stmt3 = null;

        try {
            // update the activity instance status to terminated;
            StringBuffer sql1 = new StringBuffer();
            StringBuffer sql3 = new StringBuffer();

            // Sets STATUS 4 without saving the old value in PENDING_STATUS.
            // resumeActivityInstance, which matches only status 5, therefore does not apply to the
            // row afterwards.
            sql1.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY" + " SET"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 4);
            sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setString(2, aiid);
            stmt1.executeUpdate();

            // Tasks in status 3 are kept. All other tasks of the instance move to status 4, with
            // LAST_MODIFIED_DATE set to operateDate.
            sql3.append("UPDATE " + this.getSchema()
                    + "WF_INS_TASK" + " SET"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 4);
            sql3.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <> 3");
            stmt3 = conn.prepareStatement(sql3.toString());
            stmt3.setTimestamp(1, operateDate);
            stmt3.setString(2, aiid);
            stmt3.executeUpdate();

        } catch (SQLException e) {
            log
                    .fatal("Unable to suspend activity instance for #" + aiid,
                            e);
            throw new MFFoundationException(
                    "Unable to suspend activity instance for #" + aiid, e);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt3 != null) {
                    stmt3.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * 激活一个被暂停的活动实例。（要限定当前活动实例的状态为被暂停的。），
     * 
     * @param aiid
     *            活动实例ID
     * @param operateDate
     * @param conn
     * @throws MFFoundationException
     */
    public void resumeActivityInstance(String aiid, Timestamp operateDate,
            Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("resume activity instance of #" + aiid);
        }

        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        try {
            // update the activity instance status to non-suspended;
            StringBuffer sql1 = new StringBuffer();
            StringBuffer sql2 = new StringBuffer();

            // Only rows in status 5 change. STATUS takes back PENDING_STATUS, which is reset to 0,
            // and ACTIVATED_DATE and LAST_MODIFIED_DATE take operateDate. For example, STATUS 5
            // with PENDING_STATUS 2 becomes STATUS 2 with PENDING_STATUS 0.
            sql1.append("UPDATE "
                    + this.getSchema()
                    + "WF_INS_ACTIVITY"
                    + " SET STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,ACTIVATED_DATE=?, LAST_MODIFIED_DATE = ? ");
            // Because of the STATUS = 5 guard, a second resume changes nothing, since the row has
            // already left status 5.
            sql1.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = 5");

            sql2.append(" UPDATE "
                    + this.getSchema()
                    + "WF_INS_TASK"
                    + " SET STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,LAST_MODIFIED_DATE = ? ");
            // Tasks are restored the same way but keep their ACTIVATED_DATE. Tasks not in status
            // 5, such as those skipped by suspendActivityInstance for being in status 3, are
            // untouched.
            sql2.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = 5");

            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setTimestamp(2, operateDate);
            stmt1.setString(3, aiid);
            stmt1.executeUpdate();

            // The task update runs even if the activity row was not in status 5. It only affects
            // tasks that are themselves in status 5.
            stmt2 = conn.prepareStatement(sql2.toString());
            stmt2.setTimestamp(1, operateDate);
            stmt2.setString(2, aiid);
            stmt2.executeUpdate();

        } catch (SQLException e) {
            log
                    .fatal("Unable to resume activity instance for #" + aiid,
                            e);
            throw new MFFoundationException(
                    "Unable to resume activity instance of #" + aiid, e);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 获取某个用户以及他所在单位角色列表上的权限过滤表达式。
     * 
     * @param userId
     * @param depIds
     * @param roleIds
     * @param positions
     * @return
     * @throws MFFoundationException
     */
    public String generateCriteria(String userId, List depIds, List roleIds,
            List positions) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("generate criteria for check ACE ");
        }

        // Returns the filter text from CommonUtil.generateCriteria2 unchanged. Callers put it
        // after "where" inside the administrator subquery and bind its values with
        // setUserParameters.
        String sql = CommonUtil.generateCriteria2(userId, depIds, roleIds,
                positions);
        return sql.toString();
    }

    /**
     * 
     * @param user
     * @param stmt
     * @param i
     * @return return the next i
     * @throws SQLException
     */
    protected int setUserParameters(MFUser user, PreparedStatement stmt, int i)
            throws SQLException {
        // Callers pass the index of the last parameter already bound and use the returned value
        // the same way, pre-incrementing it before their next bind.
        i = CommonUtil.setUserParameters(user, stmt, i);
        return i;
    }

    /**
     * 获取流程实例中，指定并行ID和活动模板ID的所有活动实例ID。
     * 
     * @param piid
     * @param parallelId
     * @param atid
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public Set getJoinActInsIdsByPIIDAndATID(String piid,String parallelId,
            String atid, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log
                    .debug("get the available activity instance of #" + piid
                            + ", atid is:" + atid);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ACTIVITY_INS_ID FROM " + this.getSchema()
                    + "WF_INS_ACTIVITY ");
            // Returns every instance in piid with the given PARALLEL_ID and template, in any
            // status, as a set of ids.
            sql.append(" WHERE PROCESS_INS_ID = ? AND PARALLEL_ID = ? AND ACTIVITY_TMPL_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // piid and atid are trimmed and so must be non-null. parallelId is bound as given, so
            // a null parallelId matches no row, because PARALLEL_ID = NULL is never true in SQL.
            stmt.setString(1, piid.trim());
            stmt.setString(2, parallelId);
            stmt.setString(3, atid.trim());

            rset = stmt.executeQuery();
            // A HashSet drops duplicate ids and keeps no order. An empty set means no instance
            // matched.
            Set actInsIds = new HashSet();

            while (rset.next()) {
                String actInsId = rset.getString(1);
                actInsIds.add(actInsId);
            }
            return actInsIds;
        } catch (SQLException e) {
            log.fatal(
                    "Unable to get the available activity instance of #"
                            + piid + ", adid is:" + atid, e);
            e.printStackTrace();
            throw new MFFoundationException(
                    "Unable to get the available activity instance of #"
                            + piid + ", adid is:" + atid);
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

}
