package com.gallarel.template.storage.db;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.datafield.ActualParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persists workflow template objects into the schema-prefixed WF_TMPL_* tables. All writes go
 * through the caller's connection, and nothing here commits, rolls back or closes it.
 */
public class AbstractTemplateStore implements PackageTemplateStore {
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Writes one activity row and its dependent rows, and returns the new activity tid. When
	 * isCustom is true the tid carries a "c_" prefix, and every dependent row is keyed by that
	 * prefixed value. insideType is stored as given in INSIDE_TYPE. Any failure surfaces as an
	 * SQLException.
	 */
	private String createActivityTmpl(boolean isCustom, WorkflowPackage pkg, Activity activity, Connection conn, String pkgtid, int insideType)
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			log.debug("create new Activity: : " + activity.getName() + ",pkgtid is:" + pkgtid);
			// The sequence value is drawn on the same connection as the inserts that use it.
			String newActTid = IDGeneratorHelper.getNextSeqNo("SQ_WF_TMPL_ACTIVITY", conn);
			if (isCustom) {
				newActTid = "c_" + newActTid;
			}
			// Dependent rows are written before the activity row. If the insert below fails, they
			// stay in place unless the caller rolls back the connection.
			createTmplExAtts(isCustom, activity.getExAttributesEle(), pkgtid, "0", newActTid, conn);
			createActAssignments(isCustom, activity.getAssignWorkers(), conn, pkgtid, activity.getPTID(), newActTid);
			createEscalationActions(isCustom, activity.getEscalationActions(), conn, pkgtid, "0", newActTid);
			createActMultiInsInfos(isCustom, activity.getMultiInsInfos(), conn, pkgtid, activity.getPTID(), newActTid);
			createNotifyInfos(isCustom, activity.getNotifyInfos(), conn, pkgtid, "0", newActTid);

			createTmplUserDefinedExValue(isCustom, pkgtid, newActTid, "activity", activity.getUserDefinedExValueMap(),
					conn);

