package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC store for rows of WF_INS_PROCESS and their WF_INS_ACTIVITY and WF_INS_TASK rows. Every
 * method runs on the caller's Connection and never commits or closes it. getSchema() is placed
 * directly before the table name, so it must carry its own trailing separator.
 */
public class AbstractProcessStore extends SuperProcessStore {
    /**
     * the Log object
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * SQL text is logged under its own category, so statements can be traced without turning on
     * the rest of the debug output.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    public void resumeProcessIns(String piid, MFUser user,
            boolean isDeep,Timestamp operateDate, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("resume process instance#" + piid);
        }

        PreparedStatement stmt1 = null;

        try {
            StringBuffer sql = new StringBuffer();

            // STATUS is assigned before PENDING_STATUS is cleared, so the restored status is the
            // value stored before this update, even on databases that evaluate SET items left to
            // right. Only rows in status 5 are matched, so resuming an instance in any other
            // status changes nothing.
            sql.append("UPDATE " + this.getSchema()
                    + "WF_INS_PROCESS "
                    + "SET "
                    + "STATUS = PENDING_STATUS,"
                    + "LAST_MODIFIED_DATE = ?, PENDING_STATUS = 0 ");
            sql.append(" WHERE PROCESS_INS_ID = ? AND STATUS = 5");

            stmt1 = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setString(2, piid);

            int row = stmt1.executeUpdate();

            // Zero rows means the instance is missing or not in status 5. This check runs before
            // any activity or task is touched, so a failed resume leaves those rows as they were.
            if (row != 1) {
                throw new ProcessInsNotExist(
                        "Unable to resume  process for #" + piid 
                        + ", the process instance doesnt' exist or has not permission!");
            }
            this.resumeActOfProcessIns(piid, operateDate, conn);
            
            // Children are resumed with isDeep true, so the whole subtree is walked. Each child
            // must itself be in status 5, or its ProcessInsNotExist stops the remaining siblings.
            // Updates already made stay on conn, because commit and rollback belong to the caller.
            if (isDeep) {
                List subProcesses = this.getSubProcesses(piid, conn);
                Iterator ite = subProcesses.iterator();

                while (ite.hasNext()) {

                    String subPiid = (String) ite.next();
                    this.resumeProcessIns(subPiid, user, true, operateDate, conn);
                }
            }

        } catch (SQLException e) {
            log.fatal("Unable to resume process for #" + piid, e);
            throw new MFFoundationException("Unable to resume  process for #" + piid,
                    e);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e) {
                // A failure while closing is only printed. It never replaces the result or the
                // exception already being thrown.
                e.printStackTrace();
            }
        }

    }

    public void retryProcessIns(String piid, MFUser user, Timestamp operateDate,
            Connection conn) throws ProcessInsNotExist, MFFoundationException {


    }
    private void retryActOfProcessIns(String piid, Timestamp operateDate, Connection conn)throws MFFoundationException{
    	
    }
    /**
     * Brings back the activities and tasks of one instance that are in status 5, using the same
     * restore-then-clear rule as the process row.
     */
    private void resumeActOfProcessIns(String piid, Timestamp operateDate, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("resume activity instance of process#" + piid);
        }

        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;

        try {
            StringBuffer sql1 = new StringBuffer();
            StringBuffer sql2 = new StringBuffer();

            sql1.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY "
                    + "SET "
                    + "STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,ACTIVATED_DATE=?, LAST_MODIFIED_DATE = ? ");
            sql1.append(" WHERE PROCESS_INS_ID = ? AND STATUS = 5");
            
            sql2.append(" UPDATE " + this.getSchema()
                    + "WF_INS_TASK "
                    + "SET "
                    + "STATUS = PENDING_STATUS,PENDING_STATUS = 0 ,LAST_MODIFIED_DATE = ? ");
            
            sql2.append(" WHERE PROCESS_INS_ID = ? AND STATUS = 5");
            
            stmt1 = conn.prepareStatement(sql1.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, operateDate);
            stmt1.setTimestamp(2, operateDate);
            stmt1.setString(3, piid);

            stmt1.executeUpdate();

