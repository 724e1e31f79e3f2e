package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.service.substitute.SubstituteHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.activity.OrgRelationType;
import com.gallarel.template.object.participant.BasicParticipant;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {
	private String curSessionId; 
	private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * These stores are fetched lazily on first use and then cached on this bean.
	 */
	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;
	/**
	 * 动态拉的方式创建workitem
	 *
	 */
	private void createDynamicPullWorkers(ActivityInstance actIns, Activity newActivity, DataStruct processData, String piid,
			String ptid, String procStarter, String actStarter, MFUser user, Connection conn, Connection orgConn) 
	throws MFFoundationException, TemplateNotExist {
		// The first assignment whose condition is absent or evaluates true wins, so the order of
		// the template list matters. If none matches, no task is created.
		ActivityAssignment assignment = null;
		List assignments = newActivity.getAssignWorkers();
		Iterator iter = assignments.iterator();
		while (iter.hasNext()) {
			ActivityAssignment candidate = (ActivityAssignment) iter.next();
			Condition condition = candidate.getCondition();
			if (condition == null) {
				assignment = candidate;
				break;
			}
			Map nameMap = templateQueryStore.getProcessDataNameMap(newActivity.getPTID(), conn);
			boolean evalFlag = ConditionHelper.evaluate(actIns.getPiid(), actIns.getAiid(), condition,
					processData, nameMap, procStarter, actIns.getStarterId(), user, conn);
			if (evalFlag) {
				assignment = candidate;
				break;
			}
		}
		if (assignment == null) {
			return;
		}
		// DEPANDROLE is also the default when neither role nor department is selected.
		TaskType assigneeType = TaskType.DEPANDROLE;
		if(assignment.isSelectRole() && assignment.isSelectDep()){
			assigneeType=TaskType.DEPANDROLE;
		} else if (assignment.isSelectRole()) {
			assigneeType = TaskType.ROLE;
		} else if(assignment.isSelectDep()){
			assigneeType = TaskType.DEP;
		}
		String roleId = assignment.getRoleValue();
		if(assignment.isSelectRole()){
			// Source type 2 means the role value names a variable that is resolved from the
			// process data.
			if (assignment.getRoleFromType().getValue() == 2) {
				roleId = EngineUtil.translateSingleVariable(roleId, processData);
			}
		}
		log.debug("..the roleId is:" + roleId);
		String depId = assignment.getDepValue();
		if(assignment.isSelectDep()){
			// For source type 3 the department value holds an org relation type. Relations 1, 2
			// and 3 start from the process starter, all others from the activity starter.
			if (assignment.getDepFromType().getValue() == 3) {
				OrgRelationType orgRelationType = OrgRelationType.stringToType(depId);
				String userId = "";
				if (orgRelationType.getValue() != 1
						&& orgRelationType.getValue() != 2
						&& orgRelationType.getValue() != 3) {
					userId = actStarter;
				} else {
					userId = procStarter;
				}
				IdentityStore organizationModule = OrganizationDAO.getOrganizationStore();
				List depIds = organizationModule.getDepIdsOfUser(userId, conn);
				if (!CommonUtil.isNullOrEmpty(depIds)) {
					// Only the user's first department is used. If the user has none, depId keeps
					// its previous value.
					depId = (String) depIds.get(0);
				}
				// Relations 2 and 5 go up to the parent department. Relations 3 and 6 use the
				// user's organization instead.
				if (orgRelationType.getValue() == 2 
						|| orgRelationType.getValue() == 5) {
					depId = organizationModule.getParentDepIdOfDep(depId, conn);
				} else if (orgRelationType.getValue() == 3
						|| orgRelationType.getValue() == 6) {
					depId = organizationModule.getOrgIdOfUser(userId, conn);
				}

			} else if (assignment.getDepFromType().getValue() == 2) {
				depId = EngineUtil.translateSingleVariable(depId, processData);
			}
		}
		log.debug("..the depId is:" + depId);
		TaskStore workItemStore = TaskDAO.getTaskStore();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		TaskStatus status = TaskStatus.READY;
		
		workItemStore.createTaskOfActivity2(actIns, curTime, status.getValue(), assigneeType, depId, roleId, conn);
	}

	/**
	 * 创建工作项的入口
	 *
	 * @param newActivity
	 * @param activityIns
	 * @param processData
	 * @param procStarter
	 * @param members
	 * @param conn
	 * @throws MFFoundationException
	 */
	private void createTasks(Activity newActivity, ActivityInstanceVO activityIns,
			DataStruct processData, String procStarter, PotentialOwners members, HashMap performersList,
			Transition transition, boolean isAssignOldExecutor, MFUser user, Connection conn, Connection orgConn)
			throws NullVariableException, TemplateNotExist, MFException,
			MFFoundationException {
		Set users = null;
		TaskStore workItemStore = TaskDAO.getTaskStore();
		IdentityStore orgStore = null;
		// When a performers map is given, its entry for this activity replaces the passed members,
		// even when that entry is null.
		if (performersList != null) {
			members = (PotentialOwners) performersList.get(newActivity.getId());
		}
		PotentialOwners actualOwners = new PotentialOwners();
		if (members != null && members.getUsers() != null && members.getUsers().size() > 0) {
			Iterator iter = members.getUsers().iterator();
			while (iter.hasNext()) {
				String value = (String) iter.next();
				if (value != null && value.trim().length() > 0) {
					actualOwners.addUser(value);
				}
			}
		}
		if (actualOwners != null && actualOwners.getUsers() != null && actualOwners.getUsers().size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("activity ace members been parsed,the user size is:"
						+ actualOwners.getUsers().size() + " the passed users is:" + actualOwners.getUsers());
			}
			List persons = actualOwners.getUsers();
			// A LinkedHashSet keeps the given order of explicit owners and drops duplicates.
			users = new LinkedHashSet();
			users.addAll(persons);
		} else {
			
			//处理原执行者再次被寻址到的问题
			if (transition != null && transition.isGoBack() && transition.isOriginalPF()) {
				log.debug("transition isGoBack#" + transition.isGoBack()
						+ ",is originalPF#" + transition.isOriginalPF());
				String executor = null;
				if (executor == null) {
					if (activityStore == null) {
						activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					}
					executor = activityStore.getLatestExecutorByPIAndAT(activityIns.getPiid(), newActivity.getATID(), 
							activityIns.getFromActInsId() , conn);
				}
				if (executor != null && executor.trim().length() != 0) {
					users = new HashSet();
					users.add(executor);
				}
				log.debug("the original executor is:" + executor);
			}

			if (users == null || users.size() == 0) {
				// Creation type 2 with pull type 1 creates a single pull task and returns here, so
				// substitution and the later owner handling are skipped.
				if (newActivity.getTaskCreationType().getValue() == 2
						&& newActivity.getPullTaskType().getValue() == 1) {
					createDynamicPullWorkers(activityIns, newActivity, processData, activityIns.getPiid(), activityIns
							.getPtid(), procStarter, activityIns.getStarterId(), user, conn, orgConn);
					return;
				}
				users = new LinkedHashSet();
				List persons = AssignmentHelper.getAvailableWorkers(newActivity, processData, activityIns.getPiid(),
						activityIns.getPtid(), procStarter,activityIns.getStarterId(), user, conn, orgConn);
				if (orgStore == null) {
					orgStore = OrganizationDAO.getOrganizationStore();
				}
				if (persons.size() > 0) {
					Iterator iter = persons.iterator();
					while (iter.hasNext()) {
						String personId = (String) iter.next();
						users.add(personId);
					}
				}
				// For creation type 1, one owner is picked from the candidates, either by round
				// robin or by least load. With one candidate there is nothing to pick.
				if (newActivity.getTaskCreationType().getValue() == 1) {
					Set fullUserIds = new HashSet();
					if (users != null) {
						fullUserIds.addAll(users);
					}
					if (newActivity.getPushTaskType().getValue() == 1) {
						String curUserId = null;
						if (fullUserIds.size() > 1) {
							// Round robin over the sorted candidates: the user after the previous
							// executor is chosen, wrapping to the first. With sorted [a, b, c],
							// previous c gives a and previous a gives b. An unknown or missing
							// previous executor also gives the first.
							List sortUsers = getSortList(fullUserIds);
							String preUserId = newActivity.getPreExeCutor();
							Iterator sortIter = sortUsers.iterator();
							while (sortIter.hasNext()) {
								String sortUserId = (String) sortIter.next();
								if (sortUserId.equals(preUserId)) {
									if (sortIter.hasNext()) {
										curUserId = (String) sortIter.next();
									} else {
										curUserId = (String) sortUsers.get(0);
									}
								}
							}
							if (curUserId == null || curUserId.trim().length() == 0) {
								curUserId = (String) sortUsers.get(0);
							}
							users.clear();
							if (curUserId != null && curUserId.trim().length() > 0) {
								users.add(curUserId);
							}
						}

						if (users.size() == 1) {
							String curExecutor = (String) users.iterator().next();
							// The chosen user is stored on the activity object, so the next
							// round-robin call moves on from this user.
							newActivity.setPreExeCutor(curExecutor);
						}
					} else {
						if (fullUserIds.size() > 1) {
							// With several candidates, the user with the least load for this
							// activity template wins. If the store returns a blank id, the first
							// id of a hash set is used, so that fallback has no fixed order.
							String curExecutor = workItemStore.getOwnerOfLestLoad(newActivity.getATID(), fullUserIds, conn);
							String firstId = (String) fullUserIds.iterator().next();
							users.clear();
							if (curExecutor != null && curExecutor.trim().length() > 0) {
								users.add(curExecutor);
							} else {
								users.add(firstId);
							}
						}
					}
				}
			}
		}

		// An empty result does not throw. The message is left on the request and no task is
		// created, because the available set stays empty.
		if (users == null || users.size() == 0) {
			SessionContextHolder.getRequest().setAttribute("errorInfo", "下一环节没有满足的处理人!");
		}
		Set availableUsers = null;
		IdentityHashMap substitutorMap = new IdentityHashMap();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		boolean isSubstituteEnable = MFSystemProperties.getInstance().isSubstituteEnable();
		// Substitution runs only when it is enabled both system-wide and on the activity.
		// Otherwise every resolved user becomes an owner as is.
		if (isSubstituteEnable && newActivity.isSubstituteEnable()) {
			log.debug("the available users before substitute is:" + users);
			if (users != null && users.size() > 0) {
				availableUsers = SubstituteHelper.getAvailableUserIds(SubstituteType.NORMAL, user, users, activityIns
						.getPdid(), activityIns.getAdid(), substitutorMap);
			}
			if (substitutorMap != null && substitutorMap.size() > 0) {
				// A substitute who is already a direct owner is dropped from the map, so that
				// person does not get a second, substituted task. Keys are removed with the same
				// String objects taken from the key set, because IdentityHashMap matches keys by
				// reference.
				List duplicatIds = new ArrayList();
				Iterator iter = substitutorMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String id = (String) substitutorMap.get(key);
					if (availableUsers.contains(id)) {
						duplicatIds.add(key);
					}
				}
				Iterator duplicatIter = duplicatIds.iterator();
				while (duplicatIter.hasNext()) {
					String id = (String) duplicatIter.next();
					substitutorMap.remove(id);
				}
			}
		} else {
			availableUsers = new LinkedHashSet();
			availableUsers.addAll(users);
		}
		if (availableUsers == null) {
			availableUsers = new LinkedHashSet();
		}

		int taskType = newActivity.getTaskCreationType().getValue();
		if (taskType == 3) {
			// For creation type 3 only the first available user gets a task now. The rest, with
			// substitutes after them, go into the process variable "m_owners_<aiid>" joined by
			// ";". Users [u1, u2] with substitute s1 give a task for u1 and the value "u2;s1".
			String variableName = "m_owners_" + activityIns.getAiid();
			StringBuffer allUserIds = new StringBuffer();
			String firstUserId = null;
			
			Iterator iter = availableUsers.iterator();
			while (iter.hasNext()) {
				String userId = (String) iter.next();
				if (firstUserId == null) {
					firstUserId = userId;
				} else {
					if (allUserIds.length() > 0) {
						allUserIds.append(";");
					}
					allUserIds.append(userId);
				}
			}
			Iterator valuesIter = substitutorMap.values().iterator();
			while (valuesIter.hasNext()) {
				String userId = (String) valuesIter.next();
				if (firstUserId == null) {
					firstUserId = userId;
				} else {
					if (allUserIds.length() > 0) {
						allUserIds.append(";");
					}
					allUserIds.append(userId);
				}
			}
			if (firstUserId != null) {
				log.debug("the new assigned available workers is: " + availableUsers);
				int status = 1;
				Set performers = new HashSet();
				performers.add(firstUserId);
				workItemStore.createTasksOfActivity(activityIns, curTime, null, null,
						AssignType.ASSIGNED, status, performers, conn);
			}
			
			// The variable is written only when there is more than one owner.
			if (allUserIds.length() > 0) {
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessDataVO usersVariable = new ProcessDataVO();
				usersVariable.setPiid(activityIns.getPiid());
				usersVariable.setInitialString(variableName, allUserIds.toString());
				processStore.createProcessInsData(usersVariable, conn);
			}
			return;
		}

		int status = 1;
		if (availableUsers != null && availableUsers.size() > 0) {
			log.debug("the new assigned available workers is: " + availableUsers);
			workItemStore.createTasksOfActivity(activityIns, curTime, null, null, AssignType.ASSIGNED, status,
					availableUsers, conn);
		}
		if (substitutorMap != null && substitutorMap.size() > 0) {
			log.debug("the new assigned substitutors is: " + substitutorMap);
			workItemStore.createSubstitutedTasksOfActivity(activityIns, curTime, status, substitutorMap, conn);
		}
	}

	/*
	 * 完成活动时需额外执行的动作
	 */
	private void finishActivityIns(Activity activity, ActivityInstanceVO activityIns,
			ProcessDataVO processData, ProcessInstanceVO processIns,
			String transitionDID, MFUser user, Connection conn, Connection orgConn) 
	throws Exception, MFFoundationException {
		if (log.isDebugEnabled()) {
			log.debug(" finish activity instance been called, aiid is: " + activityIns.getAiid());
		}
		if (activityStore == null) {
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		}
		TaskStore workItemStore = TaskDAO.getTaskStore();
		boolean isAllCompleted = true;
		int assignType = activity.getTaskCreationType().getValue();
		// Only creation type 3 can delay completion, until the store reports every task of the
		// instance completed. Type 4 never delays here, because isAllCompleted stays true for it.
		if (assignType == 3) {
			isAllCompleted = workItemStore.isActivityInsCompleted(activityIns.getAiid(), conn);
		}
		// With the keep-tasks flag set, the instance is not completed and no job is removed here.
		// The completion actions below still run.
		if (!activity.getKeepTasksFlag()) {
			if (isAllCompleted
					|| !(assignType == 3
							|| assignType == 4)) {
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
				double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo, processData,
								activityIns.getStartedDate());
				// A negative computed duration is stored as zero.
				if (workingDuration < 0) {
					workingDuration = 0;
				}
				activityStore.completeActivityIns(activityIns.getAiid(), user.getUserId(), curTime,
						3, workingDuration, true, conn);

				// 如果启用了事件功能，则删除执行超时动作的job
				if (MFSystemProperties.getInstance().isEventEnable() && activity.hasTimeoutActionOrNotify()) {
					SchedulerFactory schedFact = new StdSchedulerFactory();
					Scheduler sched = schedFact.getScheduler();
					// The job name ptid-piid-aiid must match the name used when the timeout job
					// was scheduled, or the job is not removed.
					String jobName = activityIns.getPtid() + "-" + activityIns.getPiid() + "-" + activityIns.getAiid();
					String groupName = "activity%";
					sched.deleteJob(jobName, groupName);
				}
			}
		}
		// The default of 3 means that only activities of type 3 with implementation type 3 skip
		// the completion actions and notifications.
		int implType = 3;
		int actType = activity.getActivityType().getValue();
		if (actType == 3) {
			implType = activity.getImplementationType().getValue();
		}
		if (!(actType == 3
				&& implType == 3)) {
			List completedActions = activity.getActionsByEventType(EventType._COMPLETED);
			// 执行完成环节时的动作
			EscalationActionHelper.executeActCompleteActions(completedActions, processData, processIns, activityIns,
					user, transitionDID, curSessionId, conn);
			// Process data is saved after the completion actions run, so changes made by those
			// actions are kept.
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			processStore.updateProcessInsData(processData, conn);
			List notifys = activity.getNotifysByEventType(EventType._COMPLETED);
			log.debug("execute complete notify:" + notifys.size());
			NotifyHelper.executeNotifys(notifys, processIns, activityIns, processData, user, conn, orgConn);
		}
	}

	/**
	 * Replaces every occurrence of c with '_', one per recursive call. For example, "a.b.c" with
	 * '.' gives "a_b_c".
	 */
	protected String convertChar(String s, char c) {
		int index = s.indexOf(c);
		if (index < 0) {
			return s;
		}
		String s2 = s.substring(0, index) + "_" + s.substring(index + 1);
		if (s2.indexOf(c) < 0) {
			return s2;
		}
		return convertChar(s2, c);
	}

	private void initialContainerMemberOfACE(WorkflowProcess process, DataStruct input) throws MFException {
		List persons = new ArrayList();
		BasicParticipant participant = null;
		for (Iterator adminIter = process.getAdministrators().iterator(); adminIter.hasNext();) {
			participant = (BasicParticipant) adminIter.next();
			// For an administrator with this marker id, the name holds a variable and is replaced
			// by its value from the input.
			if (("__FROM_WFCONTAINER").equals(participant.getId())) {
				participant.setName(EngineUtil.translateSingleVariable(participant.getName(), input));
			}
		}
	}

	private BasicReadOnlyContainer getActivityInputData(String piid, Activity activity, ProcessInstanceVO procIns,
			ProcessDataVO processData, Connection conn) 
	throws ProcessInsNotExist, TemplateNotExist, MFFoundationException,
			NumberFormatException, MFException {
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		if (processStore == null) {
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		}
		BasicReadOnlyContainer inputContainer = templateQueryStore.getInContainer(activity.getPKGTID(), activity
				.getInputStructDID(), conn);	
		// A null process data or process instance is loaded by piid, and only inside this method.
		if (processData == null) {
			processData = processStore.getProcessInsData(piid, conn);
		}
		HashMap inDefaultValues = templateQueryStore.getInDefaultValueMap(activity.getPKGTID(), 
				activity.getPTID(), activity.getATID(), activity.getInputStructDID(), conn);
		// Template defaults are applied first. Mapped process values then overwrite the inputs
		// they cover.
		setDefaultValues(inputContainer, inDefaultValues);
		if (procIns == null) {
			procIns = processStore.getProcessInsByIdForQuery(piid, conn);
		}
		HashMap actualParameterMappings = templateQueryStore.getActualParameterMap(activity.getPKGTID(), 
			activity.getPTID(), activity.getATID(), 2, 
			1, activity.getInputStructDID(), conn);	
		for (Iterator iter = actualParameterMappings.keySet().iterator(); iter.hasNext();) {
			String inputkey = (String) iter.next();
			// The mapping goes from an input field name to a process data field name.
			String processKey = (String) actualParameterMappings.get(inputkey);
			Object outData = processData.getAsActualType(processKey);
			inputContainer.setAsActualType(inputkey, outData);
		}
		return inputContainer;
	}

	/**
	 * Fills the fixed ProcessInfo and ActivityInfo keys. initProcessWFData sets only the
	 * ProcessInfo subset.
	 */
	private void initWFData(DataStruct container, ProcessInstanceVO processIns, ActivityInstanceVO activityIns) 
	throws MFFoundationException {
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
		container.setInitialString("ActivityInfo.ActivityName", activityIns.getActivityName());
		container.setInitialString("ActivityInfo.Starter", activityIns.getStarterId());
		container.setInitialString("ActivityInfo.ATID", activityIns.getAtid());
		container.setInitialString("ActivityInfo.AIID", activityIns.getAiid());
		container.setInitialDate("ActivityInfo.StartTime", activityIns.getStartedDate());
		container.setInitialDate("ActivityInfo.ActExpectedTime", activityIns.getExpiredDate());
	}

	/**
	 * 初始化流程级的变量内容
	 *
	 * @param container
	 * @param processIns
	 * @throws MFFoundationException
	 */
	private void initProcessWFData(DataStruct container, ProcessInstanceVO processIns) 
	throws MFFoundationException {
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
	}

}
