package com.gallarel.engine.service.activityins;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Activity instance manager bean. Among its service handlers are those that
 * change an activity instance's priority and description, and that refresh or
 * execute its timeout actions and notifications.
 */
public class ActivityInsMgrBean extends MFServiceBean {
	/**
	 * Passed to EscalationActionHelper as the session id when escalation actions run.
	 */
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	/**
	 * Assigned on the first executeTimeoutAction call and reused by later calls on this bean. The
	 * other handlers use local stores of the same name instead.
	 */
	private ProcessInstanceStore processStore = null;

	/**
	 * change the activity instance priority
	 * 
	 * @param request
	 *            ServiceRequest
	 * @return ServiceResponse
	 */
	private ServiceResponse changeActivityInsPriority(ServiceRequest request) {
		// The guard skips building the debug call when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(" change the activity instance priority");
		}

		try {
			MFUser user = request.getWFUser();
			String aiid = request.getInputParameterStr("aiid");
			// A null, empty or whitespace-only id is rejected with 404 before any connection is
			// opened.
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}

			int newPriority = 0;
			String newPriorityStr = request
					.getInputParameterStr("newPriority");
			if (newPriorityStr == null || newPriorityStr.trim().length() == 0) {
				log.error(" missing or invalid activity instance priority");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInstancePriority"));
			} else {
				// new Integer does not trim, so " 3" passes the blank check above but throws
				// NumberFormatException. The outer catch then turns that into 412, not 404. "3"
				// gives priority 3.
				newPriority = new Integer(newPriorityStr).intValue();
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = getConnection();
				orgConn = getOrgConnection();

				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();
				// The priority is written before the template lookup. A lookup failure below still
				// returns 200, with the new priority stored and no urgency notifies or actions
				// run.
				activityStore.updatePriority(aiid, user, curTime, newPriority,
						conn);

				ActivityInstance activityIns = activityStore
						.getActivityInsById(aiid, false, conn);
				Activity activity = null;
				try {
					TemplateMemoryStore templateQueryStore = TemplateDAO
							.getTemplateQueryStore();
					activity = templateQueryStore.getActivityTempl(activityIns
							.getPtid(), activityIns.getAdid(), conn);
				} catch (Exception ee) {
					// Template failures are only printed, and the same 200 response is returned.
					ee.printStackTrace();
					return response;
				}

				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				ProcessInstance processIns = null;
				ProcessData processData = null;
				List notifys = activity
						.getNotifysByEventType(EventType._URGENCY);
				List actions = activity
						.getActionsByEventType(EventType._URGENCY);
				// The process instance and its data are read only when the template has at least
				// one urgency notify or action. Otherwise both stay null, and neither branch below
				// runs.
				if (notifys.size() > 0 || actions.size() > 0) {
					processIns = processStore.getProcessInsByIdForQuery(
							activityIns.getPiid(), conn);
					processData = processStore.getProcessInsData(processIns
							.getPiid(), conn);
				}
				if (notifys.size() > 0) {

					// The cast requires the store's process data object to also be a DataStruct. A
					// ClassCastException would reach the outer catch as 412.
					NotifyHelper.executeNotifys(notifys, processIns,
							activityIns,
							(DataStruct) processData, user,
							conn, orgConn);

				}
				if (actions.size() > 0) {

					EscalationActionHelper.executeActions(actions,
							(DataStruct) processData, processIns, activityIns,
							user, curSessionId, conn);
				}

			} catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to get Activity Instance by activity instance id", wfe);
				return new ServiceResponse(415, MFMessage.getInstance().get(
						"Common.ObjectDoesnotExist"), wfe);
			} finally {
				// When connections are bound to the request, the request owns them and they stay
				// open here. Otherwise this method closes both.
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
			log.error("get activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		}

	}

	/**
	 * change the description of the activity instance
	 * 
	 * @param request
	 *            ServiceRequest
	 * @return ServiceResponse
	 */
	private ServiceResponse changeActivityInsDescription(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" change the activity instance description");
		}

		try {
			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}

			String newDesc = request.getInputParameterStr("newDesc");
			// Only null is rejected, so an empty string is stored and clears the description.
			if (newDesc == null) {
				log.error(" missing or invalid activity instance description");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInstancePriority"));
			}

			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				activityStore.updateDescription(aiid, curTime, newDesc, conn);
			} catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to update Activity Instance description by activity instance id", wfe);
				return new ServiceResponse(415, MFMessage.getInstance().get(
						"Common.ObjectDoesnotExist"), wfe);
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
			log.error("change activity instance description error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		}

	}

	/**
	 * recalculate the expected date of the activity instance and
	 * reschedule its timeout notifications
	 * 
	 * @param request
	 *            ServiceRequest
	 * @return ServiceResponse
	 */
	private ServiceResponse refreshTimeOutActionAndNotifys(
			ServiceRequest request) {
		// The connection is declared outside the try so finally can close it on every return path.
		// On the 404 return it is still null.
		Connection conn = null;
		try {

			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ProcessTmpl.InvalidParentProcessInsId"));
			}

			conn = getConnection();
			ActivityInstanceStore activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
			ActivityInstanceVO activityIns = activityStore.getActivityInsById(
					aiid, false, conn);

			ProcessInstanceStore processStore = ProcessInstanceDAO
					.getProcessInstanceStore();
			ProcessData processInsData = processStore.getProcessInsData(
					activityIns.getPiid(), conn);
			TemplateMemoryStore templateQueryStore = TemplateDAO
					.getTemplateQueryStore();
			Activity activity = templateQueryStore.getActivityTempl(activityIns
					.getAtid(), conn);

			Timestamp curTime = new Timestamp(System.currentTimeMillis());

			DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
			Timestamp expectedTime = null;
			// Without a deadline in the template, the stored expected date is left as it was.
			if (deadLineInfo != null) {

				expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo,
						(DataStruct) processInsData);
				activityStore.updateActivityExpectedDate(activityIns.getAiid(),
						expectedTime, conn);

			}

			try {

				SchedulerFactory schedFact = new StdSchedulerFactory();

				Scheduler sched = schedFact.getScheduler();
				// The job name joins ptid, piid and aiid with dashes. For example, ptid "P1", piid
				// "10" and aiid "20" give "P1-10-20".
				String jobName = activityIns.getPtid() + "-"
						+ activityIns.getPiid() + "-" + activityIns.getAiid();

				String groupName = "activity-" + "%";

				// The existing job is removed before the notifys are initialized again.
				// Initialization runs after the new expected date has been written above.
				sched.deleteJob(jobName, groupName);

				NotifyHelper.initActivityNotifys(activity,
						activityIns,
						(DataStruct) processInsData);

				NotifyHelper.initActivityNotifys(activity,
						activityIns,
						(DataStruct) processInsData);
			} catch (SchedulerException ex1) {
				log.error("set time out functions of activity error:"
						+ ex1);
			}

			ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (Exception e) {
			log.error("refresh actity instance timeout functions error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		} finally {
			// Closed only when this method opened the connection itself. Request-bound connections
			// are left to the request.
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}

	/**
	 * execute the timeout function directly
	 * 
	 * @param request
	 *            ServiceRequest
	 * @return ServiceResponse
	 */
	private ServiceResponse executeTimeoutAction(ServiceRequest request) {
		Connection conn = null;
		try {
			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}
			
			String actionId = request.getInputParameterStr("actionId");
			if (actionId == null || actionId.trim().length() == 0) {
				log.error(" missing or invalid action id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			conn = getConnection();
			ActivityInstanceStore activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
			ActivityInstanceVO activityIns = activityStore.getActivityInsById(
					aiid, false, conn);
			
			TemplateMemoryStore templateQueryStore = TemplateDAO
					.getTemplateQueryStore();
			Activity activity = templateQueryStore.getActivityTempl(activityIns
					.getAtid(), conn);
			
			EscalationAction action = activity.getEscalationAction(actionId);	
			// Reuses the store cached in the field once it has been fetched.
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			ProcessInstance processInstance = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
			ProcessDataVO processInsData= processStore.getProcessInsData(activityIns.getPiid(), conn);
			
			// The action runs with null user arguments, because no requesting user is looked up
			// for a timeout action.
			EscalationActionHelper.executeAction(action,processInsData,
					processInstance, activityIns, null, null, curSessionId, conn);
			ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (Exception e) {
			log.error("execute timeout function error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
			
		} finally {
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}
	}
	
	
	/**
	 * Runs the single notify named by notifyId from the activity's template right away, with no
	 * user.
	 */
	private ServiceResponse executeTimeoutNotify(ServiceRequest request) {
		Connection conn = null;
		Connection orgConn = null;
		try {
			// Both connections are opened before the input checks. The 404 returns below still go
			// through finally, which closes them.
			conn = getConnection();
			orgConn = getOrgConnection();
			
			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}
			
			String notifyId = request.getInputParameterStr("notifyId");
			if (notifyId == null || notifyId.trim().length() == 0) {
				log.error(" missing or invalid notify id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInputData"));
			}
			
			ActivityInstanceStore activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
			ActivityInstanceVO activityIns = activityStore.getActivityInsById(
					aiid, false, conn);
			
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ProcessInstance processIns =  processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
			
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
			
			NotifyInfo notifyInfo = activity.getNotifyInfo(notifyId);
			// executeNotifys takes a list, so the one notify is wrapped in a list of size one.
			List notifys = new ArrayList();
			notifys.add(notifyInfo);
			ReadWriteContainer input = null;
			ProcessDataVO processInsData = processStore.getProcessInsData(activityIns.getPiid(), conn);
			
			NotifyHelper.executeNotifys(notifys, 
					processIns, 
					activityIns, 
					processInsData, 
					null, 
					conn, 
					orgConn);
			ServiceResponse response = new ServiceResponse(200);
			return response;
		} catch (Exception e) {
			log.error("execute timeout notify error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage
					.getInstance().get("Common.InternalError"), e);
		} finally {
			// The same ownership rule as the other handlers applies: both connections are closed
			// only when they are not bound to the request.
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
	}

}
