/*
 * Stores and changes workflow process instances and their dependent rows over plain JDBC: creation
 * and start, suspend, resume, terminate and completion, instance variables, parallel-join flags,
 * administrator lists, history copies and cleanup. Every method takes the caller's Connection and
 * never commits, rolls back or closes it, so a multi-statement operation such as suspendProcessIns
 * or cleanUpProcessIns is atomic only if the caller runs it in one transaction. Table names are
 * prefixed with getSchema(), and most SQL failures are logged and rethrown as
 * MFFoundationException. Suspend and resume work as a pair through PENDING_STATUS: activities and
 * tasks save their old status there while the process row gets 2, and resume copies it back. Full
 * process rows are mapped by getProcessInsVOFromResultSet, which fixes the column order of every
 * SELECT that feeds it.
 */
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
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import java.util.HashSet;
import com.gallarel.api.data.BasicDataType;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import java.util.HashMap;
import java.util.Set;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ReleFormTidInfo;

/**
 * Process store: creates, starts, suspends and terminates process instances,
 * and looks up their sub-processes through SQL.
 */
public class AbstractProcessStore extends SuperProcessStore {

	/**
	 * Logger for method-level events: most methods write a debug line on entry when enabled, and
	 * most failures are written at fatal before being rethrown.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Separate logger that receives the text of most prepared statements at debug level, so SQL
	 * tracing can be turned on apart from the logic log.
	 */
	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 返回数据库SCHEMA值，子类可以覆写
	 *
	 * @return
	 */
	@Override
	protected String getSchema() {
		// Nothing is cached here; the configured schema is read on every call, and every SQL
		// string in this class puts the result directly in front of a table name.
		String schema = MFSystemProperties.getInstance().getSchema();
		if (schema != null && schema.trim().length() > 0) {
			// A schema of "WF" yields "WF.", so WF_INS_PROCESS becomes WF.WF_INS_PROCESS; a null
			// or whitespace-only schema gives no prefix and the tables resolve in the connection's
			// default schema.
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
			// The new id comes from the SQ_WF_INS_PROCESS sequence on the same connection before
			// the insert, so the insert and the optional TOP_PIID update both use it; it is copied
			// into processIns only after both statements succeed.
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

			// i is a running parameter index, so the setters must follow the column list exactly:
			// the 19 core columns take 1 to 19, the eight extended attributes 20 to 27, then
			// TENANT_ID 28 and ORG_ID 29. Adding a column means adding both a ? and a setter at
			// the same position.
			int i = 0;
			stmt.setString(++i, newPIID);
			stmt.setString(++i, processIns.getPtid());
			stmt.setString(++i, processIns.getPdid());
			stmt.setString(++i, processIns.getPkgtid());
			stmt.setString(++i, processIns.getProcessName());
			stmt.setString(++i, processIns.getDesc());
			stmt.setString(++i, processIns.getCreator());
			stmt.setString(++i, processIns.getStarter());
			// getStatus() must be non-null here, because its getValue() is dereferenced to get the
			// integer status written to the row.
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
			// Without extended attributes, all eight columns are still bound as VARCHAR NULLs, so
			// the index reaches 28 for TENANT_ID on both branches.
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
			// Tenant and organization come from MAppContext rather than from processIns, so the
			// row is stamped with whatever the context reports at the time of the call.
			stmt.setString(++i, MAppContext.getTenantId());
			stmt.setString(++i, MAppContext.getOrgId());
			stmt.executeUpdate();

			// A top template id with no top instance id marks the new instance as its own top: the
			// row just inserted is updated so TOP_PIID equals its PROCESS_INS_ID. Example:
			// TOP_PTID set, TOP_PIID null and new id 1001 give TOP_PIID 1001 in the row.
			// processIns itself keeps its null topPiid; only setPiid is applied to it.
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

			processIns.setPiid(newPIID);
		} catch (SQLException e) {
			// Both handlers log at fatal and rethrow as MFFoundationException with the cause
			// attached; the second also catches failures from the id generator. Rows already
			// written stay on conn for the caller to commit or roll back.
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
			// Each statement is closed only if it was prepared, and a close failure is printed
			// instead of thrown, so it cannot replace the exception already in flight.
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
	 * @param startStatus 运行状态
	 */
	public void startProcessIns(String piid, String starter, Timestamp startDate, Timestamp expectedDate, int startStatus,
			Connection conn) throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("start process instance#").append(piid).append(" starter is: ").append(starter)
					.toString());
		}
		// Set up JDBC elements
		PreparedStatement stmt = null;
		// Only the row for piid is touched and no current status is required, so calling it again
		// overwrites the start date, status, starter and expiry.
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
			stmt.setInt(2, startStatus);
			stmt.setString(3, starter);
			// A null expiry is bound through setNull with the TIMESTAMP type, which clears any
			// earlier EXPIRED_DATE.
			if (expectedDate == null) {
				stmt.setNull(4, java.sql.Types.TIMESTAMP);
			} else {
				stmt.setTimestamp(4, expectedDate);
			}
			stmt.setString(5, piid);
			// An update count of zero means no row has this id, and it is reported as
			// ProcessInsNotExist.
			final int num = stmt.executeUpdate();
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

		// Activities and tasks are suspended before the process row, each saving its old status in
		// PENDING_STATUS. The process row then moves from status 2 to 5 and gets PENDING_STATUS 2
		// as a literal, which resumeProcessIns later copies back into STATUS.
		try {
			suspendActivityInsOfProcess(piid, operateDate, conn);
			int newStatus = 5;

			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_PROCESS SET LAST_MODIFIED_DATE = ?, STATUS = ?, PENDING_STATUS=")
					.append(2).toString());
			// The update count is not examined: a process in a status other than 2 keeps its row
			// unchanged and no exception is raised, although the activity and task updates above
			// have already been applied.
			sql1.append(" WHERE PROCESS_INS_ID = ?  AND STATUS = 2");

