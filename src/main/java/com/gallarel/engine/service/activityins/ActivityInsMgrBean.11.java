package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ReadOnlyContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.MultiActInsInfo;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates activity instances from template activities and builds containers from process data.
 */
public class ActivityInsMgrBean extends MFServiceBean {

	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * These stores are fetched lazily on first use and then kept.
	 */
	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;

	private List createNewActivityInses(int type, Activity newActivity,
			ActivityInstanceVO preActivityIns, DataStruct processData,
			ProcessInstanceVO processIns,
			PotentialOwners performers, HashMap performersList, String userId,
			Transition transition, String transitionDID,
			boolean isAssignOldExecutor, String parallelId, MFUser user,
			Connection conn, Connection orgConn) throws Exception {
		List newActInses = new ArrayList();

		List multiInfos = newActivity.getMultiInsInfos();
		// Only the first multi-instance entry decides how many instances are made; the other
		// entries only supply per-instance values. After the loop, processData still holds the
		// values of the last instance.
		if (multiInfos != null && multiInfos.size() > 0) {
			MultiActInsInfo multiInfo = (MultiActInsInfo) multiInfos.get(0);
			String variableId = multiInfo.getVariableId();
			String variableValue = "";
			// An expression variable is evaluated and then treated as "multiInsId". It is copied
			// into process data only when a member with that name exists.
			if (variableId != null && variableId.startsWith("${")) {
				variableValue = AssignmentHelper.getExpressionValue(variableId);
				variableId = "multiInsId";
			} else {
				variableValue = processData.getString(variableId);
			}
			if (variableValue == null) {
				variableValue = "";
			}
			String token = multiInfo.getToken();
			StringTokenizer stringtokenizer = new StringTokenizer(variableValue);
			ActivityInstanceVO actIns = null;
			String subVariableValue;
			int i = 0;

			Map initialOtherVariableValue = new HashMap();
			while (stringtokenizer.hasMoreTokens()) {

				// nextToken(token) switches the tokenizer to the characters of token as
				// delimiters, and they stay in force for later calls. The hasMoreTokens check
				// before the first token still uses whitespace, so a blank value creates no
				// instances. Runs of delimiters collapse, so "a,,b" with "," gives two instances,
				// "a" and "b".
				subVariableValue = stringtokenizer.nextToken(token);
				if (processData.getMemberNames().contains(variableId))
					processData.setString(variableId, subVariableValue);
				for (int k = 1; k < multiInfos.size(); k++) {
					MultiActInsInfo otherMultiInfo = (MultiActInsInfo) multiInfos
							.get(k);
					String otherVariableId = otherMultiInfo.getVariableId();
					String otherToken = otherMultiInfo.getToken();
					String[] otherVariableValues = null;
					String otherVariableValue = "";
					// On the first pass each other variable is split and cached before line 131
					// overwrites it with one element. Later passes must read the cache, because
					// processData then holds only the previous element.
					if (i == 0) {
						String value = processData.getString(otherVariableId);
						if (value != null) {
							// split takes a regular expression and keeps interior empty fields, so
							// its element count can differ from the tokenizer's count for the same
							// text.
							otherVariableValues = value.split(otherToken);
							if (otherVariableValues != null) {
								initialOtherVariableValue.put(otherVariableId,
										otherVariableValues);
							}
							if (otherVariableValues != null
									&& otherVariableValues.length > i) {
								// Other variables are paired by position: value "x,y" gives "x" to
								// the first instance and "y" to the second. An instance past the
								// end of the list, or a variable that was null on the first pass,
								// gets "".
								otherVariableValue = otherVariableValues[i];
							}
						}
					} else {
						otherVariableValues = (String[]) initialOtherVariableValue
								.get(otherVariableId);
						if (otherVariableValues != null
								&& otherVariableValues.length > i) {
							otherVariableValue = otherVariableValues[i];
						}
					}
					if (otherVariableValue == null) {
						otherVariableValue = "";
					}
					processData.setString(otherVariableId, otherVariableValue);
				}

				actIns = createNewActivityIns(type, newActivity, preActivityIns,
						processData, processIns, performers, performersList,
						userId, transition, transitionDID, isAssignOldExecutor,
						parallelId, user, conn, orgConn);
				// A null result means the precondition failed or an available instance was reused.
				// So the list can be shorter than the token count, or empty.
				if (actIns != null) {
					newActInses.add(actIns);
				}
				i++;
			}

		} else {
			ActivityInstanceVO actIns = createNewActivityIns(type,
					newActivity, preActivityIns, processData, processIns,
					performers, performersList, userId, transition,
					transitionDID, isAssignOldExecutor, parallelId, user, conn,
					orgConn);
			if (actIns != null) {
				newActInses.add(actIns);
			}
		}
		return newActInses;
	}

