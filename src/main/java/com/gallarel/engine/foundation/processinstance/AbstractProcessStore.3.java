package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.app.MAppContext;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractProcessStore extends SuperProcessStore {
	
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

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
			sql.append("( A.PROCESS_TMPL_ID IN (SELECT PROCESS_TID FROM " + getSchema()
					+ "WF_TMPL_PROCESS B, WF_TMPL_DEADLINE_ID C WHERE B.DEADLINE_ID=C.DEADLINE_ID ");
			sql.append("AND C.DEADLINE_ID = ? )) ");
			// where
			sql.append("AND ( A.STATUS = 2");
			sql.append(" OR A.STATUS = 5 ) ");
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
				whereFilter.append(" "+getSchema()+"WF_INS_ADMINISTRATOR where ");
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
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			if (isAuthorized) {
				int i = 0;
				i = setUserParameters(user, stmt, i);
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
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO " + getSchema() + "WF_HIS_PROCESS SELECT * FROM " + getSchema() + "WF_INS_PROCESS " + "WHERE PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			// print SQL
			if (sqlLog.isDebugEnabled()) {
	    		sqlLog.debug(sql.toString());
	    	}
			stmt.setString(1, piid);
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
			log.warn("Unable to move a process instance#" + piid + " to history", e);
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


}