			stmt1 = conn.prepareStatement(sql1.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}

			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newStatus);
			stmt1.setString(3, piid);

			stmt1.executeUpdate();

			// With isDeep, every descendant returned by getSubProcesses (all levels, not only
			// children) is suspended with isDeep false, because passing true again would walk each
			// subtree a second time. Example: A with child B and grandchild C yields [B, C], and
			// each is suspended exactly once.
			if (isDeep) {
				List subProcesses = getSubProcesses(piid, conn);
				Iterator ite = subProcesses.iterator();
				while (ite.hasNext()) {
					String subPiid = (String) ite.next();
					suspendProcessIns(subPiid, user, false, operateDate, conn);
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
		// Finds the owning process through WF_INS_ACTIVITY, then applies the same activity, task
		// and process updates as suspendProcessIns for that process, without going into
		// sub-processes.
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
			// The loop keeps the last PROCESS_INS_ID returned. If no activity matches, piid stays
			// null; in SQL an equality with a null parameter matches no row, so the later updates
			// change nothing and no exception reports it.
			while (rset.next()) {
				piid = rset.getString(1);
			}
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
		// The seed list holds only piid. This method does not add piid itself to totalPiids, which
		// collects descendants while the private helper walks down one level per query.
		List piids = new ArrayList();
		piids.add(piid);
		List totalPiids = new ArrayList();
		getSubProcesses(piids, totalPiids, conn);
		return totalPiids;
	}

	/**
	 * Breadth-first walk: each call fetches every instance whose PARENT_PIID is one of piids with
	 * a single OR query, adds unseen ids to totalPiids, and recurses on that level's children
	 * until a level returns none. Example: A has children B and C, and B has child D; call 1 binds
	 * A and finds B and C, call 2 binds B and C and finds D, call 3 binds D and finds nothing,
	 * giving [B, C, D].
	 */
	private void getSubProcesses(List piids, List totalPiids, Connection conn) {
		// Set up JDBC elements
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(
					new StringBuilder("SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ").toString());

			// One PARENT_PIID = ? term is written per id, joined by OR, and bound in the same
			// order below, so the placeholder count always equals piids.size(); the list is never
			// empty here because recursion happens only on a non-empty level.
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
				// totalPiids keeps the overall result free of repeats, while subProcessIds does
				// the same for the ids passed to the next level.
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
			// This private method declares no throws clause, so the MFFoundationException it
			// raises must be unchecked; it propagates through getSubProcesses into callers such as
			// suspendProcessIns and resumeProcessIns.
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

		// Works bottom-up: tasks first, then activities, then the process row, all stamped with
		// operateDate and set to status 4. None of the three update counts is checked, so an
		// unknown piid changes nothing and raises nothing.
		try {
			StringBuffer sql4 = new StringBuffer();
			sql4.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_TASK SET LAST_MODIFIED_DATE = ?, STATUS =").append(4).toString());
			sql4.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");
			stmt4 = conn.prepareStatement(sql4.toString());

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql4.toString());
			}

			stmt4.setTimestamp(1, operateDate);
			stmt4.setString(2, piid);

			stmt4.executeUpdate();
			// Closing inside the try releases each statement before the next is prepared; the
			// finally block closes them again, which JDBC defines as having no effect on an
			// already closed statement.
			stmt4.close();

			StringBuffer sql1 = new StringBuffer();
			sql1.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, STATUS = ").append(4)
					.toString());
			// The activity filter leaves statuses 3 and 8 alone; the ACTIVITY_TYPE branch has the
			// same form as the one in suspendActivityInsOfProcess.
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
			// The process row changes only from status 5, 2 or 1; a process in any other status
			// keeps it, although its tasks and activities were already updated above.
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

	/**
	 * Saves each affected row's current STATUS into PENDING_STATUS and sets STATUS to 5, first for
	 * activities, then for tasks. In SQL every SET expression sees the row's values from before
	 * the update, so PENDING_STATUS = STATUS captures the prior status even though STATUS is
	 * assigned in the same statement. Example: an activity in status 2 ends with PENDING_STATUS 2
	 * and STATUS 5, which resumeActOfProcessIns reverses.
	 */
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
			// Activities in status 3, 8 or 6 are left alone, except that those in status 6 with
			// ACTIVITY_TYPE 2 or 3 are still suspended.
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
			// Every task not in status 3 is suspended; unlike the activity update, this statement
			// is not written to sqlLog.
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

    /**
     * the Log object
     */

    public void resumeProcessIns(String piid, MFUser user,
            boolean isDeep,Timestamp operateDate, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("resume process instance#" + piid);
        }

        PreparedStatement stmt1 = null;

        // The process row is restored only while it is in status 5: STATUS takes PENDING_STATUS
        // and PENDING_STATUS is reset to 0. Example: STATUS 5 with PENDING_STATUS 2, as left by
        // suspendProcessIns, ends as STATUS 2 and PENDING_STATUS 0.
        try {
            StringBuffer sql = new StringBuffer();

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

            // Any count other than 1 is reported as ProcessInsNotExist, including an instance that
            // exists but is not in status 5; its activities and tasks are then left untouched,
            // because resumeActOfProcessIns has not yet run.
            if (row != 1) {
                throw new ProcessInsNotExist(
                        "Unable to resume  process for #" + piid 
                        + ", the process instance doesnt' exist or has not permission!");
            }
            this.resumeActOfProcessIns(piid, operateDate, conn);
            
            // Children are resumed with isDeep false, since getSubProcesses already returns the
            // whole subtree. Each child
            // must itself be in status 5, or its ProcessInsNotExist stops the remaining siblings.
            // Updates already made stay on conn, because commit and rollback belong to the caller.
            if (isDeep) {
                List subProcesses = this.getSubProcesses(piid, conn);
                Iterator ite = subProcesses.iterator();

                while (ite.hasNext()) {

                    String subPiid = (String) ite.next();
                    this.resumeProcessIns(subPiid, user, false, operateDate, conn);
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
     * Reverses suspendActivityInsOfProcess for one process: every activity and task in status 5
     * gets back the status saved in PENDING_STATUS, which is reset to 0. Activities also receive
     * operateDate as ACTIVATED_DATE as well as LAST_MODIFIED_DATE; the task update is not written
     * to sqlLog.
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
    public void completeProcessIns(String piid, Timestamp completeDate,
            int completeStatus, double workingTime,boolean isKeepWIs, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("complete process instance#" + piid);
        }

        PreparedStatement stmt = null;

        PreparedStatement stmt2 = null;


        // Three steps in order: the process row gets completeDate as both COMPLETED_DATE and
        // LAST_MODIFIED_DATE, plus completeStatus and the working time; then every activity not in
        // status 3 becomes ActivityInsStatus._COMPLETED; then, unless isKeepWIs is true, all task
        // rows of the process are deleted.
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
            stmt.setTimestamp(3, completeDate);
            // WORK_DURATION is written with setDouble, while getProcessInsVOFromResultSet reads it
            // back as a long.
            stmt.setDouble(4, workingTime);
            stmt.setString(5, piid);

            int row = stmt.executeUpdate();
            if (stmt != null) {
                stmt.close();
            }
            stmt = null;

            // The check follows the update, so a count of 0 throws before the activity step runs,
            // and a count above 1 also throws, after those rows were already changed on conn.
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
            sql2.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");

            stmt2 = conn.prepareStatement(sql2.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql2.toString());
            }
            stmt2.setTimestamp(1,completeDate);
            stmt2.setInt(2,ActivityInsStatus._COMPLETED);
            stmt2.setTimestamp(3,completeDate);
            stmt2.setString(4, piid);

            stmt2.executeUpdate();
            if (stmt2 != null) {
                stmt2.close();
            }
            stmt2 = null;
            
            // isKeepWIs false removes every task row of the process whatever its status, through
            // deleteTasksOfProcessIns, whose own failures arrive as MFFoundationException.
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
            // A missing instance also yields 0, the same value as a stored status of 0; with
            // several matching rows the last one read wins.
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
            // null is returned both for a missing instance and for a NULL DESCRIPTION.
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
            // null is returned both for a missing instance and for a NULL PROCESS_NAME; with
            // several rows the last one read wins.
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
            // The update count is ignored, so an unknown piid changes nothing and raises nothing.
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
            // A null expectedDate goes straight to setTimestamp; the update count is not checked.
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
            // newStatus is written as given with no check of the current status, unlike the
            // suspend, resume and terminate updates that require a particular starting status.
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
            // ProcessInsStatus._RUNNING is concatenated as a literal, while the timestamp and id
            // are bound; no current status is required for the change.
            sql.append("UPDATE " + this.getSchema() + "WF_INS_PROCESS "
                    + "SET STATUS =" + ProcessInsStatus._RUNNING + ", LAST_MODIFIED_DATE = ? ");
            sql.append(" WHERE PROCESS_INS_ID = ? ");

            stmt = conn.prepareStatement(sql.toString());

            if(sqlLog.isDebugEnabled()){
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, operateDate);
            stmt.setString(2, piid);
            int num = stmt.executeUpdate();
            
            // false means no process row has this piid, and true covers any positive count; this
            // return inside try still passes through finally, which closes the statement.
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
            // The owning process is found by a scalar subquery on WF_INS_ACTIVITY, so the whole
            // change is one statement; when aiid matches no activity the subquery yields NULL and
            // no process row is updated. newStatus is written as given.
            sql.append(" WHERE PROCESS_INS_ID = ");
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
    private ProcessInstanceVO getProcessIns(String piid, boolean isForUpdate, Connection conn)
            throws ProcessInsNotExist, MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("get a process instance#" + piid);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();

            // The column order here is the contract with getProcessInsVOFromResultSet, which reads
            // by position: 23 core columns with PROCESS_INS_ID at 20, then EXATTRIBUTEA to
            // EXATTRIBUTEH at 24 to 31. A new column must be placed at the same position in every
            // such SELECT and in the reader.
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

            // A new VO is built for each row, so if several rows matched, the last one is
            // returned.
            while (rset.next()) {
                processIns = new ProcessInstanceVO();

                this.getProcessInsVOFromResultSet(rset, processIns);
            }

            // setPiid writes the argument over the value the reader took from PROCESS_INS_ID; no
            // row at all raises ProcessInsNotExist.
            if (processIns != null) {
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

	
	

 	public ProcessInstance getProcessInsHistoryById(String piid, Connection conn) throws ProcessInsNotExist,MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a history process instance#" + piid);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// select
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,COMPLETED_DATE,");
			sql.append("LAST_MODIFIED_DATE,PENDING_STATUS,PROCESS_INS_ID,PRIORITY,");
			sql.append("EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH ");
			// from
			sql.append("FROM " + getSchema() + "WF_HIS_PROCESS WHERE PROCESS_INS_ID = ? ");
			// Same column list and mapping as getProcessIns, read from WF_HIS_PROCESS, which
			// moveProcessInsToHistoryById and cleanUpProcessIns fill.
			stmt = conn.prepareStatement(sql.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			
			stmt.setString(1, piid);
			rset = stmt.executeQuery();
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
			}
			if (processIns != null) {
				processIns.setPiid(piid);
			} else {
				throw new ProcessInsNotExist("Process Instance doesn't exist");
			}
			return processIns;
		} catch (SQLException e) {
			log.fatal("Unable to get a process instance for #" + piid, e);
			throw new MFFoundationException("Unable to get a process instance for #" + piid, e);
		} finally {
			try {
				if(rset !=null) {
					rset.close();
				}
				if(stmt !=null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List getRunningProcessInsesAfterStartTime(String calendarId, Timestamp startTime, Timestamp endTime, Connection conn)
		throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get running process instances after start time#" + startTime +", end time:"+endTime);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// select
			sql.append("SELECT A.PROCESS_TMPL_ID,A.PROCESS_DEF_ID,A.PROCESS_INS_ID,A.CREATOR,A.STARTER,A.PROCESS_NAME ");
			// from
			sql.append("FROM " + getSchema() + "WF_INS_PROCESS A WHERE ");
			// calendarId is bound as the DEADLINE_ID that links WF_TMPL_PROCESS to the deadline
			// table, so only instances whose template carries that deadline are returned, and of
			// those only the ones in status 2 or 5.
			sql.append("( A.PROCESS_TMPL_ID IN (SELECT PROCESS_TID FROM " + getSchema()
					+ "WF_TMPL_PROCESS B, WF_TMPL_DEADLINE_ID C WHERE B.DEADLINE_ID=C.DEADLINE_ID ");
			sql.append("AND C.DEADLINE_ID = ? )) ");
			// where
			sql.append("AND ( A.STATUS = 2");
			sql.append(" OR A.STATUS = 5 ) ");
			// The placeholder layout depends on endTime: with it, indexes 2 and 3 bound
			// STARTED_DATE on both sides inclusively; without it only the lower bound at index 2
			// exists. The binding branches below must stay in step with this one.
			if(endTime !=null)
				sql.append("AND A.STARTED_DATE >= ? ")
					.append(" AND A.STARTED_DATE <= ? ");
			else
				sql.append("AND A.STARTED_DATE >= ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			if(endTime !=null) {
				stmt.setString(1, calendarId);
				stmt.setTimestamp(2, startTime);
				stmt.setTimestamp(3, endTime);
			} else {
				stmt.setString(1, calendarId);
				stmt.setTimestamp(2, startTime);
			}
			rset = stmt.executeQuery();
			List processInses = new ArrayList();
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				processIns.setPtid(rset.getString(1));
				processIns.setPiid(rset.getString(3));
				processIns.setCreator(rset.getString(4));
				processIns.setStarter(rset.getString(5));
				processIns.setProcessName(rset.getString(6));
				processInses.add(processIns);
			}
			return processInses;
		} catch (SQLException e) {
			log.fatal("Unable to get running process instances after start time#" + startTime, e);
			throw new MFFoundationException("Unable to get running process instances after start time#" +
					startTime, e);
		} finally {
			try {
				if(rset !=null) {
					rset.close();
				}
				if(stmt !=null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public List queryProcessInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, Connection conn)
		throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("query process instances for#" + filter);
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			// select
			sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
			sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
			sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");
			// from
			sql.append(" FROM " + getSchema() + "WF_INS_PROCESS ");
			// where
			StringBuffer whereFilter = new StringBuffer();
			// filter is inserted verbatim after WHERE, so it must be a complete SQL condition;
			// each later condition is joined with AND and opens its own WHERE only when nothing
			// came before it.
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append("WHERE " + filter);
			}
			if (isAuthorized) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				
				// The authorization condition keeps only instances that have a matching
				// WF_INS_ADMINISTRATOR row; the criteria text comes from generateCriteria, and
				// setUserParameters below binds the user's values into the statement.
				String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
				whereFilter.append(" "+getSchema()+"WF_INS_ADMINISTRATOR where ");
				whereFilter.append(criteria.toString());
				whereFilter.append(" ) ");
			}
			if (MAppProperties.getInstance().isTenantEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				// Tenant and organization ids are embedded as quoted literals rather than bound,
				// so they add no placeholders.
				whereFilter.append(" TENANT_ID = '"+MAppContext.getTenantId()+"' ");
			}
			if (MAppProperties.getInstance().isGroupEnable()) {
				if (whereFilter.length() == 0)
					whereFilter.append("WHERE ");
				else
					whereFilter.append(" AND ");
				whereFilter.append(" ORG_ID = '"+MAppContext.getOrgId()+"' ");
			}
			
			// sortFilter follows the last condition with no separator, so it must begin with a
			// space, for example " ORDER BY STARTED_DATE DESC"; it is appended even when there is
			// no WHERE clause.
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}

			if (whereFilter != null)
				sql = sql.append(whereFilter.toString());

			stmt = conn.prepareStatement(sql.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			// The only binding is setUserParameters starting from counter 0 for the authorization
			// criteria, so filter and sortFilter cannot carry ? placeholders of their own.
			if (isAuthorized) {
				int i = 0;
				i = setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List processList = new ArrayList();
			ProcessInstanceVO processIns = null;
			// Rows are mapped by getProcessInsVOFromResultSet, so the SELECT list above must keep
			// its 31-column order; nothing matching gives an empty list.
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
				processList.add(processIns);
			}
			return processList;
		} catch (SQLException e) {
			if(log.isDebugEnabled()){
				e.printStackTrace();
			}
			log.fatal("Unable to query process instance List for #" + filter, e);
			throw new MFFoundationException("Unable to query process instance List for #" + filter, e);
		} finally {
			try {
				if(rset !=null) {
					rset.close();
				}
				if(stmt !=null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List queryProcessInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser user, Connection conn)
			throws MFFoundationException {
			if (log.isDebugEnabled()) {
				log.debug("query history process instances for#" + filter);
			}
			PreparedStatement stmt = null;
			ResultSet rset = null;
			try {
				StringBuffer sql = new StringBuffer();
				// select
				sql.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
				sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
				sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME, ");
				sql.append("COMPLETED_DATE,LAST_MODIFIED_DATE,PENDING_STATUS,");
				sql.append("PROCESS_INS_ID,PRIORITY,EXPIRED_DATE,WORK_DURATION,");
				sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH");
				// from
				sql.append(" FROM " + getSchema() + "WF_HIS_PROCESS ");
				// where
				StringBuffer whereFilter = new StringBuffer();
				// Same construction as queryProcessInses, but against WF_HIS_PROCESS, with
				// authorization checked in WF_HIS_ADMINISTRATOR, whose rows the history moves copy
				// from WF_INS_ADMINISTRATOR.
				if (filter != null && filter.trim().length() != 0) {
					whereFilter.append("WHERE " + filter);
				}
				if (isAuthorized) {
					if (whereFilter.length() == 0)
						whereFilter.append("WHERE ");
					else
						whereFilter.append(" AND ");
					
					String criteria = generateCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
					whereFilter.append(" PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
					whereFilter.append(getSchema()+"WF_HIS_ADMINISTRATOR where ");
					whereFilter.append(criteria.toString());
					whereFilter.append(" ) ");
				}
				if (MAppProperties.getInstance().isTenantEnable()) {
					if (whereFilter.length() == 0)
						whereFilter.append("WHERE ");
					else
						whereFilter.append(" AND ");
					whereFilter.append(" TENANT_ID = '"+MAppContext.getTenantId()+"' ");
				}
				if (MAppProperties.getInstance().isGroupEnable()) {
					if (whereFilter.length() == 0)
						whereFilter.append("WHERE ");
					else
						whereFilter.append(" AND ");
					whereFilter.append(" ORG_ID = '"+MAppContext.getOrgId()+"' ");
				}
				
				if (sortFilter != null && sortFilter.trim().length() != 0) {
					whereFilter.append(sortFilter);
				}
				
				if (whereFilter != null)
					sql = sql.append(whereFilter.toString());

				stmt = conn.prepareStatement(sql.toString());
				
				if (isAuthorized) {
					int i = 0;
					i = setUserParameters(user, stmt, i);
				}
				// print SQL
				if (sqlLog.isDebugEnabled()) {
		    		sqlLog.debug(sql.toString());
		    	}
				rset = stmt.executeQuery();
				List processList = new ArrayList();
				ProcessInstanceVO processIns = null;
				while (rset.next()) {
					processIns = new ProcessInstanceVO();
					getProcessInsVOFromResultSet(rset, processIns);
					processList.add(processIns);
				}
				return processList;
			} catch (SQLException e) {
				log.fatal("Unable to query process instance List for #" + filter, e);
				throw new MFFoundationException("Unable to query process instance List for #" + filter, e);
			} finally {
				try {
					if(rset !=null) {
						rset.close();
					}
					if(stmt !=null) {
						stmt.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	public void moveProcessInsToHistoryById(String piid, Connection conn) throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("move a process instance#" + piid + " to history");
		}
		PreparedStatement stmt = null;
		try {
			// Copies the instance and six kinds of dependent rows into their WF_HIS_* tables with
			// INSERT ... SELECT *, which needs each history table to match its source column for
			// column; the rows stay in WF_INS_* after this method. Order: process, activities,
			// tasks, variables, administrators, comments, urgency records.
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO " + getSchema() + "WF_HIS_PROCESS SELECT * FROM " + getSchema() + "WF_INS_PROCESS " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			stmt.setString(1, piid);
			// Update counts are not checked: an unknown piid copies nothing and raises nothing.
			stmt.executeUpdate();
			stmt.close();

			StringBuffer sql2 = new StringBuffer();
			sql2.append("INSERT INTO " + getSchema() + "WF_HIS_ACTIVITY SELECT * FROM " + getSchema() + "WF_INS_ACTIVITY " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql2.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql2.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer sql3 = new StringBuffer();
			sql3.append("INSERT INTO " + getSchema() + "WF_HIS_TASK SELECT * FROM " + getSchema() + "WF_INS_TASK " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql3.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql3.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer sql4 = new StringBuffer();
			sql4.append("INSERT INTO " + getSchema() + "WF_HIS_VARIABLE SELECT * FROM " + getSchema() + "WF_INS_VARIABLE " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql4.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql4.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer sql5 = new StringBuffer();
			sql5.append("INSERT INTO " + getSchema() + "WF_HIS_ADMINISTRATOR SELECT * FROM " + getSchema() + "WF_INS_ADMINISTRATOR " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql5.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql5.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer sql6 = new StringBuffer();
			// The comment and urgency tables hold the instance in a PIID column rather than
			// PROCESS_INS_ID.
			sql6.append("INSERT INTO " + getSchema() + "WF_HIS_COMMENT_INFO SELECT * FROM " + getSchema() + "WF_INS_COMMENT_INFO " + "WHERE PIID = ? ");
			stmt = conn.prepareStatement(sql6.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql6.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();
			
			StringBuffer sql7 = new StringBuffer();
			sql7.append("INSERT INTO " + getSchema() + "WF_HIS_URGENCY_INFO SELECT * FROM " + getSchema() + "WF_INS_URGENCY_INFO " + "WHERE PIID = ? ");
			stmt = conn.prepareStatement(sql7.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql7.toString());
	    	}
			stmt.setString(1, piid);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// Logged at warn rather than fatal; tables copied before the error keep their new rows
			// on conn until the caller rolls back.
			log.warn("Unable to move a process instance#" + piid + " to history", e);
			throw new MFFoundationException("Unable to move a process instance#" + piid + " to history", e);
		} finally {
			try {
				if(stmt !=null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}






	/**
	 * Copies finished process instances and their child rows into the WF_HIS_* tables with INSERT
	 * ... SELECT *, so each history table must have the same columns in the same order as its
	 * WF_INS_* counterpart. Rows are copied, not removed from WF_INS_*. An SQLException is logged
	 * at warn and rethrown as MFFoundationException, and tables copied before it keep their new rows.
	 */
	private void moveProcessInsToHistoryByCompletedDate(Timestamp completedDate,
			Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"move completed process instances#").append(completedDate)
					.append(" to history").toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer insertProcessSql = new StringBuffer();
			// Each of the seven statements repeats the same subquery on WF_INS_PROCESS:
			// COMPLETED_DATE earlier than completedDate and status ProcessInsStatus._COMPLETED or
			// _TERMINATED. This method only reads WF_INS_PROCESS, so as long as no other session
			// changes it meanwhile, every statement selects the same set of instances.
			insertProcessSql.append(new StringBuilder(
					"INSERT INTO ").append(getSchema()).append(
					"WF_HIS_PROCESS SELECT * FROM ").append(getSchema()).append(
					"WF_INS_PROCESS WHERE PROCESS_INS_ID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertProcessSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertProcessSql.toString());

			// The three parameters are bound the same way for every table: cutoff, then the two
			// status constants, in the order of the subquery's placeholders.
			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer insertActivitySql = new StringBuffer();
			insertActivitySql.append(new StringBuilder("INSERT INTO ").append(
					getSchema()).append("WF_HIS_ACTIVITY SELECT * FROM ")
					.append(getSchema()).append(
							"WF_INS_ACTIVITY WHERE PROCESS_INS_ID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertActivitySql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertActivitySql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer insertTaskSql = new StringBuffer();
			insertTaskSql
					.append(new StringBuilder("INSERT INTO ").append(
							getSchema())
							.append("WF_HIS_TASK SELECT * FROM ").append(
									getSchema()).append(
									"WF_INS_TASK WHERE PROCESS_INS_ID IN")
							.append("(SELECT PROCESS_INS_ID FROM ").append(
									getSchema()).append(
									"WF_INS_PROCESS WHERE COMPLETED_DATE < ? ")
							.append("and ( STATUS = ? or STATUS = ? ))")
							.toString());

			stmt = conn.prepareStatement(insertTaskSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertTaskSql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer insertVariableSql = new StringBuffer();
			insertVariableSql.append(new StringBuilder("INSERT INTO ").append(
					getSchema()).append("WF_HIS_VARIABLE SELECT * FROM ")
					.append(getSchema()).append(
							"WF_INS_VARIABLE WHERE PROCESS_INS_ID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertVariableSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertVariableSql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer insertAdministratorSql = new StringBuffer();
			insertAdministratorSql.append(new StringBuilder("INSERT INTO ")
					.append(getSchema()).append(
							"WF_HIS_ADMINISTRATOR SELECT * FROM ").append(
							getSchema()).append(
							"WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertAdministratorSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertAdministratorSql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();

			StringBuffer insertCommentInfoSql = new StringBuffer();
			// Comment and urgency rows are matched on PIID against the selected PROCESS_INS_ID
			// values.
			insertCommentInfoSql.append(new StringBuilder("INSERT INTO ")
					.append(getSchema()).append(
							"WF_HIS_COMMENT_INFO SELECT * FROM ").append(
							getSchema()).append(
							"WF_INS_COMMENT_INFO WHERE PIID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertCommentInfoSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertCommentInfoSql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();
			
			StringBuffer insertUrgencyInfoSql = new StringBuffer();
			insertUrgencyInfoSql.append(new StringBuilder("INSERT INTO ")
					.append(getSchema()).append(
							"WF_HIS_URGENCY_INFO SELECT * FROM ").append(
									getSchema()).append(
							"WF_INS_URGENCY_INFO WHERE PIID IN")
					.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE COMPLETED_DATE < ? ").append(
							"and ( STATUS = ? or STATUS = ? ))").toString());

			stmt = conn.prepareStatement(insertUrgencyInfoSql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(insertUrgencyInfoSql.toString());

			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.warn(new StringBuilder(
					"Unable to move completed process instances#").append(
					completedDate).append(" to history").toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to move completed process instances#").append(
					completedDate).append(" to history").toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public int deleteProcessInsByPiid(String piid, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete a process instance#").append(
					piid).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();
			// The process row goes first, so a missing instance is detected before any dependent
			// table is touched; the helpers below match on piid directly and do not need the
			// process row to still exist.
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE PROCESS_INS_ID = ? ")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, piid);
			int deletedNum = stmt.executeUpdate();
			stmt.close();

			if (deletedNum <= 0)
				throw new ProcessInsNotExist(new StringBuilder(
						"Unable to delete the process instance for #").append(
						piid).append(", the process instance"
						+ "is not exist ").toString());

			// Dependents follow in order: activities together with their tasks, variables,
			// administrators, then comment, urgency and form-template rows. deleteProcessData
			// reports failures as SQLException, which the handler below turns into
			// MFFoundationException; the other helpers throw MFFoundationException themselves.
			deleteActInsesOfProcessIns(piid, conn);
			deleteProcessData(piid, conn);
			deleteAdminsOfProcessIns(piid, conn);
			deleteSupportsOfProcessIns(piid, conn);

			return deletedNum;

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to delete a process instance "
					+ "for #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete a process instance for #").append(piid)
					.toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public int deleteProcessInsByPtid(String ptid, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {

		if (log.isDebugEnabled())
			log.debug(new StringBuilder("delete process instances by ptid#")
					.append(ptid).toString());

		PreparedStatement stmt = null;
		try {

			// Here dependent rows go first, because deleteAdminsOfPtid and deleteSupportsOfPtid
			// find their instances through WF_INS_PROCESS.PROCESS_TMPL_ID, which would match
			// nothing once the process rows are gone. Activities and tasks carry their own
			// PROCESS_TMPL_ID and are deleted by it directly.
			deleteActInsesByPtid(ptid, conn);
			deleteAdminsOfPtid(ptid, conn);
			deleteSupportsOfPtid(ptid, conn);

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE PROCESS_TMPL_ID = ? ")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, ptid);
			// Returns the number of process rows removed; 0 is an ordinary result here and raises
			// nothing.
			int deletedNum = stmt.executeUpdate();

			return deletedNum;

		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to delete process instances for ptid#").append(ptid)
					.toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete process instances for ptid#").append(ptid)
					.toString(), e);

		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteProcessInsOfSubflows(List subflowIds, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder(
					"delete a process instances of subflow ids#").append(
					subflowIds).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE PROCESS_INS_ID IN ")
					.toString());
			sql
					.append(new StringBuilder(
							"( SELECT PROCESS_INS_ID FROM ").append(
							getSchema()).append(
							"WF_INS_ACTIVITY WHERE EXISTS ").append(
							"( SELECT PROCESS_INS_ID FROM ").append(
							getSchema()).append("WF_INS_ACTIVITY WHERE ")
							.toString());

			StringBuffer wherePart = new StringBuffer();
			int i = 0;

			// One SUBFLOW_ACT_IID = ? term per element, joined by OR; this loop advances the
			// iterator only to count, and the second loop binds the ids at indexes 1 to n in the
			// same order. Example: two ids give " SUBFLOW_ACT_IID = ?  OR  SUBFLOW_ACT_IID = ? "
			// followed by the closing " ) ) ".
			for (Iterator iter = subflowIds.iterator(); iter.hasNext(); i++) {
				iter.next();
				if (i > 0)
					wherePart.append(" OR ");

				wherePart.append(" SUBFLOW_ACT_IID = ? ");

			}
			// With an empty list nothing follows WHERE, the database rejects the statement, and
			// the SQLException surfaces as MFFoundationException.
			sql.append(wherePart.toString()).append(" ) ) ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			i = 0;
			String id = null;
			for (Iterator idIter = subflowIds.iterator(); idIter.hasNext(); i++) {
				id = (String) idIter.next();
				// JDBC parameter indexes start at 1
				stmt.setString(i + 1, id);
			}
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to delete a process instances of " + "subflow ids#")
					.append(subflowIds).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete a process instances of " + "subflow ids#")
					.append(subflowIds).toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAdminsOfProcessIns(String piid, Connection conn)
			throws MFFoundationException {

		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins admins of a process "
					+ "instance#").append(piid).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
					.append("WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID = ? ")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// Removes every administrator row of the instance; no count is checked, so an instance
			// without administrators is not an error.
			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to delete ins admins of a "
					+ "process instance for #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete ins admins of a process"
							+ " instance for #").append(piid).toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteAdminsOfPtid(String ptid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins admins of a process "
					+ "instance by ptid#").append(ptid).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();

			// Instances are found through WF_INS_PROCESS, so this must run while the process rows
			// still exist, which is why deleteProcessInsByPtid calls it before its own delete.
			sql.append(
					new StringBuilder("DELETE FROM ").append(getSchema())
							.append(
									"WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID IN ")
							.toString()).append(
					new StringBuilder("(SELECT PROCESS_INS_ID FROM ").append(
							getSchema()).append(
							"WF_INS_PROCESS WHERE PROCESS_TMPL_ID=? ) ")
							.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, ptid);
			stmt.executeUpdate();

		} catch (SQLException e) {
			log
					.fatal(new StringBuilder(
							"Unable to delete ins admins of a process "
									+ "instance of ptid #").append(ptid)
							.toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete ins admins of a process"
							+ " instance of ptid #").append(ptid).toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteSupportsOfProcessIns(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins supports of a process "
					+ "instance#").append(piid).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// Removes three kinds of supporting rows in turn: WF_INS_COMMENT_INFO and
			// WF_INS_URGENCY_INFO keyed by PIID, then WF_INS_FLOW_FORM_TID keyed by
			// PROCESS_INS_ID. The one stmt variable is reused, each statement being closed before
			// the next is prepared.
			sql
					.append(new StringBuilder("DELETE FROM ").append(getSchema())
							.append("WF_INS_COMMENT_INFO WHERE PIID = ? ")
							.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();
			
			sql = new StringBuffer();
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema()).append(
					"WF_INS_URGENCY_INFO WHERE PIID = ? ").toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();

			sql = new StringBuffer();
			sql.append(
					new StringBuilder("DELETE FROM ").append(getSchema())
							.append("WF_INS_FLOW_FORM_TID WHERE PROCESS_INS_ID = ? ")
							.toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, piid);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to delete ins supports of a process "
							+ "instance for #").append(piid).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete ins supports of a process"
							+ " instance for #").append(piid).toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteSupportsOfPtid(String ptid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins supports of ptid#").append(
					ptid).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// This variant also deletes instance variables, and it reaches variable, comment and
			// urgency rows through a subquery on WF_INS_PROCESS, so it too must run before the
			// process rows are deleted.
			sql.append(
					new StringBuilder("DELETE FROM ").append(getSchema())
							.append(
									"wf_ins_variable WHERE PROCESS_INS_ID IN ")
							.toString())
					.append(
							new StringBuilder(
									"(SELECT PROCESS_INS_ID FROM ").append(
									getSchema()).append(
									"WF_INS_PROCESS WHERE PROCESS_TMPL_ID=? )  ")
									.toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, ptid);
			stmt.executeUpdate();
			stmt.close();

			sql = new StringBuffer();
			sql
					.append(
							new StringBuilder("DELETE FROM ").append(getSchema())
									.append(
											"WF_INS_COMMENT_INFO WHERE PIID IN ")
									.toString())
					.append(
							new StringBuilder(
									"(SELECT PROCESS_INS_ID FROM ").append(
									getSchema()).append(
									"WF_INS_PROCESS WHERE PROCESS_TMPL_ID=? )  ")
									.toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, ptid);
			stmt.executeUpdate();
			stmt.close();
			
			sql = new StringBuffer();
			sql
					.append(
							new StringBuilder("DELETE FROM ").append(getSchema())
									.append(
											"WF_INS_URGENCY_INFO WHERE PIID IN ")
									.toString())
					.append(
							new StringBuilder(
									"(SELECT PROCESS_INS_ID FROM ").append(
									getSchema()).append(
									"WF_INS_PROCESS WHERE PROCESS_TMPL_ID=? )  ")
									.toString());

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, ptid);
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to delete ins supports of "
					+ "ptid#").append(ptid).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to delete ins supports of ptid#").append(ptid)
					.toString(), e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	
	public void getProcessInsVOFromResultSet(ResultSet rset, ProcessInstanceVO processIns) throws SQLException
    {
		try
		{
            // Reads strictly by position, so every SELECT feeding it must list the 31 columns in
            // the order used by getProcessIns. After WORK_DURATION the counter stands at 23, and
            // the eight extended attributes follow at 24 to 31.
            int i = 0; 
            processIns.setPtid(rset.getString(++i));
            processIns.setPdid(rset.getString(++i));
            processIns.setPkgtid(rset.getString(++i));
            processIns.setProcessName(rset.getString(++i));
            processIns.setDesc(rset.getString(++i));
            processIns.setCreator(rset.getString(++i));
            processIns.setStarter(rset.getString(++i));
            processIns.setStatus(rset.getInt(++i));
            processIns.setParentPtid(rset.getString(++i));
            processIns.setParentPiid(rset.getString(++i));
            processIns.setParentPName(rset.getString(++i));
            processIns.setStartedDate(rset.getTimestamp(++i));  
            processIns.setCreatedDate(rset.getTimestamp(++i));   
            processIns.setTopPiid(rset.getString(++i));
            processIns.setTopPtid(rset.getString(++i));
            processIns.setTopPName(rset.getString(++i));
            processIns.setCompletedDate(rset.getTimestamp(++i));  
            processIns.setLastModifiedDate(rset.getTimestamp(++i)); 
            processIns.setPendingStatus(rset.getInt(++i));  
            processIns.setPiid(rset.getString(++i));       
            processIns.setPriority(rset.getInt(++i));  
            processIns.setExpiredDate(rset.getTimestamp(++i));              
            processIns.setWorkDuration(rset.getLong(++i));
            
            // An ExAttributesVO is always attached, even when all eight columns are NULL, so a VO
            // built here never has a null getExAttributes().
            ExAttributesVO exAttrs = new ExAttributesVO();
            String exA =  rset.getString(++i);
            String exB = rset.getString(++i);
            String exC = rset.getString(++i);
            String exD =  rset.getString(++i);
            String exE = rset.getString(++i);
            String exF = rset.getString(++i);                        
            String exG = rset.getString(++i);
            String exH =  rset.getString(++i);            
            exAttrs.setExAttributeA(exA);
            exAttrs.setExAttributeB(exB);
            exAttrs.setExAttributeC(exC);
            exAttrs.setExAttributeD(exD);
            exAttrs.setExAttributeE(exE);     
            exAttrs.setExAttributeF(exF);
            exAttrs.setExAttributeG(exG);
            exAttrs.setExAttributeH(exH);                        
            processIns.setExAttributes(exAttrs);                
		} 
		catch (SQLException exp)
		{
			// The piid in the message is whatever was set before the failing read, which may still
			// be null.
			log.fatal("Unable to get a process vo for #"+processIns.getPiid(), exp);
			throw new SQLException("Unable to get a process v for #"+processIns.getPiid());
		}
    }

public void createProcessInsAdmins(String piid, List administrators, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("create instance admins of process #"+piid);
	}
	PreparedStatement stmt = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO  "+getSchema()+"WF_INS_ADMINISTRATOR(");
        sql.append("NAME, PROCESS_INS_ID, TYPE, USER_ID, IS_SET_DEP, DEP_ID, IS_SET_ROLE, ROLE_ID) VALUES(?,?,?,?,?,?,?,?)");
        // One statement is prepared for the whole list and re-bound for each administrator; all
        // eight parameters are set every time, so no value carries over from the previous row. An
        // empty list prepares the statement and inserts nothing.
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        for (Iterator iter = administrators.iterator(); iter.hasNext();)
        {
            ProcessAdminInfo adminInfo = (ProcessAdminInfo)iter.next();
            try
            {
	            stmt.setString(1, adminInfo.getName());                 
	            stmt.setString(2, piid);
	            // The two flags are stored as 1 or 0; getProcessInsAdmins reads 1 back as true and
	            // anything else as false.
	            stmt.setInt(3, adminInfo.getAdminType().getValue());
	            stmt.setString(4, adminInfo.getUserValue());
	            stmt.setInt(5, adminInfo.isSetDep()?1:0);
	            stmt.setString(6, adminInfo.getDepValue());
	            stmt.setInt(7, adminInfo.isSetRole()?1:0);
	            stmt.setString(8, adminInfo.getRoleValue());
	            stmt.executeUpdate();	            
            }
            catch(SQLException se)
            {
            	// error code 1 (unique constraint violation) is skipped
            	if(se.getErrorCode()==1)
            	{
            		;
            	}
            	else
            	{
            		// Any other error ends the loop; administrators inserted before it stay on
            		// conn, and the outer handler rethrows it as MFFoundationException.
            		throw se;
            	}
            }
        }     
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to create instance admins  of process #"+piid, exp);
		throw new MFFoundationException("Unable to create instance admins  of process #"+piid, exp);
	}
	finally
	{
		try
		{
			// Unlike most methods here, a failure to close the statement is rethrown as
			// MFFoundationException instead of being printed.
			if(stmt!=null)
				  stmt.close();
		}    
		catch(SQLException exp)
		{
		   log.fatal("SQL Error cause to"+"Unable create instance admins  of process #"+piid, exp);
		   throw new MFFoundationException("SQL Error cause to"+"Unable create instance admins  of process #"+piid, exp);    
		}
	}	
}

public List getProcessInsAdmins(String piid, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get available instance administrator of process #"+piid);
	}
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT  ");
        sql.append(" NAME, TYPE, USER_ID, IS_SET_DEP, DEP_ID, IS_SET_ROLE, ROLE_ID FROM "+getSchema()+"WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID=? ");
        
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, piid);
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        List admins = new ArrayList();
        rs = stmt.executeQuery();
        // Each row becomes a ProcessAdminInfo: the type integer goes through
        // AssignTaskType.valueToType and both flag columns map 1 to true. An instance with no
        // administrators gives an empty list.
        while(rs.next())
        {
        	String name = rs.getString(1);
        	int type = rs.getInt(2);
        	String userId = rs.getString(3);
        	int isSetDep = rs.getInt(4);
        	String depId = rs.getString(5);
        	int isSetRole = rs.getInt(6);
        	String roleId = rs.getString(7);
        	
        	ProcessAdminInfo adminInfo = new ProcessAdminInfo();
        	adminInfo.setName(name);
        	adminInfo.setType(AssignTaskType.valueToType(type));
        	adminInfo.setUserValue(userId);
        	adminInfo.setDepFlag(isSetDep==1?true:false);
        	adminInfo.setDepValue(depId);
        	adminInfo.setRoleFlag(isSetRole==1?true:false);
        	adminInfo.setRoleValue(roleId);
        	
        	admins.add(adminInfo);
        }
        // Resources are closed and nulled before returning, so the finally block finds nothing
        // left to close.
        if(rs!=null)rs.close();
        rs = null;
        if(stmt!=null)stmt.close();
        stmt = null;
        return admins;
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to get available instance administrator of process #"+piid, exp);
		throw new MFFoundationException("Unable to get available instance administrator of process #"+piid, exp);
	}
	finally
	{
		try
		{
		  if(rs!=null)rs.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(SQLException exp)
		{
		   log.fatal("SQL Error cause to"+"Unable get available instance administrator of process #"+piid, exp);
		   throw new MFFoundationException("SQL Error cause to"+"Unable get available instance administrator of process #"+piid, exp);    
		}
	}	
}

protected StringBuffer getCheckACECriteria2(MFUser user) throws MFFoundationException
{
    // The fragment begins with AND, so it can only follow an existing condition, and the
    // placeholders inside the criteria still have to be bound through setUserParameters once the
    // statement is prepared.
    StringBuffer checkACE = new StringBuffer();
	String criteria = this.generateCriteria(user.getUserId(), 
			                                user.getTotalDepIds(),                                                                        
			                                user.getRoleIds(),
			                                user.getPositions());	
	checkACE.append(" AND PROCESS_INS_ID in ( select PROCESS_INS_ID from ");
	checkACE.append(getSchema()+"WF_INS_ADMINISTRATOR where ");
	checkACE.append(criteria.toString());
	checkACE.append(" ) ");
    return checkACE;
}

public String generateCriteria(String userId, List depIds,List roleIds, List positions)  throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("generate criteria for check ACE ");
	}	
	// Delegates to CommonUtil.generateCriteria2; queryProcessInses, queryProcessInsHistorys and
	// getCheckACECriteria2 wrap the result in a PROCESS_INS_ID subquery on an administrator table.
	String sql = CommonUtil.generateCriteria2(userId, depIds, roleIds, positions);
	return sql.toString();
}

protected int setUserParameters(MFUser user, PreparedStatement stmt, int i) throws SQLException
{
	// Delegates to CommonUtil; the callers in this class pass 0 and bind nothing after it.
	i = CommonUtil.setUserParameters(user, stmt, i);	
	return i;
}

//并行，设置拆分项-为合并
public void setParallelItemToJoined(String piid, String splitActInsId, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId);
	}
	
	PreparedStatement stmt = null;
	
    try
    {
        StringBuffer sql = new StringBuffer();
        // Only splitActInsId selects the row, and piid appears only in the log and error text.
        // IS_PARALLEL_JOINED = 1 is the value that isParallelJoined,
        // isExistRunningActInsInParallel and getJoinedActInsIds test.
        sql.append("UPDATE  "+getSchema()+"WF_INS_ACTIVITY SET IS_PARALLEL_JOINED = 1 WHERE ");
        sql.append("ACTIVITY_INS_ID = ? ");
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, splitActInsId);
        stmt.executeUpdate();       
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId, exp);
        throw new MFFoundationException("Unable to set a split item to joined piid#"+piid+",splitActInsId is:"+splitActInsId, exp);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}

//并行，设置拆分项-为未合并
public void setParallelItemToUnJoined(List parallelIds, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("set parallel item to unjoined parallelIds is:"+parallelIds);
	}
	
	PreparedStatement stmt = null;
	
    try
    {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE  "+getSchema()+"WF_INS_ACTIVITY SET IS_PARALLEL_JOINED = 0 WHERE ");
        // Builds one PARALLEL_ID = ? per id with OR between them: two ids give "PARALLEL_ID = ?
        // OR PARALLEL_ID = ? ". No process instance appears in the condition, so every matching
        // activity is reset; an empty list leaves WHERE without a condition and the statement
        // fails.
        for (int i = 0; i < parallelIds.size(); i++)
		{
			sql.append("PARALLEL_ID = ? ");
			if (i < parallelIds.size() - 1)
			{
				sql.append(" OR ");
			}
		}
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
		for (int i = 0; i < parallelIds.size(); i++)
		{
			String splitId = (String)parallelIds.get(i);
			stmt.setString(i+1, splitId);
		}
        stmt.executeUpdate();       
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to set parallel item to unjoined parallelIds is:"+parallelIds, exp);
        throw new MFFoundationException("Unable to set parallel item to unjoined parallelIds is:"+parallelIds, exp);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}



public boolean isParallelJoined(String piid, String parallelID, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("is Parallel Joined piid#"+piid+" parallelID is: "+parallelID);
	}
	
	// A null or blank parallelID counts as joined without any query.
	if(parallelID==null || parallelID.trim().length()==0)
		return true;
	
	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        // The group is not joined while any activity of the process with this PARALLEL_ID is in a
        // status other than 3, or is a parallel item whose IS_PARALLEL_JOINED is still 0; one such
        // row is enough. Example: two items in status 3, both with joined flag 1, give no rows and
        // true.
        sql.append("PROCESS_INS_ID = ? AND ( (PARALLEL_ID = ? AND STATUS <> 3) OR ( PARALLEL_ID =? AND IS_PARALLEL_ITEM = 1 AND IS_PARALLEL_JOINED=0))");
        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        stmt.setString(2, parallelID);
        stmt.setString(3, parallelID);
        rset = stmt.executeQuery();
        boolean isParallelJoined = true;
        while (rset.next())
		{
			rset.getString(1);
			isParallelJoined = false;
		}
        log.debug("is Parallel result is#"+isParallelJoined);
        return isParallelJoined;        
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelID is: "+parallelID , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelID is: "+parallelID , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}

/**
 * Collects into the caller's actInses set the running activities of a parallel group and of groups
 * nested under it, and returns that same set. Each round selects activities of piid whose
 * PARALLEL_ID is in parallelIDs and whose status is not 3; the ids found become the PARALLEL_ID
 * values searched in the next round, which happens only if isExistRunningActInsInParallel reports
 * one of them still unjoined.
 */
public HashSet getRunningActInsInParallel(String piid, List parallelIDs, HashSet actInses, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get all running act instances by piid#"+piid+" parallelIDs is: "+parallelIDs);
	}

	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ACTIVITY_INS_ID FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        sql.append("PROCESS_INS_ID = ? AND ( ");
		// The first id gets a bare term and the rest an OR prefix, so n ids give n placeholders
		// inside the parentheses; an empty list would leave the parentheses empty and the
		// statement would fail.
		boolean isFirst = true;
		for (int i = 0; i < parallelIDs.size(); i++)
		{
			if(isFirst)
			{
				sql.append(" PARALLEL_ID = ? ");				
			}
			else
			{
				sql.append(" OR PARALLEL_ID = ? ");	
			}
			isFirst=false;
		}
		sql.append(" ) AND STATUS <> 3");

        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        // piid takes index 1, so j starts at 1 and is incremented before each bind, placing the
        // ids at 2 to n+1. Example: [P1, P2] binds piid at 1, P1 at 2 and P2 at 3.
        int j = 1;
        for (Iterator iter = parallelIDs.iterator(); iter.hasNext();)
		{
			String parallelID = (String) iter.next();
			j++;
			stmt.setString(j, parallelID);
		}		

        rset = stmt.executeQuery();
        List actInsList = new ArrayList();
        while (rset.next())
		{
			String actInsId = rset.getString("ACTIVITY_INS_ID");
			actInses.add(actInsId);
			actInsList.add(actInsId);
		}
        
        // Example: [P] finds A1 and A2; if A1 has IS_PARALLEL_JOINED 0, the next call searches
        // PARALLEL_ID in (A1, A2). Recursion stops on a round that finds nothing or whose finds
        // are all joined, and since actInses is a set, ids found again are not repeated.
        if(actInsList.size()>0)
        {
        	if(this.isExistRunningActInsInParallel(piid, actInsList, conn))
        	{
        		getRunningActInsInParallel(piid, actInsList, actInses, conn);
        	}
        }
        
        return actInses;        
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}


public boolean isExistRunningActInsInParallel(String piid, List parallelIDs, Connection conn) throws MFFoundationException
{
	if (log.isDebugEnabled())
	{
		log.debug("get all running act instances by piid#"+piid+" parallelIDs is: "+parallelIDs);
	}

	// An empty list returns false before any SQL is built, so the parenthesised OR group is never
	// empty.
	if(parallelIDs.size()==0) 
		return false;
	
	
	PreparedStatement stmt = null;
	ResultSet rset = null;
	try
	{
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT count(ACTIVITY_INS_ID) FROM "+getSchema()+"WF_INS_ACTIVITY WHERE ");
        sql.append("PROCESS_INS_ID = ? AND ( ");
		boolean isFirst = true;
		for (int i = 0; i < parallelIDs.size(); i++)
		{
			if(isFirst)
			{
				// The list values are compared with ACTIVITY_INS_ID, not PARALLEL_ID, together
				// with IS_PARALLEL_JOINED = 0; getRunningActInsInParallel calls it with activity
				// ids.
				sql.append(" ( ACTIVITY_INS_ID = ?  AND IS_PARALLEL_JOINED=0 ) ");				
			}
			else
			{
				sql.append(" OR ( ACTIVITY_INS_ID = ?  AND IS_PARALLEL_JOINED=0 ) ");	
			}
			isFirst=false;
		}
		sql.append(" ) ");

        stmt = conn.prepareStatement(sql.toString());
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        int j = 1;
        for (Iterator iter = parallelIDs.iterator(); iter.hasNext();)
		{
			String parallelID = (String) iter.next();
			j++;
			stmt.setString(j, parallelID);
		}
        rset = stmt.executeQuery();
        List actInsList = new ArrayList();
        // The count query returns a single row; any count above zero means at least one listed
        // activity is still unjoined.
        while (rset.next())
		{
        	int count = rset.getInt(1);
        	if(count>0)
        	{
        		return true;
        	}
		}
        return false;
	}
	catch (SQLException exp)
	{
		log.fatal("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
		throw new MFFoundationException("Unable to judge is Parallel Joined piid#"+piid+" parallelIDs is: "+parallelIDs , exp);
	}
	finally
	{
		try
		{
		  if(rset!=null)rset.close();
		  if(stmt!=null)stmt.close();
		}    
		catch(Exception exp)
		{
		   exp.printStackTrace();
		}
	}	
}


private void deleteProcessData(String piid, Connection conn) throws java.sql.SQLException
{
	if (log.isDebugEnabled())
	{
		log.debug("delete process instance data for#"+piid);
	}
	PreparedStatement stmt = null;
	
    try
    {
        // Removes every variable row of the instance; failures are rethrown as SQLException, which
        // deleteProcessInsByPiid turns into MFFoundationException.
        String sql = "DELETE FROM "+getSchema()+"WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? ";
        stmt = conn.prepareStatement(sql);
        if(sqlLog.isDebugEnabled()) sqlLog.debug(sql.toString());
        stmt.setString(1, piid);
        stmt.executeUpdate();
        stmt.close();
    }
    catch (SQLException exp)
    {
        log.fatal("Unable to delete process instance data for#"+piid, exp);
        throw new SQLException("Unable to delete process instance data for#"+piid);
    }    
    finally
    {
       try
       {
          if(stmt!=null)
             stmt.close();
       }
       catch(Exception exp)
       {
    	   exp.printStackTrace();
       }	        	
    }    
}	


  /**
   * Prepares the statement deleting the instance data of a process template;
   * the statement is not executed.
   * 
   * @param ptid
   *          process template ID
   * @param conn
   *          Database Connection object
   * @throws SQLException
   */
  private void deleteProcessDataByPtid(String ptid, Connection conn)
      throws SQLException {
    if (log.isDebugEnabled()) {
      log.debug("delete process instance data by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_VARIABLE WHERE PROCESS_INS_ID IN ( SELECT PROCESS_INS_ID FROM ")
          .append(getSchema()).append(
              "WF_INS_PROCESS WHERE PROCESS_TMPL_ID=?) ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);

    } catch (SQLException e) {
      log.fatal("Unable to delete process instance data of ptid#" + ptid, e);
      throw new SQLException("Unable to delete process instance data of ptid#"
          + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void deleteActInsesOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process'activity instances for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_ACTIVITY WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      stmt.close();
      // Task rows are removed after the activities, through deleteTasksOfProcessIns, so deleting
      // the activities of a process also removes every one of its tasks.
      deleteTasksOfProcessIns(piid, conn);
    } catch (SQLException e) {
      log.fatal("Unable to delete process'activity instances for#" + piid, e);
      throw new MFFoundationException(
          "Unable to delete process'activity instances for#" + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void deleteActInsesByPtid(String ptid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process'activity instances by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // Activities and then tasks are matched on their own PROCESS_TMPL_ID column, so this works
      // without the WF_INS_PROCESS rows and affects every instance of the template.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_ACTIVITY WHERE PROCESS_TMPL_ID = ? ");

      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);
      stmt.executeUpdate();
      stmt.close();
      deleteTasksByPtid(ptid, conn);
    } catch (SQLException e) {
      log.fatal("Unable to delete process'activity instances for#" + ptid, e);
      throw new MFFoundationException(
          "Unable to delete process'activity instances for#" + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * delete the tasks of a process instance
   * 
   * @param piid
   * @param conn
   */

  public void deleteTasksOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // Deletes every task of the instance whatever its status; completeProcessIns and
      // deleteActInsesOfProcessIns both call it.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + piid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 
   * @param piid
   * @param conn
   * @throws MFFoundationException
   */
  public void deleteRunningTasksOfProcessIns(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks for#" + piid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // Tasks in status 3 are kept and all others deleted; the 3 is appended as a literal rather
      // than bound.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_INS_ID = ? AND STATUS <>").append(
          3);

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + piid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + piid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 
   * @param ptid
   * @param conn
   * @throws MFFoundationException
   */
  public void deleteTasksByPtid(String ptid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("delete process' tasks by ptid#" + ptid);
    }
    PreparedStatement stmt = null;
    try {

      StringBuilder sql = new StringBuilder();
      // Covers all instances of the template at once through WF_INS_TASK.PROCESS_TMPL_ID;
      // deleteActInsesByPtid calls it after removing the activities.
      sql.append("DELETE FROM ").append(getSchema()).append(
          "WF_INS_TASK WHERE PROCESS_TMPL_ID = ? ");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, ptid);
      stmt.executeUpdate();
    } catch (SQLException e) {
      log.fatal("Unable to delete process'tasks for#" + ptid, e);
      throw new MFFoundationException("Unable to delete process'tasks for#"
          + ptid);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * create process instance data
   * 
   * @param instanceData
   * @param conn
   */
  public void createProcessInsData(ProcessDataVO instanceData, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("create new instance variable #"
          + instanceData.getPiid());
    }
    PreparedStatement stmt = null;
    try {
      String iid = instanceData.getPiid();
      // Inserts one variable row per map entry, with the entry key as VARIABLE_NAME; an empty map
      // inserts nothing and still prepares the statement.
      HashMap eleMap = instanceData.getMemberElement();
      StringBuffer sql = new StringBuffer();
      sql.append(" INSERT INTO ").append(getSchema()).append(
          "WF_INS_VARIABLE( PROCESS_INS_ID,VARIABLE_NAME, VARIABLE_TYPE,");
      sql.append("STRING_VALUE, NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE) ");
      sql.append(" VALUES(?,?,?,?,?,?,?)");
      Set itemSet = eleMap.keySet();
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      for (Iterator iterator = itemSet.iterator(); iterator.hasNext();) {
        String memberName = (String) iterator.next();
        DataElement ele = (DataElement) eleMap.get(memberName);
        BasicDataType.valueToType(ele.getType());
        int typeValue = ele.getType();
        Object value = ele.getValue();

        // All seven parameters are reset for every element: JDBC keeps a bound value until it is
        // replaced, so without these defaults a value from the previous element would leak into
        // this row's unused columns.
        stmt.setString(1, iid);
        stmt.setString(2, memberName);
        stmt.setInt(3, typeValue);
        stmt.setString(4, "");
        stmt.setNull(5, java.sql.Types.NUMERIC);
        stmt.setNull(6, java.sql.Types.FLOAT);
        stmt.setNull(7, java.sql.Types.TIMESTAMP);
        try {
          // The type picks a single value column: strings go to STRING_VALUE, doubles to
          // FLOAT_VALUE, ints, longs and booleans to NUMBER_VALUE, datetimes to DATE_VALUE.
          // Example: an _INT_TYPE element holding 7 inserts NUMBER_VALUE 7 with FLOAT_VALUE and
          // DATE_VALUE NULL. getProcessInsData reads the same columns back by type.
          switch (typeValue) {
            // String type
            case BasicDataType._STRING_TYPE:
              stmt.setString(4, (String) value);
              break;
            // Double type
            case BasicDataType._DOUBLE_TYPE: {
              Double d = (Double) value;
              stmt.setDouble(6, d.doubleValue());
              break;
            }
            // Int type
            case BasicDataType._INT_TYPE:
              Integer i = (Integer) value;
              stmt.setInt(5, i.intValue());
              break;
            // Long type
            case BasicDataType._LONG_TYPE:
              Long l = (Long) value;
              stmt.setLong(5, l.longValue());
              break;
            // Date type
            case BasicDataType._DATETIME_TYPE:
              Timestamp date = (Timestamp) value;
              // Copying through getTime() keeps milliseconds only; any finer nanoseconds of the
              // original Timestamp are dropped.
              stmt.setTimestamp(7, new Timestamp(date.getTime()));
              break;
            // Boolean type, stored as 1 or 0
            case BasicDataType._BOOLEAN_TYPE:
              try {
                Boolean boolVal = (Boolean) value;
                // The inner catch turns a failed cast into an SQLException, so a wrong boolean
                // value is reported through the generic outer handler rather than the
                // ClassCastException branch below.
                stmt.setInt(5, boolVal.booleanValue() ? 1 : 0);
              } catch (Exception ee) {
                log.fatal("Invalid instance variable type#" + memberName);
                throw new SQLException("Invalid instance variable type#"
                    + memberName);
              }
              break;
            default:
              // An unknown type code raises SQLException before the insert, so no row is written
              // for it, while rows for earlier elements remain on conn.
              throw new SQLException("This type isn't supported!");
          }
        } catch (java.lang.ClassCastException ee) {
          // A value whose class does not match its declared type fails the cast and is reported
          // with the member name; rows inserted for earlier elements remain on conn.
          log
              .fatal("Invalid instance variable type of member#"
                  + memberName, ee);
          throw new MFFoundationException("the type of variable :" + memberName
              + " is invalide");
        }
        int insertedRow = stmt.executeUpdate();
        if (insertedRow <= 0) {
          throw new SQLException("unable to create process data");
        }
      }
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create new instance variable #"
          + instanceData.getPiid(), e);
      throw new MFFoundationException(
          "Unable to create new instance variable #" + instanceData.getPiid());
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * create process instance variable
   * 
   * @param piid
   * @param memberName
   * @param value
   * @param conn
   * @throws MFFoundationException
   */
  public void createProcessInsVariable(String piid, String memberName,
      String value, Connection conn) throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("create new instance variable " + memberName + "#"
          + value);
    }
    PreparedStatement stmt = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" INSERT INTO ").append(getSchema()).append(
          "WF_INS_VARIABLE( PROCESS_INS_ID,VARIABLE_NAME, VARIABLE_TYPE,");
      sql.append("STRING_VALUE, NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE) ");
      sql.append(" VALUES(?,?,?,?,?,?,?)");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // Always stores a string variable: type _STRING_TYPE, the value in STRING_VALUE and the
      // other three value columns NULL. It only inserts; changing an existing variable goes
      // through updateProcessInsVariable.
      stmt.setString(1, piid);
      stmt.setString(2, memberName);
      // String type
      stmt.setInt(3, BasicDataType._STRING_TYPE);
      stmt.setString(4, value);
      stmt.setNull(5, java.sql.Types.NUMERIC);
      stmt.setNull(6, java.sql.Types.FLOAT);
      stmt.setNull(7, java.sql.Types.TIMESTAMP);

      stmt.executeUpdate();
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to create new instance variable " + memberName + "#"
          + value, e);
      throw new MFFoundationException(
          "Unable to create new instance variable " + memberName + "#" + value);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * update process instance data
   * 
   * @param processData
   * @param conn
   */
  public void updateProcessInsData(ProcessDataVO processData, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("update process instance variable #"
          + processData.getPiid());
    }
    PreparedStatement stmt = null;
    try {
      String piid = processData.getPiid();
      HashMap eleMap = processData.getMemberElement();
      StringBuffer sql = new StringBuffer();
      sql.append(" UPDATE ").append(getSchema()).append(
          "WF_INS_VARIABLE SET ");
      // VARIABLE_TYPE is not in the SET list, so the stored type must already agree with each
      // element's type; getProcessInsData chooses the column to read from the stored type.
      sql.append("STRING_VALUE = ?, NUMBER_VALUE =?,FLOAT_VALUE = ?,DATE_VALUE = ? ");
      sql.append(" WHERE  PROCESS_INS_ID = ? AND VARIABLE_NAME = ?");
      Set itemSet = eleMap.keySet();
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      for (Iterator iterator = itemSet.iterator(); iterator.hasNext();) {
        String memberName = (String) iterator.next();
        DataElement ele = (DataElement) eleMap.get(memberName);
        // if it is modified,it will execute update
        if (ele.isModified()) {
          BasicDataType.valueToType(ele.getType());
          int typeValue = ele.getType();
          Object value = ele.getValue();

          // Defaults are re-bound for every modified element, which clears the other value columns
          // in the row and keeps the previous element's value from staying bound; indexes 5 and 6
          // carry the WHERE keys.
          stmt.setString(1, "");
          stmt.setNull(2, java.sql.Types.NUMERIC);
          stmt.setNull(3, java.sql.Types.FLOAT);
          stmt.setNull(4, java.sql.Types.TIMESTAMP);
          stmt.setString(5, piid);
          stmt.setString(6, memberName);
          try {
            switch (typeValue) {
              // String type
              case BasicDataType._STRING_TYPE:
                stmt.setString(1, (String) value);
                break;
              // Double type
              case BasicDataType._DOUBLE_TYPE: {
                Double d = (Double) value;
                stmt.setDouble(3, d.doubleValue());
                break;
              }
              // Int type
              case BasicDataType._INT_TYPE:
                Integer i = (Integer) value;
                stmt.setInt(2, i.intValue());
                break;
              // Long type
              case BasicDataType._LONG_TYPE:
                Long l = (Long) value;
                stmt.setLong(2, l.longValue());
                break;
              // Date type
              case BasicDataType._DATETIME_TYPE:
                Timestamp date = (Timestamp) value;
                stmt.setTimestamp(4, new Timestamp(date.getTime()));
                break;
              // Boolean type, stored as 1 or 0
              case BasicDataType._BOOLEAN_TYPE:
                Boolean boolVal = (Boolean) value;
                stmt.setInt(2, boolVal.booleanValue() ? 1 : 0);
                break;
              default:
                throw new SQLException("This type isn't supported!");
            }
          } catch (java.lang.ClassCastException ee) {
            log.fatal("Invalid instance variable type of member#"
                + memberName, ee);
            throw new MFFoundationException(
                "Invalid instance variable type of member#" + memberName, ee);
          }
          // A count of 0 means no row exists for this name and fails the whole call, so new
          // variables must first be inserted with createProcessInsData or
          // createProcessInsVariable; updates made earlier in the loop remain on conn.
          int updatedRow = stmt.executeUpdate();
          if (updatedRow <= 0) {
            throw new SQLException("unable to update process data");
          }
        }
      }
      if (stmt != null) {
        stmt.close();
      }
      stmt = null;
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to update process instance variable #"
          + processData.getPiid(), e);
      throw new MFFoundationException(
          "Unable to update process instance variable #"
              + processData.getPiid(), e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Update process instance variable's value
   * 
   * @param piid
   *          Process instance ID
   * @param variableName
   *          variable name
   * @param typeValue
   *          variable type
   * @param value
   *          the new variable value
   * @param conn
   *          Database Connection object
   */
  public void updateProcessInsVariable(String piid, String variableName,
      int typeValue, Object value, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("update process instance variable piid#" + piid + ", the variableName#"
          + variableName + ",type #" + typeValue + ", the value #" + value);
    }
    PreparedStatement stmt = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" UPDATE ").append(getSchema()).append(
          "WF_INS_VARIABLE SET ");
      sql.append("STRING_VALUE = ?, NUMBER_VALUE =?,FLOAT_VALUE = ?,DATE_VALUE = ? ");
      sql.append(" WHERE  PROCESS_INS_ID = ? AND VARIABLE_NAME = ?");

      stmt = conn.prepareStatement(sql.toString());

      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      // typeValue comes from the caller, not from the stored row, and VARIABLE_TYPE is not
      // updated. Example: a variable stored as _INT_TYPE updated with _STRING_TYPE gets
      // STRING_VALUE set and NUMBER_VALUE cleared, and getProcessInsVariable still reads
      // NUMBER_VALUE as an int, giving 0.
      stmt.setString(1, "");
      stmt.setNull(2, java.sql.Types.NUMERIC);
      stmt.setNull(3, java.sql.Types.FLOAT);
      stmt.setNull(4, java.sql.Types.TIMESTAMP);
      stmt.setString(5, piid);
      stmt.setString(6, variableName);
      try {
        switch (typeValue) {
          // String type
          case BasicDataType._STRING_TYPE:
            stmt.setString(1, (String) value);
            break;
          // Double type
          case BasicDataType._DOUBLE_TYPE: {
            Double d = (Double) value;
            stmt.setDouble(3, d.doubleValue());
            break;
          }
          // Int type
          case BasicDataType._INT_TYPE:
            Integer i = (Integer) value;
            stmt.setInt(2, i.intValue());
            break;
            // Long type
          case BasicDataType._LONG_TYPE:
            Long l = (Long) value;
            stmt.setLong(2, l.longValue());
            break;
          // Date type
          case BasicDataType._DATETIME_TYPE:
            Timestamp date = (Timestamp) value;
            stmt.setTimestamp(4, new Timestamp(date.getTime()));
            break;
          // Boolean type, stored as 1 or 0
          case BasicDataType._BOOLEAN_TYPE:
            Boolean boolVal = (Boolean) value;
            stmt.setInt(2, boolVal.booleanValue() ? 1 : 0);
            break;
          default:
            throw new SQLException("This type isn't supported!");
        }
      } catch (java.lang.ClassCastException ee) {
        log.fatal("Invalid instance variable type of member#"
            + variableName, ee);
        throw new MFFoundationException(
            "Invalid instance variable type of member#" + variableName, ee);
      }
      // Zero rows means no variable of this name exists for piid; the SQLException raised here is
      // reported as MFFoundationException by the handler below.
      int updatedRow = stmt.executeUpdate();
      if (updatedRow <= 0) {
        throw new SQLException("unable to update process instance variable");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      log.fatal("Unable to update process instance variable #"
          + piid, e);
      throw new MFFoundationException(
          "Unable to update process instance variable #"
              + piid, e);
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * get process instance data
   * 
   * @param piid
   *          process instance ID
   * @param conn
   */

  public ProcessDataVO getProcessInsData(String piid, Connection conn)
      throws MFFoundationException {
    if (log.isDebugEnabled()) {
      log.debug("get a process instance variable #"
          + piid);
    }
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {

      StringBuffer sql = new StringBuffer();
      sql.append(" SELECT VARIABLE_NAME, VARIABLE_TYPE,STRING_VALUE, ");
      sql.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
      sql.append(" FROM  ").append(getSchema()).append(
          "WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? ");
      stmt = conn.prepareStatement(sql.toString());
      if (sqlLog.isDebugEnabled()) {
        sqlLog.debug(sql.toString());
      }
      stmt.setString(1, piid);

      rs = stmt.executeQuery();

      ProcessDataVO processData = new ProcessDataVO();
      DataElement ele = null;
      Object o = null;
      processData.setPiid(piid);
      // The stored VARIABLE_TYPE picks the column, matching createProcessInsData. JDBC getInt,
      // getLong and getDouble return 0 for SQL NULL, so numeric variables without a value read
      // back as 0, while strings and timestamps can come back null.
      while (rs.next()) {
        String memberName = rs.getString(1);
        int typeValue = rs.getInt(2);
        switch (typeValue) {
          // String type
          case BasicDataType._STRING_TYPE:
            o = rs.getString("STRING_VALUE");
            break;
          // Double type
          case BasicDataType._DOUBLE_TYPE:
            o = new Double(rs
                .getDouble("FLOAT_VALUE"));
            break;
          // Int type
          case BasicDataType._INT_TYPE:
            o = new Integer(rs
                .getInt("NUMBER_VALUE"));
            break;
          // Long type
          case BasicDataType._LONG_TYPE:
            o = new Long(rs
                .getLong("NUMBER_VALUE"));
            break;
          // Date type
          case BasicDataType._DATETIME_TYPE:
            o = rs.getTimestamp("DATE_VALUE");
            break;
          // Boolean type, stored as 1 or 0
          case BasicDataType._BOOLEAN_TYPE:
            int boolVal = rs
                .getInt("NUMBER_VALUE");
            // Only a stored 1 reads as true; 0, NULL and any other number read as false.
            o = new Boolean(boolVal == 1);
            break;
          default:
            throw new MFFoundationException("doesn't support this type yet.");
        }
        ele = new DataElement(typeValue, o);
        // Names are map keys, so if two rows share a VARIABLE_NAME the later row replaces the
        // earlier element.
        processData.getMemberElement().put(memberName, ele);
      }
      if (rs != null) {
        rs.close();
      }
      rs = null;
      if (stmt != null) {
        stmt.close();
      }
      stmt = null;
      return processData;
    } catch (SQLException e) {
      if (log.isDebugEnabled()) {
        e.printStackTrace();
      }
      log.fatal("Unable to get process instance variable #"
          + piid, e);
      throw new MFFoundationException(
          "Unable to get process instance variable #"
              + piid, e);
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

	
	public Object getProcessInsVariable(String piid, String variableName,
			Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("get a process instance variable #"+piid+",variable:"+variableName);
		Object object = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns null when no row matches or when a string variable's STRING_VALUE is NULL; the
		// type is used only to choose the column and is not returned.
		int typeValue = 0;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  VARIABLE_TYPE,STRING_VALUE, ");
			sql.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
			sql.append(" FROM  "+ getSchema() +"WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? AND VARIABLE_NAME = ? ");
			stmt = conn.prepareStatement(sql.toString());
			
			if(sqlLog.isDebugEnabled())
				sqlLog.debug( sql.toString() );			
			
			stmt.setString(1, piid);
			stmt.setString(2, variableName);
			rs=stmt.executeQuery();
			// the value of the last matching row is returned
			while (rs.next()) {
			
		    typeValue = rs.getInt(1);
		    switch(typeValue){
		    case BasicDataType._STRING_TYPE :
		    	object = rs.getString("STRING_VALUE");
		    	break;
		    
		    case BasicDataType._DOUBLE_TYPE :
		    	object = new Double(rs.getDouble("FLOAT_VALUE"));
		    	break;
		    	
		    case BasicDataType._INT_TYPE :
		    	object = new Integer(rs.getInt("NUMBER_VALUE"));
		    	break;
		    case BasicDataType._LONG_TYPE :
		    	object = new Long(rs.getLong("NUMBER_VALUE"));
		    	break;	
		    
		    case BasicDataType._DATETIME_TYPE :
		    	object = rs.getTimestamp("DATE_VALUE");
		    	break;	
		    	
	    	case BasicDataType._BOOLEAN_TYPE:	 	    	
	    		int boolVal=rs.getInt("NUMBER_VALUE");
	    		object = new Boolean(boolVal==1);
	    		break;
		    default:
		    	throw new MFFoundationException("doesn't support this type yet.");
		    }
			}
		}catch (SQLException e) {
			if(log.isDebugEnabled())
				e.printStackTrace();
			log.fatal("Unable to get process instance variable #"+piid+",variable:"+variableName, e);
			throw new MFFoundationException("Unable to get process instance variable #"+piid+",variable:"+variableName, e);
		}finally{
			try{
				if(rs != null){
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return object;
	}
	public ProcessDataVO getProcessInsHistoryData(String piid,
			Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("get a process instance variable #"+piid);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int typeValue=0;
		String memberName;
		DataElement ele=null;
		Object o=null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT VARIABLE_NAME, VARIABLE_TYPE,STRING_VALUE, ");
			sql.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
			// Same type-to-column mapping as getProcessInsData, read from WF_HIS_VARIABLE, which
			// the history moves fill.
			sql.append(" FROM  "+ getSchema() +"WF_HIS_VARIABLE WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			
			if(sqlLog.isDebugEnabled())
				sqlLog.debug( sql.toString() );			
			
			stmt.setString(1, piid);
			rs=stmt.executeQuery();
			ProcessDataVO processData = new ProcessDataVO();
			processData.setPiid(piid);
			while (rs.next()) {			
				memberName=rs.getString( 1 );
				typeValue = rs.getInt(2);			    
			    switch(typeValue){
			    case BasicDataType._STRING_TYPE :
			    	o = rs.getString("STRING_VALUE");
			    	break;
			    
			    case BasicDataType._DOUBLE_TYPE :
			    	o = new Double(rs.getDouble("FLOAT_VALUE"));
			    	break;
			    	
			    case BasicDataType._INT_TYPE :
			    	o = new Integer(rs.getInt("NUMBER_VALUE"));
			    	break;
			    case BasicDataType._LONG_TYPE :
			    	o = new Long(rs.getLong("NUMBER_VALUE"));
			    	break;	
			    
			    case BasicDataType._DATETIME_TYPE :
			    	o = rs.getTimestamp("DATE_VALUE");
			    	break;	
			    	
		    	case BasicDataType._BOOLEAN_TYPE:	 	    	
		    		int boolVal=rs.getInt("NUMBER_VALUE");
		    		o = new Boolean(boolVal==1);
		    		break;
			    default:
			    	throw new MFFoundationException("doesn't support this type yet.");
			    
			    }
			    ele= new DataElement(typeValue,o);
			    processData.getMemberElement().put(memberName,ele);
			}
			
			return processData;
		}catch (SQLException e) {
			log.fatal("Unable to get process instance variable #"+piid, e);
			throw new MFFoundationException("Unable to get process instance variable #"+piid, e);
		}finally{
			try{
				if(rs != null){
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		// Expects a result set positioned before a single count row; an empty result set leaves no
		// current row, and getInt then throws SQLException.
		rsSize.next();
		int maxNumber = rsSize.getInt( 1 );
		return maxNumber;
	}
	public void updatePriority(String piid, MFUser user, Timestamp operateDate,
			int newPriority, Connection conn) throws ProcessInsNotExist,
			MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("change priority of activity instance#"+piid);
		PreparedStatement stmt=null, stmt1=null, stmt2=null;
		int row;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE ");
			sql.append(getSchema()).append("WF_INS_PROCESS SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql.append(" WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, operateDate);
			stmt.setInt(2, newPriority);
			stmt.setString(3, piid);
			// The process row must match exactly once, or ProcessInsNotExist is thrown before any
			// activity or task is touched. Activities and tasks in status 3 keep their old
			// priority, all others take newPriority.
			row = stmt.executeUpdate();
			if(row!=1){
				throw new ProcessInsNotExist("Unable to change priority of process instance for #"
						+piid+", the instance doesn't exist or has not permission ");
			}
			
			StringBuffer sql1 = new StringBuffer();
			sql1.append("UPDATE ").append(getSchema());
			sql1.append("WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql1.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");
			stmt1 = conn.prepareStatement(sql1.toString());
			
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql1.toString());
			
			stmt1.setTimestamp(1, operateDate);
			stmt1.setInt(2, newPriority);
			stmt1.setString(3, piid);
			stmt1.executeUpdate();
			
			StringBuffer sql2 = new StringBuffer();
			sql2.append("UPDATE ");
			sql2.append(getSchema()).append("WF_INS_TASK SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			sql2.append(" WHERE PROCESS_INS_ID = ? AND STATUS <> 3");
			stmt2 = conn.prepareStatement(sql2.toString());
			
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql2.toString());
			
			stmt2.setTimestamp(1, operateDate);
			stmt2.setInt(2, newPriority);
			stmt2.setString(3, piid);
			stmt2.executeUpdate();
		}catch (SQLException e) {
			log.fatal("Unable to complete process instance for #"+piid, e);
			throw new MFFoundationException("Unable to complete process instance for #"+piid);
		}finally{
			try{
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
				if(stmt1 != null){
					stmt1.close();	
					stmt1 = null;
				}
				if(stmt2 != null){
					stmt2.close();	
					stmt2 = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void cleanUpProcessIns(Timestamp cleanUpTime, Connection conn)
			throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("cleanUp  process instance ,cleanUp time is:"+cleanUpTime);
		PreparedStatement stmt = null;
		try{
			// History copies are made first with the same cutoff and status selection, and only
			// then are the live rows deleted; both steps share conn, so after a failure the copies
			// and any deletes so far are left to the caller's rollback.
			moveProcessInsToHistoryByCompletedDate(cleanUpTime, conn);
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM ");
			// Child tables are deleted before WF_INS_PROCESS because each delete finds its
			// instances through a subquery on WF_INS_PROCESS; deleting the process rows first
			// would leave the children unmatched. Order: activities, tasks, administrators,
			// variables, then the process rows.
			sql.append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			
			stmt.close();
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_TASK WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);		
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			
			stmt.close();
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			
			stmt.close();
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_VARIABLE WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);	
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			stmt.close();
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? )");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);			
			stmt.setInt(2, ProcessInsStatus._COMPLETED);
			stmt.setInt(3, ProcessInsStatus._TERMINATED);
			stmt.executeUpdate();
			
			
		}catch (SQLException e) {
			log.fatal("cleanUp  process instance, cleanUp Time is:"+cleanUpTime, e);
			throw new MFFoundationException("cleanUp  process instance, cleanUp Time is:"+cleanUpTime, e);
		}finally{
			try{
				if(stmt != null){
					stmt.close();	
					stmt = null;
				}
			}catch(SQLException e1) {
				e1.printStackTrace();
			} 
		}
	}
	public void getActivityInses(String iid, String tid, int insideType,boolean isSubflow,
			HashMap activityInsMap, HashSet transitions, Connection conn)
			throws MFFoundationException {
		log.debug("get ActivityInses been called, iid is:"+iid+", tid is:"+tid+", insideType is:"+insideType+", isSubflow is: "+isSubflow);
		ActivityInstanceVO activityIns = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {				
			// Step one loads the template's activities into activityInsMap keyed by ACTIVITY_TID,
			// selecting by PROCESS_TID when insideType is 1 and by BLOCK_TID for any other value.
			// Each entry starts with status 0, so the map covers the whole template before
			// instance data is applied.
			String filter=null;
			if(insideType==1)
				filter="PROCESS_TID = ? AND INSIDE_TYPE=1";
			else
				filter="BLOCK_TID = ? AND INSIDE_TYPE=2";
			
			String sql1 = "SELECT ACTIVITY_TID,ACTIVITY_DID, ACTIVITY_NAME, " +
			" ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE,TRANSITIONREF_TYPE " +
			" FROM "+this.getSchema()+"WF_TMPL_ACTIVITY WHERE "+ filter;
			
			stmt = conn.prepareStatement(sql1);
			
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql1.toString());		
			
			stmt.setString(1, tid);		
			rset = stmt.executeQuery();
			while (rset.next()) {
				int i=0;
				String atid = rset.getString( ++i );
				String adid = rset.getString( ++i );
				String actName = rset.getString( ++i );
				String icon = rset.getString( ++i );
				int xpos = rset.getInt( ++i );
				int ypos = rset.getInt( ++i );
				int activityType = rset.getInt( ++i );
				int implementationType = rset.getInt( ++i );
				int routeType = rset.getInt( ++i );
				// TRANSITIONREF_TYPE, the tenth column, is stored with setFinishMode.
				int splitType = rset.getInt( ++i );			
				
				activityIns = new ActivityInstanceVO( );
				activityIns.setActivityName(actName);		
				activityIns.setAtid(atid);
				activityIns.setAdid(adid);
				activityIns.setIcon(icon);
				activityIns.setXpos(xpos);
				activityIns.setYpos(ypos);
				activityIns.setActivityType(activityType);
				activityIns.setImplementationType(implementationType);
				activityIns.setRouteType( routeType);
				activityIns.setFinishMode( splitType);
				activityIns.setStatus(0);	
				activityInsMap.put(atid, activityIns );
			}
			rset.close();
			stmt.close();
				
			// Instance rows are overlaid only when iid is non-blank; otherwise the map holds
			// template data alone and transitions is left as passed in.
			if(iid!=null && iid.trim().length()>0){
				// iid is matched against SUBFLOW_ACT_IID for a subflow, PROCESS_INS_ID for a plain
				// process, or BLOCK_INS_ID when insideType is not 1.
				if(insideType==1){		
					if(isSubflow){
						filter = "SUBFLOW_ACT_IID = ? AND INSIDE_TYPE=1";	
					}else{
						filter = "PROCESS_INS_ID = ? AND INSIDE_TYPE=1";	
						
					}
				}else
					filter = "BLOCK_INS_ID = ? AND INSIDE_TYPE=2";		
				
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,RECEIVED_DATE, COMPLETED_DATE, STATUS,ACTIVITY_NAME,PROCESS_INS_ID,");
				sql.append("PROCESS_TMPL_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
				sql.append("INSIDE_TYPE,STATUS,");
				sql.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,ACTIVITY_INS_ID,FROM_TRANSITION_DID ");
				sql.append(",FROM_ACT_INS_ID FROM "+this.getSchema()+"WF_INS_ACTIVITY WHERE ");
				sql.append(filter);
				// Rows arrive oldest RECEIVED_DATE first, and a template id seen again overwrites
				// the same map entry, so an activity that ran more than once shows its latest
				// instance. RECEIVED_DATE is stored as the started date.
				sql.append(" ORDER BY RECEIVED_DATE ASC ");
            
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
					sqlLog.debug(sql.toString());
				stmt.setString(1, iid );
				
				rset = stmt.executeQuery();
				while(rset.next()){	
					String atid=rset.getString(1);
					int i=0;
					if(activityInsMap.get(atid)!=null){
						activityIns=(ActivityInstanceVO)activityInsMap.get(atid);
					}else{
						activityIns=new ActivityInstanceVO();
					}
					activityIns.setAtid(rset.getString(++i));
					activityIns.setAdid(rset.getString(++i));
					activityIns.setStartedDate(rset.getTimestamp(++i));
					activityIns.setCompletedDate(rset.getTimestamp(++i));
					
					activityIns.setStatus(rset.getInt(++i));						
					activityIns.setActivityName(rset.getString(++i));					
					activityIns.setPiid(rset.getString(++i));
					activityIns.setPtid(rset.getString(++i));
					activityIns.setProcessName(rset.getString(++i));
					
					activityIns.setBiid(rset.getString(++i));
					activityIns.setBtid(rset.getString(++i));
					activityIns.setBlockName(rset.getString(++i));
					
					activityIns.setInsideType(rset.getInt(++i));
					activityIns.setStatus(rset.getInt(++i));
					
					activityIns.setSubflowIID(rset.getString(++i));
					activityIns.setSubflowTID(rset.getString(++i));
					activityIns.setAiid(rset.getString(++i));
					String fromTransitionDid=rset.getString(++i);
					activityIns.setFromActInsId(rset.getString(++i));
					// Non-blank FROM_TRANSITION_DID values go into the caller's set, so each
					// distinct incoming transition id appears once.
					if(fromTransitionDid!=null && fromTransitionDid.trim().length()>0){
						transitions.add(fromTransitionDid);
					}
				}
			}
		}
		catch (SQLException e) {		
			if(log.isDebugEnabled())
				e.printStackTrace();
			log.fatal("Unable to get activity instances for #"+tid+" type is: "+insideType, e);
			throw new MFFoundationException("Unable to get activity instances for #"+tid+" type is: "+insideType);
		} finally {
			try {			
				if(rset != null){
					rset.close();
					rset = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}		
		
		
	}


	public void getHistoryActivityInses(String iid, String tid,
			int insideType, boolean isSubflow, HashMap activityInsMap,
			HashSet transitions,

			Connection conn) throws MFFoundationException {

		log.debug("get history ActivityInses been called, iid is:" + iid
				+ ", tid is:" + tid + ", insideType is:" + insideType
				+ ", isSubflow is: " + isSubflow);

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// 总是从活动模板表取所有活动的定义
			String filter = null;
			if (insideType == 1) {
				filter = "PROCESS_TID = ? AND INSIDE_TYPE=1";
			} else {
				filter = "BLOCK_TID = ? AND INSIDE_TYPE=2";
			}

			String sql1 = "SELECT ACTIVITY_TID,ACTIVITY_DID, "
					+ "ACTIVITY_NAME, ICON, XPOS, YPOS,"
					+ "ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE," +
					"TRANSITIONREF_TYPE " + " FROM " + getSchema()
					+ "WF_TMPL_ACTIVITY WHERE " + filter;

			stmt = conn.prepareStatement(sql1);
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql1.toString());
			}
			stmt.setString(1, tid);
			rset = stmt.executeQuery();

			ActivityInstanceVO activityIns = null;

			while (rset.next()) {
				int i = 0;

				String atid = rset.getString(++i);
				String adid = rset.getString(++i);
				String actName = rset.getString(++i);
				String icon = rset.getString(++i);
				int xpos = rset.getInt(++i);
				int ypos = rset.getInt(++i);

				int activityType = rset.getInt(++i);
				int implementationType = rset.getInt(++i);
				int routeType = rset.getInt(++i);
				int splitType = rset.getInt(++i);

				activityIns = new ActivityInstanceVO();
				activityIns.setActivityName(actName);
				activityIns.setAtid(atid);
				activityIns.setAdid(adid);
				activityIns.setIcon(icon);
				activityIns.setXpos(xpos);
				activityIns.setYpos(ypos);
				activityIns.setActivityType(activityType);
				activityIns.setImplementationType(implementationType);

				activityIns.setRouteType(routeType);
				activityIns.setFinishMode(splitType);

				activityInsMap.put(atid, activityIns);
			}
			rset.close();
			stmt.close();

			// 从活动历史表，得到运行过、或正在运行的活动实例
			if (insideType == 1) {
				if (isSubflow) {
					filter = "SUBFLOW_ACT_IID = ? AND INSIDE_TYPE=1";
				} else {
					filter = "PROCESS_INS_ID = ? AND INSIDE_TYPE=1";
				}
			} else {
				filter = "BLOCK_INS_ID = ? AND INSIDE_TYPE=2";
			}

			// Instance rows come from WF_HIS_ACTIVITY ordered by STARTED_DATE; this select has no
			// date or FROM_ACT_INS_ID columns, so only names, ids, status and nesting fields are
			// laid over the template entries.
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,STATUS,");
			sql
					.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,ACTIVITY_INS_ID,FROM_TRANSITION_DID ");
			sql.append("FROM " + getSchema() + "WF_HIS_ACTIVITY WHERE ");
			sql.append(filter);
			sql.append(" ORDER BY STARTED_DATE ASC ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, iid);
			rset = stmt.executeQuery();

			while (rset.next()) {
				int i = 0;

				String atid = rset.getString(++i);
				rset.getString(++i); // ACTIVITY_DEF_ID
				// The map entry is used directly, so every history row's ACTIVITY_TMPL_ID must be
				// among the templates loaded in the first step.
				activityIns = (ActivityInstanceVO) activityInsMap.get(atid);
				activityIns.setActivityName(rset.getString(++i));

				activityIns.setPiid(rset.getString(++i));

				activityIns.setPtid(rset.getString(++i));
				activityIns.setProcessName(rset.getString(++i));

				activityIns.setBiid(rset.getString(++i));
				activityIns.setBtid(rset.getString(++i));
				activityIns.setBlockName(rset.getString(++i));

				activityIns.setInsideType(rset.getInt(++i));
				activityIns.setStatus(rset.getInt(++i));
				activityIns.setSubflowIID(rset.getString(++i));
				activityIns.setSubflowTID(rset.getString(++i));

				activityIns.setAiid(rset.getString(++i)); // ACTIVITY_INS_ID
				// Index 15 is read by absolute position; it equals the next ++i value, since
				// ACTIVITY_INS_ID was the 14th column.
				String fromTransitionDid = rset.getString(15); // FROM_TRANSITION_DID
				if (fromTransitionDid != null
						&& fromTransitionDid.trim().length() > 0) {
					transitions.add(fromTransitionDid);
				}
			}

		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to get activity instances for #" + tid
					+ " type is: " + insideType, e);

			throw new MFFoundationException("Unable to get activity instances for #"
					+ tid + " type is: " + insideType);
		} finally {
			try {
				if (rset != null)
					rset.close();

				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void updateProcessInsExAttributes( String piid, String exAttribute, String value,
			Connection conn ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "update process instance extend attributes#" + piid );
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append( "UPDATE " + this.getSchema() + "WF_INS_PROCESS SET " );
			// The column name is spliced into the SQL because a placeholder can stand only for a
			// value, so exAttribute must name a column of WF_INS_PROCESS such as EXATTRIBUTEA.
			// Only the value and piid are bound, and the update count is ignored.
			sql.append( exAttribute );
			sql.append( "= ? " );
			sql.append( " WHERE PROCESS_INS_ID = ? " );

			stmt = conn.prepareStatement( sql.toString() );
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
			stmt.setString( 1, value );
			stmt.setString( 2, piid );

			stmt.executeUpdate();

			stmt.close();

		} catch ( SQLException e ) {
			log.fatal( "Unable to update process instance  extend attributes for #" + piid, e );
			throw new MFFoundationException( "Unable to update process instance  extend attributes for #"
					+ piid );
		} finally {
			try {
				if ( stmt != null ) {
					stmt.close();
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	public String generateGroupCriteria( List groups ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate groups and roles criteria for check ACE " );
		}

		StringBuffer sql = new StringBuffer();
		StringBuffer groupCriteria = new StringBuffer();
		
		if(groups.size() > 0){ //如果组织机构为空，则直接忽略，避免出现语法问题
			// One ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) term per group, joined by OR; with two or
			// more groups the list is wrapped in parentheses so it can sit beside other
			// conditions. Example: two groups give " (  ( VALUE = ? AND PARTICIPANT_TYPE = 4 )  OR
			// ( VALUE = ? AND PARTICIPANT_TYPE = 4 )  ) ". The caller binds one group value per
			// term.
			for ( int i = 0; i < groups.size(); i++ ) {
				if ( groupCriteria.length() > 0 ) {
					groupCriteria.append(" OR ");
				}
				groupCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) ");
			}
		}
		if ( groups.size() == 1 ) {
			sql.append( groupCriteria.toString() );
		}else if ( groups.size() > 1 ) {
			sql.append( " ( " );
			sql.append( groupCriteria.toString() );
			sql.append( " ) " );
		}
		
		return sql.toString();
	}

	public List getJoinedActInsIds( String piid, String parallelID, Connection conn )
			throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "get joined activity instance id of a SyncInfo item piid#" + piid
					+ ",parallelID is:" + parallelID );
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append( "SELECT  ACTIVITY_INS_ID FROM " + this.getSchema()
					+ "WF_INS_ACTIVITY WHERE " );
			// Returns the ids of the group's items already marked joined by
			// setParallelItemToJoined, or an empty list when there are none.
			sql.append( "PROCESS_INS_ID = ? AND PARALLEL_ID = ? AND IS_PARALLEL_JOINED = 1 " );

			stmt = conn.prepareStatement( sql.toString() );
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
			stmt.setString( 1, piid );
			stmt.setString( 2, parallelID );

			rset = stmt.executeQuery();
			List ids = new ArrayList();
			String joinedActId = null;
			while ( rset.next() ) {
				joinedActId = rset.getString( 1 );
				ids.add( joinedActId );
			}
			return ids;
		} catch ( SQLException e ) {
			log.fatal( "Unable to get joined activity instance id of a SyncInfo item piid#" + piid
					+ ",parallelID is:" + parallelID, e );
			throw new MFFoundationException(
					"Unable to get joined activity instance id of a SyncInfo item piid#" + piid
							+ ",parallelID is:" + parallelID, e );
		} finally {
			try {
				if ( rset != null ) {
					rset.close();
				}

				if ( stmt != null ) {
					stmt.close();
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	public String generateRoleCriteria( List titles ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate groups and roles criteria for check ACE " );
		}

		StringBuffer sql = new StringBuffer();
		StringBuffer titleCriteria = new StringBuffer();

		// Same shape as generateGroupCriteria with PARTICIPANT_TYPE 3; an empty list returns an
		// empty string, which cannot stand alone after an AND or WHERE.
		for ( int i = 0; i < titles.size(); i++ ) {
			if ( titleCriteria.length() > 0 ) {
				titleCriteria.append( " OR " );
			}
			titleCriteria.append( " ( VALUE = ? AND PARTICIPANT_TYPE = 3 ) " );
		}

		if ( titles.size() == 1 ) {
			sql.append( titleCriteria.toString() );
		}
		if ( titles.size() > 1 ) {
			sql.append( " ( " );
			sql.append( titleCriteria.toString() );
			sql.append( " ) " );
		}

		return sql.toString();

	}

	public String generateProcessInitRSCheck( int type ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate relationship of group and role by type:" + type );
		}
		// type is an int, so concatenating it adds a numeric literal and no placeholder; the
		// fragment has no leading AND or WHERE, which the caller must supply.
		String checkStr = " PROCESS_TID in ( select PROCESS_TID from " + this.getSchema()
				+ "WF_TMPL_PROCESS where IS_INIT_AND_RS = " + type + " ) ";

		return checkStr;

	}
	/**
	 * 根据流程实例ID和表单 定义ID获取其关联的表单TID
	 * @param piid
	 * @param fdid
	 * @param conn
	 */
    public String getReleFormTid(String piid,String fdid,Connection conn)throws SQLException{
        log.debug("get relevant form tid by piid#"+piid+",fdid#"+fdid);
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try{
            String sql="SELECT FORM_TID FROM  "+this.getSchema()+"WF_INS_FLOW_FORM_TID WHERE PROCESS_INS_ID = ? AND FORM_DID=?";
            stmt=conn.prepareStatement(sql);
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
            stmt.setString(1,piid);
            stmt.setString(2,fdid);
            rs = stmt.executeQuery();
            String ftid = null;
			// The last matching row wins, and null means no template is recorded for this form
			// definition; the closes in finally are not wrapped, so a close failure propagates as
			// SQLException.
			while (rs.next()) {
			    ftid = rs.getString(1);
			}
            return ftid;
        }catch(SQLException e){
            log.fatal("unable to get relevant form tid by piid#"+piid+",fdid#"+fdid,e);
            throw new SQLException("unable to get relevant form tid by piid#"+piid+",fdid#"+fdid);
        }finally{
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
        }
    }
    
    public String updateReleFormTid(String piid,String fdid,String newTid,Connection conn)throws SQLException{
        log.debug("update relevant form tid by piid#"+piid+",fdid#"+fdid);
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try{
            String sql="UPDATE "+this.getSchema()+"WF_INS_FLOW_FORM_TID SET FORM_TID=? WHERE PROCESS_INS_ID = ? AND FORM_DID=?";
            stmt=conn.prepareStatement(sql);
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
            stmt.setString(1,newTid);
            stmt.setString(2,piid);
            stmt.setString(3,fdid);
            int num = stmt.executeUpdate();
            // Returns newTid when at least one row changed and null when no row exists for piid
            // and fdid; it never inserts, so the row must come from createReleFormTIds first.
            return num > 0 ? newTid : null;
        }catch(SQLException e){
            log.fatal("unable to update relevant form tid by piid#"+piid+",fdid#"+fdid,e);
            throw new SQLException("unable to update relevant form tid by piid#"+piid+",fdid#"+fdid);
        }finally{
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
        }
    }
    
    public String updateReleFormTid(String oldFtid,String newFtid,Connection conn)throws SQLException{
        log.debug("update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid);
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try{
            // This overload matches on the old template id alone, so it rewrites the row of every
            // instance that uses oldFtid.
            String sql="UPDATE "+this.getSchema()+"WF_INS_FLOW_FORM_TID SET FORM_TID=? WHERE FORM_TID=?";
            stmt=conn.prepareStatement(sql);
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
            stmt.setString(1,newFtid);
            stmt.setString(2,oldFtid);
            int num = stmt.executeUpdate();
            return num > 0 ? newFtid : null;
        }catch(SQLException e){
            log.fatal("unable to update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid,e);
            throw new SQLException("unable to update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid);
        }finally{
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
        }
    }
    
	public void createReleFormTIds(List releFormTIds,Connection conn) throws SQLException {
		PreparedStatement stmt=null;
		try{
			log.debug("create relevent form tid of flow ");
	        StringBuffer sql=new StringBuffer();
	        sql.append("INSERT INTO  "+this.getSchema()+"WF_INS_FLOW_FORM_TID(");
	        sql.append("PROCESS_INS_ID, FORM_DID, FORM_TID)");
	        sql.append(" VALUES(?,?,?)");
	        if(sqlLog.isDebugEnabled()){
	        	sqlLog.debug(sql.toString());
	        }
	        
			Iterator iter=releFormTIds.iterator();
			while (iter.hasNext()) {
			    ReleFormTidInfo info = (ReleFormTidInfo)iter.next();
		        // The statement is prepared lazily on the first element, so an empty list prepares
		        // nothing; afterwards it is reused, each row re-binding all three parameters.
		        if(stmt==null) stmt=conn.prepareStatement(sql.toString());
			    stmt.setString(1,info.getPiid());
			    stmt.setString(2,info.getFdid());
			    stmt.setString(3,info.getFtid());
			    
			    stmt.executeUpdate();
			}
		}catch(Exception e){
			// Any Exception, including a ClassCastException from a list element that is not
			// ReleFormTidInfo, is rethrown as a plain SQLException; rows inserted before the
			// failure stay on conn.
			if(log.isDebugEnabled()) e.printStackTrace();
	        log.fatal("Unable to create deadline info ", e);
	        throw new SQLException("Unable to create deadline info ");
		}finally{
            try{
                if(stmt!=null)stmt.close();
            }catch(Exception ex){}			
		}
	}
}
