package com.gallarel.template.storage.db;

import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.OrienType;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Template store that writes and reads template parts through JDBC on a connection supplied by the
 * caller. No method here commits, rolls back or closes that connection, so rows inserted before a
 * failure stay pending until the caller decides. Each method closes only the statements and result
 * sets it opens.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
	/**
	 * Flow messages go to this logger. The SQL text goes to sqlLog below, and only when its debug
	 * level is on.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");

	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	private void createTransitionPoints(boolean isCustom, String transitionId, Position position, int i,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new points,").append(transitionId).append(", position is:").append(
					position).toString());
			StringBuffer sql = new StringBuffer();

			// getSchema() is prepended with no separator, so it must end with one. For example,
			// "WF." gives "WF.WF_TMPL_TRANSITON_POINTS".
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITON_POINTS (")
					.toString());
			sql.append("POINT_TID,TRANSITION_TID,XPOS,YPOS,POINT_ORDER)");
			sql.append(" VALUES(?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The ID is taken before the insert so that the new point row can carry it as its key.
			String newPointTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_POINTS", conn);
			if (isCustom) {
				newPointTid = "c_" + newPointTid;
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, newPointTid);
			stmt.setString(2, transitionId);
			stmt.setInt(3, position.getX());
			stmt.setInt(4, position.getY());
			stmt.setInt(5, i);
			stmt.executeUpdate();
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				// The stack trace is printed only when debug logging is on. The fatal log still
				// records the exception either way.
				e.printStackTrace();
			}
			log.fatal("Unable to create new points", e);
			// The new exception carries only the message and not the cause, so details must be
			// taken from the log entry above.
			throw new SQLException("Unable to create new points");
		} catch (Exception ee) {
			log.fatal("Unable to create new points", ee);
			throw new SQLException("Unable to create new points");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void createTransitionRef(boolean isCustom, TransitionReference tr, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new TransitionReference: : ").append(tr.getDID()).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITIONREF(")
					.toString());
			sql.append("TRANSITION_TID,ACTIVITY_TID,TRANSITION_DID,RF_PRIORITY)");
			sql.append(" VALUES(?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The transition TID is taken from the reference as given, not generated, so the
			// transition row should already exist under that TID.
			stmt.setString(1, tr.getTID());
			stmt.setString(2, tr.getATID());
			stmt.setString(3, tr.getDID());
			stmt.setInt(4, tr.getPriority());

			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create TransitionReference for #").append(tr.getDID()).toString(),
					e);
			throw new SQLException(new StringBuilder("Unable to create  TransitionReference for #").append(tr.getDID())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void createActivitySet(boolean isCustom, ActivitySet activitySet, String ptid, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			// A null set returns before any SQL is run. The finally block still runs with stmt
			// null.
			if (activitySet == null) {
				return;
			}
			log.debug(new StringBuilder("create new activity set: ").append(activitySet.getId()).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_ACTIVITY_SET(")
					.toString());
			sql.append("PROCESS_TID,ACTIVITY_SET_DID) VALUES(?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, activitySet.getId());

			stmt.executeUpdate();
		} catch (SQLException e) {
			// activitySet cannot be null here, because the null case has already returned.
			log.fatal(new StringBuilder("Unable to create activity set for #").append(activitySet.getId()).toString(),
					e);
			throw new SQLException(new StringBuilder("Unable to create  activity set for #").append(activitySet.getId())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private String createTransition(boolean isCustom, Transition transition, Connection conn, String ptid)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new TransitionReference: : ").append(transition.getId()).toString());
			// A new TID comes from the sequence on the same connection. Custom templates get a
			// "c_" prefix, so sequence value 42 becomes "c_42". Points, actions and the methods
			// below that generate TIDs use the same rule.
			String newTransitionTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_TRANSITION", conn);
			if (isCustom) {
				newTransitionTid = "c_" + newTransitionTid;
			}
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_TRANSITION(").toString());
			sql.append("TRANSITION_TID,PROCESS_TID,ACTIVITY_SET_DID,TRANSITION_NAME,CONDITION_TYPE,");
			sql.append(
					"CONDITION_XPRESSION,FROM_DID,TO_DID,TRANSITION_DID,IS_GOBACK,")
					.append(
							"IS_ORIGINAL_PF,IS_DL,IS_SET_CALENDAR,BUSINESS_CALENDAR,SRCPortIndex,");
			sql.append(
					"DESTPortIndex,CONDITION_DESCRIPTION,RF_PRIORITY,ROUTE_TYPE,FORCE_TYPE,IS_READONLY)")
					.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, newTransitionTid);
			stmt.setString(2, ptid);
			String setDID = "0";
			if (transition.getActivitySetDID() != null && transition.getActivitySetDID().trim().length() > 0) {
				setDID = transition.getActivitySetDID();
			}
			stmt.setString(3, transition.getActivitySetDID());
			stmt.setString(4, transition.getName());
			// The transition must have a condition with a type, or the call fails and is reported
			// as an SQLException.
			stmt.setInt(5, transition.getCondition().getType().getValue());
			stmt.setString(6, transition.getCondition().getValue());
			stmt.setString(7, transition.getFromDID());
			stmt.setString(8, transition.getToDID());
			stmt.setString(9, transition.getId());
			// Flags are stored as 1 or 0. The read methods treat only 1 as true.
			stmt.setInt(10, transition.isGoBack() ? 1 : 0);
			stmt.setInt(11, transition.isOriginalPF() ? 1 : 0);
			stmt.setInt(12, transition.isDeadLine() ? 1 : 0);
			stmt.setInt(13, transition.isSetCalendar() ? 1 : 0);
			stmt.setString(14, transition.getCalendar());
			stmt.setInt(15, 2);
			stmt.setInt(16, 2);
			stmt.setString(17, transition.getDescription());
			stmt.setInt(18, transition.getPriority());
			stmt.setInt(19, transition.getRouteType());
			stmt.setInt(20, transition.getForceType());
			stmt.setInt(21, transition.getIsReadOnly());

			stmt.executeUpdate();
			// Closed here because each point insert prepares its own statement. The finally block
			// closes it again, which JDBC treats as a no-op.
			stmt.close();
			int i = 0;
			Iterator iter = transition.getPoints().iterator();
			while (iter.hasNext()) {
				Position position = (Position) iter.next();

				// The point's position in getPoints() is stored as POINT_ORDER, starting at 0, so
				// the route keeps its shape. For example, three bend points are written with
				// orders 0, 1 and 2.
				createTransitionPoints(isCustom, newTransitionTid, position, i, conn);

				i++;
			}
			// The returned TID includes the "c_" prefix when isCustom is true, and it is the key
			// the points were written under.
			return newTransitionTid;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create transition for #").append(transition.getId()).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create  transition for #").append(transition.getId())
					.toString());
		} catch (Exception ee) {
			log.fatal(new StringBuilder("Unable to create transition for #").append(transition.getId()).toString(), ee);
			throw new SQLException(new StringBuilder("Unable to create  transition for #").append(transition.getId())
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void createProcessAdmins(boolean isCustom, List administrators, Connection conn, String pkgtid, String ptid)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create new admins of pkgtid#").append(pkgtid).append(" ptid is #").append(
					ptid).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_PROCESS_ADMIN(")
					.toString());
			sql
					.append("PACKAGE_TID, PROCESS_TID, NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE,");
			sql
					.append(" IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// A null or empty list inserts nothing and prepares no statement. Each item gets its
			// own statement, which is closed after its insert. If an insert fails partway, the
			// finally block closes the open statement.
			if (administrators != null && administrators.size() > 0) {
				Iterator iter = administrators.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					ProcessAdminInfo adminInfo = (ProcessAdminInfo) iter.next();
					stmt.setString(1, pkgtid);
					stmt.setString(2, ptid);
					stmt.setString(3, adminInfo.getName());
					stmt.setInt(4, adminInfo.getType().getValue());
					stmt.setInt(5, adminInfo.getUserType().getValue());
					stmt.setString(6, adminInfo.getUserValue());
					stmt.setInt(7, adminInfo.isSetRole() ? 1 : 0);
					stmt.setInt(8, adminInfo.getRoleType().getValue());
					stmt.setString(9, adminInfo.getRoleValue());
					stmt.setInt(10, adminInfo.isSetDep() ? 1 : 0);
					stmt.setInt(11, adminInfo.getDepType().getValue());
					stmt.setString(12, adminInfo.getDepValue());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to create admins for pkgtid#").append(pkgtid).append(" ptid is: ")
					.append(ptid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create  admins for #").append(pkgtid).append(
					" ptid is: ").append(ptid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception e) {

			}
		}

	}

	private void getProcessAdmins(List administrators, Connection conn, String pkgtid, String ptid)
			throws SQLException {
		log.debug(new StringBuilder("try to get process admins for pkgtid#").append(pkgtid).append(" ptid is: ").append(
				ptid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			log.debug(new StringBuilder("get ace of pkgtid#").append(pkgtid).append(" ptid is: ").append(ptid)
					.toString());
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT NAME, ASSIGN_TYPE, USER_TYPE, USER_VALUE, IS_SET_ROLE, ROLE_TYPE, ROLE_VALUE, IS_SET_DEP, DEP_TYPE, DEP_VALUE ");

			sql.append(new StringBuilder(" FROM ").append(getSchema()).append(
					"WF_TMPL_PROCESS_ADMIN WHERE PACKAGE_TID = ? AND PROCESS_TID = ?  ").toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			rs = stmt.executeQuery();
			ProcessAdminInfo adminInfo = null;
			// Rows are appended to the caller's list, and existing entries are kept. When no rows
			// match, the list is left unchanged.
			while (rs.next()) {
				String name = rs.getString(1);
				int assignType = rs.getInt(2);
				int userType = rs.getInt(3);
				String userValue = rs.getString(4);
				int isSetRole = rs.getInt(5);
				int roleType = rs.getInt(6);
				String roleValue = rs.getString(7);
				int isSetDep = rs.getInt(8);
				int depType = rs.getInt(9);
				String depValue = rs.getString(10);

				adminInfo = new ProcessAdminInfo();
				adminInfo.setName(name);
				adminInfo.setType(AssignTaskType.valueToType(assignType));
				adminInfo.setUserType(ValueFromType.valueToType(userType));
				adminInfo.setUserValue(userValue);
				// Any stored value other than 1 reads as false.
				adminInfo.setRoleFlag(isSetRole == 1);
				adminInfo.setRoleType(ValueFromType.valueToType(roleType));
				adminInfo.setRoleValue(roleValue);
				adminInfo.setDepFlag(isSetDep == 1);
				adminInfo.setDepType(ValueFromType.valueToType(depType));
				adminInfo.setDepValue(depValue);
				administrators.add(adminInfo);

			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get process admins for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to get  process admins for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).toString());
		} finally {
			// The result set is closed before its statement, and each close has its own try so one
			// failure does not skip the other.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void createSwimlines(boolean isCustom, List swimlines, Connection conn, String pkgtid, String ptid,
			String actSetDid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug(new StringBuilder("create swimline of pkgtid#").append(pkgtid).append(" ptid is #").append(ptid)
					.append(",actSetDid is #").append(actSetDid).toString());
			StringBuffer sql = new StringBuffer();

			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_SWIMLINE(").toString());
			sql
					.append("PACKAGE_TID, PROCESS_TID, ACTIVITYSET_DID, ID, NAME, DESC2,");
			sql.append(" ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			if (swimlines != null && swimlines.size() > 0) {
				int i = 0;
				Iterator iter = swimlines.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					Swimline swimline = (Swimline) iter.next();
					// The swimline's ID is replaced with a fresh random UUID on every save, and
					// the caller's object is changed too. getSwimlines therefore returns these
					// UUIDs, not the IDs the swimlines had before saving.
					swimline.setId(UUID.randomUUID().toString());
					stmt.setString(1, pkgtid);
					stmt.setString(2, ptid);
					stmt.setString(3, actSetDid);
					stmt.setString(4, swimline.getId());
					stmt.setString(5, swimline.getName());
					stmt.setString(6, swimline.getDescription());
					// The orientation must be set, because its code is read without a null check.
					stmt.setInt(7, swimline.getOrienType().getValue());
					stmt.setInt(8, swimline.getX());
					stmt.setInt(9, swimline.getY());
					stmt.setInt(10, swimline.getWidth());
					stmt.setInt(11, swimline.getHeight());
					stmt.executeUpdate();
					stmt.close();
				}
			}
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create swimline of pkgtid#").append(pkgtid).append(" ptid is #")
					.append(ptid).append(",actSetDid is #").append(actSetDid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create swimline of pkgtid#").append(pkgtid).append(
					" ptid is #").append(ptid).append(",actSetDid is #").append(actSetDid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void getSwimlines(List swimlines, Connection conn, String pkgtid, String ptid, String actSetDid)
			throws SQLException {
		log.debug(new StringBuilder("try to get swimlines for pkgtid#").append(pkgtid).append(" ptid is: ").append(ptid)
				.append(" actSetDid is: ").append(actSetDid).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ID, NAME, DESC2, ORIEN_TYPE, X_VALUE, Y_VALUE, WIDTH_VALUE, HEIGHT_VALUE ");
			// Swimlines are scoped by package, process and activity set, and all three must match
			// the values used when they were saved.
			sql
					.append(new StringBuilder(" FROM ").append(getSchema())
							.append("WF_TMPL_SWIMLINE WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITYSET_DID = ? ")
							.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, actSetDid);

			rs = stmt.executeQuery();
			Swimline swimline = null;
			while (rs.next()) {
				String id = rs.getString(1);
				String name = rs.getString(2);
				String desc = rs.getString(3);
				int orienType = rs.getInt(4);
				int xValue = rs.getInt(5);
				int yValue = rs.getInt(6);
				int widthValue = rs.getInt(7);
				int heightValue = rs.getInt(8);

				swimline = new Swimline(id, name);
				swimline.setDescription(desc);
				swimline.setOrienType(OrienType.valueToType(orienType));
				swimline.setX(xValue);
				swimline.setY(yValue);
				swimline.setWidth(widthValue);
				swimline.setHeight(heightValue);

				swimlines.add(swimline);

			}
		} catch (SQLException e) {
			log.fatal(new StringBuilder("Unable to get swimlines for pkgtid#").append(pkgtid).append(" ptid is: ")
					.append(ptid).append(" actSetDid is: ").append(actSetDid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to get swimlines for pkgtid#").append(pkgtid).append(
					" ptid is: ").append(ptid).append(" actSetDid is: ").append(actSetDid).toString());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

	private void createEscalationActions(boolean isCustom, List actions, Connection conn, String pkgtid, String ptid,
			String atid) throws SQLException {
		PreparedStatement stmt = null;
		try {
			log
					.debug(new StringBuilder("create escalation actions of pkgtid#").append(pkgtid).append(" ptid is #")
							.append(ptid).append(",atid is #").append(atid).toString());
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema()).append("WF_TMPL_ACTION(").toString());
			sql
					.append("ACTION_TID, PACKAGE_TID, PROCESS_TID, ACTIVITY_TID,");
			sql.append(" ID, NAME, EVENT_TYPE, RELE_ACTION_ID,");
			sql
					.append(" PRECONDITION, PRECONDITION_TYPE, DEADLINE_ID, TRANSACTION_TYPE)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			if (actions != null && actions.size() > 0) {
				Iterator iter = actions.iterator();
				while (iter.hasNext()) {
					stmt = conn.prepareStatement(sql.toString());

					EscalationAction action = (EscalationAction) iter.next();
					String newTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTION", conn);
					if (isCustom) {
						newTid = "c_" + newTid;
					}
					stmt.setString(1, newTid);
					stmt.setString(2, pkgtid);
					stmt.setString(3, ptid);
					stmt.setString(4, atid);
					stmt.setString(5, action.getId());
					stmt.setString(6, action.getName());
					stmt.setInt(7, action.getEventType().getValue());
					stmt.setString(8, action.getActionId());
					// A missing precondition stores a null expression and type 0. A precondition
					// without a type also stores type 0.
					if (action.getPreCondition() != null) {
						stmt.setString(9, action.getPreCondition().getValue());
						if (action.getPreCondition().getType() != null) {
							stmt.setInt(10, action.getPreCondition().getType()
									.getValue());
						} else {
							stmt.setInt(10, 0);
						}
					} else {
						stmt.setString(9, null);
						stmt.setInt(10, 0);
					}
					if (action.getDeadLineInfo() != null) {
						// The deadline row is inserted first so that its new TID can be written
						// into DEADLINE_ID of this action row.
						String newDeadLineTid = createDeadlineInfo(isCustom, action
								.getDeadLineInfo(), conn);
						stmt.setString(11, newDeadLineTid);
					} else {
						stmt.setString(11, null);
					}

					stmt.setInt(12, action.getTransactionType().getValue());
					stmt.executeUpdate();
					stmt.close();
				}
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create actions of pkgtid#").append(pkgtid).append(" ptid is #")
					.append(ptid).append(",atid is #").append(atid).toString(), e);
			throw new SQLException(new StringBuilder("Unable to create actions of pkgtid#").append(pkgtid).append(
					" ptid is #").append(ptid).append(",atid is #").append(atid).toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}

	}

}
