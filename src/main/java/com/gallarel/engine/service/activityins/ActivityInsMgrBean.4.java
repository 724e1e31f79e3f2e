package com.gallarel.engine.service.activityins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.DeadLineInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInsMgrBean extends MFServiceBean {
	private String curSessionId;

	private static final Log log = LogFactory.getLog("MatrixLogic");
	private TemplateMemoryStore templateQueryStore = null;
	private ActivityInstanceStore activityStore = null;
	private ProcessInstanceStore processStore = null;
	
	/**
	 * force restart activity instance
	 */
	private ServiceResponse forceRestartActivityIns(ServiceRequest request) {
		if(log.isDebugEnabled()) {
			log.debug(" force restart activityinstance been called");
		}

		try {
			MFUser user = request.getWFUser();
			request.getSessionId();
			String aiid = request.getInputParameterStr("aiid");
			// A missing or whitespace-only aiid returns 404 before any connection is taken.
			if(aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, 
						MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
			}
			if(log.isDebugEnabled()) {
				log.debug(new StringBuilder("received aiid is: ").append(aiid).toString());
			}

			ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			ServiceResponse response =  new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				// An unknown aiid raises ActivityInsNotExistException, which maps to 415 below.
				ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, false, conn);
				// Only status 3 (completed, per the check's own comment) can be restarted. Any
				// other status returns a plain 200 with nothing changed, so the caller does not
				// see it as an error.
				if( !(activityIns.getStatus().getValue() == 3)) {
					//only completed activity can been restarted
					log.error(new StringBuilder("the status of current activity instance is not completed, can not been restart, aiid is: ")
						.append(aiid).append(", current status is: ").append(activityIns.getStatus()).toString());
					return new ServiceResponse(200);
				}
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				//set status for running activity instance and process instance
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessInstance procIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
				// Ancestors are reopened only when the direct process was itself in status 3. The
				// loop then walks every parentPiid to the root, reopening each ancestor found in
				// status 3 and skipping the rest without stopping.
				if(procIns.getStatus().getValue() == 3) {
					processStore.updateProcStatusByRunActIns(activityIns.getPiid(), curTime, conn);
					//find all of the ancestor process
					while(!CommonUtil.isNullOrEmpty(procIns.getParentPiid())){
						procIns = processStore.getProcessInsByIdForQuery(procIns.getParentPiid(), conn);
						if(procIns.getStatus().getValue() == 3) {
							processStore.updateProcStatusByRunActIns(procIns.getPiid(), curTime, conn);
						}
					}
				}
				// The activity is reopened after its process chain, all on the same connection, so
				// the activity is never left running under a process still marked with status 3.
				activityStore.reStartActivityIns(aiid, curTime, conn);
				//restart completed server activity
				if(activityIns.getStartMode().getValue() == 1) {
					AsyncServiceRequest newRequest = new AsyncServiceRequest();
					newRequest.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
					newRequest.setModule("ActivityIns");
					newRequest.setService("ExecuteServerActivity");
					if(user != null) {
						newRequest.setWFUser(user);
					}
					newRequest.setInputParameter("aiid", new StringBuilder(aiid).toString());
					newRequest.setSessionId(curSessionId);
					MDBMessageSender.send(newRequest);
				}
				//persist audit information
				if (MFSystemProperties.getInstance().isEnableAuditTrail()) {					
					 		AuditTrailHelper.createActivityAudit(activityIns.getPiid(), activityIns.getProcessName(), 
					 				activityIns.getAiid(), activityIns.getActivityName(), user.getUserId(),
					 				user.getUserName(), request.getService(), null);
				}
			}catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to get Activity Instance by activity instance id", wfe);
				return new ServiceResponse(415, 
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			} finally {
				// When connections are bound to the request, closing is left to the request's
				// owner. Closing here would break later work on the same request.
				if (EngineUtil.isGetConnByRequest()) {
				} else if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("force restart activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, 
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * force finish activity instance
	 */
	private ServiceResponse forceFinishActivityIns(ServiceRequest request) {
		if(log.isDebugEnabled()) {
			log.debug(" force finish activityinstance been called");
		}

		try {
			MFUser user = request.getWFUser();
			request.getSessionId();
			String aiid = request.getInputParameterStr("aiid");
			if(aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, 
						MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
			}
			log.debug(new StringBuilder("received aiid is: ").append(aiid).toString());

			//user specified one of the following transitions
			String followingTdid = request.getInputParameterStr("followingTdid");
			String followingAdid = request.getInputParameterStr("followingAdid");
			log.debug(new StringBuilder("the specified following tdid is:").append(followingTdid)
				.append(", the following adid is:").append(followingAdid).toString());
			//get activity instance members if specified
			Object membersObj = request.getInputParameterObj("ActivityACEMembers");

			//get the template of current activity instance
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			//get current activity instance
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			ServiceResponse response =  new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				ActivityInstanceVO activityIns = null;
				activityIns = activityStore.getActivityInsById(aiid, true, conn);
				int status = activityIns.getStatus().getValue();
				// Statuses 1, 6 and 2 fall through to the finishing steps. Status 5 and status 4
				// each get their own 406 message. Every other value gets a generic 406.
				if(status == 1 ||
					status == 6 ||
					status == 2){
					// running states can be finished
				}else if(status == 5){
					log.debug(new StringBuilder(" the activity instance #").append(aiid).append(" been suspended already").toString());
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.SuspendedAlready"));
				}else if(status == 4){
					log.debug(new StringBuilder(" the activity instance #").append(aiid).append(" been terminated already").toString());
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.TerminatedAlready"));
				}else{
					log.debug(new StringBuilder(" the activity instance #").append(aiid).append(" has incorrect status, current status is:").append(status).toString());
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.IncorrectStatus"));
				}

				//get Activity for current activityIns
				Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				//calculate the working time
				ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);
				double workingTime = 0.0;
				int actInsDetailType = activity.getActivityType().getValue();
				// Working time is computed only for activity types 4 and 6. For all other types it
				// stays 0.0.
				if(actInsDetailType == 4 ||
						actInsDetailType == 6) {
					DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
					workingTime = DeadLineHelper.caculateWorkingTime(deadLineInfo, 
							processData, activityIns.getStartedDate());
				}
				// A negative working time, for example -2.5, is clamped to 0.0.
				if(workingTime < 0) workingTime = 0.0;
				//delete tasks which depend on corresponding activity instance
				String userId = null;
				if(user != null)
					userId = user.getUserId();
				// Dependent tasks are deleted before the activity is marked, under the caller's
				// id. userId stays null when the request carries no user.
				activityStore.deleteReleTasks(aiid, userId, conn);
				activity.getTaskCreationType().getValue();
				//mark activity instance as finished status
				if(activity.getKeepTasksFlag()){
					DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
					double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo, 
							processData, activityIns.getStartedDate());
					if(workingDuration < 0) workingDuration = 0.0;
					activityStore.completeActivityIns(activityIns.getAiid(), user.getUserId(), curTime, 3, workingDuration, true, conn);
					//delete timeout event for current activity instance, if any
					if(MFSystemProperties.getInstance().isEventEnable() && activity.hasTimeoutActionOrNotify()) {
						SchedulerFactory schedFact = new StdSchedulerFactory();
						Scheduler sched = schedFact.getScheduler();
						// The timeout job is addressed as ptid-piid-aiid. For example, ptid P1,
						// piid 10 and aiid 20 give "P1-10-20". The name must match the one used
						// when the job was scheduled, or the deletion matches nothing.
						String jobName = new StringBuilder(String.valueOf(activityIns.getPtid())).append("-").append(activityIns.getPiid()).append("-").append(activityIns.getAiid()).toString();
						String groupName = "activity%";
						sched.deleteJob(jobName, groupName);
					}
				} else {
					//the node has been finished
					activityStore.markExecuted(aiid, userId, curTime, 6, true, conn);
				}
				//send message to do transition
				AsyncServiceRequest newRequest = new AsyncServiceRequest();
				newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE); //queue name
				newRequest.setWFUser(user);
				newRequest.setSessionId(curSessionId);
				newRequest.setModule("ActivityIns");
				newRequest.setService("TransitActivityIns");
				newRequest.setInputParameter("aiid", new StringBuilder(aiid).toString());
				// Blank or whitespace-only following ids are left out of the request, so the
				// transition consumer never receives an empty id.
				if(followingTdid != null && followingTdid.trim().length() > 0) {
					newRequest.setInputParameter("followingTdid", followingTdid);
				}
				if(followingAdid != null && followingAdid.trim().length() > 0) {
					newRequest.setInputParameter("followingAdid", followingAdid);
				}
				// Performers are forwarded only when the caller supplied ActivityACEMembers. The
				// object is passed on unchanged.
				if(membersObj != null) {
					newRequest.setInputParameter("performers", membersObj);
				}
				MDBMessageSender.send(newRequest);
				//persist audit information
				if (MFSystemProperties.getInstance().isEnableAuditTrail()) {					
					 		AuditTrailHelper.createActivityAudit(activityIns.getPiid(), activityIns.getProcessName(), 
					 				activityIns.getAiid(), activityIns.getActivityName(), user.getUserId(),
					 				user.getUserName(), request.getService(), null);
				}
			}catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to get Activity Instance by activity instance id", wfe);
				return new ServiceResponse(415, 
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get Process Template by template id", te);
				return new ServiceResponse(512, 
						MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
			} finally {
				if (EngineUtil.isGetConnByRequest()) {
				} else if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("forcefinish activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, 
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * get activity instances of a specified process instance
	 */
	private ServiceResponse getActivityInsesByProcess(ServiceRequest request) {
		if(log.isDebugEnabled()) {
			log.debug(" get activity instances of current user has permission and process ins id");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response =  new ServiceResponse(200);
			Connection conn = null, orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();

				String piid = request.getInputParameterStr("piid");
				// The piid check runs after both connections are opened. Its early return still
				// passes through the finally block, which closes them.
				if(piid == null || piid.trim().length() == 0) {
					log.error(" missing or invalid process instance id");
					return new ServiceResponse(404, 
							MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
				}
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				//get activity instances
				List activityInses = activityStore.getActInsesOfProcess(piid, sessionId, user, conn);
				//get information of corresponding user for starter and executor
				ArrayList userIds = new ArrayList();
				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				// Starter and executor ids are collected first so that all names come from one
				// lookup. The same id may be added more than once.
				for(Iterator iter = activityInses.iterator(); iter.hasNext(); ) {
					ActivityInstance actIns = (ActivityInstance) iter.next();
					if(actIns.getStarterId() != null)
						userIds.add(actIns.getStarterId());
					if(actIns.getExecutorId() != null)
						userIds.add(actIns.getExecutorId());
				}
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
				for(Iterator iter = activityInses.iterator(); iter.hasNext(); ) {
					// Elements are cast to ActivityInstanceVO here, so the store must return that
					// type and not just ActivityInstance. An id missing from the mapping sets the
					// name to null.
					ActivityInstanceVO actIns = (ActivityInstanceVO) iter.next();
					if(actIns.getStarterId() != null) {
						String starterName = (String) userIdNameMap.get(actIns.getStarterId());
						actIns.setStarterName(starterName);//set start name
					}
					if(actIns.getExecutorId() != null) {
						String executorName = (String) userIdNameMap.get(actIns.getExecutorId());
						actIns.setExecutorName(executorName);//set executor name
					}
				}
				response.setReturnData("ActivityInses", activityInses);
			} finally {
				if (EngineUtil.isGetConnByRequest()) {					
				} else {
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
			log.error("get activity instances of process error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, 
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

}
