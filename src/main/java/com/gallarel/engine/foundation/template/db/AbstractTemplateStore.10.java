package com.gallarel.engine.foundation.template.db;

import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.transition.BasicTransition;
import com.gallarel.template.object.transition.BasicXpression;
import com.gallarel.template.object.transition.Position;
import com.gallarel.template.object.transition.Transition;

import form.MFORMCONTEXT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and updates workflow template tables on a connection owned by the caller. Each method
 * closes its own statements and result sets but never the connection. Close failures are printed
 * and swallowed, so they do not hide the method's result or exception.
 */
public class AbstractTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog=LogFactory.getLog("MatrixSQL");

	/**
	 * Loads all transitions of a process, together with their points,
	 * into the given map keyed by transition tid.
	 *
	 * @param ptid -
	 *            the process's tid
	 * @param transitions -
	 *            map that receives the transitions
	 * @param conn -
	 *            database connection
	 */
	public void getProcessTransitions(String ptid, HashMap transitions,
			Connection conn) throws MFFoundationException
	{
		log.debug("get Transitions for process#" + ptid);
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// tid
			String transitionTID;
			// name
			String transitionName;
			// type
			int conditionType;
			// xpression
			String xpressionValue;
			// from
			String fromDID;
			String fromTID;
			// to
			String toDID;
			// to
			String toTID;

			String transitionDID;

			// The schema prefix is concatenated directly before the table name, so it must already
			// end with its separator.
			String sql ="SELECT TRANSITION_TID, TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID ,IS_GOBACK,IS_ORIGINAL_PF FROM " + getSchema()
                +"WF_TMPL_TRANSITION WHERE PROCESS_TID = ? ";
			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			Transition transition=null;

			int  isGoBack;
			int isOriginalPF;
			while (rset.next()) {
				int i=0;
				 // The column index follows the SELECT order. Adding or reordering columns in the
				 // SQL must be mirrored in these reads. The two flags count as true only when the
				 // column holds exactly 1.
				 transitionTID=rset.getString(++i);
				 transitionName=rset.getString(++i);
				 conditionType=rset.getInt(++i);
				 xpressionValue=rset.getString(++i);
				 fromDID=rset.getString(++i);
				 fromTID=rset.getString(++i);
				toDID=rset.getString(++i);
				 toTID=rset.getString(++i);
				 transitionDID=rset.getString(++i);
				 isGoBack = rset.getInt(++i);
				 isOriginalPF=rset.getInt(++i);

				transition =new BasicTransition(transitionDID,
						transitionName,fromDID,toDID);
				Condition condition=new BasicCondition();
				condition.setType(ConditionType.valueToType(conditionType));
				condition.setValue(xpressionValue);
				transition.setCondition(condition);
				transition.setTID(transitionTID);
				transition.setFromTID(fromTID);
				transition.setToTID(toTID);
				transition.setGoBackFlag(isGoBack==1);
				transition.setOriginalPF(isOriginalPF==1);

				// Keyed by TID, so a repeated TID replaces the earlier entry. The map is filled in
				// place and is not cleared first.
				transitions.put(transitionTID, transition);
			}
			if(transitions!=null){
				Iterator iter = transitions.keySet().iterator();
				while (iter.hasNext()) {
					String id = (String) iter.next();
					transition =  (Transition)transitions.get(id);
					// Points are loaded only after every transition row has been read. They are
					// appended to the list from getPoints(), so anything already in it stays. An
					// SQLException from this call is caught below and rethrown as
					// MFFoundationException.
					getTransitionPoints(transition.getTID(), transition.getPoints(),conn);
				}
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid, e);
			throw new MFFoundationException(
					"Unable to get  transitions for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}



	/**
	 * Adds all points of a transition to the given list, in point order.
	 *
	 * @param transitionId
	 * @param positions
	 * @param conn
	 *
	 * @throws SQLException
	 */
	private void getTransitionPoints(String transitionId,
			 List positions,Connection conn) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// xpos
			int xpos;
			// ypos
			int ypos;
			log.debug("get points of transition, transitionId is: "
					+ transitionId);
			// Points come back in ascending POINT_ORDER, which keeps the path order of the
			// transition.
			stmt = conn.prepareStatement("SELECT XPOS,YPOS " + " FROM "
					+ getSchema()  + "WF_TMPL_TRANSITON_POINTS "
					+ "WHERE TRANSITION_TID = ? ORDER BY POINT_ORDER ASC");

			stmt.setString(1, transitionId);
			rset = stmt.executeQuery();
			Position position = null;
			while (rset.next()) {
				xpos = rset.getInt(1);
				ypos = rset.getInt(2);
				position=new Position(xpos,ypos);
				positions.add(position);
			}

		} catch (SQLException e) {
			log.fatal("Unable to get points of transition", e);
			// The original exception is only logged. The rethrown one carries just the message.
			throw new SQLException(
					"Unable to get points of transition");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads all transitions of an activity set of a process into the given
	 * map keyed by transition did.
	 *
	 * @param ptid -
	 *            the process's tid
	 * @param activitySetDID -
	 *            the activity set's did
	 * @param transitions -
	 *            map that receives the transitions
	 * @param conn -
	 *            database connection
	 */
	public void getActivitySetTransitions(String ptid,String activitySetDID, HashMap transitions,
			Connection conn) throws MFFoundationException
	{
		log.debug("get Transitions for activitySet#" + ptid+"activitySetDID is: "+activitySetDID);
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			// tid
			String transitionTID;
			// name
			String transitionName;
			// type
			int conditionType;
			// xpression
			String xpressionValue;
			// from
			String fromDID;
			String fromTID;
			// to
			String toDID;
			// to
			String toTID;

			String transitionDID;

			String sql ="SELECT TRANSITION_TID, TRANSITION_NAME,CONDITION_TYPE, CONDITION_XPRESSION, FROM_DID,FROM_TID, TO_DID, TO_TID, TRANSITION_DID FROM " + getSchema()
	                +"WF_TMPL_TRANSITION WHERE PROCESS_TID = ? AND ACTIVITY_SET_DID = ? ";
			stmt = conn.prepareStatement(sql);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, ptid);
			stmt.setString(2, activitySetDID);
			rset = stmt.executeQuery();
			Transition transition=null;


			while (rset.next()) {
				int i=0;
				 transitionTID=rset.getString(++i);
				 transitionName=rset.getString(++i);
				 conditionType=rset.getInt(++i);
				 xpressionValue=rset.getString(++i);
				 fromDID=rset.getString(++i);
				 fromTID=rset.getString(++i);
				toDID=rset.getString(++i);
				 toTID=rset.getString(++i);
				 transitionDID=rset.getString(++i);

				transition =new BasicTransition(transitionDID,
						transitionName,fromDID,toDID);
				Condition condition=new BasicCondition();
				BasicXpression xpression = new BasicXpression(xpressionValue);
				condition.setType(ConditionType.valueToType(conditionType));

				transition.setCondition(condition);
				// Unlike getProcessTransitions, this map is keyed by transition DID.
				transitions.put(transitionDID, transition);
			}
		} catch (SQLException e) {
			log.fatal("Unable to get transitions for #" + ptid + " activitySetDID is: "+activitySetDID, e);
			throw new MFFoundationException(
					"Unable to get  transitions for # activitySetDID is: "+activitySetDID + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets all activity related with the process
	 *
	 * @param tid -
	 *            this is block's tid if inside type is 2
	 * @param insideType -
	 *            if inside type is 2 , this activity is belong to block ,if
	 *            inside type is 1 , this activity is belong to Process
	 * @param isSubflow -
	 *            is subflow or not
	 * @param conn -
	 *            db connection
	 *
	 */
	public void getActivityTmpls(String tid, int insideType,
			boolean isSubflow, HashMap activityTmplMap, Connection conn)
			throws MFFoundationException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			// activity TID and DID
			String atid;
			String adid;
			// insideType
			String filter = null;
			// Type 1 filters by process TID. Any other value filters by block TID with INSIDE_TYPE
			// 2. Both filters have exactly one placeholder, bound below.
			if (insideType == 1) {
				filter = "PROCESS_TID = ? AND INSIDE_TYPE=1";

			} else {
				filter = "BLOCK_TID = ? AND INSIDE_TYPE=2";

			}
			// activity name
			String actName;
			// activity icon
			String icon;
			// activity xpos
			int xpos;
			// activity ypos
			int ypos;
			// activity type
			int activityType;
			// activity impleType
			int implementationType;
			// activity route type
			int routeType;
			// activity  split type
		    int splitType;



			String sql1 = "SELECT ACTIVITY_TID,ACTIVITY_DID, ACTIVITY_NAME, ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE,TRANSITIONREF_TYPE  FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY WHERE "
					+ filter;
			stmt = conn.prepareStatement(sql1);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql1.toString());
			}
			stmt.setString(1, tid);

			rset = stmt.executeQuery();
			ActivityTmplVO activityTmpl=null;

			while (rset.next()) {
				int i=0;
				 atid=rset.getString(++i);
				 adid=rset.getString(++i);
				 actName=rset.getString(++i);
				 icon=rset.getString(++i);
				 xpos=rset.getInt(++i);
				 ypos=rset.getInt(++i);
				 activityType=rset.getInt(++i);
				 implementationType=rset.getInt(++i);
				 routeType=rset.getInt(++i);
				 splitType=rset.getInt(++i);
				activityTmpl=new ActivityTmplVO();
				activityTmpl.setAtid(atid);
				activityTmpl.setAdid(adid);
				activityTmpl.setName(actName);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);
				activityTmpl.setSplitType(splitType);
				// Keyed by activity TID. The caller's map is filled in place.
				activityTmplMap.put(atid,activityTmpl);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity instances for #" + tid
					+ " type is: " + insideType, e);
			throw new MFFoundationException(
					"Unable to get activity instances for #" + tid
							+ " type is: " + insideType);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Get all activity templates of process.
	 *
	 * @param ptid
	 * @param conn
	 * @return	List
	 * @throws MFFoundationException
	 */
	public List getActivityTmplsOfProcess(String ptid,Connection conn) throws MFFoundationException
	{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			// activity TID and DID
			String atid;
			String adid;

			// activity name
			String actName;
			String desc;
			// activity icon
			String icon;
			// activity xpos
			int xpos;
			// activity ypos
			int ypos;
			// activity type
			int activityType;
			// activity impleType
			int implementationType;
			// activity route type
			int routeType;

			String sql1 = "SELECT ACTIVITY_DID, ACTIVITY_TID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE,SI_DUARATION  FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ORDER BY ACTIVITY_DID ASC ";
			stmt = conn.prepareStatement(sql1);
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql1.toString());
			}
			stmt.setString(1, ptid);
			rset = stmt.executeQuery();
			List activities = new ArrayList();
			ActivityTmplVO activityTmpl=null;

			while (rset.next()) {
				int i=0;
				 // This query selects ACTIVITY_DID before ACTIVITY_TID, the reverse of
				 // getActivityTmpls, so the read order differs too.
				 adid=rset.getString(++i);
				 atid=rset.getString(++i);
				 actName=rset.getString(++i);
				 desc=rset.getString(++i);
				 icon=rset.getString(++i);
				 xpos=rset.getInt(++i);
				 ypos=rset.getInt(++i);
				 activityType=rset.getInt(++i);
				 implementationType=rset.getInt(++i);
				 routeType=rset.getInt(++i);
				activityTmpl=new ActivityTmplVO();
				activityTmpl.setAdid(adid);
				activityTmpl.setAtid(atid);

				activityTmpl.setName(actName);
				activityTmpl.setDescription(desc);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);

				activities.add(activityTmpl);
			}
			return activities;
		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity templates for #" + ptid, e);
			throw new MFFoundationException(
					"Unable to get activity templates for #" + ptid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Get all activity templates of process definition(union of all version of one process)
	 * @param pdid
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public List getActivityTmplsOfPDID(String pdid,Connection conn) throws MFFoundationException
	{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int k;
		try{
			StringBuffer sql=new StringBuffer();
			sql.append("SELECT ACTIVITY_DID,ACTIVITY_TID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,ICON, XPOS, YPOS,ACTIVITY_TYPE,IMPLEMENTATION_TYPE,ROUTE_TYPE  ");
			sql.append(" FROM "
					+ getSchema()+  "WF_TMPL_ACTIVITY a , "+getSchema()+ "WF_TMPL_PROCESS p " +
					"WHERE a.process_tid=p.process_tid and  a.PROCESS_TID IN ");
			// Only process versions with PH_PUBLICATION_STATUS 3 count. In group mode they are
			// further limited to those whose country key is the user's org or the default root
			// org.
			if(MAppProperties.getInstance().isGroupEnable()){
				sql.append(" ( SELECT PROCESS_TID FROM "
                         + getSchema()+  "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = 3 AND PROCESS_DID = ? AND (PH_COUNTRY_KEY = ? OR PH_COUNTRY_KEY=?)) ORDER BY p.publish_date DESC ");
			}else{
				sql.append(" ( SELECT PROCESS_TID FROM "
                         + getSchema()+  "WF_TMPL_PROCESS WHERE PH_PUBLICATION_STATUS = 3 AND PROCESS_DID = ?) ORDER BY p.publish_date DESC ");
			}
			log.debug("Executing SQL statement: "+sql.toString());
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			//获取当前用户的组织信息
			if(MAppProperties.getInstance().isGroupEnable()){
				String userOrgId = MFORMCONTEXT.getUser().getOrgId();
			    String orgRootId = MFSystemProperties.getInstance().getOrganizationTable().getDepParentIdDefault();
			    stmt.setString(1, pdid);
			    stmt.setString(2, userOrgId);
			    stmt.setString(3, orgRootId);
			}else{
				stmt.setString(1, pdid);
			}

			rset = stmt.executeQuery();
			Set adids = new HashSet();
			List activities = new ArrayList();
			ActivityTmplVO activityTmpl = null;
			while (rset.next()) {
				k = 0;
				String adid = rset.getString(++k);
				String atid = rset.getString(++k);
				String actName = rset.getString(++k);
				String desc = rset.getString(++k);
				String icon = rset.getString(++k);
				int xpos = rset.getInt(++k);
				int ypos = rset.getInt(++k);
				int activityType = rset.getInt(++k);
				int implementationType = rset.getInt(++k);
				int routeType = rset.getInt(++k);

				// Rows arrive newest publish date first, so the first row seen for each
				// ACTIVITY_DID is kept and the same activity from older published versions is
				// skipped. Activities whose TID starts with "c_" are never returned. ACTIVITY_TID
				// must not be null here, or startsWith throws.
				if (adids.contains(adid) || atid.startsWith("c_")) {
					continue;
				}
				adids.add(adid);

				activityTmpl = new ActivityTmplVO();
				activityTmpl.setAdid(adid);
				activityTmpl.setAtid(atid);

				activityTmpl.setName(actName);
				activityTmpl.setDescription(desc);
				activityTmpl.setIcon(icon);
				activityTmpl.setXPOS(xpos);
				activityTmpl.setYPOS(ypos);
				activityTmpl.setActivityType(activityType);
				activityTmpl.setImplementationType(implementationType);
				activityTmpl.setRouteType(routeType);

				activities.add(activityTmpl);
			}

			return activities;
		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activity templates for #" + pdid, e);
			throw new MFFoundationException(
					"Unable to get activity templates for #" + pdid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * @param rsSize
	 * @return
	 * @throws SQLException
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
		// Moves the caller's cursor to the first row and reads column 1 as the total. It expects a
		// single-row count query. If there are no rows, getInt throws SQLException.
		rsSize.next();
		int maxNumber=rsSize.getInt(1);
		return maxNumber;
	}

	/**
	 * @param groups
	 * @return
	 */
	public String generateGroupCriteria(List groups) throws MFFoundationException
	{
		if (log.isDebugEnabled()) {
			log.debug("generate groups and roles criteria for check ACE ");
		}
		StringBuffer sql=new StringBuffer();
		StringBuffer groupCriteria =new StringBuffer();
		// Each group adds one OR'd clause with one placeholder, and the caller binds one value per
		// group in list order. For example, two groups give " (  ( VALUE = ? AND PARTICIPANT_TYPE
		// = 4 )  OR  ( VALUE = ? AND PARTICIPANT_TYPE = 4 )  ) ".
		if(groups.size()>0){
			for(int i=0;i<groups.size();i++){
				if(groupCriteria.length()>0){
					groupCriteria.append(" OR ");
				}
				//group role

				groupCriteria.append(" ( VALUE = ? AND PARTICIPANT_TYPE = 4 ) ");
			}

		}
		if(groups.size()==1){
			sql.append(groupCriteria.toString());
		}
		// The parentheses are added only for more than one group, so the ORs stay grouped when the
		// caller ANDs this with other conditions. An empty list returns an empty string.
		if(groups.size()>1){
			sql.append(" ( ");
			sql.append(groupCriteria.toString());
			sql.append(" ) ");
		}

		return sql.toString();
	}

	public void releasePackageModel(String userId,String pkgTid,Connection conn) throws MFFoundationException{
		if(log.isDebugEnabled()){
			log.debug("release the package model by userID#" + userId +", pkgTid is: "+pkgTid);
		}

		PreparedStatement stmt = null;
		try{
			StringBuffer sql=new StringBuffer();
			sql.append(" UPDATE " + getSchema()+  "WF_TMPL_PACKAGE SET STATUS=1, PACKAGE_OWNER = ? WHERE PACKAGE_TID=? AND PACKAGE_OWNER=? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			int i=0;

			// The owner is set to an empty string. The WHERE on PACKAGE_OWNER means only the
			// current owner can release the package.
			stmt.setString(++i, "");
			stmt.setString(++i, pkgTid);
			stmt.setString(++i, userId);

			int rows = 0;
			rows = stmt.executeUpdate();
			// Zero rows means the package does not exist or is not owned by userId. Both cases are
			// reported as an ownership failure.
			if(rows<=0){
				throw new MFFoundationException("current user can not release the Package :" + pkgTid);
			}
		}catch(SQLException e)
		{
			e.printStackTrace();
			log.fatal("release the package model",e);
			throw new MFFoundationException("release the package model");
		}
		finally
		{
			try{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	//完全取消提交的模板
	public void cancelPublishedPackageModel(String userId, String pkgTid, Connection conn) throws MFFoundationException {
		// Sets the package back to UNDER_REVISION, status 1, owned by userId, then sets every
		// process of the package to publication status 1. There is no owner check. Both updates
		// run on the caller's connection, so whether they commit together depends on the caller's
		// transaction.
		if (log.isDebugEnabled()) {
			log.debug("cancel the published package model pkgTid is: " + pkgTid);
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			//1、修改包状态
			sql.append(" UPDATE " + getSchema() + "WF_TMPL_PACKAGE SET RH_PUB_STATUS=?, STATUS=?,PACKAGE_OWNER=? WHERE PACKAGE_TID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			int i = 0;
			stmt.setString(++i, "UNDER_REVISION");
			stmt.setInt(++i, 1);
		    stmt.setString(++i, userId);
			stmt.setString(++i, pkgTid);

			stmt.executeUpdate();
			// The first statement is closed here because the variable is reused. The finally block
			// only closes the second one.
			stmt.close();

			//2、修改流程状态
			sql = new StringBuffer();
			sql.append(" UPDATE " + getSchema() + "WF_TMPL_PROCESS SET PH_PUBLICATION_STATUS=? WHERE PACKAGE_TID=? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setInt(1, 1);
			stmt.setString(2, pkgTid);
			stmt.executeUpdate();

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("cancel the published package model error ", e);
			throw new MFFoundationException("cancel the published package model error");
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
}