	private ActivityInstanceVO createNewActivityIns(int type,
			Activity newActivity, ActivityInstanceVO preActivityIns,
			DataStruct processData, ProcessInstanceVO processIns,
			PotentialOwners performers, HashMap performersList, String userId,
			Transition transition, String transitionDID,
			boolean isAssignOldExecutor, String parallelId, MFUser user,
			Connection conn, Connection orgConn) throws Exception {
		boolean evalFlag = false;
		if (newActivity.getPreCondition() != null
				&& newActivity.getPreCondition().getValue() != null
				&& newActivity.getPreCondition().getValue().trim().length() > 0) {

			log.debug(new StringBuilder(String.valueOf(newActivity.getName())).append(
					newActivity.getATID()).append("precondition is:").append(
					newActivity.getPreCondition().getValue()).toString());

			Map nameMap = this.templateQueryStore.getProcessDataNameMap(
					newActivity.getPTID(), conn);
			evalFlag = ConditionHelper.evaluate(preActivityIns.getPiid(),
					preActivityIns.getAiid(), newActivity.getPreCondition(),
					processData, nameMap, processIns.getStarter(),
					preActivityIns.getStarterId(), user, conn);
			if (!evalFlag) {
				return null;
			}
		}

		if (this.activityStore == null) {
			this.activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
		}
		boolean isReturnSplitIns = false;
		// With the single-available flag, an open instance of this activity is reused by updating
		// its task starter, and no instance is created. Otherwise a parallel split that already
		// ran here marks the new instance as a join item.
		if (newActivity.getSingleAvailableActInsFlag()) {
			String actInsId = this.activityStore.getAvailableActInsIdByPIIDAndATID(
					preActivityIns.getPiid(), newActivity.getATID(), conn);

			log.debug(new StringBuilder("create new activity:").append(
					newActivity.getName()).append(
					", is singleAvailableActIns, the actInsId is:")
					.append(actInsId).toString());

			if (actInsId != null) {
				TaskStore workItemStore = TaskDAO
						.getTaskStore();
				workItemStore.updateStarterInfo(actInsId, userId, conn);
				return null;
			}
			TransitionRestriction restriction = newActivity
					.getTransitionRestriction();
			if ((restriction != null)
					&& (restriction.getSplit() != null)
					&& (restriction.getSplit().getType().getValue() == 1)) {
				String preActInsId = this.activityStore.getLatestActIID(
						preActivityIns.getPiid(), newActivity.getATID(),
						conn);
				if ((preActInsId != null) && (preActInsId.trim().length() > 0))
					isReturnSplitIns = true;
			}
		}
		if (this.templateQueryStore == null) {
			this.templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		// processIns may be null; it is loaded from the predecessor's process instance.
		if (processIns == null) {
			if (this.processStore == null) {
				this.processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
			}
			processIns = this.processStore.getProcessInsByIdForQuery(
					preActivityIns.getPiid(), conn);
		}
		// One timestamp is shared so the activated, started and last-modified dates are equal.
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		ActivityInstanceVO activityIns = new ActivityInstanceVO();

		activityIns.setActivityName(newActivity.getName());
		activityIns.setActivityType(newActivity.getActivityType().getValue());
		activityIns.setAtid(newActivity.getATID());
		activityIns.setAdid(newActivity.getId());
		activityIns.setActivedDate(curTime);
		activityIns.setWorkDuration(0L);

		if ((transition != null) && (transition.isGoBack())) {
			activityIns.setGoBackFlag(true);
		}
		if (isReturnSplitIns) {
			activityIns.setJoinItemFlag(true);
		}
		if ((transitionDID != null) && (transitionDID.trim().length() > 0))
			activityIns.setFromTransitionDid(transitionDID);
		else if (transition != null) {
			activityIns.setFromTransitionDid(transition.getId());
		}

		if (newActivity.getActivityType().getValue() == 2)
			activityIns.setActivityType(2);
		if (newActivity.getActivityType().getValue() == 1) {
			activityIns.setActivityType(1);
		}
		boolean isRouteStart = false;
		if (newActivity.getActivityType().getValue() == 3) {
			if (newActivity.getImplementationType().getValue() == 3) {
				activityIns.setActivityType(3);
			}
			// A start activity with no application DID is recorded as type 1. For component types
			// 1 and 3, application types 4 or 8, or a missing application or DID, give type 4, and
			// any other application gives 6. Other component types keep the template type.
			if (newActivity.getImplementationType().getValue() == 2) {
				Tool tool = (Tool) newActivity.getImplementation();
				String appdid = tool.getDID();
				tool.getDID();
				if ((newActivity.isStart())
						&& ((appdid == null) || (appdid.trim().length() == 0))) {
					isRouteStart = true;
					activityIns.setActivityType(1);
				} else {
					int comValue = newActivity.getComponentType().getValue();
					if ((comValue == 1) || (comValue == 3)) {
						WorkflowProcess process = this.templateQueryStore
								.getProcessTempl(newActivity.getPTID(), conn);
						if ((appdid != null) && (appdid.trim().length() > 0)) {
							Application app = process.getApplication(appdid);
							if (app != null) {
								if ((4 == app.getApplicationType().getValue())
										|| (8 == app.getApplicationType()
												.getValue())) {
									activityIns.setActivityType(4);
								} else
									activityIns.setActivityType(6);
							} else {
								activityIns.setActivityType(4);
							}
						} else
							activityIns.setActivityType(4);
					}
				}
			}
		}
		if (newActivity.getStartMode().getValue() == 2) {
			activityIns.setStartMode(2);
		} else {
			activityIns.setStartMode(1);
		}
		if (newActivity.getFinishMode().getValue() == 2) {
			activityIns.setFinishMode(2);
		} else {
			activityIns.setFinishMode(1);
		}
		// Type 4 puts the new instance inside a block whose container is the predecessor. Type 5
		// starts a subflow under the predecessor, and the process fields then come from
		// processIns. Every other type inherits the predecessor's container fields.
		if (type == 4) {
			activityIns.setBlockName(preActivityIns.getActivityName());
			activityIns.setBiid(preActivityIns.getAiid());
			activityIns.setBtid(preActivityIns.getAtid());
			activityIns.setSubflowIID(null);
			activityIns.setSubflowTID(null);
			activityIns.setInsideType(2);
		} else if (type == 5) {
			activityIns.setBlockName(null);
			activityIns.setBiid(null);
			activityIns.setBtid(null);
			activityIns.setSubflowIID(preActivityIns.getAiid());
			activityIns.setSubflowTID(preActivityIns.getAtid());
			activityIns.setInsideType(1);
		} else {
			activityIns.setBlockName(preActivityIns.getBlockName());
			activityIns.setBiid(preActivityIns.getBiid());
			activityIns.setBtid(preActivityIns.getBtid());
			activityIns.setSubflowIID(preActivityIns.getSubflowIID());
			activityIns.setSubflowTID(preActivityIns.getSubflowTID());
			activityIns.setInsideType(preActivityIns.getInsideType());
		}
		if (type == 5) {
			activityIns.setProcessName(processIns.getProcessName());
			activityIns.setPiid(processIns.getPiid());
			activityIns.setPtid(processIns.getPtid());
			activityIns.setPdid(processIns.getPdid());
		} else {
			activityIns.setProcessName(preActivityIns.getProcessName());
			activityIns.setPiid(preActivityIns.getPiid());
			activityIns.setPtid(preActivityIns.getPtid());
			activityIns.setPdid(preActivityIns.getPdid());
		}
		activityIns.setFromActInsId(preActivityIns.getAiid());

		if (this.templateQueryStore == null) {
			this.templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		Activity preActivity = this.templateQueryStore.getActivityTempl(
				preActivityIns.getAtid(), conn);
		if ((preActivity.getTaskCreationType() != null)
				&& (preActivity.getTaskCreationType().getValue() == 3)) {
			// userId "abc" gives "u_abc"; a null userId gives "u_null".
			activityIns.setErrorReason(new StringBuilder("u_").append(userId).toString());
		}
		TransitionRestriction restriction = newActivity
				.getTransitionRestriction();
		if (restriction != null) {
			Split split = restriction.getSplit();
			if ((split != null) && (split.getType().getValue() == 1)) {
				activityIns.setIsParallelItem(1);
			}
			Join join = restriction.getJoin();
			if (join != null) {
				activityIns.setJoinItemFlag(true);
			}
		}

		String desc = newActivity.getDescXpression();
		if (newActivity.getActivityType().getValue() != 1) {
			desc = EngineUtil.translateVariables(desc, processData);
		}
		activityIns.setDesc(desc);
		activityIns.setLastModifieddate(curTime);
		// The higher priority wins, and a tie takes the activity's. Process 5 with activity 3
		// gives 5.
		if (processIns.getPriority() > newActivity.getPriority())
			activityIns.setPriority(processIns.getPriority());
		else {
			activityIns.setPriority(newActivity.getPriority());
		}
		activityIns.setStartedDate(curTime);

		if ((userId != null) && (userId.trim().length() != 0))
			activityIns.setStarterId(userId);
		else {
			activityIns.setStarterId(preActivityIns.getStarterId());
		}
		activityIns.setLastModifieddate(curTime);

		activityIns.setStatus(1);

		caculateActivityExAttrs(newActivity, activityIns, processData);

		// An explicit parallelId always wins. Type 2 uses the predecessor as the split itself.
		// Type 3 inherits the predecessor's ID. Type 1 takes the ID of the split that opened the
		// predecessor's branch, one level up. If that split instance does not exist, the ID is
		// left unset.
		if ((parallelId != null) && (parallelId.trim().length() > 0))
			activityIns.setParallelID(parallelId);
		else if ((type == 2)
				|| (type == 3)
				|| (type == 1)) {
			if (type == 2) {
				activityIns.setParallelID(preActivityIns.getAiid());
			} else if (type == 3) {
				activityIns.setParallelID(preActivityIns.getParallelID());
			} else if (type == 1) {
				ActivityInstanceVO parentSplictActIns = null;
				try {
					parentSplictActIns = this.activityStore.getActivityInsById(
							preActivityIns.getParallelID(), false, conn);
					activityIns.setParallelID(parentSplictActIns.getParallelID());
				} catch (ActivityInsNotExistException e) {
				}
			}
		} else {
			activityIns.setParallelID(null);
		}

		if (newActivity.isEnd()) {
			activityIns.setIsEndActivity(1);
		} else {
			activityIns.setIsEndActivity(0);
		}
		DeadLineInfo deadLineInfo = newActivity.getDeadLineInfo();
		Timestamp expectedTime = DeadLineHelper.caculateExpectedTime(
				deadLineInfo, processData);

		activityIns.setExpiredDate(expectedTime);
		// The block instance is looked up through biid, so the container fields set above must
		// already be in place.
		if (newActivity.isReleContainerDeadline()) {
			String biid = activityIns.getBiid();
			ActivityInstance blockIns = this.activityStore
					.getActivityInsById(biid, false, conn);
			activityIns.setContainerExpiredDate(blockIns.getExpiredDate());
		}

		// Later steps use the instance returned by the store, not the local object.
		activityIns = this.activityStore.createActivityIns(
				activityIns, conn);

		// Tasks are created here only for start mode 2.
		if (newActivity.getStartMode().getValue() == 2) {
			createTasks(newActivity, activityIns, processData,
					processIns.getStarter(), performers, performersList,
					transition, isAssignOldExecutor, user, conn, orgConn);
		}

		// A go-back transition fires the go-back actions and notifications instead of the created
		// ones, never both.
		if ((transition != null) && (transition.isGoBack())) {
			List createActions = newActivity
					.getActionsByEventType(EventType._GOBACKED);
			EscalationActionHelper.executeActions(createActions, processData,
					processIns, activityIns, user, this.curSessionId, conn);
			List createNotifys = newActivity
					.getNotifysByEventType(EventType._GOBACKED);
			NotifyHelper.executeNotifys(createNotifys, processIns, activityIns,
					processData, user, conn, orgConn);
		} else {
			List createActions = newActivity
					.getActionsByEventType(EventType._CREATED);
			EscalationActionHelper.executeActions(createActions, processData,
					processIns, activityIns, user, this.curSessionId, conn);
			List createNotifys = newActivity
					.getNotifysByEventType(EventType._CREATED);
			NotifyHelper.executeNotifys(createNotifys, processIns, activityIns,
					processData, user, conn, orgConn);
		}
		EscalationActionHelper.initActivityEscalationActions(newActivity,
				activityIns, processData);
		NotifyHelper.initActivityNotifys(newActivity, activityIns, processData);
		Timestamp time = null;
		if (expectedTime != null) {
			// The timeout trigger fires 200 ms after the expected time, for example 1000 ms
			// becomes 1200 ms. With no deadline the time passed is null.
			time = new Timestamp(expectedTime.getTime() + 200L);
		}
		EscalationActionHelper.createActTimeOutTrigger(newActivity,
				activityIns, time);
		return activityIns;
	}

	/**
	 * Fills the eight extended attributes from each default value and mapping. When the activity
	 * has no extended attributes, the instance's attributes are left as they are.
	 */
	private void caculateActivityExAttrs(Activity activity,
			ActivityInstanceVO actIns, DataStruct processData) {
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
	 * Change the input string with variables to ReadOnlyContainer
	 * 
	 * @param inputData
	 *            , input data includes data template and real data
	 * @return data template and real data with common format of struct
	 * @throws MFFoundationException
	 */
	public ReadOnlyContainer convertToCommonKey(DataStruct inputData)
			throws MFFoundationException, MFException {
		// ProcessInfo and ActivityInfo are skipped, and members of unlisted types are dropped.
		BasicReadOnlyContainer container = new BasicReadOnlyContainer();

		List members = inputData.getMemberNames();
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			String memberName = (String) iter.next();
			if (("ProcessInfo".equals(memberName))
					|| ("ActivityInfo".equals(memberName))) {
				continue;
			}

			int type = inputData.getType(memberName);
			// The text up to the first dot is replaced: "Order.amount" becomes "InputData.amount".
			// A name without a dot gives "InputData." plus the whole name.
			int index = memberName.indexOf(".");
			String commMemName = new StringBuilder("InputData.")
					.append(memberName.substring(index + 1)).toString();

			switch (type) {
			case 1:
				container.setInitialString(memberName, inputData
						.getString(memberName));
				break;

			case 2:
				container.setInitialDouble(memberName, inputData
						.getDouble(memberName));
				break;

			case 3:
				container.setInitialInt(memberName, inputData.getInt(memberName));
				break;

			case 4:
				container
						.setInitialLong(memberName, inputData.getLong(memberName));
				break;

			case 5:
				// Only dates and booleans are stored under the InputData name; types 1 to 4 keep
				// the original member name.
				container.setInitialDate(commMemName, inputData.getDate(memberName));
				break;

			case 6:
				container.setInitialBoolean(commMemName, inputData
						.getBoolean(memberName));
				break;
			default:
				break;
			}
		}
		return container;
	}

}
