package com.gallarel.engine.foundation.task;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.app.MAppContext;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.application.ApplicationType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTaskStore {

	private static final Log log;
	private static final Log sqlLog;

	/**
	 * Inserts one WF_INS_TASK row per user in userIdSet, all sharing the activity data, curTime,
	 * status and assignType. A null or empty set inserts nothing. No commit or rollback happens
	 * here, so rows already inserted before a failure stay pending on conn for the caller to
	 * settle.
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,Timestamp curTime, int status,
			HashSet userIdSet, AssignType assignType,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("create a tasks of a activity #" + activityIns.getActivityName());
		}

		Map idMap = new HashMap();
		try{
			// Every task id is drawn before any insert, so a failure while allocating ids aborts
			// before a single row is written.
			if (userIdSet != null) {
				Iterator iter = userIdSet.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();
					String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);
					// Keyed by userId so the second pass can find each user's id. The set is not
					// changed between the passes, so every user it returns has an entry.
					idMap.put(userId, newTaskId);
				}
			}
		}catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),ee);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		}

		//1.保存WF_INS_TASK ,工作项表
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// getSchema() is joined to the table name with no separator, so any schema prefix must
			// carry its own trailing separator.
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE, ");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			// 35 placeholders, one per listed column. Every ++i binding below must follow the
			// column order exactly, or values land in the wrong columns.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			if (userIdSet != null) {
				Iterator iter = userIdSet.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();
					String newTaskId = (String) idMap.get(userId);

					// i restarts at 0 for each row; the statement is reused and every parameter is
					// rebound each time.
					int i = 0;
					 //activity instance id
					stmt.setString(++i, activityIns.getAiid());
					// activity template id
					stmt.setString(++i, activityIns.getAtid());
					 // activity def id
					stmt.setString(++i, activityIns.getAdid());
					 // process template id
					stmt.setString(++i, activityIns.getPtid());
					// process definition id
					stmt.setString(++i, activityIns.getPdid());
					// process instance id
					stmt.setString(++i, activityIns.getPiid());
					 // block instance id
					stmt.setString(++i, activityIns.getBiid());
					// task type
					stmt.setInt(++i, 1);
					// assigned user id
					stmt.setString(++i, userId);
					//process name
					stmt.setString(++i, activityIns.getProcessName());
					//block name
					stmt.setString(++i,activityIns.getBlockName());
					//received date
					stmt.setTimestamp(++i, curTime);

					// expired date
					stmt.setTimestamp(++i, activityIns.getExpiredDate());
					// Container expired date.
					stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
					// workflow starter
					stmt.setString(++i, activityIns.getStarterId());
					// activity name
					stmt.setString(++i, activityIns.getActivityName());
					// priority
					stmt.setInt(++i, activityIns.getPriority());
					// description
					stmt.setString(++i, activityIns.getDesc());
					// task status
					stmt.setInt(++i, status);
					//task instance id
					stmt.setString(++i, newTaskId);
					//任务分派的类型
					stmt.setInt(++i, assignType.getValue());
					//源用户id
					stmt.setString(++i, null);
					//目标用户id
					stmt.setString(++i, null);
					//是否是退回任务
					stmt.setInt(++i, (activityIns.isGoBack())?1:0);
					//完成方式,暂定为0
					stmt.setInt(++i, 0);

					//扩展字段
					ExAttributes exAttrs = activityIns.getExAttributes();
					// Both branches bind exactly eight parameters, so TENANT_ID and ORG_ID stay at
					// positions 34 and 35 whether or not extended attributes exist.
					if(exAttrs != null){
						// exAttributeA
						stmt.setString(++i,exAttrs.getExAttributeA());
						// exAttributeB
						stmt.setString(++i,exAttrs.getExAttributeB());
						// exAttributeC
						stmt.setString(++i,exAttrs.getExAttributeC());
						// exAttributeD
						stmt.setString(++i,exAttrs.getExAttributeD());
						// exAttributeE
						stmt.setString(++i,exAttrs.getExAttributeE());
						// exAttributeF
						stmt.setString(++i,exAttrs.getExAttributeF());
						// exAttributeG
						stmt.setString(++i,exAttrs.getExAttributeG());
						// exAttributeH
						stmt.setString(++i,exAttrs.getExAttributeH());
					}else{
						//exAttributeA
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeB
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeC
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeD
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeE
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeF
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeG
						stmt.setNull(++i, Types.VARCHAR);
						//exAttributeH
						stmt.setNull(++i, Types.VARCHAR);
					}
					// tenant id
					stmt.setString(++i, MAppContext.getTenantId());

					// org id
					stmt.setString(++i, MAppContext.getOrgId());

					// Executed row by row rather than batched, so an error stops the loop with
					// earlier users' rows already inserted.
					stmt.executeUpdate();
               }
            }

		} catch (SQLException e) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),e);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),ee);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} finally{
           // A close failure is only printed, so it cannot replace an exception already being
           // thrown from the try block.
           try{
	           if(stmt!=null)stmt.close();
           }catch(SQLException e1){
        	   e1.printStackTrace();
           }
        }

	}

	/**
	 * Inserts a single task for userId with the given source user and returns its new TASK_IID.
	 * TARGET_USER_ID is not in the column list.
	 */
	public String createTask(ActivityInstanceVO activityIns,ApplicationType type,Timestamp curTime, int status,
			String userId,AssignType assignType,String fromUserId, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("create a task of a activity #" + activityIns.getActivityName());
		}

		//1.保存WF_INS_TASK ,工作项表
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			// 34 placeholders, one fewer than the other inserts because TARGET_USER_ID is absent.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The id is drawn on the same connection after the statement is prepared. If drawing
			// it fails, the generic handler below wraps the error.
			String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

			int i = 0;
			 //activity instance id
			stmt.setString(++i, activityIns.getAiid());
			// activity template id
			stmt.setString(++i, activityIns.getAtid());
			 // activity def id
			stmt.setString(++i, activityIns.getAdid());
			 // process template id
			stmt.setString(++i, activityIns.getPtid());
			// process definition id
			stmt.setString(++i, activityIns.getPdid());
			// process instance id
			stmt.setString(++i, activityIns.getPiid());
			 // block instance id
			stmt.setString(++i, activityIns.getBiid());
			// task type
			stmt.setInt(++i, 1);
			// assigned user id
			stmt.setString(++i, userId);
			//process name
			stmt.setString(++i, activityIns.getProcessName());
			//block name
			stmt.setString(++i,activityIns.getBlockName());
			//received date
			stmt.setTimestamp(++i, curTime);

			// expired date
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
			// workflow starter
			stmt.setString(++i, activityIns.getStarterId());
			// activity name
			stmt.setString(++i, activityIns.getActivityName());
			// priority
			stmt.setInt(++i, activityIns.getPriority());
			// description
			stmt.setString(++i, activityIns.getDesc());
			// task status
			stmt.setInt(++i, status);
			//task instance id
			stmt.setString(++i, newTaskId);
			//任务分派的类型
			stmt.setInt(++i, assignType.getValue());
			//源用户id
			stmt.setString(++i, fromUserId);
			//是否是退回任务
			stmt.setInt(++i, (activityIns.isGoBack())?1:0);
			//完成方式,暂定为0
			stmt.setInt(++i, 0);

			//扩展字段
			ExAttributes exAttrs = activityIns.getExAttributes();
			// Always binds eight values so ORG_ID ends at position 34.
			if(exAttrs != null){
				// exAttributeA
				stmt.setString(++i,exAttrs.getExAttributeA());
				// exAttributeB
				stmt.setString(++i,exAttrs.getExAttributeB());
				// exAttributeC
				stmt.setString(++i,exAttrs.getExAttributeC());
				// exAttributeD
				stmt.setString(++i,exAttrs.getExAttributeD());
				// exAttributeE
				stmt.setString(++i,exAttrs.getExAttributeE());
				// exAttributeF
				stmt.setString(++i,exAttrs.getExAttributeF());
				// exAttributeG
				stmt.setString(++i,exAttrs.getExAttributeG());
				// exAttributeH
				stmt.setString(++i,exAttrs.getExAttributeH());
			}else{
				//exAttributeA
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeB
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeC
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeD
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeE
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeF
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeG
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeH
				stmt.setNull(++i, Types.VARCHAR);
			}
			// tenant id
			stmt.setString(++i, MAppContext.getTenantId());

			// org id
			stmt.setString(++i, MAppContext.getOrgId());

			stmt.executeUpdate();
			// Returned only after executeUpdate succeeds. On any failure an exception is thrown
			// instead.
			return newTaskId;
		} catch (SQLException e) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),e);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),ee);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} finally{
           try{
	           if(stmt!=null)stmt.close();
           }catch(SQLException e1){
        	   e1.printStackTrace();
           }
        }

	}

	/**
	 * Inserts a task addressed to a department and role rather than a user. USER_ID is not set,
	 * TASK_TYPE comes from type, and ASSIGN_TYPE is always bound as 1.
	 */
	public void createTaskOfActivity2(ActivityInstance activityIns,Timestamp curTime, int status,
			TaskType type,String depId, String roleId, Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("create a task of a activity #" + activityIns.getActivityName());
		}

		//1.保存WF_INS_TASK ,工作项表
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, DEP_ID, ROLE_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			// 35 placeholders: DEP_ID and ROLE_ID replace USER_ID and TARGET_USER_ID, so the count
			// matches createTasksOfActivity.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The id is generated here but not returned, so callers cannot learn the new TASK_IID
			// from this method.
			String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

			int i = 0;
			 //activity instance id
			stmt.setString(++i, activityIns.getAiid());
			// activity template id
			stmt.setString(++i, activityIns.getAtid());
			 // activity def id
			stmt.setString(++i, activityIns.getAdid());
			 // process template id
			stmt.setString(++i, activityIns.getPtid());
			// process definition id
			stmt.setString(++i, activityIns.getPdid());
			// process instance id
			stmt.setString(++i, activityIns.getPiid());
			 // block instance id
			stmt.setString(++i, activityIns.getBiid());
			// task type
			stmt.setInt(++i, type.getValue());
			// assigned dep id
			stmt.setString(++i, depId);
			// assigned role id
			stmt.setString(++i, roleId);
			//process name
			stmt.setString(++i, activityIns.getProcessName());
			//block name
			stmt.setString(++i,activityIns.getBlockName());
			//received date
			stmt.setTimestamp(++i, curTime);

			// expired date
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
			// workflow starter
			stmt.setString(++i, activityIns.getStarterId());
			// activity name
			stmt.setString(++i, activityIns.getActivityName());
			// priority
			stmt.setInt(++i, activityIns.getPriority());
			// description
			stmt.setString(++i, activityIns.getDesc());
			// task status
			stmt.setInt(++i, status);
			//task instance id
			stmt.setString(++i, newTaskId);
			//任务分派的类型
			stmt.setInt(++i, 1);

			//源用户id
			stmt.setString(++i, null);

			//是否是退回任务
			stmt.setInt(++i, (activityIns.isGoBack())?1:0);
			//完成方式,暂定为0
			stmt.setInt(++i, 0);

			//扩展字段
			ExAttributes exAttrs = activityIns.getExAttributes();
			// Eight bindings in both branches keep TENANT_ID and ORG_ID at 34 and 35.
			if(exAttrs != null){
				// exAttributeA
				stmt.setString(++i,exAttrs.getExAttributeA());
				// exAttributeB
				stmt.setString(++i,exAttrs.getExAttributeB());
				// exAttributeC
				stmt.setString(++i,exAttrs.getExAttributeC());
				// exAttributeD
				stmt.setString(++i,exAttrs.getExAttributeD());
				// exAttributeE
				stmt.setString(++i,exAttrs.getExAttributeE());
				// exAttributeF
				stmt.setString(++i,exAttrs.getExAttributeF());
				// exAttributeG
				stmt.setString(++i,exAttrs.getExAttributeG());
				// exAttributeH
				stmt.setString(++i,exAttrs.getExAttributeH());
			}else{
				//exAttributeA
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeB
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeC
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeD
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeE
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeF
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeG
				stmt.setNull(++i, Types.VARCHAR);
				//exAttributeH
				stmt.setNull(++i, Types.VARCHAR);
			}
			// tenant id
			stmt.setString(++i, MAppContext.getTenantId());

			// org id
			stmt.setString(++i, MAppContext.getOrgId());

			stmt.executeUpdate();

		} catch (SQLException e) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),e);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} catch (Exception ee) {
			log.fatal("Unable to create tasks of activity for #" + activityIns.getActivityName(),ee);
			throw new MFFoundationException("Unable to create  tasks of activity for #" + activityIns.getActivityName());
		} finally{
           try{
	           if(stmt!=null)stmt.close();
           }catch(SQLException e1){
        	   e1.printStackTrace();
           }
        }

	}

	/**
	 * Loads a task by TASK_IID. It throws TaskNotExist when no row matches and
	 * MFFoundationException on SQL errors.
	 */
	public Task getTask(String taskId, String sessionId, Connection conn) throws TaskNotExist,MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get a task of #"+ taskId);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER,ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			// Bound by parameter, so taskId is never spliced into the SQL text.
			sql.append(" FROM  " + this.getSchema()  + "WF_INS_TASK WHERE TASK_IID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);
			rs = stmt.executeQuery();

			TaskVO task = null;
			// When several rows share the id, each one replaces the previous TaskVO, so the last
			// row read wins.
			while(rs.next()){
			  task = new TaskVO();
			  this.getTaskVOFromResultSet(rs,task);
			}

			if(task == null){
			    // Not caught below, because only SQLException is handled, so the caller receives
			    // TaskNotExist itself.
			    throw new TaskNotExist(" Task doesn't exist!");
		    }
			return task;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get task for #" + taskId,e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally{
	           try{
	        	   // The result set is closed before its statement. If rs.close() fails,
	        	   // stmt.close() is skipped.
	        	   if(rs != null)rs.close();
		           if(stmt!=null)stmt.close();
	           }catch(SQLException e1){
	        	   e1.printStackTrace();
	           }
	    }
	}

	static{
		// The loggers are assigned once at class load; both final fields must be set in this
		// block.
		log = LogFactory.getLog("MatrixLogic");
		sqlLog = LogFactory.getLog("MatrixSQL");
	}
}
