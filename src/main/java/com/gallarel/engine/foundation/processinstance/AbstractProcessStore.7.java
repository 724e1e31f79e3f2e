package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.ProcessDataVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes workflow instance rows through the caller's Connection, which is never
 * committed, rolled back or closed here. Statements and result sets opened in a method are closed
 * in its finally block, and close errors are only printed.
 */
public class AbstractProcessStore extends SuperProcessStore{
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	public Object getProcessInsVariable(String piid, String variableName,
			Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("get a process instance variable #"+piid+",variable:"+variableName);
		// Stays null when no row matches the instance and variable name.
		Object object = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int typeValue = 0;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  VARIABLE_TYPE,STRING_VALUE, ");
			sql.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
			// getSchema() is joined straight onto the table name, so it must carry its own
			// trailing separator.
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
		    // VARIABLE_TYPE codes: 1 is a String, 2 a Double from FLOAT_VALUE, 3 an Integer and 4
		    // a Long (both from NUMBER_VALUE), 5 a Timestamp and 6 a Boolean. Any other code
		    // throws, and the statement is still closed.
		    switch(typeValue){
		    case 1 :
		    	object = rs.getString("STRING_VALUE");
		    	break;
		    
		    case 2 :
		    	object = new Double(rs.getDouble("FLOAT_VALUE"));
		    	break;
		    	
		    case 3 :
		    	// JDBC getInt/getLong/getDouble return 0 for SQL NULL, so a null numeric column
		    	// comes back as a zero value, not null.
		    	object = new Integer(rs.getInt("NUMBER_VALUE"));
		    	break;
		    case 4 :
		    	object = new Long(rs.getLong("NUMBER_VALUE"));
		    	break;	
		    
		    case 5 :
		    	object = rs.getTimestamp("DATE_VALUE");
		    	break;	
		    	
	    	case 6:	 	    	
	    		// Only 1 maps to true. For example, 0, 2 or a NULL read as 0 all give false.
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
	/**
	 * Reads from the history table WF_HIS_VARIABLE and returns one DataElement per row, keyed by
	 * VARIABLE_NAME. It uses the same type codes as getProcessInsVariable.
	 */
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
			    case 1 :
			    	o = rs.getString("STRING_VALUE");
			    	break;
			    
			    case 2 :
			    	o = new Double(rs.getDouble("FLOAT_VALUE"));
			    	break;
			    	
			    case 3 :
			    	o = new Integer(rs.getInt("NUMBER_VALUE"));
			    	break;
			    case 4 :
			    	o = new Long(rs.getLong("NUMBER_VALUE"));
			    	break;	
			    
			    case 5 :
			    	o = rs.getTimestamp("DATE_VALUE");
			    	break;	
			    	
		    	case 6:	 	    	
		    		int boolVal=rs.getInt("NUMBER_VALUE");
		    		o = new Boolean(boolVal==1);
		    		break;
			    default:
			    	throw new MFFoundationException("doesn't support this type yet.");
			    
			    }
			    ele= new DataElement(typeValue,o);
			    processData.getMemberElement().put(memberName,ele);
			}
			
