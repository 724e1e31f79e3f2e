package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.util.CommonUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTaskStore {
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * 删除活动实例下除已完成状态以外的关联工作项
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteUnCompletedTasks(String aiid,
                                      Connection conn) throws
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete other relevant tasks of activity instance #" +
                      aiid);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(this.getSchema()).append("WF_INS_TASK ");
            sql.append("  where status <> ?  AND ");
            sql.append(" ACTIVITY_INS_ID = ? ");
            sql.append(" AND ASSIGN_TYPE <> 4");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1, 3);
            stmt.setString(2, aiid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for aiid#" + aiid, e);
            throw new MFFoundationException(
                    "Unable to release task for aiid#" +
                    aiid);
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
     * delete the task record with the given id
     * @param taskId
     * @param user
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void deleteTask(String taskId, MFUser user,
                           Connection conn) throws TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("release task #" + taskId);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(this.getSchema()).append("WF_INS_TASK ");
            sql.append("  where TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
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
     * set the given status on completed tasks;
     * if  the parameters of isKeepReleWIs is true ,use the aiid to locate the   tasks;
     * else use the work item id
     * @param aiid
     * @param taskId
     * @param status
     * @param completeDate
     * @param isKeepReleWIs
     * @param duration
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void completeTask(String aiid, String taskId, int status,
                             Timestamp completeDate, boolean isKeepReleWIs,double duration,
                             Connection conn) throws TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("complete task #aiid" + aiid);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("LAST_MODIFIED_DATE = ?,COMPLETE_TYPE=?,WORK_DURATION=?, STATUS = " + status);
            if (isKeepReleWIs) {
                sql.append(" WHERE ACTIVITY_INS_ID = ? ");
                sql.append(" AND ASSIGN_TYPE <> 4");
            } else {
                sql.append(" WHERE TASK_IID = ? ");
            }
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, 1);
            stmt.setDouble(3, duration);
            if (isKeepReleWIs) {
                stmt.setString(4, aiid);
            } else {
                stmt.setString(4, taskId);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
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
     * set the activity task's status to ready
     * @param aiid
     * @param taskId
     * @param releaseDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void releaseTask(String aiid, String taskId,
                            Timestamp releaseDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("release task #" + taskId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("LAST_MODIFIED_DATE = ?,OWNER=?,STATUS = 1 WHERE TASK_IID = ? AND STATUS = 2");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, releaseDate);
            stmt.setString(2, null);
            stmt.setString(3, taskId);
            int releaseNum = stmt.executeUpdate();
            if (releaseNum <= 0) {
                throw new TaskNotExist(
                        "Unable to release the task, the checked out item is not exist");
            }

        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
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
     * 将当前活动实例所对应的已签出待办全部释放
     * @param aiid
     * @param user
     * @param releaseDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void releaseTasksOfActIns(String aiid, MFUser user,
                            Timestamp releaseDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("release tasks of actins #" + aiid);
        }
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql1 = new StringBuffer();
            sql1.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql1.append(" LAST_MODIFIED_DATE = ?,OWNER=?,STATUS=1");
            sql1.append(" WHERE STATUS  = 2");
            sql1.append(" AND ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, releaseDate);
            stmt1.setString(2,  null);
            stmt1.setString(3, aiid);
            stmt1.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the tasks of actins for #" + aiid, e);
            throw new MFFoundationException(
                    "Unable to release the tasks of actins for #" +
                    aiid);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * set the activity task's status to checked out ,and the checked out user id should be setted.
     * @param taskId
     * @param aiid
     * @param user
     * @param checkOutDate
     * @param isLockedOthers:if true, check out all ready tasks of the activity instance instead of the single task.
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void checkOutTask(String taskId, String aiid, MFUser user,
                             Timestamp checkOutDate, boolean isLockedOthers,
                             Connection conn) throws TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("checkout task #" + taskId + ",user id is:" +
                      user.getUserId());
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            if (isLockedOthers) {

                StringBuffer sql1 = new StringBuffer();
                sql1.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
                sql1.append(" LAST_MODIFIED_DATE = ?,STARTED_DATE=?,OWNER=?,STATUS=2 WHERE ACTIVITY_INS_ID = ? ");
                sql1.append(" AND STATUS = 1");
                sql1.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
                stmt1 = conn.prepareStatement(sql1.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql1.toString());
                }
                stmt1.setTimestamp(1, checkOutDate);
                stmt1.setTimestamp(2, checkOutDate);
                stmt1.setString(3, user.getUserId());
                stmt1.setString(4, aiid);
                stmt1.executeUpdate();
            } else {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
                sql.append("LAST_MODIFIED_DATE = ?,OWNER=?, STATUS = 2 WHERE TASK_IID = ? AND STATUS = 1");
                sql.append("  AND USER_ID = ? ");
                stmt = conn.prepareStatement(sql.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql.toString());
                }
                stmt.setTimestamp(1, checkOutDate);
                stmt.setString(2, user.getUserId());
                stmt.setString(3, taskId);
                stmt.setString(4, user.getUserId());
                int checkedoutNum = stmt.executeUpdate();
                log.debug("the check out work item number is:" + checkedoutNum);
                if (checkedoutNum <= 0) {
                    throw new TaskNotExist(
                            "Unable to checkout the task #" + taskId +
                            ", the ready item is not exist or user no permission");
                }
            }
        } catch (SQLException e) {
            log.fatal("Unable to check out the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to check out task for #" +
                    taskId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 查询历史信息
     * @param user
     * @param filter
     * @param sortFilter
     * @param sessionId
     * @param isAuthed
     * @param conn
     * @return the list of history tasks
     * @throws MFFoundationException
     */
    public List queryTaskHistorys(MFUser user, String filter, String sortFilter,
                          String sessionId, boolean isAuthed, 
                          Connection conn) throws
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug(
                    ",query a task historys of userId#" + user.getUserId() +
                    ",filter#" + filter +
                    ", sortFilter is:" + sortFilter);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append(
                    "ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append(
                    "PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append(
                    "SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
            sql.append(
                    ",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            sql.append(" FROM  ").append(this.getSchema()).append("WF_HIS_TASK ");

            if (isAuthed ||
                !CommonUtil.isNullOrEmpty(filter) ||
                MAppProperties.getInstance().isTenantEnable() ||
                MAppProperties.getInstance().isGroupEnable()) {
                sql.append(" WHERE ");
            }

            if (isAuthed) {
                String securityStr = this.generateCriteria(user.getUserId(),
                        user.getTotalDepIds(),
                        user.getRoleIds(),
                        user.getPositions());
                sql.append(securityStr);
            }

            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0){
                if(isAuthed) {
                    whereFilter.append(" AND ( ");
                    whereFilter.append(filter);
                    whereFilter.append(" ) ");
                }else{
                    whereFilter.append(" ( ");
                    whereFilter.append(filter);
                    whereFilter.append(" ) ");
                }
            }
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" TENANT_ID = '").append(MAppContext.
                        getTenantId()).append("' ");
            }
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" ORG_ID = '").append(MAppContext.
                        getOrgId()).append("' ");
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());

            }
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;

            if (isAuthed) {
                i = this.setUserParameters(user, stmt, i);
            }

            rset = stmt.executeQuery();
            List taskList = new ArrayList();
            TaskVO task = null;
            // map each history row to a task
            while (rset.next()) {
                task = new TaskVO();
                this.getTaskVOFromResultSet(rset, task);

                taskList.add(task);
            }
            return taskList;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal(
                    "Unable to query task historys of" + "filter#" + filter, e);
            throw new MFFoundationException(
                    "Unable to query task historys of" + "filter#" + filter);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * 将动态分派任务分派并锁定
     * @param taskId
     * @param userId
     * @param targetId
     * @param checkOutDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void transferDynamicTask(String taskId, String userId,String targetId,
                             Timestamp checkOutDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("transfer a  task #" + taskId + ", from user id is:" +
                      userId+" to user#"+targetId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("LAST_MODIFIED_DATE = ?,OWNER=?, FROM_USER_ID=?, STATUS = 2 WHERE TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, checkOutDate);
            stmt.setString(2, targetId);
            stmt.setString(3, userId);
            stmt.setString(4, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal(
                    "Unable to transfer a  task #" + taskId +
                    ", from user id is:" +
                    userId+" to user#"+targetId, e);
            throw new MFFoundationException(
                    "Unable to transfer a  task #" + taskId +
                    ", from user id is:" +
                    userId+" to user#"+targetId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * transfer all the tasks and administrator entries of one user to another
     * @param fromUserId
     * @param toUserId
     * @param conn
     * @throws MFFoundationException
     */
    public void transferAllTasks(String fromUserId, String toUserId,
                                      Connection conn) throws
            MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("transfer all the tasks from one user#" + fromUserId +
                      " to another#" +
                      toUserId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("OWNER = ? WHERE OWNER = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ADMINISTRATOR SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_TASK SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_TASK SET ");
            sql.append("OWNER = ? WHERE OWNER = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_ADMINISTRATOR SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.fatal(
                    "Unable to transfer all the tasks from one user#" + fromUserId +
                    " to another#" +
                    toUserId, e);
            throw new MFFoundationException(
                    "Unable to transfer all the tasks from one user#" + fromUserId +
                    " to another#" +
                    toUserId);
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

}
