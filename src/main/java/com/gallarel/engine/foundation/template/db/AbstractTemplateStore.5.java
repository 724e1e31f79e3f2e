package com.gallarel.engine.foundation.template.db;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.ace.ConditionType;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.ExecutionType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.activity.NoImplementation;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.Route;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.activity.ToolType;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.template.object.util.BasicDuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads activity template rows from JDBC result sets and assembles them into Activity objects,
 * loading dependent rows through the caller's connection, which this class never closes.
 */
public class AbstractTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	// Actual Parameter Type
	private static int ACTIVITY = 3;

	private static int TRUE = 1;

	/**
	 * Maps every row of rset onto a fresh Activity, so only the last row survives and null is
	 * returned when rset is empty. Dependent data is then loaded once, for that last activity
	 * only.
	 */
	public Activity getActivityByResultSet2(ResultSet rset, Connection conn) throws NumberFormatException,
			SQLException, TemplateNotExist {
		Activity activity = null;
		String atid = null;
		do {
			if (!rset.next()) {
				break;
			}

			// Columns are read purely by position, so the read order below must match the SELECT
			// column order exactly. Adding, removing or reordering one read shifts every later
			// field.
			int i = 0;
			String pkgtid = rset.getString(++i);
			String ptid = rset.getString(++i);
			String btid = rset.getString(++i);
			String bdid = rset.getString(++i);
			atid = rset.getString(++i);
			String adid = rset.getString(++i);
			String name = rset.getString(++i);
			String desc = rset.getString(++i);
			String limit = rset.getString(++i);
			int startMode = rset.getInt(++i);
			int finishMode = rset.getInt(++i);
			int priority = rset.getInt(++i);
			String icon = rset.getString(++i);
			String doc = rset.getString(++i);
			int activityType = rset.getInt(++i);
			int isStart = rset.getInt(++i);
			int isStartByCreator = rset.getInt(++i);
			int isEnd = rset.getInt(++i);
			// implementation
			String activitySetRefId = rset.getString(++i);
			String blockInitialDID = rset.getString(++i);
			String blockInitialTID = rset.getString(++i);
			String toolDID = rset.getString(++i);
			String assistDID = rset.getString(++i);
			String viewDID = rset.getString(++i);
			String toolDesc = rset.getString(++i);
			int implementationType = rset.getInt(++i);
			String tooltid = rset.getString(++i);
			int toolType = rset.getInt(++i);
			String subFlowDID = rset.getString(++i);
			String subFlowTID = rset.getString(++i);
			String subFlowName = rset.getString(++i);
			int subFlowExecution = rset.getInt(++i);

			// columns read but not used
			rset.getInt(++i);
			// These reads only advance i. Dropping any of them misaligns every column read after
			// it.
			rset.getString(++i);
			rset.getString(++i);
			rset.getInt(++i);
			rset.getInt(++i);
			rset.getString(++i);
			rset.getString(++i);
			int isTransitionRefTrue = rset.getInt(++i);
			String transitionRefName = rset.getString(++i);
			int transitionRefType = rset.getInt(++i);
			String inputStructDID = rset.getString(++i);
			String outputStructDID = rset.getString(++i);
			String descXpression = rset.getString(++i);
			int isKeepTasks = rset.getInt(++i);
			int assignType = rset.getInt(++i);
			int pullType = rset.getInt(++i);
			int pushType = rset.getInt(++i);
			int isSingleActIns = rset.getInt(++i);
			int componentType = rset.getInt(++i);
			int isUserDefined =rset.getInt(++i);
			String deadLineId=rset.getString(++i);
			String preConditionValue=rset.getString(++i);
			int preConditionType=rset.getInt(++i);
			String postConditionValue=rset.getString(++i);
			int postConditionType=rset.getInt(++i);
			String terminateConditionValue=rset.getString(++i);
			int terminateConditionType=rset.getInt(++i);
			int isSubstitue=rset.getInt(++i);
			int isTransfer=rset.getInt(++i);
			int isJump=rset.getInt(++i);
			int isAssist=rset.getInt(++i);
			int isView=rset.getInt(++i);
			int isWithdraw=rset.getInt(++i);
			int isGoback=rset.getInt(++i);
			String authItemId=rset.getString(++i);
			String authItemName=rset.getString(++i);
			int isProcessPass=rset.getInt(++i);
			int isArchiveFlag=rset.getInt(++i);
			int isReadOnly=rset.getInt(++i);

			activity = new Activity(adid, name);
			activity.setComponentType(ComponentType.valueToType(componentType));
			activity.setATID(atid);
			activity.setActivityType(ActivityType.valueToType(activityType));
			activity.setPKGTID(pkgtid);
			activity.setBTID(btid);
			activity.setBDID(bdid);
			activity.setPTID(ptid);
			activity.setDescription(desc);
			activity.setDocumentation(doc);
			activity.setAuthItemId(authItemId);
			activity.setAuthItemName(authItemName);
			// Only the stored value 1 sets a flag. Zero, null (which getInt reads as 0) and any
			// other number all give false, here and in the flag setters further down.
			if (isStart == 1) {
				activity.setStartFlag(true);
			} else {
				activity.setStartFlag(false);
			}
			if (isStartByCreator == 1) {
				activity.setStartByCreatorFlag(true);
			} else {
				activity.setStartByCreatorFlag(false);
			}
			if (isEnd == 1) {
				activity.setEndFlag(true);
			} else {
				activity.setEndFlag(false);
			}
			activity.setFinishMode(AutomationMode.valueToType(finishMode));
			activity.setIcon(icon);
			activity.setImplementationType(ImplementationType.valueToType(implementationType));
			activity.setInputStructDID(inputStructDID);
			// A null or all-blank limit leaves the activity without a limit, so BasicDuration
			// never receives an empty text.
			if (limit != null && limit.trim().length() > 0) {
				activity.setLimit(new BasicDuration(limit));
			}
			activity.setOutputStructDID(outputStructDID);
			activity.setPriority(priority);
			activity.setStartMode(AutomationMode.valueToType(startMode));
			activity.setDescXpression(descXpression);
			// TRANSITIONRESTRICTION
			if (isTransitionRefTrue == TRUE) {
				TransitionRestriction restriction = new TransitionRestriction();

				// Only the exact names "Join" and "Split" are mapped. Any other name still
				// attaches an empty restriction.
				if ("Join".equals(transitionRefName)) {
					JoinType joinType = JoinType.valueToType(transitionRefType);
					Join join = new Join();
					join.setType(joinType);
					restriction.setJoin(join);
				}

				if ("Split".equals(transitionRefName)) {
					SplitType splitType = SplitType.valueToType(transitionRefType);
					Split split = new Split();
					split.setType(splitType);
					restriction.setSplit(split);
				}
				activity.setTransitionRestriction(restriction);
			}
			// IMPLEMENTATIONRELATED
			if (activityType == 1) {
				activity.setRoute(new Route());
			}
			// The activity type selects the implementation part: 1 adds a Route, 2 a
			// BlockActivity, 3 an implementation chosen by implementationType.
			if (activityType == 2) {
				BlockActivity block = new BlockActivity(activitySetRefId);
				block.setInitialActivityDID(blockInitialDID);
				block.setInitialActivityTID(blockInitialTID);
				activity.setBlockActivity(block);
			}
			if (activityType == 3) {
				// Implementation type 2 builds a Tool, 1 a NoImplementation and 3 a SubFlow. Other
				// values set no implementation.
				if (implementationType == 2) {
					Tool tool = new Tool(toolDID);
					// A stored 0 means no tool type, so ToolType.valueToType is not called for it.
					if (toolType != 0) {
						tool.setToolType(ToolType.valueToType(toolType));
					}
					tool.setDescription(toolDesc);
					tool.setTID(tooltid);
					activity.setImplementation(tool);
					activity.setAssistAppDID(assistDID);
					activity.setViewAppDID(viewDID);

				}
				if (implementationType == 1) {
					NoImplementation no = new NoImplementation();
					activity.setImplementation(no);
				}
				if (implementationType == 3) {
					SubFlow subFlow = new SubFlow(subFlowDID);
					// SubFlow TID and name stay unset when the column is null or empty. An
					// execution value of 0 likewise leaves the execution unset.
					if (!CommonUtil.isNullOrEmpty(subFlowTID)) {
						subFlow.setTID(subFlowTID);
					}
					if (!CommonUtil.isNullOrEmpty(subFlowName)) {
						subFlow.setName(subFlowName);
					}
					if (subFlowExecution != 0) {
						subFlow.setExecution(ExecutionType.valueToType(subFlowExecution));
					}
					activity.setImplementation(subFlow);
				}
			}

			activity.setKeepTasksFlag(isKeepTasks == 1);
			activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
			activity.setPullTaskType(PullTaskType.valueToType(pullType));
			activity.setPushTaskType(PushTaskType.valueToType(pushType));
			activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
			activity.setUserDefinedFlag(isUserDefined==1);
			activity.setDeadLineId(deadLineId);
			// A condition type of 0 means the condition is absent, and its value column is then
			// ignored. The pre, post and terminate conditions follow the same rule.
			if (preConditionType!=0) {
				Condition preCondition=new BasicCondition();
				preCondition.setValue(preConditionValue);
				preCondition.setType(ConditionType.valueToType(preConditionType));
				activity.setPreCondition(preCondition);
			}
			if (postConditionType!=0) {
				Condition postCondition=new BasicCondition();
				postCondition.setValue(postConditionValue);
				postCondition.setType(ConditionType.valueToType(postConditionType));
				activity.setPostCondition(postCondition);
			}
			if (terminateConditionType!=0) {
				Condition terminateCondition=new BasicCondition();
				terminateCondition.setValue(terminateConditionValue);
				terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
				activity.setTerminateMultiCondition(terminateCondition);
			}
			activity.setSubstituteEnable(isSubstitue == 1);
			activity.setTransferEnable(isTransfer == 1);
			activity.setWithdrawEnable(isWithdraw == 1);
			activity.setGobackEnable(isGoback == 1);
			activity.setAssistEnable(isAssist == 1);
			activity.setViewEnable(isView == 1);
			activity.setJumpEnable(isJump==1);
			activity.setArchiveFlag(isArchiveFlag == 1);
			activity.setProcessPass(isProcessPass == 1);
			activity.setReadOnly(isReadOnly == 1);

		} while (true);

		// From here on the method issues extra queries on conn, using the ATID of the last row
		// read.
		if (activity != null) {
			TransitionRestriction restriction = activity.getTransitionRestriction();
			if (restriction.getSplit() != null) {
				Split split = restriction.getSplit();
				List lst = split.getTransitionReferences();
				getTransitionRefs(activity.getATID(), lst, conn);
				restriction.setSplit(split);
			}
			activity.setTransitionRestriction(restriction);
			// get ActualParameters
			int activityType = activity.getActivityType().getValue();

			if (activityType == 2) {
				BlockActivity block = activity.getBlockActivity();

				// input param
				List list = block.getInputActualParamers();
				// The third argument selects the direction: 1 loads input actual parameters and 2
				// loads output ones. Results are added to the lists the block, tool or subflow
				// already holds.
				getActualParameters(atid, ACTIVITY, 1, list, conn);

				// output param
				list = block.getOutputActualParamers();
				getActualParameters(atid, ACTIVITY, 2, list, conn);
				activity.setBlockActivity(block);
			}
			if (activityType == 3) {
				int implementationType = activity.getImplementationType().getValue();
				if (implementationType == 2) {
					// These casts hold because implementationType 2 always produced a Tool and 3
					// always produced a SubFlow above.
					Tool tool = (Tool) activity.getImplementation();

					// input param
					List list = tool.getInputActualParamers();
					getActualParameters(atid, ACTIVITY, 1, list, conn);

					// output param
					list = tool.getOutputActualParamers();
					getActualParameters(atid, ACTIVITY, 2, list, conn);
					activity.setImplementation(tool);
				}
				if (implementationType == 3) {
					SubFlow subFlow = (SubFlow) activity.getImplementation();

					List list = subFlow.getInputActualParamers();
					getActualParameters(atid, ACTIVITY, 1, list, conn);

					list = subFlow.getOutputActualParamers();
					getActualParameters(atid, ACTIVITY, 2, list, conn);
					activity.setImplementation(subFlow);
				}

			}

			// get ExAttributesEle
			ExAttributesEle exEles = getTmplExAttrs("0", activity.getATID(), conn);
			activity.setExAttributesEle(exEles);
			// get ActAssignments
			getActAssignments(activity, conn);

			// get deadline
			if (activity.getDeadLineId() != null && activity.getDeadLineId().trim().length() > 0) {
				// A blank deadline id is treated as no deadline, so no lookup is made.
				DeadLineInfo deadLineInfo = getDeadLineInfo(activity.getDeadLineId(), conn);
				activity.setDeadLineInfo(deadLineInfo);
			}
			// get Escalations

			List actions = activity.getEscalationActions();
			// Escalation actions and notify infos are added to lists taken from the activity, not
			// returned.
			getEscalationActions("0", activity.getATID(), actions, conn);

			// get NotifyInfo
			getNotifyInfos("0", activity.getATID(), activity.getNotifyInfos(), conn);
			getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());

			Map values=getUserDefinedExValueMap(activity.getPTID(),activity.getPTID(),"activity",conn);
			activity.setUserDefinedExValueMap(values);

		}

		return activity;
	}
	
	 
	/**
	 * Returns a new map of KEY2 to VALUE for the given ptid, tid and type. If no rows match, the
	 * map is empty.
	 */
	public Map getUserDefinedExValueMap(String ptid,String tid,String type,Connection conn)throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT KEY2,VALUE ");
			// getSchema() is joined directly to the table name, so any schema prefix must carry
			// its own trailing separator.
			sql.append("FROM "+getSchema() + "WF_TMPL_UD_EX_VALUE WHERE PTID = ? AND TID = ? AND TYPE = ?");
			
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, ptid);
			stmt.setString(2, tid);	
			stmt.setString(3, type);	
			rset = stmt.executeQuery();
			Map map=new HashMap();  
			while (rset.next()) {
				String key=rset.getString(1);  
				String value= rset.getString(2);  
				// Rows with a null VALUE are skipped. If a key repeats, the later row overwrites
				// the earlier one.
				if (value!=null) map.put(key, value);  
			}
			return map;

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to get activities id map", e);
			// The log entry keeps the original exception. The rethrown SQLException carries only a
			// fixed message.
			throw new SQLException("Unable to get activities id map");
		} finally {
			// The result set is closed before its statement, and close failures are ignored so
			// they cannot hide the result or the exception. The connection stays open for the
			// caller.
			try {
				if (rset != null)
					rset.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	} 

	/**
	 * Adds one MultiActInsInfo per row matching the package, process and activity TIDs. Entries
	 * already in infos are kept, so calling twice duplicates them.
	 */
	private void getActMultiInsInfos(List infos, Connection conn, String pkgtid, String ptid, String atid) throws SQLException {
		log.debug("try to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (infos == null)
				infos = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT VARIABLE_ID, TOKEN ");
			sql.append(" FROM " + getSchema() + "WF_TMPL_ACT_MULTI_INS WHERE PACKAGE_TID = ? AND PROCESS_TID = ? AND ACTIVITY_TID = ? ");

			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(sql.toString());
			stmt.setString(1, pkgtid);
			stmt.setString(2, ptid);
			stmt.setString(3, atid);
			rs = stmt.executeQuery();
			MultiActInsInfo info = null;
			while (rs.next()) {
				String variableId = rs.getString(1);
				String token = rs.getString(2);
				info = new MultiActInsInfo();
				info.setVariableId(variableId);
				info.setToken(token);
				infos.add(info);
			}

		} catch (SQLException e) {
			// The cause goes only to the log. Callers receive a new SQLException that has just the
			// ids in its message.
			log.fatal("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid, e);
			throw new SQLException("Unable to get multi act inses for pkgtid#" + pkgtid + " ptid is: " + ptid + " atid is: " + atid);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}
	}
}