            stmt2 = conn.prepareStatement(sql2.toString());
            stmt2.setTimestamp(1, operateDate);
            stmt2.setString(2, piid);
            stmt2.executeUpdate();
            
        } catch (SQLException e) {
            log.fatal("Unable to resume process for #" + piid, e);
            throw new MFFoundationException("Unable to resume  activities of process#" + piid,
                    e);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
                if(stmt2!=null){
                	stmt2.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes the final status and dates of one instance, closes its activities, and deletes its
     * tasks unless isKeepWIs is true. workingTime is stored as given in WORK_DURATION.
     */
    public void completeProcessIns(String piid, Timestamp completeDate,
            int completeStatus, double workingTime,boolean isKeepWIs, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("complete process instance#" + piid);
        }

        PreparedStatement stmt = null;

        PreparedStatement stmt2 = null;


        try {
            StringBuffer sql = new StringBuffer();

            sql.append("UPDATE " + this.getSchema()
                    + "WF_INS_PROCESS "
                    + "SET "
                    + "COMPLETED_DATE = ?, STATUS = ? ,"
                    + "LAST_MODIFIED_DATE = ?, WORK_DURATION = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, completeStatus);
            // The completion time is also written as the last-modified time.
            stmt.setTimestamp(3, completeDate);
            stmt.setDouble(4, workingTime);
            stmt.setString(5, piid);

            // The statement is closed and nulled before the row check, so the finally block does
            // not close it a second time. A missing instance still throws before any activity row
            // is changed.
            int row = stmt.executeUpdate();
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;

            if (row != 1) {
                throw new ProcessInsNotExist(
                        "Unable to complete  process for #" + piid 
                        + ", the process instance doesnt' exist");
            }


            StringBuffer sql2 = new StringBuffer();

            sql2.append("UPDATE " + this.getSchema()
                    + "WF_INS_ACTIVITY "
                    + "SET "
                    + "COMPLETED_DATE = ?, STATUS = ? ,"
                    + "LAST_MODIFIED_DATE = ? ");
            // Every activity not already in status 3 is set to status 3, whatever completeStatus
            // the process itself gets. Activities already in status 3 keep their own dates.
            sql2.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");

            stmt2 = conn.prepareStatement(sql2.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
            stmt2.setTimestamp(1,completeDate);
            // Status 3 is bound here as a fixed value, not taken from completeStatus.
            stmt2.setInt(2,3);
            stmt2.setTimestamp(3,completeDate);
            stmt2.setString(4, piid);

            stmt2.executeUpdate();
            if (stmt2 != null) {
                stmt2.close();
            }
            stmt2 = null;
            
            // Tasks are deleted only after the process and activity rows are updated. Passing
            // isKeepWIs true leaves the task rows in place.
            if(!isKeepWIs) this.deleteTasksOfProcessIns(piid, conn);
        } catch (SQLException e) {
            log.fatal("Unable to complete process for #" + piid, e);
            throw new MFFoundationException("Unable to complete  process for #" + piid,
                    e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    public int getProcessInsStatus(String piid, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("get process instance status of#" + piid);
        }
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT  STATUS FROM " + this.getSchema()
                    + "WF_INS_PROCESS ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, piid);
            rset = stmt.executeQuery();
            // With no matching row this returns 0, which callers cannot tell apart from a stored
            // status of 0. If several rows match, the last one read wins.
            int status = 0;
            while(rset.next()){
               status = rset.getInt(1); 
            }
            return status;

        } catch (SQLException e) {
            log.fatal("Unable to get process instance status of #" + piid, e);
            throw new MFFoundationException("Unable to get process instance status of #" + piid,
                    e);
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
    
    public String getProcessDesc(String piid, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("get process instance description of#" + piid);
        }
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT  DESCRIPTION FROM " + this.getSchema()
                    + "WF_INS_PROCESS ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, piid);
            rset = stmt.executeQuery();
            // Returns null both when the instance is missing and when its description is null.
            String desc = null;
            while(rset.next()){
               desc = rset.getString(1); 
            }
            return desc;

        } catch (SQLException e) {
            log.fatal("Unable to get process instance description of #" + piid, e);
            throw new MFFoundationException("Unable to get process description status of #" + piid,
                    e);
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
    
    public String getProcessName(String piid, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("get process instance description of#" + piid);
        }
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT  PROCESS_NAME FROM " + this.getSchema()
                    + "WF_INS_PROCESS ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");
            
            stmt = conn.prepareStatement(sql.toString());
            
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, piid);
            rset = stmt.executeQuery();
            // Returns null both when the instance is missing and when its name is null.
            String name = null;
            while(rset.next()){
               name = rset.getString(1); 
            }
            return name;

        } catch (SQLException e) {
            log.fatal("Unable to get process instance description of #" + piid, e);
            throw new MFFoundationException("Unable to get process description status of #" + piid,
                    e);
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
    
    public void updateProcessDesc(String piid, String desc, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("update process instance description of#" + piid);
        }
        
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET DESCRIPTION = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, desc);
            stmt.setString(2, piid);
            // The row count is ignored, so an unknown piid is a silent no-op.
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            log.fatal("Unable to update process instance description of #" + piid, e);
            throw new MFFoundationException("Unable to update process description status of #" + piid,
                    e);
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

    public void updateProcessExpectedDate(String piid, Timestamp expectedDate, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("update process instance expected timestamp of#" + piid);
        }
        
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET EXPIRED_DATE = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, expectedDate);
            stmt.setString(2, piid);
            // The row count is ignored, so an unknown piid is a silent no-op.
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            log.fatal("Unable to update process instance " +
                    " expected timestamp  of #" + piid, e);
            throw new MFFoundationException("Unable to update process " +
                    " expected timestamp  status of #" + piid,
                    e);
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

    public void updateProcessStatus(String piid, int newStatus,Timestamp operateDate, Connection conn)
            throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("update process instance status of#" + piid);
        }
        
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET STATUS = ?, LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1, newStatus);
            stmt.setTimestamp(2, operateDate);
            stmt.setString(3, piid);
            // The row count is ignored, so an unknown piid is a silent no-op. No check is made on
            // the current status before it is overwritten.
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            log.fatal("Unable to update process instance status of #" + piid, e);
            throw new MFFoundationException("Unable to update process status of #" + piid,
                    e);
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
    
    /* update process status when forcefinish activity */
    public boolean updateProcStatusByRunActIns(String piid, Timestamp operateDate, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("update process instance status for forcefinish activity ins of#" + piid);
        }
        
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            // Status 2 is written into the SQL text rather than bound, so only the date and piid
            // are parameters.
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET STATUS =" + 2 + ", LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, operateDate);
            stmt.setString(2, piid);
            int num = stmt.executeUpdate();
            
            // Returns false only when no process row was matched. The finally block still closes
            // the statement before the method returns.
            if(num<=0) return false;
            
        } catch (SQLException e) {
            log.fatal("Unable to update process instance status of #" + piid, e);
            throw new MFFoundationException("Unable to update process status of #" + piid,
                    e);
        } finally {           
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        
        return true;
    }
    
    public void setProcessStatusAsInError(String aiid, int newStatus,Timestamp operateDate, Connection conn)throws MFFoundationException{
        if (log.isDebugEnabled()) {
            log.debug("update process instance status as inerror of aiid#" + aiid);
        }
        
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET STATUS = ?, LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ");
            // The instance is found through the activity row. An aiid with no activity gives a
            // NULL subquery and updates nothing. An aiid on several activity rows makes the scalar
            // subquery fail, which surfaces as MFFoundationException.
            sql.append("(SELECT PROCESS_INS_ID FROM " + this.getSchema() + 
                "WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID=? )");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1, newStatus);
            stmt.setTimestamp(2, operateDate);
            stmt.setString(3, aiid);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            log.fatal("Unable to update process instance status as inerror of aiid#" + aiid, e);
            throw new MFFoundationException("Unable to update process status as inerror of aiid#" + aiid,
                    e);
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
    
    public ProcessInstanceVO getProcessInsByIdForQuery(String piid,
            Connection conn) throws ProcessInsNotExist, MFFoundationException {

        return getProcessIns(piid, false, conn);
    }

    public ProcessInstanceVO getProcessInsByIdForUpdate(String piid,
            Connection conn) throws ProcessInsNotExist, MFFoundationException {

        return getProcessIns(piid, true, conn);
    }
    /**
     * Loads one instance row into a new ProcessInstanceVO. If no row matches, ProcessInsNotExist
     * is thrown instead of returning null.
     */
    private ProcessInstanceVO getProcessIns(String piid, boolean isForUpdate, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("get a process instance#" + piid);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID, PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
            sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
            sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,COMPLETED_DATE,");
            sql.append("LAST_MODIFIED_DATE,PENDING_STATUS,PROCESS_INS_ID,PRIORITY,");
            sql.append("EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH ");
            sql.append("FROM " + this.getSchema()
                    + "WF_INS_PROCESS WHERE PROCESS_INS_ID = ?");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, piid);
            rset = stmt.executeQuery();

            ProcessInstanceVO processIns = null;

            // A fresh VO is built per row, so if several rows matched, the last one is returned.
            while (rset.next()) {
                processIns = new ProcessInstanceVO();

                this.getProcessInsVOFromResultSet(rset, processIns);
            }

            if (processIns != null) {
                // The piid argument is stored on the VO, replacing whatever the row mapping set
                // for it.
                processIns.setPiid(piid);
			} else {
			    throw new ProcessInsNotExist(
					"Process Instance doesn't exist");
			}

            return processIns;
        } catch (SQLException e) {
            log.fatal("Unable to get a process instance for #" + piid, e);
            throw new MFFoundationException(
                    "Unable to get a process instance for #" + piid, e);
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
}
