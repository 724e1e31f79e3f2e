package com.gallarel.engine.foundation.activityinstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ExAttributesVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * These are JDBC reads of activity instances from WF_INS_ACTIVITY and its history table
 * WF_HIS_ACTIVITY. Every method works on a connection passed in by the caller and closes only its
 * own statement and result set. A SQLException is logged at fatal level and rethrown as
 * MFFoundationException, which carries only the message.
 */
public class AbstractActivityStore {
	//for activity log
	private static final Log log = LogFactory.getLog("MatrixLogic");
	//for activity SQL log
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * get a activity instance status
	 * @param aiid
	 * @return - activity instance status
	 * @throws MFFoundationException
	 */
	public int getActivityInsStatus(final String aiid, Connection conn)
			throws MFFoundationException {
		// Both log lines are guarded so the message strings are only built when debug output is
		// enabled.
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder().append("get activity instance status of#").append(aiid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		//get a activity instance status from db
		try {
			StringBuffer sql = new StringBuffer();
			// getSchema() is joined directly to the table name with no separator, so it must be
			// empty or end with its own separator, such as a dot. Every query in this class relies
			// on that.
			sql.append(new StringBuilder().append("SELECT  STATUS FROM ").append(getSchema()).append("WF_INS_ACTIVITY ").toString());
			sql.append(" WHERE ACTIVITY_INS_ID = ? ");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				// Only the statement text with its ? placeholders is logged. The bound ids appear
				// in the MatrixLogic debug line.
				sqlLog.debug(sql.toString());
			}
			
			stmt.setString(1, aiid);
			
			rset = stmt.executeQuery();
			// A missing instance is not an error here, and the status stays 0. If several rows
			// match, the last one read wins.
			int status = 0;
			while (rset.next()) {
				status = rset.getInt(1);
			}
			// Closing here and again in finally has no further effect, because JDBC ignores close
			// on a closed ResultSet.
			rset.close();
			return status;
		} catch (SQLException e) {
			log.fatal(new StringBuilder().append("Unable to get activity instance status of #").append(aiid).toString(), e);
			throw new MFFoundationException(new StringBuilder().append("Unable to get activity instance status of #").append(aiid).toString());
		}finally{
			// Close failures are only printed, so they never replace the value being returned or
			// the exception being thrown. The connection is left open because the caller owns it.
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
			// A new VO is built for each row, so if the id matches several rows only the last one
			// survives.
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAiid(aiid);
				getActivityInsDetailFromResultSet(rset, activityIns);
			}
			// No row means the id is absent from this table. The caller then gets
			// ActivityInsNotExistException rather than null.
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
			// Only WF_HIS_ACTIVITY is searched, so an instance present only in the live table is
			// reported as missing here.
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
			sql.append(
					"SELECT ACTIVITY_INS_ID,EXECUTOR ")
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ").toString())
					.append(new StringBuilder().append("( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND ACTIVITY_DID=?) ").toString());
			
			// Here the SQL is logged before prepareStatement, so it appears even when preparing
			// fails.
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, piid);
			stmt.setString(2, ptid);
			stmt.setString(3, actId);
			
