package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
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

/**
 * JDBC-based operations that create, complete, terminate, restart and look up
 * activity instances in the workflow tables.
 */
public class AbstractActivityStore {

    private static final Log log = LogFactory.getLog("MatrixLogic");

    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * <!-- getSchema -->
     * returns the configured schema followed by a dot, or an empty string
     *
     * @return String
     */
    protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();
        // A null or blank schema yields "", so table names stay unqualified. "WF" becomes "WF.",
        // which gives "WF.WF_INS_ACTIVITY".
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
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder(
                    "create new activity #").append(
                    activityIns.getActivityName()).append(
                    ", status is: ").append(activityIns.getStatus()).toString());
        }
        PreparedStatement stmt = null;
        try {
            // The id is taken from the sequence before the insert, so it can be bound as a
            // parameter and returned on the VO.
            String newAIID = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_ACTIVITY",conn);
            StringBuffer sql = new StringBuffer();
            // Every table name is prefixed through getSchema(), so the same SQL works with or
            // without a configured schema.
            sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_INS_ACTIVITY(").append("").toString());
            sql.append("ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
            sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
            sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
            sql.append("ACTIVATED_DATE,STATUS,PENDING_STATUS,SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,");
            sql.append("IS_PARALLEL_ITEM,PARALLEL_ID,IS_END_ACTIVITY,START_MODE, FINISH_MODE, ");
            sql.append("ACTIVITY_INS_ID,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,FROM_TRANSITION_DID,FROM_ACT_INS_ID,WORK_DURATION,IS_PARALLEL_JOINED,IS_GOBACK,");
            sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,ERROR_REASON,TENANT_ID,ORG_ID)");
            sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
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
            stmt.setInt(++i, activityIns.getInsideType());
            stmt.setInt(++i, activityIns.getActivityType().getValue());
            stmt.setInt(++i, activityIns.getPriority());
            stmt.setString(++i, activityIns.getStarterId());
            stmt.setString(++i, activityIns.getExecutorId());
            stmt.setTimestamp(++i, activityIns.getStartedDate());
            stmt.setTimestamp(++i, activityIns.getActivedDate());
            stmt.setInt(++i, activityIns.getStatus().getValue());
            stmt.setInt(++i, activityIns.getPendingStatus());
            stmt.setString(++i, activityIns.getSubflowIID());
            stmt.setString(++i, activityIns.getSubflowTID());
            stmt.setInt(++i, (activityIns.isParallelItem() ? 1 : 0));
            stmt.setString(++i, activityIns.getParallelID());
            stmt.setInt(++i, activityIns.IsEndActivity());
            stmt.setInt(++i, activityIns.getStartMode().getValue());
            stmt.setInt(++i, activityIns.getFinishMode().getValue());
            // The new id fills ACTIVITY_INS_ID, which sits after FINISH_MODE in the column list
            // rather than first. The setters must follow the column list exactly, 46 values in
            // all.
            stmt.setString(++i, newAIID);
            stmt.setTimestamp(++i, activityIns.getExpiredDate());
            stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
            stmt.setString(++i, activityIns.getFromTransitionDid());
            stmt.setString(++i, activityIns.getFromActInsId());
            // WORK_DURATION starts at 0 rather than NULL, so the WORK_DURATION + ? increment in
            // updateActivityInsWorkingTime adds to a number. In SQL, NULL plus a value stays NULL.
            stmt.setInt(++i, 0);
            stmt.setInt(++i, (activityIns.isJoinItem() ? 1 : 0));
            stmt.setInt(++i, (activityIns.isGoBack() ? 1 : 0));
            // exAttributes must be non-null, as must the activity type, status, start mode and
            // finish mode. A null there raises NullPointerException, which the generic catch turns
            // into MFFoundationException. A null single attribute is stored as an empty string.
            ExAttributes exAttributes = activityIns.getExAttributes();
            stmt.setString(++i, (exAttributes.getExAttributeA() == null) ? "" : exAttributes.getExAttributeA());
            stmt.setString(++i, (exAttributes.getExAttributeB() == null) ? "" : exAttributes.getExAttributeB());
            stmt.setString(++i, (exAttributes.getExAttributeC() == null) ? "" : exAttributes.getExAttributeC());
            stmt.setString(++i, (exAttributes.getExAttributeD() == null) ? "" : exAttributes.getExAttributeD());
            stmt.setString(++i, (exAttributes.getExAttributeE() == null) ? "" : exAttributes.getExAttributeE());
            stmt.setString(++i, (exAttributes.getExAttributeF() == null) ? "" : exAttributes.getExAttributeF());
            stmt.setString(++i, (exAttributes.getExAttributeG() == null) ? "" : exAttributes.getExAttributeG());
            stmt.setString(++i, (exAttributes.getExAttributeH() == null) ? "" : exAttributes.getExAttributeH());
            stmt.setString(++i, activityIns.getErrorReason());
            stmt.setString(++i, MAppContext.getTenantId());
            stmt.setString(++i, MAppContext.getOrgId());
            stmt.executeUpdate();
            // The id is stored on the VO only after the insert succeeds, so a failed insert leaves
            // the caller's aiid unchanged. The sequence number drawn above is then not used.
            activityIns.setAiid(newAIID);
            return activityIns;
        } catch (SQLException e) {
            // The stack trace is printed only at debug level. The thrown MFFoundationException
            // carries the message but not the cause, so the cause is kept only in the fatal log
            // entry.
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
            // Close failures are only printed, so they never hide the result or the exception from
            // the try block.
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
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        // The connection is neither committed nor closed in this class. The caller owns the
        // transaction, so the activity update and the task change take effect together only under
        // the caller's commit.
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET ").append(
                    "COMPLETED_DATE = ?, STATUS = ?, EXECUTOR=?, LAST_MODIFIED_DATE = ?, WORK_DURATION = ? ").toString());
            // The STATUS <> ? guard makes a repeated completion with the same status a no-op, so
            // the dates and executor already stored are kept.
            sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <> ?");
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            // completeDate fills both COMPLETED_DATE and LAST_MODIFIED_DATE, and the executor is
            // replaced by userId.
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, completeStatus);
            stmt.setString(3, userId);
            stmt.setTimestamp(4, completeDate);
            stmt.setDouble(5, workingTime);
            stmt.setString(6, aiid);
            stmt.setInt(7, completeStatus);
            stmt.executeUpdate();
            // In both branches, tasks in status 3 and tasks with ASSIGN_TYPE 4 are left untouched.
            // The flag only decides whether the remaining tasks are deleted or moved to status 3
            // with COMPLETE_TYPE 1.
            if (isDeletedWIs) {
                StringBuffer sql2 = new StringBuffer();
                sql2.append(new StringBuilder(
                        "DELETE FROM ").append(getSchema()).append("WF_INS_TASK ").toString());
                sql2.append(" " + " where STATUS <> 3  AND ");
                sql2.append(" ACTIVITY_INS_ID = ? ");
                sql2.append(" AND ASSIGN_TYPE <> 4");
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
                sql2.append("LAST_MODIFIED_DATE = ?,COMPLETE_TYPE=?, STATUS = 3");
                sql2.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <>3");
                sql2.append(" AND ASSIGN_TYPE <> 4");
                stmt1 = conn.prepareStatement(sql2.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql2.toString());
                }
                stmt1.setTimestamp(1, completeDate);
                stmt1.setInt(2, 1);
                stmt1.setString(3, aiid);
                stmt1.executeUpdate();

            }

        } catch (SQLException e) {
            log.fatal(
                    new StringBuilder(
                            "Unable to complete activity instance for #").append(
                            aiid).toString(), e);
            throw new MFFoundationException(new StringBuilder(
                    "Unable to complete activity instance for #").append(aiid).toString());
        } finally {
            // Both statements are closed in one try, so if closing stmt fails, stmt1 is not closed
            // here.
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
            // The value is added to the stored duration, not written over it, so callers pass only
            // the newly elapsed time. An aiid that matches no row changes nothing and raises no
            // error.
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET WORK_DURATION = WORK_DURATION + ? ").toString());
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");

            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }

            stmt = conn.prepareStatement(sql.toString());
            stmt.setLong(1, workingTime);
            stmt.setString(2, aiid);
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
        // The whole id set is written into the log message through the set's toString.
        if (log.isDebugEnabled()) {
            log.debug(
                    new StringBuilder("complete activity instance#").append(
                            aiides).toString());
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_ACTIVITY SET ").append(
                    "COMPLETED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, WORK_DURATION = ?  WHERE ").toString());
            StringBuffer wherePart = new StringBuffer();
            // aiides must not be empty: with no ids the WHERE clause stays empty, so the statement
            // fails to prepare and MFFoundationException is thrown. One placeholder is made per
            // id, so the count always matches the bindings that follow. With three ids this gives
            // "ACTIVITY_INS_ID = ? OR ACTIVITY_INS_ID = ? OR ACTIVITY_INS_ID = ?".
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
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, 4);
            stmt.setTimestamp(3, completeDate);
            stmt.setLong(4, workingTime);
            // The first four placeholders are fixed, so the ids bind from index 5 onward. With
            // three ids they go to 5, 6 and 7, in the set's iteration order. That order does not
            // matter, because every placeholder tests the same column.
            int j = 4;
            Iterator iter = aiides.iterator();
            while (iter.hasNext()) {
                String aiid = (String) iter.next();
                stmt.setString(++j, aiid);
            }
            stmt.executeUpdate();
            StringBuffer sql1 = new StringBuffer();
            // Only tasks not already in status 3 are changed. The id list below is wrapped in
            // parentheses so that the ORs stay inside this AND. The activity update above needs no
            // parentheses, because it has no other condition.
            sql1.append(new StringBuilder(
                    "UPDATE ").append(getSchema()).append("WF_INS_TASK ").append(
                    "SET ").append("STATUS = ").append(4).append(" WHERE STATUS <> ").append(
                    3).append(" AND ").append(
                    "(").toString());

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
            // Task ids start at index 1 because this statement has no leading parameters.
            int k = 0;
            Iterator iter1 = aiides.iterator();
            while (iter1.hasNext()) {
                String aiid = (String) iter1.next();
                stmt1.setString(++k, aiid);
            }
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
            sql.append(" ACTIVATED_DATE = ?, EXECUTED_DATE = ?,");
            sql.append(" STATUS =1, LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // A restart clears COMPLETED_DATE and sets the activation, execution and modification
            // dates to restartDate.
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
            // Every task of the activity goes back to status 1 with no owner, whatever its current
            // status or assign type. Unlike completion, no task is excluded here.
            sql1.append(" LAST_MODIFIED_DATE = ? , OWNER= ?, STATUS=1");
            sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, restartDate);
            stmt1.setString(2, null);
            stmt1.setString(3, aiid);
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
            // piid is bound twice: once for the outer filter and once to look up the process
            // template in the inner subquery. The "=" requires the template subquery to yield at
            // most one row, otherwise the database raises an error that surfaces as
            // MFFoundationException.
            sql.append(" WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ");
            sql.append(new StringBuilder(
                    "( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=").toString());
            sql.append(new StringBuilder(
                    "( SELECT PROCESS_TMPL_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE PROCESS_INS_ID = ?) AND ACTIVITY_DID=?) ").toString());
            sql.append(" AND STATUS =1");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, piid);
            stmt.setString(2, piid);
            stmt.setString(3, adid);
            rset = stmt.executeQuery();
            String actInsId = null;
            // No ORDER BY is used. If several ready rows match, the last one read is returned, and
            // if none match the result is null.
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

}
