/*
 * Creates running workflow process instances in the database through plain JDBC on one shared
 * Connection. createProcesses reads the latest template for a fixed pdid, then in each loop pass
 * inserts a process row (WF_INS_PROCESS), its variables (WF_INS_VARIABLE), activity rows for the
 * initial, start and following activities (WF_INS_ACTIVITY) and their tasks (WF_INS_TASK). Each
 * insert helper makes a random UUID key and writes it onto the value object it returns, so later
 * calls read piid and aiid from earlier results and must run after them. No helper commits or
 * closes the Connection; createProcesses commits once after the loop or rolls back on any
 * exception.
 */
package com.gallarel.engine.service.task;

import com.gallarel.api.MFException;
import com.gallarel.api.data.BasicDataType;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataElement;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.extention.DBHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.process.ProcessInsStatus;

/**
 * Holds no fields; every method works only from its arguments, the template store and the
 * Connection it is given.
 */
public class LmpFlowServiceByJdbc {
	/**
	 * 根据流程模板定义的pdid,创建流程实例，启动流程实例，并完成开始节点
	 */
	public void createProcesses() {
		// Declared outside the try so the catch can roll back and the finally can close the same
		// connection.
		Connection conn = null;
		// Fixed template definition id; getLatestProcessTempl turns it into the newest template
		// version, whose PTID every created instance carries.
		String pdid = "tqzzsqdFlow";
		//创建实例调用者
		BasicMFUser user = new BasicMFUser();
		user.setUserId("admin");
		user.setUserName("admin");
		// taskType, userId, depId and roleId are used only for the task of the activity reached in
		// the non-parallel branch; the start activity's task passes its own literal values.
		int taskType = 1;
		String userId = user.getUserId();
		String depId = null;
		String roleId = null;
		try {
			// step -1 创建实例
			// 获取流程模板信息
			conn = DBHelper.getConnection();

			// One template store serves the process lookup and every activity and transition
			// lookup in all iterations.
			TemplateMemoryStore templateQueryStore = TemplateDAO
					.getTemplateQueryStore();
			// Read once before the loop, so all instances made by one call share the same template
			// version even if a newer one is stored meanwhile.
			WorkflowProcess process = templateQueryStore.getLatestProcessTempl(
					pdid, conn);
			// Each pass builds one complete instance; all passes share one connection and one
			// commit, so an exception in any pass rolls back every instance created before it too.
			for (int j = 0; j < 1000; j++) {
				String insDesc = "启动检测流程";
				ProcessDataVO instanceData = new ProcessDataVO();

				// The process row must come first: its generated piid is the foreign value that
				// the variable, activity and task rows below all carry.
				ProcessInstance processInstance = createAndStartProcessInstance(
						process, insDesc, user, conn);
				String piid = processInstance.getPiid();

				// These six variables are both written to WF_INS_VARIABLE and read back by
				// getExValue when an activity template maps an extended attribute to one of these
				// names.
				instanceData.setInitialString("key1", "key1");
				instanceData.setInitialString("key2", "key12");
				instanceData.setInitialString("key3", "key13");
				instanceData.setInitialString("key4", "key14");
				instanceData.setInitialString("key5", "key15");
				instanceData.setInitialString("key6", "key16");

				// createProcessInsData takes PROCESS_INS_ID from the data object, so the piid must
				// be set on it before that call.
				instanceData.setPiid(piid);
				instanceData.setPiid(piid);
				// 流程实例数据保存在 WF_INS_VARIABLE 表中
				this.createProcessInsData(instanceData, conn);

				// step - 2 创建开始节点活动实例record
				ActivityInstanceVO initialActIns = (ActivityInstanceVO) createInitilActIns(
						process, piid, insDesc, conn);

				// 创建流程被启动时的第一个节点的活动实例
				Activity startActivity = templateQueryStore
						.getActivityTempl(process.getStartActivityTID(), conn);

				// 获取起始节点的转移信息---第一个转移
				List transitions = templateQueryStore
						.getTransitionTmplByFrom(process.getPTID(),
								process.getInitialActivityDID(), conn);
				// Only the first transition leaving the initial activity is used; with none
				// defined, get(0) throws IndexOutOfBoundsException and the whole batch is rolled
				// back.
				Transition fromTransition = (Transition) transitions.get(0);

				// 创建第一个节点的活动实例
				ActivityInstanceVO startActIns = createActInstance(user,
						process, instanceData, startActivity.getATID(),
						fromTransition.getId(), initialActIns,
						3, conn);

				// 第一个节点的activity实例状态为Complete
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				// Task for the start activity with taskType 1 and status 3, so
				// createTasksOfActivity stamps LAST_MODIFIED_DATE with curTime and writes
				// COMPLETE_TYPE 1; owner, department and role stay null.
				createTasksOfActivity(startActIns, curTime, user.getUserId(),
						null, 1,
						3, user.getUserId(), null,
						null, conn);

				// step - 3
				// 根据start节点流出去的活动节点
				// 流出活动节点的活动实例外键指向第一个节点的活动实例
				// 如果流出去的节点为并发节点，则产生并发活动实例
				List transitions3 = templateQueryStore
						.getTransitionTmplByFrom(process.getPTID(),
								process.getStartActivityDID(), conn);
				// As above, only the first transition out of the start activity decides the next
				// activity.
				Transition startTransition = (Transition) transitions3.get(0);
				Activity newActivity = templateQueryStore.getActivityTempl(
						startTransition.getToTID(), conn);
				// The branch is chosen by the target activity's display name, not its template
				// type. On a match an activity instance with status 1 is inserted and the activity
				// is handed to CompleteTask.transitAct with startActIns as predecessor; this
				// branch creates no task itself.
				if (("并发").equals(newActivity.getName())) {
					ActivityInstanceVO actIns = createActInstance(user,
							process, instanceData, newActivity.getATID(),
							startTransition.getId(), startActIns,
							1, conn);
					CompleteTask completeTask = new CompleteTask();
					completeTask.transitAct(newActivity, startActIns,
							instanceData, user, processInstance, null, null,
							null, null, conn, null);
				} else {
					// The transition list is fetched by newActivity.getId(), i.e. transitions
					// leaving the new activity, and the first one's id becomes the new instance's
					// FROM_TRANSITION_DID.
					List transitions2 = templateQueryStore
							.getTransitionTmplByFrom(process.getPTID(),
									newActivity.getId(), conn);
					Transition fromTransition2 = (Transition) transitions2
							.get(0);
					ActivityInstanceVO actIns = createActInstance(user,
							process, instanceData, newActivity.getATID(),
							fromTransition2.getId(), startActIns,
							1, conn);
					// Status 1 here, so the task gets a null LAST_MODIFIED_DATE and COMPLETE_TYPE
					// 0, unlike the start activity's task.
					createTasksOfActivity(actIns, curTime, user.getUserId(),
							null, taskType, 1,
							userId, depId, roleId, conn);
				}
			} 
			// The only commit: every row written by the 1000 passes becomes durable together.
			conn.commit();
			
		} catch (Exception e) {
			// If getConnection failed, conn is still null here and in finally. The resulting
			// exceptions are swallowed by the empty catches, and the original error is rethrown.
			try {
				// Undoes all rows inserted so far in this call, across every completed pass.
				conn.rollback();
			} catch (Exception e2) {
			}
			e.printStackTrace();
			// Wrapping as an unchecked exception lets callers of this no-throws method still see
			// the failure, with the original as cause.
			throw new RuntimeException(e);
		} finally {
			try {
				// Closing happens on both success and failure; close errors are ignored so they
				// cannot hide the original exception.
				conn.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * 创建并启动流程实例
	 * 
	 * @param process
	 *            流程模板
	 * @param insDesc
	 *            工作描述
	 * @param user
	 *            操作者
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @throws TemplateNotExist
	 * @return ProcessInstance 流程实例
	 */
	public ProcessInstance createAndStartProcessInstance(
			WorkflowProcess process, String insDesc, MFUser user,
			Connection conn) throws MFFoundationException, TemplateNotExist {
		// 1 初始化变量
		Timestamp curTime = new Timestamp(System.currentTimeMillis());

		// 2 创建ProcessInstanceVO对象赋值
		ProcessInstanceVO pVO = new ProcessInstanceVO();
		// Template identity (package, template id, definition id, name) is copied so the instance
		// row can be joined back to its template.
		pVO.setPkgtid(process.getPackageTID());
		pVO.setPtid(process.getPTID());
		pVO.setPdid(process.getId());
		pVO.setProcessName(process.getName());
		pVO.setDesc(insDesc);
		pVO.setCreator(user.getUserId());

		// The assignments after the priority lookup set starter, started date and RUNNING status
		// unconditionally, so whichever branch runs here, the row written always has status
		// RUNNING and a started date.
		if (process.isIncludeStartNode()) {
			pVO.setStartedDate(curTime);
			pVO.setStatus(ProcessInsStatus._RUNNING);
			pVO.setStarter(user.getUserId());
		} else {
			pVO.setStatus(ProcessInsStatus._READY);
		}

		// 设置顶级流程信息
		pVO.setTopPtid(process.getPTID());
		pVO.setTopPName(process.getName());

		pVO.setCreatedDate(new Timestamp(System.currentTimeMillis()));

		// Defaults to 0 when the template has no process header; otherwise the header's priority
		// is used.
		int priority = 0;

		if (process.getProcessHeader() != null) {
			priority = process.getProcessHeader().getPriority();
		}

		pVO.setPriority(priority);
		pVO.setStarter(user.getUserId());
		pVO.setStartedDate(curTime);
		pVO.setStarter(user.getUserId());
		pVO.setStatus(ProcessInsStatus._RUNNING);

		// 3 将流程启动信息记录在数据库中
		ProcessInstanceVO processIns = createProcessIns(pVO, conn);

		// 4 返回流程实例
		return processIns;
	}

	/**
	 * 创建开始节点活动实例
	 * 
	 * @param process
	 *            流程模板
	 * @param piid
	 *            流程实例ID
	 * @param insDesc
	 *            描述
	 * @throws MFFoundationException
	 * @throws TemplateNotExist
	 * @return ActivityInstance
	 */
	public ActivityInstance createInitilActIns(WorkflowProcess process,
			String piid, String insDesc, Connection conn)
			throws MFFoundationException, TemplateNotExist {
		// 1 初始化变量
		TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();

		// 2 获取开始节点活动模板----开始节点
		Activity activity = templateQueryStore.getActivityTempl(
				process.getInitialActivityTID(), conn);

		// 3 创建ActivityInstanceVO对象并为其赋值
		ActivityInstanceVO activityIns = new ActivityInstanceVO();
		// Name, template id and definition id come from the template's initial activity, looked up
		// via getInitialActivityTID.
		activityIns.setActivityName(activity.getName());
		activityIns.setAtid(activity.getATID());
		activityIns.setAdid(activity.getId());
		// This insideType and the description are inherited by each later instance, because
		// createActInstance copies them from its predecessor.
		activityIns.setInsideType(1);
		activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
		activityIns.setDesc(insDesc);

		// 开始节点活动实例日期设置为当前时间前2秒
		Timestamp curTime = new Timestamp(System.currentTimeMillis() - 2000);
		// Example: if now is T, started, last-modified and (when completed) completed dates are
		// all T minus 2000 ms, earlier than the curTime that createActInstance stamps on the
		// following instances.
		activityIns.setLastModifieddate(curTime);
		activityIns.setPiid(piid);
		activityIns.setPriority(activity.getPriority());
		activityIns.setProcessName(process.getName());
		activityIns.setPtid(process.getPTID());
		activityIns.setPdid(process.getId());
		activityIns.setStartedDate(curTime);
		activityIns.setLastModifieddate(curTime);

		// 根据流程模板设置活动实例的状态
		if (process.isIncludeStartNode()) {
			activityIns
					.setStatus(ActivityInsStatus._COMPLETED);
		} else {
			activityIns
					.setStatus(ActivityInsStatus._READY);
		}

		// Start and finish modes are always automatic for the initial instance, whatever the
		// template says.
		activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
		activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);

		// 设置开始节点的活动实例的状态及完成信息
		if (process.isIncludeStartNode()) {
			// Completion date is only set in the completed case, so a ready instance keeps no
			// completed date.
			activityIns.setCompletedDate(curTime);
			activityIns
					.setStatus(ActivityInsStatus._COMPLETED);
		}

		// 5 创建活动实例，并将其记录到数据库中去
		ActivityInstanceVO createdActivityIns = createActivityIns(activityIns,
				conn);

		// 6 返回活动实例
		return createdActivityIns;
	}

	/**
	 * 创建流程实例
	 * 
	 * @param processIns
	 *            流程实例
	 * @param conn
	 * @throws MFFoundationException
	 * @return ProcessInstanceVO 流程实例
	 */
	public ProcessInstanceVO createProcessIns(ProcessInstanceVO processIns,
			Connection conn) throws MFFoundationException {
		// stmt does the insert; stmt1 is only prepared when the TOP_PIID update is needed, so
		// either may be null in finally.
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		try {
			// step1 生成UUID作为流程实例ID（对应数据库表的PROCESS_INS_ID字段值）
			String newPIID = UUID.randomUUID().toString();

			// step2 将流程实例数据加入到数据库表中
			StringBuffer sql = new StringBuffer();
			// The column list and the ++i bindings below both run to 27 entries in the same order;
			// adding a column means changing the list, the VALUES placeholders and the binding
			// order together.
			sql.append("INSERT INTO  " + getSchema() + "WF_INS_PROCESS(");

			sql.append("PROCESS_INS_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID,PACKAGE_TMPL_ID,PROCESS_NAME,DESCRIPTION,");
			sql.append("CREATOR,STARTER,STATUS,PARENT_PTID,PARENT_PIID,PARENT_PNAME,");
			sql.append("STARTED_DATE,CREATED_DATE,TOP_PIID,TOP_PTID,TOP_PNAME,EXPIRED_DATE,PRIORITY");
			sql.append(",EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH)");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// 得到PreparedStatement对象
			stmt = conn.prepareStatement(sql.toString());

			// 参数赋值
			int i = 0;
			stmt.setString(++i, newPIID);
			stmt.setString(++i, processIns.getPtid());
			stmt.setString(++i, processIns.getPdid());
			stmt.setString(++i, processIns.getPkgtid());
			stmt.setString(++i, processIns.getProcessName());
			stmt.setString(++i, processIns.getDesc());
			stmt.setString(++i, processIns.getCreator());
			stmt.setString(++i, processIns.getStarter());
			// Status is stored as the enum's int value, not its name.
			stmt.setInt(++i, processIns.getStatus().getValue());
			stmt.setString(++i, processIns.getParentPtid());
			stmt.setString(++i, processIns.getParentPiid());
			stmt.setString(++i, processIns.getParentPName());

			stmt.setTimestamp(++i, processIns.getStartedDate());
			stmt.setTimestamp(++i, processIns.getCreatedDate());
			stmt.setString(++i, processIns.getTopPiid());
			stmt.setString(++i, processIns.getTopPtid());
			stmt.setString(++i, processIns.getTopPName());
			stmt.setTimestamp(++i, processIns.getExpiredDate());
			stmt.setInt(++i, processIns.getPriority());
			// 设置扩展属性
			ExAttributes exAttrs = processIns.getExAttributes();
			// A missing ExAttributes still binds eight VARCHAR nulls, keeping the parameter count
			// at 27.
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

			// 执行入库操作
			stmt.executeUpdate();

			// 未设置顶级流程实例ID时，以自身ID作为顶级流程实例ID
			if (processIns.getTopPtid() != null
					&& processIns.getTopPiid() == null) {
				StringBuffer sql1 = new StringBuffer();
				sql1.append("UPDATE " + getSchema()
						+ "WF_INS_PROCESS SET TOP_PIID = ? ");
				sql1.append(" WHERE PROCESS_INS_ID = ? ");
				stmt1 = conn.prepareStatement(sql1.toString());
				stmt1.setString(1, newPIID);
				stmt1.setString(2, newPIID);
				stmt1.executeUpdate();
			}

			// 赋予流程ID值
			processIns.setPiid(newPIID);
			return processIns;
		} catch (SQLException e) {
			// step3 捕获异常
			e.printStackTrace();
			// Both catch branches wrap the failure with the process name and keep the original
			// exception as cause.
			throw new MFFoundationException(
					new StringBuilder("Unable to create  process for #")
							.append(processIns.getProcessName()).toString(), e);
		} catch (Exception ee) {
			ee.printStackTrace();
			throw new MFFoundationException(
					new StringBuilder("Unable to create  process for #")
							.append(processIns.getProcessName()).toString(), ee);
		} finally {
			// step4 在finally中释放资源
			try {
				// Statements are closed here; the Connection is left open for the caller.
				if (stmt != null)
					stmt.close();
				if (stmt1 != null)
					stmt1.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * 创建流程实例数据--流程数据保存在数据库中 向数据库表WF_INS_VARIABLE
	 * 中插入数据instanceVariable数据数量不固定，种类也有多种，视具体情况而定
	 * 
	 * @param instanceData
	 *            包含流程实例数据
	 * @param conn
	 *            数据库连接
	 * @throws MFFoundationException
	 */
	public void createProcessInsData(ProcessDataVO instanceData,
			Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;

		try {
			// step1 初始化变量
			// 实例id
			String iid = instanceData.getPiid();
			// 存储流程实例变量中的数据
			HashMap eleMap = instanceData.getMemberElement();

			// step2 创建sql添加语句
			StringBuffer sql = new StringBuffer();
			sql.append(" INSERT INTO " + getSchema()
					+ "WF_INS_VARIABLE( PROCESS_INS_ID,"
					+ "VARIABLE_NAME, VARIABLE_TYPE,");
			sql.append("STRING_VALUE, NUMBER_VALUE,FLOAT_VALUE,DATE_VALUE) ");
			sql.append(" VALUES(?,?,?,?,?,?,?)");
			// 获取流程变量集合
			Set itemSet = eleMap.keySet();

			// step3 创建PreparedStatement
			stmt = conn.prepareStatement(sql.toString());
			// for循环保存数据到数据库中
			for (Iterator iterator = itemSet.iterator(); iterator.hasNext();) {
				// 获取属性名称
				String memberName = (String) iterator.next();
				// Each map entry becomes one row: piid, name and type code, plus one value column
				// chosen by the type.
				DataElement ele = (DataElement) eleMap.get(memberName);

				// 获取数据类型
				BasicDataType.valueToType(ele.getType());
				// 获取类型值
				int typeValue = ele.getType();

				// 获取值
				Object value = ele.getValue();

				// 设置实例ID
				stmt.setString(1, iid);
				// 设置属性名
				stmt.setString(2, memberName);
				// 设置值类型
				stmt.setInt(3, typeValue);

				// 设置默认值
				stmt.setString(4, "");
				// Each row first gets "" in STRING_VALUE and SQL NULL in the number, float and
				// date columns, so nothing from the previous variable is carried over; the switch
				// then overwrites only the column for this type.
				stmt.setNull(5, java.sql.Types.NUMERIC);
				stmt.setNull(6, java.sql.Types.FLOAT);
				stmt.setNull(7, java.sql.Types.TIMESTAMP);
				// 根据类型将值插入到数据库表中
				int insertedRow;
				try {
					// Type codes: 1 String to STRING_VALUE, 2 Double to FLOAT_VALUE, 3 Integer and
					// 4 Long to NUMBER_VALUE, 5 Timestamp to DATE_VALUE, 6 Boolean to NUMBER_VALUE
					// as 1 or 0. Example: type 6 holding true yields NUMBER_VALUE 1 and
					// STRING_VALUE "".
					switch (typeValue) {
					// 字符
					case 1:
						String strVal = (String) value;
						stmt.setString(4, strVal);
						break;
					// 浮点
					case 2:
						// For types 2 to 5 a null value fails at unboxing or getTime with a
						// NullPointerException, which neither catch in this method converts.
						Double d = (Double) value;
						stmt.setDouble(6, d);
						break;
					// 整形
					case 3:
						Integer i = (Integer) value;
						stmt.setInt(5, i);
						break;
					// 长整型
					case 4:
						Long l = (Long) value;
						stmt.setLong(5, l);
						break;
					// 日期-- 也可能包含时间
					case 5:
						Timestamp date = (Timestamp) value;
						stmt.setTimestamp(7, new Timestamp(date.getTime()));
						break;
					// 布尔数据（数据库中用数字表示）
					case 6:
						// Any failure in the boolean case, a wrong type or a null value alike,
						// becomes an SQLException naming the variable, which the outer catch turns
						// into MFFoundationException.
						Boolean boolVal;
						try {
							boolVal = (Boolean) value;
							stmt.setInt(5, (boolVal.booleanValue() ? 1 : 0));
						} catch (Exception ee) {
							throw new SQLException(
									new StringBuilder(
											"Invalid instance variable type#")
											.append(memberName).toString());
						}
						break;
					default:
						// An unknown type code stops the loop; rows already inserted for earlier
						// variables stay in the open transaction.
						throw new SQLException("This type isn't supported!");
					}
				} catch (ClassCastException ee) {
					throw new MFFoundationException(
							new StringBuilder("the type of variable :")
									.append(memberName).append(" is invalide")
									.toString());
				}

				// 执行插入操作，并返回插入的行数
				insertedRow = stmt.executeUpdate();

				// A row count of zero is treated as a failure like any SQL error.
				if (insertedRow <= 0) {
					throw new SQLException("unable to create process data");
				}
			}
		} catch (SQLException e) {
			// Every SQLException from this loop ends here, reported only by the instance's piid.
			throw new MFFoundationException(
					new StringBuilder("Unable to create new instance variable #")
							.append(instanceData.getPiid()).toString());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建指定流程的活动实例
	 * 
	 * @param user
	 *            使用者
	 * @param process
	 *            流程模板
	 * @param processData
	 *            流程实例数据
	 * @param atid
	 *            活动模板的ID
	 * @param transitionDID
	 *            活动解析到活动的转移的DID
	 * @param preActivityIns
	 *            前一个活动实例
	 * @param status
	 *            活动实例的状态
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @throws TemplateNotExist
	 * @return ActivityInstanceVO 创建的活动实例
	 */
	public ActivityInstanceVO createActInstance(MFUser user,
			WorkflowProcess process, ProcessDataVO processData, String atid,
			String transitionDID, ActivityInstanceVO preActivityIns,
			int status, Connection conn) throws MFFoundationException,
			TemplateNotExist {
		// 1 获取活动模板
		TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
		// The new instance's identity, type, modes, priority and extended attributes are all
		// derived from this template activity.
		Activity newActivity = templateQueryStore.getActivityTempl(atid, conn);

		// 2 初始化变量
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		ActivityInstanceVO activityIns = new ActivityInstanceVO();

		activityIns.setActivityName(newActivity.getName());
		activityIns.setActivityType(newActivity.getActivityType().getValue());
		activityIns.setAtid(newActivity.getATID());

		activityIns.setAdid(newActivity.getId());
		activityIns.setActivedDate(curTime);

		// Work duration starts at 0; the status is the caller's int, for example 3 for the start
		// activity and 1 for the next one in createProcesses.
		activityIns.setWorkDuration(0L);
		activityIns.setStatus(status);

		// A null or blank transition id leaves the from-transition unset instead of storing an
		// empty string.
		if (transitionDID != null && transitionDID.trim().length() > 0) {
			activityIns.setFromTransitionDid(transitionDID);
		}
		// The instance type starts as the template type and is refined: block and route map
		// directly, implementation activities by their implementation kind below.
		if (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE) {
			activityIns.setActivityType(ActivityInsType._BLOCK_TYPE);
		}
		if (newActivity.getActivityType().getValue() == ActivityType.ROUTE_TYPE) {
			activityIns
					.setActivityType(ActivityInsType._ROUTE_TYPE);
		}
		boolean isRouteStart = false;
		if (newActivity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
			// Subflow implementations get the subflow instance type.
			if (newActivity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {

				// 设置初始属性
				activityIns.setActivityType(ActivityInsType._IMPL_SUBFLOW_TYPE);
			}

			// Tool implementations carry the DID used to find the application in the process
			// template.
			if (newActivity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
				Tool tool = (Tool) newActivity.getImplementation();
				String appdid = tool.getDID();
				tool.getDID();
				// A start activity whose tool names no application is typed as a route instance.
				if (newActivity.isStart()
						&& (appdid == null || appdid.trim().length() == 0)) {
					isRouteStart = true;
					activityIns
							.setActivityType(ActivityInsType._ROUTE_TYPE);
				} else {

					// Only interactive or non-interactive components are refined further; other
					// component types keep the type set from the template.
					int comValue = newActivity.getComponentType().getValue();
					if (comValue == ComponentType._INTERACTIVE_VALUE_TYPE
							|| comValue == ComponentType._NON_INTERACTIVE_VALUE_TYPE) {
						if (appdid != null && appdid.trim().length() > 0) {
							Application app = process.getApplication(appdid);
							if (app != null) {
								// URL and FORM applications give an interactive instance, any
								// other application type a non-interactive one; a blank DID or an
								// application missing from the process also give interactive.
								if (ApplicationType.URL_TYPE == app
										.getApplicationType().getValue()
										|| ApplicationType.FORM_TYPE == app
												.getApplicationType()
												.getValue()) {
									activityIns
											.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
								} else {
									activityIns
											.setActivityType(ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE);
								}
							} else {
								// 应用程序不存在
								activityIns
										.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
							}
						} else {
							// 应用程序不存在
							// 设置activity类型
							activityIns
									.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
						}
					}
				}
			}
		}

		// Manual stays manual; every other template mode is stored as automatic. The finish mode
		// follows the same rule.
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

		// Block, subflow, insideType and process identity are inherited from the predecessor, so
		// values set on the initial instance travel down the whole chain; example: insideType 1
		// from createInitilActIns reaches every later instance.
		activityIns.setBlockName(preActivityIns.getBlockName());
		activityIns.setBiid(preActivityIns.getBiid());
		activityIns.setBtid(preActivityIns.getBtid());
		activityIns.setSubflowIID(preActivityIns.getSubflowIID());
		activityIns.setSubflowTID(preActivityIns.getSubflowTID());
		activityIns.setInsideType(preActivityIns.getInsideType());

		activityIns.setProcessName(preActivityIns.getProcessName());
		activityIns.setPiid(preActivityIns.getPiid());
		activityIns.setPtid(preActivityIns.getPtid());
		activityIns.setPdid(preActivityIns.getPdid());
		// Links to the predecessor row through its aiid, so the predecessor must already have been
		// inserted by createActivityIns.
		activityIns.setFromActInsId(preActivityIns.getAiid());
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		// 获取前一个活动的模板
		templateQueryStore.getActivityTempl(
				preActivityIns.getAtid(), conn);
		// 待创建的活动实例是否是一个并发活动
		TransitionRestriction restriction = newActivity
				.getTransitionRestriction();
		// An AND split marks the instance as a parallel item and any join sets the join flag; with
		// no restriction both keep the VO's defaults.
		if (restriction != null) {
			Split split = restriction.getSplit();
			if (split != null
					&& split.getType().getValue() == SplitType.AND_TYPE) {
				activityIns
						.setIsParallelItem(1);
			}
			// 待创建的活动是否是一个合并活动
			Join join = restriction.getJoin();
			if (join != null) {
				activityIns.setJoinItemFlag(true);
			}
		}

		// The description is inherited from the predecessor, so the insDesc given at process start
		// appears on every instance.
		String desc = preActivityIns.getDesc();
		activityIns.setDesc(desc);
		activityIns.setLastModifieddate(curTime);
		activityIns.setPriority(newActivity.getPriority());
		activityIns.setStartedDate(curTime);

		activityIns.setStarterId(user.getUserId());

		activityIns.setLastModifieddate(curTime);

		// Extended attributes are filled in last, from the template's defaults or from mapped
		// process variables; exceptions from getExValue propagate out of this method.
		caculateActivityExAttrs(newActivity, activityIns, processData);

		// 设置流程结束标识
		if (newActivity.isEnd()) {
			activityIns.setIsEndActivity(1);
		} else {
			activityIns.setIsEndActivity(0);
		}
		// 3 创建实例并赋值
		activityIns = createActivityIns(activityIns, conn);
		return activityIns;
	}

	/**
	 * @param activityIns
	 *            待创建的活动实例
	 * @param conn
	 *            Connection
	 * @throws MFFoundationException
	 * @return ActivityInstanceVO 返回新创建的活动实例
	 */
	public ActivityInstanceVO createActivityIns(ActivityInstanceVO activityIns,
			Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			// Fresh UUID for ACTIVITY_INS_ID; it is only copied to the VO after the insert
			// succeeds.
			String newAIID = UUID.randomUUID().toString();
			StringBuffer sql = new StringBuffer();

			// 44 columns bound by ++i in list order; the bindings and the column names must stay
			// aligned, since each setter relies on its position.
			sql.append("INSERT INTO  " + getSchema() + "WF_INS_ACTIVITY(");

			sql.append("ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,ACTIVITY_NAME,DESCRIPTION,PROCESS_INS_ID,");
			sql.append("PROCESS_TMPL_ID,PROCESS_DEF_ID,PROCESS_NAME,BLOCK_INS_ID,BLOCK_TMPL_ID,BLOCK_NAME,");

			sql.append("INSIDE_TYPE,ACTIVITY_TYPE,PRIORITY,STARTER,EXECUTOR,RECEIVED_DATE,");

			sql.append("ACTIVATED_DATE,STATUS,PENDING_STATUS,SUBFLOW_ACT_IID,SUBFLOW_ACT_TID,");
			sql.append("IS_PARALLEL_ITEM,PARALLEL_ID,IS_END_ACTIVITY,START_MODE, FINISH_MODE, ");

			sql.append("ACTIVITY_INS_ID,EXPIRED_DATE,CONTAINER_EXPIRED_DATE,FROM_TRANSITION_DID,FROM_ACT_INS_ID,WORK_DURATION,IS_PARALLEL_JOINED,IS_GOBACK,");

			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH,ERROR_REASON)");

			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString());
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
			// RECEIVED_DATE receives the started date and ACTIVATED_DATE the activated date.
			stmt.setTimestamp(++i, activityIns.getStartedDate());
			stmt.setTimestamp(++i, activityIns.getActivedDate());
			stmt.setInt(++i, activityIns.getStatus().getValue());
			stmt.setInt(++i, activityIns.getPendingStatus());

			stmt.setString(++i, activityIns.getSubflowIID());
			stmt.setString(++i, activityIns.getSubflowTID());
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

			// WORK_DURATION is written as 0 regardless of the VO; IS_PARALLEL_JOINED takes the
			// join flag.
			stmt.setInt(++i, 0);
			stmt.setInt(++i, activityIns.isJoinItem() ? 1 : 0);
			stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
			// 扩展属性
			ExAttributes exAttributes = activityIns.getExAttributes();
			stmt.setString(++i,
					exAttributes.getExAttributeA() == null ? "" : exAttributes
							.getExAttributeA());
			stmt.setString(++i,
					exAttributes.getExAttributeB() == null ? "" : exAttributes
							.getExAttributeB());
			stmt.setString(++i,
					exAttributes.getExAttributeC() == null ? "" : exAttributes
							.getExAttributeC());
			stmt.setString(++i,
					exAttributes.getExAttributeD() == null ? "" : exAttributes
							.getExAttributeD());
			stmt.setString(++i,
					exAttributes.getExAttributeE() == null ? "" : exAttributes
							.getExAttributeE());
			stmt.setString(++i,
					exAttributes.getExAttributeF() == null ? "" : exAttributes
							.getExAttributeF());
			stmt.setString(++i,
					exAttributes.getExAttributeG() == null ? "" : exAttributes
							.getExAttributeG());
			stmt.setString(++i,
					exAttributes.getExAttributeH() == null ? "" : exAttributes
							.getExAttributeH());
			stmt.setString(++i, activityIns.getErrorReason());

			// 执行操作
			stmt.executeUpdate();
			// 赋值
			activityIns.setAiid(newAIID);
			// 返回活动实例
			return activityIns;
		} catch (SQLException e) {
			// Both catch branches report only the activity name; the original exception is not
			// attached.
			throw new MFFoundationException(
					new StringBuilder("Unable to create  activity for #")
							.append(activityIns.getActivityName()).toString());
		} catch (Exception ee) {
			throw new MFFoundationException(
					new StringBuilder("Unable to create  activity for #")
							.append(activityIns.getActivityName()).toString());
		} finally {
			try {
				// 关闭Statement
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 针对某一指定工作项目,创建实例任务
	 * 
	 * @param activityIns
	 *            已经创建的活动实例
	 * @param curTime
	 *            任务创建日期
	 * @param fromUserId
	 *            任务分配者
	 * @param taskType
	 *            创建的任务类型
	 * @param status
	 *            初始任务状态
	 * @param userId
	 *            user Id
	 * @param depId
	 *            dep id
	 * @param roleId
	 *            role Id
	 * @param conn
	 *            Data Base Connection
	 * @throws MFFoundationException
	 * @return void
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,
			Timestamp curTime, String fromUserId, String owner, int taskType,
			int status, String userId, String depId, String roleId,
			Connection conn) throws MFFoundationException {
		PreparedStatement stmt = null;
		try {
			StringBuffer sql = new StringBuffer();
			// 37 columns bound by ++i in list order; any column change must adjust the list,
			// placeholders and bindings together.
			sql.append("INSERT INTO  " + getSchema() + "WF_INS_TASK(");
			sql.append("ACTIVITY_INS_ID, ACTIVITY_TMPL_ID,ACTIVITY_DEF_ID,PROCESS_TMPL_ID,PROCESS_DEF_ID, PROCESS_INS_ID,BLOCK_INS_ID,OWNER,TASK_TYPE, DEP_ID, ROLE_ID, USER_ID, ");
			sql.append("PROCESS_NAME, BLOCK_NAME, RECEIVED_DATE,EXPIRED_DATE,CONTAINER_EXPIRED_DATE, LAST_MODIFIED_DATE,STARTER, ACTIVITY_NAME, ");
			sql.append("PRIORITY, DESCRIPTION, STATUS,TASK_IID,ASSIGN_TYPE, FROM_USER_ID,TARGET_USER_ID,IS_GOBACK,COMPLETE_TYPE,");
			sql.append("EXATTRIBUTEA,EXATTRIBUTEB,EXATTRIBUTEC,EXATTRIBUTED,EXATTRIBUTEE,EXATTRIBUTEF,EXATTRIBUTEG,EXATTRIBUTEH) ");
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt = conn.prepareStatement(sql.toString());

			// 生成taskId
			String newTaskId = UUID.randomUUID().toString();
			// 为sql赋值
			int i = 0;
			// Uses the activity's aiid, so the activity row must already have been inserted by
			// createActivityIns.
			stmt.setString(++i, activityIns.getAiid());
			stmt.setString(++i, activityIns.getAtid());
			stmt.setString(++i, activityIns.getAdid());
			stmt.setString(++i, activityIns.getPtid());
			stmt.setString(++i, activityIns.getPdid());
			stmt.setString(++i, activityIns.getPiid());

			stmt.setString(++i, activityIns.getBiid());
			// owner, department, role and user are written as given, including nulls.
			stmt.setString(++i, owner);
			stmt.setInt(++i, taskType);
			stmt.setString(++i, depId);
			stmt.setString(++i, roleId);
			stmt.setString(++i, userId);
			stmt.setString(++i, activityIns.getProcessName());

			stmt.setString(++i, activityIns.getBlockName());
			stmt.setTimestamp(++i, curTime);
			stmt.setTimestamp(++i, activityIns.getExpiredDate());
			stmt.setTimestamp(++i, activityIns.getContainerExpiredDate());

			// Status 3 stamps LAST_MODIFIED_DATE with curTime and later sets COMPLETE_TYPE 1; any
			// other status gives a null date and 0. Example: createProcesses passes 3 for the
			// start activity and 1 for the next one.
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
			// ASSIGN_TYPE is always 1 and TARGET_USER_ID always null here.
			stmt.setInt(++i, 1);// 分配类型
			stmt.setString(++i, fromUserId);
			stmt.setString(++i, null);
			stmt.setInt(++i, activityIns.isGoBack() ? 1 : 0);
			if (status == 3) {
				// 系统自动完成
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}

			// 设置扩展属性
			ExAttributes exAttrs = activityIns.getExAttributes();
			// With no ExAttributes the eight attribute columns are bound as VARCHAR nulls, keeping
			// the parameter count at 37.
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
			// 执行操作
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			// The SQL failure is printed, then rethrown with only the activity name.
			throw new MFFoundationException(
					new StringBuilder("Unable to create  tasks of activity for #")
							.append(activityIns.getActivityName()).toString());
		} catch (Exception ee) {
			throw new MFFoundationException(
					new StringBuilder("Unable to create  tasks of activity for #")
							.append(activityIns.getActivityName()).toString());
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
	 * 获取活动扩展属性的值
	 * 
	 * @param activity
	 * @param actIns
	 */
	private void caculateActivityExAttrs(Activity activity,
			ActivityInstanceVO actIns, DataStruct processData) {
		// For each of the eight attributes A to H, a non-blank template default wins; otherwise
		// the mapped process variable is used. The instance's existing ExAttributesVO is changed
		// in place; without template attributes it is left untouched.
		ExAttributesEle exAttr = activity.getExAttributesEle();
		ExAttributesVO exAttributes = (ExAttributesVO) actIns
				.getExAttributes();
		if (exAttr != null) {
			String aValue = getExValue(exAttr.getExAttrADefaultValue(),
					exAttr.getExAttrAMapping(), processData);
			String bValue = getExValue(exAttr.getExAttrBDefaultValue(),
					exAttr.getExAttrBMapping(), processData);
			String cValue = getExValue(exAttr.getExAttrCDefaultValue(),
					exAttr.getExAttrCMapping(), processData);
			String dValue = getExValue(exAttr.getExAttrDDefaultValue(),
					exAttr.getExAttrDMapping(), processData);
			String eValue = getExValue(exAttr.getExAttrEDefaultValue(),
					exAttr.getExAttrEMapping(), processData);
			String fValue = getExValue(exAttr.getExAttrFDefaultValue(),
					exAttr.getExAttrFMapping(), processData);
			String gValue = getExValue(exAttr.getExAttrGDefaultValue(),
					exAttr.getExAttrGMapping(), processData);
			String hValue = getExValue(exAttr.getExAttrHDefaultValue(),
					exAttr.getExAttrHMapping(), processData);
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
	 * 获取活动扩展属性值的信息
	 * 
	 * @param exValue
	 * @param mappingName
	 * @param processData
	 */
	private String getExValue(String exValue, String mappingName,
			DataStruct processData) throws MFException {
		// A non-blank default is returned unchanged; only a null or blank default falls through to
		// the mapping lookup.
		if (exValue == null || exValue.trim().length() == 0) {
			String key = mappingName;
			// The mapping must name an existing member of the process data; otherwise the result
			// is "".
			if (mappingName != null
					&& processData.getMemberNames().contains(key)) {
				int curType = processData.getType(key);
				// Type codes match those stored by createProcessInsData. Example: mapping "key2"
				// naming a type 3 member holding 7 gives "7".
				switch (curType) {
				case 1:
					// A null string member stays null here; createActivityIns later writes it as
					// "".
					exValue = processData.getString(key);
					break;
				case 2:
					exValue = processData.getDouble(key) + "";
					break;
				case 3:
					exValue = processData.getInt(key) + "";
					break;
				case 4:
					exValue = processData.getLong(key) + "";
					break;
				case 5:
					// The text is the returned date's toString; a null date becomes the four
					// letters null through string concatenation.
					exValue = processData.getDate(key) + "";
					break;
				case 6:
					// Booleans are read as ints, matching the 1 or 0 createProcessInsData stores:
					// 1 gives "TRUE", any other value "FALSE".
					exValue = (processData.getInt(key) == 1) ? "TRUE" : "FALSE";
					break;
				default:
					// An unknown type code aborts building the activity instance.
					throw new MFFoundationException(
							"This type isn't supported!");
				}
			} else {
				exValue = "";
			}
		}
		return exValue;
	}

	/**
	 * The result is prepended to every table name without a separator, so an override must include
	 * its own, e.g. "APP." giving "APP.WF_INS_PROCESS"; the empty default leaves table names
	 * unqualified.
	 */
	protected String getSchema() {
		// 获取数据表前缀
		String schema = "";
		return schema;
	}
}
