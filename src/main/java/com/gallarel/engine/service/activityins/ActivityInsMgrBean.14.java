package com.gallarel.engine.service.activityins;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.service.substitute.SubstituteHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.TimeOutPolicy;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for activity instance terminate, resume and timeout handling. Failures map to
 * response codes: 404 for a missing aiid, 406 for a wrong status, 412 for any exception.
 */
public class ActivityInsMgrBean extends MFServiceBean {


    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Lazily filled store references used by resumeActivityIns; other methods fetch their stores
     * afresh.
     */
    private TemplateMemoryStore templateQueryStore = null;
    private ActivityInstanceStore activityStore = null;
    private ProcessInstanceStore processStore = null;

    private static final int ROUTE_JOIN = 1;
    private static final int ROUTE_SPLIT = 2;
    private static final int ROUTE_DEFAULT = 3;
    private static final int BLOCK = 4;
    private static final int SUBFLOW = 5;

    private String curSessionId;

    private ServiceResponse terminateActivityIns(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" terminate activity instance been called");
        }

        Connection conn = null;
        Connection orgConn = null;
        try {
            String aiid = request.getInputParameterStr("aiid");

            // A null, empty or whitespace-only aiid is rejected with 404 before any connection is
            // opened.
            if (aiid == null || aiid.trim().length() == 0) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
            }

            MFUser user = request.getWFUser();
            request.getSessionId();

            conn = getConnection();
            orgConn = getOrgConnection();
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            ActivityInstance activityIns = activityStore.getActivityInsById(aiid, false, conn);
            // An instance with status value 3 is left untouched and still answers 200, so callers
            // see the same reply as for a real terminate.
            if (activityIns.getStatus().getValue() == 3) {
                log.fatal("Unable to terminate activity Instance, invalid status");
                return new ServiceResponse(200);
            }
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            // Status is written first, then _TERMINATED actions and notifications run on the same
            // connection; a failure after this line returns 412 without this method reversing the
            // write.
            activityStore.terminateActivityInstance(aiid, curTime, conn);

            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity newActivity = templateQueryStore.getActivityTempl(activityIns.getPtid(), activityIns.getAdid(), conn);
            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
            ProcessInstance processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
            ProcessData processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

            List createActions = newActivity.getActionsByEventType(EventType._TERMINATED);
            EscalationActionHelper.executeActions(createActions, (DataStruct) processData, processIns, activityIns, user, curSessionId, conn);

            List createNotifys = newActivity.getNotifysByEventType(EventType._TERMINATED);
            NotifyHelper.executeNotifys(createNotifys, processIns, activityIns, (DataStruct) processData, user, conn, orgConn);

            //unschedule job
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            // Job key is ptid, piid and aiid joined by hyphens, e.g. ptid "T1", piid "P7", aiid
            // "A3" gives "T1-P7-A3"; changing this format stops removal of jobs stored under the
            // old form.
            String jobName = new StringBuilder().append(activityIns.getPtid()).append("-").append(activityIns.getPiid()).append("-").append(activityIns.getAiid()).toString();
            String groupName = "activity%";
            sched.deleteJob(jobName, groupName);
        }
        catch (Exception e) {
            log.error("suspend activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
        finally {
            // Connections are closed only when they are not supplied per request; otherwise they
            // are left open for the request's owner.
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) conn.close();
                    if (orgConn != null) orgConn.close();
                }
                catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return new ServiceResponse(200);
    }

    private ServiceResponse resumeActivityIns(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" resume activity instance been called");
        }

        Connection conn = null;
        Connection orgConn = null;
        try {
            String aiid = request.getInputParameterStr("aiid");

            if (aiid == null || aiid.trim().length() == 0) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
            }

            MFUser user = request.getWFUser();

            conn = getConnection();
            orgConn = getOrgConnection();
            if (activityStore == null)
                activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, request.getSessionId(), false, conn);
            // Only status value 5 can be resumed; any other value gets 406 before anything is
            // written.
            if (activityIns.getStatus().getValue() != 5) {
                return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
            }
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            String atid = activityIns.getAtid();
            // Taken from the instance as loaded, before any update below, so it still marks the
            // time the instance stopped.
            Timestamp lastModifiedDate = activityIns.getLastModifiedDate();
            if (processStore == null) {
                processStore = ProcessInstanceDAO.getProcessInstanceStore();
            }
            ProcessData processData = processStore.getProcessInsData(activityIns.getPiid(),conn);

            if (templateQueryStore == null) {
                templateQueryStore = TemplateDAO.getTemplateQueryStore();
            }

            Activity activity = templateQueryStore.getActivityTempl(atid, conn);
            DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
            // Stays null when there is no deadline or no working time elapsed;
            // refreshCalendarOfActIns below then receives null.
            Timestamp expectedTime = null;
            if (deadLineInfo!=null) {
                // Working days, by the deadline's calendar, between the last modification and now;
                // if 2 passed while the instance was stopped, the old expiry is pushed forward by
                // a length of 2 on that calendar.
                long value = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(),lastModifiedDate,curTime);
                if (value>0) {
                    expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(), activityIns.getExpiredDate(), value);
                    activityStore.updateActivityInsExpectedTime(aiid, expectedTime, conn);
                }
            }

            activityStore.resumeActivityInstance(aiid, curTime, conn);

            // These locals shadow the lazily cached fields; the fields serve only the lookups
            // above.
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity newActivity = templateQueryStore.getActivityTempl(activityIns.getPtid(), activityIns.getAdid(), conn);
            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
            ProcessInstance processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
            List actions = newActivity.getActionsByEventType(EventType._RESUMED);
            EscalationActionHelper.executeActions(actions, (DataStruct) processData, processIns, activityIns, user, curSessionId, conn);

            List notifys = newActivity.getNotifysByEventType(EventType._RESUMED);
            NotifyHelper.executeNotifys(notifys, processIns, activityIns, (DataStruct) processData, user, conn, orgConn);

            //schedule job
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            // Reschedules the instance's jobs using the new expected time, which may be null.
            CalendarHelper.refreshCalendarOfActIns(processIns,activityIns, processData, sched, expectedTime,conn);
			
			// When the activity is tied to its container's deadline, the containing block instance
			// (biid) is resumed too, with its own expiry shift, _RESUMED actions, notifications
			// and scheduler refresh.
			if (newActivity.isReleContainerDeadline()) {
                String biid = activityIns.getBiid();
                ActivityInstance blockActIns = activityStore.getActivityInsById(biid, false, conn);
                
                Activity blockAct = templateQueryStore.getActivityTempl(blockActIns.getAtid(),conn);
                
                deadLineInfo = activity.getDeadLineInfo();
                expectedTime = null;
                
                if (deadLineInfo!=null) {
                    long value = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(),lastModifiedDate,curTime);
                    if (value>0) {
                        expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(), blockActIns.getExpiredDate(), value);
                        // The block's expiry is shifted by the computed working-day count through
                        // updateContainerTimeOfReleBlock, not through the activity expected-time
                        // update.
                        activityStore.updateContainerTimeOfReleBlock(biid, expectedTime, conn);
                    }
                }

                activityStore.resumeActivityInstance(biid, curTime, conn);
                
                actions = blockAct.getActionsByEventType(EventType._RESUMED);
                EscalationActionHelper.executeActions(actions, (DataStruct) processData, processIns, blockActIns, user, curSessionId, conn);

                notifys = blockAct.getNotifysByEventType(EventType._RESUMED);
                NotifyHelper.executeNotifys(notifys, processIns, blockActIns, (DataStruct) processData, user, conn, orgConn);
                
                CalendarHelper.refreshCalendarOfActIns(processIns, blockActIns, processData, sched, expectedTime,conn);
			}	
        }
        catch (Exception e) {
            log.error("resume activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
        finally {
            if (!EngineUtil.isGetConnByRequest()) {
                try {
                    if (conn != null) conn.close();
                    if (orgConn != null) orgConn.close();
                }
                catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return new ServiceResponse(200);
    }

    private ServiceResponse exeTimeOutPolicy(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" execute activity instance timeout policy");
        }
        String aiid = request.getInputParameterStr("aiid");
        if (aiid == null || aiid.trim().length() == 0) {
            log.error(" missing or invalid activity instance id");
            return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
        }

        ServiceResponse response = new ServiceResponse(200);
        Connection conn = null;
        try {
            conn = getConnection();
            // A fresh BasicMFUser acts for every branch: sender of the terminate request,
            // completer, and requester of the substitute lookup.
            MFUser user = new BasicMFUser();
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            TaskStore taskStore = TaskDAO.getTaskStore();

            ActivityInstanceVO actIns = activityStore.getActivityInsById(aiid, false, conn);
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity activity = templateQueryStore.getActivityTempl(actIns.getAtid(), conn);
            DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
            // No deadline or no timeout policy means 200 with nothing done; policy values matching
            // no branch below also end in 200.
            if (deadLineInfo == null) return response;
            TimeOutPolicy timeOutPolicy = deadLineInfo.getTimeoutPolicy();
            if (timeOutPolicy == null) return response;
            int value = timeOutPolicy.getValue();
            if (value == TimeOutPolicy._TERMINATE_TYPE) {
                ServiceRequest context = new ServiceRequest();
                context.setSessionId(request.getSessionId());
                context.setModule("ActivityIns");
                context.setService("TerminateActivityIns");
                context.setInputParameter("aiid", aiid);
                context.setWFUser(user);
                // Termination is dispatched as an ActivityIns/TerminateActivityIns service request
                // carrying the caller's session id.
                context.send();
            }
            else if (value == TimeOutPolicy._SUBSTITUTE_TYPE) {
                // Substitution needs both the system property and a pull task type value of 2;
                // otherwise this policy does nothing.
                boolean isSubstituteEnable = MFSystemProperties.getInstance().isSubstituteEnable();
                if (isSubstituteEnable) {
                    int pullType = activity.getPullTaskType().getValue();
                    if (pullType == 2) {
                        List tasks = taskStore.getTasksByActIID(aiid, null, null, conn);
                        Set userIds = new HashSet();
                        for (Iterator iter = tasks.iterator(); iter.hasNext();) {
                            Task task = (Task) iter.next();
                            String userId = task.getUserId();
                            // Tasks without a user id are skipped; if none remain, no substitute
                            // lookup is made and no tasks are created.
                            if (userId != null) userIds.add(userId);
                        }
                        // Filled by getAvailableUserIds with String keys and values; entries whose
                        // value already holds a task are dropped below.
                        IdentityHashMap substitutorMap = new IdentityHashMap();
                        log.debug(new StringBuilder().append("the available users before substitute is:").append(userIds).toString());
                        Set availableUsers = new HashSet();
                        if (userIds != null && userIds.size() > 0) {
                            availableUsers = SubstituteHelper.getAvailableUserIds(SubstituteType.TIMEOUT, user, userIds, actIns.getPdid(), actIns.getAdid(), substitutorMap);
                        }
                        // drop substitutors who already hold a task of this activity
                        if (substitutorMap != null && substitutorMap.size() > 0) {
                            // Keys are collected first and removed afterwards, because removing
                            // from the map while iterating its keySet would throw
                            // ConcurrentModificationException.
                            List duplicatIds = new ArrayList();
                            for (Iterator iter = substitutorMap.keySet().iterator(); iter.hasNext();) {
                                String key = (String) iter.next();
                                String id = (String) substitutorMap.get(key);
                                if (userIds.contains(id)) {
                                    duplicatIds.add(key);
                                }
                            }
                            for (Iterator iter = duplicatIds.iterator(); iter.hasNext();) {
                                String id = (String) iter.next();
                                substitutorMap.remove(id);
                            }
                        }
                        Timestamp curTime = new Timestamp(System.currentTimeMillis());
                        // Substituted tasks are created with status value 1.
                        int status = 1;
                        if (substitutorMap != null && substitutorMap.size() > 0) {
                            log.debug(new StringBuilder().append("the new assigned substitutors is: ").append(substitutorMap).toString());
                            taskStore.createSubstitutedTasksOfActivity2(actIns, curTime, status, substitutorMap, conn);
                        }
                    }
                }
            }
            else if (value == TimeOutPolicy._COMPLETE_TYPE) {
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // Completes with the system user's id; the transition to following activities is
                // queued on the transition queue rather than run in this call.
                activityStore.completeActivityIns(aiid, user.getUserId(), curTime, 6, 0d, true, conn);
                AsyncServiceRequest newRequest = new AsyncServiceRequest();
                newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
                newRequest.setWFUser(user);
                newRequest.setSessionId(curSessionId);
                newRequest.setModule("ActivityIns");
                newRequest.setService("TransitActivityIns");
                newRequest.setInputParameter("aiid", aiid);
                MDBMessageSender.send(newRequest);
            }
            else if (value == TimeOutPolicy._UPGRADEPRIORITY_TYPE) {
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // Each timeout raises priority by exactly one, e.g. 3 becomes 4; repeated timeouts
                // keep raising it with no cap here.
                int newPriority = actIns.getPriority() + 1;
                activityStore.updatePriority(aiid, null, curTime, newPriority, conn);
            }
        }
        catch (Exception e) {
            log.error("start process instance with potential owners error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
        finally {
            // Same ownership rule as the other methods: the connection is closed only when it is
            // not supplied per request.
            if (!EngineUtil.isGetConnByRequest() && conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }
}
