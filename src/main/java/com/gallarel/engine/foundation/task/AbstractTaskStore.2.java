package com.gallarel.engine.foundation.task;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes task rows into WF_INS_TASK on a connection the caller owns. Nothing here commits, rolls
 * back or closes that connection, so rows already written stay part of the caller's transaction if
 * a later row fails.
 */
public class AbstractTaskStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 创建加签任务
	 */
	public void createSubstitutedTasksOfActivity(
			ActivityInstanceVO activityIns,
			Timestamp curTime,
			int status, IdentityHashMap substitorIdMap, Connection conn)
			throws MFFoundationException {
		// For each original user (map key) this writes two rows. The first is a task assigned to
		// the substitute (map value). The second is a row for the original user that is already
		// given STATUS 3 and COMPLETE_TYPE 2.
		if (log.isDebugEnabled()) {
			log.debug("create tasks of a activity #" + activityIns.getActivityName());
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			// getSchema() is joined to the table name with no separator, so any schema prefix it
			// returns must carry its own trailing dot.
			sql.append("INSERT INTO  " + getSchema() + "WF_INS_TASK(");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE,USER_ID, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql
					.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql
					.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			// There are 36 placeholders, and every loop below must bind exactly 36 values in
			// column order. That is 7 ids, then TASK_TYPE at 8, USER_ID at 9, STATUS at 20,
			// TASK_IID at 21, ASSIGN_TYPE at 22, the eight EXATTRIBUTE columns at 27 to 34, and
			// TENANT_ID and ORG_ID at 35 and 36.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// The map is an IdentityHashMap, so keys are compared by reference. Two equal user-id
			// strings held as different objects give two entries and two rows each. Both loops
			// walk keySet() separately, so the map must not change between them.
			Iterator userIte = substitorIdMap.keySet().iterator();
			while (userIte.hasNext()) {
				// Each row gets its own sequence number from the same connection, so every row has
				// a distinct TASK_IID.
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的是执行任务
				stmt.setInt(++i, 1);

				// The substitute becomes the executor of this row, and the original user goes into
				// FROM_USER_ID further down.
				stmt.setString(++i, substitutorId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				// This row is a pending task, so LAST_MODIFIED_DATE stays null. The second loop
				// sets it to curTime.
				stmt.setTimestamp(++i, null);
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);

				// ASSIGN_TYPE
				stmt.setInt(++i, 2);

				stmt.setString(++i, userId);
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				stmt.setInt(++i, 0);

				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				stmt.setString(++i, MAppContext.getTenantId());
				stmt.setString(++i, MAppContext.getOrgId());
				stmt.executeUpdate();
			}

			// This loop writes the original user's row. USER_ID is the original user and
			// TARGET_USER_ID is the substitute.
			Iterator userIte1 = substitorIdMap.keySet().iterator();
			while (userIte1.hasNext()) {
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte1.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的加签任务
				stmt.setInt(++i, 1);

				stmt.setString(++i, userId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				stmt.setTimestamp(++i, curTime);// LAST_MODIFIED_DATE
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());

				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				// STATUS 3 with COMPLETE_TYPE 2 is the same pair that
				// createSubstitutedTasksOfActivity2 writes when it ends an original user's task.
				stmt.setInt(++i, 3);
				stmt.setString(++i, newTaskId);
				// ASSIGN_TYPE
				stmt.setInt(++i, 1);

				stmt.setString(++i, null);
				stmt.setString(++i, substitutorId);

				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);

				stmt.setInt(++i, 2);


				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				// TENANT_ID and ORG_ID (35 and 36) are not bound in this loop. A PreparedStatement
				// keeps bound values between executions, so these rows reuse what the first loop
				// bound last. The first loop must therefore run first on this same statement.
				stmt.executeUpdate();
			}

		} catch (SQLException e) {
			// The MFFoundationException carries only a message, so the underlying cause appears
			// only in this log entry.
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), e);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} finally {
			// Only the statement is closed here.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 为替代人创建任务，并终止原执行人的任务
	 */
	public void createSubstitutedTasksOfActivity2(
			ActivityInstanceVO activityIns,
			Timestamp curTime,
			int status, IdentityHashMap substitorIdMap, Connection conn)
			throws MFFoundationException {
		// For each original user (map key) this inserts a task for the substitute, as the first
		// loop of createSubstitutedTasksOfActivity does. It then marks the original user's
		// existing rows in this activity instance as ended.
		if (log.isDebugEnabled()) {
			log.debug("create tasks of a activity #" + activityIns.getActivityName());
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("INSERT INTO  " + getSchema() + "WF_INS_TASK(");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE,USER_ID, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql
					.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql
					.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			Iterator userIte = substitorIdMap.keySet().iterator();
			while (userIte.hasNext()) {
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的是执行任务
				stmt.setInt(++i, 1);

				stmt.setString(++i, substitutorId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				stmt.setTimestamp(++i, null);
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);

				// ASSIGN_TYPE
				stmt.setInt(++i, 2);

				stmt.setString(++i, userId);
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				stmt.setInt(++i, 0);

				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				stmt.setString(++i, MAppContext.getTenantId());
				stmt.setString(++i, MAppContext.getOrgId());
				stmt.executeUpdate();
			}
			// The insert statement is closed before the update is prepared, and the finally block
			// closes the update statement. If preparing the update fails, stmt still refers to the
			// closed insert statement, and closing a closed JDBC statement has no effect.
			stmt.close();
			sql = new StringBuffer();
			sql.append("UPDATE  " + getSchema() + "WF_INS_TASK");
			sql.append(" SET LAST_MODIFIED_DATE=?,TARGET_USER_ID=?,STATUS=?,COMPLETE_TYPE=? ");
			// This matches every row of the user in this activity instance, not just one. All
			// inserts run before any update. So if a user is both a key and another key's
			// substitute, the row just inserted for them is ended as well.
			sql.append(" WHERE ACTIVITY_INS_ID=? AND USER_ID =? ");
			stmt = conn.prepareStatement(sql.toString());

			Iterator userIte1 = substitorIdMap.keySet().iterator();
			while (userIte1.hasNext()) {
				IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte1.next();
				String substitutorId = (String) substitorIdMap.get(userId);

				stmt.setTimestamp(1, curTime);
				stmt.setString(2, substitutorId);
				stmt.setInt(3, 3);//原任务终止
				stmt.setInt(4, 2);//被减签
				stmt.setString(5, activityIns.getAiid());
				stmt.setString(6, userId);
				//执行更新
				stmt.executeUpdate();
			}


		} catch (SQLException e) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), e);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
