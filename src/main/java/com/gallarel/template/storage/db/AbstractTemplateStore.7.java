package com.gallarel.template.storage.db;

import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.ReceipientType;
import com.gallarel.template.object.resource.TransactionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads and stores the per-activity parts of a template (escalation actions, multi-instance infos,
 * notifications and assignments), each keyed by package, process and activity tid. getSchema() is
 * prepended to each table name with no dot added, so it must carry its own trailing separator.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
	/**
	 * Two logger categories: MatrixSQL gets the statement text, and only at debug level;
	 * MatrixLogic gets progress and failures.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");
	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Appends one EscalationAction per matching row to the caller's list without clearing it. If
	 * no rows match, the list is left unchanged.
	 */
	private void getEscalationActions(List actions, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ID, NAME, EVENT_TYPE, RELE_ACTION_ID, PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACTION WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			EscalationAction action = null;

			// getInt returns 0 for SQL NULL, so a null EVENT_TYPE, PRECONDITION_TYPE or
			// TRANSACTION_TYPE reaches valueToType as 0.
			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				int eventType = rs.getInt(3);
				String actionId = rs.getString(4);
				String preConditionValue = rs.getString(5);
				int conditionType = rs.getInt(6);
				String deadLineId = rs.getString(7);
				int transactionType = rs.getInt(8);
				
				action = new EscalationAction(id, name);
				action.setEventType(EventType.valueToType(eventType));
				action.setActionId(actionId);
				// A precondition is attached only when both a nonzero type and its text are
				// stored. Type 0 means no condition, which matches what createActAssignments
				// writes when there is none.
				if (conditionType != 0 && preConditionValue != null) {
					Condition condition = new BasicCondition();
					condition.setValue(preConditionValue);
					condition.setType(ConditionType.valueToType(conditionType));
					action.setPreCondition(condition);
				}
				action.setTransactionType(TransactionType.valueToType(transactionType));

				// A blank or whitespace-only DEADLINE_ID counts as no deadline. Otherwise the
				// deadline is read on the same connection while this result set is still open.
				if (deadLineId != null && deadLineId.trim().length() > 0) {
					DeadLineInfo info = getDeadLineInfo(deadLineId, conn);
					action.setDeadLineInfo(info);
				}
				actions.add(action);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// The thrown SQLException carries only the message and no cause, so the original error
			// is visible only in this log entry.
			log.fatal("Unable to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get actions for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Inserts one WF_TMPL_ACT_MULTI_INS row per MultiActInsInfo, in list order.
	 */
	private void createActMultiInsInfos(boolean isCustom, List multiInsInfos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create multi act inses of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACT_MULTI_INS(");
			
			sql.append("PACKAGE_TID, PROCESS_TID, ACTIVITY_TID, VARIABLE_ID, TOKEN)");
			sql.append(" VALUES(?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// A null or empty list returns before any statement is prepared; only the SQL text has
			// been logged.
			if (multiInsInfos == null || multiInsInfos.size() <= 0) {
				return;
			}

			Iterator iter = multiInsInfos.iterator();
			while (iter.hasNext()) {
				// A new statement is prepared for each element and closed at the end of its
				// iteration. If an element fails, the finally block closes the one left open.
				// Closing an already closed JDBC statement has no effect.
				stmt = conn.prepareStatement(sql.toString());
				MultiActInsInfo info = (MultiActInsInfo) iter.next();
				
				stmt.setString(1, pkgtid);
				stmt.setString(2, ptid);
				stmt.setString(3, atid);
				
				stmt.setString(4, info.getVariableId());
				stmt.setString(5, info.getToken());

				System.out.println("--------------------------------------- variable id:" + info.getVariableId());
				
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to multi act inses of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create actions of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Appends to the caller's list without clearing it. Row order follows whatever the database
	 * returns, since the query has no ORDER BY.
	 */
	private void getActMultiInsInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT VARIABLE_ID, TOKEN ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_MULTI_INS WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			MultiActInsInfo info = null;

			while (rs.next()) {
				String variableId = rs.getString(1);
				String token = rs.getString(2);

				info = new MultiActInsInfo();
				info.setVariableId(variableId);
				info.setToken(token);

				infos.add(info);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Inserts one WF_TMPL_NOTIFY row per NotifyInfo, each under a freshly generated tid. A null or
	 * empty list inserts nothing.
	 */
	private void createNotifyInfos(boolean isCustom, List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_NOTIFY(");
			
			sql.append("NOTIFY_TID, PACKAGE_TID, PROCESS_TID, ACTIVITY_TID, ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE");
			sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (infos == null || infos.size() <= 0) {
				return;
			}

			Iterator iter = infos.iterator();
			while (iter.hasNext()) {
				stmt = conn.prepareStatement(sql.toString());
				NotifyInfo info = (NotifyInfo) iter.next();
				// One sequence value is drawn per row. For custom templates it gets a "c_" prefix,
				// so a sequence value of 42 is stored as "c_42".
				String newTid =	IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_NOTIFY", conn);
				if (isCustom){
					newTid ="c_" + newTid;
				}
				stmt.setString(1, newTid);
				stmt.setString(2, pkgtid);
				stmt.setString(3, ptid);
				stmt.setString(4, atid);

				stmt.setString(5, info.getId());
				stmt.setString(6, info.getName());
				// The event, precondition and recipient types must be non-null. A null one throws
				// inside the try and is rethrown as SQLException.
				stmt.setInt(7, info.getEventType().getValue());
				stmt.setString(8, info.getPreCondition());
				stmt.setInt(9, info.getPreConditionType().getValue());
				stmt.setInt(10, info.getReceipientType().getValue());
				stmt.setInt(11, info.getIsEmailNotification() ? 1 : 0);
				stmt.setInt(12, info.getIsSMSNotification() ? 1 : 0);
				stmt.setInt(13, info.getIsRTXNotification() ? 1 : 0);
				stmt.setInt(14, info.getIsMessageNotification() ? 1 : 0);
				stmt.setString(15, info.getSubject());
				stmt.setString(16, info.getContent());
				stmt.setString(17, info.getActId());
				if (info.getDeadLineInfo() != null) {
					// The deadline row is written first so that its new tid can be stored in
					// DEADLINE_ID. Without a deadline the column is set to NULL.
					String newDeadLineTid = createDeadlineInfo(isCustom,info.getDeadLineInfo(), conn);
					stmt.setString(18, newDeadLineTid);
				} else {
					stmt.setString(18, null);
				}
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create notify infos of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Appends one NotifyInfo per matching row, loading its deadline when DEADLINE_ID is non-blank.
	 */
	private void getNotifyInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ID, NAME, EVENT_TYPE, PRECONDITION, PRECONDITION_TYPE, RECEIPT_TYPE ");
			sql.append(", IS_EMAIL, IS_SMS, IS_RTX, IS_MESSAGE, SUBJECT, CONTENT, ACT_ID, DEADLINE_ID");
			sql.append(" FROM " + getSchema() + "WF_TMPL_NOTIFY WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			NotifyInfo info = null;

			while (rs.next()) {
				// The column counter restarts for every row. Its order must follow the SELECT
				// list, from ID at 1 to DEADLINE_ID at 14.
				int i = 0;
				i++;
				String id = rs.getString(i);
				i++;
				String name = rs.getString(i);
				i++;
				int eventType = rs.getInt(i);
				i++;
				String preCondition = rs.getString(i);
				i++;
				int conditionType = rs.getInt(i);
				i++;
				int receiptType = rs.getInt(i);
				i++;
				int isEmail = rs.getInt(i);
				i++;
				int isSMS = rs.getInt(i);
				i++;
				int isRTX = rs.getInt(i);
				i++;
				int isMsg = rs.getInt(i);
				i++;
				String subject = rs.getString(i);
				i++;
				String content = rs.getString(i);
				i++;
				String actId = rs.getString(i);
				i++;
				String deadLineId = rs.getString(i);

				info = new NotifyInfo(id, name);
				info.setEventType(EventType.valueToType(eventType));
				info.setPreCondition(preCondition);
				info.setPreConditionType(ConditionType.valueToType(conditionType));
				info.setReceipientType(ReceipientType.valueToType(receiptType));
				// Flags are stored as 1 or 0. Only 1 reads as true, so any other value, including
				// NULL read as 0, means false.
				info.setIsEmailNotification(isEmail == 1);
				info.setIsSMSNotification(isSMS == 1);
				info.setIsMessageNotification(isMsg == 1);
				info.setIsMessageNotification(isMsg == 1);
				info.setSubject(subject);
				info.setContent(content);
				info.setActId(actId);
				info.setIsRTXNotification(isRTX == 1);

				if (deadLineId != null && deadLineId.trim().length() > 0) {
					DeadLineInfo deadLine = getDeadLineInfo(deadLineId, conn);
					info.setDeadLineInfo(deadLine);
				}
				infos.add(info);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get notify infos for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get notify infos for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Inserts one WF_TMPL_ACT_ASSIGNMENT row per ActivityAssignment. A null or empty list inserts
	 * nothing.
	 */
	private void createActAssignments(boolean isCustom, List assignments, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create activity assignments of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACT_ASSIGNMENT(");
			
			sql.append("ACTIVITY_TID, PACKAGE_TID, PROCESS_TID, IS_INCLUDE, NAME, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE, ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE, INCLUDE_SUBDEPS)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (assignments == null || assignments.size() <= 0) {
				return;
			}

			Iterator iter = assignments.iterator();
			while (iter.hasNext()) {
				stmt = conn.prepareStatement(sql.toString());
				ActivityAssignment assignment = (ActivityAssignment) iter.next();
				
				// In this table ACTIVITY_TID comes first in the column list, so atid is bound at
				// index 1, ahead of pkgtid and ptid.
				stmt.setString(1, atid);
				stmt.setString(2, pkgtid);
				stmt.setString(3, ptid);
				
				stmt.setInt(4, assignment.isInclude() ? 1 : 0);
				stmt.setString(5, assignment.getName());
				stmt.setString(6, assignment.getComponentId());
				// An assignment without a condition is stored as NULL text with type 0, which
				// getActAssignments reads back as having no condition.
				if (assignment.getCondition() != null) {
					stmt.setString(7, assignment.getCondition().getValue());
					stmt.setInt(8, assignment.getCondition().getType().getValue());
				} else {
					stmt.setString(7, null);
					stmt.setInt(8, 0);
				}
				stmt.setString(9, assignment.getActAssignValue());
				stmt.setString(10, assignment.getActAssignId());
				// The worker, role and department type getters must be non-null. A null one throws
				// inside the try and is rethrown as SQLException.
				stmt.setInt(11, assignment.getAssignWorkerType().getValue());
				stmt.setInt(12, assignment.isSelectRole() ? 1 : 0);
				stmt.setInt(13, assignment.getRoleFromType().getValue());
				stmt.setString(14, assignment.getRoleValue());
				stmt.setInt(15, assignment.isSelectDep() ? 1 : 0);
				stmt.setInt(16, assignment.getDepFromType().getValue());
				stmt.setString(17, assignment.getDepValue());
				stmt.setInt(18, assignment.isIncludeSubDep() ? 1 : 0);
				
				stmt.executeUpdate();
				stmt.close();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}

			log.fatal("Unable to create activity assignments  of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid, e);
			throw new SQLException("Unable to create activity assignments  of pkgtid#" + pkgtid + " ptid is #" + ptid + ",atid is #" + atid);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Appends one ActivityAssignment per matching row to the caller's list without clearing it.
	 */
	private void getActAssignments(List assignments, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT NAME, IS_INCLUDE, COMPONENT_ID, CONDITION2, CONDITION_TYPE, ACT_ASSIGN_VALUE,  ");
			sql.append("ACT_ASSIGN_ID, ASSIGN_TYPE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE,INCLUDE_SUBDEPS ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_ASSIGNMENT WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);

			rs = stmt.executeQuery();

			ActivityAssignment assignment = null;

			while (rs.next()) {
				// The column counter restarts for every row. Its order must follow the SELECT
				// list, from NAME at 1 to INCLUDE_SUBDEPS at 15, which differs from the INSERT
				// order in createActAssignments.
				int i = 0;
				i++;
				String name = rs.getString(i);
				i++;
				int isInclude = rs.getInt(i);
				i++;
				String componentId = rs.getString(i);
				i++;
				String conditionValue = rs.getString(i);
				i++;
				int conditionType = rs.getInt(i);
				i++;
				String actAssignValue = rs.getString(i);
				i++;
				String actAssignId = rs.getString(i);
				i++;
				int assignType = rs.getInt(i);
				i++;
				int isSetRole = rs.getInt(i);
				i++;
				int roleType = rs.getInt(i);
				i++;
				String roleValue = rs.getString(i);
				i++;
				int isSetDep = rs.getInt(i);
				i++;
				int depType = rs.getInt(i);
				i++;
				String depValue = rs.getString(i);
				i++;
				int includeSubDeps = rs.getInt(i);

				assignment = new ActivityAssignment();
				assignment.setName(name);
				assignment.setInclude(isInclude == 1);
				assignment.setComponentId(componentId);
				// A condition is rebuilt only when CONDITION_TYPE is nonzero and CONDITION2 is
				// non-null.
				if (conditionType != 0 && conditionValue != null) {
					Condition condition = new BasicCondition();
					condition.setValue(conditionValue);
					condition.setType(ConditionType.stringToType(conditionValue));
					assignment.setCondition(condition);
				}
				assignment.setActAssignId(actAssignId);
				assignment.setActAssignValue(actAssignValue);
				assignment.setAssignWorkerType(AssignTaskType.valueToType(assignType));
				assignment.setSelectRole(isSetRole == 1);
				assignment.setRoleFromType(ValueFromType.valueToType(roleType));
				assignment.setRoleValue(roleValue);
				assignment.setSelectDep(isSetDep == 1);
				assignment.setDepFromType(ValueFromType.valueToType(depType));
				assignment.setDepValue(depValue);
				assignment.setIncludeSubDep(includeSubDeps==1);
				
				
				assignments.add(assignment);
			}
		} catch (SQLException e) {
			// The original error appears only in this log entry. The thrown SQLException carries
			// just the message.
			log.fatal("Unable to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get activity assignments for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ignore) {
			}
		}
	}
}
