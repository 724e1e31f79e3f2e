/*
 * Stores and reads workflow task rows in WF_INS_TASK, with history reads from WF_HIS_TASK, using
 * the JDBC Connection each caller passes in; no method here commits, rolls back or closes that
 * connection. Insert methods take task ids from the SQ_WF_INS_TASK sequence through
 * IDGeneratorHelper. They bind a fixed, ordered column list and stamp TENANT_ID and ORG_ID from
 * MAppContext. State changes are UPDATE or DELETE statements keyed by TASK_IID or ACTIVITY_INS_ID,
 * usually with a STATUS guard. Reads select the task columns in one fixed order that
 * getTaskVOFromResultSet maps by position; it returns the last index it read, so getListFromResult
 * can read business columns appended after them. Filtered queries prepend an access criterion from
 * generateCriteria, and setUserParameters must then bind that criterion's parameters before any
 * other placeholder.
 */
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
import java.util.IdentityHashMap;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.template.object.application.ApplicationType;
import java.sql.ResultSet;
import java.util.HashSet;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.TaskStatisticItem;
import com.gallarel.app.MAppProperties;
import com.gallarel.engine.util.CommonUtil;
import java.util.ArrayList;
import java.util.List;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import com.gallarel.api.instance.task.QueryBizField;
import com.gallarel.form.api.MFormContext;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.gallarel.api.instance.task.CompleteType;
import com.gallarel.engine.foundation.domain.ExAttributesVO;

/**
 * Writes task rows for activities and for transferred tasks
 * into the workflow task table.
 */
public class AbstractTaskStore {
	

