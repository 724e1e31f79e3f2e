package com.gallarel.engine.foundation.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskStatisticItem;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTaskStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * get a from user's task
	 * 
	 */
	public Task getTaskFromOther(String aiid, String fromUserId, int type, Connection conn)
			throws TaskNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get from other's task of act ins#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER,ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");

			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");

			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ACTIVITY_INS_ID = ? AND FROM_USER_ID = ? AND ASSIGN_TYPE=? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			stmt.setString(2, fromUserId);
			stmt.setInt(3, type);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get from other's  task for #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get from other's task for #" + aiid);

		} finally {
			try {
				if (rs != null) {
					rs.close();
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
	 * update re-starter info
	 * 
	 */
	public boolean updateStarterInfo(String aiid, String userId, Connection conn)
		throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE=?,STARTER=? WHERE ACTIVITY_INS_ID = ?");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setString(2, userId);
			stmt.setString(3, aiid);

			int rows = stmt.executeUpdate();
			if (rows <= 0) {
				return false;
			}
		} catch (SQLException e) {
			log.fatal("Unable to update re starter info", e);
			throw new MFFoundationException("Unable to update re starter info");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * update task ownership
	 * 
	 */
	public void updateOwnerInfoOfOtherTasks(String aiid, String taskId, String userId,
			Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET OWNER=? WHERE ACTIVITY_INS_ID = ? AND STATUS <>? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, userId);
			stmt.setString(2, aiid);
			stmt.setInt(3, 3);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update re starter info", e);
			throw new MFFoundationException("Unable to update re starter info");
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
	 * the method to get a task by its id for query
	 * 
	 */
	public Task getTaskForQuery(String taskId, Connection conn) throws TaskNotExist,
			MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId + "for query");
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE TASK_IID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			log.fatal("Unable to get task for #" + taskId, e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	public Task getTaskHistoryForQuery(String taskId, Connection conn)
			throws TaskNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId + "for query");
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_HIS_TASK WHERE TASK_IID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			log.fatal("Unable to get task history for #" + taskId, e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	public String getActivityTmplId(String taskId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId);
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql
					.append(" SELECT ACTIVITY_TMPL_ID FROM  " + getSchema()
							+ "WF_INS_ACTIVITY WHERE ");

			sql.append(" ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID ");
			sql.append(" FROM " + getSchema() + "WF_INS_TASK WHERE TASK_IID = ?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			String atid = null;
			while (rs.next()) {
				atid = rs.getString(1);
			}

			return atid;
		} catch (SQLException e) {
			log.fatal("Unable to get activity template id for #" + taskId, e);
			throw new MFFoundationException("Unable to get activity template id for #"
					+ taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	public String getTaskOwner(String taskId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get owner of a task of #" + taskId);
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append(" SELECT OWNER FROM  " + getSchema() + "WF_INS_TASK WHERE ");

			sql.append(" TASK_IID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			String owner = null;
			while (rs.next()) {
				owner = rs.getString(1);
			}

			return owner;
		} catch (SQLException e) {
			log.fatal("Unable to get activity template id for #" + taskId, e);
			throw new MFFoundationException("Unable to get activity template id for #"
					+ taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
	 * the method to get the current task numbers of the user, grouped by process, on a filter
	 * 
	 */
	public List getTaskStatisticByProcName(MFUser user, String filter, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get current task number statistic of process name");
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;
		try {
			String securityStr = generateCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_DEF_ID, COUNT(*)");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");
			sql.append(securityStr);
			if (!CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" AND ( ");
				sql.append(filter);
				sql.append(" ) ");
			}
			sql.append(" GROUP BY PROCESS_DEF_ID ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			setUserParameters(user, stmt, 0);
			rset = stmt.executeQuery();

			List statisticItems = new ArrayList();
			HashMap numberMap = new HashMap();
			while (rset.next()) {
				String processId = rset.getString(1);
				int itemNumber = rset.getInt(2);
				numberMap.put(processId, itemNumber);
			}
			if (numberMap.size() > 0) {
				rset.close();
				stmt.close();
				sql = new StringBuffer();
				sql.append(" SELECT M_PROCESS_ID,M_NAME FROM " + getSchema()
						+ "WF_TMPL_PROCESS_TREE WHERE ");
				for (int i = 0; i < numberMap.size(); i++) {
					sql.append(" M_PROCESS_ID = ? ");
					if (i < numberMap.size() - 1) {
						sql.append(" OR ");
					}
				}

				sql.append(" ORDER BY M_NAME ASC ");

				stmt = conn.prepareStatement(sql.toString());
				int k = 0;
				Iterator iter = numberMap.keySet().iterator();
				while (iter.hasNext()) {
					String itemId = (String) iter.next();
					k += 1;
					stmt.setString(k, itemId);
				}

				rset = stmt.executeQuery();

				while (rset.next()) {
					String id = rset.getString(1);
					String name = rset.getString(2);
					int number = ((Integer) numberMap.get(id)).intValue();
					TaskStatisticItem item = new TaskStatisticItem();
					item.setItemId(id);
					item.setItemName(name);
					item.setItemNumber(number);
					statisticItems.add(item);
				}
			}

			return statisticItems;
		} catch (SQLException e) {
			log
					.fatal("Unable to get current task number statistic of process name",
							e);
			throw new MFFoundationException(
					"Unable to get current task number statistic of process name");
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
	 * the method to query the task count for the member's task view on a filter
	 * 
	 */
	public int queryTaskCount(MFUser user, String filter, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get current task number statistic of process name");
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;
		try {
			String securityStr = generateCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(*)");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");

			sql.append(securityStr);

			if (!CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" AND ( ");
				sql.append(filter);
				sql.append(" ) ");
			}

			if (MAppProperties.getInstance().isTenantEnable()) {

				sql.append(" AND ");

				sql.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");

			}

			if (MAppProperties.getInstance().isGroupEnable()) {

				sql.append(" AND ");

				sql.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");

			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			setUserParameters(user, stmt, 0);

			rset = stmt.executeQuery();

			int itemNumber = 0;
			while (rset.next()) {

				itemNumber = rset.getInt(1);

			}

			return itemNumber;
		} catch (SQLException e) {
			log
					.fatal("Unable to get current task number statistic of process name",
							e);
			throw new MFFoundationException(
					"Unable to get current task number statistic of process name");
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
	 * query biz task count by filter
	 * 
	 */
	public int queryBizTaskCount(MFUser user, QueryBizTaskModel queryModel, String filter,
			Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug("query biz tasks of filter#" + filter);
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;

		ResultSet rsSize = null;

		PreparedStatement stmtSize = null;

		try {

			String securityStr = generateTOCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");

			sqlSize.append(getFromStr(queryModel));
			sqlSize.append(" WHERE ");
			sqlSize.append(queryModel.getAssosiationFilter());
			if (!CommonUtil.isNullOrEmpty(filter)) {
				sqlSize.append(" AND (");
				sqlSize.append(filter);
				sqlSize.append(" ) ");
			}

			sqlSize.append(" AND (");
			sqlSize.append(securityStr);
			sqlSize.append(" ) ");

			if (MAppProperties.getInstance().isTenantEnable()) {

				sqlSize.append(" AND ");

				sqlSize.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");

			}

			if (MAppProperties.getInstance().isGroupEnable()) {

				sqlSize.append(" AND ");

				sqlSize.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");

			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			int i = 0;
			i = setUserParameters(user, stmtSize, i);

			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);

			return totalSize;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query biz tasks of filter#" + filter, e);
			throw new MFFoundationException("Unable to query biz tasks of filter#"
					+ filter);

		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
