package com.gallarel.engine.service.activityins;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private TemplateMemoryStore templateQueryStore = null;

	private ActivityInstanceStore activityStore = null;

	private ProcessInstanceStore processStore = null;

	/**
	 * Walks back from the given activity instance to the one that a go back
	 * returns to, collecting the passed instance ids.
	 * 
	 * @throws ActivityInsNotExistException
	 * @throws MFFoundationException
	 * @throws TemplateNotExist
	 * @throws InvalidGoBackException
	 */
	private String getPreviousActInsId(String curActInsId,
			Timestamp fromStartedDate, List actInsIds, Set preActInsIds,
			Connection conn) throws ActivityInsNotExistException,
			MFFoundationException, TemplateNotExist, InvalidGoBackException {
		ActivityInstanceStore activityStore = ActivityInstanceDAO
				.getActivityInstanceStore();
		ActivityInstanceVO actIns = (ActivityInstanceVO) activityStore
				.getActivityInsById(curActInsId, false, conn);

		if (CommonUtil.isNullOrEmpty(actIns.getFromActInsId())) {
			return null;
		} else {
			ActivityInstanceVO fromActIns = (ActivityInstanceVO) activityStore
					.getActivityInsById(actIns.getFromActInsId(), false, conn);
			String fromActInsId = actIns.getFromActInsId();

			actInsIds.add(curActInsId);

			int actType = fromActIns.getActivityType().getValue();
			int startMode = fromActIns.getStartMode().getValue();
			if ((actType == 4)
					|| (actType == 6)) {
				if (startMode != 2) {
					throw new InvalidGoBackException("Invalid Status");
				}
			} else if (actType == 1) {
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();

				// return to start activity
				Activity activity = (Activity) templateQueryStore
						.getActivityTempl(fromActIns.getAtid(), conn);
				if (activity.isStart() && (fromActIns.getBiid() == null
						|| fromActIns.getBiid().trim().length() == 0)) {
					// no previous activity, can't been go back
					throw new InvalidGoBackException("Invalid Status");
				}

				// get the join by the restriction
				Split split = null;
				Join join = null;
				TransitionRestriction restriction = activity
						.getTransitionRestriction();
				if (restriction != null) {
					split = restriction.getSplit();
					join = restriction.getJoin();
				}
				if (join != null) {
					// get all previous instance ids
					Set parallelActIds = activityStore
							.getJoinActInsIdsByPIIDAndATID(fromActIns.getPiid(),
									fromActIns.getParallelID(),
									fromActIns.getAtid(), conn);

					if (preActInsIds == null) {
						preActInsIds = new HashSet();
					}
					// for each previous activity instance id
					Iterator iter = parallelActIds.iterator();
					while (iter.hasNext()) {
						String id = (String) iter.next();
						fromActInsId = getPreviousActInsId(fromActInsId,
								fromStartedDate, actInsIds, preActInsIds,
								conn);
						preActInsIds.add(fromActInsId);
					}
				} else {
					fromActInsId = getPreviousActInsId(fromActInsId,
							fromStartedDate, actInsIds, preActInsIds, conn);
				}
			} else if (actType == 3) {
				// reject
				throw new InvalidGoBackException(
						"Invalid Status, pre activity is subflow activity, can't been go back");
			} else if (actType == 2) {
				if (((actIns.getBiid() == null) && (fromActIns.getBiid() == null))
						|| ((actIns.getBiid() != null) && (actIns.getBiid()
								.equals(fromActIns.getBiid())))) {
					fromActInsId = activityStore.getEndActivityInsIdOfBlockAct(
							fromActInsId, conn);
				}
				fromActInsId = getPreviousActInsId(fromActInsId, fromStartedDate,
						actInsIds, preActInsIds, conn);
			}

			if (fromStartedDate.after(fromActIns.getStartedDate())
					|| fromStartedDate.equals(fromActIns.getStartedDate())) {

			} else {
				fromActInsId = getPreviousActInsId(fromActInsId,
						fromActIns.getStartedDate(), actInsIds, preActInsIds,
						conn);
			}
			return fromActInsId;
		}
	}

	/**
	 * withdraw the activity instance if that has not been finished
	 */
	private ServiceResponse withdrawActivityIns(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" withdraw activity instance has been called");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();

				// step 1-1: check parameters
				String aiid = (String) request.getInputParameterStr("aiid");
				if ((aiid == null) || (aiid.trim().length() == 0)) {
					log.error(" missing or invalid activity instance id");
					response = new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"ActivityIns.InvalidActivityInsId"));
					return response;
				}

				// step 1-2: check the status of the work item
				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();
				ActivityInstance activityIns = (ActivityInstance) activityStore
						.getActivityInsByUserAndId(user, aiid, sessionId,
								true, conn);
				int status = activityIns.getStatus().getValue();

				// only an instance in status 3 can be withdrawn
				if (status != 3) {
					log.debug(new StringBuilder(" the activity instance #")
							.append(aiid)
							.append(" been suspended already").toString());

					response = new ServiceResponse(
							406,
							MFMessage.getInstance().get(
									"Common.InvalidInstanceStatus"));
					return response;
				}

				// step 1-3: make sure the withdraw is enable
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				Activity activity = (Activity) templateQueryStore
						.getActivityTempl(activityIns.getAtid(), conn);
				if (!activity.isWithdrawEnable()) {
					// un-allowed operation
					response = new ServiceResponse(
							419,
							MFMessage.getInstance().get(
									"Common.UnAllowedOperation"));
					return response;
				}

				// step 1-4: owners
				int assignType = activity.getTaskCreationType().getValue();
				String nextUserId = null;
				if (assignType == 3) {
					// take the first performer of the following instance
					List actInses = activityStore.getFollowingInsIdesOfActIns(
							aiid, conn);
					if (actInses.size() > 0) {
						ActivityInstanceVO actIns = (ActivityInstanceVO) actInses
								.iterator().next();
						if (actIns != null) {
							TaskStore taskStore = TaskDAO.getTaskStore();
							Set performers = taskStore.getPerformersOfAIID(
									actIns.getAiid(), conn);
							if (performers.size() > 0) {
								nextUserId = (String) performers.iterator()
										.next();
							}
						}
					}
				}

				// step 2: check following activity instance is finished
				boolean isWithDrawAble = true;
				List subflowIds = new ArrayList();
				List joinIds = new ArrayList();
				List splitIds = new ArrayList();
				List actInsIds = new ArrayList();
				List actInses = new ArrayList();

				isWithDrawAble = getFollowingActInses(aiid, actInses, actInsIds,
						subflowIds, joinIds, splitIds, conn);
				if (!isWithDrawAble) {
					response = new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
					return response;
				}

				ProcessInstance processIns = null;
				ProcessDataVO processData = null;
				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				processIns = (ProcessInstance) processStore
						.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
				processData = (ProcessDataVO) processStore
						.getProcessInsData(activityIns.getPiid(), conn);

				SchedulerFactory schedFact = new StdSchedulerFactory();
				Scheduler sched = schedFact.getScheduler();

				if ((actInsIds != null) && (actInsIds.size() > 0)) {
					// step 3: delete all following activity instances
					activityStore.deleteActivityInstances(actInsIds, conn);

					// remove job
					Iterator iter = actInsIds.iterator();
					while (iter.hasNext()) {
						String curAiid = (String) iter.next();
						ActivityInstance curActIns = (ActivityInstance) activityStore
								.getActivityInsById(curAiid, false, conn);

						if (MFSystemProperties.getInstance().isEventEnable()) {
							String jobName = activityIns.getPtid() + "-"
									+ activityIns.getPiid() + "-" + curAiid;
							String groupName = "activity%";
							sched.deleteJob(jobName, groupName);
						}

						// execute the actions and notifies for the withdraw
						Activity curActivity = (Activity) templateQueryStore
								.getActivityTempl(curActIns.getAtid(), conn);
						List actions = curActivity
								.getActionsByEventType(EventType._WITHDRAWED);
						EscalationActionHelper.executeActions(actions, processData,
								processIns, curActIns, user, curSessionId, conn);

						List notifys = curActivity
								.getNotifysByEventType(EventType._WITHDRAWED);
						NotifyHelper.executeNotifys(notifys, processIns,
								curActIns, processData, user, conn, orgConn);
					}
				}

				if ((splitIds != null) && (splitIds.size() > 0)) {
					processStore.setParallelItemToUnJoined(splitIds, conn);
				}

				// step 4: remove the subflow process instances
				Iterator iter = subflowIds.iterator();
				while (iter.hasNext()) {
					processStore.deleteProcessInsOfSubflows(subflowIds, conn);
				}

				// step 5: release the activity instance
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				activityStore.releaseActivityIns(aiid, curTime, false, conn);

				// update the nextUserIds
				if ((!CommonUtil.isNullOrEmpty(nextUserId))
						&& (assignType == 3)) {
					// put the next user id in front of the owners
					String variableName = new StringBuilder("m_owners_")
							.append(activityIns.getAiid()).toString();

					if (processStore == null) {
						processStore = ProcessInstanceDAO.getProcessInstanceStore();
					}
					String allUserIds = (String) processStore
							.getProcessInsVariable(activityIns.getPiid(),
									variableName, conn);
					allUserIds = new StringBuilder(nextUserId).append(";")
							.append(allUserIds).toString();
					processStore.updateProcessInsVariable(activityIns.getPiid(),
							variableName, 1, allUserIds,
							conn);
				}
			} catch (Exception e) {
				log.error("withdraw activity instance error", e);
				TraceHelper.logErrorWithStackTrace(log, e);
				response = new ServiceResponse(412,
						MFMessage.getInstance().get(
								"Common.InternalError"), e);
				return response;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
						if (orgConn != null) {
							orgConn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("withdraw activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse response = new ServiceResponse(
					412,
					MFMessage.getInstance().get(
							"Common.InternalError"), e);
			return response;
		}
	}

	/**
	 * Collects the instances following the given activity instance and tells
	 * whether the withdraw is still possible.
	 * 
	 * @throws MFFoundationException
	 * @throws TemplateNotExist
	 */
	private boolean getFollowingActInses(String aiid, List actInses,
			List actInsIds, List subflowIds, List joinIds, List splitIds,
			Connection conn) throws MFFoundationException, TemplateNotExist {
		ActivityInstanceStore activityStore = ActivityInstanceDAO
				.getActivityInstanceStore();
		List activityInses = activityStore.getFollowingInsIdesOfActIns(aiid,
				conn);

		boolean isWithDrawAble = true;
		TemplateMemoryStore templateQueryStore = null;
		Iterator iter = activityInses.iterator();
		while (iter.hasNext()) {
			ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();

			if (aiid.equals(actIns.getFromActInsId())) {
				actInses.add(actIns);
			}

			int actType = actIns.getActivityType().getValue();
			if ((actType == 4)
					|| (actType == 6)) {
				// the subflow instance is no longer in status 1 or has been
				// modified after it started
				if ((actIns.getStatus().getValue() != 1)
						|| ((actIns.getLastModifiedDate() != null)
								&& (actIns.getStartedDate().before(actIns.getLastModifiedDate())))) {
					isWithDrawAble = false;
					return isWithDrawAble;
				}
			} else if (actIns.getActivityType().getValue() == 1) {
				if (templateQueryStore == null) {
					templateQueryStore = TemplateDAO.getTemplateQueryStore();
				}

				Activity activity = (Activity) templateQueryStore
						.getActivityTempl(actIns.getAtid(), conn);
				if (activity.isEnd() && (actIns.getInsideType() != 1)&& (actIns.getInsideType() != 2) ) {
					// an end activity has been reached, can't been withdrawn
					isWithDrawAble = false;
					return isWithDrawAble;
				}

				// get the join by the restriction
				Split split = null;
				Join join = null;
				TransitionRestriction restriction = activity.getTransitionRestriction();
				if (restriction != null) {
					split = restriction.getSplit();
					join = restriction.getJoin();
				}

				if (split != null) {
					splitIds.add(actIns.getAiid());
				} else if (join != null) {
					joinIds.add(actIns.getAiid());
					ProcessInstanceStore processStore = ProcessInstanceDAO
							.getProcessInstanceStore();
					boolean isJoined = processStore.isParallelJoined(
							actIns.getPiid(), actIns.getParallelID(), conn);
					if (isJoined) {
						List joinedActInsIds = processStore.getJoinedActInsIds(
								actIns.getPiid(), actIns.getParallelID(), conn);
						Iterator iter2 = joinedActInsIds.iterator();
						while (iter2.hasNext()) {
							String joinedActInsId = (String) iter2.next();
							boolean isEnable = getFollowingActInses(
									joinedActInsId, actInses, actInsIds,
									subflowIds, joinIds, splitIds, conn);
							if (!isEnable) {
								isWithDrawAble = false;
							}
						}
					}
				}
			}

			actInses.add(actIns);
			actInsIds.add(actIns.getAiid());
		}

		return isWithDrawAble;
	}

	/**
	 * Queries a page of activity instances for the current user.
	 */

	private ServiceResponse queryActivityInsesAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" query indicated counts activity instances of current user has permission");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				conn = getConnection();

				// step 1: check parameters
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					response = new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
					return response;
				}
				start = (Integer.valueOf(startStr)).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					response = new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
					return response;
				}

				count = (Integer.valueOf(countStr)).intValue();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = (String) request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = (String) request
						.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;

				if (("false".equalsIgnoreCase(isAuthorizedStr))) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();
				Page page = activityStore.queryActivityInses(filter, orderFilter,
						isAuthorized, sessionId, user, start, count, conn);
				response.setReturnData("ActivityInses", page);
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("query activity instance and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse response = new ServiceResponse(
					412,
					MFMessage.getInstance().get(
							"Common.InternalError"), e);
			return response;
		}
	}

}
