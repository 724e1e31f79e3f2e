/*
 * Reads single rows of the WF_INS_ACTIVITY table for a Sybase database, taking every other store
 * behaviour from PointBaseActivityStore. Both lookups build a SELECT keyed on the activity
 * instance id, put the schema from getSchema() in front of the table name, bind the id and fill a
 * new ActivityInstanceVO through an inherited mapper method. No row raises
 * ActivityInsNotExistException, while a SQLException is logged and rethrown as
 * MFFoundationException. The result set and statement are closed in finally, but the caller's
 * Connection is left open.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * <p>
 * Utility class for the Activity Instance Tables manipulation within a Sybase
 * Database.
 * 
 */
class SybaseActivityStore extends PointBaseActivityStore implements
		ActivityInstanceStore {

	public SybaseActivityStore() {
		super();
	}

	/** The logic log instance, use only one static logic log instance for MF */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * SQL text goes to its own "MatrixSQL" log, so statement tracing can be turned on separately
	 * from the logic log.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Retrieves a specified activity instance.
	 * 
	 * @param aiid
	 *            String activity instance id
	 * @param conn
	 *            Connection db connection
	 * @return ActivityInstanceVO activity instance info
	 * 
	 * @throws ActivityInsNotExistException
	 *             if the activity instance does not exist
	 * @throws MFFoundationException
	 *             if an error occured
	 */
	public ActivityInstanceVO getActivityInsById(String aiid, Connection conn)
			throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a activity instance#" + aiid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			//
			// Prepare the statement and the parameter
			//
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
			sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE, ");
			sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			// The schema string is joined straight onto the table name with no dot between them,
			// so any separator has to be part of the value getSchema() returns.
			sql.append(" FROM " + this.getSchema()
					+ "WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// The id is bound as a parameter rather than joined into the SQL, so its content
			// cannot change the statement.
			stmt.setString(1, aiid);

			//
			// Process the result
			//
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;
			// Each matching row replaces activityIns, so if several rows matched the last one
			// would win; zero rows leave it null for the check below.
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				// The id is set from the argument, not read back from the ACTIVITY_INS_ID column.
				activityIns.setAiid(aiid);
				// This mapper goes with the shorter column list above, which lacks the
				// LAST_MODIFIED_DATE and IS_GOBACK columns that getPreviousActivityIns selects.
				this.getActivityInsDetailFromResultSet(rset, activityIns);
			}
			if (activityIns == null) {
				throw new ActivityInsNotExistException(
						"Unable to get a activity instance for #" + aiid
								+ ", the activity instance doesn't exist");
			}
			return activityIns;
		} catch (SQLException e) {
			log.fatal("Unable to get a activity instance for #" + aiid, e);
			// The SQLException is attached only to the fatal log entry; the thrown exception
			// carries just the message.
			throw new MFFoundationException(
					"Unable to get a activity instance for #" + aiid);
		} finally {
			// Close failures are printed rather than thrown, so they cannot replace the value or
			// exception already leaving the try block.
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
	 * This selects the row whose ACTIVITY_INS_ID equals aiid itself. It differs from
	 * getActivityInsById only by also selecting LAST_MODIFIED_DATE and IS_GOBACK and by mapping
	 * through getActivityInsVOFromResultSet.
	 */
	@Override
	public ActivityInstanceVO getPreviousActivityIns(String aiid, Connection conn)
			throws ActivityInsNotExistException, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get previous activity instance#" + aiid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			//
			// Prepare the statement and the parameter
			//
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql.append("ACTIVATED_DATE,LAST_MODIFIED_DATE,COMPLETED_DATE,STATUS,PENDING_STATUS,ERROR_REASON,");
			sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,IS_PARALLEL_ITEM,PARALLEL_ID,");
			// This column list is read by getActivityInsVOFromResultSet, so the two must change together.
			sql.append("ACTIVITY_INS_ID,START_MODE, FINISH_MODE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,WORK_DURATION,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE, ");
			sql.append("EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,SUBFLOW_PROC_TID,FROM_ACT_INS_ID ");
			sql.append(" FROM " + this.getSchema()
					+ "WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, aiid);

			//
			// Process the result
			//
			rset = stmt.executeQuery();
			ActivityInstanceVO activityIns = null;
			while (rset.next()) {
				activityIns = new ActivityInstanceVO();
				activityIns.setAiid(aiid);
				this.getActivityInsVOFromResultSet(rset, activityIns);
			}
			if (activityIns == null) {
				throw new ActivityInsNotExistException(
						"Unable to get a activity instance for #" + aiid
								+ ", the activity instance doesn't exist");
			}
			return activityIns;
		} catch (SQLException e) {
			log.fatal("Unable to get a activity instance for #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a activity instance for #" + aiid);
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
