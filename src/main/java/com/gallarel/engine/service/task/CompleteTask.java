/*
 * Completes one workflow task and routes its process onward. complete() marks the task row done,
 * loads the process variables and the process instance row, and seeds built-in ProcessInfo and
 * ActivityInfo values into the variable container before calling transitAct. transitAct reads the
 * finished activity template's split or join restriction and closes the current activity instance
 * through finishActivityIns and completeActivityIns. It then builds successor instances with
 * createNewActivityInses and createNewActivityIns, which insert WF_INS_ACTIVITY rows and, for
 * manually started activities, WF_INS_TASK rows. Every statement runs on the one connection opened
 * in complete(), which is committed once after routing or rolled back when an exception escapes.
 */
package com.gallarel.engine.service.task;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskNotExist;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.extention.DBHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionReference;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;

/**
 * Keeps no per-instance state: the only fields are static loggers, a static template store and
 * route-type constants, so routing depends only on method arguments and database contents.
 */
public class CompleteTask {

	/**
	 * Lifecycle and routing messages go to the MatrixLogic log, while the text of every SQL
	 * statement is written to the separate MatrixSQL log at debug level, so SQL tracing can be
	 * switched on by itself.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/**
	 * 完成task
	 */
	public void complete() {
		// The task, process instance, activity instance and activity template identifiers are
		// fixed literals; tdid is passed as transitionDID, which an XOR split compares with each
		// outgoing Transition.getId() to pick the route.
		String taskId = "96a59c0c-0dc3-44b3-a882-94314a68b8b5";
		String piid = "916abe58-7f13-44d7-9ee1-f68e83bee1c6";
		String aiid = "3000ef31-0404-44ad-aa1a-91eb5f891652";
		String atid = "4c49f8e3-b964-4ca3-a813-4bd8d222a66e";
		String tdid = "1488346648469";
		String followingAdid = "";
		
		// The completing user and the single potential owner share one user id; members becomes
		// the owner set for successor tasks because performersList is passed as null below.
		MFUser user = new BasicMFUser();
		((BasicMFUser)user).setUserId("40288ce1596743aa0159689b29ca0072");
		
		PotentialOwners members = new PotentialOwners();
		members.addUser("40288ce1596743aa0159689b29ca0072");
		Connection conn = null;
		Connection orgConn = null;
		try {
			// This timestamp becomes the task's LAST_MODIFIED_DATE; instances and tasks created
			// later take their own fresh timestamps.
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			// Every read and write below uses conn; orgConn is only handed on through transitAct
			// to the creation methods.
			conn = DBHelper.getConnection();
			// 用于获取组织用户信息
			orgConn = DBHelper.getOrgConnection();
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			// The template of the activity being completed, looked up by template id; its
			// transition restriction picks the routing branch and its task creation type decides
			// whether the instance may close.
			Activity activity = templateQueryStore.getActivityTempl(atid, conn);
			// Status 3 is the value finishActivityIns later writes for the activity instance and
			// the value isParallelJoined treats as finished; the work duration is recorded as 0.0.
			completeTask(aiid, user.getUserId(), taskId, 
					3, curTime, 0.0, conn);
			// Variables are loaded after the task update and before routing, so multi-instance
			// splitting, description expressions and ex-attribute mappings use the values stored
			// for this process.
			ProcessDataVO processData = getProcessInsData(piid, conn);
			ProcessInstanceVO processIns = getProcessIns(piid, false, conn);
			ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			// The instance is read through the shared ActivityInstanceStore and cast to
			// ActivityInstanceVO, the concrete type the routing code needs for parallel ids, block
			// fields and ex-attributes.
			ActivityInstance activityIns = activityStore.getActivityInsById(aiid, false, conn);
			// Seeds fixed ProcessInfo and ActivityInfo entries into the same container that
			// transitAct passes on, so successor descriptions and ex-attributes are evaluated
			// against it.
			initWFData(processData, processIns, (ActivityInstanceVO) activityIns);
			// With performersList null, createTasks keeps members as the owners for every manually
			// started successor created directly from this call.
			transitAct(activity , (ActivityInstanceVO) activityIns, processData, 
					user, processIns, tdid, followingAdid, null, members, conn, orgConn);
			// One commit covers the task update and the new instances and tasks. transitAct
			// rethrows routing failures, so they reach the rollback below instead of this commit.
			conn.commit();
		} catch (Exception e) {
			// A rollback failure is swallowed so that the original exception is still printed
			// afterwards.
			try{
				conn.rollback();
			}catch(Exception e1){
				
			}
			e.printStackTrace();
		} finally {
			// Closing is best effort: any exception thrown while closing is ignored.
			try {
				conn.close();
				orgConn.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 完成任务
	 * @param userId 当前用户ID
	 * @param taskId 任务ID
	 * @param status 完成状态
	 * @param completeDate 完成时间
	 * @param duration 工时
	 * @param conn
	 * @throws TaskNotExist
	 * @throws MFFoundationException
	 */
	public void completeTask(String aiid, String userId, String taskId, 
			int status, Timestamp completeDate,
			double duration, Connection conn) throws TaskNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("complete task #taskId").append(taskId)
					.toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// getSchema() yields either an empty string or the schema name with a trailing dot, so
			// the table name can follow directly.
			sql.append(new StringBuilder("UPDATE ").append(getSchema())
					.append("WF_INS_TASK SET ").toString());
			// The new status is written into the SQL text as an int; the remaining values are
			// bound in order: 1 modified date, 2 complete type, 3 owner, 4 duration, 5 task id.
			sql.append(new StringBuilder("LAST_MODIFIED_DATE = ?," +
					"COMPLETE_TYPE=?,OWNER=?,WORK_DURATION=?, STATUS = ")
					.append(status)
					.toString());

			 // Only the row with this TASK_IID changes; an id with no row updates zero rows and no
			 // exception is thrown.
			 sql.append(" WHERE TASK_IID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setTimestamp(1, completeDate);
			// COMPLETE_TYPE 1 matches what createTasksOfActivity writes for a task created
			// directly in status 3.
			stmt.setInt(2, 1);
			// OWNER is overwritten with the completing user, whatever owner the task had when it
			// was created.
			stmt.setString(3, userId);
			stmt.setDouble(4, duration);
			stmt.setString(5, taskId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// The SQL cause goes to the log only; the MFFoundationException thrown carries just
			// the message text.
			log.fatal(new StringBuilder(
					"Unable to release the task for #").append(taskId)
					.toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to release task for #")
							.append(taskId).toString());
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
	 * 获取历史运行过程的数据
	 * @param piid
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public ProcessDataVO getProcessInsData(String piid, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log
					.debug(new StringBuilder(
							"get a process instance variable #").append(piid)
							.toString());
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT VARIABLE_NAME, VARIABLE_TYPE,STRING_VALUE, ");
			sql
					.append(" NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE ");
			sql.append(new StringBuilder(" FROM  ").append(getSchema())
					.append("WF_INS_VARIABLE WHERE PROCESS_INS_ID = ? ")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rs = stmt.executeQuery();
			// A fresh container is filled from every WF_INS_VARIABLE row of the process; a process
			// with no rows yields an empty container holding only its piid.
			ProcessDataVO processData = new ProcessDataVO();
			DataElement ele = null;
			Object o = null;
			processData.setPiid(piid);
			while (rs.next()) {
				String memberName = rs.getString(1);
				int typeValue = rs.getInt(2);
				// VARIABLE_TYPE chooses the value column: 1 STRING_VALUE, 2 FLOAT_VALUE, 3 and 4
				// NUMBER_VALUE read as int or long, 5 DATE_VALUE, 6 NUMBER_VALUE compared with 1.
				// Example: a type 6 row whose NUMBER_VALUE is 0 becomes Boolean.FALSE.
				switch (typeValue) {
				case 1: // string
					o = rs.getString("STRING_VALUE");
					break;
				case 2: // double
					o = new Double(rs.getDouble("FLOAT_VALUE"));
					break;
				case 3: // int
					o = new Integer(rs.getInt("NUMBER_VALUE"));
					break;
				case 4: // long
					o = new Long(rs.getLong("NUMBER_VALUE"));
					break;
				case 5: // date
					o = rs.getTimestamp("DATE_VALUE");
					break;
				
				case 6: // boolean
					int boolVal = rs.getInt("NUMBER_VALUE");
					o = new Boolean(boolVal == 1);
					break;
				default:
					// This is not a SQLException, so it bypasses the catch below and reaches the
					// caller unchanged; the finally block still closes the result set and
					// statement, and one unknown type aborts the whole load.
					throw new MFFoundationException("doesn't support this type yet.");
				}
				// Each element keeps its type code next to the value, which getExValue later uses
				// to choose the matching typed getter.
				ele = new DataElement(typeValue, o);
				processData.getMemberElement().put(memberName, ele);
			}
			// Closing here and nulling both references keeps the finally block from closing them a
			// second time on the success path.
			if (rs != null) {
				rs.close();
			}
			rs = null;
			if (stmt != null) {
				stmt.close();
			}
			stmt = null;
			return processData;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(
					new StringBuilder(
							"Unable to get process instance variable #")
							.append(piid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to get process instance variable #")
							.append(piid).toString(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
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
	 * 获取历史运行实例
	 * @param piid
	 * @param isForUpdate
	 * @param conn
	 * @return
	 * @throws ProcessInsNotExist
	 * @throws MFFoundationException
	 */
	private ProcessInstanceVO getProcessIns(String piid, boolean isForUpdate,
			Connection conn) throws ProcessInsNotExist, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("get a process instance#").append(
					piid).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append("SELECT PROCESS_TMPL_ID,PROCESS_DEF_ID, PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql
					.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");

			sql
					.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,COMPLETED_DATE,");

			sql
					.append("LAST_MODIFIED_DATE,PENDING_STATUS,PROCESS_INS_ID,PRIORITY,");

			sql.append("EXPIRED_DATE,WORK_DURATION,EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH ");
			sql.append(new StringBuilder("FROM ").append(getSchema()).append(
					"WF_INS_PROCESS WHERE PROCESS_INS_ID = ?")
					.toString());
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			rset = stmt.executeQuery();
			// Each matching row replaces processIns, so the last row read wins; when no row
			// matches the method returns null instead of throwing.
			ProcessInstanceVO processIns = null;
			while (rset.next()) {
				processIns = new ProcessInstanceVO();
				getProcessInsVOFromResultSet(rset, processIns);
			}
			// The requested piid is set again after mapping, replacing the PROCESS_INS_ID value
			// taken from the row.
			if (processIns != null) {
				processIns.setPiid(piid);
			}
			return processIns;
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to get a process instance for #")
					.append(piid).toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to get a process instance for #")
							.append(piid).toString(), e);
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
	 * 获取历史运行实例并注册数据
	 * @param rset
	 * @param processIns
	 * @throws SQLException
	 */
	public void getProcessInsVOFromResultSet(ResultSet rset,
			ProcessInstanceVO processIns) throws SQLException {
		try {
			{
				// Columns are read by position with a pre-incremented counter, so the setter order
				// must match the SELECT list in getProcessIns exactly: PROCESS_TMPL_ID is column
				// 1, WORK_DURATION column 23, and the eight ex-attributes columns 24 to 31.
				int i = 0;
				processIns.setPtid(rset.getString(++i));
				processIns.setPdid(rset.getString(++i));
				processIns.setPkgtid(rset.getString(++i));
				processIns.setProcessName(rset.getString(++i));
				processIns.setDesc(rset.getString(++i));
				processIns.setCreator(rset.getString(++i));
				processIns.setStarter(rset.getString(++i));
				processIns.setStatus(rset.getInt(++i));
				processIns.setParentPtid(rset.getString(++i));
				processIns.setParentPiid(rset.getString(++i));
				processIns.setParentPName(rset.getString(++i));
				processIns.setStartedDate(rset.getTimestamp(++i));
				processIns.setCreatedDate(rset.getTimestamp(++i));
				processIns.setTopPiid(rset.getString(++i));
				processIns.setTopPtid(rset.getString(++i));
				processIns.setTopPName(rset.getString(++i));
				processIns.setCompletedDate(rset.getTimestamp(++i));
				processIns.setLastModifiedDate(rset.getTimestamp(++i));
				processIns.setPendingStatus(rset.getInt(++i));
				processIns.setPiid(rset.getString(++i));
				processIns.setPriority(rset.getInt(++i));
				processIns.setExpiredDate(rset.getTimestamp(++i));
				processIns.setWorkDuration(rset.getLong(++i));
				// The eight extended attribute strings are gathered into a new ExAttributesVO,
				// keeping column nulls as nulls.
				ExAttributesVO exAttrs = new ExAttributesVO();
				{
					String exA = rset.getString(++i);
					String exB = rset.getString(++i);
					String exC = rset.getString(++i);
					String exD = rset.getString(++i);
					String exE = rset.getString(++i);
					String exF = rset.getString(++i);
					String exG = rset.getString(++i);
					String exH = rset.getString(++i);
					exAttrs.setExAttributeA(exA);
					exAttrs.setExAttributeB(exB);
					exAttrs.setExAttributeC(exC);
					exAttrs.setExAttributeD(exD);
					exAttrs.setExAttributeE(exE);
					exAttrs.setExAttributeF(exF);
					exAttrs.setExAttributeG(exG);
					exAttrs.setExAttributeH(exH);
				}
				processIns.setExAttributes(exAttrs);
			}

		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to get a process vo for #").append(
					processIns.getPiid()).toString(), e);
			throw new SQLException(new StringBuilder(
					"Unable to get a process v for #").append(
					processIns.getPiid()).toString());
		}
	}
	
	/**
	 * 完成已经结束的运行实例 更新状态
	 * @param aiid
	 * @param userId
	 * @param completeDate
	 * @param completeStatus
	 * @param workingTime
	 * @param isDeletedWIs
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void completeActivityIns(String aiid, String userId,
			Timestamp completeDate, int completeStatus, double workingTime,
			boolean isDeletedWIs, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("complete activity instance#").append(
					aiid).toString());
		}
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(
							new StringBuilder("UPDATE ")
									.append(getSchema())
									.append(
											"WF_INS_ACTIVITY SET EXECUTOR=?, COMPLETED_DATE = ?, STATUS = ?, LAST_MODIFIED_DATE = ?, WORK_DURATION = ? ")
									.toString());
			// Binding the same completeStatus to the STATUS <> ? guard makes the update do nothing
			// for an instance already in that status, so completing twice keeps the first EXECUTOR
			// and COMPLETED_DATE.
			sql.append(" WHERE ACTIVITY_INS_ID = ? AND STATUS <> ?");
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, userId);
			stmt.setTimestamp(2, completeDate);
			stmt.setInt(3, completeStatus);
			// LAST_MODIFIED_DATE receives the same timestamp as COMPLETED_DATE.
			stmt.setTimestamp(4, completeDate);
			stmt.setDouble(5, workingTime);
			stmt.setString(6, aiid);
			stmt.setInt(7, completeStatus);
			stmt.executeUpdate();

			// delete all work item which status is not completed
			StringBuffer sql2 = new StringBuffer();
			sql2.append(new StringBuilder("DELETE FROM ").append(
					getSchema()).append("WF_INS_TASK ").toString());
			// Task rows in STATUS 3 and rows with ASSIGN_TYPE 4 are kept; every other task of the
			// instance is deleted, so tasks still open for other owners disappear once the
			// activity completes.
			sql2.append("  where STATUS <> 3  AND ");

			sql2.append(" ACTIVITY_INS_ID = ? ");
			sql2.append(" AND ASSIGN_TYPE <> 4");
			stmt1 = conn.prepareStatement(sql2.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql2.toString());
			}
			stmt1.setString(1, aiid);
			stmt1.executeUpdate();

		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to complete activity instance for #").append(aiid)
					.toString(), e);
			// Both statements share this handler; the thrown exception holds only the message, and
			// the cause is logged.
			throw new MFFoundationException(new StringBuilder(
					"Unable to complete activity instance for #").append(aiid)
					.toString());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (stmt1 != null) {
					stmt1.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 创建活动
	 * @param activityIns
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public ActivityInstanceVO createActivityIns(
			ActivityInstanceVO activityIns, Connection conn)
			throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("create new activity #").append(
					activityIns.getActivityName()).append(", status is: ")
					.append(activityIns.getStatus()).toString());
		}
		PreparedStatement stmt = null;
		try {
			// The new instance id is drawn from the SQ_WF_INS_ACTIVITY sequence on the same
			// connection and stored on activityIns only after the insert succeeds.
			String newAIID = IDGeneratorHelper.getNextSeqNo(
					"SQ_WF_INS_ACTIVITY", conn);
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema())
					.append("WF_INS_ACTIVITY(").toString());
			sql
					.append("ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql
					.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");
			sql
					.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");
			sql
					.append("ACTIVATED_DATE,STATUS,PENDING_STATUS,SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,");
			sql
					.append("IS_PARALLEL_ITEM,PARALLEL_ID,IS_END_ACTIVITY,START_MODE, FINISH_MODE, ");
			sql
					.append("ACTIVITY_INS_ID,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,FROM_TRANSITION_DID,FROM_ACT_INS_ID,WORK_DURATION,IS_PARALLEL_JOINED,IS_GOBACK,");
			sql
					.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,ERROR_REASON)");
			// Forty-four placeholders, one per listed column; the setter sequence below must
			// follow the column list exactly, with ACTIVITY_INS_ID at position 28 and ERROR_REASON
			// last at 44.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
					"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			int i = 0;
			stmt.setString(++i, activityIns.getAtid());
			stmt.setString(++i, activityIns.getAdid());
			stmt.setString(++i, activityIns.getActivityName());
			stmt.setString(++i, activityIns.getDesc());
			stmt.setString(++i, activityIns.getPiid());
			stmt.setString(++i, activityIns.getPtid());
			stmt.setString(++i, activityIns.getPdid());
			stmt.setString(++i, activityIns.getProcessName());
			stmt.setString(++i, activityIns.getBiid());
			stmt.setString(++i, activityIns.getBtid());
			stmt.setString(++i, activityIns.getBlockName());
			stmt.setInt(++i, activityIns.getInsideType());
			stmt.setInt(++i, activityIns.getActivityType().getValue());
			stmt.setInt(++i, activityIns.getPriority());
			stmt.setString(++i, activityIns.getStarterId());
			stmt.setString(++i, activityIns.getExecutorId());
			// RECEIVED_DATE takes the instance's started date and ACTIVATED_DATE its activated
			// date.
			stmt.setTimestamp(++i, activityIns.getStartedDate());
			stmt.setTimestamp(++i, activityIns.getActivedDate());
			stmt.setInt(++i, activityIns.getStatus().getValue());
			stmt.setInt(++i, activityIns.getPendingStatus());
			stmt.setString(++i, activityIns.getSubflowIID());
			stmt.setString(++i, activityIns.getSubflowTID());
			// Booleans are stored as 1 or 0; IS_PARALLEL_ITEM here is what isParallelJoined later
			// filters on.
			stmt.setInt(++i, activityIns.isParallelItem() ? 1 : 0);
			stmt.setString(++i, activityIns.getParallelID());
			stmt.setInt(++i, activityIns.IsEndActivity());
			stmt.setInt(++i, activityIns.getStartMode().getValue());
			stmt.setInt(++i, activityIns.getFinishMode().getValue());
			stmt.setString(++i, newAIID);
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
			stmt.setString(++i, activityIns.getFromTransitionDid());
			stmt.setString(++i, activityIns.getFromActInsId());
			// WORK_DURATION always starts at 0; IS_PARALLEL_JOINED starts as 1 for a join item and
			// 0 otherwise, and setParallelItemToJoined may later raise it to 1.
			stmt.setInt(++i, 0);
			stmt.setInt(++i, activityIns.isJoinItem() ? 1 : 0);
			stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
			{
				// getExAttributes() must be non-null here; each null attribute is stored as an
				// empty string, whereas createTasksOfActivity stores task attributes as given or
				// as SQL NULL.
				ExAttributes exAttributes = activityIns.getExAttributes();
				stmt.setString(++i,
						exAttributes.getExAttributeA() == null ? "" : exAttributes.getExAttributeA());
				stmt.setString(++i,
						exAttributes.getExAttributeB() == null ? "" : exAttributes.getExAttributeB());
				stmt.setString(++i,
						exAttributes.getExAttributeC() == null ? "" : exAttributes.getExAttributeC());
				stmt.setString(++i,
						exAttributes.getExAttributeD() == null ? "" : exAttributes.getExAttributeD());
				stmt.setString(++i,
						exAttributes.getExAttributeE() == null ? "" : exAttributes.getExAttributeE());
				stmt.setString(++i,
						exAttributes.getExAttributeF() == null ? "" : exAttributes.getExAttributeF());
				stmt.setString(++i,
						exAttributes.getExAttributeG() == null ? "" : exAttributes.getExAttributeG());
				stmt.setString(++i,
						exAttributes.getExAttributeH() == null ? "" : exAttributes.getExAttributeH());
			}
			stmt.setString(++i, activityIns.getErrorReason());
			stmt.executeUpdate();
			// The id is set on the passed object, which is also returned, so callers can keep
			// using either reference.
			activityIns.setAiid(newAIID);
			return activityIns;
		} catch (SQLException e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create activity for #")
					.append(activityIns.getActivityName()).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to create  activity for #").append(
					activityIns.getActivityName()).toString());
		} catch (Exception ee) {
			if (log.isDebugEnabled()) {
				ee.printStackTrace();
			}
			log.fatal(new StringBuilder("Unable to create activity for #")
					.append(activityIns.getActivityName()).toString(), ee);
			throw new MFFoundationException(new StringBuilder(
					"Unable to create  activity for #").append(
					activityIns.getActivityName()).toString());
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
	/**
	 * [保存]任务
	 * @param activityIns
	 * @param curTime
	 * @param fromUserId
	 * @param owner
	 * @param type
	 * @param status
	 * @param userIds
	 * @param conn
	 * @throws MFFoundationException
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns, Timestamp curTime,
			String fromUserId, String owner, AssignType type, int status,
			Set userIds, Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("create tasks of a activity #").append(
					activityIns.getActivityName()).toString());
		}
		// One task id per user is drawn from SQ_WF_INS_TASK before the insert is prepared; because
		// userIds is a Set, each user appears once and gets exactly one id.
		Map idMap = new HashMap();
		try {
			if (userIds != null) {
				Iterator iter = userIds.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();
					String newTaskId = IDGeneratorHelper.getNextSeqNo(
							"SQ_WF_INS_TASK", conn);
					idMap.put(userId, newTaskId);
				}
			}
		} catch (Exception ee) {
			log.fatal(new StringBuilder("Unable to create tasks of activity for #")
							.append(activityIns.getActivityName()).toString(), ee);
			throw new MFFoundationException(new StringBuilder(
					"Unable to create  tasks of activity for #").append(
					activityIns.getActivityName()).toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("INSERT INTO  ").append(getSchema())
					.append("WF_INS_TASK(").toString());
			sql
					.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER,TASK_TYPE,USER_ID, ");
			sql
					.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE, LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,EXATTRIBUTEA,EXATTRIBUTEB,");
			sql.append("EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH) ");
			sql
					.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// One INSERT per user reuses the prepared statement, taking the id drawn earlier from
			// idMap; the loop dereferences userIds, so callers pass a non-empty set, as
			// createTasks does.
			Iterator userIte = userIds.iterator();
			while (userIte.hasNext()) {
				String userId = (String) userIte.next();
				String newTaskId = (String) idMap.get(userId);
				int i = 0;
				stmt.setString(++i, activityIns.getAiid());
				stmt.setString(++i, activityIns.getAtid());
				stmt.setString(++i, activityIns.getAdid());
				stmt.setString(++i, activityIns.getPtid());
				stmt.setString(++i, activityIns.getPdid());
				stmt.setString(++i, activityIns.getPiid());
				stmt.setString(++i, activityIns.getBiid());
				stmt.setString(++i, owner);
				// TASK_TYPE is always 1 and USER_ID is the user the row is for, while OWNER is the
				// shared owner argument.
				stmt.setInt(++i, 1);
				stmt.setString(++i, userId);
				stmt.setString(++i, activityIns.getProcessName());
				stmt.setString(++i, activityIns.getBlockName());
				stmt.setTimestamp(++i, curTime);
				stmt.setTimestamp(++i, activityIns.getExpiredDate());
				stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());
				// A task created in status 3 gets curTime as LAST_MODIFIED_DATE and COMPLETE_TYPE
				// 1; any other status leaves the date null and COMPLETE_TYPE 0. Example:
				// createTasks passes status 1, so its rows get a null date and COMPLETE_TYPE 0.
				if (status == 3) {
					stmt.setTimestamp(++i, curTime);
				} else {
					stmt.setTimestamp(++i, null);
				}
				stmt.setString(++i, activityIns.getStarterId());
				stmt.setString(++i, activityIns.getActivityName());
				stmt.setInt(++i, activityIns.getPriority());
				stmt.setString(++i, activityIns.getDesc());
				stmt.setInt(++i, status);
				stmt.setString(++i, newTaskId);
				stmt.setInt(++i, type.getValue());
				stmt.setString(++i, fromUserId);
				// TARGET_USER_ID is always null when a task is created.
				stmt.setString(++i, null);
				stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
				if (status == 3) {
					stmt.setInt(++i, 1);
				} else {
					stmt.setInt(++i, 0);
				}
				{
					ExAttributes exAttrs = activityIns.getExAttributes();
					// Without ex-attributes all eight columns are bound as VARCHAR nulls, which
					// keeps the positional count at 35.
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
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
						stmt.setNull(++i, Types.VARCHAR);
					}
				}

				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal(new StringBuilder(
					"Unable to create tasks of activity for #").append(
					activityIns.getActivityName()).toString(), e);
			throw new MFFoundationException(new StringBuilder(
					"Unable to create  tasks of activity for #").append(
					activityIns.getActivityName()).toString());
		} catch (Exception ee) {
			log.fatal(new StringBuilder("Unable to create tasks of activity for #")
							.append(activityIns.getActivityName()).toString(), ee);
			throw new MFFoundationException(new StringBuilder(
					"Unable to create  tasks of activity for #").append(
					activityIns.getActivityName()).toString());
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
	 * 分配任务（内部）
	 * @param activity
	 * @param activityIns
	 * @param processData
	 * @param user
	 * @param processIns
	 * @param transitionDID
	 * @param followingAdid
	 * @param performersList
	 * @param members
	 * @param conn
	 * @param orgConn
	 */
	public void transitAct(Activity activity, ActivityInstanceVO activityIns,
			ProcessDataVO processData, MFUser user, ProcessInstance processIns, 
			String transitionDID, String followingAdid, 
			HashMap performersList, PotentialOwners members, Connection conn, Connection orgConn) {
		// Only three cases route: an AND split, an XOR split, and an AND join on the finished
		// activity's template. Any other combination, including no restriction at all, finishes
		// nothing and creates nothing.
		try {
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			Split split = null;
			Join join = null;
			TransitionRestriction restriction = activity.getTransitionRestriction();
			if (restriction != null) {
				split = restriction.getSplit();
				join = restriction.getJoin();
			}
			// AND split: every referenced transition is resolved first, the current instance is
			// finished, and then successors are created for each transition with the current aiid
			// as parallel id, so the later AND join can find all sibling branches.
			if (split != null && split.getType().getValue() == SplitType.AND_TYPE) {
				List references = split.getTransitionReferences();
				// An AND split without references does nothing, not even finishing the current
				// instance.
				if (references.size() > 0) {
					if (log.isDebugEnabled()) {
						log.debug(" current transition type is real Split");
					}
					List availableTransitions = new ArrayList();
					Iterator iter = references.iterator();
					while (iter.hasNext()) {
						TransitionReference reference = (TransitionReference) iter
								.next();
						String transitiontid = reference.getTID();
						Transition transition = templateQueryStore
								.getTransitionTmplById(transitiontid,
										conn);
						availableTransitions.add(transition);
					}
					// 完成原来的活动
					finishActivityIns(activity, activityIns, processData,
							(ProcessInstanceVO) processIns, transitionDID, user, conn, orgConn);
					if (availableTransitions.size() > 0) {
						Iterator iter1 = availableTransitions.iterator();
						while (iter1.hasNext()) {
							Transition transition = (Transition) iter1.next();
							String toTID = transition.getToTID();
							Activity newActivity = templateQueryStore.getActivityTempl(toTID, conn);
							// 创建新的活动
							createNewActivityInses(ROUTE_SPLIT, newActivity,
									activityIns, processData, null, members,
									performersList, user.getUserId(), transition, null,
									false, activityIns.getAiid(),
									user, conn, orgConn);
						}
					} else {
						log.error(new StringBuilder("current activity tid:")
								.append(activityIns.getAtid()).append(", iid :")
								.append(activityIns.getAiid()).append(",name :")
								.append(activityIns.getActivityName()).append(
										" ,instance no avaible out transitions!")
								.toString());
					}
				}

			} else if (split != null && split.getType().getValue() == SplitType.XOR_TYPE) {
				// 原来的转换路径
				List transitions = templateQueryStore
						.getTransitionTmplByFrom(activity.getPTID(),
								activity.getId(), conn);
				// XOR split: all outgoing transitions of this template are fetched and the first
				// whose id equals transitionDID is chosen; when there are no outgoing transitions
				// nothing is finished or created.
				if (transitions.size() > 0) {
					if (log.isDebugEnabled()) {
						log.debug(" current transition type is Split");
					}
					Transition availableTransition = null;
					Iterator iter = transitions.iterator();
					while (iter.hasNext()) {
						Transition transition = (Transition) iter.next();
						// 选择其中一条路由
						if (transitionDID != null && transitionDID.equals(transition.getId())) {
							availableTransition = transition;
							break;
						}
					}
					// The current instance is finished before any successor exists, whether or not
					// a transition matched.
					finishActivityIns(activity, activityIns, processData,
							(ProcessInstanceVO) processIns, transitionDID, user, conn, orgConn);
					// A matching transition yields ROUTE_DEFAULT successors that inherit the
					// current parallel id. Example: a transitionDID equal to the second
					// transition's id creates instances only for that transition's target
					// activity.
					if (availableTransition != null) {
						String toTID = availableTransition.getToTID();
						Activity newActivity = templateQueryStore.getActivityTempl(toTID, conn);
						createNewActivityInses(ROUTE_DEFAULT,
								newActivity, activityIns, processData, null,
								members, performersList, user.getUserId(), availableTransition,
								null, false, null, user, conn, orgConn);
					} else {
						// With no match, followingAdid names the target directly, looked up by
						// process template id and activity definition id; the transition passed on
						// is null, so the new instance gets no go-back flag and no from-transition
						// id.
						if (followingAdid != null) {
							Activity newActivity = templateQueryStore
									.getActivityTempl(activityIns.getPtid(),
											followingAdid, conn);
							createNewActivityInses(ROUTE_DEFAULT,
									newActivity, activityIns, processData, null,
									members, performersList, user.getUserId(), availableTransition,
									null, false, null, user, conn, orgConn);
						}
					}
				}
			} else if (join != null && join.getType().getValue() == JoinType.AND_TYPE) {
				// AND join: after the loop, transition and toTID hold the last outgoing transition
				// in the list and its target.
				List transitions = templateQueryStore
						.getTransitionTmplByFrom(activity.getPTID(),
								activity.getId(), conn);
				Transition transition = null;
				String toTID = null;
				Iterator iter3 = transitions.iterator();
				while (iter3.hasNext()) {
					transition = (Transition) iter3.next();
					toTID = transition.getToTID();
				}
				// 完成活动
				finishActivityIns(activity, activityIns, processData,
						(ProcessInstanceVO) processIns, transitionDID, user, conn, orgConn);
				log.debug("current transition is join And Type");
				// The join fires only when isParallelJoined finds no outstanding sibling under
				// this parallel id; otherwise this branch just finishes and waits for the
				// remaining branches.
				if (isParallelJoined(activityIns.getPiid(),
						activityIns.getParallelID(), conn)) {
					// Sets IS_PARALLEL_JOINED on the instance whose id equals this branch's
					// parallel id, which for AND split branches is the instance that split.
					setParallelItemToJoined(activityIns.getPiid(),
							activityIns.getParallelID(), conn);
					Activity newActivity = templateQueryStore.getActivityTempl(toTID,
							conn);
					// Instances created by the join are routed at once by recursion with no
					// transition id, performers, owners or organization connection, so a join
					// target that itself splits or joins keeps routing within the same
					// transaction.
					List createdActInses = createNewActivityInses(ROUTE_JOIN,
							newActivity, activityIns, processData, null,
							members, performersList, user.getUserId(), transition,
							null, false, null, user, conn, orgConn);
					Iterator iter = createdActInses.iterator();
					while (iter.hasNext()) {
						ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
								.next();
						transitAct(newActivity, createdActIns, processData,
								user, (ProcessInstanceVO) processIns, null, null, null, null, conn, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Checked exceptions are wrapped in RuntimeException, which is why transitAct declares
			// no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Template store shared by all instances; createNewActivityIns fetches it again whenever it is
	 * null.
	 */
	static TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
	/**
	 * Route types passed to createNewActivityIns decide the parallel id of a new instance when
	 * none is given: SPLIT uses the previous instance's aiid, DEFAULT copies the previous parallel
	 * id, and JOIN leaves the field unset.
	 */
	private static final int ROUTE_JOIN = 1;
	private static final int ROUTE_DEFAULT = 3;
	private static final int ROUTE_SPLIT = 2;
	/**
	 * BLOCK and SUBFLOW skip copying block and subflow fields from the previous instance; SUBFLOW
	 * also skips the process fields.
	 */
	private static final int BLOCK = 4;
	private static final int SUBFLOW = 5;
/**
 * 将并行分支标记为已合并
 * @param piid
 * @param splitActInsId
 * @param conn
 * @throws MFFoundationException
 */
	public void setParallelItemToJoined(String piid, String splitActInsId,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log
					.debug(new StringBuilder(
							"set a split item to joined piid#").append(piid)
							.append(",splitActInsId is:").append(splitActInsId)
							.toString());
		}
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(new StringBuilder("UPDATE  ").append(getSchema())
							.append(
									"WF_INS_ACTIVITY SET IS_PARALLEL_JOINED = 1 WHERE ")
							.toString());
			// Only the row whose ACTIVITY_INS_ID equals splitActInsId is updated; piid appears
			// only in log messages.
			sql.append("ACTIVITY_INS_ID = ? ");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, splitActInsId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log
					.fatal(
							new StringBuilder(
									"Unable to set a split item to joined piid#")
									.append(piid).append(",splitActInsId is:")
									.append(splitActInsId).toString(), e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to set a split item to joined piid#")
							.append(piid).append(",splitActInsId is:").append(
									splitActInsId).toString(), e);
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
	
	/**
	 * Returns the configured schema followed by a dot, or an empty string when it is null or
	 * blank, so callers prefix table names with it. Example: schema WF gives WF.WF_INS_TASK.
	 */
	protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();
        if (schema == null || schema.trim().length() <= 0) {
            return "";
        }
        return schema + ".";
    }
	
	/**
	 * 完成活动
	 * @param activity
	 * @param activityIns
	 * @param processData
	 * @param processIns
	 * @param transitionDID
	 * @param user
	 * @param conn
	 * @throws Exception
	 * @throws MFFoundationException
	 */
	private void finishActivityIns(Activity activity,
			ActivityInstanceVO activityIns, ProcessDataVO processData,
			ProcessInstanceVO processIns, String transitionDID, MFUser user, 
			Connection conn, Connection orgConn) throws Exception,
			MFFoundationException {
		if (log.isDebugEnabled()) {
			log
					.debug(new StringBuilder(
							" finish activity instance been called, aiid is: ")
							.append(activityIns.getAiid()).toString());
		}
		ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		if (activityStore == null) {
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		}
		TaskStore workItemStore = TaskDAO.getTaskStore();
		boolean isAllCompleted = true;
		// The creation type is read from the finished activity's template, not from any
		// successor's.
		int assignType = activity.getTaskCreationType().getValue();
		// Task creation type 3 completes the activity only once isActivityInsCompleted reports all
		// its tasks done. Type 4 never delays here, because isAllCompleted stays true for it, and
		// any other type completes at once. A set keepTasksFlag blocks completion in every case.
		if (assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
			// 判断任务是否都完成了
			isAllCompleted = workItemStore.isActivityInsCompleted(
					activityIns.getAiid(), conn);
		}
		// Example: a type 3 activity with one of its two tasks still open stays uncompleted here,
		// yet transitAct still goes on to create successors after this call returns.
		if (!activity.getKeepTasksFlag() && (isAllCompleted ||
				(assignType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE && assignType != TaskCreationType.PUSH_ALL_PARALLEL_TYPE))) {
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			// The activity is completed with status 3 and a working duration of 0, by the current
			// user at the current time.
			double workingDuration = 0;
			completeActivityIns(activityIns.getAiid(),
					user.getUserId(), curTime,
					3,
					workingDuration, true, conn);
		}
	}
	
	/**
	 * 将运行实例中的数据进行注册
	 * @param container
	 * @param processIns
	 * @param activityIns
	 * @throws MFFoundationException
	 */
	private void initWFData(DataStruct container, ProcessInstanceVO processIns,
			ActivityInstanceVO activityIns) throws MFFoundationException {
		// Values go under fixed ProcessInfo and ActivityInfo keys; the two activity dates use
		// setInitialDate and the rest setInitialString.
		container.setInitialString("ProcessInfo.ProcessName", processIns
				.getProcessName());
		container.setInitialString("ProcessInfo.Creator",
				processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter",
				processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
		container.setInitialString("ActivityInfo.ActivityName", activityIns
				.getActivityName());
		container.setInitialString("ActivityInfo.Starter", activityIns
				.getStarterId());
		container.setInitialString("ActivityInfo.ATID", activityIns.getAtid());
		container.setInitialString("ActivityInfo.AIID", activityIns.getAiid());
		container.setInitialDate("ActivityInfo.StartTime", activityIns
				.getStartedDate());
		container.setInitialDate("ActivityInfo.ActExpectedTime", activityIns
				.getExpiredDate());
	}

	private List createNewActivityInses(int type, Activity newActivity,
			ActivityInstanceVO preActivityIns, DataStruct processData,
			ProcessInstanceVO processIns, PotentialOwners performers,
			HashMap performersList, String userId, Transition transition,
			String transitionDID, boolean isAssignOldExecutor, String parallelId,
			MFUser user, Connection conn, Connection orgConn) throws Exception {
		// Collects every instance created; a null returned by createNewActivityIns is left out of
		// the list.
		List newActInses = new ArrayList();
		// 检查多实例信息
		List multiInfos = newActivity.getMultiInsInfos();
		// Multi-instance: the variable named by the first MultiActInsInfo is split into tokens,
		// and one instance is created per token, with that variable set to the token while the
		// instance is built.
		if (multiInfos != null && multiInfos.size() > 0) {
			MultiActInsInfo multiInfo = (MultiActInsInfo) multiInfos.get(0);
			String variableId = multiInfo.getVariableId();
			String variableValue = processData.getString(variableId);
			// A missing variable is treated as empty, which yields no tokens and so no instances;
			// the returned list is then empty.
			if (variableValue == null) {
				variableValue = "";
			}
			String token = multiInfo.getToken();
			// The tokenizer starts with whitespace delimiters, and each nextToken(token) call
			// switches its delimiter set to the configured characters. Example: value a,b with
			// token , gives two instances, built with a and then b.
			StringTokenizer stringtokenizer = new StringTokenizer(variableValue);
			ActivityInstanceVO actIns = null;
			int i = 0;
			//该map存放所有多实例该变量对应的值 otherVariableId:otherVariableValue
			Map initialOtherVariableValue = new HashMap();
			while (true) {
				if (!stringtokenizer.hasMoreTokens()) {
					break;
				}
				String subVariableValue = stringtokenizer.nextToken(token);
				// processData is changed in place, so description and ex-attribute evaluation for
				// this instance see the token; once the loop ends each multi-instance variable
				// keeps the value of the last instance built.
				processData.setString(variableId, subVariableValue);
				// Each further MultiActInsInfo is paired by position: its variable is split with
				// String.split, whose token argument is a regular expression, and part i becomes
				// its value for instance i, or empty when there are fewer parts. Example: x;y with
				// token ; gives x, then y.
				for (int k = 1; k < multiInfos.size(); k++) {
					MultiActInsInfo otherMultiInfo = (MultiActInsInfo) multiInfos
							.get(k);
					String otherVariableId = otherMultiInfo.getVariableId();
					String otherToken = otherMultiInfo.getToken();
					//获取多实例该变量对应的所有值
					String[] otherVariableValues = null;
					String otherVariableValue = "";
					// Only the first pass reads the stored values and caches the split parts,
					// because later passes would find the values this loop has already
					// overwritten.
					if(i==0){
						String value = processData.getString(otherVariableId);
						if(value!=null){
							otherVariableValues = value.split(otherToken);
							if( otherVariableValues!=null){
								initialOtherVariableValue.put(otherVariableId,
										otherVariableValues);
							}
							if(otherVariableValues != null && otherVariableValues.length>i){
								otherVariableValue = otherVariableValues[i];
							}
						}
					}else{
						otherVariableValues =(String[])initialOtherVariableValue.get(otherVariableId);
						if(otherVariableValues != null && otherVariableValues.length>i){
							otherVariableValue = otherVariableValues[i];
						}
					}
					if(otherVariableValue == null){
						otherVariableValue = "";
					}
					processData.setString(otherVariableId, otherVariableValue);
				}
				actIns = createNewActivityIns(type, newActivity,
						preActivityIns, processData, processIns, performers,
						performersList, userId, transition, transitionDID,
						isAssignOldExecutor, parallelId,
						user, conn, orgConn);
				if (actIns != null) {
					newActInses.add(actIns);
				}
				i++;
			}
		} else {
			// Without multi-instance info exactly one instance is attempted.
			ActivityInstanceVO actIns = createNewActivityIns(type, newActivity,
					preActivityIns, processData, processIns, performers,
					performersList, userId, transition, transitionDID,
					isAssignOldExecutor, parallelId,
					user, conn, orgConn);
			if (actIns != null) {
				newActInses.add(actIns);
			}
		}
		return newActInses;
	}

	/**
	 * 创建新的活动
	 * @param type
	 * @param newActivity
	 * @param preActivityIns
	 * @param processData
	 * @param processIns
	 * @param performers
	 * @param performersList
	 * @param userId
	 * @param transition
	 * @param transitionDID
	 * @param isAssignOldExecutor
	 * @param parallelId
	 * @param user
	 * @param conn
	 * @param orgConn
	 * @return
	 * @throws Exception
	 */
	private ActivityInstanceVO createNewActivityIns(int type,
			Activity newActivity, ActivityInstanceVO preActivityIns,
			DataStruct processData, ProcessInstanceVO processIns,
			PotentialOwners performers, HashMap performersList, String userId, 
			Transition transition, String transitionDID, boolean isAssignOldExecutor,
			String parallelId, MFUser user, Connection conn, Connection orgConn) throws Exception {
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		// Activation, start and last-modified times of the new instance share this one timestamp.
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		ActivityInstanceVO activityIns = new ActivityInstanceVO();
		activityIns.setActivityName(newActivity.getName());
		// The raw template type is copied first, then replaced for block, route and implementation
		// templates with the matching instance type constant.
		activityIns.setActivityType(newActivity.getActivityType().getValue());
		activityIns.setAtid(newActivity.getATID());
		activityIns.setAdid(newActivity.getId());
		activityIns.setActivedDate(curTime);
		activityIns.setWorkDuration(0L);
		if (transition != null && transition.isGoBack()) {
			activityIns.setGoBackFlag(true);
		}
		if (transitionDID != null && transitionDID.trim().length() > 0) {
			activityIns.setFromTransitionDid(transitionDID);
		} else if (transition != null) {
			activityIns.setFromTransitionDid(transition.getId());
		}
		if (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
			activityIns.setActivityType(ActivityInsType._BLOCK_TYPE);
		}
		if (newActivity.getActivityType().getValue() == ActivityType.ROUTE_TYPE) {
			activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
		}
		if (newActivity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
			activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
		}
		// Start and finish modes are normalized: manual stays manual and every other value becomes
		// automatic.
		if (newActivity.getStartMode().getValue() == AutomationMode._MANUAL_TYPE) {
			activityIns.setStartMode(AutomationMode._MANUAL_TYPE);
		} else {
			activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
		}
		if (newActivity.getFinishMode().getValue() == AutomationMode._MANUAL_TYPE) {
			activityIns.setFinishMode(AutomationMode._MANUAL_TYPE);
		} else {
			activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
		}
		// For routing types the new instance inherits block, subflow and inside-type fields from
		// the previous instance; BLOCK and SUBFLOW leave them unset.
		if (type == BLOCK || type == SUBFLOW) {
			// 块或子流程
		} else {

			activityIns.setBlockName(preActivityIns.getBlockName());
			activityIns.setBiid(preActivityIns.getBiid());
			activityIns.setBtid(preActivityIns.getBtid());
			activityIns.setSubflowIID(preActivityIns.getSubflowIID());
			activityIns.setSubflowTID(preActivityIns.getSubflowTID());
			activityIns.setInsideType(preActivityIns.getInsideType());
		}
		// Process identity fields are copied from the previous instance for every type except
		// SUBFLOW.
		if (type == SUBFLOW) {
			// 子流程
		} else {
			activityIns.setProcessName(preActivityIns.getProcessName());
			activityIns.setPiid(preActivityIns.getPiid());
			activityIns.setPtid(preActivityIns.getPtid());
			activityIns.setPdid(preActivityIns.getPdid());
		}
		activityIns.setFromActInsId(preActivityIns.getAiid());
		// 原活动
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		// When the previous activity's template uses task creation type 3, the user id is recorded
		// in ERROR_REASON with a u_ prefix. Example: user id abc is stored as u_abc.
		Activity preActivity = templateQueryStore.getActivityTempl(preActivityIns.getAtid(), conn);
		if (preActivity.getTaskCreationType() != null && (preActivity
				.getTaskCreationType()
				.getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)) {
			activityIns.setErrorReason("u_" + userId);
		}
		// The new activity's own template decides the flags: an AND split marks a parallel item
		// and any join marks a join item, stored on insert as IS_PARALLEL_ITEM and
		// IS_PARALLEL_JOINED.
		TransitionRestriction restriction = newActivity.getTransitionRestriction();
		if (restriction != null) {
			Split split = restriction.getSplit();
			if (split != null && split.getType().getValue() == SplitType.AND_TYPE) {
				activityIns.setIsParallelItem(1);
			}
			Join join = restriction.getJoin();
			if (join != null) {
				activityIns.setJoinItemFlag(true);
			}
		}
		// Route activities keep the raw description expression; every other type has variables
		// substituted from processData, which already holds any multi-instance token.
		String desc = newActivity.getDescXpression();
		if (newActivity.getActivityType()
				.getValue() != ActivityType.ROUTE_TYPE) {
			desc = EngineUtil.translateVariables(desc, processData);
		}
		activityIns.setDesc(desc);
		activityIns.setLastModifieddate(curTime);
		activityIns.setPriority(newActivity.getPriority());
		activityIns.setStartedDate(curTime);
		// A null or blank userId falls back to the previous instance's starter.
		if (userId == null || userId.trim().length() == 0) {
			activityIns.setStarterId(preActivityIns.getStarterId());
		} else {
			activityIns.setStarterId(userId);
		}
		activityIns.setLastModifieddate(curTime);
		// Every new instance starts as READY.
		activityIns.setStatus(ActivityInsStatus._READY);
		// 设置扩充属性多级属性

		caculateActivityExAttrs(newActivity, activityIns, processData);
		// An explicit parallelId takes precedence over the route type. Example: an AND split from
		// instance A passes A's aiid, so every branch row gets PARALLEL_ID A, which
		// isParallelJoined later queries.
		if (parallelId != null && parallelId.trim().length() > 0) {
			activityIns.setParallelID(parallelId);

		} else if (type == ROUTE_SPLIT || type == ROUTE_DEFAULT
				|| type == ROUTE_JOIN) {
			if (type == ROUTE_SPLIT) {
				activityIns.setParallelID(preActivityIns.getAiid());
			} else if (type == ROUTE_DEFAULT) {
				activityIns.setParallelID(preActivityIns.getParallelID());
			}
		} else {
			activityIns.setParallelID(null);
		}
		if (newActivity.isEnd()) {
			activityIns.setIsEndActivity(1);
		} else {
			activityIns.setIsEndActivity(0);
		}

		// The insert assigns the new aiid; tasks come afterwards because each task row carries
		// that id.
		activityIns = createActivityIns(activityIns, conn);
		// Only manually started activities get tasks; automatically started ones are inserted
		// without task rows.
		if (newActivity.getStartMode().getValue() == AutomationMode._MANUAL_TYPE) {
			// 生成任务
			createTasks(newActivity, activityIns, processData, "", performers,
					performersList, transition, isAssignOldExecutor, user,
					conn, orgConn);
		}
		return activityIns;
	}

	/**
	 * 给活动创建任务
	 * @param newActivity
	 * @param activityIns
	 * @param processData
	 * @param procStarter
	 * @param members
	 * @param jpdlMembers
	 * @param transition
	 * @param isAssignOldExecutor
	 * @param user
	 * @param conn
	 * @param orgConn
	 * @throws NullVariableException
	 * @throws TemplateNotExist
	 * @throws MFException
	 * @throws MFFoundationException
	 */
	private void createTasks(Activity newActivity,
			ActivityInstanceVO activityIns, DataStruct processData,
			String procStarter, PotentialOwners members, HashMap jpdlMembers,
			Transition transition, boolean isAssignOldExecutor, 
			MFUser user, Connection conn, Connection orgConn) throws NullVariableException,
			TemplateNotExist, MFException, MFFoundationException {
		Set users = null;
		// A non-null performers map replaces members entirely with its entry for the new
		// activity's definition id, which may itself be null and then yields no tasks.
		if (jpdlMembers != null) {
			members = (PotentialOwners) jpdlMembers.get(newActivity
					.getId());
		}
		PotentialOwners actualOwners = new PotentialOwners();
		// Null and blank user ids are dropped; the rest are copied into a set, so a repeated id
		// yields a single task.
		if (members != null && members.getUsers() != null && members.getUsers().size() > 0) {
			Iterator iter = members.getUsers().iterator();
			while (iter.hasNext()) {
				String value = (String) iter.next();
				if (value != null && value.trim().length() > 0) {
					actualOwners.addUser(value);
				}
			}
		}
		if (actualOwners != null && actualOwners.getUsers() != null && actualOwners
				.getUsers().size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(
						"activity ace members been parsed,the user size is:")
						.append(actualOwners.getUsers().size())
						.append(" the passed users is:").append(
								actualOwners.getUsers()).toString());
			}
			List persons = actualOwners.getUsers();
			users = new HashSet();
			users.addAll(persons);
		}
		Set availableUsers = users;
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		// The new activity's own creation type decides: type 3 creates no tasks here, and every
		// other type gives each user one status 1 task with AssignType.ASSIGNED and no from-user
		// or owner.
		int taskType = newActivity.getTaskCreationType().getValue();
		
		if (taskType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
			int status = 1;
			// With no usable users the activity instance exists but has no tasks.
			if (availableUsers != null && availableUsers.size() > 0) {
				log.debug(new StringBuilder(
						"the new assigned available workers is: ").append(
						availableUsers).toString());
				createTasksOfActivity(activityIns, curTime, null, null,
						AssignType.ASSIGNED, status, availableUsers, conn);
			}
		}
	}

	/**
	 * 设置扩展字段
	 * @param activity
	 * @param actIns
	 * @param processData
	 */
	private void caculateActivityExAttrs(Activity activity,
			ActivityInstanceVO actIns, DataStruct processData) {
		// Does nothing when the template defines no ex-attributes; otherwise the instance must
		// already hold an ExAttributesVO, whose eight fields are overwritten with values resolved
		// by getExValue.
		ExAttributesEle exAttr = activity.getExAttributesEle();
		ExAttributesVO exAttributes = (ExAttributesVO) actIns.getExAttributes();
		if (exAttr != null) {
			String aValue = getExValue(exAttr.getExAttrADefaultValue(), exAttr
					.getExAttrAMapping(), processData);
			String bValue = getExValue(exAttr.getExAttrBDefaultValue(), exAttr
					.getExAttrBMapping(), processData);
			String cValue = getExValue(exAttr.getExAttrCDefaultValue(), exAttr
					.getExAttrCMapping(), processData);
			String dValue = getExValue(exAttr.getExAttrDDefaultValue(), exAttr
					.getExAttrDMapping(), processData);
			String eValue = getExValue(exAttr.getExAttrEDefaultValue(), exAttr
					.getExAttrEMapping(), processData);
			String fValue = getExValue(exAttr.getExAttrFDefaultValue(), exAttr
					.getExAttrFMapping(), processData);
			String gValue = getExValue(exAttr.getExAttrGDefaultValue(), exAttr
					.getExAttrGMapping(), processData);
			String hValue = getExValue(exAttr.getExAttrHDefaultValue(), exAttr
					.getExAttrHMapping(), processData);
			exAttributes.setExAttributeA(aValue);
			exAttributes.setExAttributeB(bValue);
			exAttributes.setExAttributeC(cValue);
			exAttributes.setExAttributeD(dValue);
			exAttributes.setExAttributeE(eValue);
			exAttributes.setExAttributeF(fValue);
			exAttributes.setExAttributeG(gValue);
			exAttributes.setExAttributeH(hValue);
			actIns.setExAttributes(exAttributes);
		}
	}

	/**
	 * 扩展值
	 * @param exValue
	 * @param mappingName
	 * @param processData
	 * @return
	 * @throws MFException
	 */
	private String getExValue(String exValue, String mappingName,
			DataStruct processData) throws MFException {
		// A non-blank default wins outright; only a null or blank default consults the mapped
		// variable. Example: an empty default mapped to an int variable holding 7 returns 7 as
		// text, and a mapping to an unknown name returns an empty string.
		if (exValue == null || exValue.trim().length() == 0) {
			String key = mappingName;
			if (mappingName != null
					&& processData.getMemberNames().contains(key)) {
				// The stored type code picks the getter, following the codes used by
				// getProcessInsData: dates are appended in their toString form and type 6 compares
				// getInt with 1 to give TRUE or FALSE.
				int curType = processData.getType(key);
				switch (curType) {
				case 1: // string
					exValue = processData.getString(key);
					break;
				case 2: // double
					exValue = new StringBuilder(String.valueOf(processData
							.getDouble(key))).toString();
					break;
				case 3: // int
					exValue = new StringBuilder(String.valueOf(processData
							.getInt(key))).toString();
					break;
				case 4: // long
					exValue = new StringBuilder(String.valueOf(processData
							.getLong(key))).toString();
					break;
				case 5: // date
					exValue = new StringBuilder().append(
							processData.getDate(key)).toString();
					break;
				case 6: // boolean
					exValue = (processData.getInt(key) == 1) ? 
							"TRUE" : "FALSE";
					break;
				default:
					throw new MFFoundationException("This type isn't supported!");
				}
			} else {
				exValue = "";
			}
		}
		return exValue;
	}

	/**
	 * 判断并行分支是否都已合并
	 * @param piid
	 * @param parallelID
	 * @param conn
	 * @return
	 * @throws MFFoundationException
	 */
	public boolean isParallelJoined(String piid, String parallelID,
			Connection conn) throws MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("is Parallel Joined piid#").append(piid)
					.append(" parallelID is: ").append(parallelID).toString());
		}
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(new StringBuilder("SELECT ACTIVITY_INS_ID FROM ")
					.append(getSchema()).append("WF_INS_ACTIVITY WHERE ")
					.toString());
			// A row is outstanding when it has this parallel id and a status other than 3, or is a
			// parallel item with this id not yet joined; any such row makes the result false.
			// Example: under split A, when branch B1 finishes while B2 is still open the result is
			// false.
			sql
					.append("PROCESS_INS_ID = ? AND ( (PARALLEL_ID = ? AND STATUS <> ")
					.append(3).append(") OR");
			sql
					.append(" ( PARALLEL_ID =? AND IS_PARALLEL_ITEM = 1 AND IS_PARALLEL_JOINED=0))");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			stmt.setString(1, piid);
			stmt.setString(2, parallelID);
			// The parallel id is bound twice because both halves of the condition test it; a null
			// id matches no row under SQL equality, so the method then returns true.
			stmt.setString(3, parallelID);
			rset = stmt.executeQuery();
			boolean isParallelJoined = true;
			while (rset.next()) {
				// The column value is read and discarded; only whether any row exists matters.
				rset.getString(1);
				isParallelJoined = false;
			}
			log.debug(new StringBuilder("is Parallel result is:").append(
					isParallelJoined).toString());
			return isParallelJoined;
		} catch (SQLException e) {
			log.fatal(new StringBuilder(
					"Unable to judge is Parallel Joined piid#").append(piid)
					.append(" parallelID is: ").append(parallelID).toString(),
					e);
			throw new MFFoundationException(
					new StringBuilder(
							"Unable to judge is Parallel Joined piid#").append(
							piid).append(" parallelID is: ").append(
							parallelID).toString(), e);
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
	 * Returns the current year and month as six digits, year first, using the JVM's default time
	 * zone and locale.
	 */
	private static String getCurDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
		String dateString = formatter.format(currentTime);
		return dateString;
	}
}
