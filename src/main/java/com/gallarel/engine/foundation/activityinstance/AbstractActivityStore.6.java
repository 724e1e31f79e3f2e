package com.gallarel.engine.foundation.activityinstance;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;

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
 * Reads activity instances over JDBC from WF_INS_ACTIVITY and from the history table
 * WF_HIS_ACTIVITY. Every method runs on the Connection the caller passes in and leaves it open.
 * SQL text is written to the "MatrixSQL" log and everything else to "MatrixLogic".
 */
public class AbstractActivityStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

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
			// getSchema() is joined directly to the table name with nothing in between, so any
			// separator it needs must be part of its own value.
			sql.append(new StringBuilder(" FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?").toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// The query uses the trimmed id, but the untrimmed aiid is what gets stored on the
			// returned instance.
			stmt.setString(1, aiid.trim());
			rset = stmt.executeQuery();

			ActivityInstanceVO activityIns = null;
			// If more than one row matches, each one replaces the previous instance, so the last
			// row wins. No rows ends in ActivityInsNotExistException.
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAiid(aiid);
				
				getActivityInsVOFromResultSet(rset,activityIns);
			}

			if (activityIns == null)
				throw new ActivityInsNotExistException(new StringBuilder("Unable to get a activity instance for #")
						.append(aiid).append(", the activity instance doesn't exist").toString());
			return activityIns;
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get a activity instance for #").append(aiid).toString(), e);
			// The SQLException is logged here with its stack trace. It is not passed on as the
			// cause of the thrown exception.
			throw new MFFoundationException(
					new StringBuilder("Unable to get a activity instance for #").append(aiid).toString());
		} finally {
			// Closes the result set before its statement. A close failure is only printed, so it
			// never replaces the value returned or the exception thrown above. The connection
			// belongs to the caller and is not closed here.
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
			// The "=" comparison needs the TASK_IID subquery to return at most one row. Most
			// databases raise an error when it returns more, and that error surfaces here as
			// MFFoundationException. A subquery that returns no rows matches nothing, which ends
			// in ActivityInsNotExistException.
			sql.append(new StringBuilder(" FROM ").append(getSchema()).append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ")
					.toString());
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
			// Higher PRIORITY comes first, and within the same priority the earliest RECEIVED_DATE
			// comes first. If nothing matches, an empty list is returned.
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

	public boolean isProcessInsFinished(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug(new StringBuilder("check the process instance finished or not, the piid#").append(piid).toString());
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// COUNT(*) always returns exactly one row, so the loop below runs once. The process
			// counts as finished only when no row has ACTIVITY_TYPE 4 and a STATUS of 1, 2 or 5. A
			// process with no matching rows at all also reports finished.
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

			boolean isFinished = false;

			while (rset.next()) {
				int count = rset.getInt(1);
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

	public List getAllActInsBasicInfosOfProcess(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get all activity instance of process#").append(piid).toString());
		}
		Set piids = new HashSet();
		piids.add(piid);
		Set allPiids = new HashSet();
		allPiids.addAll(piids);
		Set subPiids = getSubProcesseIds(piids, "WF_INS_PROCESS", conn);
		// Walks the process tree one level per query, passing only the newest level to the next
		// round. The loop stops only when a level has no children, so PARENT_PIID links must form
		// a tree: the next round queries subPiids as returned, not minus the ids already in
		// allPiids. The HashSet drops repeated ids.
		while ((subPiids != null) && (subPiids.size() > 0)) {
			allPiids.addAll(subPiids);
			subPiids = getSubProcesseIds(subPiids, "WF_INS_PROCESS", conn);
		}

		// Returns the activities of the given process and of all its nested subprocesses in one
		// list, ordered by RECEIVED_DATE ascending.
		List activityList = getActInsBasicInfosOfProcess(allPiids, "WF_INS_ACTIVITY", conn);
		return activityList;
	}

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

		// Does the same as the live version, but walks WF_HIS_PROCESS and reads from
		// WF_HIS_ACTIVITY.
		List activityList = getActInsBasicInfosOfProcess(allPiids, "WF_HIS_ACTIVITY", conn);
		return activityList;
	}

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
			sql.append(tableName);
			sql.append(" WHERE ");
			// Adds one "PROCESS_INS_ID = ?" per piid, joined with OR. For {p1, p2} this gives
			// "WHERE PROCESS_INS_ID = ?  OR PROCESS_INS_ID = ? ". An empty set would leave "WHERE"
			// with no condition and fail as an SQLException, so callers always pass at least one
			// id.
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

			// Every placeholder tests the same column, so the bind order does not matter, but the
			// number of binds must equal the number of "?" added above. Both loops run over the
			// same unmodified set, so the counts match.
			int i = 0;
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

				// getInt returns 0 for SQL NULL, so a null ACTIVITY_TYPE, STATUS or
				// IS_END_ACTIVITY reads as 0.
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

				// An ERROR_REASON starting with "u_" has that prefix removed and the rest appended
				// to the from-id. For example, FROM_ACT_INS_ID "a1" and ERROR_REASON "u_b2" give
				// "a1b2", which the next step turns into "a1b2;".
				if ((reason != null) && (reason.trim().length() > 0) && (reason.startsWith("u_"))) {
					reason = reason.substring(2);
					activityIns.setFromActInsId(new StringBuilder(String.valueOf(activityIns.getFromActInsId()))
							.append(reason).toString());
				}

				// Any non-blank from-id gets a trailing ";", so "a1" becomes "a1;". A blank or
				// null from-id is left as it is.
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
	 * Returns only the direct children (rows whose PARENT_PIID is one of piids), never null; an
	 * empty set means that level has no children. Like the activity query, it needs a non-empty
	 * piids, and both callers guarantee one.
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
			Set subProcessIds = new HashSet();
			while (rs.next()) {
				String subPiid = rs.getString(1);
				subProcessIds.add(subPiid);
			}

			return subProcessIds;
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get sub process instances ids of #").append(piids).toString(), e);
			// This method keeps the SQLException as the cause of the thrown exception.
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

}