	/**
	 * Logger for workflow messages, looked up under the fixed name "MatrixLogic" rather than the
	 * class name, so its level is configured under that name; failures are logged here at fatal
	 * before being wrapped.
	 */
	private final static Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Separate logger under "MatrixSQL" that receives the text of each built statement, and only
	 * when its debug level is enabled, so statement text can be traced without turning on the
	 * logic log.
	 */
	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	
	/**
	 * Returns the configured schema followed by a dot, or an empty string, so callers can glue it
	 * straight onto a table name: schema "WF" gives "WF.WF_INS_TASK", no schema gives
	 * "WF_INS_TASK". The property is read again on every call.
	 */
	protected String getSchema(){
		String schema=MFSystemProperties.getInstance().getSchema();
		// A schema that is only whitespace counts as unset, but a non-blank schema is returned
		// untrimmed, so surrounding spaces would end up in the SQL text.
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

		// Inserts one WF_INS_TASK row for each user id, all carrying the same activity
		// identifiers, names, dates, owner and extended attributes and differing only in USER_ID
		// and TASK_IID. The status argument decides two columns: only TaskStatus._COMPLETED gets
		// curTime as LAST_MODIFIED_DATE and CompleteType.COMPLETED_TYPE, any other status gets
		// null and 0. The debug line reads type.getValue(), so with debug on a null type fails
		// before anything is written.
		if (log.isDebugEnabled())
			log
					.debug("create tasks of a activity #"
							+ activityIns.getActivityName() + ", userIds:"
							+ userIds + "," + "assign type is:"
							+ type.getValue());

		// 首先为每个用户生成任务ID
		Map       idMap  = new HashMap();			
		// All task ids are drawn before any row is inserted, so a failing id generator stops the
		// call before the table changes. Each user gets exactly one id because userIds is a Set; a
		// null set draws nothing here.
		try {
			if (userIds != null){
				Iterator iter =     userIds.iterator();
				while ( iter.hasNext() ){
					String userId      = (String )iter.next();
					// Each id is the next value of the SQ_WF_INS_TASK sequence, fetched through
					// the caller's connection.
					String newTaskId=IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK",conn);					
					idMap.put(userId, newTaskId);
				}
			}			

		} catch (Exception ee) {
			// The cause is written to the log, but the thrown MFFoundationException gets only the
			// message, so callers receive no cause chain.
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), ee);
			throw new MFFoundationException(
					"Unable to create  tasks of activity for #"
							+ activityIns.getActivityName());
		}

		// Starts as null so the finally block can tell whether prepareStatement was reached before
		// closing.
		PreparedStatement stmt = null;

		try { 

			StringBuffer sql = new StringBuffer();
			// Thirty-seven columns; the bind calls below fill them strictly by position in this
			// order, so adding or moving a column means changing this list, the VALUES
			// placeholders and the bind sequence together.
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
			sql.append("TENANT_ID,ORG_ID) ");  sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");			

			// Prepared once and executed once per user; every parameter is rebound on each pass,
			// so no value leaks from one user's row to the next.
			stmt = conn.prepareStatement(sql.toString());

			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());

			// Unlike the id loop this one has no null check: with userIds null it throws
			// NullPointerException, which the generic catch below turns into
			// MFFoundationException, and no row is inserted.
			Iterator  userIte  = userIds.iterator();
			while ( userIte.hasNext() ){
				String userId      = (String )userIte.next();
				// The lookup always succeeds because idMap was filled from the same set just
				// above.
				String newTaskId   = (String )idMap.get(userId);												
				// Restarted at 0 for every row; each bind pre-increments, so the first parameter
				// index is 1 and the last is 37.
				int i=0;

				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());
				// The same owner value goes into OWNER on every row created by this call.
				stmt.setString(++i, owner);
				// TASK_TYPE is always the user type here, since each row names a single USER_ID
				// rather than a department or role.
				stmt.setInt(++i, TaskType.USER_TYPE);
				stmt.setString(++i, userId );
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime);
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				//container expired date
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());

				// A row created already completed gets curTime as its last change; any other
				// status leaves LAST_MODIFIED_DATE null.
				if (status == TaskStatus._COMPLETED)// start to run a task
					stmt.setTimestamp(++i, curTime);
				else
					stmt.setTimestamp(++i, null);
				
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());
				// The caller's status is written unchanged into every row.
				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);
				stmt.setInt(++i, type.getValue());
				// FROM_USER_ID records who handed the work on; TARGET_USER_ID is set to null on
				// the next bind because a plain activity task has no transfer target.
				stmt.setString(++i, fromUserId);
				stmt.setString(++i, null);
				// The flag is stored as 1 or 0; getTaskVOFromResultSet reads it back with
				// getBoolean.
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				
				// COMPLETE_TYPE follows the same status test as LAST_MODIFIED_DATE. The 0 for
				// other statuses is the value getTaskVOFromResultSet skips, leaving the TaskVO
				// without a complete type.
				if (status == TaskStatus._COMPLETED)
				{
					    //工作项完成类型，已完成
					    stmt.setInt(++i, CompleteType.COMPLETED_TYPE);		
				}
				else
					//工作项完成类型，未完成
					stmt.setInt(++i, 0);
					
					// When the activity has no extended attributes, eight VARCHAR nulls are bound
					// instead, so the parameter count stays the same and TENANT_ID and ORG_ID
					// still land at positions 36 and 37.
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
					
					// Tenant and organisation are read from MAppContext again for each row.
					stmt.setString(++i, MAppContext.getTenantId());
					stmt.setString(++i, MAppContext.getOrgId());

				
					// One executeUpdate per user, with no batching; if the third of five inserts
					// fails, the first two rows remain in the caller's connection, and only the
					// caller's transaction handling decides whether they stay.
					stmt.executeUpdate();									
				}

		}catch (SQLException e) {
			// The SQL path prints the stack trace as well as logging it, but throws the same
			// message as the generic path, so callers cannot tell the two apart.
			e.printStackTrace();
			log.fatal("Unable to create tasks of activity for #"
					+ activityIns.getActivityName(), e);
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
			// A failure to close is only printed, so it never replaces the exception the try block
			// may already be throwing.
			try {
				if (stmt != null)		    
					stmt.close();

			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

	}

	
	/**
	 * Inserts one row that records a transfer as already done: USER_ID and FROM_USER_ID both get
	 * fromUserId, TARGET_USER_ID gets targetUserId, OWNER gets the activity's executor, STATUS is
	 * TaskStatus._COMPLETED with CompleteType.TRANSFERED_TYPE, and both RECEIVED_DATE and
	 * LAST_MODIFIED_DATE get curTime. The type argument only fills ASSIGN_TYPE.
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
			// The column order differs from createTasksOfActivity: TASK_TYPE, USER_ID and OWNER
			// come right after BLOCK_INS_ID, and the binds below follow this list, not the earlier
			// one.
			sql.append("INSERT INTO  "+getSchema()+"WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,");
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

			// The id is drawn after the statement is prepared, so a generator failure still leaves
			// stmt set for the finally block to close.
			String newTaskId=IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK",conn);					
						
			int i=0;

			stmt.setString(++i, activityIns.getAiid());
			stmt.setString(++i, activityIns.getAtid());
			stmt.setString(++i, activityIns.getAdid());
			stmt.setString(++i, activityIns.getPtid());
			stmt.setString(++i, activityIns.getPdid());
			stmt.setString(++i, activityIns.getPiid());
			stmt.setString(++i, activityIns.getBiid());
			stmt.setInt(++i, TaskType.USER_TYPE);
			// The transferring user fills USER_ID here and FROM_USER_ID again at position 24, so
			// the row shows up under that user's tasks.
			stmt.setString(++i, fromUserId);
            // OWNER is the activity's current executor, not either of the two users passed in.
            stmt.setString(++i, activityIns.getExecutor());
            stmt.setString(++i, activityIns.getProcessName());
			stmt.setString(++i, activityIns.getBlockName());
			stmt.setTimestamp(++i, curTime);
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
			// Because the row is created completed, LAST_MODIFIED_DATE is the same moment as
			// RECEIVED_DATE.
			stmt.setTimestamp(++i, curTime);
			stmt.setString(++i, activityIns.getStarterId());
			stmt.setString(++i, activityIns.getActivityName());
			stmt.setInt(++i, activityIns.getPriority());
			stmt.setString(++i, activityIns.getDesc());
			stmt.setInt(++i, TaskStatus._COMPLETED);
			stmt.setString(++i, newTaskId);
			stmt.setInt(++i, type.getValue());
			stmt.setString(++i, fromUserId);
			stmt.setString(++i, targetUserId);
			stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
			stmt.setInt(++i, CompleteType.TRANSFERED_TYPE);
			// Missing extended attributes become eight VARCHAR nulls, keeping TENANT_ID and ORG_ID
			// at positions 36 and 37.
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


	/**
	 * 创建加签任务
	 */
	public void createSubstitutedTasksOfActivity(
			ActivityInstanceVO activityIns,
			Timestamp curTime,
			int status, IdentityHashMap substitorIdMap, Connection conn)
			throws MFFoundationException {
		// For each entry of substitorIdMap, which maps an original user (key) to a substitute
		// (value), inserts two rows. The first is a live row for the substitute with ASSIGN_TYPE
		// SUBSTITUTE_TYPE, the given status and FROM_USER_ID set to the original user. The second
		// is a completed row for the original user with ASSIGN_TYPE ASSIGNED_TYPE, TARGET_USER_ID
		// set to the substitute and COMPLETE_TYPE SUBSTITUTED_TYPE. Existing rows of the original
		// user are left as they are. Example: {u1→s1} gives (USER_ID s1, status, from u1) and
		// (USER_ID u1, completed, target s1).
		if (log.isDebugEnabled()) {
			log.debug("create tasks of a activity #" + activityIns.getActivityName());
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			// Thirty-six columns with no OWNER; both loops below bind against this single column
			// order.
			sql.append("INSERT INTO  " + getSchema() + "WF_INS_TASK(");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE,USER_ID, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql
					.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql
					.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// One prepared statement serves both loops, so parameter values set in the first loop
			// are still present when the second starts.
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// IdentityHashMap compares keys by reference, so two distinct String objects holding
			// the same user id are two entries and each produces its own pair of rows. Looking up
			// with the key object taken from keySet always finds its value.
			Iterator userIte = substitorIdMap.keySet().iterator();
			while (userIte.hasNext()) {
				// A fresh id is drawn for every inserted row, so one map entry costs two sequence
				// values across the two loops.
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的是执行任务
				stmt.setInt(++i, TaskType.USER_TYPE);

				// The substitute is the one who will do the work, so it goes into USER_ID while
				// the original user goes into FROM_USER_ID at position 23.
				stmt.setString(++i, substitutorId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				// The substitute's row is still open, so LAST_MODIFIED_DATE is null.
				stmt.setTimestamp(++i, null);
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				// The status argument applies only to substitute rows; the original user's rows in
				// the second loop are always written as completed.
				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);

				// ASSIGN_TYPE
				stmt.setInt(++i, AssignType.SUBSTITUTE_TYPE);

				stmt.setString(++i, userId);
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				// COMPLETE_TYPE 0 marks the substitute's row as not yet completed.
				stmt.setInt(++i, 0);

				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				stmt.setString(++i, MAppContext.getTenantId());
				stmt.setString(++i, MAppContext.getOrgId());
				stmt.executeUpdate();
			}

			// Second pass over the same key set; the map is unchanged between the loops, so it
			// visits the same entries.
			Iterator userIte1 = substitorIdMap.keySet().iterator();
			while (userIte1.hasNext()) {
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte1.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的加签任务
				stmt.setInt(++i, TaskType.USER_TYPE);

				stmt.setString(++i, userId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				// The original user's row is closed at the moment of substitution, so its last
				// change equals RECEIVED_DATE.
				stmt.setTimestamp(++i, curTime);// LAST_MODIFIED_DATE
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());

				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				stmt.setInt(++i, TaskStatus._COMPLETED);
				stmt.setString(++i, newTaskId);
				// ASSIGN_TYPE
				stmt.setInt(++i, AssignType.ASSIGNED_TYPE);

				// FROM_USER_ID is null and TARGET_USER_ID names the substitute, so this row points
				// forward to the substitute's row rather than back.
				stmt.setString(++i, null);
				stmt.setString(++i, substitutorId);

				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);

				// Marks how this row was completed, so it can be told apart from rows finished
				// through completeTask.
				stmt.setInt(++i, CompleteType.SUBSTITUTED_TYPE);


				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				// This loop binds only positions 1 to 34. TENANT_ID and ORG_ID at 35 and 36 keep
				// the values last set in the first loop, because JDBC keeps parameter values until
				// they are rebound or cleared; since both loops run over the same keys, the first
				// loop has always run whenever this one does.
				stmt.executeUpdate();
			}

		} catch (SQLException e) {
			// Both catch paths log with the cause and throw the same message; the finally block
			// closes the one statement both loops shared.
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
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * 为替代人创建任务，并终止原执行人的任务
	 */
	public void createSubstitutedTasksOfActivity2(
			ActivityInstanceVO activityIns,
			Timestamp curTime,
			int status, IdentityHashMap substitorIdMap, Connection conn)
			throws MFFoundationException {
		// Inserts the same live substitute rows as createSubstitutedTasksOfActivity, then, instead
		// of adding a completed record, updates the original user's existing rows of this
		// activity: they get curTime, TARGET_USER_ID set to the substitute, status
		// TaskStatus._COMPLETED and COMPLETE_TYPE SUBSTITUTED_TYPE.
		if (log.isDebugEnabled()) {
			log.debug("create tasks of a activity #" + activityIns.getActivityName());
		}

		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("INSERT INTO  " + getSchema() + "WF_INS_TASK(");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,TASK_TYPE,USER_ID, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql
					.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql
					.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Same IdentityHashMap rule as above: entries are distinct by key reference, and each
			// one yields one substitute row with a newly drawn id.
			Iterator userIte = substitorIdMap.keySet().iterator();
			while (userIte.hasNext()) {
				String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte.next();
				String substitutorId = (String) substitorIdMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());

				// 插入的是执行任务
				stmt.setInt(++i, TaskType.USER_TYPE);

				stmt.setString(++i, substitutorId); // 执行人
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime); // RECEIVED_DATE
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				stmt.setTimestamp(++i, null);
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());

				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);

				// ASSIGN_TYPE
				stmt.setInt(++i, AssignType.SUBSTITUTE_TYPE);

				// The original user is recorded in FROM_USER_ID, which is how the substitute's row
				// can be traced back to whose work it took over.
				stmt.setString(++i, userId);
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				stmt.setInt(++i, 0);

				ExAttributes exAttrs = activityIns.getExAttributes();
				if (exAttrs != null) {
					stmt.setString(++i, exAttrs.getExAttributeA());
					stmt.setString(++i, exAttrs.getExAttributeB());
					stmt.setString(++i, exAttrs.getExAttributeC());
					stmt.setString(++i, exAttrs.getExAttributeD());
					stmt.setString(++i, exAttrs.getExAttributeE());
					stmt.setString(++i, exAttrs.getExAttributeF());
					stmt.setString(++i, exAttrs.getExAttributeG());
					stmt.setString(++i, exAttrs.getExAttributeH());
				} else {
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
					stmt.setNull(++i, java.sql.Types.VARCHAR);
				}
				stmt.setString(++i, MAppContext.getTenantId());
				stmt.setString(++i, MAppContext.getOrgId());
				stmt.executeUpdate();
			}
			// The insert statement is closed before the variable is reused, so the finally block
			// only needs to close the update statement, and the insert is not left open.
			stmt.close();
			sql = new StringBuffer();
			// Matches every row of the activity instance with USER_ID equal to the original user,
			// whatever their status, so a user holding several rows there has all of them closed.
			sql.append("UPDATE  " + getSchema() + "WF_INS_TASK");
			sql.append(" SET LAST_MODIFIED_DATE=?,TARGET_USER_ID=?,STATUS=?,COMPLETE_TYPE=? ");
			sql.append(" WHERE ACTIVITY_INS_ID=? AND USER_ID =? ");
			stmt = conn.prepareStatement(sql.toString());

			Iterator userIte1 = substitorIdMap.keySet().iterator();
			while (userIte1.hasNext()) {
				IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);

				String userId = (String) userIte1.next();
				String substitutorId = (String) substitorIdMap.get(userId);

				// Fixed indexes suffice here because the update has only six parameters, bound in
				// the order they appear in the SET and WHERE clauses.
				stmt.setTimestamp(1, curTime);
				stmt.setString(2, substitutorId);
				stmt.setInt(3, TaskStatus._COMPLETED);//原任务终止
				stmt.setInt(4, CompleteType.SUBSTITUTED_TYPE);//被减签
				stmt.setString(5, activityIns.getAiid());
				stmt.setString(6, userId);
				//执行更新
				stmt.executeUpdate();
			}


		} catch (SQLException e) {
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
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}




	/**
	 * Inserts one row for each user in userIdSet with the given status and assignType. Unlike the
	 * other overload it writes no OWNER and no LAST_MODIFIED_DATE, sets FROM_USER_ID and
	 * TARGET_USER_ID to null, and uses COMPLETE_TYPE 0 whatever the status. A null set inserts
	 * nothing; the statement is still prepared and then closed.
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,Timestamp curTime, int status,
			HashSet userIdSet, AssignType assignType,Connection conn) throws MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("create a tasks of a activity #" + activityIns.getActivityName());
		}

		// Ids are drawn for all users before the first insert, so a generator failure leaves the
		// table unchanged.
		Map idMap = new HashMap();
		try{
			if (userIdSet != null) {
				Iterator iter = userIdSet.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();
					String newTaskId = IDGeneratorHelper.getNextSeqNo("SQ_WF_INS_TASK", conn);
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
			// Thirty-five columns; leaving out OWNER and LAST_MODIFIED_DATE means the database
			// fills them itself, and the binds below stop at position 35.
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE, ");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The null guard is repeated here, so a null set skips the inserts instead of failing.
			if (userIdSet != null) {
				Iterator iter = userIdSet.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();
					String newTaskId = (String) idMap.get(userId);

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
					stmt.setInt(++i, TaskType.USER_TYPE);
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
					stmt.setString(++i, null);
					//目标用户id
					stmt.setString(++i, null);
					//是否是退回任务
					stmt.setInt(++i, (activityIns.isGoBack())?1:0);
					//完成方式,暂定为0
					stmt.setInt(++i, 0);

					//扩展字段
					ExAttributes exAttrs = activityIns.getExAttributes();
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

					// Executed once per user, with no batching; a failure part way through leaves
					// the earlier rows to the caller's transaction.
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
           try{
	           if(stmt!=null)stmt.close();
           }catch(SQLException e1){
        	   e1.printStackTrace();
           }
        }

	}

	/**
	 * Inserts one user task and returns its TASK_IID so the caller can refer to the new row.
	 * fromUserId is stored in FROM_USER_ID. OWNER, TARGET_USER_ID and LAST_MODIFIED_DATE are not
	 * in the column list. COMPLETE_TYPE is 0 whatever the status.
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
			// Thirty-four columns, so the binds below end at position 34 with ORG_ID.
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// Drawn after prepareStatement, so a generator failure still lets the finally block
			// close the statement.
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
			stmt.setInt(++i, TaskType.USER_TYPE);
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
			// The id is returned only after the insert succeeds; when the insert fails the
			// sequence value has already been used but no row exists for it.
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
	 * Inserts one group task addressed to a department and role (DEP_ID, ROLE_ID) instead of a
	 * USER_ID, with TASK_TYPE taken from type and ASSIGN_TYPE fixed to ASSIGNED_TYPE. It takes the
	 * ActivityInstance interface rather than the value object and does not return the new id, so
	 * callers must query the task back if they need it.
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
			// Thirty-five columns; DEP_ID and ROLE_ID sit where the other inserts put USER_ID,
			// which shifts every later bind by one.
			sql.append("INSERT INTO  " + this.getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,TASK_TYPE, DEP_ID, ROLE_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,");
			sql.append("STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TENANT_ID,ORG_ID) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// One id per call, drawn after the statement is prepared.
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
			stmt.setInt(++i, AssignType.ASSIGNED_TYPE);

			//源用户id
			stmt.setString(++i, null);

			//是否是退回任务
			stmt.setInt(++i, (activityIns.isGoBack())?1:0);
			//完成方式,暂定为0
			stmt.setInt(++i, 0);

			//扩展字段
			ExAttributes exAttrs = activityIns.getExAttributes();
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
	 * Loads the row with TASK_IID equal to taskId into a TaskVO. If several rows matched, the last
	 * one read would win; when none matches, TaskNotExist is thrown.
	 */
	public Task getTask(String taskId, String sessionId, Connection conn) throws TaskNotExist,MFFoundationException {
		if(log.isDebugEnabled()){
			log.debug("get a task of #"+ taskId);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			// The select list holds the 39 columns in exactly the order getTaskVOFromResultSet
			// reads them; adding a column anywhere but at a place the mapper also reads shifts
			// every later value.
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,");
			sql.append("BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER,ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + this.getSchema()  + "WF_INS_TASK WHERE TASK_IID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if(sqlLog.isDebugEnabled()){
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);
			rs = stmt.executeQuery();

			TaskVO task = null;
			// A new TaskVO is built for each row, so only the values of the last row survive.
			while(rs.next()){
			  task = new TaskVO();
			  this.getTaskVOFromResultSet(rs,task);
			}

			if(task == null){
			    throw new TaskNotExist(" Task doesn't exist!");
		    }
			return task;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get task for #" + taskId,e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally{
	           // The result set is closed before its statement; a close failure is only printed.
	           try{
	        	   if(rs != null)rs.close();
		           if(stmt!=null)stmt.close();
	           }catch(SQLException e1){
	        	   e1.printStackTrace();
	           }
	    }
	}





	/**
	 * get a from user's task
	 * 
	 */
	public Task getTaskFromOther(String aiid, String fromUserId, int type, Connection conn)
			throws TaskNotExist, MFFoundationException {
		// Finds the task of activity instance aiid that fromUserId handed on with assign type
		// type. The match is by FROM_USER_ID, so it returns the receiving side of a transfer or
		// substitution, not fromUserId's own task; TaskNotExist is raised when none exists.
		if (log.isDebugEnabled()) {
			log.debug("get from other's task of act ins#" + aiid);
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER,ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");

			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");

			// All three conditions are bound parameters, so the same prepared text serves every
			// lookup.
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ACTIVITY_INS_ID = ? AND FROM_USER_ID = ? AND ASSIGN_TYPE=? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, aiid);
			stmt.setString(2, fromUserId);
			stmt.setInt(3, type);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get from other's  task for #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get from other's task for #" + aiid);

		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * update re-starter info
	 * 
	 */
	public boolean updateStarterInfo(String aiid, String userId, Connection conn)
		throws MFFoundationException {
		// Sets RECEIVED_DATE to the current time and STARTER to userId on every row of activity
		// instance aiid. Returns false when no row matched and true otherwise, so callers can tell
		// whether the activity had any tasks.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE=?,STARTER=? WHERE ACTIVITY_INS_ID = ?");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// The timestamp comes from the JVM clock at call time, not from a caller-supplied date
			// as in the other update methods.
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setString(2, userId);
			stmt.setString(3, aiid);

			// The count covers every row of the activity instance, so 3 tasks give 3; only 0 or
			// less leads to false.
			int rows = stmt.executeUpdate();
			if (rows <= 0) {
				return false;
			}
		} catch (SQLException e) {
			log.fatal("Unable to update re starter info", e);
			throw new MFFoundationException("Unable to update re starter info");
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * update task ownership
	 * 
	 */
	public void updateOwnerInfoOfOtherTasks(String aiid, String taskId, String userId,
			Connection conn) throws MFFoundationException {
		// Sets OWNER to userId on every row of activity instance aiid whose STATUS is not
		// TaskStatus._COMPLETED. Completed rows keep their recorded owner. Zero matching rows is
		// not reported.
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET OWNER=? WHERE ACTIVITY_INS_ID = ? AND STATUS <>? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, userId);
			stmt.setString(2, aiid);
			stmt.setInt(3, TaskStatus._COMPLETED);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.fatal("Unable to update re starter info", e);
			throw new MFFoundationException("Unable to update re starter info");
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * the method to get a task by its id for query
	 * 
	 */
	public Task getTaskForQuery(String taskId, Connection conn) throws TaskNotExist,
			MFFoundationException {
		// Same lookup by TASK_IID as getTask, without the session argument; the result is a TaskVO
		// filled by getTaskVOFromResultSet, or TaskNotExist when no row matches.
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId + "for query");
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE TASK_IID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			log.fatal("Unable to get task for #" + taskId, e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Same lookup as getTaskForQuery but against WF_HIS_TASK, so it finds tasks only after they
	 * have been copied into the history table; the select list keeps the column order the mapper
	 * expects.
	 */
	public Task getTaskHistoryForQuery(String taskId, Connection conn)
			throws TaskNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId + "for query");
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE, EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY,");
			sql.append("DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  " + getSchema() + "WF_HIS_TASK WHERE TASK_IID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			TaskVO task = null;
			while (rs.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rs, task);
			}
			if (task == null) {
				throw new TaskNotExist(" Task doesn't exist!");
			}
			return task;
		} catch (SQLException e) {
			log.fatal("Unable to get task history for #" + taskId, e);
			throw new MFFoundationException("Unable to get task for #" + taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns the ACTIVITY_TMPL_ID of the activity instance that owns task taskId, read from
	 * WF_INS_ACTIVITY, or null when the task or activity is not found.
	 */
	public String getActivityTmplId(String taskId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get a task of #" + taskId);
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql
					.append(" SELECT ACTIVITY_TMPL_ID FROM  " + getSchema()
							+ "WF_INS_ACTIVITY WHERE ");

			// A scalar subquery: it must yield at most one ACTIVITY_INS_ID, which holds as long as
			// TASK_IID identifies a single row; an unknown task makes it null and the outer query
			// returns no row.
			sql.append(" ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID ");
			sql.append(" FROM " + getSchema() + "WF_INS_TASK WHERE TASK_IID = ?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			String atid = null;
			while (rs.next()) {
				atid = rs.getString(1);
			}

			return atid;
		} catch (SQLException e) {
			log.fatal("Unable to get activity template id for #" + taskId, e);
			throw new MFFoundationException("Unable to get activity template id for #"
					+ taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns OWNER of task taskId, or null both when the task does not exist and when the row has
	 * no owner, so a null result does not tell those cases apart.
	 */
	public String getTaskOwner(String taskId, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug("get owner of a task of #" + taskId);
		}

		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {

			StringBuffer sql = new StringBuffer();

			sql.append(" SELECT OWNER FROM  " + getSchema() + "WF_INS_TASK WHERE ");

			sql.append(" TASK_IID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt.setString(1, taskId);

			rs = stmt.executeQuery();
			String owner = null;
			while (rs.next()) {
				owner = rs.getString(1);
			}

			return owner;
		} catch (SQLException e) {
			log.fatal("Unable to get activity template id for #" + taskId, e);
			throw new MFFoundationException("Unable to get activity template id for #"
					+ taskId);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * the method to get the current task numbers of the user, grouped by process, on a filter
	 * 
	 */
	public List getTaskStatisticByProcName(MFUser user, String filter, Connection conn)
			throws MFFoundationException {
		// Counts the tasks the user may access per PROCESS_DEF_ID, then looks up each process name
		// in WF_TMPL_PROCESS_TREE and returns TaskStatisticItem entries ordered by name. Process
		// ids missing from the tree are left out of the result. With no counted rows the list is
		// empty and no second query runs.
		if (log.isDebugEnabled()) {
			log.debug("get current task number statistic of process name");
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;
		try {
			// The access criterion built from the user's id, departments, roles and positions; its
			// placeholders are bound by setUserParameters further down.
			String securityStr = generateCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT PROCESS_DEF_ID, COUNT(*)");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");
			sql.append(securityStr);
			// The filter is raw SQL inserted as text and wrapped in parentheses, so an OR inside
			// it cannot widen the access criterion before it. It must contain no ? placeholders,
			// because only the criterion's parameters are bound.
			if (!CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" AND ( ");
				sql.append(filter);
				sql.append(" ) ");
			}
			sql.append(" GROUP BY PROCESS_DEF_ID ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// Binding starts after index 0, that is at parameter 1, because the criterion is the
			// first part of the WHERE clause.
			setUserParameters(user, stmt, 0);
			rset = stmt.executeQuery();

			List statisticItems = new ArrayList();
			HashMap numberMap = new HashMap();
			while (rset.next()) {
				String processId = rset.getString(1);
				int itemNumber = rset.getInt(2);
				// The int count is boxed to Integer in the map and unboxed again when the items
				// are built.
				numberMap.put(processId, itemNumber);
			}
			// Skipping the second query when nothing was counted avoids a WHERE clause with no
			// conditions.
			if (numberMap.size() > 0) {
				// The first result set and statement are closed before the variables are reused,
				// so the finally block closes only the second pair.
				rset.close();
				stmt.close();
				sql = new StringBuffer();
				sql.append(" SELECT M_PROCESS_ID,M_NAME FROM " + getSchema()
						+ "WF_TMPL_PROCESS_TREE WHERE ");
				// Builds one equality per map key joined by OR; two keys give "M_PROCESS_ID = ?
				// OR  M_PROCESS_ID = ?".
				for (int i = 0; i < numberMap.size(); i++) {
					sql.append(" M_PROCESS_ID = ? ");
					if (i < numberMap.size() - 1) {
						sql.append(" OR ");
					}
				}

				sql.append(" ORDER BY M_NAME ASC ");

				stmt = conn.prepareStatement(sql.toString());
				int k = 0;
				// Binds the keys in the map's iteration order; any order works since the
				// conditions are ORed, as long as there is one key per placeholder.
				Iterator iter = numberMap.keySet().iterator();
				while (iter.hasNext()) {
					String itemId = (String) iter.next();
					k += 1;
					stmt.setString(k, itemId);
				}

				rset = stmt.executeQuery();

				while (rset.next()) {
					String id = rset.getString(1);
					String name = rset.getString(2);
					// Every id returned is one of the map keys, because the WHERE clause lists
					// only those, so the lookup is never null.
					int number = ((Integer) numberMap.get(id)).intValue();
					TaskStatisticItem item = new TaskStatisticItem();
					item.setItemId(id);
					item.setItemName(name);
					item.setItemNumber(number);
					statisticItems.add(item);
				}
			}

			return statisticItems;
		} catch (SQLException e) {
			log
					.fatal("Unable to get current task number statistic of process name",
							e);
			throw new MFFoundationException(
					"Unable to get current task number statistic of process name");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * the method to query the task count for the member's task view on a filter
	 * 
	 */
	public int queryTaskCount(MFUser user, String filter, Connection conn)
			throws MFFoundationException {
		// Counts the tasks the user may access, narrowed by the raw SQL filter and, when enabled,
		// by tenant and organisation. Returns 0 if the count row is missing.
		if (log.isDebugEnabled()) {
			log.debug("get current task number statistic of process name");
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;
		try {
			String securityStr = generateCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(*)");
			sql.append(" FROM  " + getSchema() + "WF_INS_TASK WHERE ");

			sql.append(securityStr);

			if (!CommonUtil.isNullOrEmpty(filter)) {
				sql.append(" AND ( ");
				sql.append(filter);
				sql.append(" ) ");
			}

			// The tenant id is written into the SQL as a quoted literal rather than a placeholder,
			// so the access criterion's parameters stay the only ones to bind.
			if (MAppProperties.getInstance().isTenantEnable()) {

				sql.append(" AND ");

				sql.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");

			}

			if (MAppProperties.getInstance().isGroupEnable()) {

				sql.append(" AND ");

				sql.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");

			}

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			setUserParameters(user, stmt, 0);

			rset = stmt.executeQuery();

			// COUNT(*) always returns one row, so the loop sets the value once.
			int itemNumber = 0;
			while (rset.next()) {

				itemNumber = rset.getInt(1);

			}

			return itemNumber;
		} catch (SQLException e) {
			log
					.fatal("Unable to get current task number statistic of process name",
							e);
			throw new MFFoundationException(
					"Unable to get current task number statistic of process name");
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * query biz task count by filter
	 * 
	 */
	public int queryBizTaskCount(MFUser user, QueryBizTaskModel queryModel, String filter,
			Connection conn) throws MFFoundationException {

		// Counts the tasks joined with the business table named by queryModel, applying the
		// model's join condition, the raw filter, the access criterion and the optional tenant and
		// organisation checks. The total is read from the single count row by getEntityTotalSize.
		if (log.isDebugEnabled()) {
			log.debug("query biz tasks of filter#" + filter);
		}

		PreparedStatement stmt = null;

		ResultSet rset = null;

		ResultSet rsSize = null;

		PreparedStatement stmtSize = null;

		try {

			String securityStr = generateTOCriteria(user.getUserId(), user
					.getTotalDepIds(), user.getRoleIds(), user.getPositions());

			StringBuffer sqlSize = new StringBuffer();
			sqlSize.append(" SELECT COUNT(*) ");

			// " FROM WF_INS_TASK t, <business table> bo": a comma join whose join condition comes
			// only from the association filter appended next.
			sqlSize.append(getFromStr(queryModel));
			sqlSize.append(" WHERE ");
			// The association filter comes first after WHERE, so the filter, criterion, tenant and
			// organisation parts can each start with AND.
			sqlSize.append(queryModel.getAssosiationFilter());
			if (!CommonUtil.isNullOrEmpty(filter)) {
				sqlSize.append(" AND (");
				sqlSize.append(filter);
				sqlSize.append(" ) ");
			}

			sqlSize.append(" AND (");
			// The criterion is wrapped in parentheses here because it follows other conditions
			// with AND.
			sqlSize.append(securityStr);
			sqlSize.append(" ) ");

			if (MAppProperties.getInstance().isTenantEnable()) {

				sqlSize.append(" AND ");

				// TENANT_ID and ORG_ID are written without the t alias in this count, so they
				// resolve against whichever joined table has the column.
				sqlSize.append(" TENANT_ID = '" + MAppContext.getTenantId() + "' ");

			}

			if (MAppProperties.getInstance().isGroupEnable()) {

				sqlSize.append(" AND ");

				sqlSize.append(" ORG_ID = '" + MAppContext.getOrgId() + "' ");

			}

			stmtSize = conn.prepareStatement(sqlSize.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sqlSize.toString());
			}

			int i = 0;
			// The criterion's parameters are bound from 1, since none of the text before it
			// contains placeholders.
			i = setUserParameters(user, stmtSize, i);

			rsSize = stmtSize.executeQuery();
			int totalSize = this.getEntityTotalSize(rsSize);

			return totalSize;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to query biz tasks of filter#" + filter, e);
			throw new MFFoundationException("Unable to query biz tasks of filter#"
					+ filter);

		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rsSize != null) {
					rsSize.close();
				}
				if (stmtSize != null) {
					stmtSize.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

/**
 * 任务实体对象的主要功能处理
 */


	/**
	 * 依据活动实例ID获得所有相关任务
	 */
	public List getTasksByActIID(String aiid, MFUser user, String sessionId,
			Connection conn) throws MFFoundationException {
		// Returns every row of activity instance aiid, in whatever order the database yields them,
		// as a list of TaskVO, empty when there is none.
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql
					.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE  ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据活动实例ID获得所有任务的数量
	 */
	public int getAllTaskCountOfActIns(String aiid, Connection conn)
			throws MFFoundationException {
		// Counts every row of activity instance aiid, whatever its status or assign type; 0 when
		// there is none.
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("COUNT(TASK_IID) ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ?  ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			// The count query yields one row, so the loop runs once.
			while (rset.next()) {
				count = rset.getInt(1);
			}
			return count;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据活动实例ID统计任务数量（不含状态为3及分配类型为4、5的任务）
	 */
	public int getCompleteTaskCountOfActIns(String aiid, Connection conn)
			throws MFFoundationException {
		// Uses the same conditions as isActivityInsCompleted, so a result of 0 here is exactly the
		// case where that method returns true. The status and assign-type values are literals in
		// the SQL rather than bound parameters.
		if (log.isDebugEnabled())
			log.debug("get a tasks of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int count = 0;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("COUNT(TASK_IID) ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ?  AND STATUS <>3");
			sql.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			while (rset.next()) {
				count = rset.getInt(1);
			}
			return count;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of activity instance #" + aiid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of activity instance #" + aiid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据进程实例ID获得所有任务
	 */
	public List getTasksByProcessIID(String piid, Connection conn)
			throws MFFoundationException {
		// Returns every row of process instance piid as TaskVO in received order, oldest first.
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql
					.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql
					.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// Rows with the same RECEIVED_DATE have no further sort key, so their relative order
			// is up to the database.
			sql.append(" PROCESS_INS_ID = ? ORDER BY RECEIVED_DATE ASC ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据顶层进程实例ID获得其下所有进程实例的任务信息
	 */
	public List getTaskInfosByProcIID(String piid, Connection conn)
			throws MFFoundationException {
		// Collects lightweight TaskViewVO entries for every process instance whose TOP_PIID is
		// piid, so it covers the top process and its nested processes. Only rows with
		// COMPLETE_TYPE 0 or 1 are kept, which includes the 0 written by the insert methods for
		// open tasks.
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT ACTIVITY_INS_ID,TASK_IID,OWNER,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,STATUS, LAST_MODIFIED_DATE,RECEIVED_DATE,EXATTRIBUTEH,IS_GOBACK ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			// The IN subquery lists every process instance under the given top process, so one
			// query covers the whole tree.
			sql
					.append(" PROCESS_INS_ID in (SELECT PROCESS_INS_ID FROM ")
					.append(getSchema())
					.append("WF_INS_PROCESS WHERE TOP_PIID=?) AND COMPLETE_TYPE <= 1 ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskInfoList = new ArrayList();
			TaskViewVO task = null;
			while (rset.next()) {
				task = new TaskViewVO();
				String actInsId = rset.getString(1);
				rset.getString(2);
				String owner = rset.getString(3);
				int type = rset.getInt(4);
				String userId = rset.getString(5);
				String depId = rset.getString(6);
				String roleId = rset.getString(7);
				int status = rset.getInt(8);
				Timestamp lastModifiedDate = rset.getTimestamp(9);
				Timestamp receivedDate = rset.getTimestamp(10);
				String exH = rset.getString(11);
				int isGoBack = rset.getInt(12);

				task.setActInsId(actInsId);
				task.setOwnerId(owner);
				// The stored numbers are turned back into TaskType and TaskStatus values with
				// their valueToType and valueToStatus lookups.
				task.setType(TaskType.valueToType(type));
				task.setUserId(userId);
				task.setDepId(depId);
				task.setRoleId(roleId);
				// LAST_MODIFIED_DATE is reported as the completion time, and EXATTRIBUTEH is
				// reported as the business status on the next lines.
				task.setCompletedTime(lastModifiedDate);
				task.setReceiveTime(receivedDate);
				task.setStatus(TaskStatus.valueToStatus(status));
				task.setBusStatus(exH);
				// Only a stored 1 sets the go-back flag; any other value leaves the TaskViewVO
				// default.
				if (isGoBack == 1)
					task.setGoBack(true);
				taskInfoList.add(task);
			}
			return taskInfoList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据顶层进程实例ID从历史表获得任务信息
	 */
	public List getTaskHisInfosByProcIID(String piid, Connection conn)
			throws MFFoundationException {
		// History version of getTaskInfosByProcIID, reading WF_HIS_TASK and WF_HIS_PROCESS. It has
		// no COMPLETE_TYPE filter and leaves out the business status and go-back flag.
		if (log.isDebugEnabled())
			log.debug("get a tasks of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT ACTIVITY_INS_ID,TASK_IID,OWNER,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,STATUS, LAST_MODIFIED_DATE,RECEIVED_DATE ");
			sql.append(" FROM  ").append(getSchema())
					.append("WF_HIS_TASK WHERE ");
			sql.append(" PROCESS_INS_ID in (SELECT PROCESS_INS_ID FROM ")
					.append(getSchema())
					.append("WF_HIS_PROCESS WHERE TOP_PIID=?) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			List taskInfoList = new ArrayList();
			TaskViewVO task = null;
			while (rset.next()) {
				task = new TaskViewVO();
				String actInsId = rset.getString(1);
				rset.getString(2);
				String owner = rset.getString(3);
				int type = rset.getInt(4);
				String userId = rset.getString(5);
				String depId = rset.getString(6);
				String roleId = rset.getString(7);
				int status = rset.getInt(8);
				Timestamp lastModifiedDate = rset.getTimestamp(9);
				Timestamp receivedDate = rset.getTimestamp(10);

				task.setActInsId(actInsId);
				task.setOwnerId(owner);
				task.setType(TaskType.valueToType(type));
				task.setUserId(userId);
				task.setDepId(depId);
				task.setRoleId(roleId);
				task.setCompletedTime(lastModifiedDate);
				task.setReceiveTime(receivedDate);
				task.setStatus(TaskStatus.valueToStatus(status));
				taskInfoList.add(task);
			}
			return taskInfoList;
		} catch (SQLException e) {
			log.fatal("Unable to get a tasks of process instance #" + piid, e);
			throw new MFFoundationException(
					"Unable to get a tasks of process instance #" + piid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据活动实例ID获得所有任务的处理人列表
	 */
	public List getTaskOwnersOfActIID(String aiid, Connection conn)
			throws MFFoundationException {
		// Returns the OWNER of each row of activity instance aiid in database order; duplicates
		// and nulls are kept, so the list has one entry per row.
		if (log.isDebugEnabled())
			log.debug("get the tasks's owner list of activity instance #"
					+ aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT OWNER FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			List ownerList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				String owner = rset.getString(1);
				ownerList.add(owner);
			}
			return ownerList;
		} catch (SQLException e) {
			log.fatal(
					"Unable to get the tasks's owner list of activity instance #"
							+ aiid, e);
			throw new MFFoundationException(
					"Unable to get the tasks's owner list of activity instance #"
							+ aiid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 依据活动实例ID判断活动实例所有的任务是否都已经完成，如果完成返回true，否则返回false
	 */
	public boolean isActivityInsCompleted(String aiid, Connection conn)
			throws MFFoundationException {
		// Returns true when the activity instance has no row whose STATUS is not 3 and whose
		// ASSIGN_TYPE is neither 4 nor 5; an activity with no rows at all also counts as
		// completed.
		if (log.isDebugEnabled())
			log.debug("judge the tasks of activity instance #" + aiid
					+ "completed or not");
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("count(ACTIVITY_INS_ID) FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ?  AND STATUS <>3");
			sql.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			rset = stmt.executeQuery();

			// Starts as true, so a missing count row would also give true; with COUNT there is
			// always one row.
			boolean isCompleted = true;
			while (rset.next()) {
				int number = rset.getInt(1);
				if (number >= 1) {
					isCompleted = false;
				}
			}
			// Written without a level check, but the debug call still lets the logger drop it when
			// debug is off.
			log.debug("the flag of isActivityInsCompleted is:" + isCompleted);
			return isCompleted;
		} catch (SQLException e) {
			log
					.fatal(
							"Unable to judge the tasks of activity instance #" + aiid
									+ "completed or not", e);
			throw new MFFoundationException(
					"Unable to judge the tasks of activity instance #" + aiid
							+ "completed or not");
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	

	/*
	 * 依据活动实例ID获得所有参与者
	 */
	public Set getPerformersOfAIID(String aiid, Connection conn)
			throws MFFoundationException {
		// Returns the distinct USER_ID values of the activity's rows whose STATUS is not
		// TaskStatus._COMPLETED. Group rows without a USER_ID add a single null, since HashSet
		// holds null once.
		if (log.isDebugEnabled())
			log.debug("get performers of activity instance #" + aiid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT USER_ID FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" ACTIVITY_INS_ID = ? AND STATUS <> ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, aiid);
			stmt.setInt(2, TaskStatus._COMPLETED);
			rset = stmt.executeQuery();

			// A HashSet removes duplicate user ids, so two open rows for the same user give one
			// entry.
			Set performers = new HashSet();
			while (rset.next()) {
				String owner = rset.getString(1);
				performers.add(owner);
			}
			return performers;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the performers of activity instance #"
					+ aiid, e);
			throw new MFFoundationException(
					"Unable to get the performers of activity instance #"
							+ aiid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 依据流程实例ID获得所有参与者
	 */
	public Set getPerformersOfPIID(String piid, Connection conn)
			throws MFFoundationException {
		// Returns the distinct OWNER values of every row of process instance piid, whatever their
		// status; this reads OWNER, while getPerformersOfAIID reads USER_ID.
		if (log.isDebugEnabled())
			log.debug("get performers of process instance #" + piid);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT OWNER FROM  ").append(getSchema())
					.append("WF_INS_TASK WHERE ");
			sql.append(" PROCESS_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, piid);
			rset = stmt.executeQuery();

			Set performers = new HashSet();
			while (rset.next()) {
				String owner = rset.getString(1);
				performers.add(owner);
			}
			return performers;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get the performers of process instance #"
					+ piid, e);
			throw new MFFoundationException(
					"Unable to get the performers of process instance #" + piid);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


/**
 * 任务数据库操作类
 * 包括ValueObject和ResultSet的转换;查询条件的生成
 *
 */

	/**
	 * lest load机制下获取最小负载的执行者
	 * @param atid String
	 * @param userIds Set
	 * @return String
	 * @throws MFFoundationException
	 */
	public String getOwnerOfLestLoad(String atid, Set userIds,Connection conn) throws MFFoundationException {
		// Chooses, for activity template atid, the candidate user with the fewest rows in STATUS
		// 1. Users in userIds that have no such row at all are preferred over anyone counted. This
		// method removes every counted user from the caller's userIds set, so the set passed in is
		// changed.
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder("get owner of lest load for activity template #").append(atid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("select USER_ID,count(*) from ").append(getSchema()).append("WF_INS_TASK WHERE ").toString());
			// STATUS 1 is a literal in the text and ACTIVITY_TMPL_ID is the first placeholder,
			// which is why candidate ids are bound starting at 2.
			sql.append(" ACTIVITY_TMPL_ID = ?  AND STATUS =1");

			//对用户进行过滤
			StringBuffer wherePart = new StringBuffer();
			// One "USER_ID = ?" per candidate, ORed; three users give " USER_ID = ?  OR USER_ID =
			// ?  OR USER_ID = ? ". An empty set adds no user condition, so every user with tasks
			// on the template is considered.
			for (int i=0;i<userIds.size();i++){
				if (wherePart.length() == 0) {
					wherePart.append(" USER_ID = ? ");
				} else {
					wherePart.append(" OR USER_ID = ? ");
				}
			}
			if (wherePart.length() > 0) {
				sql.append(" AND ( ");
				sql.append(wherePart.toString());
				sql.append(" ) ");
			}
			sql.append(" GROUP BY USER_ID ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, atid);
			// Starts at 1 because parameter 1 holds atid; each candidate increments first, so the
			// first user lands at 2.
			int i=1;
			Iterator iter = userIds.iterator();
			while (iter.hasNext()){
				String id = (String)iter.next();
				i=i+1;
				stmt.setString(i, id);
			}
			rset = stmt.executeQuery();
			String minUserId = null;
			int minNumber = 0;
			int k = 1;
			while (rset.next()){
				String owner = rset.getString(1);
				int number = rset.getInt(2);
				// The first row always sets the minimum; later rows replace it only when strictly
				// smaller, so on a tie the row the database returned first wins.
				if(k==1 || number < minNumber){
					minNumber = number;
					minUserId   = owner;
				}
				k++;
				// Removing each counted user leaves in the set only candidates with no STATUS 1
				// rows for the template.
				userIds.remove(owner);
			}
			// If any candidate had no counted rows, one of them is returned instead of the counted
			// minimum. Example: candidates {a, b, c} with counts a=3 and b=1 leave {c}, so c is
			// returned. Which of several uncounted users is picked follows the set's iteration
			// order. An empty candidate set with no counted rows returns null.
			if(userIds.size()>0){//存在查询不到没有task分配的用户，需要添加到列表中
				minUserId = (String)userIds.iterator().next();
			}
			return minUserId;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("get owner of lest load for activity template #").append(atid).toString(),e);
			throw new MFFoundationException(new StringBuilder("get owner of lest load for activity template #").append(atid).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}

	}

	/**
	 * 根据过滤器获取当前用户的可以执行的任务
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTasks(MFUser user, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		// Returns tasks from WF_INS_TASK as TaskVO. The WHERE clause is built from up to four
		// optional parts: the access criterion when isAuthed, the raw filter, the tenant check and
		// the organisation check. sortFilter is appended raw after them. WHERE is emitted only
		// when one of the first four parts is present.
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query a tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
			sql.append("SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
			sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK ").toString());

			//首先，把where字段加上
			if(isAuthed || !CommonUtil.isNullOrEmpty(filter) || MAppProperties.getInstance().isTenantEnable() || MAppProperties.getInstance().isGroupEnable())
				sql.append(" WHERE ");

			//清晰识别安全字段
			if(isAuthed){
				// The criterion opens the WHERE clause, so its placeholders are the first
				// parameters and are bound from index 1.
				String securityStr = this.generateCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			// The filter gets a leading AND only when the criterion precedes it. Example: isAuthed
			// false, filter "STATUS=1", tenant on gives " WHERE  ( STATUS=1 )  AND  TENANT_ID =
			// '<tenant>' ".
			if (filter != null && filter.trim().length() != 0) {
				if(isAuthed){
					whereFilter.append(" AND ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}else{
					whereFilter.append(" ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				// AND is added only if something already precedes this condition; with no
				// criterion and no filter the tenant check starts the WHERE clause.
				if(isAuthed || whereFilter.length() > 0){
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				if(isAuthed || whereFilter.length() > 0){
					whereFilter.append(" AND ");
				}
				whereFilter.append(new StringBuilder(" ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			// sortFilter is appended with no separator, so it must supply its own leading space
			// and keyword, such as " ORDER BY RECEIVED_DATE".
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			// The form properties' database type decides a text rewrite; only "MySql", compared
			// ignoring case, leaves the SQL unchanged.
			String dbType = MFormContext.getFormProperties().getDbType();
			String sqlString = sql.toString();
			if(!"MySql".equalsIgnoreCase(dbType)){
				if(sqlString.indexOf("RECEIVED_DATE") != -1){
					// Every occurrence of RECEIVED_DATE is rewritten, including the one in the
					// select list and any in the filter or sort text, so the eleventh column comes
					// back as a to_char expression; the debug log below prints the text from
					// before this rewrite.
					sqlString = sqlString.replace("RECEIVED_DATE", "to_char(RECEIVED_DATE, 'yyyy-mm-dd hh24:mi:ss')");
				}

			}

			stmt = conn.prepareStatement(sqlString);
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				// Only the access criterion has placeholders, so nothing is bound when isAuthed is
				// false.
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = new ArrayList();
			TaskVO task = null;
			while (rset.next()) {
				task = new TaskVO();
				getTaskVOFromResultSet(rset, task);
				taskList.add(task);
			}
			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 根据过滤器获取当前用户的可以执行的任务
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTasks(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		// Joined variant of queryTasks: selects the 39 task columns with alias t, then one column
		// per business field from bo aliased B_<column>, and maps each row to an instance of the
		// model's business class. The WHERE clause always starts with the model's association
		// filter, so every later part begins with AND, whether or not isAuthed is set.
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			//添加业务字段
			List queryFields = queryModel.getQueryBizFields();
			// The business columns are appended in the list's order, and getListFromResult reads
			// them back in that same order starting at column 40.
			Iterator iter = queryFields.iterator();

			while (iter.hasNext()){
				QueryBizField field = (QueryBizField)iter.next();
				String colName = field.getColName();
				// Column names come from the model and are written into the SQL text as given.
				sql.append(new StringBuilder(",bo.").append(colName).toString());
				sql.append(new StringBuilder(" AS B_").append(colName).toString());

			}
			//首先将业务表关联加上
			sql.append(getFromStr(queryModel));

			sql.append(" WHERE ");

			//添加表关联
			sql.append(queryModel.getAssosiationFilter());

			//清晰识别安全字段
			if(isAuthed){

				// The criterion is parenthesised because it follows the association filter with
				// AND.
				sql.append(" AND (");
				String securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				if(isAuthed){
					whereFilter.append(" AND ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}else{
					whereFilter.append(" AND ( ");
					whereFilter.append(filter);
					whereFilter.append(" ) ");
				}
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				// Here the tenant and organisation checks are qualified with t, so they apply to
				// the task table even if the business table has columns of the same name.
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			// Conversion is done by getListFromResult, which instantiates the business class for
			// each row.
			List taskList = getListFromResult(queryModel, rset);

			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Builds " FROM  <schema>WF_INS_TASK t, <business table> bo": a comma join whose join
	 * condition the caller must add through the model's association filter, or every task pairs
	 * with every business row.
	 */
	protected String getFromStr(QueryBizTaskModel queryModel)
	{
		StringBuffer sql = new StringBuffer();
		sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_INS_TASK t, ").toString());
		sql.append(queryModel.getBizTableName());
		sql.append(" bo ");

		return sql.toString();
	}

	/**
	 * History counterpart that also opens the WHERE clause with "1=1 AND", so the caller must
	 * append a condition immediately after; queryTaskHistorys appends the association filter.
	 */
	protected String getFromHisStr(QueryBizTaskModel queryModel)
	{
		StringBuffer sql = new StringBuffer();
		sql.append(new StringBuilder(" FROM  ").append(getSchema()).append("WF_HIS_TASK t, ").toString());
		sql.append(queryModel.getBizTableName());
		sql.append(" bo WHERE 1=1 AND ");

		return sql.toString();
	}


	/**
	 * 根据过滤器获取当前用户的历史任务中的信息
	 * filter是一个标准的sql语句，用以查询，这里的语句作为and的第二个表达式插入
	 *
	 * @param filter 查询语句
	 * @return List
	 */
	public List queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,String sessionId,boolean isAuthed,Connection conn) throws MFFoundationException {
		// Same joined query as the business-model queryTasks but over WF_HIS_TASK. The WHERE
		// keyword comes from getFromHisStr, and the filter is always prefixed with AND.
		if(log.isDebugEnabled()){
			log.debug(new StringBuilder(",query history tasks of userId#").append(user.getUserId()).append(",filter#").append(filter).append(", sortFilter is:").append(sortFilter).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			//根据过滤条件,查询满足条件的任务
			//首先,获得查询字符串

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("t.ACTIVITY_INS_ID, t.ACTIVITY_TMPL_ID,t.ACTIVITY_DEF_ID,t.PROCESS_TMPL_ID,t.PROCESS_DEF_ID, t.PROCESS_INS_ID,t.BLOCK_INS_ID,t.OWNER, ");
			sql.append("t.PROCESS_NAME, t.BLOCK_NAME, t.RECEIVED_DATE,t.STARTED_DATE, t.LAST_MODIFIED_DATE,");
			sql.append("t.SUSPENDED_DATE,t.EXPIRED_DATE,t.CONTAINER_EXPIRED_DATE,t.STARTER, t.ACTIVITY_NAME,t.PRIORITY, t.DESCRIPTION, t.STATUS, t.TASK_IID,t.ASSIGN_TYPE,t.FROM_USER_ID,t.TARGET_USER_ID,t.IS_GOBACK ");
			sql.append(",t.EXATTRIBUTEA,t.EXATTRIBUTEB,t.EXATTRIBUTEC,t.EXATTRIBUTED,t.EXATTRIBUTEE,t.EXATTRIBUTEF,t.EXATTRIBUTEG,t.EXATTRIBUTEH,t.TASK_TYPE,t.USER_ID,t.DEP_ID,t.ROLE_ID,t.COMPLETE_TYPE ");

			//添加业务字段
			List queryFields = queryModel.getQueryBizFields();
			Iterator iter = queryFields.iterator();

			while (iter.hasNext()){
				QueryBizField field = (QueryBizField)iter.next();
				String colName = field.getColName();
				sql.append(new StringBuilder(",bo.").append(colName).toString());
				sql.append(new StringBuilder(" AS B_").append(colName).toString());

			}
			//首先将业务表关联加上
			sql.append(getFromHisStr(queryModel));
			//添加表关联
			sql.append(queryModel.getAssosiationFilter());

			//清晰识别安全字段
			if(isAuthed){
				// Because getFromHisStr already opened WHERE and the association filter follows
				// it, the criterion is joined with AND and parenthesised.
				sql.append(" AND (");
				String securityStr = this.generateTOCriteria(user.getUserId(), user.getTotalDepIds(),user.getRoleIds(),user.getPositions());
				sql.append(securityStr);
				sql.append(" ) ");
			}
			//用户过滤条件
			StringBuffer whereFilter = new StringBuffer();
			if (filter != null && filter.trim().length() != 0) {
				whereFilter.append(" AND ( ");
				whereFilter.append(filter);
				whereFilter.append(" ) ");
			}
			//易用识别租户字段
			if (MAppProperties.getInstance().isTenantEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.TENANT_ID = '").append(MAppContext.getTenantId()).append("' ").toString());
			}
			//易用识别机构字段
			if (MAppProperties.getInstance().isGroupEnable()) {
				whereFilter.append(" AND ");
				whereFilter.append(new StringBuilder(" t.ORG_ID = '").append(MAppContext.getOrgId()).append("' ").toString());
			}
			if (sortFilter != null && sortFilter.trim().length() != 0) {
				whereFilter.append(sortFilter);
			}
			if(whereFilter != null){
				sql.append(whereFilter.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			//查询
			if(isAuthed){
				i = this.setUserParameters(user, stmt, i);
			}
			rset = stmt.executeQuery();
			List taskList = getListFromResult(queryModel, rset);

			return taskList;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder("Unable to query his tasks offilter#").append(filter).toString(),e);
			throw new MFFoundationException(new StringBuilder("Unable to query his tasks offilter#").append(filter).toString());
		} finally {
			try{
				if(rset!=null)rset.close();
				if(stmt!=null)stmt.close();
			}catch (SQLException e1){
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Turns each row into an instance of the class named by queryModel.getBizCls(). That class
	 * needs a public no-argument constructor and must be a TaskVO subclass, since the task columns
	 * are filled through getTaskVOFromResultSet. The business fields are then read from the
	 * columns after the task columns and set through setters. Any failure, including an
	 * unsupported field type, becomes MFFoundationException naming the class.
	 */
	protected List getListFromResult(QueryBizTaskModel queryModel, ResultSet rset) throws MFFoundationException
	{
		//处理返回结果
		List taskList = new ArrayList();

		List queryFields = queryModel.getQueryBizFields();

		Object bizObj = null;
		Class bizCls = null;
		//新得到instance实例
		try{
			// The class is loaded once per call, not once per row.
			bizCls = Class.forName(queryModel.getBizCls());
			TaskVO task = null;
			while (rset.next()){
				task = new TaskVO();
				// A new business object is created for every row, so list entries never share
				// state.
				bizObj = bizCls.newInstance();
				// k is the last task column read, 39; each business field increments it before
				// reading. Example: fields [amount DOUBLE, name STRING] read column 40 with
				// getDouble and column 41 with getString.
				int k = getTaskVOFromResultSet(rset, (TaskVO)bizObj);
				Iterator iter = queryFields.iterator();
				while (iter.hasNext()){
					QueryBizField field = (QueryBizField)iter.next();
					String proName = field.getPropertyName();
					int typeValue = field.getColType();
					Object value = null;
					// 1:字符串 2:double 3:int 4:long 5:时间戳 6:布尔
					switch(typeValue){
						// Each branch reads the column with the matching JDBC getter and boxes
						// primitives, so the reflective setter call can unbox them for primitive
						// parameter types; numeric getters return 0 and getBoolean returns false
						// for SQL NULL.
						case QueryBizField.STRING_TYPE: k++; value = rset.getString(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case QueryBizField.DOUBLE_TYPE: k++; value = rset.getDouble(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case QueryBizField.INT_TYPE: k++; value = rset.getInt(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case QueryBizField.LONG_TYPE: k++; value = rset.getLong(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case QueryBizField.DATETIME_TYPE: k++; value = rset.getTimestamp(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;
						case QueryBizField.BOOLEAN_TYPE: k++; value = rset.getBoolean(k);
							setBizProperty(bizCls,bizObj,proName,value);
							break;

						// An unknown field type ends the whole conversion; it is thrown as
						// SQLException and then wrapped with the class name by the catch below.
						default: throw new SQLException("This type isn't supported!");
					}

				}
				taskList.add(bizObj);
			}
			return taskList;
		}catch(Exception e){
			e.printStackTrace();
			throw new MFFoundationException(new StringBuilder("Unable to read biz tasks of class#").append(queryModel.getBizCls()).toString());
		}
	}

	/**
	 * Sets one property of bizObj by calling its setter, found by name and by the type of the
	 * field proName on bizCls. Any reflection failure becomes MFFoundationException "Invalid
	 * property".
	 */
	private void setBizProperty(Class bizCls,Object bizObj, String proName, Object value) throws MFFoundationException
	{
		try{
			Field[] fields = bizCls.getFields();
			for (int i=0;i<fields.length;i++){
				Field field = fields[i];
			}
			Field boField = bizCls.getDeclaredField(proName);
			if(boField == null){
				boField = bizCls.getField(proName);
			}
			// The setter name is "set" plus proName with its first letter upper-cased: "amount"
			// becomes "setAmount". An empty proName fails here and is reported as an invalid
			// property.
			String firstLetter = proName.substring(0,1).toUpperCase();
			String setMethodName = new StringBuilder("set").append(firstLetter).append(proName.substring(1)).toString();
			// The setter must take exactly the field's declared type; a field of type double needs
			// setAmount(double), so a setAmount(Double) would not be found.
			Method setMethod = bizCls.getMethod(setMethodName,boField.getType());
			setMethod.invoke(bizObj,value);
		}catch(Exception e){
			e.printStackTrace();
			throw new MFFoundationException(new StringBuilder("Invalid property:").append(proName).toString());
		}
	}


    /**
     * 删除活动实例下除已完成状态以外的关联工作项
     * @param aiid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteUnCompletedTasks(String aiid,
                                      Connection conn) throws
            MFFoundationException {
        // Deletes the rows of activity instance aiid whose status is not TaskStatus._COMPLETED,
        // keeping also every row with ASSIGN_TYPE 4. The number of deleted rows is not checked, so
        // deleting nothing succeeds.
        if (log.isDebugEnabled()) {
            log.debug("delete other relevant tasks of activity instance #" +
                      aiid);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(this.getSchema()).append("WF_INS_TASK ");
            // The status is a bound parameter while the assign type is a literal 4 in the text.
            sql.append("  where status <> ?  AND ");
            sql.append(" ACTIVITY_INS_ID = ? ");
            sql.append(" AND ASSIGN_TYPE <> 4");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1, TaskStatus._COMPLETED);
            stmt.setString(2, aiid);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for aiid#" + aiid, e);
            throw new MFFoundationException(
                    "Unable to release task for aiid#" +
                    aiid);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * delete the task record with the given id
     * @param taskId
     * @param user
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void deleteTask(String taskId, MFUser user,
                           Connection conn) throws TaskNotExist,
            MFFoundationException {
        // Deletes the row with the given TASK_IID without checking the row count, so an unknown id
        // returns normally.
        if (log.isDebugEnabled()) {
            log.debug("release task #" + taskId);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(this.getSchema()).append("WF_INS_TASK ");
            sql.append("  where TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * set the given status on completed tasks;
     * if  the parameters of isKeepReleWIs is true ,use the aiid to locate the   tasks;
     * else use the work item id
     * @param aiid
     * @param taskId
     * @param status
     * @param completeDate
     * @param isKeepReleWIs
     * @param duration
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void completeTask(String aiid, String taskId, int status,
                             Timestamp completeDate, boolean isKeepReleWIs,double duration,
                             Connection conn) throws TaskNotExist,
            MFFoundationException {
        // Marks tasks as completed with CompleteType.COMPLETED_TYPE, the given completion date,
        // work duration and status. When isKeepReleWIs is true it updates every row of activity
        // instance aiid except those with ASSIGN_TYPE 4; otherwise it updates only the row taskId.
        // Matching no row is not reported.
        if (log.isDebugEnabled()) {
            log.debug("complete task #aiid" + aiid);
        }
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            // The status is an int appended to the text, so each distinct status gives a
            // differently worded statement; the other values are bound.
            sql.append("LAST_MODIFIED_DATE = ?,COMPLETE_TYPE=?,WORK_DURATION=?, STATUS = " + status);
            if (isKeepReleWIs) {
                sql.append(" WHERE ACTIVITY_INS_ID = ? ");
                sql.append(" AND ASSIGN_TYPE <> 4");
            } else {
                sql.append(" WHERE TASK_IID = ? ");
            }
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, completeDate);
            stmt.setInt(2, CompleteType.COMPLETED_TYPE);
            stmt.setDouble(3, duration);
            // Parameter 4 is the key of whichever WHERE clause was chosen above, aiid or taskId.
            if (isKeepReleWIs) {
                stmt.setString(4, aiid);
            } else {
                stmt.setString(4, taskId);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * set the activity task's status to ready
     * @param aiid
     * @param taskId
     * @param releaseDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void releaseTask(String aiid, String taskId,
                            Timestamp releaseDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        // Returns a checked-out task to the pool: STATUS 2 becomes 1, OWNER is cleared and
        // LAST_MODIFIED_DATE is set to releaseDate. The STATUS = 2 guard means a task not in that
        // state is left unchanged.
        if (log.isDebugEnabled()) {
            log.debug("release task #" + taskId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("LAST_MODIFIED_DATE = ?,OWNER=?,STATUS = 1 WHERE TASK_IID = ? AND STATUS = 2");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, releaseDate);
            stmt.setString(2, null);
            stmt.setString(3, taskId);
            int releaseNum = stmt.executeUpdate();
            // No row updated, because the id is unknown or the task is not in STATUS 2, is
            // reported as TaskNotExist.
            if (releaseNum <= 0) {
                throw new TaskNotExist(
                        "Unable to release the task, the checked out item is not exist");
            }

        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to release task for #" +
                    taskId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 将当前活动实例所对应的已签出待办全部释放
     * @param aiid
     * @param user
     * @param releaseDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void releaseTasksOfActIns(String aiid, MFUser user,
                            Timestamp releaseDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        // Releases every row of activity instance aiid that is in STATUS 2: STATUS becomes 1,
        // OWNER is cleared and LAST_MODIFIED_DATE is set. Matching no row is not an error.
        if (log.isDebugEnabled()) {
            log.debug("release tasks of actins #" + aiid);
        }
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql1 = new StringBuffer();
            sql1.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql1.append(" LAST_MODIFIED_DATE = ?,OWNER=?,STATUS=1");
            sql1.append(" WHERE STATUS  = 2");
            sql1.append(" AND ACTIVITY_INS_ID = ? ");
            stmt1 = conn.prepareStatement(sql1.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql1.toString());
            }
            stmt1.setTimestamp(1, releaseDate);
            stmt1.setString(2,  null);
            stmt1.setString(3, aiid);
            stmt1.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the tasks of actins for #" + aiid, e);
            throw new MFFoundationException(
                    "Unable to release the tasks of actins for #" +
                    aiid);
        } finally {
            try {
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * set the activity task's status to checked out ,and the checked out user id should be setted.
     * @param taskId
     * @param aiid
     * @param user
     * @param checkOutDate
     * @param isLockedOthers:if true, check out all ready tasks of the activity instance instead of the single task.
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void checkOutTask(String taskId, String aiid, MFUser user,
                             Timestamp checkOutDate, boolean isLockedOthers,
                             Connection conn) throws TaskNotExist,
            MFFoundationException {
        // Claims work: rows go from STATUS 1 to 2, with OWNER set to the user and
        // LAST_MODIFIED_DATE set to checkOutDate.
        if (log.isDebugEnabled()) {
            log.debug("checkout task #" + taskId + ",user id is:" +
                      user.getUserId());
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            // Whole-activity branch: every STATUS 1 row of aiid with ASSIGN_TYPE other than 4 and
            // 5 is claimed for the user and also gets STARTED_DATE. It does not look at taskId and
            // reports nothing when no row matched.
            if (isLockedOthers) {

                StringBuffer sql1 = new StringBuffer();
                sql1.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
                sql1.append(" LAST_MODIFIED_DATE = ?,STARTED_DATE=?,OWNER=?,STATUS=2 WHERE ACTIVITY_INS_ID = ? ");
                sql1.append(" AND STATUS = 1");
                sql1.append(" AND ( ASSIGN_TYPE <> 4 AND ASSIGN_TYPE <> 5 ) ");
                stmt1 = conn.prepareStatement(sql1.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql1.toString());
                }
                stmt1.setTimestamp(1, checkOutDate);
                stmt1.setTimestamp(2, checkOutDate);
                stmt1.setString(3, user.getUserId());
                stmt1.setString(4, aiid);
                stmt1.executeUpdate();
            } else {
                // Single-task branch: the task must be in STATUS 1 and its USER_ID must be the
                // user. A group row without USER_ID can never match, since "USER_ID = ?" is not
                // true for NULL. This branch leaves STARTED_DATE unchanged.
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
                sql.append("LAST_MODIFIED_DATE = ?,OWNER=?, STATUS = 2 WHERE TASK_IID = ? AND STATUS = 1");
                sql.append("  AND USER_ID = ? ");
                stmt = conn.prepareStatement(sql.toString());
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug(sql.toString());
                }
                stmt.setTimestamp(1, checkOutDate);
                stmt.setString(2, user.getUserId());
                stmt.setString(3, taskId);
                stmt.setString(4, user.getUserId());
                int checkedoutNum = stmt.executeUpdate();
                log.debug("the check out work item number is:" + checkedoutNum);
                // The STATUS = 1 guard makes a second check-out of the same task match no row,
                // which is reported as TaskNotExist, as are an unknown id and a task addressed to
                // another user.
                if (checkedoutNum <= 0) {
                    throw new TaskNotExist(
                            "Unable to checkout the task #" + taskId +
                            ", the ready item is not exist or user no permission");
                }
            }
        } catch (SQLException e) {
            log.fatal("Unable to check out the task for #" + taskId, e);
            throw new MFFoundationException(
                    "Unable to check out task for #" +
                    taskId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 查询历史信息
     * @param user
     * @param filter
     * @param sortFilter
     * @param sessionId
     * @param isAuthed
     * @param conn
     * @return the list of history tasks
     * @throws MFFoundationException
     */
    public List queryTaskHistorys(MFUser user, String filter, String sortFilter,
                          String sessionId, boolean isAuthed, 
                          Connection conn) throws
            MFFoundationException {
        // Reads WF_HIS_TASK with the same WHERE construction as the first queryTasks: optional
        // criterion, filter, tenant and organisation, each prefixed with AND only when something
        // precedes it, and sortFilter appended raw. Unlike queryTasks it does not rewrite
        // RECEIVED_DATE for any database type.
        if (log.isDebugEnabled()) {
            log.debug(
                    ",query a task historys of userId#" + user.getUserId() +
                    ",filter#" + filter +
                    ", sortFilter is:" + sortFilter);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT ");
            sql.append(
                    "ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER, ");
            sql.append(
                    "PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,STARTED_DATE, LAST_MODIFIED_DATE,");
            sql.append(
                    "SUSPENDED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,STARTER, ACTIVITY_NAME,PRIORITY, DESCRIPTION, STATUS, TASK_IID,ASSIGN_TYPE,FROM_USER_ID,TARGET_USER_ID,IS_GOBACK ");
            sql.append(
                    ",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,TASK_TYPE,USER_ID,DEP_ID,ROLE_ID,COMPLETE_TYPE ");
            sql.append(" FROM  ").append(this.getSchema()).append("WF_HIS_TASK ");

            // WHERE is emitted only when at least one condition will follow; a sortFilter alone
            // gives no WHERE.
            if (isAuthed ||
                !CommonUtil.isNullOrEmpty(filter) ||
                MAppProperties.getInstance().isTenantEnable() ||
                MAppProperties.getInstance().isGroupEnable()) {
                sql.append(" WHERE ");
            }

            if (isAuthed) {
                String securityStr = this.generateCriteria(user.getUserId(),
                        user.getTotalDepIds(),
                        user.getRoleIds(),
                        user.getPositions());
                sql.append(securityStr);
            }

            StringBuffer whereFilter = new StringBuffer();
            if (filter != null && filter.trim().length() != 0){
                if(isAuthed) {
                    whereFilter.append(" AND ( ");
                    whereFilter.append(filter);
                    whereFilter.append(" ) ");
                }else{
                    whereFilter.append(" ( ");
                    whereFilter.append(filter);
                    whereFilter.append(" ) ");
                }
            }
            // The tenant value is written inline as a quoted literal; only the criterion's
            // parameters are bound afterwards.
            if (MAppProperties.getInstance().isTenantEnable()) {
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" TENANT_ID = '").append(MAppContext.
                        getTenantId()).append("' ");
            }
            if (MAppProperties.getInstance().isGroupEnable()) {
                if (isAuthed || whereFilter.length() > 0) {
                    whereFilter.append(" AND ");
                }
                whereFilter.append(" ORG_ID = '").append(MAppContext.
                        getOrgId()).append("' ");
            }
            if (sortFilter != null && sortFilter.trim().length() != 0) {
                whereFilter.append(sortFilter);
            }
            if (whereFilter != null) {
                sql.append(whereFilter.toString());

            }
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            int i = 0;

            if (isAuthed) {
                i = this.setUserParameters(user, stmt, i);
            }

            rset = stmt.executeQuery();
            List taskList = new ArrayList();
            TaskVO task = null;
            // map each history row to a task
            while (rset.next()) {
                task = new TaskVO();
                this.getTaskVOFromResultSet(rset, task);

                taskList.add(task);
            }
            return taskList;
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal(
                    "Unable to query task historys of" + "filter#" + filter, e);
            throw new MFFoundationException(
                    "Unable to query task historys of" + "filter#" + filter);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * 将动态分派任务分派并锁定
     * @param taskId
     * @param userId
     * @param targetId
     * @param checkOutDate
     * @param conn
     * @throws TaskNotExist
     * @throws MFFoundationException
     */
    public void transferDynamicTask(String taskId, String userId,String targetId,
                             Timestamp checkOutDate, Connection conn) throws
            TaskNotExist,
            MFFoundationException {
        // Assigns a task directly to targetId: OWNER becomes targetId, FROM_USER_ID becomes userId
        // and STATUS becomes 2. There is no check of the current status or of the row count, so an
        // unknown task id returns normally.
        if (log.isDebugEnabled()) {
            log.debug("transfer a  task #" + taskId + ", from user id is:" +
                      userId+" to user#"+targetId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("LAST_MODIFIED_DATE = ?,OWNER=?, FROM_USER_ID=?, STATUS = 2 WHERE TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setTimestamp(1, checkOutDate);
            stmt.setString(2, targetId);
            stmt.setString(3, userId);
            stmt.setString(4, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal(
                    "Unable to transfer a  task #" + taskId +
                    ", from user id is:" +
                    userId+" to user#"+targetId, e);
            throw new MFFoundationException(
                    "Unable to transfer a  task #" + taskId +
                    ", from user id is:" +
                    userId+" to user#"+targetId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * transfer all the tasks and administrator entries of one user to another
     * @param fromUserId
     * @param toUserId
     * @param conn
     * @throws MFFoundationException
     */
    public void transferAllTasks(String fromUserId, String toUserId,
                                      Connection conn) throws
            MFFoundationException {
        // Moves a user's references to another user in six updates run in this order: USER_ID and
        // OWNER in WF_INS_TASK, USER_ID in WF_INS_ADMINISTRATOR, USER_ID and OWNER in WF_HIS_TASK,
        // and USER_ID in WF_HIS_ADMINISTRATOR. If a later update fails, the earlier ones have
        // already run on the caller's connection, and only the caller's transaction decides
        // whether they are undone.
        if (log.isDebugEnabled()) {
            log.debug("transfer all the tasks from one user#" + fromUserId +
                      " to another#" +
                      toUserId);
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            // Each statement is closed before the variable is reused, so at most one is open at a
            // time and the finally block only has the last one to close.
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_TASK SET ");
            sql.append("OWNER = ? WHERE OWNER = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            // The administrator table is updated by USER_ID only; it has no OWNER update here.
            sql.append("UPDATE ").append(this.getSchema()).append("WF_INS_ADMINISTRATOR SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            // History tables get the same changes, so finished tasks also show the new user.
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_TASK SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_TASK SET ");
            sql.append("OWNER = ? WHERE OWNER = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
            sql = new StringBuffer();
            sql.append("UPDATE ").append(this.getSchema()).append("WF_HIS_ADMINISTRATOR SET ");
            sql.append("USER_ID = ? WHERE USER_ID = ? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, toUserId);
            stmt.setString(2, fromUserId);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            log.fatal(
                    "Unable to transfer all the tasks from one user#" + fromUserId +
                    " to another#" +
                    toUserId, e);
            throw new MFFoundationException(
                    "Unable to transfer all the tasks from one user#" + fromUserId +
                    " to another#" +
                    toUserId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }



    
    /**
     * delete uncompleted tasks of a process instance
     * @param piid
     * @param conn
     * @throws MFFoundationException
     */
    public void deleteUnCompletedTasksOfProcIns(String piid,Connection conn)throws MFFoundationException{
        // No row count is checked, so a process instance with nothing to delete returns normally.
        if (log.isDebugEnabled()) log.debug("delete  delete uncompleted tasks of process instance #" + piid);

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM " + getSchema() + "WF_INS_TASK ");
            sql.append("  where status <> ?  AND ");
            sql.append(" PROCESS_INS_ID = ? "); 
            sql.append(" AND ASSIGN_TYPE <> 4"); 

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
           
            // Tasks with status 3 and tasks with ASSIGN_TYPE 4 are kept; all other tasks of the
            // process instance are deleted.
            stmt.setInt(1, TaskStatus._COMPLETED);
            stmt.setString(2,piid);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to  delete uncompleted tasks for piid#" + piid, e);
            throw new MFFoundationException("Unable to delete uncompleted tasks for piid#" + piid);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
 
    /**
     * transfer the task
     * @param taskId
     * @param transferDate
     * @param targetUserId
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public boolean transferTask(String taskId, Timestamp transferDate,
            String targetUserId,Connection conn) throws MFFoundationException,TargetUserExistException{
        // Hands task taskId to targetUserId by closing it: the task becomes TaskStatus._COMPLETED
        // with CompleteType.TRANSFERED_TYPE, TARGET_USER_ID set to the trimmed target and OWNER
        // cleared. It returns false without changing anything when the target already owns exactly
        // one open row in the same activity instance.
        if (log.isDebugEnabled()) log.debug("transfer task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	StringBuffer sql = new StringBuffer();
        	// Counts rows of the same activity instance that are not completed and are owned by
        	// the target, finding the activity through a subquery on taskId.
        	sql.append("SELECT COUNT(*) FROM " +getSchema()+ "WF_INS_TASK WHERE STATUS<>? " +
        			"AND OWNER = ? " );

        	sql.append("AND ACTIVITY_INS_ID = " );
        	sql.append(" ( SELECT ACTIVITY_INS_ID FROM  "+ getSchema() + "WF_INS_TASK WHERE TASK_IID = ? )" );

        	stmt = conn.prepareStatement(sql.toString());
        	if (sqlLog.isDebugEnabled())
        		sqlLog.debug(sql.toString());
        	
        	stmt.setInt(1, TaskStatus._COMPLETED);
        	stmt.setString(2,targetUserId);
        	stmt.setString(3,taskId);
        	
        	rs = stmt.executeQuery();
            // COUNT always yields one row, so reading it without checking next() works; an unknown
            // taskId makes the subquery null and the count 0.
            rs.next();
            int num = rs.getInt(1);
            int num2 = 0;
            // Exactly one such row blocks the transfer; any other count lets it go ahead.
            if(num == 1)
            	return false;
           
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, TARGET_USER_ID=?, STATUS=?, COMPLETE_TYPE=?, OWNER=? WHERE  TASK_IID = ?");
            // The count query's result set and statement are closed before the update statement is
            // prepared into the same variable.
            rs.close();
            stmt.close();
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, transferDate);
            // The target id is stored trimmed, while the count query above compared it untrimmed.
            stmt.setString(2, targetUserId.trim());
            stmt.setInt(3, TaskStatus._COMPLETED);
            stmt.setInt(4, CompleteType.TRANSFERED_TYPE);
            stmt.setString(5, null);
            stmt.setString(6, taskId);

            num2 = stmt.executeUpdate();
            // No row updated means the task id is unknown, reported as MFFoundationException
            // rather than TaskNotExist.
            if(num2 <= 0)
            	throw new MFFoundationException("Unable to transfer the task, the item is not exist");
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * transfer the task from one user to another
     * @param taskId
     * @param transferDate
     * @param fromUserId
     * @param targetUserId
     * @param conn
     * @return
     * @throws MFFoundationException
     * @throws TargetUserExistException
     */
    public boolean transferTask2(String taskId, Timestamp transferDate,String fromUserId,
            String targetUserId,Connection conn) throws MFFoundationException,TargetUserExistException{
        // Reassigns task taskId to the trimmed targetUserId and records fromUserId as
        // FROM_USER_ID, without changing status or completion type. It always returns true, even
        // when no row matched.
        if (log.isDebugEnabled()) log.debug("transfer task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, OWNER=?, FROM_USER_ID=? WHERE  TASK_IID = ?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, transferDate);
            stmt.setString(2, targetUserId.trim());
            stmt.setString(3, fromUserId);
            stmt.setString(4, taskId);

            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * cancel the transfered task
     * @param aiid
     * @param taskId
     * @param userId
     * @param curDate
     * @param conn
     * @return
     * @throws MFFoundationException
     */
    public boolean cancelTransferedDynamicTask(String aiid, String taskId,
            String userId,Timestamp curDate,Connection conn) 
    throws MFFoundationException,InvalidStatusException{
        // Takes back a transfer: if the activity instance still has an open row handed on by
        // userId, it deletes row taskId. It then resets every row of the activity with
        // FROM_USER_ID equal to userId to TaskStatus._CLAIMED, owned by userId, with FROM_USER_ID
        // cleared. If no such open row exists it throws InvalidStatusException and changes
        // nothing.
        if (log.isDebugEnabled()) log.debug("cancel transfered task #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT COUNT(TASK_IID) FROM " + getSchema() +"WF_INS_TASK ");
            sql.append("WHERE ACTIVITY_INS_ID= ? AND ");
            sql.append("FROM_USER_ID=? AND STATUS<>?");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, aiid);
            stmt.setString(2, userId);            
            stmt.setInt(3, TaskStatus._COMPLETED);

            rs = stmt.executeQuery();
            int number = 0;
            while (rs.next()) {
               number = rs.getInt(1);
            }
            
            // A count of 0 means every row userId handed on is already completed, so there is
            // nothing left to take back.
            if(number == 0)
            	throw new InvalidStatusException("the task completed already");
            
            //delete the transfered task
            sql = new StringBuffer();
            // The delete runs before the update, so if taskId itself carried FROM_USER_ID equal to
            // userId, it is already gone when the update runs.
            sql.append("DELETE FROM " + getSchema() +"WF_INS_TASK WHERE TASK_IID = ?");
            rs.close();
            stmt.close();

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, taskId);            

            stmt.executeUpdate();

            //update the original task
           
            sql = new StringBuffer();
            // Clearing FROM_USER_ID in the same update means a second cancel finds nothing and
            // throws InvalidStatusException.
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql
                    .append(" LAST_MODIFIED_DATE = ?, FROM_USER_ID=?,STATUS = ?,OWNER=? WHERE ACTIVITY_INS_ID = ? AND FROM_USER_ID=? ");
            stmt.close();

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, curDate);            
            stmt.setString(2, null);
            stmt.setInt(3, TaskStatus._CLAIMED);
            stmt.setString(4, userId);
            stmt.setString(5, aiid);
            stmt.setString(6, userId);

            stmt.executeUpdate();

            return true;
        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + taskId, e);
            throw new MFFoundationException("Unable to release task for #" + taskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * cancel the transfered task or  the substituted task
     * @param fromTaskId
     * @param toTaskId
     * @param owner
     * @param status
     * @param curDate
     * @param conn
     * @return
     * @throws MFFoundationException
     * @throws InvalidStatusException
     */
    public boolean cancelToTask(String fromTaskId,String toTaskId,String owner,int status,
            Timestamp curDate,Connection conn) throws MFFoundationException,
            InvalidStatusException{
        // Reverses a transfer or substitution between two known rows: it deletes toTaskId, then
        // restores fromTaskId with the given owner and status, clears TARGET_USER_ID and resets
        // COMPLETE_TYPE to 0. Neither statement's row count is checked, so it always returns true.
        if (log.isDebugEnabled()) log.debug("cancel transfered or substituted task #" + fromTaskId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            
            sql = new StringBuffer();
            // The receiving row is removed first, so at no point do both the restored and the
            // receiving row exist after this method.
            sql.append("DELETE FROM " + getSchema() +"WF_INS_TASK WHERE TASK_IID= ? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setString(1, toTaskId);            

            stmt.executeUpdate();

            //update the original task
           
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            sql.append(" LAST_MODIFIED_DATE = ?, OWNER=?, TARGET_USER_ID=?,STATUS = ?,COMPLETE_TYPE=? WHERE TASK_IID = ?");
            stmt.close();

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, curDate);
            stmt.setString(2, owner);
            stmt.setString(3, null);
            stmt.setInt(4, status);
            // COMPLETE_TYPE 0 puts the restored row back into the not-completed state the insert
            // methods use.
            stmt.setInt(5, 0);
            stmt.setString(6, fromTaskId);
            stmt.executeUpdate();

            return true;
        } catch (SQLException e) {
            log.fatal("Unable to cancel transfered  or substitutedtask #" + fromTaskId, e);
            throw new MFFoundationException("Unable to cancel transfered  or substituted task #" + fromTaskId);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * check the user is a performer for a activity or not
     * @param aiid
     * @param userId
     * @return
     * @throws MFFoundationException
     */
    public boolean isAvailablePerformer(String aiid,String userId,Connection conn) throws MFFoundationException{
        // Returns true only when exactly one row of activity instance aiid has USER_ID equal to
        // userId; no row, or two rows for the same user, both give false.
        if (log.isDebugEnabled()) log.debug("check the user is a performer for a activity or not for #" + aiid+" userId:"+userId);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT COUNT(*) FROM " + getSchema() + "WF_INS_TASK WHERE USER_ID = ? AND ACTIVITY_INS_ID = ? ";
            
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
           
            stmt.setString(1, userId);  
            stmt.setString(2, aiid);
            rs = stmt.executeQuery();
            rs.next();

            int num = rs.getInt(1);
            // COUNT(*) always returns one row, so rs.next() above is not checked; any count other
            // than 1 leads to false.
            if (num != 1)
                return false;

        } catch (SQLException e) {
            log.fatal("Unable to release the task for #" + aiid, e);
            throw new MFFoundationException("Unable to release task for #"+ aiid);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    
    /**
     * get a task vo from result set
     * @param rs
     * @param taskVO
     * @throws SQLException
     */
    public int getTaskVOFromResultSet(ResultSet rs, TaskVO taskVO) throws SQLException{
        // Fills taskVO from the current row by column position, so it only works with the
        // 39-column select order used throughout this class. It returns the index of the last
        // column read, 39, which getListFromResult uses to find the business columns after it.
        try {

            int i = 0;

            taskVO.setAiid(rs.getString(++i));
            taskVO.setAtid(rs.getString(++i));
            taskVO.setAdid(rs.getString(++i));
            taskVO.setPtid(rs.getString(++i));
            taskVO.setPdid(rs.getString(++i));
            taskVO.setPiid(rs.getString(++i));
            taskVO.setBiid(rs.getString(++i));
            taskVO.setOwner(rs.getString(++i));
            
            taskVO.setProcessName(rs.getString(++i));
            taskVO.setBlockName(rs.getString(++i));
            taskVO.setReceivedDate(rs.getTimestamp(++i));
            taskVO.setStartedDate(rs.getTimestamp(++i));
            taskVO.setLastModifiedDate(rs.getTimestamp(++i));
            taskVO.setSuspendedDate(rs.getTimestamp(++i));
            taskVO.setExpiredDate(rs.getTimestamp(++i));
            taskVO.setContainerExpiredDate(rs.getTimestamp(++i));
            taskVO.setStarterId(rs.getString(++i));
            taskVO.setActivityName(rs.getString(++i));

            taskVO.setPriority(rs.getInt(++i));
            taskVO.setDesc(rs.getString(++i));
            taskVO.setStatus(rs.getInt(++i));
            taskVO.setTaskId(rs.getString(++i));
            // The stored numbers are converted back with valueToType lookups for assign type here
            // and task type below.
            taskVO.setAssignType(AssignType.valueToType(rs.getInt(++i)));
            taskVO.setFromUserId(rs.getString(++i));
            taskVO.setTargetUserId(rs.getString(++i));
            // IS_GOBACK is stored as 1 or 0 and read with getBoolean, which turns 0 into false and
            // other numbers into true.
            taskVO.setGoBackFlag(rs.getBoolean(++i));
            
            // A new ExAttributesVO is always attached, even when all eight columns are null.
            ExAttributesVO exAttributes = new ExAttributesVO();
            exAttributes.setExAttributeA(rs.getString(++i));
            exAttributes.setExAttributeB(rs.getString(++i));
            exAttributes.setExAttributeC(rs.getString(++i));
            exAttributes.setExAttributeD(rs.getString(++i));
            exAttributes.setExAttributeE(rs.getString(++i));
            exAttributes.setExAttributeF(rs.getString(++i));
            exAttributes.setExAttributeG(rs.getString(++i));
            exAttributes.setExAttributeH(rs.getString(++i));
            
            taskVO.setExAttributes(exAttributes);
            
            int type = rs.getInt(++i);
            taskVO.setTaskType(TaskType.valueToType(type));
            taskVO.setUserId(rs.getString(++i));
            taskVO.setDepId(rs.getString(++i));
            taskVO.setRoleId(rs.getString(++i));

            int completeType = rs.getInt(++i);
            // COMPLETE_TYPE 0, as written for open tasks, is skipped, so the TaskVO keeps whatever
            // default it has for an uncompleted task.
            if (completeType > 0)
                taskVO.setCompleteType(CompleteType.valueToType(completeType));
            
            // 8 id and owner columns, 10 names and dates, 8 status and transfer columns, 8
            // extended attributes and 5 type and assignee columns add up to 39.
            return i;

        } catch (SQLException e) {
            log.fatal("Unable to get a task vo for #"
                            + taskVO.getTaskId(), e);
            // The rethrown SQLException carries only the message; the original cause is kept only
            // in the log.
            throw new SQLException("Unable to get a task vo for #"
                    + taskVO.getTaskId());
        } 
    }
    
    /**
     * get actitity template id fo a work item
     * @param taskId
     * @return
     * @throws MFFoundationException
     */
    public String getATIDByWIID(String taskId,Connection conn) throws MFFoundationException{
        // Returns the ACTIVITY_TMPL_ID of the activity that owns task taskId, through the same
        // scalar subquery as getActivityTmplId, or null when nothing matches. The stack trace is
        // printed only when debug logging is on.
        if (log.isDebugEnabled()) log.debug("get activity template id for work item #" + taskId);

        PreparedStatement stmt = null;
        ResultSet rset = null;

        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ACTIVITY_TMPL_ID FROM  " + getSchema() + "WF_INS_ACTIVITY WHERE ");
            sql.append(" ACTIVITY_INS_ID = (SELECT ACTIVITY_INS_ID ");
            sql.append(" FROM " + getSchema() +  "WF_INS_TASK WHERE TASK_IID = ?) ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());
             
            stmt.setString(1, taskId);           
            rset = stmt.executeQuery();
            String atid = null;
            while (rset.next()) {
                atid = rset.getString(1);
            }
            
            return atid;
        } catch (SQLException e) {
            if (log.isDebugEnabled()) e.printStackTrace();
            log.fatal("Unable to get activity template id for work item#"
                    + taskId, e);
            throw new MFFoundationException(
                    "Unable to get activity template id for work item#"
                            + taskId);
        } finally {
            try {
                if (rset != null)
                    rset.close();

                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * updeate task extend attributes
     * @param taskId
     * @param exAttribute
     * @param value
     * @throws MFFoundationException
     */
    public void updateTaskExAttribute(String taskId,String exAttribute,String value,Connection conn) throws MFFoundationException{
        if (log.isDebugEnabled()) log.debug("update task extend attributes#" + taskId);
        // the column name is put into the SQL text, so it must be a plain identifier
        if (exAttribute == null || !exAttribute.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new MFFoundationException("Unable to update task extend attributes for #" + taskId);
        PreparedStatement stmt = null;

        try {
        	StringBuffer sql = new StringBuffer();
            sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET ");
            // The validated column name becomes part of the statement; "EXATTRIBUTEA" gives
            // "UPDATE <schema>WF_INS_TASK SET EXATTRIBUTEA= ?  WHERE TASK_IID = ? ". Any
            // identifier passes the check, not only the eight extended-attribute columns.
            sql.append(exAttribute);
            sql.append("= ? ");
            sql.append(" WHERE TASK_IID = ? ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            // Only the new value and the task id are bound; a missing task updates nothing and is
            // not reported.
            stmt.setString(1, value);
            stmt.setString(2, taskId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.fatal("Unable to update task extend attributes for #" + taskId, e);
            throw new MFFoundationException("Unable to update task extend attributes for #" + taskId);
        }finally {
            
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            	e.printStackTrace();
            }
         
        }
    }
    
    /**
     * get the total size of the entities from result set
     * @param rsSize
     * @throws SQLException
     */
    public int getEntityTotalSize(ResultSet rsSize)throws SQLException{
    	 // Reads the first column of the first row; the result of next() is not checked, so the
    	 // set must have a row, which a COUNT query always supplies.
    	 rsSize.next();
         int maxNumber = rsSize.getInt(1);
         return maxNumber;
    }
    
    /**
     * generate the creteria for checking the ACL
     * @param userId
     * @param depIds
     * @param roleIds
     * @param positions
     * @return
     * @throws MFFoundationException
     */
    public String generateCriteria(String userId,List depIds,List roleIds,List positions)
    throws MFFoundationException{
        // Delegates to CommonUtil.generateCriteria. The returned SQL contains placeholders that
        // setUserParameters must bind for the same user, and both must be called with the
        // criterion placed before any other placeholder.
        if (log.isDebugEnabled()) log.debug("generate criteria for check ACE ");
        String sql =  CommonUtil.generateCriteria(userId,depIds,roleIds,positions);
        return sql.toString();
    }
    
    /**
     * @param userId
     * @param depIds
     * @param roleIds
     * @param positions
     * @return
     * @throws MFFoundationException
     */
    public String generateTOCriteria(String userId,List depIds,List roleIds,List positions)
    throws MFFoundationException{
        // Builds the criterion with the same CommonUtil call as generateCriteria; the joined
        // queries call this one, so it is the place to change the criterion for those queries
        // alone.
        if (log.isDebugEnabled()) log.debug("generate task object criteria for check ACE ");
        String sql =  CommonUtil.generateCriteria(userId,depIds,roleIds,positions);
        return sql.toString();
    }
    
    /**
     * set the user parameter
     * @param user
     * @param stmt
     * @param i
     * @throws SQLException
     */
    protected int setUserParameters(MFUser user,PreparedStatement stmt,int i)throws SQLException{
    	// Binds the user's access parameters starting after index i and returns the last index
    	// used, so a caller can bind its own parameters after it.
    	i = CommonUtil.setUserParameters(user,stmt,i);
    	return i;
    }
    
    /**
     * update go back task date of activity
     * @param aiid
     * @param receivedDate
     * @param expectedDate
     * @param conn
     * @throws MFFoundationException
     */
    public void updateGoBackTaskDateOfActIns(String aiid, Timestamp receivedDate,Timestamp expectedDate,Connection conn) throws MFFoundationException{
        // Updates RECEIVED_DATE and EXPIRED_DATE on the tasks of activity instance aiid that are
        // both in STATUS 1 and marked as go-back, leaving every other row unchanged.
        if (log.isDebugEnabled())
            log.debug("update go bak date timestamp of#" + aiid);

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE " + getSchema() + "WF_INS_TASK SET RECEIVED_DATE=?, EXPIRED_DATE = ? ");
            // Both conditions are literals, so only the two dates and the activity id are bound.
            sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS=1 AND IS_GOBACK=1 ");
            stmt = conn.prepareStatement(sql.toString());

            if (sqlLog.isDebugEnabled())
                sqlLog.debug(sql.toString());

            stmt.setTimestamp(1, receivedDate);
            stmt.setTimestamp(2, expectedDate);
            stmt.setString(3, aiid);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to update go bak date timestamp of#" + aiid, e);
            // Unlike most methods here, this one passes the SQLException as the cause of the
            // MFFoundationException it throws.
            throw new MFFoundationException("Unable to update go bak date timestamp of#" + aiid,e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

}
