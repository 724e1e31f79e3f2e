package com.gallarel.template.storage.db;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.WFTmplException;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.participant.ParticipantType;
import com.gallarel.template.object.transition.BasicTransition;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads workflow template parts from the WF_TMPL_* tables over a connection the caller supplies.
 * No method here closes, commits or rolls back that connection. Each method closes only the
 * statement and result set it opened.
 */
public class AbstractTemplateStore implements PackageTemplateStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Loads the eight named extended attributes (A to H) of one activity in one process template,
	 * each with its mapping and default value.
	 */
	public ExAttributesEle getTmplExAttrs(String ptid, String atid, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("try to get the tmplate exattributes," + "ptid:"
					+ ptid + ",atid:" + atid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		ExAttributesEle exAttributes = null;
		try {
			String filter = "PROCESS_TID = ? AND ACTIVITY_TID = ? ";
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("EXATTRANAME,EXATTRBNAME,EXATTRCNAME,EXATTRDNAME,EXATTRENAME,EXATTRFNAME,EXATTRGNAME,EXATTRHNAME,");
			sql.append("EXATTRAMAPPING,EXATTRBMAPPING,EXATTRCMAPPING,EXATTRDMAPPING,EXATTREMAPPING,EXATTRFMAPPING,EXATTRGMAPPING,EXATTRHMAPPING,");
			sql.append("EXATTRADFVALUE,EXATTRBDFVALUE,EXATTRCDFVALUE,EXATTRDDFVALUE,EXATTREDFVALUE,EXATTRFDFVALUE,EXATTRGDFVALUE,EXATTRHDFVALUE ");
			sql.append(" FROM ");
			// getSchema() is joined straight onto the table name with no separator, so any schema
			// prefix it returns must end with its own dot.
			sql.append(getSchema());
			sql.append("WF_TMPL_EXTRS ");
			sql.append("WHERE ");
			sql.append(filter);
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt =  conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			stmt.setString(2, atid);
			rset = stmt.executeQuery();
			int i;
			// Each row builds a new object, so if several rows match, only the last row's values
			// are returned.
			while (rset.next()) {
				exAttributes=new ExAttributesEle();
				// The reads below must follow the SELECT list exactly: names A to H, then mappings
				// A to H, then defaults A to H. ++i makes the first read column 1.
				i = 0;
				String exAttrAName = rset.getString(++i);
				String exAttrBName = rset.getString(++i);
				String exAttrCName = rset.getString(++i);
				String exAttrDName = rset.getString(++i);
				String exAttrEName = rset.getString(++i);
				String exAttrFName = rset.getString(++i);
				String exAttrGName = rset.getString(++i);
				String exAttrHName = rset.getString(++i);
				String exAttrAMapping = rset.getString(++i);
				String exAttrBMapping = rset.getString(++i);
				String exAttrCMapping = rset.getString(++i);
				String exAttrDMapping = rset.getString(++i);
				String exAttrEMapping = rset.getString(++i);
				String exAttrFMapping = rset.getString(++i);
				String exAttrGMapping = rset.getString(++i);
				String exAttrHMapping = rset.getString(++i);
				String exAttrADFValue = rset.getString(++i);
				String exAttrBDFValue = rset.getString(++i);
				String exAttrCDFValue = rset.getString(++i);
				String exAttrDDFValue = rset.getString(++i);
				String exAttrEDFValue = rset.getString(++i);
				String exAttrFDFValue = rset.getString(++i);
				String exAttrGDFValue = rset.getString(++i);
				String exAttrHDFValue = rset.getString(++i);
				exAttributes.setExAttrAName(exAttrAName);
				exAttributes.setExAttrBName(exAttrBName);
				exAttributes.setExAttrCName(exAttrCName);
				exAttributes.setExAttrDName(exAttrDName);
				exAttributes.setExAttrEName(exAttrEName);
				exAttributes.setExAttrFName(exAttrFName);
				exAttributes.setExAttrGName(exAttrGName);
				exAttributes.setExAttrHName(exAttrHName);
				exAttributes.setExAttrAMapping(exAttrAMapping);
				exAttributes.setExAttrBMapping(exAttrBMapping);
				exAttributes.setExAttrCMapping(exAttrCMapping);
				exAttributes.setExAttrDMapping(exAttrDMapping);
				exAttributes.setExAttrEMapping(exAttrEMapping);
				exAttributes.setExAttrFMapping(exAttrFMapping);
				exAttributes.setExAttrGMapping(exAttrGMapping);
				exAttributes.setExAttrHMapping(exAttrHMapping);
				exAttributes.setExAttrADefaultValue(exAttrADFValue);
				exAttributes.setExAttrBDefaultValue(exAttrBDFValue);
				exAttributes.setExAttrCDefaultValue(exAttrCDFValue);
				exAttributes.setExAttrDDefaultValue(exAttrDDFValue);
				exAttributes.setExAttrEDefaultValue(exAttrEDFValue);
				exAttributes.setExAttrFDefaultValue(exAttrFDFValue);
				exAttributes.setExAttrGDefaultValue(exAttrGDFValue);
				exAttributes.setExAttrHDefaultValue(exAttrHDFValue);
				if (log.isDebugEnabled()) {
					log.debug(" exAttr name:" + exAttrAName +", exAttrADFValue:"
							+ exAttrADFValue);
				}
			}
			// Null when no row matches the two ids.
			return exAttributes;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the tmplate exattributes,"+"ptid:"+ptid + ",atid:" +atid, e);
			// The new exception carries only this message. The driver's error code and cause reach
			// only the log.
			throw new SQLException("Unable to get the tmplate exattributes,"+"ptid:"+ptid + ",atid:" +atid);
		} finally {
			// Close failures are swallowed so they cannot replace the value being returned or the
			// exception being thrown.
			try {
				if (rset != null) {
					rset.close();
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

	/**
	 * The map is keyed by ACTIVITY_DID and holds ACTIVITY_TID as the value, the reverse of the
	 * column order. If a DID appears twice, the later row wins.
	 */
	public HashMap getActivityIdMap(String tid, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID,ACTIVITY_DID ");
			sql.append("FROM ").append(getSchema())
					.append("WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, tid);

			rset = stmt.executeQuery();

			HashMap activityIdMap = new HashMap();
			while (rset.next()) {
				String atid = rset.getString(1);
				String adid = rset.getString(2);
				activityIdMap.put(adid, atid);
			}
			return activityIdMap;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			throw new SQLException("Unable to get activities id map");
		} finally {
			try {
				if (rset != null) {
					rset.close();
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

	/**
	 * Returns KEY2 to VALUE pairs for one template object and type. The map is empty, not null,
	 * when nothing matches.
	 */
	public Map getUserDefinedExValueMap(String ptid, String tid, String type,
			Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT KEY2,VALUE ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_UD_EX_VALUE WHERE PTID = ? AND TID = ? AND TYPE = ?");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);
			stmt.setString(2, tid);
			stmt.setString(3, type);

			rset = stmt.executeQuery();

			HashMap map = new HashMap();
			while (rset.next()) {
				String key = rset.getString(1);
				String value = rset.getString(2);
				// Rows with a null VALUE are left out, so a missing key and a null value look the
				// same to callers.
				if (value != null){
					map.put(key,value);
				}
			}
			return map;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			throw new SQLException("Unable to get activities id map");
		} finally {
			try {
				if (rset != null) {
					rset.close();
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


	/**
	 * Appends to the caller's list rather than replacing it. The integer TYPE column is turned
	 * into a ParticipantType before the participant is built.
	 */
	private void getParticipants(String pkgtid, List participants, Connection conn)
			throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			log.debug("get participants ");

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PARTICIPANT_DID, NAME, DESCRIPTION, TYPE FROM ")
					.append(getSchema()).append("WF_TMPL_PARTICIPANT ");
			sql.append(" WHERE PACKAGE_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, pkgtid);

			rs = stmt.executeQuery();

			String id = null;
			String name = null;
			String desc = null;
			int type = 0;
			BasicParticipant participant = null;

			while (rs.next()) {
				id = rs.getString(1);
				name = rs.getString(2);
				desc = rs.getString(3);
				type = rs.getInt(4);

				participant = new BasicParticipant(id, name, ParticipantType
						.valueToType(type));
				participant.setDescription(desc);
				participants.add(participant);
			}
		} catch (SQLException e) {
			log.fatal("Unable to create new participants of pkg#" + pkgtid, e);
			e.printStackTrace();
			throw new SQLException(
					"Unable to create new participants of pkg#" + pkgtid);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends one reference per row to the caller's list. A SQL NULL priority reads as 0 through
	 * getInt.
	 */
	private void getTransitionRefs(String atid, List trRefs, Connection conn)
			throws SQLException {
		log.debug("get TransitionsRefs for activity#" + atid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT TRANSITION_TID, TRANSITION_DID,RF_PRIORITY ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID = ? ");

			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, atid);

			rset = stmt.executeQuery();

			TransitionReference transitionReference = null;
			while (rset.next()) {
				String transitionTID = rset.getString(1);
				String transitionDID = rset.getString(2);
				int rfPriority = rset.getInt(3);
				transitionReference = new TransitionReference(transitionDID);
				transitionReference.setTID(transitionTID);
				transitionReference.setPriority(rfPriority);
				trRefs.add(transitionReference);
			}
		} catch (SQLException e) {
			log.fatal(
					"Unable to get TransitionReference for #" + atid, e);
			throw new SQLException(
					"Unable to get  TransitionReference for #" + atid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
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

	/**
	 * Loads the transitions whose ACTIVITY_SET_DID is '0'. Transitions inside a given activity set
	 * are loaded by getActivitySetTransitions instead.
	 */
	private void getProcessTransitions(String ptid, List transitions, Connection conn)
			throws SQLException {
		log.debug("get Transitions for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT TRANSITION_TID, TRANSITION_NAME,");
			sql.append("CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,");
			sql.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,IS_GOBACK,");
			sql.append("IS_ORIGINAL_PF,IS_DL,SRCPortIndex,DESTPortIndex, ");
			sql.append("IS_SET_CALENDAR,BUSINESS_CALENDAR,CONDITION_DESCRIPTION");
            sql.append(",RF_PRIORITY,ROUTE_TYPE,FORCE_TYPE,IS_READONLY  ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITION ");
			sql.append("WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = '0' ");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);

			rset = stmt.executeQuery();

			Transition transition = null;
			while (rset.next()) {
				int i = 1;
				String transitionTID = rset.getString(i++);
				String transitionName = rset.getString(i++);
				int conditionType = rset.getInt(i++);
				String xpressionValue = rset.getString(i++);
				String fromDID = rset.getString(i++);
				// FROM_TID is read and discarded only to keep i in step with the SELECT list.
				rset.getString(i++);
				String toDID = rset.getString(i++);
				// TO_TID is skipped the same way. Removing either read shifts every later column.
				rset.getString(i++);
				String transitionDID = rset.getString(i++);
				int isGoBack = rset.getInt(i++);
				int isOriginalPF = rset.getInt(i++);
				int isDL = rset.getInt(i++);
				int srcPortIndex = rset.getInt(i++);
				int destPortIndex = rset.getInt(i++);
				int isSetCalendar = rset.getInt(i++);
				String calendar = rset.getString(i++);
				String desc = rset.getString(i++);
                int priority = rset.getInt(i++);
                int routeType = rset.getInt(i++);
                int forceType = rset.getInt(i++);
                int isReadOnly = rset.getInt(i++);

				transition = new BasicTransition(transitionDID, transitionName,
						fromDID, toDID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setTID(transitionTID);
				transition.setCondition(condition);
				// A flag is true only when the column holds exactly 1. A SQL NULL reads as 0, so
				// it becomes false.
				transition.setGoBackFlag(isGoBack == 1);
				transition.setOriginalPF(isOriginalPF == 1);
				transition.setDeadLineFlag(isDL == 1);
				transition.setSrcPort(srcPortIndex);
				transition.setDestPort(destPortIndex);
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setDescription(desc);
                transition.setPriority(priority);
                transition.setRouteType(routeType);
                transition.setForceType(forceType);
                transition.setIsReadOnly(isReadOnly);

				transitions.add(transition);
			}

			// Walks the whole list, including any entries the caller put there before this call.
			// Every element must be a BasicTransition, and each gets its points appended again.
			Iterator iter = transitions.iterator();
			while (iter.hasNext()) {
				transition = (BasicTransition) iter.next();
				// This runs while this method's result set is still open, so the connection must
				// allow a second open statement.
				getTransitionPoints(transition.getTID(), transition.getPoints(), conn);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get transitions for #" + ptid, e);
			throw new SQLException("Unable to get  transitions for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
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

	/**
	 * Appends points to the list passed in, which for transitions is the one from getPoints. The
	 * ascending POINT_ORDER keeps the bend points in drawing order.
	 */
	private void getTransitionPoints(String transitionId, List positions, Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			log.debug("get points of transition, transitionId is: "
					+ transitionId);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT XPOS,YPOS  ");
			sql.append("FROM ").append(getSchema())
					.append("WF_TMPL_TRANSITON_POINTS ");
			sql.append("WHERE TRANSITION_TID = ? ");
			sql.append("ORDER BY POINT_ORDER ASC ");
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, transitionId);

			rset = stmt.executeQuery();

			Position position = null;
			while (rset.next()) {
				int xpos = rset.getInt(1);
				int ypos = rset.getInt(2);
				position = new Position(xpos, ypos);
				positions.add(position);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get points of transition", e);
			throw new SQLException("Unable to get points of transition");
		} finally {
			try {
				if (rset != null) {
					rset.close();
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

	/**
	 * The SELECT stops at CONDITION_DESCRIPTION. Priority, route type, force type and read-only
	 * are never set for these transitions, unlike in getProcessTransitions.
	 */
	private void getActivitySetTransitions(String ptid, String activitySetDID, List transitions, Connection conn)
			throws SQLException {
		log.debug("get Transitions for activitySet#" + ptid
				+ "activitySetDID is: " + activitySetDID);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT TRANSITION_TID, TRANSITION_NAME,");
			sql.append("CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,");
			sql.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,IS_GOBACK,");
			sql.append("IS_ORIGINAL_PF,IS_DL,SRCPortIndex,DESTPortIndex, ");
			sql.append("IS_SET_CALENDAR,BUSINESS_CALENDAR,CONDITION_DESCRIPTION  ");
			sql.append("FROM ").append(getSchema()).append(
					"WF_TMPL_TRANSITION ");
			sql.append("WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = ? ");
			log.debug("Executing SQL statement: " + sql);
			stmt = conn.prepareStatement(sql.toString());

			stmt.setString(1, ptid);
			stmt.setString(2, activitySetDID);

			rset = stmt.executeQuery();

			Transition transition = null;
			while (rset.next()) {
				int i = 1;
				String transitionTID = rset.getString(i++);
				String transitionName = rset.getString(i++);
				int conditionType = rset.getInt(i++);
				String xpressionValue = rset.getString(i++);
				String fromDID = rset.getString(i++);
				rset.getString(i++);
				String toDID = rset.getString(i++);
				rset.getString(i++);
				String transitionDID = rset.getString(i++);
				int isGoBack = rset.getInt(i++);
				int isOriginalPF = rset.getInt(i++);
				int isDL = rset.getInt(i++);
				int srcPortIndex = rset.getInt(i++);
				int destPortIndex = rset.getInt(i++);
				int isSetCalendar = rset.getInt(i++);
				String calendar = rset.getString(i++);
				String desc = rset.getString(i++);

				transition = new BasicTransition(transitionDID, transitionName,
						fromDID, toDID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setCondition(condition);
				transition.setGoBackFlag(isGoBack == 1);
				transition.setOriginalPF(isOriginalPF == 1);
				transition.setDeadLineFlag(isDL == 1);
				transition.setSrcPort(srcPortIndex);
				transition.setDestPort(destPortIndex);
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setDescription(desc);
				transition.setTID(transitionTID);
				transitions.add(transition);
			}

			// As in getProcessTransitions, every list element is cast and has its points appended,
			// including entries present before the call.
			Iterator iter = transitions.iterator();
			while (iter.hasNext()) {
				transition = (BasicTransition) iter.next();
				getTransitionPoints(transition.getTID(), transition.getPoints(), conn);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid
					+ " activitySetDID is: " + activitySetDID, e);
			throw new SQLException(
					"Unable to get  transitions for # activitySetDID is: "
							+ activitySetDID + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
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
    
    /**
     * Returns one PACKAGE_NAME per distinct name, taken from the row with the largest PACKAGE_TID
     * in that group. If PACKAGE_TID is a character column, MAX compares as text, so "9" beats
     * "10".
     */
    @Override
    public List getPackageNames(Connection conn) throws WFTmplException{
        log.debug("get all process templates of different process name");
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            List<String>  processTemplates = new ArrayList<String>();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT PACKAGE_NAME ");
            sql
            .append("FROM ").append(getSchema()).append("WF_TMPL_PACKAGE  WHERE PACKAGE_TID in ");
            sql
                    .append("(select max(PACKAGE_TID) FROM ").append(getSchema()).append("WF_TMPL_PACKAGE GROUP BY PACKAGE_NAME)");
            stmt = conn.prepareStatement(sql.toString());
            rset = stmt.executeQuery();
            while(rset.next()){
                String name = rset.getString(1);
                processTemplates.add(name);
            }
            return  processTemplates;
        }catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Unable to get process template names", e);

            // The SQLException is turned into WFTmplException and is not attached as the cause.
            throw new WFTmplException(
                    "Unable to get process template names");
        } finally {
            try {
                if (rset != null) {
                    rset.close();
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

	private static int TRUE = 1;
	private static int FALSE = 0;

	/**
	 * Delegates to the four-argument overload with its leading flag set to false.
	 */
	@Override
	public String uploadTemplate(WorkflowPackage pkg, String userId, Connection conn)
			throws WFTmplException {
		return uploadTemplate(false, pkg, userId, conn);
	}
}
