package com.gallarel.engine.foundation.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务实体对象的主要功能处理
 */
public class AbstractTaskStore {

	/**
	 * MatrixLogic receives progress and failure messages, and MatrixSQL receives each statement's
	 * text when debug is enabled.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 依据活动实例ID获得所有相关任务
	 */
	public List getTasksByActIID(String aiid, MFUser user, String sessionId,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			// This column list is repeated in getTasksByProcessIID, and both results go through
			// getTaskVOFromResultSet, so keep the two lists in step.
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql
					.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			// The table name is appended directly after getSchema(), so any schema prefix it
			// returns must end with its own separator.
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE  ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			List taskList = new ArrayList();
			TaskVO task = null;
			// There is no ORDER BY here, so row order is left to the database. An aiid that
			// matches nothing yields an empty list, never null.
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			// The SQLException survives only in this log entry. Callers receive a message without
			// the cause.
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
		} finally {
			// The result set is closed before its statement. A close failure is only printed, so
			// it cannot replace the returned value or the exception already thrown. The connection
			// stays open because the caller owns it.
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
	 * 依据活动实例ID获得所有任务的数量
	 */
	public int getAllTaskCountOfActIns(String aiid, Connection conn)
			throws MFFoundationException {
		// This counts every task row of the activity instance, whatever its status or assign type.
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("COUNT(TASK_ID) ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			// The count query yields one row, so the loop runs once. COUNT(TASK_ID) skips rows
			// whose TASK_ID is NULL.
			while (rset.next()) {
				count = rset.getInt(1);
			}
			return count;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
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
	 * 依据活动实例ID统计任务数量（不含状态为3及分配类型为4、5的任务）
	 */
	public int getCompleteTaskCountOfActIns(String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("COUNT(TASK_ID) ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// This counts tasks that are not in status 3 and whose ASSIGN_TYPE is neither 4 nor 5.
			// It is the same filter isActivityInsCompleted uses, so a result of 0 here means that
			// method returns true. Change the two together.
			sql.append(" ACTIVITY_INS_ID = ?  AND STATUS <>3");
			sql.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			while (rset.next()) {
				count = rset.getInt(1);
			}
			return count;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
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
	 * 依据进程实例ID获得所有任务
	 */
	public List getTasksByProcessIID(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql
					.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// The oldest received task comes first in the returned list.
			sql.append(" PROCESS_INS_ID = ? ORDER BY RECEIVED_DATE ASC ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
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
	 * 依据顶层进程实例ID获得其下所有进程实例的任务信息
	 */
	public List getTaskInfosByProcIID(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT ACTIVITY_INS_ID,TASK_IID,OWNER,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,STATUS, LAST_MODIFIED_DATE,RECEIVED_DATE,EXATTRIBUTEH,IS_GOBACK ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// The subquery widens the search from one process instance to every instance whose
			// TOP_PIID is piid, so tasks of sub-processes are included. Only rows with
			// COMPLETE_TYPE at most 1 are kept, and a NULL COMPLETE_TYPE fails that comparison and
			// is dropped.
			sql
					.append(" PROCESS_INS_ID in (SELECT PROCESS_INS_ID FROM ")
					.append(getSchema())
					.append("WF_INS_PROCESS WHERE TOP_PIID=?) AND COMPLETE_TYPE <= 1 ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskInfoList = new ArrayList();
			TaskViewVO task = null;
			while (rset.next()) {
				task = new TaskViewVO();
				String actInsId = rset.getString(1);
				rset.getString(2);
				String owner = rset.getString(3);
				int type = rset.getInt(4);
				String userId = rset.getString(5);
				String depId = rset.getString(6);
				String roleId = rset.getString(7);
				int status = rset.getInt(8);
				Timestamp lastModifiedDate = rset.getTimestamp(9);
				Timestamp receivedDate = rset.getTimestamp(10);
				String exH = rset.getString(11);
				int isGoBack = rset.getInt(12);

				task.setActInsId(actInsId);
				task.setOwnerId(owner);
				task.setType(TaskType.valueToType(type));
				task.setUserId(userId);
				task.setDepId(depId);
				task.setRoleId(roleId);
				task.setCompletedTime(lastModifiedDate);
				task.setReceiveTime(receivedDate);
				task.setStatus(TaskStatus.valueToStatus(status));
				task.setBusStatus(exH);
				// getInt gives 0 for a NULL IS_GOBACK, so only a stored 1 marks the view as
				// go-back. Any other value leaves the flag untouched.
				if (isGoBack == 1)
					task.setGoBack(true);
				taskInfoList.add(task);
			}
			return taskInfoList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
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
	 * 依据顶层进程实例ID从历史表获得任务信息
	 */
	public List getTaskHisInfosByProcIID(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT ACTIVITY_INS_ID,TASK_IID,OWNER,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,STATUS, LAST_MODIFIED_DATE,RECEIVED_DATE ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_HIS_TASK WHERE ");
			// The history tables are read with no COMPLETE_TYPE filter, so every archived task
			// under the top instance is returned. IS_GOBACK and EXATTRIBUTEH are not selected, so
			// busStatus and goBack are never set on these views.
			sql.append(" PROCESS_INS_ID in (SELECT PROCESS_INS_ID FROM ")
					.append(getSchema())
					.append("WF_HIS_PROCESS WHERE TOP_PIID=?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskInfoList = new ArrayList();
			TaskViewVO task = null;
			while (rset.next()) {
				task = new TaskViewVO();
				String actInsId = rset.getString(1);
				rset.getString(2);
				String owner = rset.getString(3);
				int type = rset.getInt(4);
				String userId = rset.getString(5);
				String depId = rset.getString(6);
				String roleId = rset.getString(7);
				int status = rset.getInt(8);
				Timestamp lastModifiedDate = rset.getTimestamp(9);
				Timestamp receivedDate = rset.getTimestamp(10);

				task.setActInsId(actInsId);
				task.setOwnerId(owner);
				task.setType(TaskType.valueToType(type));
				task.setUserId(userId);
				task.setDepId(depId);
				task.setRoleId(roleId);
				task.setCompletedTime(lastModifiedDate);
				task.setReceiveTime(receivedDate);
				task.setStatus(TaskStatus.valueToStatus(status));
				taskInfoList.add(task);
			}
			return taskInfoList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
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
	 * 依据活动实例ID获得所有任务的处理人列表
	 */
	public List getTaskOwnersOfActIID(String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get the tasks's owner list of activity instance #"
					+ aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT OWNER FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			// Unlike the performer queries, this keeps duplicates and nulls, one entry per task
			// row, in whatever order the database returns.
			List ownerList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				String owner = rset.getString(1);
				ownerList.add(owner);
			}
			return ownerList;
		} catch (SQLException e) {
			log.fatal(
					"Unable to get the tasks's owner list of activity instance #"
							+ aiid, e);
			throw new MFFoundationException(
					"Unable to get the tasks's owner list of activity instance #"
							+ aiid);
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
	 * 依据活动实例ID判断活动实例所有的任务是否都已经完成，如果完成返回true，否则返回false
	 */
	public boolean isActivityInsCompleted(String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("judge the tasks of activity instance #" + aiid
					+ "completed or not");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("count(ACTIVITY_INS_ID) FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// This is the same filter as getCompleteTaskCountOfActIns. Tasks in status 3, and
			// tasks of assign type 4 or 5, never keep the activity open.
			sql.append(" ACTIVITY_INS_ID = ?  AND STATUS <>3");
			sql.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			// COUNT always returns exactly one row, so this stays true only when the count is 0.
			// An activity instance with no task rows at all counts as completed.
			boolean isCompleted = true;
			while (rset.next()) {
				int number = rset.getInt(1);
				if (number >= 1) {
					isCompleted = false;
				}
			}
			log.debug("the flag of isActivityInsCompleted is:" + isCompleted);
			return isCompleted;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to judge the tasks of activity instance #" + aiid
									+ "completed or not", e);
			throw new MFFoundationException(
					"Unable to judge the tasks of activity instance #" + aiid
							+ "completed or not");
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

	

	/*
	 * 依据活动实例ID获得所有参与者
	 */
	public Set getPerformersOfAIID(String aiid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get performers of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT USER_ID FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// Status 3 is bound as the second parameter, and rows with that status are left out.
			// This query reads USER_ID, while getPerformersOfPIID reads OWNER and applies no
			// status filter.
			sql.append(" ACTIVITY_INS_ID = ? AND STATUS <> ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			stmt.setInt(2, 3);
			rset = stmt.executeQuery();

			// The set drops duplicate users. A NULL USER_ID becomes a single null element, which
			// HashSet accepts.
			Set performers = new HashSet();
			while (rset.next()) {
				String owner = rset.getString(1);
				performers.add(owner);
			}
			return performers;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the performers of activity instance #"
					+ aiid, e);
			throw new MFFoundationException(
					"Unable to get the performers of activity instance #"
							+ aiid);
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

	/*
	 * 依据流程实例ID获得所有参与者
	 */
	public Set getPerformersOfPIID(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled())
			log.debug("get performers of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT OWNER FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			// Duplicate owners collapse into one entry. Tasks in every status count here, unlike
			// in getPerformersOfAIID.
			Set performers = new HashSet();
			while (rset.next()) {
				String owner = rset.getString(1);
				performers.add(owner);
			}
			return performers;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the performers of process instance #"
					+ piid, e);
			throw new MFFoundationException(
					"Unable to get the performers of process instance #" + piid);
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

}
