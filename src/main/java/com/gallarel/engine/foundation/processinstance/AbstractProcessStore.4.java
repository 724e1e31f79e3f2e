package com.gallarel.engine.foundation.processinstance;
import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the SQL for process instances and their child rows in the WF_INS_* and WF_HIS_* tables on
 * the caller's connection, which is not committed, rolled back or closed here. Every table name is
 * prefixed with getSchema() with nothing in between, so a non-empty schema must carry its own
 * separator. The statements run one after another, so after a failure the earlier ones stay
 * applied unless the caller's transaction is rolled back.
 */
public class AbstractProcessStore extends SuperProcessStore {

	/**
	 * Operation messages go here; the generated SQL text goes to sqlLog at debug level.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Copies finished process instances and their child rows into the WF_HIS_* tables with INSERT
	 * ... SELECT *, so each history table must have the same columns in the same order as its
	 * WF_INS_* counterpart. Rows are copied, not removed from WF_INS_*. An SQLException is logged
	 * at warn and not rethrown, and tables copied before it keep their new rows.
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
			// The process rows go first. Every later statement selects its ids from WF_INS_PROCESS
			// again with the same date and status filter, so those rows must still exist while
			// each child table is copied.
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

			// The cutoff is strict (COMPLETED_DATE < ?), and the two STATUS values are 3 and 4.
			// All seven statements bind these same three values.
			stmt.setTimestamp(1, completedDate);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			stmt.executeUpdate();
			stmt.close();

			// The comment and urgency tables key the process by PIID rather than PROCESS_INS_ID.
			StringBuffer insertCommentInfoSql = new StringBuffer();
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			// This last statement is closed by the finally block.
			stmt.executeUpdate();

		} catch (SQLException e) {
			log.warn(new StringBuilder(
					"Unable to move completed process instances#").append(
					completedDate).append(" to history").toString(), e);
		} finally {
			// stmt may already be closed by the try block; under JDBC, closing a closed Statement
			// has no effect.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes one process instance and its dependent rows, returning the number of process rows
	 * removed. ProcessInsNotExist is not an SQLException, so it passes the catch below unchanged.
	 */
	public int deleteProcessInsByPiid(String piid, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete a process instance#").append(
					piid).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("DELETE FROM ").append(getSchema())
					.append("WF_INS_PROCESS WHERE PROCESS_INS_ID = ? ")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			stmt.setString(1, piid);
			int deletedNum = stmt.executeUpdate();
			stmt.close();

			// The process row is deleted first, so when it is missing this throws before any child
			// table is touched.
			if (deletedNum <= 0)
				throw new ProcessInsNotExist(new StringBuilder(
						"Unable to delete the process instance for #").append(
						piid).append(", the process instance"
						+ "is not exist ").toString());

			// These children are deleted by piid directly, so unlike the ptid path they do not
			// need the process row to still exist.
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

	/**
	 * Deletes every process instance of a template and returns the number of process rows removed.
	 * When nothing matches it returns 0; it does not throw ProcessInsNotExist.
	 */
	public int deleteProcessInsByPtid(String ptid, Connection conn)
			throws ProcessInsNotExist, MFFoundationException {

		if (log.isDebugEnabled())
			log.debug(new StringBuilder("delete process instances by ptid#")
					.append(ptid).toString());

		PreparedStatement stmt = null;
		try {

			// These must run before the WF_INS_PROCESS delete. deleteAdminsOfPtid and
			// deleteSupportsOfPtid find their rows through a subquery on WF_INS_PROCESS by
			// PROCESS_TMPL_ID, which matches nothing once the process rows are gone.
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

	/**
	 * subflowIds must be a non-empty list of Strings. Each id gets one placeholder, bound in list
	 * order.
	 */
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

			// With an empty list, wherePart stays empty and the SQL ends in "WHERE  ) )". The
			// database rejects that, and it surfaces as MFFoundationException.
			StringBuffer wherePart = new StringBuffer();
			int i = 0;

			// The placeholders are joined by OR. For three ids this gives " SUBFLOW_ACT_IID = ?
			// OR  SUBFLOW_ACT_IID = ?  OR  SUBFLOW_ACT_IID = ? ".
			for (Iterator iter = subflowIds.iterator(); iter.hasNext(); i++) {
				iter.next();
				if (i > 0)
					wherePart.append(" OR ");

				wherePart.append(" SUBFLOW_ACT_IID = ? ");

			}
			// This closes both the EXISTS subquery and the IN list.
			sql.append(wherePart.toString()).append(" ) ) ");
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// This second pass must walk the same list in the same order, so that index i + 1
			// matches the i-th placeholder. A non-String element throws ClassCastException, which
			// is not caught here.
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

	/**
	 * The rows are found through WF_INS_PROCESS by PROCESS_TMPL_ID, so this must run while those
	 * process rows still exist.
	 */
	public void deleteAdminsOfPtid(String ptid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins admins of a process "
					+ "instance by ptid#").append(ptid).toString());
		}
		PreparedStatement stmt = null;
		try {

			StringBuffer sql = new StringBuffer();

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

	/**
	 * Removes the comment, urgency and flow-form rows of one instance. Each delete is keyed by
	 * piid alone, so their order carries no dependency.
	 */
	public void deleteSupportsOfProcessIns(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins supports of a process "
					+ "instance#").append(piid).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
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

	/**
	 * Removes the variable, comment and urgency rows of every instance of a template, through a
	 * subquery on WF_INS_PROCESS. It must run before those process rows are deleted.
	 */
	public void deleteSupportsOfPtid(String ptid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("delete ins supports of ptid#").append(
					ptid).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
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

}
