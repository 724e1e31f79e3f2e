package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.identity.MFUser;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process store: creates, starts, suspends and terminates process instances,
 * and looks up their sub-processes through SQL.
 */
public class AbstractProcessStore extends SuperProcessStore {

	/**
	 * Logic and SQL go to separate categories so that statement logging can be switched on by
	 * itself.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");

	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 返回数据库SCHEMA值，子类可以覆写
	 *
	 * @return
	 */
	@Override
	protected String getSchema() {
		// The schema is returned with a trailing dot so it can be put straight in front of a table
		// name. For example, schema WF gives WF.WF_INS_PROCESS. When no schema is set or it is
		// blank, the table name stays unqualified. Only the emptiness check uses the trimmed
		// value.
		String schema = MFSystemProperties.getInstance().getSchema();
		if (schema != null && schema.trim().length() > 0) {
			return new StringBuilder(schema).append(".").toString();
		} else {
			return "";
		}
	}

	/**
	 * Creates a process instance in persistence storage
	 *
	 * @param processIns
	 *            The new process instance to create
	 * @throws MFFoundationException
	 * @return the process instance with its new piid set
	 */
	public ProcessInstanceVO createProcessIns(final ProcessInstanceVO processIns, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("create new process #").append(processIns.getProcessName()).toString());
		}

		// Set up JDBC elements
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;

		try {
			// The id is drawn from the sequence on the same connection before the insert, so it
			// can be written into PROCESS_INS_ID and reused for TOP_PIID.
			String newPIID = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_PROCESS", conn);
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_INS_PROCESS(").toString());
			sql.append("PROCESS_INS_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,EXPIRED_DATE,PRIORITY");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The order of the ++i calls must match the 29-column list above. PRIORITY is 19,
			// EXATTRIBUTEA to H are 20 to 27, and TENANT_ID and ORG_ID are 28 and 29.
			int i = 0;
			stmt.setString(++i, newPIID);
			stmt.setString(++i, processIns.getPtid());
			stmt.setString(++i, processIns.getPdid());
			stmt.setString(++i, processIns.getPkgtid());
			stmt.setString(++i, processIns.getProcessName());
			stmt.setString(++i, processIns.getDesc());
			stmt.setString(++i, processIns.getCreator());
			stmt.setString(++i, processIns.getStarter());
			stmt.setInt(++i, processIns.getStatus().getValue());
			stmt.setString(++i, processIns.getParentPtid());
			stmt.setString(++i, processIns.getParentPiid());
			stmt.setString(++i, processIns.getParentPName());
			stmt.setTimestamp(++i, processIns.getStartedDate());
			stmt.setTimestamp(++i, processIns.getCreatedDate());
			stmt.setString(++i, processIns.getTopPiid());
			stmt.setString(++i, processIns.getTopPtid());
			stmt.setString(++i, processIns.getTopPName());
			stmt.setTimestamp(++i, processIns.getExpiredDate());
			stmt.setInt(++i, processIns.getPriority());
			ExAttributes exAttrs = processIns.getExAttributes();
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
				// Eight nulls keep the parameter index in step with the eight EXATTRIBUTE columns,
				// so TENANT_ID and ORG_ID still land at 28 and 29.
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

			// An instance that names a top template but no top instance is treated as the top of
			// its own tree, so TOP_PIID is set to its own new id after the insert.
			if (processIns.getTopPtid() != null && processIns.getTopPiid() == null) {
				StringBuffer sql1 = new StringBuffer();
				sql1.append(
						new StringBuilder("UPDATE ").append(getSchema()).append("WF_INS_PROCESS SET TOP_PIID = ? ").toString());
				sql1.append(" WHERE PROCESS_INS_ID = ? ");
				stmt1 = conn.prepareStatement(sql1.toString());

				if (sqlLog.isDebugEnabled()) {
					sqlLog.debug(sql1.toString());
				}
				stmt1.setString(1, newPIID);
				stmt1.setString(2, newPIID);
				stmt1.executeUpdate();
			}

			// The piid is set on the value object only after every statement succeeded. On failure
			// the object keeps its previous piid.
			processIns.setPiid(newPIID);
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create process for #").append(processIns.getProcessName()).toString(),
					e);
			throw new MFFoundationException(
					new StringBuilder("Unable to create  process for #").append(processIns.getProcessName()).toString(), e);

		} catch (Exception ee) {
			ee.printStackTrace();
			log.fatal(new StringBuilder("Unable to create process for #").append(processIns.getProcessName()).toString(),
					ee);
			throw new MFFoundationException(
					new StringBuilder("Unable to create  process for #").append(processIns.getProcessName()).toString(), ee);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (stmt1 != null) {
					stmt1.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return processIns;
	}

	/**
	 * Starts a process instance
	 *
	 * @param piid 流程实例ID
	 * @param starter 流程的启动者
	 * @param startDate 启动时间
	 * @param expectedDate 到期时间
	 * @param StartStatus 运行状态
	 */
	public void startProcessIns(String piid, String starter, Timestamp startDate, Timestamp expectedDate, int StartStatus,
			Connection conn) throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("start process instance#").append(piid).append(" starter is: ").append(starter)
					.toString());
		}
		// Set up JDBC elements
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_PROCESS SET STARTED_DATE = ?, STATUS = ? ,STARTER = ? , EXPIRED_DATE = ?").toString());
			sql.append(" WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setTimestamp(1, startDate);
			// The status is written as given, whatever the row's current status.
			stmt.setInt(2, StartStatus);
			stmt.setString(3, starter);
			if (expectedDate == null) {
				stmt.setNull(4, java.sql.Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(4, expectedDate);
			}
			stmt.setString(5, piid);
			final int num = stmt.executeUpdate();
			// Zero updated rows means no instance has this id. ProcessInsNotExist is not an
			// SQLException, so it passes the catch below unchanged.
			if (num <= 0) {
				throw new ProcessInsNotExist("Process Instance doesn't exist");
			}

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to start process for #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder("Unable to start  process for #").append(piid).toString(),
					e);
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

	/**
	 * Suspends a process instance
	 *
	 * @param piid
	 *                      流程实例ID
	 * @param user
	 *                      当前动作执行人
	 */
	public void suspendProcessIns(String piid, MFUser user, boolean isDeep, Timestamp operateDate, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("suspend process instance#").append(piid).toString());
		}

		// Set up JDBC elements
		PreparedStatement stmt1 = null;

		try {
			// Activities and tasks are suspended before the process row.
			suspendActivityInsOfProcess(piid, operateDate, conn);
			int newStatus = 5;

			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_PROCESS SET LAST_MODIFIED_DATE = ?, STATUS = ?, PENDING_STATUS=")
					.append(2).toString());
			// Only a process in status 2 moves to status 5, and its PENDING_STATUS records 2. The
			// row count is not checked, so a process in any other status is left unchanged and no
			// error is raised.
			sql1.append(" WHERE PROCESS_INS_ID = ?  AND STATUS = 2");

			stmt1 = conn.prepareStatement(sql1.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}

			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newStatus);
			stmt1.setString(3, piid);

			stmt1.executeUpdate();

			// getSubProcesses returns descendants at every level, not only direct children.
			if (isDeep) {
				List subProcesses = getSubProcesses(piid, conn);
				Iterator ite = subProcesses.iterator();
				while (ite.hasNext()) {
					String subPiid = (String) ite.next();
					suspendProcessIns(subPiid, user, true, operateDate, conn);
				}
			}

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to suspend process for #").append(piid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to suspend  process for #").append(piid).toString());

		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Suspends a process instance for a activity instance
	 *
	 * @param aiid
	 *                      活动实例ID
	 */
	public void suspendProcessInsByActInsId(String aiid, Timestamp operateDate, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("suspend process instance by activity instance#").append(aiid).toString());
		}
		// Set up JDBC elements
		PreparedStatement stmt = null;
		ResultSet rset = null;
		PreparedStatement stmt1 = null;
		try {
			String sql = new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_ACTIVITY WHERE ACTIVITY_INS_ID =? ").toString();
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, aiid);

			rset = stmt.executeQuery();

			String piid = null;
			// The loop keeps the last row's id. If no activity matches, piid stays null, and every
			// update below compares against NULL and so matches no rows.
			while (rset.next()) {
				piid = rset.getString(1);
			}
			// This applies the same suspension as suspendProcessIns but never descends into
			// sub-processes.
			suspendActivityInsOfProcess(piid, operateDate, conn);
			int newStatus = 5;

			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_PROCESS SET LAST_MODIFIED_DATE = ?, STATUS = ?, PENDING_STATUS=")
					.append(2).toString());
			sql1.append(" WHERE PROCESS_INS_ID = ?  AND STATUS = 2");

			stmt1 = conn.prepareStatement(sql1.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}

			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newStatus);
			stmt1.setString(3, piid);

			stmt1.executeUpdate();

		} catch (SQLException e) {
			log.fatal(
					new StringBuilder("Unable to suspend process for activity instance#").append(aiid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to suspend  process for activity instance#").append(aiid).toString());

		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (stmt1 != null) {
					stmt1.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get all of sub process instances of current process ,regardless of level
	 * for example: level 1--- level 2 --------level 3----------------level4 the
	 * return process is the process of level 2 level 3 and level4
	 *
	 * @param piid
	 *                      当前流程实例ID
	 * @throws MFFoundationException
	 * @return 子流程列表
	 */
	public List getSubProcesses(String piid, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get sub process instances of current process instance#").append(piid).toString());
		}
		List piids = new ArrayList();
		piids.add(piid);
		List totalPiids = new ArrayList();
		getSubProcesses(piids, totalPiids, conn);
		return totalPiids;
	}

	/**
	 * Walks the tree one level per query. Example: A is parent of B and C, and B is parent of D.
	 * Query 1 with [A] returns [B, C], query 2 with [B, C] returns [D], query 3 with [D] returns
	 * nothing and the recursion stops. Result: [B, C, D].
	 */
	private void getSubProcesses(List piids, List totalPiids, Connection conn) {
		// Set up JDBC elements
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ").toString());

			// piids is never empty here, because the public overload passes one id and the
			// recursion only runs when a level found children. An empty list would leave a
			// dangling WHERE.
			for (int i = 0; i < piids.size(); i++) {
				if (i > 0) {
					sql.append(" OR ");
				}
				sql.append(" PARENT_PIID = ? ");
			}
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			for (int i = 0; i < piids.size(); i++) {
				String piid = (String) piids.get(i);
				stmt.setString(i + 1, piid);
			}
			rs = stmt.executeQuery();
			List subProcessIds = new ArrayList();
			while (rs.next()) {
				String subPiid = rs.getString(1);
				// totalPiids keeps first-seen order without duplicates. The starting piid is not
				// added to it, so it is not part of the result.
				if (!totalPiids.contains(subPiid)) {
					totalPiids.add(subPiid);
				}
				if (!subProcessIds.contains(subPiid)) {
					subProcessIds.add(subPiid);
				}
			}

			if (subProcessIds.size() > 0) {
				getSubProcesses(subProcessIds, totalPiids, conn);
			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to suspend process for #").append(piids).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to suspend  process for #").append(piids).toString(), e);

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Terminate a process instance
	 *
	 * @param piid
	 *                      流程实例ID
	 * @param user
	 *                      当前动作执行人
	 * @param operateDate
	 *                      当前操作时间
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	public void terminateProcessIns(String piid, MFUser user, Timestamp operateDate, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("terminate process instance#").append(piid).toString());
		}

		// Set up JDBC elements
		PreparedStatement stmt4 = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;

		try {
			StringBuffer sql4 = new StringBuffer();
			sql4.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_TASK SET LAST_MODIFIED_DATE = ?, STATUS =").append(4).toString());
			// Terminate runs bottom-up: tasks, then activities, then the process. Tasks already in
			// status 3 keep their status, and all others become 4.
			sql4.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");
			stmt4 = conn.prepareStatement(sql4.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql4.toString());
			}

			stmt4.setTimestamp(1, operateDate);
			stmt4.setString(2, piid);

			stmt4.executeUpdate();
			// Each statement is closed as soon as it has run. The finally block closes it again,
			// and JDBC treats closing an already closed statement as having no effect.
			stmt4.close();

			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, STATUS = ").append(4)
					.toString());
			// Activities in status 3 or 8 keep their status. All other activities become 4.
			sql1.append(" WHERE PROCESS_INS_ID = ? AND (( STATUS <>3");
			sql1.append(" AND STATUS <>8");
			sql1.append(" ) OR ( (ACTIVITY_TYPE = 2");
			sql1.append(" OR ACTIVITY_TYPE = 3");
			sql1.append(" ) AND STATUS =6 ))");

			stmt1 = conn.prepareStatement(sql1.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}

			stmt1.setTimestamp(1, operateDate);
			stmt1.setString(2, piid);

			stmt1.executeUpdate();
			stmt1.close();

			int newStatus = 4;

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_PROCESS SET LAST_MODIFIED_DATE = ?, STATUS = ? ").toString());
			// Only a process in status 5, 2 or 1 becomes 4. The row count is not checked, so an
			// unknown id or another status ends without error.
			sql.append(" WHERE PROCESS_INS_ID = ? AND ");
			sql.append(" ( STATUS = 5");
			sql.append(" OR STATUS = 2");
			sql.append(" OR STATUS = 1 ) ");

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setTimestamp(1, operateDate);
			stmt.setInt(2, newStatus);
			stmt.setString(3, piid);

			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to terminate process for #").append(piid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to terminate  process for #").append(piid).toString(), e);

		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt4 != null) {
					stmt4.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void suspendActivityInsOfProcess(String piid, Timestamp operateDate, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("suspend activity instances for process#").append(piid).toString());
		}

		// Set up JDBC elements
		PreparedStatement stmt1 = null;
		PreparedStatement stmt3 = null;

		try {
			StringBuffer sql1 = new StringBuffer();
			StringBuffer sql3 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_ACTIVITY SET PENDING_STATUS = STATUS, LAST_MODIFIED_DATE = ?, STATUS = ")
					.append(5).toString());
			// Status 6 is excluded by the first clause, so an activity in status 6 is suspended
			// only when ACTIVITY_TYPE is 2 or 3. PENDING_STATUS keeps each row's status from
			// before suspension.
			sql1.append(" WHERE PROCESS_INS_ID = ? AND (( STATUS <>3");
			sql1.append(" AND STATUS <>8");
			sql1.append(" AND STATUS <>6");
			sql1.append(" ) OR ( (ACTIVITY_TYPE = 2");
			sql1.append(" OR ACTIVITY_TYPE = 3");
			sql1.append(" ) AND STATUS =6 ))");

			stmt1 = conn.prepareStatement(sql1.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}
			stmt1.setTimestamp(1, operateDate);
			stmt1.setString(2, piid);

			stmt1.executeUpdate();

			sql3.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_TASK SET PENDING_STATUS = STATUS, LAST_MODIFIED_DATE = ?, STATUS = ")
					.append(5).toString());
			// Tasks already in status 3 are not suspended. The others save their current status in
			// PENDING_STATUS before becoming 5.
			sql3.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");

			stmt3 = conn.prepareStatement(sql3.toString());
			stmt3.setTimestamp(1, operateDate);
			stmt3.setString(2, piid);

			stmt3.executeUpdate();

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to suspend activities for process #").append(piid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder("Unable to suspend activities for process #").append(piid).toString(), e);

		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
