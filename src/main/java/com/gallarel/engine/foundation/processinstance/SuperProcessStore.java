/*
 * Migrates running workflow data from one process template to another over a JDBC connection the
 * caller supplies. getActIdMapping pairs old and new activity template ids through their shared
 * activity definition id. That map drives the activity and task upgrade methods, which rewrite
 * template references in wf_ins_activity and WF_INS_TASK, while the process upgrade methods
 * rewrite wf_ins_process itself. Each upgrade has a template-wide form, limited to instances of
 * the old template with status 2 or 5, and a single-instance form keyed by process_ins_id. The
 * template-wide activity and task methods find their rows through wf_ins_process.process_tmpl_id,
 * so they must run before upgradeProcessInstancesOfPT moves those rows to the new template, and no
 * method commits or closes the connection.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SuperProcessStore {
	/**
	 * Two loggers: log carries call traces and fatal failures, and sqlLog echoes each SQL string
	 * before it runs when its debug level is on.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
    
    /**
     * Returns the configured schema with a trailing dot so it can be prefixed straight onto table
     * names. A null, empty or whitespace-only schema gives no prefix and leaves names unqualified;
     * schema WF turns wf_ins_process into WF.wf_ins_process.
     */
    protected String getSchema() {
		String schema = MFSystemProperties.getInstance().getSchema();
		if( schema == null || schema.trim().length() <= 0 ) {
			return "";
		}

		return schema + ".";
	}
    /**
     * Runs three separate updates on wf_ins_process, each limited to rows with status 2 or 5:
     * process_tmpl_id from oldPtid to newPtid, top_ptid from oldPtid to newPtid, and
     * package_tmpl_id from oldPkgTid to newPkgTid. Each update matches only on its own old value.
     * An SQLException stops the sequence, is logged as fatal and is rethrown as
     * MFFoundationException, and earlier updates stay in whatever transaction the caller holds.
     */
    public void upgradeProcessInstancesOfPT(String oldPtid, String newPtid, String oldPkgTid, String newPkgTid, 
    		Connection conn) throws MFFoundationException {
    	if( log.isDebugEnabled() ) {
			log.debug("upgrade process instances been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid);
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		try {
			// upgrade it selves
			StringBuffer sql = new StringBuffer();
			// The status values 2 and 5 are literals in the SQL text, so only the two template ids
			// are bound as parameters.
			sql.append("update " + getSchema() + "wf_ins_process set process_tmpl_id=? ");
			sql.append("where process_tmpl_id=? and ( status=");
			sql.append("2");
			sql.append(" or status = ");
			sql.append("5");
			sql.append(" )");
			stmt = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			// Parameter 1 is the SET value and parameter 2 the WHERE value; swapping them would
			// move rows from the new template back to the old one.
			stmt.setString(1, newPtid);
			stmt.setString(2, oldPtid);
			stmt.executeUpdate();
			// upgrade top process id 
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_process set top_ptid=? ");
			sql.append("where top_ptid =? and ( status=");
			sql.append("2");
			sql.append(" or status = ");
			sql.append("5");
			sql.append(" )");
			stmt2 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt2.setString(1, newPtid);
			stmt2.setString(2, oldPtid);
			stmt2.executeUpdate();
			// upgrade package id
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_process set package_tmpl_id=? ");
			sql.append("where package_tmpl_id =? and ( status=");
			sql.append("2");
			sql.append(" or status = ");
			sql.append("5");
			sql.append(" )");
			stmt3 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt3.setString(1, newPkgTid);
			stmt3.setString(2, oldPkgTid);
			stmt3.executeUpdate();
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade process instances been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade process instances been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
		}finally {
			// Close failures are only printed, so they never hide the original exception or turn a
			// normal return into a failure.
			try {
				if( stmt != null) {
					stmt.close();
				}
				if( stmt2 != null) {
					stmt2.close();
				}
				if( stmt3 != null) {
					stmt3.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Moves the single instance piid to newPtid by its process_ins_id with no status check. It
     * then runs the same status-limited top_ptid and package_tmpl_id updates as
     * upgradeProcessInstancesOfPT, which match on oldPtid and oldPkgTid. The error handling and
     * statement closing follow the template-wide form.
     */
    public void upgradeProcessInstancesOfPI(String piid, String oldPtid, String newPtid, String oldPkgTid, String newPkgTid,
    		 Connection conn) throws MFFoundationException {
    	if( log.isDebugEnabled() ) {
			log.debug("upgrade process instances been called, the piid#" + piid + ",the newPtid#" + newPtid +
					", the oldPkgTid#" + oldPkgTid + ",the newPkgTid#" + newPkgTid);
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		try {
			// upgrade it selves
			StringBuffer sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_process set process_tmpl_id=? ");
			sql.append("where process_ins_id=? ");
			stmt = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt.setString(1, newPtid);
			stmt.setString(2, piid);
			stmt.executeUpdate();
			// upgrade top process id 
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_process set top_ptid=? ");
			sql.append("where top_ptid =? and ( status=");
			sql.append("2");
			sql.append(" or status = ");
			sql.append("5");
			sql.append(" )");
			stmt2 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt2.setString(1, newPtid);
			stmt2.setString(2, oldPtid);
			stmt2.executeUpdate();
			// upgrade package id
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_process set package_tmpl_id=? ");
			sql.append("where package_tmpl_id =? and ( status=");
			sql.append("2");
			sql.append(" or status = ");
			sql.append("5");
			sql.append(" )");
			stmt3 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt3.setString(1, newPkgTid);
			stmt3.setString(2, oldPkgTid);
			stmt3.executeUpdate();
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade process instances been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade process instances been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
		}finally {
			try {
				if( stmt != null) {
					stmt.close();
				}
				if( stmt2 != null) {
					stmt2.close();
				}
				if( stmt3 != null) {
					stmt3.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Rewrites template references in wf_ins_activity for activities of every instance of oldPtid
     * with status 2 or 5. First each activity's own process_tmpl_id, and any subflow_proc_tid
     * equal to oldPtid, become newPtid. Then each old-to-new pair in actIdsMapping is applied in
     * turn to activity_tmpl_id, block_tmpl_id and subflow_act_tid. With an empty mapping only the
     * two process-level updates run.
     */
    public void upgradeActivityInstancesOfPT(String oldPtid, String newPtid, Map actIdsMapping,
    		 Connection conn) throws MFFoundationException {
        if( log.isDebugEnabled() ) {
			log.debug("upgrade activity instances been called, the oldPtid#" + oldPtid +
					",the newPtid#" + newPtid);
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		try {
			// restrict to instances of the old template with status 2 or 5
			StringBuffer piidCriteria = new StringBuffer();
			// The subquery fragment carries one placeholder for the old template id and is
			// appended after each statement's own placeholders, so it is always bound last.
			// Because it reads process_tmpl_id from wf_ins_process, instances already moved to
			// newPtid no longer match.
			piidCriteria.append(" process_ins_id in (select process_ins_id from " + getSchema() + "wf_ins_process ");
			piidCriteria.append(" where process_tmpl_id=? and ( status = 2");
			piidCriteria.append(" or status = 5");
			piidCriteria.append(" ) ) ");
			
			// upgrade it selves
			StringBuffer sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_activity set process_tmpl_id=? where ");
			sql.append(piidCriteria);
			stmt = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			
			stmt.setString(1, newPtid);
			stmt.setString(2, oldPtid);
			stmt.executeUpdate();
			
			// update subflow_proc_tid
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_activity set subflow_proc_tid = ? where subflow_proc_tid = ? and ");
			sql.append(piidCriteria);
			stmt2 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			// Bound in the order of the SQL text: 1 the new subflow template, 2 the old subflow
			// template, 3 oldPtid for the subquery.
			stmt2.setString(1, newPtid);
			stmt2.setString(2, oldPtid);
			stmt2.setString(3, oldPtid);
			stmt2.executeUpdate();
			
			// update activity template id
			Iterator iter = actIdsMapping.keySet().iterator();
			while( iter.hasNext() ) {
				String oldAtid = (String) iter.next();
				String newAtid = (String) actIdsMapping.get(oldAtid);	
				System.out.println("the newAtid#" + newAtid + ",the oldAtid#" + oldAtid + ",the oldPtid#" + oldPtid);
				// update activity template id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set activity_tmpl_id = ? where activity_tmpl_id = ? and ");
				sql.append(piidCriteria);
				// A fresh statement is prepared for each of the three per-pair updates and closed
				// right after it runs, so only the most recent one can still be open when an
				// exception reaches the finally block.
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, oldPtid);
				stmt3.executeUpdate();
				stmt3.close();
				// update refed block id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set block_tmpl_id = ? where block_tmpl_id = ? and ");
				sql.append(piidCriteria);
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, oldPtid);
				stmt3.executeUpdate();
				stmt3.close();
				// update referenced subflow activity template id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set subflow_act_tid = ? where subflow_act_tid = ? and ");
				sql.append(piidCriteria);
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, oldPtid);
				stmt3.executeUpdate();
				stmt3.close();		
			}
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade process instance been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade process instance been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
		}finally {
			try {
				// stmt3 is closed here as well in case an exception struck between a prepare and
				// its close inside the loop; under JDBC, closing an already closed statement has
				// no effect.
				if( stmt3 != null) {
					stmt3.close();
				}
				if( stmt != null) {
					stmt.close();
				}
				if( stmt2 != null) {
					stmt2.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Applies the same three-stage rewrite as upgradeActivityInstancesOfPT, but only to the
     * activities of process instance piid and with no status check. It sets process_tmpl_id and
     * subflow_proc_tid, then applies each mapped activity template id to activity_tmpl_id,
     * block_tmpl_id and subflow_act_tid.
     */
    public void upgradeActivityInstancesOfPI(String piid, String newPtid, Map actIdsMapping,
   		 Connection conn) throws MFFoundationException {
       if( log.isDebugEnabled() ) {
			log.debug("upgrade activity instances been called, the piid#" + piid +
					",the newPtid#" + newPtid);
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		try {
			// restrict to the given process instance
			StringBuffer piidCriteria = new StringBuffer();
			// The fragment's single placeholder is the instance id and follows each statement's
			// own placeholders, so piid is always the last parameter bound.
			piidCriteria.append(" process_ins_id = ? ");
			
			// upgrade it selves
			StringBuffer sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_activity set process_tmpl_id=? where ");
			sql.append(piidCriteria);
			stmt = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			
			stmt.setString(1, newPtid);
			stmt.setString(2, piid);
			stmt.executeUpdate();	
			
			// update subflow_proc_tid
			sql = new StringBuffer();
			sql.append("update " + getSchema() + "wf_ins_activity set subflow_proc_tid = ? where ");
			sql.append(piidCriteria);
			stmt2 = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt2.setString(1, newPtid);
			stmt2.setString(2, piid);
			stmt2.executeUpdate();
			
			// update activity template id			
			Iterator iter = actIdsMapping.keySet().iterator();
			// Iteration follows HashMap key order when the map comes from getActIdMapping, so the
			// pairs run in no fixed sequence. Each pair touches only rows still holding its old
			// id.
			while( iter.hasNext() ) {
				String oldAtid = (String) iter.next();
				String newAtid = (String) actIdsMapping.get(oldAtid);
				// update activity template id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set activity_tmpl_id = ? where activity_tmpl_id = ? and ");
				sql.append(piidCriteria);
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, piid);
				stmt3.executeUpdate();
				stmt3.close();
				// update refed block id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set block_tmpl_id = ? where block_tmpl_id = ? and ");
				sql.append(piidCriteria);
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, piid);
				stmt3.executeUpdate();
				stmt3.close();
				// update referenced subflow activity template id
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "wf_ins_activity set subflow_act_tid = ? where subflow_act_tid = ? and ");
				sql.append(piidCriteria);
				stmt3 = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt3.setString(1, newAtid);
				stmt3.setString(2, oldAtid);
				stmt3.setString(3, piid);
				stmt3.executeUpdate();
				stmt3.close();		
			}
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade process instance been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade process instance been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
		}finally {
			try {
				if( stmt3 != null) {
					stmt3.close();
				}
				if( stmt != null) {
					stmt.close();
				}
				if( stmt2 != null) {
					stmt2.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
   }
	
	/**
	 * For each old-to-new activity template pair, sets WF_INS_TASK.process_tmpl_id to newPtid and
	 * activity_tmpl_id to the new id. It touches only tasks whose activity_tmpl_id is the old id
	 * and whose instance still belongs to oldPtid with status 2 or 5. Tasks whose activity id has
	 * no entry in the mapping keep their old process template id, and an empty mapping changes
	 * nothing.
	 */
	public void upgradeTasksOfPT(String oldPtid, String newPtid, Map actIdsMapping, Connection conn) throws MFFoundationException {
        if( log.isDebugEnabled() ) {
			log.debug("upgrade tasks been called, the oldPtid#" + oldPtid + ",the newPtid#" + newPtid );
		}
		PreparedStatement stmt = null;
		try {
			// restrict to instances of the old template with status 2 or 5
			StringBuffer piidCriteria = new StringBuffer();
			piidCriteria.append(" process_ins_id in (select process_ins_id from " + getSchema() + "wf_ins_process ");
			piidCriteria.append(" where process_tmpl_id=? and ( status = 2");
			piidCriteria.append(" or status = 5");
			piidCriteria.append(" ) ) ");
			// upgrade process template id and activity template id
			StringBuffer sql = new StringBuffer();
			Iterator iter = actIdsMapping.keySet().iterator();
			while( iter.hasNext() ) {
				String oldAtid = (String) iter.next();
				String newAtid = (String) actIdsMapping.get(oldAtid);
				// upgrade
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "WF_INS_TASK set process_tmpl_id=?,activity_tmpl_id = ? where activity_tmpl_id = ? and ");
				sql.append(piidCriteria);		
				stmt = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				// Parameters are 1 newPtid, 2 newAtid, 3 oldAtid, then 4 oldPtid for the subquery
				// appended from piidCriteria.
				stmt.setString(1, newPtid);
				stmt.setString(2, newAtid);
				stmt.setString(3, oldAtid);
				stmt.setString(4, oldPtid);
				stmt.executeUpdate();
				stmt.close();
			}
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade tasks been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade tasks been called, the oldPtid#" + oldPtid + 
					",the newPtid#" + newPtid, e);
		}finally {
			try {
				if( stmt != null) {
					stmt.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Runs the same per-pair task update as upgradeTasksOfPT, but only on tasks of process
	 * instance piid and with no status check. Here piid fills the fourth parameter where the
	 * template form binds oldPtid.
	 */
	public void upgradeTasksOfPI(String piid, String newPtid, Map actIdsMapping, Connection conn) throws MFFoundationException {
        if( log.isDebugEnabled() ) {
			log.debug("upgrade tasks been called, the piid#" + piid + ",the newPtid#" + newPtid );
		}
		PreparedStatement stmt = null;
		try {
			// restrict to the given process instance
			StringBuffer piidCriteria = new StringBuffer();
			piidCriteria.append(" process_ins_id = ? ");
			// upgrade process template id and activity template id
			StringBuffer sql = new StringBuffer();
			Iterator iter = actIdsMapping.keySet().iterator();
			while( iter.hasNext() ) {
				String oldAtid = (String) iter.next();
				String newAtid = (String) actIdsMapping.get(oldAtid);
				// upgrade
				sql = new StringBuffer();
				sql.append("update " + getSchema() + "WF_INS_TASK set PROCESS_TMPL_ID=?, activity_tmpl_id = ? where activity_tmpl_id = ? and ");
				sql.append(piidCriteria);		
				stmt = conn.prepareStatement(sql.toString());
				if( sqlLog.isDebugEnabled() ) {
		            sqlLog.debug(sql.toString());
		        }	
				stmt.setString(1, newPtid);
				stmt.setString(2, newAtid);
				stmt.setString(3, oldAtid);
				stmt.setString(4, piid);
				stmt.executeUpdate();
				stmt.close();
			}
			
		} catch( SQLException e ) {
			log.fatal("Unable to upgrade tasks been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
			throw new MFFoundationException("Unable to upgrade tasks been called, the piid#" + piid + 
					",the newPtid#" + newPtid, e);
		}finally {
			try {
				if( stmt != null) {
					stmt.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Builds the old-to-new activity template id map that the activity and task upgrade methods
	 * consume, by joining the two templates' activities on their activity definition id. For
	 * example, old rows A1/d1 and A2/d2 with new row B1/d1 give {A1=B1}. A2 is dropped, so its
	 * instances keep the old id, and a failure in either lookup propagates as
	 * MFFoundationException.
	 */
	public Map getActIdMapping(String oldPtid, String newPtid, Connection conn) throws MFFoundationException {
		Map oldActIdMap = getActIdMap(oldPtid, conn);
		Map newActIdMap = getActIdMap(newPtid, conn);
		Map actIdMapping = new HashMap();
		// get activity template id mapping
		Iterator iter = oldActIdMap.keySet().iterator();
		while( iter.hasNext() ) {
			String adid = (String) iter.next();
			String oldAtid = (String) oldActIdMap.get(adid);
			String newAtid = (String) newActIdMap.get(adid);
			// Skips definitions missing from the new template, whose lookup returns null, and
			// blank new ids, so the returned map never holds a null or blank value.
			if( newAtid != null && newAtid.trim().length() > 0) {
				actIdMapping.put(oldAtid, newAtid);
			}
		}
		return actIdMapping;
	}
	
	/**
	 * Reads every activity of template ptid from WF_TMPL_ACTIVITY into a map keyed by activity
	 * definition id, with the activity template id as value. If two rows share a definition id,
	 * the row read later overwrites the earlier one, and a ptid with no rows yields an empty map.
	 */
	private Map getActIdMap(String ptid, Connection conn) throws MFFoundationException {
        if( log.isDebugEnabled() ) {
			log.debug("get activity template id map of process template#" + ptid);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID,ACTIVITY_DID FROM " + getSchema() + "WF_TMPL_ACTIVITY WHERE PROCESS_TID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if( sqlLog.isDebugEnabled() ) {
	            sqlLog.debug(sql.toString());
	        }	
			stmt.setString(1, ptid);
			rs = stmt.executeQuery();
			Map actIdMap = new HashMap();
			while( rs.next() ) {
				String atid = rs.getString(1);
				String adid = rs.getString(2);
				actIdMap.put(adid, atid);
			}
			return actIdMap;
			
		} catch( SQLException e ) {
			log.fatal("Unable to get activity template id map of process template#" + ptid, e);
			throw new MFFoundationException("Unable to get activity template id map of process template#" + ptid, e);
		} finally {
			try {
				// The result set is closed before its statement. A close failure is printed and
				// otherwise ignored, so it never replaces the returned map or the exception
				// already being thrown.
				if( rs != null) {
					rs.close();
				}
				if( stmt != null) {
					stmt.close();
				}
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
}