			rset = stmt.executeQuery();
			// With no matching row the method returns null. The subquery is compared with "=", so
			// it must yield at most one template id for the given process tid and activity did, or
			// the database raises an error that surfaces as MFFoundationException.
			int i = 0;
			String actInsId = null;
			String executor = null;
			//keep the executor of the greatest activity instance id
			while (rset.next()) {
				if(i == 0){
					actInsId = rset.getString(1);
					executor = rset.getString(2);
				}else{
					String tempActInsId = rset.getString(1);
					String tempExecutor = rset.getString(2);
					
					// Ids are compared as strings, so "greatest" means lexicographic order:
					// between "9" and "10" the row with "9" is kept. If the first row's id is
					// null, actInsId stays null and no later row replaces it.
					if(actInsId != null && tempActInsId.compareTo(actInsId)>0){
						actInsId = tempActInsId;
						executor = tempExecutor;
					}
				}
				i++;
			}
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
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ?  AND ACTIVITY_DEF_ID= ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ").toString())
					.append(new StringBuilder().append("( SELECT ACTIVITY_TID FROM ").append(getSchema()).append("WF_TMPL_ACTIVITY WHERE PROCESS_TID=? AND ACTIVITY_DID=?)) ").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			// Bind order follows the placeholders: piid and actId for the outer query, then piid,
			// ptid and actId for the nested subqueries. The outer query matches ACTIVITY_DEF_ID,
			// while the subquery resolves the template through WF_TMPL_ACTIVITY.
			stmt.setString(1, piid);
			stmt.setString(2, actId);
			stmt.setString(3, piid);
			stmt.setString(4, ptid);
			stmt.setString(5, actId);
			rset = stmt.executeQuery();
			String actInsId = null;
			// There is no ORDER BY, so rows tied on the latest RECEIVED_DATE come back in no
			// defined order and the last one read wins. No row gives null.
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
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND RECEIVED_DATE = (SELECT MAX(RECEIVED_DATE) ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? ) ").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, piid);
			stmt.setString(2, atid);
			stmt.setString(3, piid);
			stmt.setString(4, atid);
			rset = stmt.executeQuery();
			String actInsId = null;
			// Ties on the latest RECEIVED_DATE are resolved by whichever row is read last. No row
			// gives null.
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
			// The template filter and the exclusion of aiid apply only inside the subquery. The
			// outer query matches any other activity instance of the process whose RECEIVED_DATE
			// equals that minimum, and when several match, the last row read is returned. With no
			// other instance, MIN yields NULL, nothing matches and null is returned.
			sql.append(new StringBuilder().append("SELECT ACTIVITY_INS_ID FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID<>? AND PROCESS_INS_ID = ? AND RECEIVED_DATE = (SELECT MIN(RECEIVED_DATE)  ").toString())
					.append(new StringBuilder().append(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? AND ACTIVITY_TMPL_ID = ? AND ACTIVITY_INS_ID<>? )").toString());
			
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			// Parameter order follows the placeholders: 1 is the excluded id, 2 and 3 are the
			// process iid, 4 is the template id and 5 is the excluded id again.
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, aiid);
			stmt.setString(2, piid);
			stmt.setString(3, piid);
			stmt.setString(4, atid);
			stmt.setString(5, aiid);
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
			// Columns are read by position, so this order must match the SELECT lists in
			// getActivityInsById and getActivityInsHistoryById exactly. There are 42 columns, from
			// ACTIVITY_TMPL_ID at 1 to FROM_ACT_INS_ID at 42. A new column has to go into both
			// queries and here at the same index.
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
			// getInt and getLong return 0 for SQL NULL, so null numeric columns arrive as 0 here.
			activityIns.setInsideType(rset.getInt(++i));
			activityIns.setActivityType(rset.getInt(++i));
			activityIns.setPriority(rset.getInt(++i));
			activityIns.setStarterId(rset.getString(++i));
			activityIns.setExecutorId(rset.getString(++i));
			// Column 17 is RECEIVED_DATE, and it fills the started date.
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
			// Column 27, ACTIVITY_INS_ID, overwrites any aiid set before this call with the value
			// stored in the row.
			activityIns.setAiid(rset.getString(++i));

			activityIns.setStartMode(rset.getInt(++i));
			activityIns.setFinishMode(rset.getInt(++i));

			activityIns.setExpiredDate(rset.getTimestamp(++i));
			activityIns.setContainerExpiredDate(rset.getTimestamp(++i));
			activityIns.setWorkDuration(rset.getLong(++i));
			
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
			// The new exception names the aiid held by the VO when the read failed, and carries
			// only this message.
			throw new SQLException(new StringBuilder().append("Unable to get a activity vo for #").append(activityIns.getAiid()).toString());
		}
	}
}
