package com.gallarel.engine.foundation.processinstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ReleFormTidInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractProcessStore extends SuperProcessStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Fills activityInsMap with one entry per activity template, keyed by ACTIVITY_TID. It then
	 * copies run data from WF_HIS_ACTIVITY onto those same objects and adds each non-blank
	 * FROM_TRANSITION_DID to transitions. An insideType of 1 selects process scope, and any other
	 * value selects block scope. The caller owns conn, and it is not closed here.
	 */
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
				// TRANSITIONREF_TYPE is stored as the finish mode.
				activityIns.setFinishMode(splitType);

				activityInsMap.put(atid, activityIns);
			}
			// The first result set and statement are closed here because both variables are reused
			// for the history query. The finally block only sees the second pair.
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

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql.append("INSIDE_TYPE,STATUS,");
			sql
					.append("SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,ACTIVITY_INS_ID,FROM_TRANSITION_DID ");
			sql.append("FROM " + getSchema() + "WF_HIS_ACTIVITY WHERE ");
			sql.append(filter);
			// Rows come in start order, so when an activity ran more than once, the later run's
			// values overwrite the earlier ones on the same map entry.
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
				// ACTIVITY_DEF_ID is read and dropped only so the counter stays in step with the
				// select list.
				rset.getString(++i); // ACTIVITY_DEF_ID
				// History rows update the template objects loaded above in place, so each
				// ACTIVITY_TMPL_ID read here is expected to be among the keys put into
				// activityInsMap by the first query.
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
				// Column 15 is the position the counter would reach next; if the select list
				// changes, this fixed index must change with it.
				String fromTransitionDid = rset.getString(15); // FROM_TRANSITION_DID
				if (fromTransitionDid != null
						&& fromTransitionDid.trim().length() > 0) {
					// transitions is a set, so a transition taken several times is recorded once.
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

	/**
	 * exAttribute is placed in the SQL text as the column name, while only value and piid are
	 * bound. So the caller must pass a column name of WF_INS_PROCESS.
	 */
	public void updateProcessInsExAttributes( String piid, String exAttribute, String value,
			Connection conn ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "update process instance extend attributes#" + piid );
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append( "UPDATE " + this.getSchema() + "WF_INS_PROCESS SET " );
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

	/**
	 * Returns one "( VALUE = ? AND PARTICIPANT_TYPE = 4 )" clause per group, joined by OR. More
	 * than one clause is wrapped in parentheses so the ORs stay grouped when the result is ANDed
	 * into a larger filter. For example, 2 groups give " (  ( ... ) OR ( ... )  ) ", and 1 group
	 * gives the bare clause. The caller binds one parameter per group, in list order.
	 */
	public String generateGroupCriteria( List groups ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate groups and roles criteria for check ACE " );
		}

		StringBuffer sql = new StringBuffer();
		StringBuffer groupCriteria = new StringBuffer();
		
		if(groups.size() > 0){ //如果组织机构为空，则直接忽略，避免出现语法问题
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

	/**
	 * Returns the activity instance ids in this parallel group already marked as joined. The list
	 * is empty when none are joined.
	 */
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

	/**
	 * Same shape as generateGroupCriteria with PARTICIPANT_TYPE = 3. An empty list gives an empty
	 * string, so the caller must not add a connecting AND in that case.
	 */
	public String generateRoleCriteria( List titles ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate groups and roles criteria for check ACE " );
		}

		StringBuffer sql = new StringBuffer();
		StringBuffer titleCriteria = new StringBuffer();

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

	/**
	 * type is written into the SQL text as a literal rather than bound. The result restricts
	 * PROCESS_TID to templates whose IS_INIT_AND_RS equals type.
	 */
	public String generateProcessInitRSCheck( int type ) throws MFFoundationException {
		if ( log.isDebugEnabled() ) {
			log.debug( "generate relationship of group and role by type:" + type );
		}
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
            // If several rows match, the last one read wins, and null is returned when none match.
            String ftid = null;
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
            rs = stmt.executeQuery();
            String ftid = null;
			while (rs.next()) {
			    ftid = rs.getString(1);
			}
            return ftid;
        }catch(SQLException e){
            log.fatal("unable to update relevant form tid by piid#"+piid+",fdid#"+fdid,e);
            throw new SQLException("unable to update relevant form tid by piid#"+piid+",fdid#"+fdid);
        }finally{
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
        }
    }
    
    /**
     * Matches on the old form tid alone, so every row holding oldFtid is changed, whatever its
     * process instance.
     */
    public String updateReleFormTid(String oldFtid,String newFtid,Connection conn)throws SQLException{
        log.debug("update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid);
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try{
            String sql="UPDATE "+this.getSchema()+"WF_INS_FLOW_FORM_TID SET FORM_TID=? WHERE FORM_TID=?";
            stmt=conn.prepareStatement(sql);
			if ( sqlLog.isDebugEnabled() ) {
				sqlLog.debug( sql.toString() );
			}
            stmt.setString(1,newFtid);
            stmt.setString(2,oldFtid);
            rs = stmt.executeQuery();
            String ftid = null;
			while (rs.next()) {
			    ftid = rs.getString(1);
			}
            return ftid;
        }catch(SQLException e){
            log.fatal("unable to update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid,e);
            throw new SQLException("unable to update relevant form tid by oldFtid#"+oldFtid+",new ftid#"+newFtid);
        }finally{
            if(rs!=null)rs.close();
            if(stmt!=null)stmt.close();
        }
    }
    
	/**
	 * Inserts one WF_INS_FLOW_FORM_TID row per ReleFormTidInfo, and an empty list writes nothing.
	 * Any failure is rethrown as SQLException after logging.
	 */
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
		        stmt=conn.prepareStatement(sql.toString());
			    stmt.setString(1,info.getPiid());
			    stmt.setString(2,info.getFdid());
			    stmt.setString(3,info.getFtid());
			    
			    stmt.executeUpdate();
			}
		}catch(Exception e){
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
