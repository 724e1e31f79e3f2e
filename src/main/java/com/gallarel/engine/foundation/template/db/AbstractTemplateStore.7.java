package com.gallarel.engine.foundation.template.db;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.application.BasicApplication;
import com.gallarel.template.object.resource.QueueType;
import com.gallarel.template.object.transition.BasicTransition;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads application and transition templates from the WF_TMPL_ tables. Every method works on the
 * caller's Connection and closes only its own statement and result set, so the connection and its
 * transaction stay in the caller's hands.
 */
public class AbstractTemplateStore {
	/**
	 * Logic messages go to MatrixLogic. The generated SQL text goes separately to MatrixSQL at
	 * debug level.
	 */
	private  static final Log log = LogFactory.getLog("MatrixLogic");
	private  static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * 通过applicationTID获取应用
	 * @param apptid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Application getApplicationTmpl(String apptid, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get application for #" + apptid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Application app = null;

		try {
            // getSchema() is joined straight onto the table name with no separator, so any prefix
            // it returns must already end in its own separator. The same holds for every query in
            // this class.
            String sqlbuf = new StringBuilder(
                    "SELECT APPLICATION_DID, APPLICATION_NAME,"
                            + "APPLICATION_DESCRIPTION, TYPE,"
                            + "	LOCATION, INPUT_STRUCT_DID,"
                            + "OUTPUT_STRUCT_DID,PACKAGE_TID,"
                            + "JMS_TYPE,CONNECTION_FACTORY,JNDI,"
                            + "MSG_SERVER,FORM_NAME FROM ").append(getSchema()).append("WF_TMPL_APPLICATION WHERE APPLICATION_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, apptid);

			rset = stmt.executeQuery();

			// If APPLICATION_TID matches more than one row, each pass overwrites app and the last
			// row read is returned.
			while (rset.next()) {
				String appdid = rset.getString(1);
				String appName = rset.getString(2);
				String appDesc = rset.getString(3);
				int type = rset.getInt(4);
				String location = rset.getString(5);
				String inputStructId = rset.getString(6);
				String outputStructId = rset.getString(7);
				String pkgtid = rset.getString(8);
				// getInt gives 0 for a SQL NULL, so a NULL JMS_TYPE is treated the same as 0.
				int queueType=rset.getInt(9);
				String connectionFactory=rset.getString(10);
				String connectionJndi=rset.getString(11);
				String msgServer=rset.getString(12);
				String formName=rset.getString(13);

				app = new BasicApplication(appdid, appName);
				app.setTID(apptid);
				app.setDescription(appDesc);
				app.setApplicationType(ApplicationType.valueToType(type));
				app.setInputStructDID(inputStructId);
				app.setOutputStructDID(outputStructId);
				app.setLocation(location);
				app.setPkgTID(pkgtid);
				// Zero, which includes a NULL column, means the queue type is left unset rather
				// than being mapped.
				if(queueType!=0){
				app.setQueueType(QueueType.valueToType(queueType));
				}
				app.setConnectionFactoryName(connectionFactory);
				app.setQueueJndi(connectionJndi);
				app.setMsgServer(msgServer);
				app.setFormName(formName);
			}

			// This is not an SQLException, so it skips the catch below and reaches the caller
			// after finally has run.
			if (app == null) {
				throw new TemplateNotExist("Application template can not been found");
			}
			
			// Closing here and then nulling the references stops finally from closing them a
			// second time on the success path.
			if (rset != null) {
				rset.close();
			}
			rset =null;
			
			if (stmt != null) {
				stmt.close();
			}
			stmt =null;
			


		}
		catch (SQLException e) {
			log.fatal("Unable to get application for #" + apptid, e);

			// The original SQLException is only logged. The thrown exception carries the message
			// but not the cause.
			throw new MFFoundationException("Unable to get application for #" + apptid);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}catch(SQLException e1){
				// Close failures are printed and swallowed, so they never replace the returned
				// value or an exception already being thrown.
				e1.printStackTrace();
			}		
			
		}
		return app;

	}
	/**
	 * 通过pkgTID查询应用
	 * @param pkgTid
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public List getApplicationTmpls(String pkgTid, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get application for pkg#" + pkgTid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		// Returns an empty list, never null, when the package has no applications.
		List apps = new ArrayList();
		Application app = null;

		try {
            String sqlbuf = new StringBuilder(
                    "SELECT APPLICATION_TID, APPLICATION_DID, APPLICATION_NAME,"
                            + "APPLICATION_DESCRIPTION, TYPE,"
                            + "	LOCATION, INPUT_STRUCT_DID,"
                            + "OUTPUT_STRUCT_DID,PACKAGE_TID,"
                            + "JMS_TYPE,CONNECTION_FACTORY,JNDI,"
                            + "MSG_SERVER,FORM_NAME FROM ").append(getSchema()).append("WF_TMPL_APPLICATION WHERE PACKAGE_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, pkgTid);

			rset = stmt.executeQuery();

			while (rset.next()) {
				String apptid = rset.getString(1);
				String appdid = rset.getString(2);
				String appName = rset.getString(3);
				String appDesc = rset.getString(4);
				int type = rset.getInt(5);
				String location = rset.getString(6);
				String inputStructId = rset.getString(7);
				String outputStructId = rset.getString(8);
				String pkgtid = rset.getString(9);
				int queueType=rset.getInt(10);
				String connectionFactory=rset.getString(11);
				String connectionJndi=rset.getString(12);
				String msgServer=rset.getString(13);
				String formName=rset.getString(14);

				app = new BasicApplication(appdid, appName);
				app.setTID(apptid);
				app.setDescription(appDesc);
				app.setApplicationType(ApplicationType.valueToType(type));
				app.setInputStructDID(inputStructId);
				app.setOutputStructDID(outputStructId);
				app.setLocation(location);
				app.setPkgTID(pkgtid);
				if(queueType!=0){
				app.setQueueType(QueueType.valueToType(queueType));
				}
				app.setConnectionFactoryName(connectionFactory);
				app.setQueueJndi(connectionJndi);
				app.setMsgServer(msgServer);
				app.setFormName(formName);

				apps.add(app);
			}




		}
		catch (SQLException e) {
			log.fatal("Unable to get application for pkg#" + pkgTid, e);

			// The new SQLException carries only the message. The driver's error code and SQL state
			// appear only in the log.
			throw new SQLException("Unable to get application for pkg#" + pkgTid);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return apps;

	}
	/**
	 * 通过transitionTID获取对应的TRANSITION
	 * @param transitionTID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmpl(String transitionTID, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Transition for #" + transitionTID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		try {
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION,"
                            + " FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID,PROCESS_TID "
                            + ",IS_GOBACK,IS_ORIGINAL_PF,IS_SET_CALENDAR"
                            + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,IS_READONLY FROM ").append(getSchema()).append("WF_TMPL_TRANSITION WHERE TRANSITION_TID = ? ").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, transitionTID);

			rset = stmt.executeQuery();

			// The same overwrite rule applies here: if one TID has several rows, the last one
			// wins.
			while (rset.next()) {
				String transitionName = rset.getString(1);
				int conditionType = rset.getInt(2);
				String xpressionValue = rset.getString(3);
				String fromDID = rset.getString(4);
				String fromTID = rset.getString(5);
				String toDID = rset.getString(6);
				String toTID = rset.getString(7);
				String transitionDID = rset.getString(8);
				String processTid=rset.getString(9);
				int isGoBack=rset.getInt(10);
				int isOriginalPF=rset.getInt(11);
				
				int isSetCalendar = rset.getInt(12);
				String calendar = rset.getString(13);
				int routeType=rset.getInt(14);
				int forceType=rset.getInt(15);
				int isReadOnly=rset.getInt(16);
			

				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setFromTID(fromTID);
				transition.setToTID(toTID);
				transition.setCondition(condition);
				transition.setProcessTid(processTid);
				// Only the value 1 counts as true. 0, NULL and any other number all give false.
				transition.setGoBackFlag((isGoBack==1));
				transition.setOriginalPF((isOriginalPF==1));
				
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				
				transition.setRouteType(routeType);
				transition.setForceType(forceType);
				transition.setIsReadOnly(isReadOnly);
			}

			// An empty result throws here, so a successful call never returns null.
			if (transition == null) {
				throw new TemplateNotExist("Transition template can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get transition for #" + transitionTID, e);

			throw new MFFoundationException("Unable to get  transition for #" + transitionTID);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				}catch(SQLException e1){
					e1.printStackTrace();
				}		
			
		}
		return transition;

	}
	
	
	/**
	 * 通过ptid,bdid,tdid获取TRANSITION
	 * @param ptid
	 * @param bdid
	 * @param tdid
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getTransitionTmpl(String ptid, String bdid, String tdid, Connection conn) 
			throws TemplateNotExist, MFFoundationException {
				if (log.isDebugEnabled()) {
					log.debug("get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid);
				}
				// Null and whitespace-only values are both queried as "0", so they match rows
				// stored with ACTIVITY_SET_DID "0".
				if(bdid==null||bdid.trim().length()==0){
					bdid="0";
				}
		
				PreparedStatement stmt = null;
				ResultSet rset = null;
				Transition transition = null;
				try {
					StringBuffer sqlbuf = new StringBuffer();
					sqlbuf.append("SELECT TRANSITION_NAME,");
					sqlbuf.append("CONDITION_TYPE, CONDITION_XPRESSION,"
									+ " FROM_DID,");
					sqlbuf.append("FROM_TID, TO_DID, TO_TID, TRANSITION_DID,PROCESS_TID "
									+ ",IS_GOBACK,");
					// Column 12 in this query is TRANSITION_TID, not IS_SET_CALENDAR as in the
					// other transition queries. The loop reads the TID from it and never sets the
					// calendar flag.
					sqlbuf.append(new StringBuilder(
                        "IS_ORIGINAL_PF,TRANSITION_TID"
                                + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,IS_READONLY FROM ")
                                .append(getSchema()).append("WF_TMPL_TRANSITION ")
                                .toString());
		
					sqlbuf.append(" WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID=? AND TRANSITION_DID=?  ORDER BY RF_PRIORITY DESC");
		
					if (sqlLog.isDebugEnabled()) {
						sqlLog.debug(sqlbuf.toString());
					}
					stmt = conn.prepareStatement(sqlbuf.toString());
		
					stmt.setString(1, ptid);
					stmt.setString(2,bdid);
					stmt.setString(3,tdid);
					rset = stmt.executeQuery();
					

					while (rset.next()) {
						String transitionName = rset.getString(1);
						int conditionType = rset.getInt(2);
						String xpressionValue = rset.getString(3);
						String fromDID = rset.getString(4);
						String fromTID = rset.getString(5);
						String toDID = rset.getString(6);
						String toTID = rset.getString(7);
						String transitionDID = rset.getString(8);
						String processTid=rset.getString(9);
						int isGoBack=rset.getInt(10);
						int isOriginalPF=rset.getInt(11);
						
						String ttid = rset.getString(12);
						String calendar = rset.getString(13);
						int routeType=rset.getInt(14);
						int forceType=rset.getInt(15);
						int isReadOnly=rset.getInt(16);
					
		
						// The query sorts by RF_PRIORITY descending and each row overwrites the
						// previous one. When several rows match, the transition returned is the
						// one with the lowest priority.
						transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
						transition.setTID(ttid);
						// The id is the requested DID, which the WHERE clause makes equal to the
						// row's TRANSITION_DID.
						transition.setId(tdid);
						Condition condition = new BasicCondition();
						condition.setType(ConditionType.valueToType(conditionType));
						condition.setValue(xpressionValue);
						transition.setFromTID(fromTID);
						transition.setToTID(toTID);
						transition.setCondition(condition);
						transition.setProcessTid(processTid);
						transition.setGoBackFlag((isGoBack==1));
						transition.setOriginalPF((isOriginalPF==1));
						
						transition.setCalendar(calendar);
						
						transition.setRouteType(routeType);
						transition.setForceType(forceType);
						transition.setIsReadOnly(isReadOnly);
					}
		
		
				}
				catch (SQLException e) {
					log.fatal("Unable to get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid, e);
		
					throw new MFFoundationException("Unable to get Transition for ptid#" + ptid + ",bdid#" + bdid+",tdid#"+tdid);
				} finally {
					try{
					if (rset != null) {
						rset.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					}catch(SQLException e1){
						e1.printStackTrace();
					}
				}
				// If no row matches, this returns null rather than throwing TemplateNotExist.
				return transition;
		
			}
	
	
	
	
	
	
	
	
	/**
	 * 通过fromId获取该节点的所有真实的TRANSITION
	 * @param fromActDID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public List getTransitionTmplByFromId(String ptid,String fromActDID, Connection conn) 
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get Transition template by from ptid#"+ptid+", act did#" + fromActDID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		List transitions = null;

		try {
            // IS_DL = 0 excludes the deadline rows, which getDeadLineTmplByFromId reads with IS_DL
            // = 1.
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION,"
                            + " FROM_DID,TO_DID, TO_TID,"
                            + " TRANSITION_DID,TRANSITION_TID,PROCESS_TID,IS_GOBACK,IS_ORIGINAL_PF,IS_SET_CALENDAR"
                            + ",BUSINESS_CALENDAR,ROUTE_TYPE,FORCE_TYPE,CONDITION_DESCRIPTION,IS_READONLY "
                            + " FROM ").append(getSchema())
                    .append("WF_TMPL_TRANSITION WHERE FROM_DID = ? and IS_DL = 0 AND PROCESS_TID=? ORDER BY RF_PRIORITY DESC").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			// fromActDID must not be null, because it is trimmed before binding. ptid is bound as
			// given.
			stmt.setString(1, fromActDID.trim());
			stmt.setString(2,ptid);

			rset = stmt.executeQuery();
			// The list keeps the query's RF_PRIORITY descending order.
			transitions = new ArrayList();

			while (rset.next()) {
				String transitionName = rset.getString(1);
				int conditionType = rset.getInt(2);
				String xpressionValue = rset.getString(3);
				String fromDID = rset.getString(4);
				String toDID = rset.getString(5);
				String toTID = rset.getString(6);
				String transitionDID = rset.getString(7);
				String transitionTID = rset.getString(8);
				String proctid = rset.getString(9);
				int isGoBack=rset.getInt(10);
				int isOriginalPF=rset.getInt(11);
				int isSetCalendar = rset.getInt(12);
				String calendar = rset.getString(13);
				int routeType=rset.getInt(14);
				int forceType=rset.getInt(15);
				String desc=rset.getString(16);
				int isReadOnly=rset.getInt(17);
				
				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				Condition condition = new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setFromTID(fromActDID);
				transition.setToTID(toTID);
				transition.setCondition(condition);
				transition.setProcessTid(proctid);
				transition.setGoBackFlag((isGoBack==1));
				transition.setOriginalPF((isOriginalPF==1));
				transition.setIsCalendarFlag(isSetCalendar == 1);
				transition.setCalendar(calendar);
				transition.setRouteType(routeType);
				transition.setForceType(forceType);
				transition.setDescription(desc);
				transition.setIsReadOnly(isReadOnly);
				transitions.add(transition);
			}

			// transition stays null only when no row was read. An empty result therefore throws
			// instead of returning an empty list.
			if (transition == null) {
				throw new TemplateNotExist("Transition can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get transition for from act did #" + fromActDID, e);

			throw new MFFoundationException("Unable to get  transition for from act did #" + fromActDID);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return transitions;

	}
	/**
	 * 获取某一节点的虚拟TRANSITION
	 * @param fromActTID
	 * @param conn
	 * @return
	 * @throws TemplateNotExist
	 * @throws MFFoundationException
	 */
	public Transition getDeadLineTmplByFromId(String fromActTID,Connection conn)
	throws TemplateNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get DeadLine template by from act tid#" + fromActTID);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;
		Transition transition = null;
		try {
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_NAME,FROM_DID,TO_DID, TO_TID,"
                            + " TRANSITION_DID,TRANSITION_TID FROM ").append(getSchema()).append("WF_TMPL_TRANSITION WHERE FROM_TID = ? and IS_DL = 1").toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, fromActTID);

			rset = stmt.executeQuery();

			while (rset.next()) {
				String transitionName = rset.getString(1);
				String fromDID = rset.getString(2);
				String toDID = rset.getString(3);
				String toTID = rset.getString(4);
				String transitionDID = rset.getString(5);
				String transitionTID = rset.getString(6);

				// Only the name, endpoints and ids are loaded; no condition, flags or calendar are
				// set. If there are several deadline rows, the last one read is returned.
				transition = new BasicTransition(transitionDID, transitionName, fromDID, toDID);
				transition.setTID(transitionTID);
				transition.setFromTID(fromActTID);
				transition.setToTID(toTID);
			}

			if (transition == null) {
				throw new TemplateNotExist("DeadLine can not been found");
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get DeadLine for from act tid #" + fromActTID, e);

			throw new MFFoundationException("Unable to get  DeadLine for from act tid #" + fromActTID);
		} finally {
			try{
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			}catch(SQLException e1){
				e1.printStackTrace();
			}
		}
		return transition;

	}
	/**
	 * 通过节点tid获取该节点的所有对于TRANSITION
	 * @param atid
	 * @param trRefs
	 * @param conn
	 * @throws SQLException
	 */
	private void getTransitionRefs(String atid, List trRefs, Connection conn) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("get TransitionsRefs for activity#" + atid);
		}

		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
            String sqlbuf = new StringBuilder(
                    "SELECT TRANSITION_TID, TRANSITION_DID FROM ").append(getSchema())
                    .append("WF_TMPL_TRANSITIONREF WHERE ACTIVITY_TID = ? ORDER BY RF_PRIORITY DESC ")
                    .toString();
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sqlbuf.toString());
            }
			stmt = conn.prepareStatement(sqlbuf);

			stmt.setString(1, atid);

			rset = stmt.executeQuery();

			TransitionReference transitionReference = null;
			while (rset.next()) {
				String transitionTID = rset.getString(1);
				String transitionDID = rset.getString(2);

				transitionReference = new TransitionReference(transitionDID);
				transitionReference.setTID(transitionTID);

				trRefs.add(transitionReference);
			}


		}
		catch (SQLException e) {
			log.fatal("Unable to get TransitionReference for #" + atid, e);

			throw new SQLException("Unable to get  TransitionReference for #" + atid);
		} finally {
			try{
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				}catch(SQLException e1){
					e1.printStackTrace();
				}
		}

	}
}
