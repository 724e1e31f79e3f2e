package com.gallarel.engine.foundation.task;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes task rows for activities and for transferred tasks
 * into the workflow task table.
 */
public class AbstractTaskStore {
	

	private final static Log log = LogFactory.getLog("MatrixLogic");

	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	
	/**
	 * Returns the configured schema followed by a dot, so it can prefix table names. A null, empty
	 * or whitespace-only schema yields "", which leaves the table unqualified.
	 */
	protected String getSchema(){
		String schema=MFSystemProperties.getInstance().getSchema();
		if(schema!=null&&schema.trim().length()>0)
			return schema+".";
		return "";
	}

	
	/**
	 * 为活动的每个用户创建一个任务
	 * 
	 * @param activityIns
	 *            ActivityInstanceVO
	 * @param fromUserId
	 *            String
	 * @param owner
	 *            String
	 * @throws MFFoundationException
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,
			Timestamp curTime,String fromUserId, String owner, AssignType type,
			int status,Set userIds, Connection conn)
			throws MFFoundationException { 

		if (log.isDebugEnabled())
			log
					.debug("create tasks of a activity #"
							+ activityIns.getActivityName() + ", userIds:"
							+ userIds + "," + "assign type is:"
							+ type.getValue());

		// 首先为每个用户生成任务ID
		Map       idMap  = new HashMap();			
		// Every task ID is drawn before the statement is prepared, so a failed ID draw throws
		// before any row is written. Each ID is keyed by user, and the Set gives each user exactly
		// one row.
		try {
			if (userIds != null){
				Iterator iter =     userIds.iterator();
				while ( iter.hasNext() ){
					String userId      = (String )iter.next();
					String newTaskId=IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK",conn);					
					idMap.put(userId, newTaskId);
				}
			}			

		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		}

		PreparedStatement stmt = null;

		try { 

			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  "+getSchema()+"WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER,TASK_TYPE,");
			sql.append("USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,");
			sql
					.append("EXPIRED_DATE,CONTAINER_EXPIRED_DATE, LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,");
			sql
					.append("TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,");
			// The 37 placeholders match the 37 columns above. Each bind below must follow the
			// column order exactly, because the `++i` counter only advances and never names a
			// column.
			sql.append("TENANT_ID,ORG_ID) ");  sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");			

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// An empty set inserts no rows. IDs are fetched from idMap, which the loop above
			// filled from this same set.
			Iterator  userIte  = userIds.iterator();
			while ( userIte.hasNext() ){
				String userId      = (String )userIte.next();
				String newTaskId   = (String )idMap.get(userId);												
				int i=0;

				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());
				stmt.setString(++i, owner);
				stmt.setInt(++i, 1);
				stmt.setString(++i, userId );
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime);
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				//container expired date
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());

				// Only status 3 stamps LAST_MODIFIED_DATE, and it uses the same curTime as
				// RECEIVED_DATE. Any other status leaves the date null.
				if (status == 3)// start to run a task
					stmt.setTimestamp(++i, curTime);
				else
					stmt.setTimestamp(++i, null);
				
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());
				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);
				stmt.setInt(++i, type.getValue());
				stmt.setString(++i, fromUserId);
				// TARGET_USER_ID is always null for activity tasks. Only a transferred task fills
				// it.
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				
				// COMPLETE_TYPE follows the status: 3 gives 1, and anything else gives 0.
				if (status == 3)
				{
					    //工作项完成类型，已完成
					    stmt.setInt(++i, 1);		
				}
				else
					//工作项完成类型，未完成
					stmt.setInt(++i, 0);
					
					ExAttributes exAttrs = activityIns.getExAttributes();
					
					// Without extended attributes, all eight columns are bound as typed VARCHAR
					// nulls, which keeps the placeholder count at 37.
					if (exAttrs != null){
						stmt.setString(++i, exAttrs.getExAttributeA());
						stmt.setString(++i, exAttrs.getExAttributeB());
						stmt.setString(++i, exAttrs.getExAttributeC());
						stmt.setString(++i, exAttrs.getExAttributeD());
						stmt.setString(++i, exAttrs.getExAttributeE());
						stmt.setString(++i, exAttrs.getExAttributeF());
						stmt.setString(++i, exAttrs.getExAttributeG());
						stmt.setString(++i, exAttrs.getExAttributeH());						
					}
					else{
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
					}	
					
					stmt.setString(++i, MAppContext.getTenantId());
					stmt.setString(++i, MAppContext.getOrgId());

				
					// Each user's row is executed on its own. If one fails, the rows already
					// written stay on conn, and it is up to the caller to roll them back.
					stmt.executeUpdate();									
				}

		}catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), e);
			// The thrown exception carries only the message; the cause is kept only in the fatal
			// log.
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());

		}catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} finally {
			// Only the statement is closed here. The connection belongs to the caller and is
			// neither committed nor closed. A close failure is printed and does not replace an
			// exception already being thrown.
			try {
				if (stmt != null)		    
					stmt.close();

			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

	}

	
	/**
	 * Writes a single task that is already in status 3. USER_ID and FROM_USER_ID both take
	 * fromUserId, OWNER takes the activity's executor, and TARGET_USER_ID takes targetUserId.
	 */
	public void createTransferedTask(ActivityInstanceVO activityIns,
			Timestamp curTime, String fromUserId, String targetUserId,
			AssignType type, Connection conn) throws MFFoundationException {

		if (log.isDebugEnabled())
			log.debug("create transfered task of a activity #" + fromUserId
					+ ", #targetUserId:" + targetUserId);

		PreparedStatement stmt = null;

		try { 
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  "+getSchema()+"WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,");
			// This column order differs from createTasksOfActivity, where OWNER comes before
			// TASK_TYPE. Binds copied between the two methods must be reordered.
			sql.append("TASK_TYPE, USER_ID, OWNER,");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,");
			sql.append("EXPIRED_DATE,CONTAINER_EXPIRED_DATE,LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,");
			sql.append("TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE, EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,");
			sql.append("TENANT_ID,ORG_ID) ");  
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");			

			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// The ID is drawn after the statement is prepared, on the same connection the insert
			// uses.
			String newTaskId=IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK",conn);					
						
			int i=0;

			stmt.setString(++i, activityIns.getAiid());
			stmt.setString(++i, activityIns.getAtid());
			stmt.setString(++i, activityIns.getAdid());
			stmt.setString(++i, activityIns.getPtid());
			stmt.setString(++i, activityIns.getPdid());
			stmt.setString(++i, activityIns.getPiid());
			stmt.setString(++i, activityIns.getBiid());
			stmt.setInt(++i, 1);
			stmt.setString(++i, fromUserId);
            stmt.setString(++i, activityIns.getExecutor());
            stmt.setString(++i, activityIns.getProcessName());
			stmt.setString(++i, activityIns.getBlockName());
			stmt.setTimestamp(++i, curTime);
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
			// RECEIVED_DATE and LAST_MODIFIED_DATE share curTime because the task starts in status
			// 3.
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, activityIns.getStarterId());
			stmt.setString(++i, activityIns.getActivityName());
			stmt.setInt(++i, activityIns.getPriority());
			stmt.setString(++i, activityIns.getDesc());
			stmt.setInt(++i, 3);
			stmt.setString(++i, newTaskId);
			stmt.setInt(++i, type.getValue());
			stmt.setString(++i, fromUserId);
			stmt.setString(++i, targetUserId);
			stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
			// COMPLETE_TYPE 3 is stored here, while createTasksOfActivity stores only 0 or 1.
			stmt.setInt(++i, 3);
			ExAttributes exAttrs = activityIns.getExAttributes();
			
			if (exAttrs != null){
				stmt.setString(++i, exAttrs.getExAttributeA());
				stmt.setString(++i, exAttrs.getExAttributeB());
				stmt.setString(++i, exAttrs.getExAttributeC());
				stmt.setString(++i, exAttrs.getExAttributeD());
				stmt.setString(++i, exAttrs.getExAttributeE());
				stmt.setString(++i, exAttrs.getExAttributeF());
				stmt.setString(++i, exAttrs.getExAttributeG());
				stmt.setString(++i, exAttrs.getExAttributeH());						
			}
			else{
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
				stmt.setNull(++i, Types.VARCHAR);
			}
	
			stmt.setString(++i, MAppContext.getTenantId());
			stmt.setString(++i, MAppContext.getOrgId());
			stmt.executeUpdate(); 	
			

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), e);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());

		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		} finally {
			try {
				if (stmt != null)
					stmt.close();

			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

	}
}
