package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queries and status updates on activity instance rows in WF_INS_ACTIVITY and their tasks in
 * WF_INS_TASK. Every method works on the caller's connection and closes only its own statements
 * and result sets. It never commits, rolls back or closes the connection, so multi-statement
 * methods are atomic only inside the caller's transaction.
 */
public class AbstractActivityStore {

    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * SQL text goes to its own log, so statements can be traced without turning on the general
     * debug output.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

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
        // The walk starts from the one given id. The start itself is never added to the result
        // unless some row names it as a follower.
        List actInseIds = new ArrayList();
        List blockInsIds = new ArrayList();
        actInseIds.add(aiid);
        List allFollowAIIDs = new ArrayList();
        log.debug("getFollowingInsIdesOfActIns of actInseIds:" + actInseIds);
        // This first call may already fill blockInsIds; those blocks are handled in the first loop
        // round.
        List followAIIDs = getFollowingInsIdesOfActIns(actInseIds, blockInsIds,
                false, conn);
        allFollowAIIDs.addAll(followAIIDs);

        // 查询跟随者，以及跟随者的分支块结束节点的的跟随者。

        while (followAIIDs != null && followAIIDs.size() > 0) {
            log.debug("getFollowingInsIdesOfActIns of followAIIDs:"
                    + followAIIDs);
            // Each round moves one step further along FROM_ACT_INS_ID links. The walk ends when a
            // round finds no followers. Each round's ids are added to allFollowAIIDs, so an id can
            // appear more than once there.
            followAIIDs = getFollowingInsIdesOfActIns(followAIIDs, blockInsIds,
                    false, conn);
            if (followAIIDs != null && followAIIDs.size() > 0) {
                allFollowAIIDs.addAll(followAIIDs);
            }
            if (blockInsIds != null && blockInsIds.size() > 0) {
                log.debug("getFollowingInsIdesOfActIns of blockInsIds:"
                        + blockInsIds);
                // A throwaway list: blocks met while collecting a block's followers are not walked
                // further here.
                List blockInsIds2 = new ArrayList();
                // Followers of a finished block become the next round's frontier. For example, if
                // activity C is the end activity of block K, the rows whose FROM_ACT_INS_ID is K
                // are fetched here.
                followAIIDs = getFollowingInsIdesOfActIns(blockInsIds,
                        blockInsIds2, true, conn);
                if (followAIIDs != null && followAIIDs.size() > 0) {
                    allFollowAIIDs.addAll(followAIIDs);
                }
            }
            if (blockInsIds != null) {
                // Cleared after each round so the next round collects only the blocks it meets
                // itself.
                blockInsIds.clear();
            }
        }

        // Ids repeated in allFollowAIIDs still give one row each, because the lookup matches rows
        // by OR on ACTIVITY_INS_ID.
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
        List followAIIDList = new ArrayList();
        // An empty id list would leave a bare WHERE and invalid SQL, so it returns an empty list
        // without querying.
        if (actInseIds == null || actInseIds.size() == 0) {
            return followAIIDList;
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql
                    .append("SELECT ACTIVITY_INS_ID,BLOCK_INS_ID,FROM_ACT_INS_ID,ACTIVITY_TYPE,IS_END_ACTIVITY ");
            // The schema prefix is joined directly to the table name, so it must carry its own
            // separator.
            sql.append(" FROM " + this.getSchema()
                    + "WF_INS_ACTIVITY WHERE  ");

            StringBuffer whereStr = new StringBuffer();
            for (Iterator iter = actInseIds.iterator(); iter.hasNext();) {
                // This first pass only counts the ids, writing one placeholder per id. The second
                // loop binds them in the same order, starting at index 1.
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
                    // The contains check keeps a block from being queued twice while the same list
                    // is being filled.
                    if (!blockInsIds.contains(blockInsId)) {
                        if (activityType == 1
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
            // The SQLException is logged with its stack trace, but the cause is not attached to
            // the thrown exception.
            throw new MFFoundationException(
                    "Unable to get following instance ides of activity instances #"
                            + actInseIds);
        } finally {
            // A close failure is printed and swallowed, so it never replaces the result or the
            // exception already under way.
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
            // The parentheses keep the OR group whole ahead of ORDER BY.
            sql.append(" ) ORDER BY RECEIVED_DATE DESC ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;
            // Placeholders are bound in the list's iteration order, matching the order they were
            // written.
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
            sql.append(" WHERE ACTIVITY_INS_ID = ? ");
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

            // SQL evaluates every SET expression against the row's values before the update, so
            // PENDING_STATUS receives the old STATUS. resumeActivityInstance relies on this to
            // restore the status.
            sql1.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY"
                    + " SET PENDING_STATUS = STATUS,"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 5);
            sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setString(2, aiid);
            stmt1.executeUpdate();

            sql3.append("UPDATE " + this.getSchema()
                    + "WF_INS_TASK" + " SET PENDING_STATUS = STATUS,"
                    + " LAST_MODIFIED_DATE = ?, STATUS = "
                    + 5);
            // Tasks with STATUS 3 are excluded, so their status and PENDING_STATUS stay as they
            // are.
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

            sql1.append("UPDATE "
                    + this.getSchema()
                    + "WF_INS_ACTIVITY"
                    + " SET STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,ACTIVATED_DATE=?, LAST_MODIFIED_DATE = ? ");
            sql1.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = 5");

            sql2.append(" UPDATE "
                    + this.getSchema()
                    + "WF_INS_TASK"
                    + " SET STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,LAST_MODIFIED_DATE = ? ");
            sql2.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS = 5");

            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            // The same operateDate fills both ACTIVATED_DATE and LAST_MODIFIED_DATE.
            stmt1.setTimestamp(1, operateDate);
            stmt1.setTimestamp(2, operateDate);
            stmt1.setString(3, aiid);
            stmt1.executeUpdate();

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

        // Builds the filter text through CommonUtil; this method adds nothing to it.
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
        // Callers must bind their next parameter at the returned index, not at i + 1, because the
        // helper may bind any number of values.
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
            sql.append(" WHERE PROCESS_INS_ID = ? AND PARALLEL_ID = ? AND ACTIVITY_TMPL_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // piid and atid are trimmed before binding, but parallelId is bound as given, so
            // padding in it must match the stored value exactly.
            stmt.setString(1, piid.trim());
            // A null parallelId can match no row, because SQL equality with NULL is never true.
            stmt.setString(2, parallelId);
            stmt.setString(3, atid.trim());

            rset = stmt.executeQuery();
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
