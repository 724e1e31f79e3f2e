package com.gallarel.engine.foundation.activityinstance;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method runs on the caller's Connection and never commits, rolls back or closes it, so a
 * multi-statement method is atomic only if the caller holds a transaction. Each method closes only
 * the statements and result sets it opened.
 */
public class AbstractActivityStore {
    
    private static final Log log = LogFactory.getLog("MatrixLogic");
    
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
    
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
			// The schema prefix is joined straight to the table name with no separator added, so
			// getSchema() must supply its own trailing separator.
			sql.append("SELECT ACTIVITY_INS_ID FROM " + this.getSchema() + "WF_INS_ACTIVITY ");
			sql.append(" WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ?");
			sql.append(" AND STATUS <>3");
			sql.append(" AND STATUS <>6");
			sql.append(" AND STATUS <>4");
			sql.append(" AND STATUS <>0");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// Both ids are trimmed before binding, so a null piid or atid fails with
			// NullPointerException rather than MFFoundationException.
			stmt.setString(1,piid.trim());
			stmt.setString(2,atid.trim());
			rset = stmt.executeQuery();
			
			String actInsId = null;
			
			// Returns null when no row matches. If several match, each row overwrites the last,
			// and with no ORDER BY the returned id depends on the order the database yields.
			while (rset.next()) {
				actInsId = rset.getString(1);
			}

			return actInsId;
		}catch (SQLException e) {
			log.fatal("Unable to get the available activity instance of #" + piid + ", adid is:" + atid, e);
			e.printStackTrace();
            throw new MFFoundationException("Unable to get the available activity instance of #" + piid + ", adid is:" + atid);
		}finally {
			// Close failures are printed and swallowed so they never replace the value or
			// exception already leaving the try block.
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
			sql.append(" WHERE FROM_ACT_INS_ID = ?");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1,aiid.trim());
			rset = stmt.executeQuery();
			
			// No matching rows give an empty list, never null.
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
			// COUNT(*) always yields exactly one row, so the loop below runs once.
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
			
			boolean isCompletd = true;
			
			// Only a count above 1 gives false. A count of 0 or 1 returns true, so two
			// non-status-3 rows for this template give false and one gives true.
			while (rset.next()) {
				int count = rset.getInt(1);
				if(count > 1){
					isCompletd = false;
				}
			}

			return isCompletd;
		}catch (SQLException e) {
			log.fatal("Unable to check whether activity instances from a activity instance completed of pre act ins id#" + aiid + ", atid is:" + atid, e);
			// The stack trace is printed only with debug logging on; the fatal log line above
			// carries the exception either way.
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
			sql1.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt1 = conn.prepareStatement(sql1.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql1.toString());
            }
			// aiid is bound as given, not trimmed as in the queries above, so surrounding spaces
			// make the match fail.
			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newPriority);
			stmt1.setString(3, aiid);
			int row = stmt1.executeUpdate();
			
            // The task update below runs only when exactly one activity row changed. With zero or
            // several rows the exception fires after this first update, and undoing it is left to
            // the caller's transaction.
            if(row != 1){
				throw new ActivityInsNotExistException("Unable to complete activity instance for #"
				+ aiid + ", the instance doesn't exist or has not permission ");
			}
            
            StringBuffer sql2 = new StringBuffer();
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql2.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt2 = conn.prepareStatement(sql2.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
			// Tasks get the same timestamp and priority as their activity, so both tables show one
			// modification time.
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
			sql1.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, DESCRIPTION = ?");
			sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt1 = conn.prepareStatement(sql1.toString());
            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql1.toString());
            }
			stmt1.setTimestamp(1, operateDate);
			stmt1.setString(2, newDesc);
			stmt1.setString(3, aiid);
			int row = stmt1.executeUpdate();
			
            // Same gate as in updatePriority: task descriptions change only when exactly one
            // activity row was updated.
            if(row != 1){
				throw new ActivityInsNotExistException("Unable to update activity instance description for #"
				+ aiid + ", the instance doesn't exist");
			}
            
            StringBuffer sql2 = new StringBuffer();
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
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET EXECUTED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, EXECUTOR = ? ");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// executeDate fills both EXECUTED_DATE and LAST_MODIFIED_DATE, so the two stay equal
			// for this change.
			stmt.setTimestamp(1, executeDate);
			stmt.setInt(2, executeStatus);
			stmt.setTimestamp(3, executeDate);
			stmt.setString(4, userId);
			stmt.setString(5, aiid);
			// The row count is not checked, so an unknown aiid updates nothing and raises no
			// error.
			stmt.executeUpdate();
            
            // With isChangeWIs false the task rows keep their status and modification date.
            if(isChangeWIs){
            
                StringBuffer sql1 = new StringBuffer();
                sql1.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET LAST_MODIFIED_DATE = ? ,STATUS="+3);
                sql1.append(" WHERE ACTIVITY_INS_ID = ? ");
                // Tasks with ASSIGN_TYPE 4 keep their current status and date.
                sql1.append(" AND ASSIGN_TYPE <> 4");
                stmt1 = conn.prepareStatement(sql1.toString());
                stmt1.setTimestamp(1, executeDate);
                stmt1.setString(2, aiid);
                stmt1.executeUpdate();
            }
		}catch (SQLException e) {
			// The stack trace is printed only with debug logging on; the fatal log line carries
			// the exception either way.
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
			// Sets the flag on this one activity row only; an unknown aiid updates nothing and
			// raises no error.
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
			// No existence check: an unknown aiid leaves both tables unchanged without error.
			sql.append("UPDATE " + this.getSchema() + "WF_INS_ACTIVITY SET EXPIRED_DATE = ?");
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// The activity and all its tasks receive the same expiry, so they stay in step.
			stmt.setTimestamp(1, expectedDate);
			stmt.setString(2, aiid);
			stmt.executeUpdate();
            
            
            StringBuffer sql2 = new StringBuffer();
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
			// Same pattern as updateActivityInsExpectedTime, but on the container expiry column.
			// An unknown aiid changes nothing and raises no error.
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
			// "> 0" skips rows whose container date is null, because a comparison with NULL is
			// never true. Only rows that already carry a container date are moved to the new time.
			sql.append(" WHERE BLOCK_INS_ID = ? AND ACTIVITY_TYPE = ? AND INSIDE_TYPE =? AND CONTAINER_EXPIRED_DATE > 0 ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			
			stmt.setTimestamp(1, expectedDate);
			stmt.setString(2, biid);
            // ACTIVITY_TYPE and INSIDE_TYPE are bound as fixed values, so only activities of that
            // one kind inside the block are updated.
            stmt.setInt(3, 4);
            stmt.setInt(4, 2);
			stmt.executeUpdate();
            
            StringBuffer sql2 = new StringBuffer();
			sql2.append("UPDATE " + this.getSchema() + "WF_INS_TASK SET CONTAINER_EXPIRED_DATE = ?");
			// Unlike the activity update, no type filter applies here: every task in the block
			// with a container date is moved.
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

}
