package com.gallarel.engine.service.processins;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for resuming and terminating a process instance together with its sub-processes.
 * Both methods share the same connection handling: inner failures come back as a ServiceResponse,
 * and the caller never gets an exception.
 */
public class ProcessInsMgrBean extends MFServiceBean {
    private String curSessionId;

    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * resume process instance
     *
     * @param request
     * @return ServiceResponse
     */
    private ServiceResponse resumeProcessIns(ServiceRequest request) {
        if (log.isDebugEnabled())
            log.debug(" resume process instance been called");

        try {
            //Get input data to the service
            String piid = request.getInputParameterStr("piid");

            //validate the input data
            if (piid == null || piid.trim().length() == 0)
            {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404,
                                           MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
            }

            String isDeepStr = request.getInputParameterStr("isDeep");

            //validate the input data
            if (isDeepStr == null || isDeepStr.trim().length() == 0)
            {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404, 
                                           MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            
            // Only the exact lowercase string "true" turns on deep mode. Any other non-empty
            // value, such as "TRUE" or "yes", is taken as false.
            boolean isDeep = "true".equals(isDeepStr) ? true : false;

            MFUser user = request.getWFUser();
            Connection conn = null;
            Connection orgConn = null;

            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();

                List piids = processStore.getSubProcesses(piid, conn);

                // The root is appended only if the store did not already return it, so it is
                // handled exactly once, after the listed sub-processes.
                if (!piids.contains(piid)) {
                    piids.add(piid);
                }

                ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
                // Read before anything in this method updates the instance, so every working-time
                // calculation below uses the same pre-resume stamp.
                Timestamp lastModifiedDate = processIns.getLastModifiedDate();
                
                // Only the root's status is checked here. Sub-processes with another status are
                // not rejected; they just get no data or template preloaded below.
                if (processIns.getStatus().getValue() != 5) 
                {
                    //Instance is not suspended, you can not resume
                    return new ServiceResponse(406, MFMessage.getInstance().
                                               get("Common.InvalidInstanceStatus"));                    
                }

                String ptid = processIns.getPtid();
                // Starts as the root's stored expiry and is overwritten only when a deadline
                // yields a new time. Whatever it holds at the end of each iteration is written for
                // that process.
                Timestamp expectedTime = processIns.getExpiredDate();
                // Taken once so that the single resume call stamps every instance with the same
                // time.
                Timestamp curTime = new Timestamp(System.currentTimeMillis());

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                WorkflowProcess process = templateQueryStore.getProcessTempl(
                                                  ptid, 
                                                  conn);                          

                //Initialize some data
                HashMap processInsMap = new HashMap();
                processInsMap.put(piid, processIns);

                ProcessDataVO processData = processStore.getProcessInsData(piid, conn);
                HashMap processDataMap = new HashMap();
                processDataMap.put(piid, processData);

                HashMap processMap = new HashMap();
                processMap.put(processIns.getPtid(), process);

                // Data and templates are loaded only for instances whose status is 5. Every listed
                // instance still gets an entry in processInsMap.
                for (Iterator iter = piids.iterator(); iter.hasNext(); ) 
                {
                    String piid2 = (String) iter.next();
                    ProcessInstance processIns2 = (ProcessInstance) processInsMap.get(piid2);

                    if (processIns2 == null) {
                        processIns2 = processStore.getProcessInsByIdForQuery(piid, conn);
                        processInsMap.put(piid2, processIns2);
                    }

                    if (processIns2.getStatus().getValue() == 5) 
                    {
                        ProcessDataVO processInsData = (ProcessDataVO) processDataMap.get(piid2);
                        WorkflowProcess process2 = (WorkflowProcess) processMap.get(processIns2.getPtid());

                        if (processInsData == null) {
                            processInsData = processStore.getProcessInsData(piid2, conn);
                            processDataMap.put(piid2, processInsData);
                        }

                        if (process2 == null) {
                            process2 = templateQueryStore.getProcessTempl(processIns2.getPtid(), 
                                                                          conn);
                            processMap.put(processIns2.getPtid(), process2);
                        }

                    }
                }

                ActivityInstanceStore actInsStore = ActivityInstanceDAO.getActivityInstanceStore();
                List suspendedActInses = new ArrayList();
                // Declared outside the loop, so a value set for one process is still there when
                // the next process is handled.
                double processWorkingTime = 0;
                int unitType = 0;
                DeadLineInfo deadLineInfo = null;

                for (Iterator iter = processInsMap.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    List actInses = actInsStore.getSuspendedActInsKeyInfosByProcInsId(piid, false, conn);
                    // Collected across all processes and handled only after the per-process loop,
                    // once every process expiry has been written.
                    suspendedActInses.addAll(actInses);

                    //进程对象
                    ProcessInstance processIns2 = (ProcessInstance) processInsMap.get(key);
                    WorkflowProcess process2 = (WorkflowProcess) processMap.get(processIns2.getPtid());                    
                    
                    //流程数据
                    ProcessDataVO processData2 = (ProcessDataVO) processDataMap.get(processIns2.getPiid());
                    deadLineInfo = process2.getDeadLineInfo();                    
                    
                    //流程时限信息
                    if (deadLineInfo != null) 
                    {
                        unitType = deadLineInfo.getUnitType().getValue();
                        processWorkingTime = DeadLineHelper.caculateWorkingTime(
                                           deadLineInfo, 
                                           processData2, 
                                           lastModifiedDate);
                        
                        // A negative remaining time is clamped to 0. A zero then fails the "> 0"
                        // tests below, which leaves expectedTime unchanged.
                        if (processWorkingTime < 0) {
                            processWorkingTime = 0;
                        }
                    }

                    if (process2.getDeadLineInfo() != null) 
                    {
                        // Only a positive remaining working time moves the expiry forward.
                        if (processWorkingTime > 0) 
                        {
                            deadLineInfo = process2.getDeadLineInfo();
                            unitType = deadLineInfo.getUnitType().getValue();
                            String durationValue = deadLineInfo.getDurationValue();
                            int valueType = deadLineInfo.getValueType().getValue();

                            if (valueType == 2) {
                                durationValue = EngineUtil.translateSingleVariable(durationValue, 
                                                                                   processData2);
                            }

                            // The fractional part is dropped, e.g. 2.7 becomes 2.
                            long workingTime = new Double(processWorkingTime).longValue();
                            // The new expiry is counted from the instance's currently stored
                            // expiry, not from now. When that expiry is null, no new time is
                            // computed.
                            Timestamp startTime = processIns2.getExpiredDate();

                            if (deadLineInfo.getIsSetDeadLine()) {
                                // Unit type 1 with a calendar goes through the day-based calendar
                                // calculation, and the length is narrowed to int.
                                if (deadLineInfo.getIsSetCalendar() && (unitType == 1)) {
                                    if (processWorkingTime > 0 && startTime != null)
                                        expectedTime = CalendarHelper.getDayByCalendarAndLength(deadLineInfo.getCalendarId(), 
                                                                                                startTime, 
                                                                                                new Long(
                                                                                                        workingTime).intValue());
                                } else {
                                    // Every other unit type uses either the calendar's working
                                    // time or plain system time, depending on whether a calendar
                                    // is set.
                                    if (startTime != null) {
                                        if (deadLineInfo.getIsSetCalendar()) {
                                            if (processWorkingTime > 0 && startTime != null)
                                                expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(),
                                                                                                         startTime, 
                                                                                                         workingTime);
                                        } else {
                                            if (processWorkingTime > 0 && startTime != null)
                                                expectedTime = CalendarHelper.getSystemTimeByLength(startTime, 
                                                                                                    workingTime);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    // The RESUMED actions and notifies run before the store changes the status
                    // further down, so at this point they see the instance still in its pre-resume
                    // state.
                    List actions = process2.getActionsByEventType(EventType._RESUMED);

                    EscalationActionHelper.executeActions(actions, processData2, 
                                                          processIns2, null, 
                                                          user, curSessionId, conn);

                    List notifys = process2.getNotifysByEventType(EventType._RESUMED);

                    NotifyHelper.executeNotifys(notifys, processIns2, null, 
                                                processData2, 
                                                user, conn, 
                                                orgConn);

                    //set the continued process instance expectedTime
                    processStore.updateProcessExpectedDate(processIns2.getPiid(), 
                                                           expectedTime, conn);
                }

                // update all suspended activities, reset expectedDate
                for (Iterator iter2 = suspendedActInses.iterator(); iter2.hasNext(); ) {
                    ActivityInstance actIns = (ActivityInstance) iter2.next();

                    String aiid = actIns.getAiid();
                    String atid = actIns.getAtid();

                    // The activity's stored expiry is the starting point. With no deadline or no
                    // positive working time, this same value is written back unchanged.
                    expectedTime = actIns.getExpiredDate();

                    Timestamp startTime = expectedTime;

                    Activity activity = templateQueryStore.getActivityTempl(atid, 
                                                                            conn);

                    processData = processStore.getProcessInsData(piid, conn);

                    double workingTime = 0;
                    DeadLineInfo deadLine = activity.getDeadLineInfo();
                    
                    if (deadLine != null && deadLine.getIsSetDeadLine()) 
                    {
                        workingTime = DeadLineHelper.caculateWorkingTime(deadLineInfo,
                                processData, 
                                lastModifiedDate);
                        
                        if (workingTime < 0) {
                            workingTime = 0;
                        }
                    }

                    //计算
                    if (deadLine != null && deadLine.getIsSetDeadLine()) {
                        int actUnitType = deadLine.getUnitType().getValue();
                        deadLine.getValueType().getValue();

                        if (actUnitType == 1 && deadLine.getIsSetCalendar()) {
                            if (workingTime < 0) {
                                workingTime = 0;
                            }
                            
                            if (workingTime > 0 && startTime != null)
                                expectedTime = CalendarHelper.getDayByCalendarAndLength(deadLine.getCalendarId(), 
                                                                                        startTime, 
                                                                                        Long.valueOf(
                                                                                                new Double(
                                                                                                        workingTime).longValue()).intValue());
                        } else {
                            if (startTime != null) {
                                if (deadLine.getIsSetCalendar()) {
                                    if (workingTime > 0 && startTime != null)
                                        expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLine.getCalendarId(), 
                                                                                                 startTime, 
                                                                                                 new Double(
                                                                                                       workingTime).longValue());
                                } else {
                                    if (workingTime > 0 && startTime != null)
                                        expectedTime = CalendarHelper.getSystemTimeByLength(startTime, 
                                                                                            new Double(
                                                                                                    workingTime).longValue());
                                }
                            }
                        }
                    }
                    
                    // Written for every suspended activity, even when the expiry did not change.
                    actInsStore.updateActivityInsExpectedTime(aiid, expectedTime,
                            conn);
                }

                // One call covers the whole tree. Whether sub-processes change as well depends on
                // isDeep, which is passed straight to the store. All expiries are already written
                // at this point, and the activity events below run only after this call.
                processStore.resumeProcessIns(piid, user, isDeep, curTime, conn);

                // execute the resumed event on all suspended activities
                for (Iterator iter3 = suspendedActInses.iterator(); iter3.hasNext(); ) {
                    ActivityInstance activityIns = (ActivityInstance) iter3.next();
                    ProcessDataVO processInsData = (ProcessDataVO) processDataMap.get(activityIns.getPiid());

                    // Filled lazily for activities whose instance data was not preloaded above.
                    if (processInsData == null) {
                        processInsData = processStore.getProcessInsData(activityIns.getPiid(), 
                                                                        conn);
                        processDataMap.put(activityIns.getPiid(), processInsData);
                    }

                    Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), 
                                                                            conn);

                    List actions = activity.getActionsByEventType(EventType._RESUMED);

                    EscalationActionHelper.executeActions(actions, processInsData, 
                                                          processIns, activityIns, 
                                                          user, curSessionId, conn);

                    List notifys = activity.getNotifysByEventType(EventType._RESUMED);

                    NotifyHelper.executeNotifys(notifys, processIns, activityIns, 
                                                processInsData, 
                                                user, conn, 
                                                orgConn);
                }

                // for audit trail
                if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
                    String processName = processStore.getProcessName(piid, 
                                                                     conn);
                    DataStruct info = new DataStruct();

                    info.setInitialString("isDeep", isDeepStr);

                    AuditTrailHelper.createProcessAudit(piid, 
                                                        processName, 
                                                        user.getUserId(),
                                                        user.getUserName(), 
                                                        request.getService(),
                                                        info);
                }

                return new ServiceResponse(200);

            }
            catch (ProcessInsNotExist note) 
            {
                log.fatal("Unable to resume Process Instance", note);
                // A missing instance maps to 542. Every other exception falls through to the outer
                // handler and maps to 412.
                return new ServiceResponse(542, 
                                           MFMessage.getInstance().get("ProcessIns.ProcessInsNotExistOrInvalidStatus"), 
                                           note);
            }
            finally 
            {
                // release the resource
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) {
                            conn.close();
                        }

                        if (orgConn != null) {
                            orgConn.close();
                        }
                    }
                    catch (SQLException e) {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

        } catch (Exception e) {
            log.error("resume process instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                                       MFMessage.getInstance().get("Common.InternalError"), 
                                       e);
        }
    }

    /**
     * terminate process instance
     *
     * @param request
     * @return ServiceResponse
     */
    private ServiceResponse terminateProcessIns(ServiceRequest request) {
        if (log.isDebugEnabled())
            log.debug(" terminate process instance been called");

        try {
            //Get input data to the service
            String piid = request.getInputParameterStr("piid");

            //validate the input data
            if (piid == null || piid.trim().length() == 0) {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404, 
                                           MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
            }

            MFUser user = request.getWFUser();
            Connection conn = null;
            Connection orgConn = null;

            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                
                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();

                List piids = processStore.getSubProcesses(piid, conn);

                if (!piids.contains(piid)) {
                    piids.add(piid);
                }

                ActivityInstanceStore actInsStore = ActivityInstanceDAO.getActivityInstanceStore();
                List runningActInses = new ArrayList();
                // A single factory serves the whole loop, and a scheduler is requested from it
                // only when events are enabled.
                SchedulerFactory schedFact = new StdSchedulerFactory();

                for (Iterator iter = piids.iterator(); iter.hasNext(); ) 
                {
                    String piid2 = (String) iter.next();
                    ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid2, conn);

                    // Only instances with status 2 or 5 are terminated, and their TERMINATED
                    // actions and notifies run before the store call.
                    if ((processIns.getStatus().getValue() == 2) 
                                || (processIns.getStatus().getValue() == 5)) 
                    {
                        List actInses = actInsStore.getActiveActInsKeyInfosByProcInsId(piid2, false, conn);
                        // The list is shared across loop iterations, so it keeps every activity
                        // gathered so far.
                        runningActInses.addAll(actInses);

                        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                        WorkflowProcess processTmpl = templateQueryStore.getProcessTempl(processIns.getPtid(), 
                                                                                         conn);

                        ProcessDataVO processData = processStore.getProcessInsData(piid2, conn);

                        List actions = processTmpl.getActionsByEventType(EventType._TERMINATED);

                        EscalationActionHelper.executeActions(actions, processData, 
                                                              processIns, null, 
                                                              user, curSessionId, conn);

                        List notifys = processTmpl.getNotifysByEventType(EventType._TERMINATED);

                        NotifyHelper.executeNotifys(notifys, processIns, null, 
                                                    processData, 
                                                    user, conn, 
                                                    orgConn);

                        // Each instance gets its own termination time.
                        Timestamp curTime = new Timestamp(System.currentTimeMillis());

                        // When the starter terminates their own instance, the store receives a
                        // null user. A null user id always takes the branch that passes the user.
                        if ((user.getUserId() != null) && user.getUserId().equals(processIns.getStarter()))
                        	processStore.terminateProcessIns(piid2, null, curTime, conn);
                        else
                        	processStore.terminateProcessIns(piid2, user, curTime, conn);
                        
                        if (MFSystemProperties.getInstance().isEventEnable()) {
                            Scheduler sched = schedFact.getScheduler();
                            // The job name has the form ptid-piid-%, e.g. ptid "P1" and piid "42"
                            // give "P1-42-%". A null ptid turns into the text "null". How the "%"
                            // in the name and group is matched is left to the scheduler.
                            String jobName = new StringBuilder(String.valueOf(processIns.getPtid())).append(
                                    "-").append(
                                    piid2).append("-%").toString();
                            String groupName = "%";
                            sched.deleteJob(jobName, groupName);
                        }

                        for (Iterator iter2 = runningActInses.iterator(); iter2.hasNext(); ) 
                        {
                            ActivityInstance activityIns = (ActivityInstance) iter2.next();
                            Activity activity = templateQueryStore.getActivityTempl(
                                activityIns.getAtid(), conn);

                            // Activities whose template cannot be found are skipped without an
                            // error.
                            if (activity != null) {
                                List actions2 = activity.getActionsByEventType(EventType._TERMINATED);

                                EscalationActionHelper.executeActions(actions2, processData, 
                                                                      processIns, activityIns, 
                                                                      user, curSessionId, 
                                                                      conn);

                                List notifys2 = activity.getNotifysByEventType(EventType._TERMINATED);

                                NotifyHelper.executeNotifys(notifys2, processIns, activityIns,
                                                            processData, 
                                                            user, conn, 
                                                            orgConn);
                            }
                        }
                    } 
                    else
                    {
                        // A sub-process that is neither active nor suspended is passed over
                        // without an error. Only the root causes a 406. If the root comes after
                        // some sub-processes in piids, those sub-processes have already been
                        // terminated when this returns.
                        if (piid.equals(piid2)) 
                        {
                            //Instance is not active or suspended, you can
                            // not terminate now
                            log.fatal("Unable to terminate Process Instance, invalid status");
                            return new ServiceResponse(406, MFMessage.getInstance().
                                                                get("Common.InvalidInstanceStatus"));
                        }
                    }
                }

                // One audit entry is written for the root only, with no extra info.
                if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
                    String processName = processStore.getProcessName(piid, conn);

                    AuditTrailHelper.createProcessAudit(piid, 
                                                        processName, 
                                                        user.getUserId(),
                                                        user.getUserName(), 
                                                        request.getService(),
                                                        null);
                }

                return new ServiceResponse(200);

            } catch (ProcessInsNotExist note) {
                log.fatal("Unable to terminate Process Instance", note);

                // A missing instance maps to 542. Instances handled before it in the loop are not
                // restored.
                return new ServiceResponse(542, 
                                           MFMessage.getInstance().get("ProcessIns.ProcessInsNotExistOrInvalidStatus"), 
                                           note);
            } finally {
                // release the resource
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

        } catch (Exception e) {
            // Scheduler and store failures end up here, along with any other exception, and map to
            // 412.
            log.error("terminate process instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                                       MFMessage.getInstance().get("Common.InternalError"), 
                                       e);
        }
    }  
}
