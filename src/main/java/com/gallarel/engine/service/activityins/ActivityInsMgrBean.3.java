package com.gallarel.engine.service.activityins;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for activity instance actions. Each action reads its input from a ServiceRequest
 * and reports the outcome as a ServiceResponse status code, not by throwing.
 */
public class ActivityInsMgrBean extends MFServiceBean {

    private static final Log log = LogFactory.getLog("MatrixLogic");

    private TemplateMemoryStore templateQueryStore = null;

    private ActivityInstanceStore activityStore = null;

    /**
     * Filled lazily by reAssignTask. transitActivityIns uses its own local store.
     */
    private ProcessInstanceStore processStore = null;

    /**
     * Reassigns a workitem of an activity instance to a new user.
     */
    private ServiceResponse reAssignTask(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" create a new task for the activity instance");
        }

        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || aiid.trim().length() == 0) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }

            // Built early so every successful branch returns the same 200 response with the
            // instance attached.
            ServiceResponse response = new ServiceResponse(200);

            // The new owner id is required. A null or blank id is refused with 404 before any
            // connection is opened.
            String newUserId = request.getInputParameterStr("newUserId");
            if (newUserId == null || newUserId.trim().length() == 0) {
                log.error(" missing or invalid new workitem owner");
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }

            String isSequence = request.getInputParameterStr("isSequence");

            Connection conn = null;
            try {
                conn = getConnection();

                // This local store shadows the field of the same name, and so does
                // templateQueryStore below.
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(user,
                        aiid, sessionId, true, conn);
                if (activityIns == null) {
                    throw new MFFoundationException("Unable to re assign a new workitem for activity instance #"
                            + aiid + ", the activity instance doesn't exist");
                }

                // an automatic activity can not be reassigned
                if (activityIns.getStartMode().getValue() == 1) {// auto
                    log.fatal("Automatic Activity can not Reassign workitem");
                    return new ServiceResponse(523, MFMessage.getInstance().get("ActivityIns.InvalidAutomationMode"));
                }

                // if the status is completed or terminated can not continue
                // execute it
                if (activityIns.getStatus().getValue() == 4
                        || activityIns.getStatus().getValue() == 3) {
                    log.error(" current activity instance had been terminated, can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                // some activity only can assign to user
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(
                        activityIns.getAtid(), conn);

                // Pull task type 1 cannot take a direct user reassignment, so it is refused with
                // 406.
                if (activity.getPullTaskType().getValue() == 1) { // role
                    log.error(" current activity assign to a dep and role , can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                // check if new performer exist already
                TaskStore workitemStore = TaskDAO.getTaskStore();
                // An id that is already a performer of this instance is refused with 521, before
                // any owner list or task is touched.
                boolean isExist = workitemStore.isAvailablePerformer(aiid,
                        newUserId, conn);
                if (isExist) {
                    log.error(" new assigned user exist already");
                    return new ServiceResponse(521, MFMessage.getInstance().get("ActivityIns.NewPerformerExistAlready"));
                }
                Set newUserIds = new HashSet();
                newUserIds.add(newUserId);

                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                int assignType = activity.getTaskCreationType().getValue();
                // Status for the new task: stays 1 when the task creation type is 3 or 4.
                // Otherwise it copies the instance status when that is 5 or 2, and stays 1 for any
                // other status.
                int status = 1;
                if (assignType == 4
                        || assignType == 3) {

                } else {
                    if (activityIns.getStatus().getValue() == 5) {
                        status = 5;
                    } else if (activity.getTaskCreationType().getValue() == 4
                            || activity.getTaskCreationType().getValue() == 3) {
                    } else {
                        if (activityIns.getStatus().getValue() == 2)
                            status = 2;
                    }
                }

                // A non-blank isSequence takes priority over the task creation type. The new owner
                // goes into the process variable "m_owners_<adid>" instead of getting a task here.
                // The variable is a semicolon-separated list, and the new id is put at its front.
                // For example, "u2;u3" with newUserId "u1" becomes "u1;u2;u3".
                if (isSequence != null && isSequence.trim().length() > 0) {
                    // the owner ids has special form
                    String variableName = "m_owners_" + activityIns.getAdid();
                    // Fills the shared processStore field on first use. Later calls to this bean
                    // reuse it.
                    if (processStore == null)
                        processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String) processStore.getProcessInsVariable(
                            activityIns.getPiid(), variableName, conn);
                    // A missing variable has to be created, while a blank one is overwritten by
                    // update. Only the non-blank case gets the prefix.
                    if (allUserIds == null) {// create the variable
                        allUserIds = newUserId;
                        processStore.createProcessInsVariable(
                                activityIns.getPiid(), variableName, allUserIds,
                                conn);
                    } else if (allUserIds.trim().length() == 0) {
                        allUserIds = newUserId;
                        processStore.updateProcessInsVariable(activityIns.getPiid(),
                                variableName, 1, allUserIds, conn);
                    } else {
                        // The prefix is skipped only when the list already starts with this exact
                        // id followed by ';'. An id further down the list does not stop it.
                        if (!allUserIds.startsWith(newUserId + ";")) {
                            allUserIds = newUserId + ";" + allUserIds;
                        }
                        processStore.updateProcessInsVariable(activityIns.getPiid(),
                                variableName, 1, allUserIds, conn);
                    }

                } else if (assignType == 3) {
                    // the owner ids has special form
                    String variableName = "m_owners_" + activityIns.getAdid();
                    if (processStore == null)
                        processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String) processStore.getProcessInsVariable(
                            activityIns.getPiid(), variableName, conn);
                    if (CommonUtil.isNullOrEmpty(allUserIds)) {
                        allUserIds = newUserId;
                    } else {
                        if (!allUserIds.startsWith(newUserId + ";")) {
                            allUserIds = newUserId + ";" + allUserIds;
                        }
                    }

                    processStore.updateProcessInsVariable(activityIns.getPiid(),
                            variableName, 1, allUserIds, conn);
                } else {
                    // All other creation types get a real task right away. It is marked ASSIGNED,
                    // owned by the one new user, and uses the status worked out above.
                    workitemStore.createTasksOfActivity(activityIns, curTime, null,
                            activityIns.getExecutorId(), AssignType.ASSIGNED,
                            status, newUserIds, conn);
                }

                // The caller gets back the instance as it was loaded, before the reassignment.
                response.setReturnData("ActivityInstance", activityIns);

                // The audit record carries only the new user id and is written only when audit
                // trail is enabled.
                if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
                    DataStruct reassignInfo = new DataStruct();
                    reassignInfo.setInitialString("New UserId", newUserId);

                    // audit trail
                    AuditTrailHelper.createActivityAudit(activityIns.getPiid(),
                            activityIns.getProcessName(), activityIns.getAiid(),
                            activityIns.getActivityName(), user.getUserId(),
                            user.getUserName(), request.getService(),
                            reassignInfo);
                }
                return response;
            } catch (ActivityInsNotExistException wfe) {
                log.fatal("Unable to create a new task of activity instance id", wfe);
                TraceHelper.logErrorWithStackTrace(log, wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
            } finally {
                // The connection is closed here only when it is not bound to the request.
                // Otherwise its owner closes it.
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (SQLException e) {
                        log.fatal("unable to close connection", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, including the MFFoundationException for a missing instance, ends
            // as 412 without being logged here.
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     * Moves an activity instance on to its following activities. First the post-condition is
     * evaluated against the process data. Failures are mapped to status codes, and a failure that
     * is not mapped becomes 412.
     */
    private ServiceResponse transitActivityIns(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" transit activityinstance been called");
        }

        // from current user
        MFUser user = request.getWFUser();

        try {
            // activity instance id
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || aiid.trim().length() == 0) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }

            String followingTdid = request.getInputParameterStr("followingTdid");
            String followingAdid = request.getInputParameterStr("followingAdid");

            Map followingTidAndOwners = (Map) request.getInputParameterObj("followingTidAndOwners");
            log.debug("transit activity, the following tdid is:" + followingTdid
                    + ", the following adid is:" + followingAdid);

            Object performersObj = request.getInputParameterObj("performers");
            PotentialOwners performers = null;
            if (performersObj != null) {
                performers = (PotentialOwners) performersObj;
            }

            Object performersListObj = request.getInputParameterObj("performersList");
            HashMap performersList = null;
            if (performersListObj != null) {
                performersList = (HashMap) performersListObj;
            }

            boolean isAssignOldExecutor = false;
            // The old executor flag is read only when neither performers nor performersList were
            // passed. It is true only for the text "TRUE" in any letter case.
            if (performers == null && performersList == null) {
                // is assigned old executor
                String isAssignOldExecutorStr = request.getInputParameterStr("isAssignOldExecutor");
                if (isAssignOldExecutorStr != null
                        && "TRUE".equalsIgnoreCase(isAssignOldExecutorStr)) {
                    isAssignOldExecutor = true;
                }
            }

            log.debug("received aiid is: " + aiid);
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();

            ServiceResponse response = new ServiceResponse(200);

            // get connection
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();

                // get activity instance
                ActivityInstanceVO activityIns = null;
                int status = 0;
                // If the instance is not found, status stays 0. With driven type 2, the request is
                // handed to the message queue and a plain 200 comes back right away.
                try {
                    activityIns = activityStore.getActivityInsById(aiid, false, conn);
                    status = activityIns.getStatus().getValue();
                    log.debug("the current activity instance status is:" + status);
                } catch (ActivityInsNotExistException ne) {
                    // hand the request over to the message queue
                    if (MFSystemProperties.getInstance().getDrivenType().getValue() == 2) {
                        // The cast requires the request to be an AsyncServiceRequest. Any other
                        // kind throws, and the outer catch turns that into 412.
                        MDBMessageSender.send((AsyncServiceRequest) request);
                        return response;
                    }
                }

                // nothing to do if the instance is suspended, terminated or
                // completed already
                if (status == 4
                        || status == 5
                        || status == 3) {
                    if (log.isDebugEnabled()) {
                        log.debug("the activity " + aiid
                                + " of process instance: " + activityIns.getPiid()
                                + " been suspend or terminate or completed already");
                    }
                    return response;
                }

                Activity activity = templateQueryStore.getActivityTempl(
                        activityIns.getAtid(), conn);
                // Unless the template keeps tasks, only an instance in status 6 may transit. Any
                // other status is refused with 406.
                if (!activity.getKeepTasksFlag() && status != 6) {
                    if (log.isDebugEnabled()) {
                        log.error("the status of current activity instance is incorrect, can not execute it, aiid is: "
                                + aiid + ", current status is: " + status);
                    }
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                ProcessDataVO processData = processStore.getProcessInsData(
                        activityIns.getPiid(), conn);
                log.debug("the process instance " + activityIns.getPiid()
                        + " variables is:" + processData);
                // get process instance
                ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(
                        activityIns.getPiid(), conn);

                // init WF data
                initWFData(processData, processIns, activityIns);

                // The starter entry is set only for a known user. It is set after initWFData, so
                // it overrides whatever initWFData put there.
                if (user != null) {
                    // add user id into process data

                    processData.setInitialString("ActivityInfo.Starter", user.getUserId());
                }

                Condition postCondition = activity.getPostCondition();
                // A missing or blank post-condition lets the transition run. A post-condition that
                // evaluates to false skips doTransition, but the caller still gets 200.
                boolean evalFlag = true;
                if (postCondition != null && postCondition.getValue() != null
                        && postCondition.getValue().trim().length() > 0) {
                    log.debug(activity.getName() + activity.getATID()
                            + " postCondition is:" + postCondition.getValue());

                    Map nameMap = templateQueryStore.getProcessDataNameMap(
                            activity.getPTID(), conn);
                    evalFlag = ConditionHelper.evaluate(
                            activityIns.getPiid(), activityIns.getAiid(),
                            postCondition, processData, nameMap,
                            processIns.getStarter(), activityIns.getStarterId(),
                            user, conn);
                }

                // update data and status to instance
                if (evalFlag) {
                    // Both the engine connection and the org connection are passed, so the
                    // transition works inside these caller-managed connections.
                    doTransition(processIns, activityIns, activity,
                            processData, user, performers, performersList,
                            isAssignOldExecutor, followingTdid, followingAdid,
                            followingTidAndOwners, conn, orgConn);
                }
            } catch (NullVariableException e) {
                log.fatal("Variable can not be null ", e);
                return new ServiceResponse(511, MFMessage.getInstance().get("Common.NullVariable"));
            } catch (ProcessInsNotExist pe) {
                log.fatal("Unable to get Activity Instance by activity instance id", pe);
                return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), pe);
            } catch (TemplateNotExist te) {
                log.fatal("Unable to get Process Template by template id", te);
                return new ServiceResponse(512, MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
            } finally {
                // Both connections are closed only when they are not bound to the request. conn is
                // closed before orgConn.
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)
                            conn.close();
                        if (orgConn != null)
                            orgConn.close();
                    } catch (SQLException e) {
                        log.fatal("unable to close connection", e);
                    }
                }
            }
            // Reached both when the transition ran and when the post-condition blocked it.
            return response;
        } catch (Exception e) {
            log.error("transit activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

}