			// When no history row exists, the result still carries the piid, with no member
			// elements added.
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
	/**
	 * Moves the caller's cursor one row and reads column 1, so it expects a single-row count
	 * query. The caller still owns and closes rsSize.
	 */
	public int getEntityTotalSize(ResultSet rsSize) throws SQLException {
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
			row = stmt.executeUpdate();
			// Any count other than 1 throws before activities and tasks are touched. For example,
			// 0 rows means an unknown piid.
			if(row!=1){
				throw new ProcessInsNotExist("Unable to change priority of process instance for #"
						+piid+", the instance doesn't exist or has not permission ");
			}
			
			StringBuffer sql1 = new StringBuffer();
			sql1.append("UPDATE ").append(getSchema());
			sql1.append("WF_INS_ACTIVITY SET LAST_MODIFIED_DATE = ?, PRIORITY = ?");
			// Rows with STATUS 3 keep their old priority and modified date. The task update below
			// uses the same filter.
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
	/**
	 * Removes instances completed strictly before cleanUpTime whose STATUS is 3 or 4. The five
	 * statements share that filter and must stay in step.
	 */
	public void cleanUpProcessIns(Timestamp cleanUpTime, Connection conn)
			throws MFFoundationException {
		if(log.isDebugEnabled())
			log.debug("cleanUp  process instance ,cleanUp time is:"+cleanUpTime);
		PreparedStatement stmt = null;
		try{
			// Runs first so the history copy still sees the rows the deletes below remove.
			moveProcessInsToHistoryByCompletedDate(cleanUpTime, conn);
			StringBuffer sql = new StringBuffer();
			sql.append("DELETE FROM ");
			// Child tables are matched through a subquery on WF_INS_PROCESS, so WF_INS_PROCESS has
			// to be deleted last. Deleting it earlier would leave these subqueries matching
			// nothing.
			sql.append(getSchema()).append("WF_INS_ACTIVITY WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			stmt.executeUpdate();
			
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_TASK WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);		
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			stmt.executeUpdate();
			
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_ADMINISTRATOR WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
			stmt.executeUpdate();
			
			sql = new StringBuffer();
			sql.append("DELETE FROM ");
			sql.append(getSchema()).append("WF_INS_VARIABLE WHERE PROCESS_INS_ID IN");
			sql.append("(SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE ");
			sql.append("COMPLETED_DATE < ? and ( STATUS = ? or STATUS = ? ))");
			
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setTimestamp(1, cleanUpTime);	
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
			stmt.setInt(2, 3);
			stmt.setInt(3, 4);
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
	/**
	 * Fills the caller's activityInsMap with template activities keyed by ACTIVITY_TMPL_ID, each
	 * with status 0. It then overlays instance data when iid is given. insideType 1 selects by
	 * process template, and any other value selects by block.
	 */
	public void getActivityInses(String iid, String tid, int insideType,boolean isSubflow,
			HashMap activityInsMap, HashSet transitions, Connection conn)
			throws MFFoundationException {
		log.debug("get ActivityInses been called, iid is:"+iid+", tid is:"+tid+", insideType is:"+insideType+", isSubflow is: "+isSubflow);
		ActivityInstanceVO activityIns = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {				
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
				// The ++i reads must follow the SELECT column order exactly. The tenth column,
				// TRANSITIONREF_TYPE, is stored as the finish mode.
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
			// Closed here because stmt and rset are reassigned below, and finally closes only the
			// last pair.
			rset.close();
			stmt.close();
				
			// A null or blank iid returns the template activities alone, and transitions is left
			// untouched.
			if(iid!=null && iid.trim().length()>0){
				if(insideType==1){		
					// Within a process, isSubflow switches the lookup from PROCESS_INS_ID to
					// SUBFLOW_ACT_IID.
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
				// Oldest first, so when one template activity has several instance rows, the most
				// recently received row's values are the ones left on the shared map entry.
				sql.append(" ORDER BY RECEIVED_DATE ASC ");
            
				stmt = conn.prepareStatement(sql.toString());
				if(sqlLog.isDebugEnabled())
					sqlLog.debug(sql.toString());
				stmt.setString(1, iid );
				
				rset = stmt.executeQuery();
				while(rset.next()){	
					String atid=rset.getString(1);
					// Column 1 was already read for the map lookup. Numbering restarts so setAtid
					// reads it again, in SELECT order.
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
					// Read before FROM_ACT_INS_ID to keep column order. Only non-blank transition
					// ids are collected, and the HashSet drops duplicates.
					String fromTransitionDid=rset.getString(++i);
					activityIns.setFromActInsId(rset.getString(++i));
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
}
