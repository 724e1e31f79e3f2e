package com.gallarel.engine.service.processins;
import com.gallarel.api.data.ProcessData;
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
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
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

public class ProcessInsMgrBean extends MFServiceBean {
    private String curSessionId;

    private static final Log log = LogFactory.getLog("MatrixLogic");

    private ServiceResponse deleteProcessIns(final ServiceRequest request) {
        if (ProcessInsMgrBean.log.isDebugEnabled()) {
            ProcessInsMgrBean.log.debug(" delete process instance of current by ins id user has permission");
        }
        try {
            final MFUser user = request.getWFUser();

            final String piid = request.getInputParameterStr("piid");
            if (piid == null || piid.trim().length() == 0) {
                ProcessInsMgrBean.log.error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessTmpl.InvalidParentProcessInsId"));
            }
            final ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                conn = getConnection();
                final ProcessInstanceStore processStore =
                        ProcessInstanceDAO.getProcessInstanceStore();

                ProcessInstanceVO processIns = processStore
                        .getProcessInsByIdForQuery(piid, conn);
                final List piids = processStore.getSubProcesses(piid, conn);
                if (!piids.contains(piid)) {
                    piids.add(piid);
                }
                final SchedulerFactory schedFact = new StdSchedulerFactory();
                for (final Iterator iter = piids.iterator(); iter.hasNext();) {
                    final String piid2 = (String) iter.next();

                    ProcessInstance processIns2 = null;
                    if (piid.equals(piid2))
                        processIns2 = processIns;
                    else
                        processIns2 = processStore.getProcessInsByIdForQuery(piid2,
                                conn);
                    // delete the process instance.
                    processStore.deleteProcessInsByPiid(piid2, conn);

                    if (MFSystemProperties.getInstance().isEventEnable()) {
                        // delete the scheduled jobs of the process instance
                        final Scheduler sched = schedFact.getScheduler();
                        final String jobName = (new StringBuilder(
                                String.valueOf(processIns2.getPtid())))
                                .append("-").append(piid2).append("-%")
                                .toString();
                        sched.deleteJob(jobName, "%");
                    }
                }

                // audit trail log
                if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
                    AuditTrailHelper.createProcessAudit(piid,
                            processIns.getProcessName(), user
                                    .getUserId(), user.getUserName(), request.getService(), null);
                }
            } catch (final ProcessInsNotExist wfe) {
                ProcessInsMgrBean.log.fatal(
                        "Unable to get Process Instance by process instance id",
                        wfe);
                return new ServiceResponse(
                        415,
                        MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                    } catch (final java.sql.SQLException e1) {
                        ProcessInsMgrBean.log
                                .fatal("unable to close connection", e1);
                    }
                }
            }

            return response;
        } catch (final Exception e) {
            ProcessInsMgrBean.log.error("delete process instance error", e);
            TraceHelper.logErrorWithStackTrace(ProcessInsMgrBean.log, e);
            return new ServiceResponse(
                    412, MFMessage.getInstance()
                    .get("Common.InternalError"), e);
        }
    }

    private ServiceResponse changeProcessInsPriority(
            final ServiceRequest request) {

        if (ProcessInsMgrBean.log.isDebugEnabled()) {
            ProcessInsMgrBean.log
                    .debug(" change the process instance priority");
        }
        try {
            final MFUser user = request.getWFUser();

            final String piid = request.getInputParameterStr("piid");
            if (piid == null || piid.trim().length() == 0) {
                ProcessInsMgrBean.log
                        .error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessIns.InvalidProcessInsId"));
            }

            int newPriority = 0;
            final String newPriorityStr = request
                    .getInputParameterStr("newPriority");
            if (newPriorityStr == null || newPriorityStr.trim().length() == 0) {
                ProcessInsMgrBean.log
                        .error(" missing or invalid activity instance priority");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInstancePriority"));
            } else {
                newPriority = (new Integer(newPriorityStr)).intValue();
            }

            if (ProcessInsMgrBean.log.isDebugEnabled()) {
                ProcessInsMgrBean.log.debug((new StringBuilder("the piid is:"))
                        .append(piid).append(", newPriority is:").append(
                                newPriority).toString());
            }

            final ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();

                final ProcessInstanceStore processStore =
                        ProcessInstanceDAO.getProcessInstanceStore();
                final Timestamp curTime = new Timestamp(System
                        .currentTimeMillis());
                processStore.updatePriority(piid, user, curTime, newPriority,
                        conn);

                final TemplateMemoryStore templateQueryStore =
                        TemplateDAO.getTemplateQueryStore();
                final ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
                WorkflowProcess process = null;
                process = templateQueryStore.getProcessTempl(processIns
                                .getPtid(), conn);

                ProcessData processData = null;
                final List notifys = process
                        .getNotifysByEventType(EventType._URGENCY);
                final List actions = process
                        .getActionsByEventType(EventType._URGENCY);
                if (notifys.size() > 0 || actions.size() > 0) {
                    processData = processStore.getProcessInsData(processIns.getPiid(), conn);
                }

                // execute notification of associated with process template.
                if (notifys.size() > 0) {
                    NotifyHelper.executeNotifys(notifys, processIns, null, (DataStruct) processData, user, conn, orgConn);
                }

                if (actions.size() > 0) {
                    EscalationActionHelper.executeActions(actions, (DataStruct) processData, processIns, null, user,
                            curSessionId, conn);
                }
            } catch (final ProcessInsNotExist wfe) {
                ProcessInsMgrBean.log.fatal(
                        "Unable to get Process Instance by process instance id",
                        wfe);
                return new ServiceResponse(415, MFMessage.getInstance()
                        .get("Common.ObjectDoesnotExist"), wfe);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (final java.sql.SQLException e1) {
                        ProcessInsMgrBean.log
                                .fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (final Exception e) {
            ProcessInsMgrBean.log.error(
                    "update process instance priority error", e);
            TraceHelper.logErrorWithStackTrace(ProcessInsMgrBean.log, e);
            return new ServiceResponse(412, MFMessage.getInstance()
                    .get("Common.InternalError"), e);
        }
    }

    private ServiceResponse suspendProcessIns(final ServiceRequest request) {

        if (ProcessInsMgrBean.log.isDebugEnabled()) {
            ProcessInsMgrBean.log
                    .debug(" suspend process instance been called");
        }

        try {
            final String piid = request.getInputParameterStr("piid");
            if (piid == null || piid.trim().length() == 0) {
                ProcessInsMgrBean.log
                        .error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("ProcessIns.InvalidProcessInsId"));
            }

            final String isDeepStr = request.getInputParameterStr("isDeep");
            if (isDeepStr == null || isDeepStr.trim().length() == 0) {
                ProcessInsMgrBean.log
                        .error(" missing or invalid process instance id");
                return new ServiceResponse(404, MFMessage.getInstance()
                        .get("Common.InvalidInputData"));
            }
            final boolean isDeep = "true".equals(isDeepStr);
            final MFUser user = request.getWFUser();

            Connection conn = null;
            Connection orgConn = null;
            ServiceResponse response;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();

                final TemplateMemoryStore templateQueryStore =
                        TemplateDAO.getTemplateQueryStore();
                final ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();

                final List piids = processStore.getSubProcesses(piid, conn);
                if (!piids.contains(piid)) piids.add(piid);

                final ProcessInstanceVO processIns =
                        processStore.getProcessInsByIdForQuery(piid, conn);
                final WorkflowProcess process = templateQueryStore
                        .getProcessTempl(processIns.getPtid(), conn);
                final Timestamp lastModifyDate = processIns
                        .getLastModifiedDate();

                if (processIns.getStatus().getValue() != 2) {
                    ProcessInsMgrBean.log
                            .fatal("Unable to suspend Process Instance, invalid status");
                    return new ServiceResponse(406, MFMessage.getInstance()
                            .get("Common.InvalidInstanceStatus"));
                }

                final String ptid = processIns.getPtid();
                final Timestamp expTime = processIns.getExpiredDate();
                final Timestamp curTime = new Timestamp(System
                        .currentTimeMillis());
                final HashMap processInsMap = new HashMap();
                processInsMap.put(piid, processIns);
                final ProcessDataVO processData = processStore.getProcessInsData(piid, conn);
                final HashMap processDataMap = new HashMap();
                processDataMap.put(piid, processData);
                final HashMap processMap = new HashMap();
                processMap.put(processIns.getPtid(), process);

                // collect the process instances to suspend with their data and templates
                for (final Iterator iter = piids.iterator(); iter.hasNext(); ) {
                    final String piid2 = (String) iter.next();

                    ProcessInstance processIns2 = (ProcessInstance) processInsMap.get(piid2);
                    if (processIns2 == null) {
                        processIns2 = processStore.getProcessInsByIdForQuery(piid2, conn);
                        if (processIns2.getStatus().getValue() != 2) {
                            continue;
                        }
                        processInsMap.put(piid2, processIns2);
                    }

                    ProcessDataVO processData2 = (ProcessDataVO) processDataMap.get(piid2);
                    WorkflowProcess process2 = (WorkflowProcess) processMap
                            .get(processIns2.getPtid());
                    if (processData2 == null) {
                        processData2 = processStore.getProcessInsData(piid2, conn);
                        processDataMap.put(piid2, processData2);
                    }
                    if (process2 == null) {
                        process2 = templateQueryStore.getProcessTempl(processIns2.getPtid(), conn);
                        processMap.put(processIns2.getPtid(), process2);
                    }
                }

                // suspend each process instance and collect its active activity instances
                final ActivityInstanceStore actInsStore = ActivityInstanceDAO.getActivityInstanceStore();
                final List runningActInses = new ArrayList();
                for (final Iterator iter = processInsMap.keySet().iterator(); iter
                        .hasNext(); ) {
                    final String key = (String) iter.next();
                    final List actInses = actInsStore
                            .getActiveActInsKeyInfosByProcInsId(key, false, conn);
                    runningActInses.addAll(actInses);
                    final ProcessInstance processIns2 = (ProcessInstance) processInsMap.get(key);
                    // suspend process instance
                    processStore.suspendProcessIns(key, user, isDeep,
                            curTime, conn);

                    final WorkflowProcess process2 = (WorkflowProcess) processMap.get(processIns2
                            .getPtid());

                    if (process2 == null) continue;
                    final ProcessDataVO processData2 = (ProcessDataVO) processDataMap.get(processIns2
                            .getPiid());

                    // execute suspended actions associated with process
                    // template
                    final List createActions = process2
                            .getActionsByEventType(EventType._SUSPENDED);
                    EscalationActionHelper.executeActions(createActions,
                            processData2, processIns2, null, user,
                            curSessionId, conn);
                    // execute suspended notification of associated with
                    // process template.
                    final List createNotifys = process2
                            .getNotifysByEventType(EventType._SUSPENDED);
                    NotifyHelper.executeNotifys(createNotifys, processIns2,
                            null, processData2, user, conn, orgConn);
                }

                // execute suspended actions and notifications of activity
                // template associated with process template.
                ActivityInstance activityIns = null;
                Activity activity = null;
                for (final Iterator iter = runningActInses.iterator(); iter
                        .hasNext(); ) {
                    activityIns = (ActivityInstance) iter.next();
                    final ProcessDataVO processInsData = (ProcessDataVO) processDataMap.get(activityIns.getPiid());
                    final ProcessInstance processInstance = (ProcessInstance) processInsMap.get(activityIns.getPiid());
                    activity = templateQueryStore.getActivityTempl(
                            activityIns.getAtid(), conn);
                    if (activity == null) continue;
                    final List actions = activity
                            .getActionsByEventType(EventType._SUSPENDED);
                    EscalationActionHelper.executeActions(actions,
                            processInsData, processInstance, activityIns, user,
                            curSessionId, conn);
                    final List notifys = activity
                            .getNotifysByEventType(EventType._SUSPENDED);
                    NotifyHelper.executeNotifys(notifys, processInstance,
                            activityIns, processInsData, user, conn, orgConn);
                }

                // audit trail log
                if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
                    final String processName =
                            processStore.getProcessName(piid, conn);
                    final DataStruct info = new DataStruct();
                    info.setInitialString("isDeep", isDeepStr);
                    AuditTrailHelper.createProcessAudit(piid, processName,
                            user.getUserId(), user.getUserName(), request.getService(), info);
                }
            } catch (final ProcessInsNotExist note) {
                ProcessInsMgrBean.log.fatal("Unable to suspend Process Instance", note);
                return new ServiceResponse(542, MFMessage.getInstance()
                        .get("ProcessIns.ProcessInsNotExistOrInvalidStatus"), note);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (final java.sql.SQLException e1) {
                        ProcessInsMgrBean.log.fatal("unable to close connection", e1);
                    }
                }
            }

            response = new ServiceResponse(200);
            return response;
        } catch (final Exception e) {
            ProcessInsMgrBean.log.error("suspend process instance error", e);
            TraceHelper.logErrorWithStackTrace(ProcessInsMgrBean.log, e);
            return new ServiceResponse(412, MFMessage.getInstance()
                    .get("Common.InternalError"), e);
        }
    }
}
