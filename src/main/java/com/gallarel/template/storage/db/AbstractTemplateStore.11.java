package com.gallarel.template.storage.db;

import com.gallarel.api.instance.activity.AutomationMode;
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
import com.gallarel.template.object.activity.NoImplementation;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.Route;
import com.gallarel.template.object.activity.RouteType;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractTemplateStore implements PackageTemplateStore {
	
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	
	@SuppressWarnings("unchecked")
	public void getActivityTemplates(String tid, List activityMap, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			String filter = "PROCESS_TID = ? ";
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID, PACKAGE_TID,ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,"); // 1,2,3,4,5
			sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");// 6,7,8,9
			sql.append("ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,"); // 10,11,12,13,14
			sql.append("IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");// 15,16,17,18
			sql.append(" TOOL_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, TOOL_TYPE, APP_EXECUTION_TYPE,");// 19,20,21,22,23,24
			sql.append("SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME, SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");//25,26,27,28,29,30
			sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");//31,32,33,34,35
			sql.append("IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE,");//36,37,38
			sql.append("XPOS, YPOS, HEIGHT, WIDTH, INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, ROUTE_TYPE, PROGRAM_TYPE,IS_KEEP_TASKS, ");//39,40,41,42,43,44,45,46,47
			sql.append("DESC_EXPRESSION,IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL,ASSIGN_TYPE,PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");//48,49,50,51,52,53,54,55
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");//56,57,58,59,60,61
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");//62,63,64,65,66,67,68,69,70,71
			// The schema value is prepended with no separator, so a non-empty schema must bring
			// its own trailing dot.
			sql.append(" FROM " + this.getSchema()+ "WF_TMPL_ACTIVITY_TMPL WHERE ").append(filter);

			if(sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, tid);
			rset = stmt.executeQuery();
			Activity activity = null;
			while (rset.next()) {
				// Columns are read strictly by position through this counter, so each getter must
				// stay in the same order as the SELECT list. Adding, removing or moving a column
				// on one side without the other shifts every later value.
				int i=0;
				String atid = rset.getString(++i);
				String pkgtid = rset.getString(++i);
				String did = rset.getString(++i);
				String name = rset.getString(++i);
				String desc = rset.getString(++i);
				String limit = rset.getString(++i);
				// JDBC getInt returns 0 for SQL NULL, so throughout this method 0 in a code column
				// means "not set". Examples: no start mode, an AND join or split, no tool type, or
				// no condition.
				int startMode = rset.getInt(++i);
				int finishMode = rset.getInt(++i);
				int priority = rset.getInt(++i);
				String icon = rset.getString(++i);
				String doc = rset.getString(++i);
				int activityType = rset.getInt(++i);
				int isStart = rset.getInt(++i);
				int isStartByCreator = rset.getInt(++i);
				int isEnd = rset.getInt(++i);
				String activitySetRefId = rset.getString(++i);
				String blockInitialDID = rset.getString(++i);
				String blockInitialTID = rset.getString(++i);
				String toolDID = rset.getString(++i);
				String toolDesc = rset.getString(++i);
				int implementationType = rset.getInt(++i);
				// Columns that are selected but not used are still read and discarded, so the
				// counter stays aligned with the SELECT list.
				rset.getString(++i);
				int toolType = rset.getInt(++i);
				rset.getInt(++i);
				String subFlowDID = rset.getString(++i);
				String subFlowTID = rset.getString(++i);
				String subFlowName = rset.getString(++i);
				int subFlowExecution = rset.getInt(++i);
				rset.getInt(++i);
				rset.getString(++i);
				rset.getString(++i);
				rset.getInt(++i);
				rset.getInt(++i);
				rset.getString(++i);
				rset.getString(++i);
				int isTransitionRefTrue = rset.getInt(++i);
				String transitionRefName = rset.getString(++i);
				int transitionRefType = rset.getInt(++i);
				int xpos = rset.getInt(++i);
				int ypos = rset.getInt(++i);
				int height = rset.getInt(++i);
				int width = rset.getInt(++i);
				String inputStructDID = rset.getString(++i);
				String outputStructDID = rset.getString(++i);
				int routeType = rset.getInt(++i);
				int programType = rset.getInt(++i);
				int isKeepWorkItems = rset.getInt(++i);
				String insDesc = rset.getString(++i);
				int isSingleActIns = rset.getInt(++i);
				int isReleContainerDL = rset.getInt(++i);
				int assignType = rset.getInt(++i);
				int pullType = rset.getInt(++i);
				int pushType = rset.getInt(++i);
				int isSetUserDefined = rset.getInt(++i);
				String deadLineId = rset.getString(++i);
				String preConditionValue = rset.getString(++i);
				int preConditionType = rset.getInt(++i);
				String postConditionValue = rset.getString(++i);
				int postConditionType = rset.getInt(++i);
				String terminateConditionValue = rset.getString(++i);
				int terminateConditionType = rset.getInt(++i);
				int isSubstituteEnable = rset.getInt(++i);
				int isTransferEnable = rset.getInt(++i);
				int isJumpEnable = rset.getInt(++i);
				int isAssistEnable = rset.getInt(++i);
				int isViewEnable = rset.getInt(++i);
				int isWithdrawEnable = rset.getInt(++i);
				int isGobackEnable = rset.getInt(++i);
				int isProcessPass = rset.getInt(++i);
				int isArchiveFlag = rset.getInt(++i);
				int isReadOnly = rset.getInt(++i);
				activity = new Activity(did, name);
				activity.setPKGTID(pkgtid);
				activity.setPTID(tid);
				// Only the value 1 counts as true; NULL, 0 or any other value gives false.
				activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
				activity.setReleContainerDeadlineFlag(isReleContainerDL == 1);
				activity.setRouteType(RouteType.valueToType(routeType));
				activity.setActivityType(ActivityType.valueToType(activityType));
				activity.setATID(atid);
				activity.setDescription(desc);
				activity.setDocumentation(doc);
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
				// These flags are only ever switched on here. Any value other than 1 leaves
				// whatever default Activity already has.
				if(isSubstituteEnable == 1){
					activity.setSubstituteEnable(true);
				}
				if(isTransferEnable == 1){
					activity.setTransferEnable(true);
				}
				if(isJumpEnable == 1){
					activity.setJumpEnable(true);
				}
				if(isAssistEnable == 1) {
					activity.setAssistEnable(true);
				}
				if(isViewEnable == 1){
					activity.setViewEnable(true);
				}
				if(isWithdrawEnable == 1){
					activity.setWithdrawEnable(true);
				}
				if(isGobackEnable == 1){
					activity.setGobackEnable(true);
				}
				if(isProcessPass == 1){
					activity.setProcessPass(true);
				}
				if(isArchiveFlag == 1){
					activity.setArchiveFlag(true);
				}
				if(isReadOnly == 1){
					activity.setReadOnly(true);
				}
				activity.setFinishMode(AutomationMode.valueToType(finishMode));
				activity.setHeight(height);
				activity.setIcon(icon);
				activity.setImplementationType(ImplementationType.valueToType(implementationType));
				activity.setInputStructDID(inputStructDID);
				// A null or blank limit leaves the activity without a limit instead of parsing an
				// empty duration.
				if (limit != null && limit.trim().length() > 0) {
					activity.setLimit(new BasicDuration(limit));
				}
				activity.setOutputStructDID(outputStructDID);
				activity.setPriority(priority);
				if (startMode != 0) {
					activity.setStartMode(AutomationMode.valueToType(startMode));
				}
				activity.setWidth(width);
				activity.setXPOS(xpos);
				activity.setYPOS(ypos);
				if (isTransitionRefTrue == 1) {
					TransitionRestriction restriction = new TransitionRestriction();
					// The name match is exact and case-sensitive. Any other name leaves an empty
					// restriction on the activity.
					if ("Join".equals(transitionRefName)) {
						JoinType joinType = JoinType.AND;
						if (transitionRefType != 0) {
							joinType = JoinType.valueToType(transitionRefType);
						}
						Join join = new Join();
						join.setType(joinType);
						restriction.setJoin(join);
					}
					if ("Split".equals(transitionRefName)) {
						SplitType splitType = SplitType.AND;
						if (transitionRefType != 0) {
							splitType = SplitType.valueToType(transitionRefType);
						}
						Split split = new Split();
						split.setType(splitType);
						restriction.setSplit(split);
					}
					activity.setTransitionRestriction(restriction);
				}
				// Activity type codes: 1 gets a Route, 2 a BlockActivity, 3 an implementation
				// chosen below. Other codes get none of these.
				if (activityType == 1) {
					activity.setRoute(new Route());
				}
				if (activityType == 2) {
					BlockActivity block = new BlockActivity(activitySetRefId);
					block.setInitialActivityDID(blockInitialDID);
					block.setInitialActivityTID(blockInitialTID);
					activity.setBlockActivity(block);
				}
				if (activityType == 3) {
					// Implementation codes: 2 is a Tool, 1 is no implementation, 3 is a SubFlow.
					// Other codes leave the implementation unset.
					if (implementationType == 2) {
						Tool tool = new Tool(toolDID);
						if (toolType != 0) {
							tool.setToolType(ToolType.valueToType(toolType));
						}
						tool.setDescription(toolDesc);
						activity.setImplementation(tool);
					}
					if (implementationType == 1) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == 3) {
						SubFlow subFlow = new SubFlow(subFlowDID);
						// Blank TID or name columns leave those SubFlow fields unset.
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
				activity.setComponentType(ComponentType.valueToType(programType));
				activity.setKeepTasksFlag(isKeepWorkItems == 1);
				activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
				activity.setPullTaskType(PullTaskType.valueToType(pullType));
				activity.setPushTaskType(PushTaskType.valueToType(pushType));
				activity.setDescXpression(insDesc);
				activity.setUserDefinedFlag(isSetUserDefined == 1);
				activity.setDeadLineId(deadLineId);
				// Set preCondition
				if (preConditionType != 0) {
					Condition preCondition = new BasicCondition();
					preCondition.setValue(preConditionValue);
					preCondition.setType(ConditionType.valueToType(preConditionType));
					activity.setPreCondition(preCondition);
				}
				// Set postCondition
				if (postConditionType != 0) {
					Condition postCondition = new BasicCondition();
					postCondition.setValue(postConditionValue);
					postCondition.setType(ConditionType.valueToType(postConditionType));
					activity.setPostCondition(postCondition);
				}
				// Set terminateCondition
				if (terminateConditionType != 0) {
					Condition terminateCondition = new BasicCondition();
					terminateCondition.setValue(terminateConditionValue);
					terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
					activity.setTerminateMultiCondition(terminateCondition);
				}
				activityMap.add(activity);
			}
			
			// Get related infos for each activity
			Iterator iter = activityMap.iterator();
			while (iter.hasNext()) {
				activity = (Activity) iter.next();
				TransitionRestriction restriction = activity.getTransitionRestriction();
				// Only a split carries transition references to load; joins need nothing more.
				if (restriction.getSplit() != null) {
					Split split = restriction.getSplit();
					getTransitionRefs(activity.getATID(), split.getTransitionReferences(), conn);
					restriction.setSplit(split);
				}
				activity.setTransitionRestriction(restriction);
				
				// The enum's value must equal the raw column code used in the first pass, or the
				// type checks below select the wrong branch.
				int activityType = activity.getActivityType().getValue();
				String atid = activity.getATID();
				
				if (activityType == 2) {
					BlockActivity block = activity.getBlockActivity();
					// Direction codes for actual parameters: 1 is input, 2 is output.
					getActualParameters(atid, "activity", 1, block.getInputActualParamers(), conn);
					getActualParameters(atid, "activity", 2, block.getOutputActualParamers(), conn);
					activity.setBlockActivity(block);
				}
				if (activityType == 3) {
					int implementationType = activity.getImplementationType().getValue();
					if (implementationType == 2) {
						// This cast relies on the first pass having stored a Tool for
						// implementation type 2. The SubFlow cast below relies on the same thing
						// for type 3.
						Tool tool = (Tool) activity.getImplementation();
						getActualParameters(atid, "activity", 1, tool.getInputActualParamers(), conn);
						getActualParameters(atid, "activity", 2, tool.getOutputActualParamers(), conn);
						activity.setImplementation(tool);
					}
					if (implementationType == 1) {
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == 3) {
						SubFlow subFlow = (SubFlow) activity.getImplementation();
						getActualParameters(atid, "activity", 1, subFlow.getInputActualParamers(), conn);
						getActualParameters(atid, "activity", 2, subFlow.getOutputActualParamers(), conn);
						activity.setImplementation(subFlow);
					}
				}
				ExAttributesEle exAttrs = getTmplExAttrs("0", activity.getATID(), conn);
				activity.setExAttributesEle(exAttrs);
				getActAssignments(activity.getAssignWorkers(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());
				getEscalationActions(activity.getEscalationActions(), conn, activity.getPKGTID(), "0", activity.getATID());
				getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());
				getNotifyInfos(activity.getNotifyInfos(), conn, activity.getPKGTID(), "0", activity.getATID());
				Map exValues = getUserDefinedExValueMap(activity.getPTID(), activity.getATID(), "activity", conn);
				activity.setUserDefinedExValueMap(exValues);
				// A null or blank deadline id skips the extra query and leaves deadline info
				// unset.
				if (activity.getDeadLineId() != null && activity.getDeadLineId().trim().length() > 0) {
					DeadLineInfo deadLineInfo = getDeadLineInfo(activity.getDeadLineId(), conn);
					activity.setDeadLineInfo(deadLineInfo);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to find activity templates of process for #" + tid ,e);
			throw new SQLException("Unable to find activity templates of process for #" + tid);
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}

			} catch (Exception ignore) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (Exception ignore) {
			}
		}
	}
	
	
}
