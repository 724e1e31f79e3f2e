package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.CompleteType;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.util.CommonUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC helpers for the WF_INS_TASK table. Connections belong to the caller and are never committed
 * or closed here; only the statements and result sets opened here are closed. getSchema() is
 * joined straight to the table name with no separator, so it must supply any separator itself.
 * Errors from closing are printed, not thrown, so they never replace a return value or an earlier
 * exception.
 */
public class AbstractTaskStore {
    /**
     * SQL text goes to its own log, so statements can be traced apart from engine messages.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    
    /**
     * delete uncompleted tasks of a process instance
     * @param piid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteUnCompletedTasksOfProcIns(String piid,Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("delete  delete uncompleted tasks of process instance #" + piid);

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM " + getSchema() + "WF_INS_TASK ");
            sql.append("  where status <> ?  AND ");
            sql.append(" PROCESS_INS_ID = ? "); 
            sql.append(" AND ASSIGN_TYPE "); 

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
           
            // Tasks with status 3 are kept, and all other tasks of the process instance are
            // candidates for deletion.
            stmt.setInt(1, 3);
            stmt.setString(2,piid);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to  delete uncompleted tasks for piid#" + piid, e);
            throw new MFFoundationException("Unable to delete uncompleted tasks for piid#" + piid);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
 
    /**
     * transfer the task
     * @param taskId
     * @param transferDate
     * @param targetUserId
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public boolean transferTask(String taskId, Timestamp transferDate,
            String targetUserId,Connection conn) throws MFFoundationException,TargetUserExistException{
        if (log.isDebugEnabled()) log.debug("transfer task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	StringBuffer sql = new StringBuffer();
        	// Counts tasks that the target user already owns, that do not have status 3, and that
        	// sit in the same activity instance as taskId.
        	sql.append("SELECT COUNT(*) FROM " +getSchema()+ "WF_INS_TASK WHERE STATUS<>? " +
        			"AND OWNER = ? " );

        	sql.append("AND ACTIVITY_INS_ID = " );
        	sql.append(" ( SELECT ACTIVITY_INS_ID FROM  "+ getSchema() + "WF_INS_TASK WHERE TASK_IID = ? )" );

        	stmt = conn.prepareStatement(sql.toString());
        	if (sqlLog.isDebugEnabled())
        		sqlLog.debug(sql.toString());
        	
        	stmt.setInt(1, 3);
        	stmt.setString(2,targetUserId);
        	stmt.setString(3,taskId);
        	
        	rs = stmt.executeQuery();
            // COUNT(*) always yields one row, so next() is not checked.
            rs.next();
            int num = rs.getInt(1);
            int num2 = 0;
            // Only a count of exactly one refuses the transfer and returns false. A count of zero
            // goes on to the update.
            if(num == 1)
            	return false;
           
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, TARGET_USER_ID=?, STATUS=?, COMPLETE_TYPE=?, OWNER=? WHERE  TASK_IID = ?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // The task keeps its row but is handed over. TARGET_USER_ID records the new user,
            // STATUS and COMPLETE_TYPE become 3, and OWNER is cleared to NULL.
            stmt.setTimestamp(1, transferDate);
            // A null targetUserId throws NullPointerException here. That is not an SQLException,
            // so it passes out unwrapped, after the SELECT has already run.
            stmt.setString(2, targetUserId.trim());
            stmt.setInt(3, 3);
            stmt.setInt(4, 3);
            stmt.setString(5, null);
            stmt.setString(6, taskId);

            num2 = stmt.executeUpdate();
            // Zero updated rows means no task has this id. The MFFoundationException thrown here
            // is not caught by the SQLException handler below.
            if(num2 <= 0)
            	throw new MFFoundationException("Unable to transfer the task, the item is not exist");
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * transfer the task from one user to another
     * @param taskId
     * @param transferDate
     * @param fromUserId
     * @param targetUserId
     * @param conn
     * @return
     * @throws MFFoundationException
     * @throws TargetUserExistException
     */
    public boolean transferTask2(String taskId, Timestamp transferDate,String fromUserId,
            String targetUserId,Connection conn) throws MFFoundationException,TargetUserExistException{
        if (log.isDebugEnabled()) log.debug("transfer task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            // Only moves ownership. The previous owner goes to FROM_USER_ID and STATUS is left as
            // it is.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, OWNER=?, FROM_USER_ID=? WHERE  TASK_IID = ?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, transferDate);
            stmt.setString(2, targetUserId.trim());
            stmt.setString(3, fromUserId);
            stmt.setString(4, taskId);

            // The update count is ignored, so a missing task id still returns true.
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * cancel the transfered task
     * @param aiid
     * @param taskId
     * @param userId
     * @param curDate
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public boolean cancelTransferedDynamicTask(String aiid, String taskId,
            String userId,Timestamp curDate,Connection conn) 
    throws MFFoundationException,InvalidStatusException{
        if (log.isDebugEnabled()) log.debug("cancel transfered task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            // Refuses the cancel with InvalidStatusException when the activity instance has no
            // task from userId whose status is not 3.
            sql.append("SELECT COUNT(TASK_IID) FROM " + getSchema() +"WF_INS_TASK ");
            sql.append("WHERE ACTIVITY_INS_ID= ? AND ");
            sql.append("FROM_USER_ID=? AND STATUS<>?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, aiid);
            stmt.setString(2, userId);            
            stmt.setInt(3, 3);

            rs = stmt.executeQuery();
            int number = 0;
            // COUNT gives a single row. If no row came back, number would stay 0 and the method
            // would raise InvalidStatusException.
            while (rs.next()) {
               number = rs.getInt(1);
            }
            
            if(number == 0)
            	throw new InvalidStatusException("the task completed already");
            
            //delete the transfered task
            sql = new StringBuffer();
            // The delete matches only on TASK_IID and does not check that the row belongs to aiid.
            sql.append("DELETE FROM " + getSchema() +"WF_INS_TASK WHERE TASK_IID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, taskId);            

            stmt.executeUpdate();

            //update the original task
           
            sql = new StringBuffer();
            // Every task in aiid that came from userId is handed back: FROM_USER_ID is cleared,
            // STATUS becomes 2 and OWNER becomes userId again.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, FROM_USER_ID=?,STATUS = ?,OWNER=? WHERE ACTIVITY_INS_ID = ? AND FROM_USER_ID=? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, curDate);            
            stmt.setString(2, null);
            stmt.setInt(3, 2);
            stmt.setString(4, userId);
            stmt.setString(5, aiid);
            stmt.setString(6, userId);

            // The three statements run on the caller's connection. They act as one unit only if
            // the caller has turned auto-commit off.
            stmt.executeUpdate();

            return true;
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * cancel the transfered task or  the substituted task
     * @param fromTaskId
     * @param toTaskId
     * @param owner
     * @param status
     * @param curDate
     * @param conn
     * @return
     * @throws MFFoundationException
     * @throws InvalidStatusException
     */
    public boolean cancelToTask(String fromTaskId,String toTaskId,String owner,int status,
            Timestamp curDate,Connection conn) throws MFFoundationException,
            InvalidStatusException{
        if (log.isDebugEnabled()) log.debug("cancel transfered or substituted task #" + fromTaskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            
            sql = new StringBuffer();
            // The to-task is removed first, and then the from-task is restored with the given
            // owner and status and no target user. Both statements ignore their row counts, so
            // unknown ids still return true.
            sql.append("DELETE FROM " + getSchema() +"WF_INS_TASK WHERE TASK_IID= ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, toTaskId);            

            stmt.executeUpdate();

            //update the original task
           
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append(" LAST_MODIFIED_DATE = ?, OWNER=?, TARGET_USER_ID=?,STATUS = ?,COMPLETE_TYPE=? WHERE TASK_IID = ?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, curDate);
            stmt.setString(2, owner);
            stmt.setString(3, null);
            stmt.setInt(4, status);
            stmt.setInt(5, 0);
            stmt.setString(6, fromTaskId);
            stmt.executeUpdate();

            return true;
        } catch (SQLException e) {
            log.fatal("Unable to cancel transfered  or substitutedtask #" + fromTaskId, e);
            throw new MFFoundationException("Unable to cancel transfered  or substituted task #" + fromTaskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * check the user is a performer for a activity or not
     * @param aiid
     * @param userId
     * @return
     * @throws MFFoundationException
     */
    public boolean isAvailablePerformer(String aiid,String userId,Connection conn) throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("check the user is a performer for a activity or not for #" + aiid+" userId:"+userId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT COUNT(*) FROM " + getSchema() + "WF_INS_TASK WHERE USER_ID = ? AND ACTIVITY_INS_ID = ? ";
            
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
           
            stmt.setString(1, userId);  
            stmt.setString(2, aiid);
            rs = stmt.executeQuery();
            rs.next();

            int num = rs.getInt(1);
            // True only when exactly one task row links the user to the activity instance. Zero or
            // several rows give false, and status is not checked.
            if (num != 1)
                return false;

        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + aiid, e);
            throw new MFFoundationException("Unable to release task for #"+ aiid);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    
    /**
     * get a task vo from result set
     * @param rs
     * @param taskVO
     * @throws SQLException
     */
    public int getTaskVOFromResultSet(ResultSet rs, TaskVO taskVO) throws SQLException{
        // Columns are read by position starting at 1, so the caller's SELECT list must have
        // exactly this order. Thirty-nine columns are read, and the return value is 39, the last
        // index used, so a caller can keep reading extra columns from 40 on.
        try {

            int i = 0;

            taskVO.setAiid(rs.getString(++i));
            taskVO.setAtid(rs.getString(++i));
            taskVO.setAdid(rs.getString(++i));
            taskVO.setPtid(rs.getString(++i));
            taskVO.setPdid(rs.getString(++i));
            taskVO.setPiid(rs.getString(++i));
            taskVO.setBiid(rs.getString(++i));
            taskVO.setOwner(rs.getString(++i));
            
            taskVO.setProcessName(rs.getString(++i));
            taskVO.setBlockName(rs.getString(++i));
            taskVO.setReceivedDate(rs.getTimestamp(++i));
            taskVO.setStartedDate(rs.getTimestamp(++i));
            taskVO.setLastModifiedDate(rs.getTimestamp(++i));
            taskVO.setSuspendedDate(rs.getTimestamp(++i));
            taskVO.setExpiredDate(rs.getTimestamp(++i));
            taskVO.setContainerExpiredDate(rs.getTimestamp(++i));
            taskVO.setStarterId(rs.getString(++i));
            taskVO.setActivityName(rs.getString(++i));

            // JDBC getInt returns 0 for SQL NULL, and getBoolean returns false, so NULL priority,
            // status or go-back flag read as 0 or false.
            taskVO.setPriority(rs.getInt(++i));
            taskVO.setDesc(rs.getString(++i));
            taskVO.setStatus(rs.getInt(++i));
            taskVO.setTaskId(rs.getString(++i));
            taskVO.setAssignType(AssignType.valueToType(rs.getInt(++i)));
            taskVO.setFromUserId(rs.getString(++i));
            taskVO.setTargetUserId(rs.getString(++i));
            taskVO.setGoBackFlag(rs.getBoolean(++i));
            
            ExAttributesVO exAttributes = new ExAttributesVO();
            exAttributes.setExAttributeA(rs.getString(++i));
            exAttributes.setExAttributeB(rs.getString(++i));
            exAttributes.setExAttributeC(rs.getString(++i));
            exAttributes.setExAttributeD(rs.getString(++i));
            exAttributes.setExAttributeE(rs.getString(++i));
            exAttributes.setExAttributeF(rs.getString(++i));
            exAttributes.setExAttributeG(rs.getString(++i));
            exAttributes.setExAttributeH(rs.getString(++i));
            
            taskVO.setExAttributes(exAttributes);
            
            int type = rs.getInt(++i);
            taskVO.setTaskType(TaskType.valueToType(type));
            taskVO.setUserId(rs.getString(++i));
            taskVO.setDepId(rs.getString(++i));
            taskVO.setRoleId(rs.getString(++i));

            // A NULL or 0 here leaves the complete type unset. This is why cancelToTask writes
            // COMPLETE_TYPE 0 to mean that no complete type applies.
            int completeType = rs.getInt(++i);
            if (completeType > 0)
                taskVO.setCompleteType(CompleteType.valueToType(completeType));
            
            return i;

        } catch (SQLException e) {
            log.fatal("Unable to get a task vo for #"
                            + taskVO.getTaskId(), e);
            // The new SQLException carries only the message. The original cause is logged above
            // but not chained.
            throw new SQLException("Unable to get a task vo for #"
                    + taskVO.getTaskId());
        } 
    }
    
    /**
     * get actitity template id fo a work item
     * @param taskId
     * @return
     * @throws MFFoundationException
     */
    public String getATIDByWIID(String taskId,Connection conn) throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("get activity template id for work item #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_TMPL_ID FROM  " + getSchema() + "WF_INS_ACTIVITY WHERE ");
            sql.append(" ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID ");
            sql.append(" FROM " + getSchema() +  "WF_INS_TASK WHERE TASK_IID = ?) ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
             
            stmt.setString(1, taskId);           
            rset = stmt.executeQuery();
            String atid = null;
            // A task id with no match leaves atid null, and the caller gets null rather than an
            // exception.
            while (rset.next()) {
                atid = rset.getString(1);
            }
            
            return atid;
        } catch (SQLException e) {
            if (log.isDebugEnabled()) e.printStackTrace();
            log.fatal("Unable to get activity template id for work item#"
                    + taskId, e);
            throw new MFFoundationException(
                    "Unable to get activity template id for work item#"
                            + taskId);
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
     * updeate task extend attributes
     * @param taskId
     * @param exAttribute
     * @param value
     * @throws MFFoundationException
     */
    public void updateTaskExAttribute(String taskId,String exAttribute,String value,Connection conn) throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("update task extend attributes#" + taskId);
        // the column name is put into the SQL text, so it must be a plain identifier
        if (exAttribute == null || !exAttribute.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new MFFoundationException("Unable to update task extend attributes for #" + taskId);
        PreparedStatement stmt = null;

        try {
        	StringBuffer sql = new StringBuffer();
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            // The column name cannot be bound as a parameter. The check above enforces only its
            // shape, so any column of WF_INS_TASK can be named, not only the extended ones.
            sql.append(exAttribute);
            sql.append("= ? ");
            sql.append(" WHERE TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, value);
            stmt.setString(2, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to update task extend attributes for #" + taskId, e);
            throw new MFFoundationException("Unable to update task extend attributes for #" + taskId);
        }finally {
            
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
         
        }
    }
    
    /**
     * get the total size of the entities from result set
     * @param rsSize
     * @throws SQLException
     */
    public int getEntityTotalSize(ResultSet rsSize)throws SQLException{
    	 // Expects a one-row result such as COUNT(*). An empty result makes getInt throw
    	 // SQLException.
    	 rsSize.next();
         int maxNumber = rsSize.getInt(1);
         return maxNumber;
    }
    
    /**
     * generate the creteria for checking the ACL
     * @param userId
     * @param depIds
     * @param roleIds
     * @param positions
     * @return
     * @throws MFFoundationException
     */
    public String generateCriteria(String userId,List depIds,List roleIds,List positions)
    throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("generate criteria for check ACE ");
        // generateCriteria and generateTOCriteria produce the same text from the same CommonUtil
        // call.
        String sql =  CommonUtil.generateCriteria(userId,depIds,roleIds,positions);
        return sql.toString();
    }
    
    /**
     * @param userId
     * @param depIds
     * @param roleIds
     * @param positions
     * @return
     * @throws MFFoundationException
     */
    public String generateTOCriteria(String userId,List depIds,List roleIds,List positions)
    throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("generate task object criteria for check ACE ");
        String sql =  CommonUtil.generateCriteria(userId,depIds,roleIds,positions);
        return sql.toString();
    }
    
    /**
     * set the user parameter
     * @param user
     * @param stmt
     * @param i
     * @throws SQLException
     */
    protected int setUserParameters(MFUser user,PreparedStatement stmt,int i)throws SQLException{
    	// i is the parameter index where binding starts. The value CommonUtil returns is passed
    	// back unchanged, so callers keep binding from there.
    	i = CommonUtil.setUserParameters(user,stmt,i);
    	return i;
    }
    
    /**
     * update go back task date of activity
     * @param aiid
     * @param receivedDate
     * @param expectedDate
     * @param conn
     * @throws MFFoundationException
     */
    public void updateGoBackTaskDateOfActIns(String aiid, Timestamp receivedDate,Timestamp expectedDate,Connection conn) throws MFFoundationException{
        if (log.isDebugEnabled())
            log.debug("update go bak date timestamp of#" + aiid);

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            // Only tasks of the activity instance with STATUS 1 and IS_GOBACK 1 are changed.
            // expectedDate is stored as EXPIRED_DATE.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE=?, EXPIRED_DATE = ? ");
            sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS=1 AND IS_GOBACK=1 ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, receivedDate);
            stmt.setTimestamp(2, expectedDate);
            stmt.setString(3, aiid);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to update go bak date timestamp of#" + aiid, e);
            // Unlike the other methods, this one chains the SQLException into the thrown
            // exception.
            throw new MFFoundationException("Unable to update go bak date timestamp of#" + aiid,e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

}
