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

/**
 * Loads activity templates from WF_TMPL_ACTIVITY and fills each one with its transition
 * references, actual parameters, assignments, escalations, notifications, deadline and
 * user-defined values.
 */
public class AbstractTemplateStore implements PackageTemplateStore {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Appends to activityMap, which is a List. Every entry already in it also goes through the
	 * second pass below. The query has no ORDER BY, so row order is whatever the database returns.
	 */
	public void getActivities(String tid, int insideType, List activityMap, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try {
			// build the query string; inside type 1 means the activities belong to a process
			String filter = null;
			if (insideType == 1) {
				filter = "PROCESS_TID = ? ";
			} else {
				filter = "BLOCK_TID = ? ";
			}
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ACTIVITY_TID, PACKAGE_TID,ACTIVITY_DID, ACTIVITY_NAME, ACTIVITY_DESCRIPTION,");
			sql.append("LIMIT2, START_MODE, FINISH_MODE, PRIORITY,");
			sql.append("ICON, DOCUMENTATION, ACTIVITY_TYPE, IS_START,IS_START_BY_CREATOR,");
			sql.append("IS_END, ACTIVITY_REF_DID, BLOCK_INITIAL_DID,BLOCK_INITIAL_TID,");
			sql.append(" TOOL_DID,ASSIST_DID,VIEW_DID, TOOL_DESCRIPTION,IMPLEMENTATION_TYPE, TOOL_TID, ");
			sql.append("TOOL_TYPE, APP_EXECUTION_TYPE, SUBFLOW_DID, SUBFLOW_TID,SUBFLOW_NAME, SUBFLOW_EXECUTION, IS_SI_TRUE, SI_COST,");
			sql.append("SI_DUARATION, IS_TIMEESTIMATION_TURE,SI_INSTANTIATION, SI_WAITING_TIME, SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE, TRANSITIONREF_NAME, TRANSITIONREF_TYPE,");
			sql.append("XPOS, YPOS, HEIGHT, WIDTH, INPUT_STRUCT_DID, OUTPUT_STRUCT_DID, ROUTE_TYPE, ");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS,");
			sql.append("DESC_EXPRESSION,IS_SIGNLE_ACT_INS,ASSIGN_TYPE,PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID, ");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE, ");
			sql.append(" IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ");
			// The schema prefix is joined straight onto the table name, so getSchema() must return
			// either an empty string or a prefix ending in its own separator.
			sql.append(" FROM " + this.getSchema() + "WF_TMPL_ACTIVITY WHERE INSIDE_TYPE = ? AND " + filter);

			// log the query
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}

			// execute query
			pstmt = conn.prepareStatement(sql.toString());
			pstmt.setInt(1, insideType);
			pstmt.setString(2, tid);
			rset = pstmt.executeQuery();

			Activity activity = null;
			while (rset.next()) {
				int index = 0;
				// Reads are positional. Each ++index must follow the SELECT column order exactly,
				// so adding, removing or moving a column means changing both lists together.
				String atid = rset.getString(++index);
				String pkgtid = rset.getString(++index);
				String did = rset.getString(++index);
				String name = rset.getString(++index);
				String desc = rset.getString(++index);
				String limit = rset.getString(++index);
				int startMode = rset.getInt(++index);
				int finishMode = rset.getInt(++index);
				int priority = rset.getInt(++index);
				String icon = rset.getString(++index);
				String doc = rset.getString(++index);
				int activityType = rset.getInt(++index);
				int isStart = rset.getInt(++index);
				int isStartByCreator = rset.getInt(++index);
				int isEnd = rset.getInt(++index);
				String activitySetRefId = rset.getString(++index);
				String blockInitialDID = rset.getString(++index);
				String blockInitialTID = rset.getString(++index);
				String toolDID = rset.getString(++index);
				String assistDID = rset.getString(++index);
				String viewDID = rset.getString(++index);
				String toolDesc = rset.getString(++index);
				int implementationType = rset.getInt(++index);
				// TOOL_TID is read only to keep index aligned with the SELECT list. The value is
				// not used.
				rset.getString(++index);
				int toolType = rset.getInt(++index);
				// APP_EXECUTION_TYPE is skipped so that the three SUBFLOW columns line up.
				rset.getInt(++index);
				String subFlowDID = rset.getString(++index);
				String subFlowTID = rset.getString(++index);
				String subFlowName = rset.getString(++index);

				int subFlowExecution = rset.getInt(++index);
				// IS_SI_TRUE through SI_WORKING_TIME are read and discarded only to advance index
				// to IS_TRANSITIONREF_TRUE.
				rset.getInt(++index);
				rset.getString(++index);
				rset.getString(++index);
				rset.getInt(++index);
				rset.getInt(++index);
				rset.getString(++index);
				rset.getString(++index);

				int isTransitionRefTrue = rset.getInt(++index);
				String transitionRefName = rset.getString(++index);
				int transitionRefType = rset.getInt(++index);
				int xpos = rset.getInt(++index);
				int ypos = rset.getInt(++index);
				int height = rset.getInt(++index);
				int width = rset.getInt(++index);
				String inputStructDID = rset.getString(++index);
				String outputStructDID = rset.getString(++index);
				int routeType = rset.getInt(++index);
				int programType = rset.getInt(++index);
				int isKeepWorkItems = rset.getInt(++index);				
				String insDesc = rset.getString(++index);
				int isSingleActIns = rset.getInt(++index);				
				int assignType = rset.getInt(++index);
				int pullType = rset.getInt(++index);
				int pushType = rset.getInt(++index);
				int isSetUserDefined = rset.getInt(++index);	
				String deadLineId = rset.getString(++index);
				String preConditionValue = rset.getString(++index);
				int preConditionType = rset.getInt(++index);
				String postConditionValue = rset.getString(++index);
				int postConditionType = rset.getInt(++index);
				String terminateConditionValue = rset.getString(++index);
				int terminateConditionType = rset.getInt(++index);
				int isSubstitue=rset.getInt(++index);
				int isTransfer=rset.getInt(++index);
				int isJump=rset.getInt(++index);
				int isAssist=rset.getInt(++index);
				int isView=rset.getInt(++index);
				int isWithdraw=rset.getInt(++index);
				int isGoback=rset.getInt(++index);	
				String authItemId=rset.getString(++index);
				String authItemName=rset.getString(++index);	
				int isProcessPass=rset.getInt(++index);
				int isArchiveFlag=rset.getInt(++index);
				int isReadOnly=rset.getInt(++index);
				activity = new Activity(did,name);
				activity.setPKGTID(pkgtid);
				activity.setPTID(pkgtid);
				// For all int flags, only 1 counts as true. JDBC getInt returns 0 for SQL NULL, so
				// a NULL flag reads as false.
				activity.setSingleAvailableActInsFlag(isSingleActIns == 1);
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

				activity.setFinishMode(AutomationMode.valueToType(finishMode));
				activity.setHeight(height);

				activity.setIcon(icon);
				activity.setImplementationType(ImplementationType.valueToType(implementationType));
				activity.setInputStructDID(inputStructDID);

				// A null or blank LIMIT2 leaves the activity with no limit, rather than parsing an
				// empty duration.
				if (limit != null && limit.trim().length() > 0) {
					activity.setLimit(new BasicDuration(limit));
				}				
				activity.setOutputStructDID(outputStructDID);
				activity.setPriority(priority);
				// A start mode of 0, which includes NULL, keeps whatever default Activity already
				// holds.
				if (startMode != 0) {
					activity.setStartMode(AutomationMode.valueToType(startMode));
				}
				activity.setWidth(width);

				activity.setXPOS(xpos);
				activity.setYPOS(ypos);

				if (isTransitionRefTrue == 1) {
					TransitionRestriction tr = new TransitionRestriction();
					// The name match is case-sensitive. Any name other than "Join" or "Split"
					// still attaches an empty TransitionRestriction.
					if ("Join".equals(transitionRefName)) {
						JoinType joinType = JoinType.AND;
						// A type of 0 falls back to AND. The split branch below does the same.
						if (transitionRefType != 0) {
							joinType = JoinType.valueToType(transitionRefType); 
						}

						Join join = new Join();
						join.setType(joinType);
						tr.setJoin(join);
					}
					if ("Split".equals(transitionRefName)) {
						SplitType splitType = SplitType.AND;

						if (transitionRefType != 0) {
							splitType = SplitType.valueToType(transitionRefType); 
						}

						Split split = new Split();
						split.setType(splitType);
						tr.setSplit(split);

					}

					activity.setTransitionRestriction(tr);
				}

				// activity type 1: route
				if (activityType == 1) {
					activity.setRoute(new Route());
				}

				// activity type 2: block activity
				if (activityType == 2) {
					BlockActivity ba = new BlockActivity(activitySetRefId);
					ba.setInitialActivityDID(blockInitialDID);
					ba.setInitialActivityTID(blockInitialTID);
					activity.setBlockActivity(ba);
				}

				// activity type 3: implementation 1 none, 2 tool, 3 sub flow
				if (activityType == 3) {
					if (implementationType == 2) {
						Tool tool = new Tool(toolDID);
						activity.setAssistAppDID(assistDID);
						activity.setViewAppDID(viewDID);
						// A tool type of 0 leaves the Tool's own default in place.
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
						if(!CommonUtil.isNullOrEmpty(subFlowTID)) {
							subFlow.setTID(subFlowTID);
						}
						if(!CommonUtil.isNullOrEmpty(subFlowName)) {
							subFlow.setName(subFlowName);
						}					
						// An execution type of 0 leaves the SubFlow's default execution.
						if (subFlowExecution != 0) {
							subFlow.setExecution(ExecutionType.valueToType(subFlowExecution));
						}

						activity.setImplementation(subFlow);
					}
				}
				activity.setComponentType(ComponentType.valueToType(programType));
				
				activity.setKeepTasksFlag(isKeepWorkItems==1);		
							
				activity.setTaskCreationType(TaskCreationType.valueToType(assignType));
				activity.setPullTaskType(PullTaskType.valueToType(pullType));
				activity.setPushTaskType(PushTaskType.valueToType(pushType));				
		
				activity.setDescXpression(insDesc);
				
				activity.setUserDefinedFlag(isSetUserDefined==1);
				activity.setDeadLineId(deadLineId);

				// A condition type of 0 means no condition is attached. The stored value is then
				// ignored, even when it is not null.
				if (preConditionType != 0) {
					Condition preCondition=new BasicCondition();
					preCondition.setValue(preConditionValue);
					preCondition.setType(ConditionType.valueToType(preConditionType));
					activity.setPreCondition(preCondition);
				}
				if (postConditionType != 0) {
					Condition postCondition = new BasicCondition();
					postCondition.setValue(postConditionValue);
					postCondition.setType(ConditionType.valueToType(postConditionType));
					activity.setPostCondition(postCondition);					
				}
				if (terminateConditionType != 0) {
					Condition terminateCondition = new BasicCondition();
					terminateCondition.setValue(terminateConditionValue);
					terminateCondition.setType(ConditionType.valueToType(terminateConditionType));
					activity.setTerminateMultiCondition(terminateCondition);		
				}
				activity.setSubstituteEnable(isSubstitue==1);
				activity.setTransferEnable(isTransfer==1);
				activity.setWithdrawEnable(isWithdraw==1);
				activity.setGobackEnable(isGoback==1);
				activity.setAssistEnable(isAssist==1);
				activity.setViewEnable(isView==1);
				activity.setJumpEnable(isJump==1);
				activity.setAuthItemId(authItemId);
				activity.setAuthItemName(authItemName);
				activity.setProcessPass(isProcessPass==1);
				activity.setArchiveFlag(isArchiveFlag==1);
				activity.setReadOnly(isReadOnly==1);		
				activityMap.add(activity);
			}// end while

			// These lookups run only after every row has been read, so none of the nested queries
			// run while rows of this result set are still being consumed.
			Iterator iter = activityMap.iterator();

			while (iter.hasNext()) {

				activity = (Activity) iter.next();
				TransitionRestriction tr = activity.getTransitionRestriction();

				// Only splits need transition references; joins are left as built above.
				if (tr.getSplit() != null) {
					Split split = tr.getSplit();					
					// need get TransitionRefs
					this.getTransitionRefs(activity.getATID(), split.getTransitionReferences(), conn);

					tr.setSplit(split);
				}

				activity.setTransitionRestriction(tr);

				int activityType = activity.getActivityType().getValue();
				String atid = activity.getATID();
				// actual parameters: mode 1 input, mode 2 output
				if (activityType == 2) {
					BlockActivity ba = activity.getBlockActivity();
					// Mode 1 loads input parameters and mode 2 loads output parameters, both keyed
					// by the activity TID.
					this.getActualParameters(atid, "activity", 1, ba.getInputActualParamers(),conn);
					this.getActualParameters(atid, "activity", 2, ba.getOutputActualParamers(),	conn);

					activity.setBlockActivity(ba);
				}

				if (activityType == 3) {
					int implementationType = activity.getImplementationType().getValue();
					if (implementationType == 2) {
						// This cast depends on the first pass having stored a Tool for
						// implementation type 2. The SubFlow cast below relies on the same thing
						// for type 3.
						Tool tool = (Tool) activity.getImplementation();
						this.getActualParameters(atid, "activity", 1, tool.getInputActualParamers(),conn);
						this.getActualParameters(atid, "activity", 2, tool.getOutputActualParamers(),conn);
						activity.setImplementation(tool);
					}
					if (implementationType == 1) {
						// The NoImplementation is replaced by a new one. It carries no parameters
						// to load.
						NoImplementation no = new NoImplementation();
						activity.setImplementation(no);
					}
					if (implementationType == 3) {
						SubFlow subFlow = (SubFlow) activity.getImplementation();
						this.getActualParameters(atid, "activity", 1, subFlow.getInputActualParamers(),conn);
						this.getActualParameters(atid, "activity", 2, subFlow.getOutputActualParamers(),conn);
						activity.setImplementation(subFlow);
					}
				}
				
				ExAttributesEle exAttrs = getTmplExAttrs("0", activity.getATID(), conn);
				activity.setExAttributesEle(exAttrs);
				
				this.getActAssignments(activity.getAssignWorkers(), conn, activity.getPKGTID(),
						activity.getPTID(), activity.getATID());
				this.getEscalationActions(activity.getEscalationActions(), conn, activity.getPKGTID(), "0", activity.getATID());
				this.getActMultiInsInfos(activity.getMultiInsInfos(), conn, activity.getPKGTID(), activity.getPTID(), activity.getATID());

				this.getNotifyInfos(activity.getNotifyInfos(), conn, activity.getPKGTID(), "0",  activity.getATID());
				
				// The deadline lookup is skipped for a null or blank id, so such activities get no
				// DeadLineInfo.
				if(activity.getDeadLineId()!=null && activity.getDeadLineId().trim().length()>0) {
					DeadLineInfo deadInfo = this.getDeadLineInfo(activity.getDeadLineId(),conn);
					activity.setDeadLineInfo(deadInfo);
				}
				
				Map exValues=this.getUserDefinedExValueMap(activity.getPTID(), activity.getATID(), "activity", conn);
				activity.setUserDefinedExValueMap(exValues);
			}
		} catch (SQLException e) {
			// The new SQLException carries no cause. The original error and its stack trace reach
			// only stderr and the log.
			e.printStackTrace();
			log.fatal("Unable to find activities for #" + tid + " type is: " + insideType, e);			
			throw new SQLException("Unable to find activities for #" + tid + " type is: " + insideType);
		} finally {
			// Close failures are swallowed so they cannot replace the method's own result or
			// exception. The result set is closed before its statement.
			try {
				if (rset != null) {
					rset.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}
		}

	}
}