			// The deadline row is created first so that its id can be bound to DEADLINE_ID. This
			// also sets the id on the passed-in activity.
			if (activity.getDeadLineInfo() != null) {
				String deadLineId = createDeadlineInfo(isCustom, activity.getDeadLineInfo(), conn);
				activity.setDeadLineId(deadLineId);
			}
			StringBuffer sql = new StringBuffer();
			sql.append("INSERT INTO  " + getSchema() + "WF_TMPL_ACTIVITY(");
			sql.append("ACTIVITY_TID,PACKAGE_TID,PROCESS_TID,BLOCK_TID,BLOCK_DID,INSIDE_TYPE,ACTIVITY_DID,");
			sql.append("ACTIVITY_NAME,ACTIVITY_DESCRIPTION,LIMIT2,START_MODE,FINISH_MODE,PRIORITY,");
			sql.append("ICON,DOCUMENTATION,ACTIVITY_TYPE,IS_START,IS_START_BY_CREATOR,IS_END,ACTIVITY_REF_DID,");
			sql.append("BLOCK_INITIAL_DID,IMPLEMENTATION_TYPE,TOOL_DID,ASSIST_DID,VIEW_DID,TOOL_DESCRIPTION,TOOL_TYPE,SUBFLOW_DID,SUBFLOW_TID,SUBFLOW_NAME, ");
			sql.append("SUBFLOW_EXECUTION,IS_SI_TRUE,SI_COST,SI_INSTANTIATION,IS_TIMEESTIMATION_TURE,");
			sql.append("SI_DUARATION,SI_WAITING_TIME,SI_WORKING_TIME,");
			sql.append("IS_TRANSITIONREF_TRUE,TRANSITIONREF_NAME,TRANSITIONREF_TYPE,DESC_EXPRESSION,XPOS,YPOS,");
			sql.append("HEIGHT,WIDTH,INPUT_STRUCT_DID,OUTPUT_STRUCT_DID,ROUTE_TYPE,");
			sql.append("PROGRAM_TYPE,IS_KEEP_TASKS,IS_SIGNLE_ACT_INS,IS_RELE_CONTAINER_DL, ASSIGN_TYPE, PULL_TYPE, PUSH_TYPE,IS_SET_USER_DEFINED,DEADLINE_ID,");
			sql.append("PRECONDITION,PRECONDITION_TYPE,POSTCONDITION,POSTCONDITION_TYPE,TERMINATECONDITION,TERMINATECONDITION_TYPE,");
			sql.append("IS_SUBSTITUTE_ENABLE,IS_TRANSFER_ENABLE,IS_JUMP_ENABLE,IS_ASSIST_ENABLE,IS_VIEW_ENABLE,IS_WITHDRAW_ENABLE,IS_GOBACK_ENABLE,AUTH_ITEM_ID,AUTH_ITEM_NAME,IS_PROCESS_PASS,IS_ARCHIVE_FLAG,IS_READONLY ) ");
			// There are 76 placeholders, bound strictly by position in the column order above.
			// Adding or removing a column means changing the column list, this list and the
			// binding sequence together.
			sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt = conn.prepareStatement(sql.toString());
			if (sqlLog.isDebugEnabled()) {
				sqlLog.debug(sql.toString());
			}
			// i is the 1-based parameter index. Every if/else pair below binds the same number of
			// parameters on each side, so later columns stay aligned whichever branch runs.
			int i = 0;
			stmt.setString(++i, newActTid);
			stmt.setString(++i, pkgtid);
			stmt.setString(++i, activity.getPTID());
			stmt.setString(++i, activity.getBTID());
			stmt.setString(++i, activity.getBDID());
			stmt.setInt(++i, insideType);
			stmt.setString(++i, activity.getId());
			stmt.setString(++i, activity.getName());
			stmt.setString(++i, activity.getDescription());
			if (activity.getLimit() != null) {
				stmt.setString(++i, activity.getLimit().toString());
			} else {
				stmt.setString(++i, null);
			}
			stmt.setInt(++i, activity.getStartMode().getValue());
			stmt.setInt(++i, activity.getFinishMode().getValue());
			stmt.setInt(++i, activity.getPriority());
			stmt.setString(++i, activity.getIcon());
			stmt.setString(++i, activity.getDocumentation());
			stmt.setInt(++i, activity.getActivityType().getValue());
			// Boolean properties are stored as 1 or 0 integers throughout this row.
			if (activity.isStart()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			if (activity.isStartByCreator()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			if (activity.isEnd()) {
				stmt.setInt(++i, 1);
			} else {
				stmt.setInt(++i, 0);
			}
			// activity type 2: block activity
			if (activity.getActivityType().getValue() == 2) {
				stmt.setString(++i, activity.getBlockActivity().getActivitySetRef());
				stmt.setString(++i, activity.getBlockActivity().getInitialActivityDID());
			} else {
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			}

			// activity type 3: implementation; implementation type 2: tool, 3: subflow
			if (activity.getActivityType().getValue() == 3) {
				stmt.setInt(++i, activity.getImplementationType().getValue());
				if (activity.getImplementationType().getValue() == 2) {
					stmt.setString(++i, ((Tool) activity.getImplementation()).getDID());
					stmt.setString(++i, activity.getAssistAppDID());
					stmt.setString(++i, activity.getViewAppDID());
					stmt.setString(++i, ((Tool) activity.getImplementation()).getDescription());
					if (((Tool) activity.getImplementation()).getToolType() != null) {
						stmt.setInt(++i, ((Tool) activity.getImplementation()).getToolType().getValue());
					} else {
						stmt.setInt(++i, 0);
					}
				} else {
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}

				if (activity.getImplementationType().getValue() == 3) {
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getDID());
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getTID());
					stmt.setString(++i, ((SubFlow) activity.getImplementation()).getName());
					if (((SubFlow) activity.getImplementation()).getExecution() != null) {
						stmt.setInt(++i, ((SubFlow) activity.getImplementation()).getExecution().getValue());
					} else {
						stmt.setInt(++i, 0);
					}
				} else {
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}

			// Both branches bind 7 parameters, IS_SI_TRUE through SI_WORKING_TIME. A missing time
			// estimation still fills its 4 slots with 0 and nulls.
			if (activity.getSimulationInformation() == null) {
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
				stmt.setString(++i, null);
			} else {
				stmt.setInt(++i, 1);
				stmt.setString(++i, activity.getSimulationInformation().getCost());
				stmt.setInt(++i, activity.getSimulationInformation().getInstantiationType().getValue());
				if (activity.getSimulationInformation().getTimeEstimation() == null) {
					stmt.setInt(++i, 0);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
					stmt.setString(++i, null);
				} else {
					stmt.setInt(++i, 1);
					if (activity.getSimulationInformation().getTimeEstimation().getDuration() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getDuration().toString());
					} else {
						stmt.setString(++i, null);
					}
					if (activity.getSimulationInformation().getTimeEstimation().getWaitingTime() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWaitingTime().toString());
					} else {
						stmt.setString(++i, null);
					}
					if (activity.getSimulationInformation().getTimeEstimation().getWorkingTime() != null) {
						stmt.setString(++i, activity.getSimulationInformation().getTimeEstimation().getWorkingTime().toString());
					} else {
						stmt.setString(++i, null);
					}

				}
			}
			// If both a join and a split are present, the split is checked second and overwrites
			// the join, so the name stored is "Split". If neither is present, the name is an empty
			// string with type 0, unlike the null name stored when there is no restriction at all.
			if (activity.getTransitionRestriction() != null) {
				stmt.setInt(++i, 1);
				String trName = "";
				int trType = 0;
				if (activity.getTransitionRestriction().getJoin() != null) {
					trName = "Join";
					trType = activity.getTransitionRestriction().getJoin().getType().getValue();
				}
				if (activity.getTransitionRestriction().getSplit() != null) {
					trName = "Split";
					trType = activity.getTransitionRestriction().getSplit().getType().getValue();
				}
				stmt.setString(++i, trName);
				stmt.setInt(++i, trType);
			} else {
				stmt.setInt(++i, 0);
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			stmt.setString(++i, activity.getDescXpression());
			stmt.setLong(++i, activity.getXPOS());
			stmt.setLong(++i, activity.getYPOS());
			stmt.setLong(++i, activity.getHeight());
			stmt.setLong(++i, activity.getWidth());
			stmt.setString(++i, activity.getInputStructDID());
			stmt.setString(++i, activity.getOutputStructDID());
			if (activity.getRouteType() != null) {
				stmt.setInt(++i, activity.getRouteType().getValue());
			} else {
				stmt.setInt(++i, 0);
			}
			stmt.setInt(++i, activity.getComponentType().getValue());

			stmt.setInt(++i, activity.getKeepTasksFlag() ? 1 : 0);

			stmt.setInt(++i, activity.getSingleAvailableActInsFlag() ? 1 : 0);
			
			stmt.setInt(++i, activity.isReleContainerDeadline() ? 1 : 0);
				
			// When a type is null, the fixed values 2, 2 and 1 are written for ASSIGN_TYPE,
			// PULL_TYPE and PUSH_TYPE respectively.
			if (activity.getTaskCreationType() != null) {
				stmt.setInt(++i, activity.getTaskCreationType().getValue());
			} else {
				stmt.setInt(++i, 2);
			}
			
			if (activity.getPullTaskType() != null) {
				stmt.setInt(++i, activity.getPullTaskType().getValue());
			} else {
				stmt.setInt(++i, 2);
			}
			
			if (activity.getPushTaskType() != null) {
				stmt.setInt(++i, activity.getPushTaskType().getValue());
			} else {
				stmt.setInt(++i, 1);
			}
			
			stmt.setInt(++i, activity.getUserDefinedFlag() ? 1 : 0);

			stmt.setString(++i, activity.getDeadLineId());

			// Each of the three conditions binds a value and a type. A missing condition or a
			// missing type stores null or 0 rather than skipping a slot.
			Condition preCondition = activity.getPreCondition();
			if (preCondition != null) {
				stmt.setString(++i, preCondition.getValue());
				if (preCondition.getType() != null) {
					stmt.setInt(++i, preCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			Condition postCondition = activity.getPostCondition();
			if (postCondition != null) {
				stmt.setString(++i, postCondition.getValue());
				if (postCondition.getType() != null) {
					stmt.setInt(++i, postCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}

			Condition terminateCondition = activity.getTerminateMultiCondition();
			if (terminateCondition != null) {
				stmt.setString(++i, terminateCondition.getValue());
				if (terminateCondition.getType() != null) {
					stmt.setInt(++i, terminateCondition.getType().getValue());
				} else {
					stmt.setInt(++i, 0);
				}
			} else {
				stmt.setString(++i, null);
				stmt.setInt(++i, 0);
			}
			stmt.setInt(++i, activity.isSubstituteEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isTransferEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isJumpEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isAssistEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isViewEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isWithdrawEnable() ? 1 : 0);
			stmt.setInt(++i, activity.isGobackEnable() ? 1 : 0);
			
			stmt.setString(++i, activity.getAuthItemId());
			stmt.setString(++i, activity.getAuthItemName());
			stmt.setInt(++i, activity.isProcessPass() ? 1 : 0);
			stmt.setInt(++i, activity.isArchiveFlag() ? 1 : 0);
			stmt.setInt(++i, activity.isReadOnly() ? 1 : 0);
			stmt.executeUpdate();
			// The statement is closed here before the parameter inserts. The close in the finally
			// block then acts on an already closed statement, which JDBC treats as a no-op.
			stmt.close();

			// Actual parameters come from the block activity for type 2, or from the tool or
			// subflow for type 3. They are written only after the activity row exists, and each
			// one is keyed by newActTid.
			List actualParameters = null;
			if (activity.getActivityType().getValue() == 2) {
				actualParameters = activity.getBlockActivity().getActualParameters();
			}
			if (activity.getActivityType().getValue() == 3) {
				if (activity.getImplementationType().getValue() == 2) {
					actualParameters = ((Tool) activity.getImplementation()).getActualParameters();
				}
				if (activity.getImplementationType().getValue() == 3) {
					actualParameters = ((SubFlow) activity.getImplementation()).getActualParameters();
				}
			}
			if (actualParameters != null) {
				Set ids = new HashSet();
				for (Iterator iterator = actualParameters.iterator(); iterator.hasNext();) {
					ActualParameter actualParameter = (ActualParameter) iterator.next();
					if (ids.contains(actualParameter.getStructId())) {
						continue;
					}
					createActualParameter(isCustom, actualParameter, conn, newActTid, "activity");
				}
			}
			return newActTid;
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Unable to create activity for #" + activity.getName(), e);
		        throw new SQLException("Unable to create activity for #"+ activity.getName());
		} catch (Exception ee) {
			ee.printStackTrace();
			log.fatal("Unable to create activity for #" + activity.getName(), ee);
		        throw new SQLException("Unable to create activity for #"+ activity.getName());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ee) {
			}
		}
	}
}
