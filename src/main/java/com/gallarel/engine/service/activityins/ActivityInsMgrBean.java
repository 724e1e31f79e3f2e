/*
 * Serves every activity-instance request of the workflow engine: handleRequest matches the service
 * name to a private handler, which checks its input parameters, opens a process connection and
 * often an organization connection, works through the activity, process, template and task stores,
 * and answers with a ServiceResponse carrying 200 or a numeric failure code. Transitions run from
 * transitActivityIns or executeServerActivity into doTransition, which finishes the current
 * instance with finishActivityIns, creates followers with createNewActivityInses and
 * createNewActivityIns, gives manual followers tasks through createTasks, and queues automatic
 * followers as asynchronous ExecuteServerActivity requests that come back through handleRequest.
 * Handlers share the curSessionId field set on each dispatch, plus store fields filled lazily on
 * first use. Connections are closed in finally blocks unless EngineUtil.isGetConnByRequest() is
 * true.
 */
package com.gallarel.engine.service.activityins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.config.OrganizationTable;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.helper.AssignmentHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivityAssignment;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import java.sql.Timestamp;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.Condition;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.api.util.Page;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.api.MFException;
import com.gallarel.api.integration.ComponentProvider;
import com.gallarel.engine.core.expr.ExpressionLanguageFactory;
import com.gallarel.engine.core.expr.IExpressionRunner;
import com.gallarel.engine.foundation.domain.BasicComponentContext;
import com.gallarel.engine.service.BasicExecutor;
import com.gallarel.template.object.activity.BlockActivity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.api.data.ReadOnlyContainer;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.template.object.activity.StopType;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.MultiActInsInfo;
import java.util.StringTokenizer;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.api.substitute.SubstituteType;
import com.gallarel.engine.service.substitute.SubstituteHelper;
import com.gallarel.extention.SessionContextHolder;
import com.gallarel.template.object.activity.OrgRelationType;
import com.gallarel.template.object.participant.BasicParticipant;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.engine.foundation.statistic.ISortStatisticStore;
import com.gallarel.engine.foundation.statistic.SortStatisticDAO;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.instance.task.Task;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.engine.service.async.DrivenType;
import com.gallarel.template.object.ace.ValueFromType;
import com.gallarel.template.object.activity.ActivityType;
import com.gallarel.template.object.activity.ComponentType;
import com.gallarel.template.object.activity.ExecutionType;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.PushTaskType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.transition.SplitType;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.resource.DurationUnitType;

/**
 * This class manages all activity instance related services in workflow. It
 * provides the following services to other components in workflow system:
 * 
 * -searching activity instances
 * 
 * -suspend, resume, finish, restart a given activity instance.
 * 
 */
public class ActivityInsMgrBean extends MFServiceBean {

    /**
     * Shared logger for every handler; most debug output is wrapped in isDebugEnabled checks so
     * that message strings are only built when debug logging is on.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Template store filled lazily from TemplateDAO by the methods that check it for null first
     * and then reused. Several methods declare a local variable with the same name, which shadows
     * this field inside that method, so a change here does not reach those locals.
     */
    private TemplateMemoryStore templateQueryStore = null;
    /**
     * Activity instance store, filled lazily on first use by executeServerActivity, the run*
     * helpers, doTransition, createNewActivityIns and others; some handlers assign it on every
     * call and some use a local of the same name instead.
     */
    private ActivityInstanceStore activityStore = null;
    /**
     * Process instance store, filled lazily the same way; createNewActivityIns falls back on it to
     * load a process instance when none is passed in, and reAssignTask and withdrawActivityIns use
     * it for the m_owners_<aiid> variable.
     */
    private ProcessInstanceStore processStore = null;
    /**
     * Session id of the request most recently dispatched by handleRequest. Helpers read it when
     * they queue follow-up asynchronous requests and when they run escalation actions, so it must
     * be set before any handler runs, which handleRequest does first.
     */
    private String curSessionId;

    /**
     * Module name of this bean; the asynchronous requests built in this class set the same module
     * name "ActivityIns" together with one of the service names handled below.
     */
    public String getName() {

        return "ActivityIns";

    }


    /**
     * Incoming service will be dispatched by this throughout the workflow.
     * Services requesting by this entry should be defined in the following
     * "if branches"
     * 
     * @param request
     *            the incoming requests storing service names, requesting user
     *            and other quest specific parameters; such as: work item id
     *            ...,etc.
     * @return a ServiceResponse object including a result code indicating the
     *         successful like 200 or failure like 402 of the service and
     *         returned data storing in the request. when a service encounters
     *         some error, a failure service response should be returned with
     *         corresponding statuscode and error message with exceptions
     *         optionally.
     */
    public ServiceResponse handleRequest(ServiceRequest request) {
        // Service names are compared with equals, so matching is exact and case-sensitive, and the
        // first matching branch returns at once.
        String service = request.getService();
        // Stored before dispatch so that every handler, and the helpers they call (doTransition,
        // createNewActivityIns, the escalation and notify helpers), use this request's session id
        // when they queue follow-up requests or run actions.
        curSessionId = request.getSessionId();
        // Requested by the queued messages that forceRestartActivityIns, runSubFlowActivity and
        // doTransition send for automatic instances; it runs a route, block, subflow or automatic
        // application instance.
        if (service.equals("ExecuteServerActivity")) {
            return executeServerActivity(request);

        }
        if (service.equals("GetActivityInsById")) {
            return getActivityInsById(request);

        }

        // Also sent internally by exeTimeOutPolicy when an activity's timeout policy is terminate,
        // with a fresh BasicMFUser as the user.
        if (service.equals("TerminateActivityIns")) {
            return terminateActivityIns(request);

        }
        if (service.equals("GetActivityInsHistoryById")) {
            return getActivityInsHistoryById(request);

        }
        if (service.equals("GetActInsesByPIID")) {
            return getActivityInsesByProcess(request);

        }
        if (service.equals("GetActInsesByPIIDAndCounts")) {
            return getActivityInsesByProcessAndCounts(request);

        }
        if (service.equals("QueryActivityInses")) {
            return queryActivityInses(request);

        }
        if (service.equals("QueryActivityInsesAndCounts")) {
            return queryActivityInsesAndCounts(request);

        }
        if (service.equals("QueryActivityInsHistorys")) {
            return queryActivityInsHistorys(request);
        }
        if (service.equals("QueryActivityInsHistorysAndCounts")) {
            return queryActivityInsHistorysAndCounts(request);
        }
        // Queued by forceFinishActivityIns, runAutomicActivity, runRouteActivity,
        // runSubFlowActivity and exeTimeOutPolicy to move an executed instance on to its following
        // activities.
        if (service.equals("TransitActivityIns")) {
            return transitActivityIns(request);
        }
        // CreateTask and CreateSequenceTask share reAssignTask; only the second sets isSequence,
        // which makes reAssignTask put the user at the front of the owners variable instead of
        // creating a task.
        if (service.equals("CreateTask")) {
            return reAssignTask(request);
        }
        if (service.equals("CreateSequenceTask")) {
            // The flag is written into the request itself, so reAssignTask reads it through the
            // same getInputParameterStr call as any caller-supplied value.
            request.setInputParameter("isSequence", "true");
            return reAssignTask(request);
        }
        if (service.equals("ForceRestartActIns")) {
            return forceRestartActivityIns(request);
        }
        if (service.equals("ForceFinishActIns")) {
            return forceFinishActivityIns(request);
        }
        if (service.equals("UpdateActInsPriority")) {
            return changeActivityInsPriority(request);
        }
        if (service.equals("UpdateActInsDesc")) {
            return changeActivityInsDescription(request);
        }
        if (service.equals("GetActOutContainer")) {
            return getOutContainer(request);
        }
        if (service.equals("WithdrawActIns")) {
            return withdrawActivityIns(request);
        }
        if (service.equals("GoBackActIns")) {
            return gobackActivityIns(request);
        }
        if (service.equals("getAllActInsAvgWTStatistic")) {
            return getAllActInsAvgWTStatistic(request);
        }
        if (service.equals("getAIWTOfProcInsStatistic")) {
            return getAIWTOfProcInsStatistic(request);
        }
        if (service.equals("GetPotentialOwnersOfAct")) {
            return getPotentialOwners(request);
        }
        if (service.equals("UpdateActivityInsExAttribute")) {
            return updateActivityInstanceAttribute(request);
        }
        if (service.equals("GetProgramURL")) {
            return getProgramURL(request);
        }
        if (service.equals("refreshTimeOutActionAndNotifys")) {
            return refreshTimeOutActionAndNotifys(request);
        }
        if (service.equals("SuspendActivityIns")) {
            return suspendActivityIns(request);
        }

        if (service.equals("ResumeActivityIns")) {
            return resumeActivityIns(request);
        }
        if (service.equals("ExecuteTimeOutActions")) {
            return executeTimeoutAction(request);
        }
        if (service.equals("SendNotification")) {
            return executeTimeoutNotify(request);
        }
        if (service.equals("DeleteActivityIns")) {
            return deleteActivityInsById(request);
        }
        if (service.equals("ExecuteTimeOutPolicy")) {
            return exeTimeOutPolicy(request);
        }

        // Any service name not matched above falls through to a 402 response whose message ends
        // with the unmatched name.
        return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService") + ": "
                + service);

    }


    /**
     * Returns one activity instance looked up through the requesting user and session, with the
     * starter and executor names filled in from the organization store.
     */
    private ServiceResponse getActivityInsById(ServiceRequest request) {

        if (log.isDebugEnabled()) {
            log.debug(" get activity instance of current by ins id user has permission");
        }

        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            // aiid is required; a null, empty or whitespace-only id gives 404 before any
            // connection is opened, so nothing needs closing on that path.
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || (aiid.trim().length() == 0)) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }

            ServiceResponse response = new ServiceResponse(200);

            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = 

                getConnection();
                orgConn = getOrgConnection();
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // check user permission
                ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId
                                (user, aiid, sessionId, false, conn);
                // Starter and executor ids go into one list so that a single getUserIdNameMapping
                // call on the organization connection resolves both names; an id that is null is
                // left out of the list and its name is not set.
                ArrayList userIds = new ArrayList();


                // get user names who starts this activity and its executor if
                // any
                IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
                if (activityIns.getStarterId() != null) {
                    userIds.add(activityIns.getStarterId());
                }
                if (activityIns.getExecutorId() != null) {
                    userIds.add(activityIns.getExecutorId());
                }

                // The returned map is keyed by user id; an id the organization store does not know
                // yields a null name from get, which is then set on the value object as null.
                HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds,
                        orgConn);

                if (activityIns.getStarterId() != null) {
                    String starterName = (String) userIdNameMap.get(activityIns
                            .getStarterId());

                    activityIns.setStarterName(starterName);
                }
                if (activityIns.getExecutorId() != null) {
                    String executorName = (String) userIdNameMap
                            .get(activityIns.getExecutorId());

                    activityIns.setExecutorName(executorName);
                }
                // The same value object, now carrying both names, is returned under the key
                // "ActivityInstance".
                response.setReturnData("ActivityInstance", activityIns);
            }


            catch (ActivityInsNotExistException wfe) {
                // Only a missing instance maps to 415 here; every other exception, including a
                // failure to open either connection, escapes to the outer catch and becomes 412.
                log.fatal("Unable to get Activity Instance by activity instance id",
                        wfe);
                TraceHelper.logErrorWithStackTrace(log, wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get(
                        "Common.ObjectDoesnotExist"), wfe);
            }

            finally {
				// When EngineUtil.isGetConnByRequest() is true the connections are left open here;
				// otherwise each non-null connection is closed and a close failure is only logged.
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
            // Any other exception becomes 412 with the Common.InternalError message and the
            // exception attached.
            log.error("get activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }

    }

    /**
     * Deletes one activity instance and its tasks by id without checking its status or the user's
     * rights.
     */
    private ServiceResponse deleteActivityInsById(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" delete activity instance  by ins id ");
        }

        try {
            // A blank or missing aiid gives 404 before a connection is opened.
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || (aiid.trim().length() == 0)) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                conn = 

                getConnection();
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // The store's delete takes a list of ids, so the single id is wrapped in a
                // one-element list.
                List aiids = new ArrayList();
                aiids.add(aiid);
                // Instance rows are deleted before the instance's tasks, both on the same
                // connection; no status check is made first, so an instance in any state is
                // removed.
                activityStore.deleteActivityInstances( aiids, conn);
                activityStore.deleteTasks(aiid, conn);

            }catch (Throwable e) {
                // On any failure the connection is closed here (unless it belongs to the request)
                // and the throwable rethrown; a rethrown Exception reaches the outer catch and
                // becomes 412.
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
                throw e;
            }
            
			// Success path: the connection is closed here rather than in a finally, because the
			// catch above has already closed it on the failure path.
			if (!EngineUtil.isGetConnByRequest() && conn != null) {
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}
			return response;
		} catch (Exception e) {
			log.error("delete activity instance  by ins id error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
    }

    /**
     * Returns the potential owners of an activity
     * 
     * @param request
     * @return
     */
    private ServiceResponse getPotentialOwners(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get potential owners of a activity instance");
        }
        try {
            MFUser user = request.getWFUser();
            String piid = request.getInputParameterStr("piid");
            String ptid =request.getInputParameterStr("ptid");
            String pdid = request.getInputParameterStr("pdid");
            String adid = request.getInputParameterStr("adid");
            log.debug("the piid:" + piid + ", the ptid:" + ptid + ", the adid:"
                    + adid);

            // adid is always required; the process is identified by piid or by pdid, and at least
            // one of those two must be non-blank or the request gets 404.
            if (adid == null || (adid.trim().length() == 0)) {
                log.error(" missing or invalid activity def id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }
            if ((piid == null || piid.trim().length() == 0)
                    && (pdid == null || pdid.trim().length() == 0)) {
                log.error(" missing or invalid process template");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }

            ServiceResponse response = new ServiceResponse(200);

            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = 

                getConnection();
                orgConn = getOrgConnection();
                ProcessDataVO processInsData = null;
                // Process data is taken from the request object "ProcessInsData" when the caller
                // supplies it, otherwise loaded from the store by piid; with neither it stays null
                // and is passed on as null to AssignmentHelper.
                if (request.getInputParameterObj("ProcessInsData") != null) {
                    processInsData = (ProcessDataVO) request
                            .getInputParameterObj("ProcessInsData");
                } else if (piid != null && piid.trim().length() > 0) {
                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    processInsData = processStore.getProcessInsData(piid, conn);
                }

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                // A non-null pdid takes precedence: the latest template version for it supplies
                // ptid, overriding any ptid from the request, and a missing template gives 404.
                if (pdid != null) {
                    WorkflowProcess process = templateQueryStore
                            .getLatestProcessTempl(pdid, conn);
                    if (process == null) {
                        log.error(" missing or invalid process template name");
                        return new ServiceResponse(404, MFMessage
                                .getInstance().get(
                                        "ActivityIns.InvalidProcessName"));
                    }
                    ptid = process.getPTID();
                }
                Activity newActivity = null;
                try {
                    newActivity = templateQueryStore.getActivityTempl(ptid, adid,
                        conn);
                } catch (Exception ee) {
                    // If the activity template cannot be loaded for any reason, the request still
                    // succeeds with 200 and an empty "AvailableRecipients" list rather than an
                    // error code.
                    ee.printStackTrace();
                    List recipients = new ArrayList();
                    response.setReturnData("AvailableRecipients", recipients);
                    return response;
                }
                IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
                List workerIds = null;
                int taskCreationType = newActivity.getTaskCreationType()
                        .getValue();

                // The process starter defaults to the current user and is replaced by the process
                // instance's creator when piid is given, so for a process that has not started yet
                // the caller counts as its starter.
                String procStarter = user.getUserId();
                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                if (piid != null && piid.trim().length() > 0) {
                    ProcessInstanceVO processIns = processStore
                            .getProcessInsByIdForQuery(piid, conn);
                    procStarter = processIns.getCreator();
                }
                // the activity starter is the current user
                String actStarter = user.getUserId();
                // AssignmentHelper works out the worker ids from the activity's assignment
                // settings, the process data and the two starters computed above; the activity
                // starter is always the current user here.
                workerIds = AssignmentHelper.getAvailableWorkers(newActivity,
                        processInsData, piid, ptid, procStarter, actStarter, user,
                        conn, orgConn);

                if (newActivity.getAssignWorkers().size() == 1) {
                    OrganizationTable organizationTable = MFSystemProperties
                            .getInstance().getOrganizationTable();
                    String userRoleIndex = organizationTable
                            .getUserRoleIndexColName();
                    if (userRoleIndex != null
                            && userRoleIndex.trim().length() > 0) {
                        ActivityAssignment assignment = (ActivityAssignment) newActivity
                                .getAssignWorkers().get(0);
                        int assignType = assignment.getAssignWorkerType()
                                .getValue();
                        if (assignType == AssignTaskType.COMPLEXSETTING_TYPE) {
                            String roleId = null;
                            if (assignment.isSelectRole()) {
                                roleId = organizationTable
                                        .getUserRoleIndexColName();
                                roleId = assignment.getRoleValue();
                                if (assignment.isSelectRole()
                                        && assignment.getRoleFromType()
                                                .getValue() == ValueFromType.DYNAMIC_TYPE) {
                                    roleId = EngineUtil
                                            .translateSingleVariable(roleId,
                                                    processInsData);
                                }
                            } else if (assignment.isSelectDep()) {

                                String depId = organizationTable
                                        .getUserDepIndexColName();
                                depId = assignment.getDepValue();
                                if (assignment.isSelectDep()
                                        && assignment.getDepFromType()
                                                .getValue() == ValueFromType.DYNAMIC_TYPE) {
                                    depId = EngineUtil.translateSingleVariable(
                                            depId, processInsData);
                                }
                            }
                        }
                    }
                }
                
                // Worker ids are resolved into owner info objects on the organization connection;
                // null entries are dropped below and the rest are returned under
                // "potentialOwners".
                List potentialOwners = orgStore.getPotentialOwnerInfosByIdList(workerIds, orgConn );
                Iterator iter = potentialOwners.iterator();
                // skip null entries
                List availableItms = new ArrayList();
                while (iter.hasNext()) {
                    Object obj = iter.next();
                    if (obj != null) {
                        availableItms.add(obj);
                    }

                }
                response.setReturnData("potentialOwners", availableItms);
            }
            

            finally {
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
            e.printStackTrace();
            log.error("get potential owners error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

	private ServiceResponse getActivityInsHistoryById(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get history activity instance by id");
		}

		try {
			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || (aiid.trim().length() == 0)) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = 

				getConnection();
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				// Reads from the history store by id alone, with no user or session passed, unlike
				// getActivityInsById which scopes the lookup by user.
				ActivityInstanceVO activityIns = activityStore.getActivityInsHistoryById(aiid, conn);
				response.setReturnData("ActivityInstance", activityIns);

			} catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to get Activity Instance by activity instance id", wfe);
				TraceHelper.logErrorWithStackTrace(log, wfe);
				return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			} finally {
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}

			return response;
		} catch (Exception e) {
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}



/**
 * Activity instance manager bean. Among its service handlers are those that
 * change an activity instance's priority and description, and that refresh or
 * execute its timeout actions and notifications.
 */



	/**
	 * change the activity instance priority
	 * 
	 * @param request
	 *            ServiceRequest
	 * @return ServiceResponse
	 */
	private ServiceResponse changeActivityInsPriority(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" change the activity instance priority");
		}

		try {
			MFUser user = request.getWFUser();
			String aiid = request.getInputParameterStr("aiid");
			if (aiid == null || aiid.trim().length() == 0) {
				log.error(" missing or invalid activity instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}

			int newPriority = 0;
			String newPriorityStr = request
					.getInputParameterStr("newPriority");
			// newPriority must be present; a non-numeric value makes the Integer constructor throw
			// NumberFormatException, which the outer catch answers with 412.
			if (newPriorityStr == null || newPriorityStr.trim().length() == 0) {
				log.error(" missing or invalid activity instance priority");
				return new ServiceResponse(404, MFMessage.getInstance().get(
						"Common.InvalidInstancePriority"));
			} else {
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
				// The priority update is issued before the template is loaded, together with the
				// user and the current time, so it is already sent to the store when any later
				// step fails or returns early.
				activityStore.updatePriority(aiid, user, curTime, newPriority,
						conn);

				ActivityInstance activityIns = activityStore
						.getActivityInsById(aiid, false, conn);
				Activity activity = null;
				// If the activity template cannot be loaded, the handler returns the 200 response
				// built above, so urgency notifications and actions are skipped while the new
				// priority has already been written.
				try {
					TemplateMemoryStore templateQueryStore = TemplateDAO
							.getTemplateQueryStore();
					activity = templateQueryStore.getActivityTempl(activityIns
							.getPtid(), activityIns.getAdid(), conn);
				} catch (Exception ee) {
					ee.printStackTrace();
					return response;
				}

				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				ProcessInstance processIns = null;
				ProcessData processData = null;
				// A priority change fires the urgency event: its notifications and escalation
				// actions are read from the activity template.
				List notifys = activity
						.getNotifysByEventType(EventType._URGENCY);
				List actions = activity
						.getActionsByEventType(EventType._URGENCY);
				// The process instance and its data are only loaded when there is at least one
				// notification or action to run, saving two queries when both lists are empty.
				if (notifys.size() > 0 || actions.size() > 0) {
					processIns = processStore.getProcessInsByIdForQuery(
							activityIns.getPiid(), conn);
					processData = processStore.getProcessInsData(processIns
							.getPiid(), conn);
				}
				if (notifys.size() > 0) {

					// Notifications and actions run with the requesting user and this bean's
					// curSessionId; the ProcessData is cast to DataStruct because the helpers take
					// that type.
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

			// Only null is rejected, so an empty description is accepted and passed to the store
			// as an empty string.
			String newDesc = request.getInputParameterStr("newDesc");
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
				// Unlike the priority change, no template, event actions or notifications are
				// involved; only the description and the current time are written.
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
		// conn is declared outside the try so the single finally below can close it on success, on
		// every early return and after an exception.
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
			// The template is found by the instance's atid, which names the activity template
			// directly, rather than by the ptid and adid pair used by suspend and terminate.
			Activity activity = templateQueryStore.getActivityTempl(activityIns
					.getAtid(), conn);

			DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
			Timestamp expectedTime = null;
			// Only an activity with deadline info gets a new expected date; without one
			// expectedTime stays null and no timeout trigger time is passed on below.
			if (deadLineInfo != null) {

				// The deadline is recalculated from the current process data, written to the
				// store, and copied onto the value object so that the escalation and notify
				// helpers below see the new date.
				expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo,
						(DataStruct) processInsData);
				activityStore.updateActivityExpectedDate(activityIns.getAiid(),
						expectedTime, conn);
				activityIns.setExpiredDate(expectedTime);

			}

			try {

				SchedulerFactory schedFact = new StdSchedulerFactory();

				Scheduler sched = schedFact.getScheduler();
				// Jobs are named ptid-piid-aiid, the same pattern finishActivityIns,
				// forceFinishActivityIns, suspend and terminate use when they delete a job; for
				// example ptid "P1", piid "42" and aiid "7" give "P1-42-7".
				String jobName = activityIns.getPtid() + "-"
						+ activityIns.getPiid() + "-" + activityIns.getAiid();

				String groupName = "activity-" + "%";

				// The existing jobs are removed before the escalation actions, notifys and
				// time-out trigger are set up again.
				// Initialization runs after the new expected date has been written above.
				sched.deleteJob(jobName, groupName);

				EscalationActionHelper.initActivityEscalationActions(activity,
						activityIns,
						(DataStruct) processInsData);

				NotifyHelper.initActivityNotifys(activity,
						activityIns,
						(DataStruct) processInsData);

				Timestamp time = null;
				if (expectedTime != null) {
					// The timeout trigger is placed 200 ms after the expected time; for example an
					// expected time of 1000000 ms since the epoch gives a trigger at 1000200 ms.
					time = new Timestamp(expectedTime.getTime() + 200L);
				}
				// Called even when time is null, which happens when the activity has no deadline
				// info.
				EscalationActionHelper.createActTimeOutTrigger(activity,
						activityIns, time);
			} catch (SchedulerException ex1) {
				// Scheduler failures are only logged; the handler still goes on to answer 200.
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
			
			// actionId names one escalation action of the activity template; a blank value gives
			// 404 before any connection is opened.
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
			
			// The action is looked up by id on the activity template that the instance's atid
			// names.
			EscalationAction action = activity.getEscalationAction(actionId);	
			// processStore here is the shared field, filled on first use and reused by later
			// calls.
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			ProcessInstance processInstance = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
			ProcessDataVO processInsData= processStore.getProcessInsData(activityIns.getPiid(), conn);
			
			// The action runs once, at once, with the freshly loaded process instance, process
			// data and activity instance, two null arguments and the current session id.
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
	
	
	private ServiceResponse executeTimeoutNotify(ServiceRequest request) {
		Connection conn = null;
		Connection orgConn = null;
		try {
			// Connections are opened before the parameter checks, so the 404 returns below still
			// pass through the finally that closes them.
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
			
			// The notify found by id is wrapped in a one-element list because executeNotifys takes
			// a list; it runs with no user.
			NotifyInfo notifyInfo = activity.getNotifyInfo(notifyId);
			List notifys = new ArrayList();
			notifys.add(notifyInfo);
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

            ServiceResponse response = new ServiceResponse(200);

            // newUserId is required; a blank value gives 404 before a connection is opened.
            String newUserId = request.getInputParameterStr("newUserId");
            if (newUserId == null || newUserId.trim().length() == 0) {
                log.error(" missing or invalid new workitem owner");
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
            }

            // Set by the CreateSequenceTask branch of handleRequest, or by the caller directly;
            // any non-blank value switches on the sequence path below.
            String isSequence = request.getInputParameterStr("isSequence");

            Connection conn = null;
            try {
                conn = getConnection();

                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // The lookup is scoped by user and session; a null result is turned into
                // MFFoundationException, which leaves through the outer catch as 412.
                ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(user,
                        aiid, sessionId, true, conn);
                if (activityIns == null) {
                    throw new MFFoundationException("Unable to re assign a new workitem for activity instance #"
                            + aiid + ", the activity instance doesn't exist");
                }

                // an automatic activity can not be reassigned
                if (activityIns.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {// auto
                    log.fatal("Automatic Activity can not Reassign workitem");
                    return new ServiceResponse(523, MFMessage.getInstance().get("ActivityIns.InvalidAutomationMode"));
                }

                // if the status is completed or terminated can not continue
                // execute it
                if (activityIns.getStatus().getValue() == ActivityInsStatus._TERMINATED
                        || activityIns.getStatus().getValue() == ActivityInsStatus._COMPLETED) {
                    log.error(" current activity instance had been terminated, can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                // some activity only can assign to user
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(
                        activityIns.getAtid(), conn);

                // A dynamic pull activity assigns its work to a department or role rather than to
                // users, so adding a single user is refused with 406.
                if (activity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE) { // role
                    log.error(" current activity assign to a dep and role , can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                // check if new performer exist already
                TaskStore workitemStore = TaskDAO.getTaskStore();
                // A user who is already an available performer of this instance is refused with
                // 521, so this call never gives the same person a second task.
                boolean isExist = workitemStore.isAvailablePerformer(aiid,
                        newUserId, conn);
                if (isExist) {
                    log.error(" new assigned user exist already");
                    return new ServiceResponse(521, MFMessage.getInstance().get("ActivityIns.NewPerformerExistAlready"));
                }
                Set newUserIds = new HashSet();
                newUserIds.add(newUserId);

                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // status starts at 1; for task creation types other than push-all parallel and
                // push-all sequence it becomes 5 when the instance is suspended and 2 when it is
                // claimed. For example a claimed push activity gets status 2.
                int assignType = activity.getTaskCreationType().getValue();
                int status = 1;
                if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
                        || assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {

                } else {
                    if (activityIns.getStatus().getValue() == ActivityInsStatus._SUSPENDED) {
                        status = 5;
                    } else if (activity.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
                            || activity.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
                    } else {
                        if (activityIns.getStatus().getValue() == ActivityInsStatus._CLAIMED)
                            status = 2;
                    }
                }

                // A non-blank isSequence takes priority over the task creation type. The new owner
                // goes into the process variable "m_owners_<aiid>" instead of getting a task here.
                // The variable is a semicolon-separated list, and the new id is put at its front.
                // For example, "u2;u3" with newUserId "u1" becomes "u1;u2;u3".
                if (isSequence != null && isSequence.trim().length() > 0) {
                    // the owner ids has special form
                    String variableName = "m_owners_" + activityIns.getAiid();
                    if (processStore == null)
                        processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String) processStore.getProcessInsVariable(
                            activityIns.getPiid(), variableName, conn);
                    // Three cases: with no variable yet it is created holding only the new id; an
                    // empty variable is overwritten with the id; otherwise the id is put in front
                    // unless the list already begins with it followed by ";", so "u1;u2" with u1
                    // stays "u1;u2".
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
                        if (!allUserIds.startsWith(newUserId + ";")) {
                            allUserIds = newUserId + ";" + allUserIds;
                        }
                        processStore.updateProcessInsVariable(activityIns.getPiid(),
                                variableName, 1, allUserIds, conn);
                    }

                } else if (assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
                    // the owner ids has special form
                    String variableName = "m_owners_" + activityIns.getAiid();
                    if (processStore == null)
                        processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String) processStore.getProcessInsVariable(
                            activityIns.getPiid(), variableName, conn);
                    // Without isSequence, a push-all-sequence activity also queues the user at the
                    // front of the owners variable; here the variable is always updated, never
                    // created, whether it was missing, empty or set.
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
                    // Every other creation type gets a real task for the new user at once,
                    // assigned, with the status worked out above and the instance's executor id
                    // passed along.
                    workitemStore.createTasksOfActivity(activityIns, curTime, null,
                            activityIns.getExecutorId(), AssignType.ASSIGNED,
                            status, newUserIds, conn);
                }

                response.setReturnData("ActivityInstance", activityIns);

                // With audit trail on, the new user id is recorded under "New UserId" together
                // with the name of the service that was called, so CreateTask and
                // CreateSequenceTask are told apart.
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
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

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

            // followingTdid and followingAdid let the caller pick the outgoing transition or the
            // next activity; followingTidAndOwners maps transition ids to their owners. All three
            // are passed unchanged to doTransition.
            String followingTdid = request.getInputParameterStr("followingTdid");
            String followingAdid = request.getInputParameterStr("followingAdid");

            Map followingTidAndOwners = (Map) request.getInputParameterObj("followingTidAndOwners");
            log.debug("transit activity, the following tdid is:" + followingTdid
                    + ", the following adid is:" + followingAdid);

            // performers and performersList are cast without a type check; an object of another
            // type throws ClassCastException, which the outer catch answers with 412.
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

            // isAssignOldExecutor is only read when neither kind of performers was given, so
            // explicit performers take precedence over reusing the old executor.
            boolean isAssignOldExecutor = false;
            if (performers == null && performersList == null) {
                // is assigned old executor
                String isAssignOldExecutorStr = request.getInputParameterStr("isAssignOldExecutor");
                // Only "TRUE", in any letter case, sets the flag; any other value leaves it false.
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
                // If the instance is not found with driven type 2, the request is handed to the
                // message queue and a plain 200 comes back right away. Otherwise 415 is returned.
                try {
                    activityIns = activityStore.getActivityInsById(aiid, false, conn);
                    status = activityIns.getStatus().getValue();
                    log.debug("the current activity instance status is:" + status);
                } catch (ActivityInsNotExistException ne) {
                    // hand the request over to the message queue
                    if (MFSystemProperties.getInstance().getDrivenType().getValue() == DrivenType._ASYNCHRONIZE_TYPE) {
                        MDBMessageSender.send((AsyncServiceRequest) request);
                        return response;
                    }
                    log.fatal("Unable to get Activity Instance by activity instance id", ne);
                    return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), ne);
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
                // Unless the template keeps tasks, the instance must be in status 6, the value
                // markExecuted is given by forceFinishActivityIns, runAutomicActivity and
                // runRouteActivity; any other status gives 406.
                if (!activity.getKeepTasksFlag() && status != 6) {
                    if (log.isDebugEnabled()) {
                        log.error("the status of current activity instance is incorrect, can not execute it, aiid is: "
                                + aiid + ", current status is: " + status);
                    }
                    return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }

                // Process data and the process instance are loaded fresh from the store;
                // doTransition and the condition below work on these copies.
                ProcessDataVO processData = processStore.getProcessInsData(
                        activityIns.getPiid(), conn);
                log.debug("the process instance " + activityIns.getPiid()
                        + " variables is:" + processData);
                // get process instance
                ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(
                        activityIns.getPiid(), conn);

                // init WF data
                initWFData(processData, processIns, activityIns);

                // When a user is known, ActivityInfo.Starter is overwritten with the caller's id,
                // replacing the instance starter that initWFData has just written.
                if (user != null) {
                    // add user id into process data

                    processData.setInitialString("ActivityInfo.Starter", user.getUserId());
                }

                // A non-blank post-condition is evaluated against the process data with the
                // template's data name map; false skips doTransition, but the response is still
                // 200.
                Condition postCondition = activity.getPostCondition();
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
                    // doTransition finishes the instance and creates its followers; its failures
                    // arrive wrapped in MFServiceException and are answered with 412 by the outer
                    // catch.
                    doTransition(processIns, activityIns, activity,
                            processData, user, performers, performersList,
                            isAssignOldExecutor, followingTdid, followingAdid,
                            followingTidAndOwners, conn, orgConn);
                }
            } catch (NullVariableException e) {
                // NullVariableException gives 511, a missing process instance 415 and a missing
                // template 512; all other exceptions fall through to the outer 412.
                log.fatal("Variable can not be null ", e);
                return new ServiceResponse(511, MFMessage.getInstance().get("Common.NullVariable"));
            } catch (ProcessInsNotExist pe) {
                log.fatal("Unable to get Activity Instance by activity instance id", pe);
                return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), pe);
            } catch (TemplateNotExist te) {
                log.fatal("Unable to get Process Template by template id", te);
                return new ServiceResponse(512, MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);
            } finally {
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
            return response;
        } catch (Exception e) {
            log.error("transit activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }



	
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
				ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, false, conn);
				// Only a completed instance is restarted; any other status returns a plain 200 and
				// changes nothing.
				if( !(activityIns.getStatus().getValue() == ActivityInsStatus._COMPLETED)) {
					//only completed activity can been restarted
					log.error(new StringBuilder("the status of current activity instance is not completed, can not been restart, aiid is: ")
						.append(aiid).append(", current status is: ").append(activityIns.getStatus()).toString());
					return new ServiceResponse(200);
				}
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				//set status for running activity instance and process instance
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				ProcessInstance procIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
				// If the owning process had completed, it is updated with
				// updateProcStatusByRunActIns, and so is every completed ancestor up the
				// parentPiid chain; the walk stops at the first process without a parent.
				if(procIns.getStatus().getValue() == ProcessInsStatus._COMPLETED) {
					processStore.updateProcStatusByRunActIns(activityIns.getPiid(), curTime, conn);
					//find all of the ancestor process
					while(!CommonUtil.isNullOrEmpty(procIns.getParentPiid())){
						// An ancestor that is not completed is left alone, but the walk still
						// continues to its own parent.
						procIns = processStore.getProcessInsByIdForQuery(procIns.getParentPiid(), conn);
						if(procIns.getStatus().getValue() == ProcessInsStatus._COMPLETED) {
							processStore.updateProcStatusByRunActIns(procIns.getPiid(), curTime, conn);
						}
					}
				}
				// The instance itself is restarted after its processes, on the same connection.
				activityStore.reStartActivityIns(aiid, curTime, conn);
				//restart completed server activity
				if(activityIns.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
					// An automatic instance is not left waiting: an ExecuteServerActivity request
					// for it is queued on the automatic-activity queue with the user and the
					// current session id.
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
				// Ready, executed and claimed instances go on; suspended and terminated ones get
				// 406 with their own message, and every other status 406 with
				// Task.IncorrectStatus.
				if(status == ActivityInsStatus._READY ||
					status == ActivityInsStatus._EXECUTED ||
					status == ActivityInsStatus._CLAIMED){
					// running states can be finished
				}else if(status == ActivityInsStatus._SUSPENDED){
					log.debug(new StringBuilder(" the activity instance #").append(aiid).append(" been suspended already").toString());
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.SuspendedAlready"));
				}else if(status == ActivityInsStatus._TERMINATED){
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
				if(actInsDetailType == 4 ||
						actInsDetailType == 6) {
					DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
					workingTime = DeadLineHelper.caculateWorkingTime(deadLineInfo, 
							processData, activityIns.getStartedDate());
				}
				if(workingTime < 0) workingTime = 0.0;
				//delete tasks which depend on corresponding activity instance
				String userId = null;
				if(user != null)
					userId = user.getUserId();
				// Tasks of the instance are deleted with the current user's id, or with null when
				// the request has no user.
				activityStore.deleteReleTasks(aiid, userId, conn);
				activity.getTaskCreationType().getValue();
				//mark activity instance as finished status
				if(activity.getKeepTasksFlag()){
					// With keep-tasks set, the instance is completed with status 3 and its working
					// duration, negative durations clamped to 0, and its timeout job is deleted
					// when events are on; otherwise it is only marked executed with status 6, the
					// status transitActivityIns expects.
					DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
					double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo, 
							processData, activityIns.getStartedDate());
					if(workingDuration < 0) workingDuration = 0.0;
					activityStore.completeActivityIns(activityIns.getAiid(), userId, curTime, 3, workingDuration, true, conn);
					//delete timeout event for current activity instance, if any
					if(MFSystemProperties.getInstance().isEventEnable() && activity.hasTimeoutActionOrNotify()) {
						SchedulerFactory schedFact = new StdSchedulerFactory();
						Scheduler sched = schedFact.getScheduler();
						// Same ptid-piid-aiid job name as in refreshTimeOutActionAndNotifys.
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
				// The transition is not run inline: a TransitActivityIns request carrying aiid,
				// any chosen transition or activity and the members is queued on the transition
				// queue.
				newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE); //queue name
				newRequest.setWFUser(user);
				newRequest.setSessionId(curSessionId);
				newRequest.setModule("ActivityIns");
				newRequest.setService("TransitActivityIns");
				newRequest.setInputParameter("aiid", new StringBuilder(aiid).toString());
				if(followingTdid != null && followingTdid.trim().length() > 0) {
					newRequest.setInputParameter("followingTdid", followingTdid);
				}
				if(followingAdid != null && followingAdid.trim().length() > 0) {
					newRequest.setInputParameter("followingAdid", followingAdid);
				}
				// membersObj is passed on as "performers", which transitActivityIns casts to
				// PotentialOwners.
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
				// A missing template gives 512; other exceptions reach the outer catch and become
				// 412.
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

				// piid is checked after both connections are open, so a blank piid returns 404
				// through the finally that closes them.
				String piid = request.getInputParameterStr("piid");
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
				// The first pass gathers every starter and executor id, duplicates included, so
				// that one mapping call covers all instances; the second pass sets the names.
				for(Iterator iter = activityInses.iterator(); iter.hasNext(); ) {
					ActivityInstance actIns = (ActivityInstance) iter.next();
					if(actIns.getStarterId() != null)
						userIds.add(actIns.getStarterId());
					if(actIns.getExecutorId() != null)
						userIds.add(actIns.getExecutorId());
				}
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIds, orgConn);
				for(Iterator iter = activityInses.iterator(); iter.hasNext(); ) {
					// The second pass casts each element to ActivityInstanceVO to set the names,
					// so the store's list must hold that type.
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








	/**
	 * get activity list of user
	 */
	private ServiceResponse getActivityInsesByProcessAndCounts(
			ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" get activity instances of current user has permission and process ins id");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;

			try {
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				// start and count are required; only null is checked, and a non-numeric value
				// throws NumberFormatException, which the outer catch answers with 412.
				if (startStr == null) {
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingStartNumber"));
				}

				start = new Integer(startStr).intValue();
				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(
							404,
							MFMessage.getInstance().get(
									"Common.MissingPageCountNumber"));
				}

				count = new Integer(countStr).intValue();
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				String piid = request.getInputParameterStr("piid");
				if (piid != null && piid.trim().length() != 0) {
					ActivityInstanceStore activityStore = ActivityInstanceDAO
							.getActivityInstanceStore();

					// The store returns a Page; names are filled in on the page's data list in
					// place and the whole page is returned under "ActivityInses".
					Page page = activityStore.getActInsesOfProcess(piid,
							sessionId, user, start, count, conn);
					List activityInses = page.getDataList();

					ArrayList userIds = new ArrayList();
					IdentityStore orgStore = OrganizationDAO
							.getOrganizationStore();
					Iterator iter = activityInses.iterator();
					while (iter.hasNext()) {
						ActivityInstance actIns = (ActivityInstance) iter.next();

						if (actIns.getStarterId() != null) {
							userIds.add(actIns.getStarterId());
						}

						if (actIns.getExecutorId() != null) {
							userIds.add(actIns.getExecutorId());
						}
					}

					HashMap userIdNameMap = orgStore.getUserIdNameMapping(
							userIds, orgConn);
					Iterator iter1 = activityInses.iterator();
					while (iter1.hasNext()) {
						ActivityInstanceVO actIns = (ActivityInstanceVO) iter1
								.next();

						if (actIns.getStarterId() != null) {
							String starterName = (String) userIdNameMap
									.get(actIns.getStarterId());
							actIns.setStarterName(starterName);
						}

						if (actIns.getExecutorId() != null) {
							String executorName = (String) userIdNameMap
									.get(actIns.getExecutorId());
							actIns.setExecutorName(executorName);
						}
					}

					response.setReturnData("ActivityInses", page);

					return response;
				} else {
					log.error(" missing or invalid process instance id");

					return new ServiceResponse(
							404,
							MFMessage
									.getInstance()
									.get(
											"ProcessIns.InvalidProcessInsId"));
				}
			} finally {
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
		} catch (Exception e) {
			log.error("get activity instances by process and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}

	/**
	 * query activity instance with filter expression
	 */
	private ServiceResponse queryActivityInses(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" query activity instances of current user has permission, and adid.");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = this.getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request
						.getInputParameterStr("isAuthorized");

				// isAuthorized defaults to true; only the string "false", in any letter case,
				// turns it off, and a missing parameter keeps it on.
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();

				// filter and orderFilter are passed to the store as given, including null when the
				// caller left them out.
				List activityInses = activityStore.queryActivityInses(filter,
						orderFilter, isAuthorized, sessionId, user, conn);
				response.setReturnData("ActivityInses", activityInses);
				return response;
			} finally {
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
			log.error("query activity instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}
	
	/**
	 * query history activity instances with filter expression
	 */
	private ServiceResponse queryActivityInsHistorys(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log
					.debug(" query history activity instances");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = this.getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request
						.getInputParameterStr("isAuthorized");

				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();

				// Same parameters and defaults as queryActivityInses, read from the history store
				// instead.
				List activityInses = activityStore.queryActivityInsHistorys(filter,
						orderFilter, isAuthorized, sessionId, user, conn);
				response.setReturnData("ActivityInses", activityInses);
				return response;
			} finally {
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
			log.error("query activity instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}

	/**
	 * go back activity instance process
	 */
	private ServiceResponse gobackActivityIns(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" withdraw activity instance has been called");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;

			try {
				try {
					conn = this.getConnection();
					orgConn = this.getOrgConnection();

					// aiid names the instance to go back from; an optional adid names the activity
					// definition to go back to, otherwise the target is found by walking back.
					String aiid = request.getInputParameterStr("aiid");
					String adid = request.getInputParameterStr("adid");

					if ((aiid == null) || (aiid.trim().length() == 0)) {
						log.error(" missing or invalid activity instance id");

						return new ServiceResponse(
								404,
								MFMessage
										.getInstance()
										.get(
												"ActivityIns.InvalidActivityInsId"));
					}

					ActivityInstanceStore activityStore = ActivityInstanceDAO
							.getActivityInstanceStore();

					// The lookup is scoped by user and session; a missing instance reaches the
					// inner catch and becomes 412.
					ActivityInstance activityIns = activityStore
							.getActivityInsByUserAndId(user, aiid, sessionId,
									true, conn);
					// actInsIds starts with the current instance and collects every instance to be
					// deleted; getPreviousActInsId adds the ones it walks past.
					List actInsIds = new ArrayList();
					actInsIds.add(aiid);

					int status = activityIns.getStatus().getValue();
					// only a running activity instance can go back
					if (status != ActivityInsStatus._READY) {
						log.debug(" the activity instance #" + aiid
								+ " been suspended already");

						return new ServiceResponse(
								406,
								MFMessage
										.getInstance()
										.get(
												"Common.InvalidInstanceStatus"));
					}

					String preActInsId = null;
					Set preActIds = new HashSet();

					// With adid, the target is the latest instance of that activity in the same
					// process and template, and none found gives 406; without adid, the template
					// must allow go-back and the target is found by walking back from this
					// instance.
					if (adid != null && adid.trim().length() > 0) {
						preActInsId = activityStore.getLatestActIIDByIds(
								activityIns.getPiid(), activityIns.getPtid(),
								adid, conn);

						if (preActInsId == null
								|| preActInsId.trim().length() == 0) {
							log.debug(" invalid goback adid#" + adid
									+ ",the completed activity instance is not exist!");
							return new ServiceResponse(
									406,
									MFMessage
											.getInstance()
											.get(
													"Common.InvalidInstanceStatus"));
						}
					} else {
						TemplateMemoryStore templateQueryStore = TemplateDAO
								.getTemplateQueryStore();
						Activity activity = templateQueryStore
								.getActivityTempl(activityIns.getAtid(), conn);

						// Go-back disabled on the template gives 419 before anything is changed.
						if (!activity.isGobackEnable()) {
							return new ServiceResponse(
									419,
									MFMessage.getInstance().get(
											"Common.UnAllowedOperation"));
						}

						try {
							// The walk starts at this instance's start date; an
							// InvalidGoBackException from it gives 525.
							preActInsId = getPreviousActInsId(aiid, activityIns
									.getStartedDate(), actInsIds, preActIds,
									conn);
						} catch (InvalidGoBackException ee) {
							if (log.isDebugEnabled()) {
								ee.printStackTrace();
							}
							return new ServiceResponse(
									525,
									MFMessage.getInstance().get(
											"ActivityIns.InvalidGobackStatus"));
						}

					}

					ProcessInstanceStore processStore = ProcessInstanceDAO
							.getProcessInstanceStore();
					Timestamp curTime = new Timestamp(System
							.currentTimeMillis());
					// The shared template field is filled if still empty and then used for each
					// released instance below.
					if (this.templateQueryStore == null) {
						this.templateQueryStore = TemplateDAO.getTemplateQueryStore();
					}

					// Everything walked past, including the current instance, is deleted before
					// the targets are released.
					if (actInsIds != null && actInsIds.size() > 0) {
						activityStore.deleteActivityInstances(actInsIds, conn);
					}

					// Instances reached through a join, which getPreviousActInsId collects in
					// preActIds, are each released and run their go-backed actions and
					// notifications, exactly as the main target does below.
					if (preActIds != null && preActIds.size() > 0) {
						Iterator iter = preActIds.iterator();
						while (iter.hasNext()) {
							String preActId = (String) iter.next();

							// releaseActivityIns is passed true here; withdrawActivityIns passes
							// false for the instance it releases.
							activityStore.releaseActivityIns(preActId,
									curTime, true, conn);
		
							ActivityInstance preActivityIns = activityStore
									.getActivityInsByUserAndId(user, preActId,
											sessionId, true, conn);

							ProcessInstance processIns = processStore
									.getProcessInsByIdForQuery(preActivityIns
											.getPiid(), conn);
							ProcessDataVO processData = processStore
									.getProcessInsData(preActivityIns.getPiid(),
											conn);

							Activity preActivity = this.templateQueryStore
									.getActivityTempl(preActivityIns.getAtid(),
											conn);
							List actions = preActivity
									.getActionsByEventType(EventType._GOBACKED);
							EscalationActionHelper.executeActions(actions,
									processData, processIns, preActivityIns,
									user, this.curSessionId, conn);
							List notifys = preActivity
									.getNotifysByEventType(EventType._GOBACKED);
							NotifyHelper.executeNotifys(notifys, processIns,
									preActivityIns, processData, user, conn, orgConn);
						}
					}

					// Then the main target is released, reloaded under the user's scope, and its
					// template's go-backed actions and notifications run with its process instance
					// and data.
					activityStore.releaseActivityIns(preActInsId, curTime,
							true, conn);

	
					ActivityInstance preActivityIns = activityStore
							.getActivityInsByUserAndId(user, preActInsId,
									sessionId, true, conn);

					ProcessInstance processIns = processStore
							.getProcessInsByIdForQuery(preActivityIns.getPiid(),
									conn);
					ProcessDataVO processData = processStore
							.getProcessInsData(preActivityIns.getPiid(), conn);

					Activity preActivity = this.templateQueryStore
							.getActivityTempl(preActivityIns.getAtid(), conn);
					List actions = preActivity
							.getActionsByEventType(EventType._GOBACKED);
					EscalationActionHelper.executeActions(actions, processData,
							processIns, preActivityIns, user,
							this.curSessionId, conn);
					List notifys = preActivity
							.getNotifysByEventType(EventType._GOBACKED);
					NotifyHelper.executeNotifys(notifys, processIns,
							preActivityIns, processData, user, conn, orgConn);
				} catch (Exception e) {

					// Any exception in the body is answered with 412 here; the stack trace is
					// printed only when debug logging is on, and the finally still closes both
					// connections.
					if (log.isDebugEnabled()) {
						e.printStackTrace();
					}

					ServiceResponse serviceResponse = new ServiceResponse(
							412,
							MFMessage.getInstance().get("Common.InternalError"),
							e);
					
					return serviceResponse;
				}

				return response;
			} finally {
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
		} catch (Exception e) {
			log.error("go back activity instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);

			ServiceResponse serviceResponse = new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);

			return serviceResponse;
		}
	}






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
		// The walk is recursive: each call reads one instance by id and decides from its
		// predecessor whether to stop, go further back or refuse.
		ActivityInstanceVO actIns = activityStore
				.getActivityInsById(curActInsId, false, conn);

		// An instance created without a predecessor ends the walk with null.
		if (CommonUtil.isNullOrEmpty(actIns.getFromActInsId())) {
			return null;
		} else {
			ActivityInstanceVO fromActIns = activityStore
					.getActivityInsById(actIns.getFromActInsId(), false, conn);
			String fromActInsId = actIns.getFromActInsId();

			// The current instance is recorded for deletion only once it is known to have a
			// predecessor.
			actInsIds.add(curActInsId);

			// What happens next depends on the predecessor's type: an application activity must be
			// manual, a route activity is walked through, a subflow refuses the go-back, and a
			// block is stepped over.
			int actType = fromActIns.getActivityType().getValue();
			int startMode = fromActIns.getStartMode().getValue();
			if ((actType == ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
					|| (actType == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE)) {
				// Going back into an application activity whose start mode is not manual is
				// refused.
				if (startMode != AutomationMode._MANUAL_TYPE) {
					throw new InvalidGoBackException("Invalid Status");
				}
			} else if (actType == ActivityInsType._ROUTE_TYPE) {
				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();

				// return to start activity
				Activity activity = templateQueryStore
						.getActivityTempl(fromActIns.getAtid(), conn);
				// A start route activity outside any block has nothing before it, so going back
				// through it is refused.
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
				// A join predecessor had several incoming branches: each instance that fed the
				// join is walked back separately, each branch's target is added to preActInsIds,
				// and fromActInsId keeps the last branch's result.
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
						fromActInsId = getPreviousActInsId(id,
								fromStartedDate, actInsIds, preActInsIds,
								conn);
						preActInsIds.add(fromActInsId);
					}
				} else {
					// Any other route activity is passed through: the walk continues from it.
					fromActInsId = getPreviousActInsId(fromActInsId,
							fromStartedDate, actInsIds, preActInsIds, conn);
				}
			} else if (actType == ActivityInsType._IMPL_SUBFLOW_TYPE) {
				// reject
				throw new InvalidGoBackException(
						"Invalid Status, pre activity is subflow activity, can't been go back");
			} else if (actType == ActivityInsType._BLOCK_TYPE) {
				// When both instances are outside blocks, or in the same block, the predecessor is
				// a whole block, so the walk jumps to that block's end activity instance before
				// going further back.
				if (((actIns.getBiid() == null) && (fromActIns.getBiid() == null))
						|| ((actIns.getBiid() != null) && (actIns.getBiid()
								.equals(fromActIns.getBiid())))) {
					fromActInsId = activityStore.getEndActivityInsIdOfBlockAct(
							fromActInsId, conn);
				}
				fromActInsId = getPreviousActInsId(fromActInsId, fromStartedDate,
						actInsIds, preActInsIds, conn);
			}

			// If the direct predecessor started after fromStartedDate, the walk goes on from the
			// current result using the predecessor's start date as the new bound; equal or earlier
			// ends it. For example a bound of 10 minutes past and a predecessor started 5 minutes
			// past ends the walk.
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
				String aiid = request.getInputParameterStr("aiid");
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
				// The lookup is scoped by user and session, like getActivityInsById.
				ActivityInstance activityIns = activityStore
						.getActivityInsByUserAndId(user, aiid, sessionId,
								true, conn);
				int status = activityIns.getStatus().getValue();

				// only an instance in status 3 can be withdrawn
				if (status != ActivityInsStatus._COMPLETED) {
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
				Activity activity = templateQueryStore
						.getActivityTempl(activityIns.getAtid(), conn);
				// Withdraw disabled on the template gives 419 before anything is changed.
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
				// For a push-all-sequence activity, the first performer of a following instance is
				// remembered so that, after the withdraw, that user goes back to the front of this
				// instance's owners list.
				String nextUserId = null;
				if (assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
					// take the first performer of the following instance
					List actInses = activityStore.getFollowingInsIdesOfActIns(
							aiid, conn);
					// Only the first following instance is looked at, and only the first element
					// of its performer set.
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

				// getFollowingActInses fills the lists and reports whether every follower can
				// still be undone; if not, the request ends with 404 before anything is deleted.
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
				processData = processStore
						.getProcessInsData(activityIns.getPiid(), conn);

				// The scheduler is fetched once before any change, so the job deletions inside the
				// loop reuse it.
				SchedulerFactory schedFact = new StdSchedulerFactory();
				Scheduler sched = schedFact.getScheduler();

				// Followers are deleted first; each is then read by id to run its withdrawn
				// actions and notifications and, when events are on, to delete its timeout job.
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
							// The job name uses this instance's ptid and piid with the follower's
							// aiid, matching the ptid-piid-aiid pattern used elsewhere.
							String jobName = activityIns.getPtid() + "-"
									+ activityIns.getPiid() + "-" + curAiid;
							String groupName = "activity%";
							sched.deleteJob(jobName, groupName);
						}

						// execute the actions and notifies for the withdraw
						Activity curActivity = templateQueryStore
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

				// Split instances among the followers have their parallel items set back to not
				// joined with setParallelItemToUnJoined.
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
				// This instance is released with the current time only after its followers have
				// been removed.
				activityStore.releaseActivityIns(aiid, curTime, false, conn);

				// update the nextUserIds
				if ((!CommonUtil.isNullOrEmpty(nextUserId))
						&& (assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)) {
					// put the next user id in front of the owners
					String variableName = new StringBuilder("m_owners_")
							.append(activityIns.getAiid()).toString();

					if (processStore == null) {
						processStore = ProcessInstanceDAO.getProcessInstanceStore();
					}
					// The remembered user is prepended to the stored list; for example next user
					// "u2" and a stored "u3" give "u2;u3".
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
				// Any failure inside is logged and answered with 412; the finally still closes
				// both connections.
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
		// Followers are fetched from the store for this aiid; those whose from instance is aiid
		// itself are also added to actInses up front.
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

			// Each follower must still be untouched: an application activity instance that has
			// left ready status, or was modified after it started, makes the whole withdraw
			// impossible and ends the scan at once.
			int actType = actIns.getActivityType().getValue();
			if ((actType == ActivityInsType._IMPL_INTERACTIVE_APP_TYPE)
					|| (actType == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE)) {
				// the subflow instance is no longer in status 1 or has been
				// modified after it started
				if ((actIns.getStatus().getValue() != ActivityInsStatus._READY)
						|| ((actIns.getLastModifiedDate() != null)
								&& (actIns.getStartedDate().before(actIns.getLastModifiedDate())))) {
					isWithDrawAble = false;
					return isWithDrawAble;
				}
			} else if (actIns.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE) {
				if (templateQueryStore == null) {
					templateQueryStore = TemplateDAO.getTemplateQueryStore();
				}

				Activity activity = templateQueryStore
						.getActivityTempl(actIns.getAtid(), conn);
				// Reaching an end route activity ends the scan as not withdrawable, unless it
				// closes a subflow (inside type 1) or a block (inside type 2), the values
				// createNewActivityIns sets for types 5 and 4.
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

				// A split follower is recorded so its parallel items can be reset; a join follower
				// is recorded, and if its parallel group has already joined, every instance that
				// joined is scanned recursively so branches past the join are undone too.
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
							// A failed recursive scan marks the result false but the loop goes on,
							// so the lists still get filled.
							if (!isEnable) {
								isWithDrawAble = false;
							}
						}
					}
				}
			}

			// Every follower scanned, whatever its type, ends up in actInses and actInsIds, and
			// the caller deletes the ids in actInsIds.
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
				// Integer.valueOf throws NumberFormatException on a non-numeric start or count,
				// which reaches the outer catch as 412.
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
				String orderFilter = request
						.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request
						.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;

				if (("false".equalsIgnoreCase(isAuthorizedStr))) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();
				// Paged query: start and count go to the store with the filters, and the resulting
				// Page is returned whole under "ActivityInses".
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


	

	private ServiceResponse queryActivityInsHistorysAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts history activity instances");
		}

		try {
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			// This handler uses the MFException status constants for its codes rather than numeric
			// literals.
			ServiceResponse response = new ServiceResponse(MFException.WF_SUCESSFUL);
			Connection conn = null;
			try {
				conn = getConnection();
				String startStr = null;
				int start = 0;
				startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(MFException.WF_ERROR_MISSING_PARAMETER, MFMessage.getInstance().get(
							"Common.MissingStartNumber"));
				} else {
					start = new Integer(startStr).intValue();
				}
				String countStr = null;
				int count = 0;
				countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(MFException.WF_ERROR_MISSING_PARAMETER, MFMessage.getInstance().get(
							"Common.MissingPageCountNumber"));
				} else {
					count = new Integer(countStr).intValue();
				}
				
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");

				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}

				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				// Paged history query with the same parameters as queryActivityInsesAndCounts.
				Page page = activityStore.queryActivityInsHistorys(filter, orderFilter, isAuthorized, sessionId, user,
						start, count, conn);
				response.setReturnData("ActivityInses", page);
			} finally {
				if (!EngineUtil.isGetConnByRequest() && conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return response;
		} catch (Exception e) {
			log.error("query activity instance and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(MFException.WF_ERROR_INTERNAL, MFMessage.getInstance().get(
					"Common.InternalError"), e);
		}
	}

	private ServiceResponse executeServerActivity(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" execute automatic activity been called");
		}
		MFUser user = request.getWFUser();
		try {
			String aiid = request.getInputParameterStr("aiid");
			// A null or blank aiid gives the missing-parameter code before any connection is
			// opened.
			if ((aiid == null) || (aiid.trim().length() <= 0)) {
				return new ServiceResponse(MFException.WF_ERROR_MISSING_PARAMETER, MFMessage.getInstance().get(
						"ActivityIns.InvalidActivityInsId"));
			}
			// transitionTid names the transition that led here; doTransition sets it on the
			// requests it queues, and it is passed on to block and subflow runs.
			String transitionTid = request.getInputParameterStr("transitionTid");
			String followingTdid = request.getInputParameterStr("followingTdid");
			String followingAdid = request.getInputParameterStr("followingAdid");

			Object performersObj = request.getInputParameterObj("performers");
			PotentialOwners performers = null;
			if (performersObj != null)
				performers = (PotentialOwners) performersObj;
			
			Object performersListObj = request.getInputParameterObj("performersList");
			HashMap performersList = null;
			if (performersListObj != null)
				performersList = (HashMap) performersListObj;
			
			Map followingTidAndOwners = (Map)request.getInputParameterObj("followingTidAndOwners");
			

			boolean isAssignOldExecutor = false;

			if (performers == null && performersList == null) {
				String isAssignOldExecutorStr = request
						.getInputParameterStr("isAssignOldExecutor");
				if (isAssignOldExecutorStr != null
						&& "TRUE".equalsIgnoreCase(isAssignOldExecutorStr)) {
					isAssignOldExecutor = true;
				}
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder(" received execute automatic aiid is:").append(aiid)
						.toString());
			}
			ServiceResponse response = new ServiceResponse(MFException.WF_SUCESSFUL);
			Connection conn = null;
			Connection orgConn = null;
			try {
				orgConn = getOrgConnection();
				conn = getConnection();
				// Assigns the shared activityStore field rather than a local, so later helpers
				// find it filled.
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				ActivityInstanceVO activityIns = null;
				try {
					activityIns = activityStore.getActivityInsById(aiid, false, conn);
				} catch (ActivityInsNotExistException ne) {
					// in message-driven mode the request is sent again
					if (MFSystemProperties.getInstance().getDrivenType().getValue() == DrivenType._ASYNCHRONIZE_TYPE) {
						MDBMessageSender.send((AsyncServiceRequest)request);
					}

					// Whether or not the request was resent, a missing instance is answered with
					// 200.
					return response;
				}

				int status = activityIns.getStatus().getValue();

				log.debug(new StringBuilder(" current status is: ").append(status).toString());
				// Terminated, suspended and completed instances are skipped with a plain 200; any
				// status other than ready or claimed is refused with the invalid-status code.
				if ((status == ActivityInsStatus._TERMINATED)
						|| (status == ActivityInsStatus._SUSPENDED)
						|| (status == ActivityInsStatus._COMPLETED)) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("the activity ").append(aiid).append(
								" of process instance: ").append(activityIns.getPiid()).append(
								" been suspend or terminate or completed already").toString());
					}
					return response;
				} else if ((status != ActivityInsStatus._READY)
						&& (status != ActivityInsStatus._CLAIMED)) {
					log.error(new StringBuilder(
							"the status of current activity instance is incorrect, can not execute it, aiid is: ").append(
							aiid).append(", current status is: ").append(status).toString());
					return new ServiceResponse(MFException.WF_INVALID_INSTANCE_STATUS,
							MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
				}
				String atid = activityIns.getAtid();
				templateQueryStore = TemplateDAO.getTemplateQueryStore();
				Activity activity = templateQueryStore.getActivityTempl(atid, conn);

				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				// The instance status is set to 8 before the type-specific run starts.
				activityStore.updateActivityInsStaus(aiid, curTime, 8, conn);

				log.debug(new StringBuilder("the activity type is:").append(
						activityIns.getActivityType()).toString());

				// These are separate ifs, not else-ifs; the application check also accepts any
				// activity whose component type is non-interactive, whatever the instance type.
				if (activityIns.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE) {
					runRouteActivity(activityIns, activity, user,performers, performersList, isAssignOldExecutor, followingTdid, followingTidAndOwners, conn, orgConn);
				}
				if (activityIns.getActivityType().getValue() == ActivityInsType._BLOCK_TYPE) {
					runBlockActivity(activityIns, activity, user, performers,
							performersList, transitionTid, isAssignOldExecutor, followingTdid, followingAdid, conn, orgConn);
				}
				if (activityIns.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE)
					runSubFlowActivity(activityIns, activity, user, performers,
							performersList, transitionTid, conn, orgConn);
				if ((activityIns.getActivityType().getValue() == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE)
						|| ((activity.getComponentType() != null) && (activity.getComponentType().getValue() == ComponentType._NON_INTERACTIVE_VALUE_TYPE))) {
					try {
						runAutomicActivity(activityIns, activity, user,
								performers, performersList, conn);
					} catch (Exception appe) {
						// A failure inside an automatic component is answered with 555 and the
						// exception's own message, after logging.
						log.fatal("execute server component error ", appe);
						return new ServiceResponse(555, appe.getMessage());
					}
				}
			} catch (NullVariableException e) {
				log.fatal("Variable can not be null ", e);
				return new ServiceResponse(511, MFMessage
						.getInstance().get("Common.NullVariable"));
			} catch (ProcessInsNotExist pe) {
				log.fatal("Unable to get Activity Instance by activity instance id", pe);
				return new ServiceResponse(415, MFMessage.getInstance()
						.get("Common.ObjectDoesnotExist"), pe);
			} catch (TemplateNotExist te) {
				log.fatal("Unable to get Process Template by template id", te);
				return new ServiceResponse(512, MFMessage
						.getInstance().get(
								"ProcessTmpl.TemplateNotExist"), te);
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
			log.error("execute server actiivty error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(MFException.WF_ERROR_INTERNAL, MFMessage.getInstance()
					.get("Common.InternalError"), e);
		}
	}
	
	private void runBlockActivity(ActivityInstanceVO activityIns,
			Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, String transitionDid, boolean isAssignOldExecutor, String followingTdid, String followingAdid, Connection conn, Connection orgConn)
			throws Exception, ProcessInsNotExist, TemplateNotExist, MFException {
		if (log.isDebugEnabled()) {
			log.debug(" run block activity been called");
		}
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		if (activityStore == null) {
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		}

		// A block's contents start at its initial activity template; the first instance inside is
		// created with type 4, which records the block instance as its container.
		BlockActivity blockActivity = activity.getBlockActivity();
		String startAtid = blockActivity.getInitialActivityTID();
		Activity initialActivity = templateQueryStore.getActivityTempl(
				startAtid, conn);
		if (processStore == null) {
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		}
		ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

		String userId = "";
		if (user != null) {
			userId = user.getUserId();
		}
		// No process instance is passed, so createNewActivityIns loads it itself; the block's own
		// instance is the predecessor.
		List createdActInses = createNewActivityInses(4,
				initialActivity, activityIns, processData, null, members, performersList, userId, null,
				transitionDid, isAssignOldExecutor, null, user, conn, orgConn);

		// Only the first created instance is used below.
		ActivityInstanceVO createdActIns = (ActivityInstanceVO) createdActInses
				.get(0);

		ProcessInstanceVO processIns = this.processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
		this.initWFData(processData, processIns, activityIns);
		if (user != null) {
			processData.setInitialString(
					"ActivityInfo.Starter", user.getUserId());
		}

		// The initial activity inside the block is transited at once, with process data carrying
		// ProcessInfo and ActivityInfo values for the block instance.
		doTransition(processIns, createdActIns, initialActivity, processData,
				user, members, performersList, isAssignOldExecutor, followingTdid, followingAdid, null, conn, orgConn);
	}

	private void runAutomicActivity(ActivityInstanceVO activityIns,
			Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, Connection conn) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(" run automic activity been called");
		}
		if (templateQueryStore == null) {
			templateQueryStore = TemplateDAO.getTemplateQueryStore();
		}
		if (processStore == null) {
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		}
		if (this.activityStore == null) {
			this.activityStore = ActivityInstanceDAO
					.getActivityInstanceStore();
		}

		ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
		ProcessDataVO processData = null;
		processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

		ComponentProvider component = null;
		// The component context carries the process instance, activity instance, process data and
		// user to the component.
		BasicComponentContext functionContext = new BasicComponentContext();

		functionContext.setProcessIns(processIns);
		functionContext.setActivityIns(activityIns);
		functionContext.setProcessInsData(processData);
		functionContext.setUser(user);

		// The implementation is cast to Tool; its DID names the application in the process
		// template.
		Tool tool = (Tool) activity.getImplementation();
		String appdid = tool.getDID();
		activityIns.getActivityType().getValue();
		WorkflowProcess process = templateQueryStore.getProcessTempl(
				activity.getPTID(), conn);
		Application app = process.getApplication(appdid);

		if (app != null) {
			// Class applications are loaded by name, created with their no-argument constructor
			// and executed; if the component left process data in the context, that data replaces
			// the local copy before it is saved.
			if (ApplicationType.CLASS_TYPE == app.getApplicationType().getValue()) {
				String clazz = app.getLocation();
				try {
					component = (ComponentProvider) Class.forName(clazz)
							.newInstance();
					component.execute(functionContext);
					if (functionContext.getProcessInsData() != null) {
						processData = (ProcessDataVO) functionContext
								.getProcessInsData();
					}
				} catch (Exception e) {
					log.error(
							new StringBuilder("Could not execute class ").append(clazz).append(
									" - skipping").toString(), e);
					throw e;
				}
			} else {
				// script application: the location holds the script source
				if (ApplicationType.SCRIPT_TYPE == app.getApplicationType().getValue()) {
					// Script applications run their source through an expression runner for the
					// fixed language name; an empty source runs nothing.
					String source = app.getLocation();
					ExpressionLanguageFactory melf = null;
					try {
						if ((source != null) && (source.trim().length() > 0)) {
							BasicExecutor executor = new BasicExecutor();
							executor.setProcessData(processData);
							executor.setProcessInstance(processIns);
							executor.setActivityInstance(activityIns);
							executor.setOutTDID(null);
							executor.setSessionId(curSessionId);
							melf = new ExpressionLanguageFactory();
							String expressionLanguage = "urn:mbi-endpoints:expression-language:beanshell";
							IExpressionRunner runner = melf.createExpressionRunner(expressionLanguage);
							runner.doExecuteScript(source, executor.createExpressionRunnerContext(null));
						}
					} catch (Exception e) {
						// Failures are logged and rethrown, so executeServerActivity answers 555
						// and no transition is queued.
						log.error(
								new StringBuilder("Could not execute class ").append(source).append(
										" - skipping").toString(), e);
						throw e;
					}
				}
			}
		}
		// Process data is saved even when no application ran.
		processStore
				.updateProcessInsData(processData, conn);
		log.debug("update activity instance status to executed begin");
		ActivityInstanceStore activityStore = ActivityInstanceDAO
				.getActivityInstanceStore();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		// Marked executed with status 6 using user.getUserId(), so this path requires a non-null
		// user.
		activityStore.markExecuted(activityIns.getAiid(), user.getUserId(),
				curTime, 6, true, conn);
		log.debug("update activity instance status to executed end");

		DataStruct historyInfo = null;
		// The audit entry uses a fixed system name for both user id and user name and the
		// ExecuteServerActivity service name.
		if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
			AuditTrailHelper.createActivityAudit(activityIns.getPiid(),
					activityIns.getProcessName(), activityIns.getAiid(),
					activityIns.getActivityName(), "Matrix Flow",
					"Matrix Flow", "ExecuteServerActivity", historyInfo);
		}
		log.debug(new StringBuilder("transit activity begin,name:").append(activity.getName()).append(",finish mode is:").append(activity.getFinishMode().getValue()).toString());
		// the transition is queued as an asynchronous request
		AsyncServiceRequest newRequest = new AsyncServiceRequest();
		// The transition is queued on the transition queue rather than run inline.
		newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		newRequest.setModule("ActivityIns");
		newRequest.setService("TransitActivityIns");
		if (user != null) {
			newRequest.setWFUser(user);
		}
		newRequest.setSessionId(curSessionId);
		newRequest.setInputParameter("aiid", new StringBuilder(String.valueOf(activityIns.getAiid())).toString());
		MDBMessageSender.send(newRequest);
		log.debug("tansit activity end");
		
	}

	



	private String getExValue(String exValue, String mappingName, DataStruct processData) throws MFException {
		// A non-blank default value wins and is returned unchanged; only when it is blank is the
		// mapped process variable read.
		if (exValue == null || exValue.trim().length() == 0) {
			String key = mappingName;
			// With no mapping name, or no member of that name, the value is an empty string.
			if (mappingName == null || !processData.getMemberNames().contains(key)) {
				exValue = "";
			} else {
				int curType = processData.getType(key);
				// data type codes: 1 string, 2 double, 3 int, 4 long, 5 date, 6 boolean
				switch (curType) {
					case 1 :
						exValue = processData.getString(key);
						break;
					case 2 :
						exValue = new StringBuilder().append(processData.getDouble(key)).toString();
						break;
					case 3 :
						exValue = new StringBuilder().append(processData.getInt(key)).toString();
						break;
					case 4 :
						exValue = new StringBuilder().append(processData.getLong(key)).toString();
						break;
					case 5 :
						exValue = new StringBuilder().append(processData.getDate(key)).toString();
						break;
					case 6 :
						// Booleans are read as ints here: 1 gives "TRUE" and any other value
						// "FALSE".
						exValue = processData.getInt(key) == 1 ? "TRUE" : "FALSE";
						break;
					default :
						// An unknown type code stops with MFFoundationException.
						throw new MFFoundationException("This type isn't supported!");
				}
			}
		}
		return exValue;
	}

	private void runSubFlowActivity(ActivityInstanceVO activityIns, Activity activity, MFUser user,
			PotentialOwners members, HashMap performersList, String transitionTid, Connection conn, Connection orgConn)
			throws MFFoundationException, NullVariableException, ProcessInsNotExist, TemplateNotExist, MFException {
		if (log.isDebugEnabled()) {
			log.debug(" run subflow activity been called");
		}
		try {
			if (activityStore == null) {
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			}
			// The implementation is cast to SubFlow; its TID picks an exact template and, when
			// blank, its DID picks the latest version.
			SubFlow subFlow = (SubFlow) activity.getImplementation();
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			ProcessInstanceVO parentProcess = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);

			WorkflowProcess process = null;
			try {
				if (!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
					process = templateQueryStore.getProcessTempl(subFlow.getTID(), conn);
				} else {
					process = templateQueryStore.getLatestProcessTempl(subFlow.getDID(), conn);
				}
			} catch (Exception ee) {
				log.debug("current engine couldn't find the suitable sub process");
				// Any lookup failure becomes TemplateNotExist, which the outer catch wraps in
				// MFServiceException.
				throw new TemplateNotExist("current engine couldn't find the suitable sub process");
			}

			if (process == null) {
				log.error("current activity is a subflow activity, but the subprocess is invalid");
			}

			ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);

			// The parent's input data for this activity is built from its input struct, default
			// values and parameter mappings by getActivityInputData.
			ReadOnlyContainer inputContainer = getActivityInputData(activityIns.getPiid(), activity, parentProcess,
					processData, conn);

			/** get parameter of new process instance */
			ProcessDataVO newProcessData = new ProcessDataVO();
			ReadWriteContainer inContainerOfNewProc = null;

			// When the subprocess declares an input struct, its data struct is loaded, the input
			// container gets its defaults, same-named parent input members overwrite them, and the
			// actual parameter mapping copies each input member into its process variable.
			if (process.getInputStructDID() != null && process.getInputStructDID().trim().length() > 0) {
				this.templateQueryStore.getProcessDataStruct(process.getPackageTID(), process.getPTID(), newProcessData,
						conn);
				inContainerOfNewProc = this.templateQueryStore.getOutContainer(
						process.getPackageTID(), process.getInputStructDID(), conn);
				HashMap inDefaultValues = this.templateQueryStore.getInDefaultValueMapOfProcess(
						process.getPackageTID(), process.getPTID(), process.getInputStructDID(), conn);
				setDefaultValues((DataStruct) inContainerOfNewProc, inDefaultValues);
				Iterator iter3 = inputContainer.getMemberNames().iterator();
				while (iter3.hasNext()) {
					String key = (String) iter3.next();
					if (inContainerOfNewProc.getMemberNames().contains(key)) {
						Object obj = inputContainer.getAsActualType(key);
						inContainerOfNewProc.setAsActualType(key, obj);
					}
				}
				HashMap newActualParameterMappings = this.templateQueryStore.getActualParameterMap(
						process.getPackageTID(), process.getPTID(), null, 1, 1, process.getInputStructDID(), conn);
				Iterator iter2 = newActualParameterMappings.keySet().iterator();
				while (iter2.hasNext()) {
					String inputkey = (String) iter2.next();
					String processKey = (String) newActualParameterMappings.get(inputkey);
					Object inputData = inContainerOfNewProc.getAsActualType(inputkey);
					newProcessData.setAsActualType(processKey, inputData);
				}
			}

			// The clone, with ProcessInfo values added, is used for the description, deadline and
			// initial activity; newProcessData itself is what gets stored.
			DataStruct wholeProcessData = (DataStruct) newProcessData.clone();
			wholeProcessData.setInitialString("ProcessInfo.ProcessName", process.getName());
			wholeProcessData.setInitialString("ProcessInfo.Creator", activityIns.getStarterId());
			wholeProcessData.setInitialString("ProcessInfo.Starter", activityIns.getStarterId());
			wholeProcessData.setInitialString("ProcessInfo.PIID", activityIns.getPiid());

			Timestamp curTime = new Timestamp(System.currentTimeMillis());

			/** create sub process instance */
			ProcessInstanceVO pVO = new ProcessInstanceVO();
			pVO.setPkgtid(process.getPackageTID());
			pVO.setPtid(process.getPTID());
			pVO.setPdid(process.getId());
			pVO.setProcessName(process.getName());
			String desc = EngineUtil.translateVariables(process.getDescXpression(), wholeProcessData);
			pVO.setDesc(desc);
			pVO.setCreator(activityIns.getStarterId());
			pVO.setStarter(activityIns.getStarterId());
			// The child links to its parent and copies the parent's top-level ids and name, so
			// nested subflows keep pointing at the same top process.
			pVO.setStatus(ProcessInsStatus._RUNNING);
			pVO.setParentPiid(parentProcess.getPiid());
			pVO.setParentPtid(parentProcess.getPtid());
			pVO.setParentPName(parentProcess.getProcessName());
			pVO.setTopPtid(parentProcess.getTopPtid());
			pVO.setTopPiid(parentProcess.getTopPiid());
			pVO.setTopPName(parentProcess.getTopPName());
			pVO.setCreatedDate(curTime);
			pVO.setStartedDate(curTime);
			// Priority comes from the process header, or 0 when there is none.
			int priority = 0;
			if (process.getProcessHeader() != null) {
				priority = process.getProcessHeader().getPriority();
			}
			pVO.setPriority(priority);
			DeadLineInfo deadLineInfo = process.getDeadLineInfo();
			Timestamp expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, wholeProcessData);
			pVO.setExpiredDate(expectedTime);

			// Extended attributes are copied from the subflow activity instance.
			pVO.setExAttributes(activityIns.getExAttributes());

			ProcessInstanceVO createdProcess = processStore.createProcessIns(pVO, conn);

			/** execute process created actions */
			List createActions = process.getActionsByEventType(EventType._CREATED);
			// Created actions run with no activity instance; then the process-level escalation
			// actions are set up for the new process.
			EscalationActionHelper.executeActions(createActions, newProcessData, createdProcess, null, user,
					curSessionId, conn);
			EscalationActionHelper.initProcessEscalationActions(process, pVO, newProcessData);

			/**
			 * save process instance administrator informations
			 * process template administrator node is ProcessAdminInfo, must
			 * translate directly and will be saved by new process instance
			 */
			List administrators = new ArrayList();
			Iterator iter = process.getAdministrators().iterator();
			while (iter.hasNext()) {
				ProcessAdminInfo member = (ProcessAdminInfo) iter.next();
				// Admin type follows what is set: department and role, department only, role only,
				// or else user; the clone of each member goes into the list.
				if (member.isSetDep() && member.isSetRole()) {
					member.setAdminType(ProcessInsAdminType.DEPANDROLE);
				} else if (member.isSetDep()) {
					member.setAdminType(ProcessInsAdminType.DEP);
				} else if (member.isSetRole()) {
					member.setAdminType(ProcessInsAdminType.ROLE);
				} else {
					member.setAdminType(ProcessInsAdminType.USER);
				}

				ProcessAdminInfo cloneObj = (ProcessAdminInfo) member.clone();
				administrators.add(cloneObj);
			}

			// Admin values for process starter, dynamic user and user-defined settings are filled
			// in from the caller's id and the new process data.
			initialContainerMemberOfAdmins(administrators, newProcessData, user.getUserId());

			processStore.createProcessInsAdmins(createdProcess.getPiid(), administrators, conn);

			/** save process instance data struct container */
			if (!CommonUtil.isNullOrEmpty(process.getInputStructDID()))	{
				// Process data is only stored when the subprocess has an input struct.
				newProcessData.setPiid(createdProcess.getPiid());
				processStore.createProcessInsData(newProcessData, conn);
			}

			/** active initial activity of new process instance */
			ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			Activity initialActivity = templateQueryStore.getActivityTempl(process.getInitialActivityTID(), conn);
			String userId = "";
			if (user != null) {
				userId = user.getUserId();
			}
			// The subprocess's initial activity is created with type 5, which records this
			// instance as its subflow parent, inside the new process instance.
			List createdActInses = createNewActivityInses(5, initialActivity,
					activityIns, wholeProcessData, createdProcess, members, performersList, userId, null,
					transitionTid, false, null, user, conn, orgConn);
			ActivityInstanceVO createdActIns = (ActivityInstanceVO) createdActInses.get(0);

			// The child's first instance is always queued for execution on the route queue,
			// carrying any members.
			AsyncServiceRequest newRequest = new AsyncServiceRequest();
			newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
			newRequest.setModule("ActivityIns");
			newRequest.setService("ExecuteServerActivity");
			if (user != null) {
				newRequest.setWFUser(user);
			}
			newRequest.setSessionId(curSessionId);
			newRequest.setInputParameter("aiid", new StringBuilder().append(createdActIns.getAiid()).toString());
			if (members != null) {
				newRequest.setInputParameter("performers", members);
			}
			MDBMessageSender.send(newRequest);

			/** current activity has been executed, mark it */
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();
			// The subflow activity itself is marked executed right away.
			activityStore.markExecuted(activityIns.getAiid(), user.getUserId(), curTime,
					6, true, conn);

			// Only an asynchronous subflow with automatic finish is transited now; a synchronous
			// one is transited when the child reaches its end in runRouteActivity.
			if (subFlow.getExecution().getValue() == ExecutionType.ASYNCHRONOUS_TYPE
					&& activity.getFinishMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
				AsyncServiceRequest transitRequest = new AsyncServiceRequest();
				transitRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
				transitRequest.setModule("ActivityIns");
				if (user != null) {
					transitRequest.setWFUser(user);
				}
				transitRequest.setSessionId(curSessionId);
				transitRequest.setService("TransitActivityIns");
				transitRequest.setInputParameter("aiid",
						new StringBuilder().append(activityIns.getAiid()).toString());
				MDBMessageSender.send(transitRequest);
			}
		} catch (Exception ne) {
			if (log.isDebugEnabled()) {
				ne.printStackTrace();
			}
			// Every failure is wrapped in MFServiceException, including the declared exception
			// types.
			throw new MFServiceException(" send new request error", ne);
		}
	}

	/**
	 * initial the user, department and role value variables defined in
	 * process instance administrators.
	 * 
	 * @param userId
	 *            user id variable value.
	 */
	private void initialContainerMemberOfAdmins(List administrators, DataStruct processData, String userId)
			throws NullVariableException, MFException {
		ProcessAdminInfo adminInfo = null;
		Iterator iter1 = administrators.iterator();
		while (iter1.hasNext()) {
			adminInfo = (ProcessAdminInfo) iter1.next();
			int type = adminInfo.getType().getValue();
			// Process-starter admins take userId; dynamic users are resolved from process data and
			// must not be blank.
			if (type == AssignTaskType.PROCESSSTARTER_TYPE) {
				adminInfo.setUserValue(userId);
			} else if (type == AssignTaskType.DYNAMIC_USER_TYPE) {
				String value = EngineUtil.translateSingleVariable(adminInfo.getUserValue(), processData);
				if (value == null || value.trim().length() == 0) {
					throw new NullVariableException("the user value '"
							+ adminInfo.getUserValue() + "' using in ins administrator can not be null");
				} else {
					adminInfo.setUserValue(value);
				}
			} else if (type == AssignTaskType.USERDEFINED_TYPE) {
				// User-defined admins resolve dynamic department and role values; a blank result
				// throws NullVariableException.
				if (adminInfo.isSetDep()
						&& adminInfo.getDepType().getValue() == ValueFromType.DYNAMIC_TYPE) {
					String value = EngineUtil.translateSingleVariable(adminInfo.getDepValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException("the user value '" + adminInfo.getDepValue()
								+ "' using in ins administrator can not be null");
					}
					adminInfo.setDepValue(value);
				}
				if (adminInfo.isSetRole()
						&& adminInfo.getRoleType().getValue() == ValueFromType.DYNAMIC_TYPE) {
					String value = EngineUtil.translateSingleVariable(adminInfo.getRoleValue(), processData);
					if (value == null || value.trim().length() == 0) {
						throw new NullVariableException("the user value '" + adminInfo.getRoleValue()
								+ "' using in ins administrator can not be null");
					}

					adminInfo.setRoleValue(value);
				}
			}
		}
	}


	private void runRouteActivity(ActivityInstanceVO activityIns,Activity activity, MFUser user, PotentialOwners members,
			HashMap performersList, boolean isAssignOldExecutor,
			String followingTdid, Map followingTidAndOwners
			, Connection conn, Connection orgConn)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(" run route activity been called");

		}
		if (this.templateQueryStore == null)
			this.templateQueryStore = TemplateDAO.getTemplateQueryStore();
		if(processStore==null)
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		if(activityStore==null)
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();

		ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		// One transition request is prepared up front with members, performers list, chosen
		// transition, owners, user and session; it is only sent on the paths below that set its
		// aiid.
		AsyncServiceRequest transitRequest = new AsyncServiceRequest();
		transitRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		transitRequest.setModule("ActivityIns");
		if(members!=null)
		    transitRequest.setInputParameter("performers", members);
		if(performersList!=null)
			transitRequest.setInputParameter("performersList", performersList);
		if(followingTdid!=null && followingTdid.trim().length()>0)
			transitRequest.setInputParameter("followingTdid", followingTdid);
		if(user!=null)
		    transitRequest.setWFUser(user);
		if(followingTidAndOwners!=null)
		    transitRequest.setInputParameter("followingTidAndOwners",followingTidAndOwners);
		transitRequest.setSessionId(curSessionId);
		transitRequest.setService("TransitActivityIns");
		// End activities close the block, subflow or process they belong to; other route
		// activities are marked executed and transited when their finish mode is automatic.
		if (activity.isEnd()) { 						// end  activity
			WorkflowProcess process = this.templateQueryStore.getProcessTempl(activityIns.getPtid(), conn);
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
            // Inside type 2 is a block end: the block instance is marked executed, this end
            // instance set to 3, the block marked finished, and the block transited if it finishes
            // automatically.
            if(activityIns.getInsideType()==2)		{//Block End Activity
			    ActivityInstanceVO blockActIns = null;
			    try
			    {
			    	blockActIns = activityStore.getActivityInsById(activityIns.getBiid(), false, conn);
			    }
			    catch(ActivityInsNotExistException ee)
			    {
			    	throw new MFServiceException("Object doesn't exist!");
			    }

                Activity blockAct = this.templateQueryStore.getActivityTempl(activityIns.getBtid(), conn);
                activityStore.markExecuted(blockActIns.getAiid(), user.getUserId(),
                		curTime, 6, true, conn);
                activityStore.updateActivityInsStaus(activityIns.getAiid(), curTime,
                		3, conn);
                activityStore.markBSFinished(blockActIns.getAiid(), conn);
                if(blockAct.getFinishMode().getValue()==AutomationMode._AUTOMATIC_TYPE){
		            transitRequest.setInputParameter("aiid", blockActIns.getAiid());
		            MDBMessageSender.send(transitRequest);
                }
            }else{
	            // For a process end, the stop type is parsed from the activity's description
	            // expression, defaulting to complete-all.
	            String endType = activity.getDescXpression();
	            StopType stopType = StopType.COMPLETE_ALL;
	            if(!CommonUtil.isNullOrEmpty(endType))
	            	stopType = StopType.stringToType(endType);
	            // Complete-all: while other instances of the process are unfinished, this end
	            // instance is only set to 3 and the method returns, so the process completes when
	            // the last end is reached.
	            if(stopType.getValue() == StopType.COMPLETE_ALL_TYPE){ //stop current process instance
	            	// if the all activity instances in current process been finished,don't execute onTerminated actions
	            	boolean isProcessInsFinished = activityStore.isProcessInsFinished(processIns.getPiid(), conn);
	            	if(!isProcessInsFinished){
	            		activityStore.updateActivityInsStaus(activityIns.getAiid(),
	                    		curTime, 3, conn);
	                    return;
	            	}
	            }
	            else if(stopType.getValue() == StopType.COMPLETE_BRANCH_TYPE){	// stop ActivityIns
	            	// Complete-branch returns without changing anything here.
	            	return;
	            }
	            else if (stopType.getValue() != StopType.COMPLETE_OR_TYPE && stopType.getValue() == StopType.TERMINATE_TYPE)
	            {       // terminate the running subprocesses and the current process
                	//if the all activity instances in current process been finished,don't execute onTerminated actions
	            	boolean isProcessInsFinished = activityStore.isProcessInsFinished(processIns.getPiid(),conn);
	            	// Terminate: unless everything has finished, each running or suspended
	            	// subprocess runs its terminated actions and notifications, is terminated and,
	            	// with events on, loses its jobs; then this process is terminated, and the
	            	// code carries on into completion below.
	            	if(!isProcessInsFinished){
	            		List piids = processStore.getSubProcesses(processIns.getPiid(), conn);
		                SchedulerFactory schedFact = new StdSchedulerFactory();
		            	for(Iterator iter = piids.iterator(); iter.hasNext();){
		            		String piid2 = (String) iter.next();
		            		ProcessInstanceVO processIns2 = processStore.getProcessInsByIdForQuery(piid2, conn);
		            		if(processIns2.getStatus().getValue()==ProcessInsStatus._RUNNING ||
		            				processIns2.getStatus().getValue() == ProcessInsStatus._SUSPENDED){
                                TemplateMemoryStore templateQueryStore= TemplateDAO.getTemplateQueryStore();
                                WorkflowProcess processTmpl = templateQueryStore.getProcessTempl(processIns2.getPtid(), conn);
                                ProcessDataVO processData2 = processStore.getProcessInsData(piid2, conn);
    		            		List actions = processTmpl.getActionsByEventType(EventType._TERMINATED);
                         		EscalationActionHelper.executeActions(actions, processData2, processIns2, null, user, curSessionId, conn);
                         		List notifys = processTmpl.getNotifysByEventType(EventType._TERMINATED);
                         		NotifyHelper.executeNotifys(notifys, processIns2, null, processData2, user, conn, orgConn);
    		            		processStore.terminateProcessIns(piid2, user, curTime, conn);
    		            		if(MFSystemProperties.getInstance().isEventEnable()){
	    		            	  Scheduler sched = schedFact.getScheduler();
	    		            	  // The job name is built from the sub-process's template id and
	    		            	  // id. For example, ptid "P1" and piid2 "42" give
	    		            	  // "P1-42-%". It is deleted across group "%".
	    		            	  String jobName = processIns2.getPtid()+"-" + piid2 +"-%";
	    		            	  String groupName ="%";
	    		            	  sched.deleteJob(jobName, groupName);
    		            		}
		            		}
		            	}
	            		processStore.terminateProcessIns(processIns.getPiid(), user, curTime, conn);
	            	}
	            }

		         // Process completed actions and notifications run, then the process data is
		         // saved.
		         BasicReadWriteContainer outputContainer = null;
		         List completedActions = process.getActionsByEventType(EventType._COMPLETED);
          		 EscalationActionHelper.executeActions(completedActions, processData, processIns, null,
	            										user, curSessionId, conn);
          		 List notifys = process.getNotifysByEventType(EventType._COMPLETED);
          		 NotifyHelper.executeNotifys(notifys, processIns, null, processData, user, conn, orgConn);
	             this.processStore.updateProcessInsData(processData, conn);
		         /**
		          * if has subflow and execution is synchronoous,then update current activity and all execution
		          */
		        if(activityIns.getSubflowIID()!=null){
					// When this process is a subflow child, its parent subflow activity is looked
					// up by template id.
					Activity subFlowAct = this.templateQueryStore.getActivityTempl(activityIns.getSubflowTID(),
																		conn);
					// A synchronous subflow hands its output back: the child's output container,
					// built from defaults and output mappings, is copied into the parent
					// activity's output container, and the parent's mappings then write changed
					// members into the parent process data.
					if (((SubFlow) subFlowAct.getImplementation()).getExecution().getValue() == ExecutionType.SYNCHRONOUS_TYPE) {
						//获取父活动的信息
						ActivityInstanceVO subFlowActIns =null;
						try
					    {
							subFlowActIns=activityStore.getActivityInsById(activityIns.getSubflowIID(), false, conn);
					    }
					    catch(ActivityInsNotExistException ee)
					    {
					    	throw new MFServiceException("Object doesn't exist!");
					    }

						ProcessDataVO parentProcessData = processStore.getProcessInsData(subFlowActIns.getPiid(),conn);
						//从模板中查找出父活动的输出参数
						ReadWriteContainer outContainerOfParentAct=this.templateQueryStore.getOutContainer(subFlowAct.getPKGTID(), 
								subFlowAct.getOutputStructDID(), conn);
						 //get default values from meta model and set to container's value
	    		        HashMap outDefaultValuesOfParentAct=this.templateQueryStore.getOutDefaultValueMap(subFlowAct.getPKGTID(),
	    		        		subFlowAct.getPTID(),subFlowAct.getATID(),subFlowAct.getOutputStructDID(),conn);
	    		        setDefaultValues(
							    		(DataStruct) outContainerOfParentAct,
							    		outDefaultValuesOfParentAct
						    		);

					             if (outputContainer == null) {
				   		    	         		           
				   		    	         		            if (process.getOutputStructDID() != null
				   		    	         		                    && process.getOutputStructDID().trim().length() > 0) {
				   		    	         		                outputContainer = this.templateQueryStore.getOutContainer(
				   		    	         		                        															 process.getPackageTID(),
				   		    	         		                        															 process.getOutputStructDID(), 
				   		    	         		                        															 conn);

				   		    	         		                if (outputContainer.getMemberSize() > 0) {
				   		    	         		                        /* get default values from meta model and set to container's
				   		    	         		                         * value
				   		    	         		                         */
				   		    	         		                        HashMap outDefaultValues = this.templateQueryStore
				   		    	         		                .getOutDefaultValueMapOfProcess(process.getPackageTID(), 
				   		    	         		                		process.getPTID(),
				   		    	         		                		process.getOutputStructDID(), 
				   		    	         		                		conn);
				   		    	         		                        setDefaultValues(outputContainer,
		    	         		                        								 outDefaultValues);

				   		    	         		                }

				   		    	         		            }
				   		    	         		            	//set data of the process container to output container by the output mappings
				   		    	         		                HashMap outParameterMappings = this.templateQueryStore
				   		    	         		                    .getActualParameterMap(process.getPackageTID(), process
				   		    	         		                        .getPTID(), null, 1,
				   		    	         		                        2, process.getOutputStructDID(), conn);
                                                 for(Iterator iter = outParameterMappings.keySet().iterator();iter.hasNext();){
		    	         		     	             /*
		    	         		     	              * get element from process container and set element value to
		    	         		     	              * output container
		    	         		     	            */
	    	         		     	                   String inputkey = (String) iter.next();
	    	         		     	                   String processKey = (String) outParameterMappings.get(inputkey);
	    	         		     	                   Object outData = processData.getAsActualType(processKey);
	    	         		     	                   outputContainer.setAsActualType(inputkey, outData);
	    	         		     	             }

				   		    	         		        }
						// copy changed elements of the output container to the output container of parent activity
						if (outputContainer != null) {
							// Only members present in the parent container and changed in the
							// child's output are copied.
							for(Iterator iter9 = outputContainer.getMemberElement().keySet().iterator();iter9.hasNext();){
								String key = (String) iter9.next();
								if (outContainerOfParentAct.getMemberNames().contains(key)
										&& outputContainer.isElementChanged(key)) {
									Object data = outputContainer.getAsActualType(key);
									outContainerOfParentAct.setAsActualType(key, data);
								}
							}
						} else {
							log.error("the output container of current activity instance is null");
						}
						// get all parameters mapping from output container of parent activity to parent process container
	    		        HashMap parentActualParameterMappings=this.templateQueryStore.getActualParameterMap(subFlowAct.getPKGTID(),
	    		        																				   subFlowAct.getPTID(), 
	    		        																				   subFlowAct.getATID(),
	    		        																				   2,
	    		        																				   2,
	    		        																				   subFlowAct.getOutputStructDID(), 
	    		        																				   conn);
						//set values of elements
		    	         		     	                  for(Iterator iter2 = parentActualParameterMappings.keySet().iterator();iter2.hasNext();){
		    	         		     	                	/*
		    	         		     	                	 * get element from output container of parent activity and set element value to process container
		    	         		     	                	 */
		    	         		     	                	String inputkey = (String) iter2.next();
		    	         		     	                	String processKey = (String) parentActualParameterMappings.get(inputkey);
		    	         		     	                	  //当前是否是修改输出参数
		    	         		     	                			if(outContainerOfParentAct.isElementChanged(inputkey))
		    	         		     	                			{
		    	         		     	                				Object inputData =outContainerOfParentAct.getAsActualType(inputkey);
		    	         		     	                				parentProcessData.setAsActualType(processKey, inputData);
		    	         		     	                			}
		    	         		     	                 }
						// This end instance is set to 3, the parent data saved, and the parent
						// subflow instance marked executed; it is then transited if it finishes
						// automatically.
						activityStore.updateActivityInsStaus(activityIns.getAiid(),curTime,3, conn);
						processStore.updateProcessInsData(parentProcessData, conn);
		    	         		  activityStore.markExecuted(subFlowActIns.getAiid(), user.getUserId(),
		    	         					curTime, 6, true, conn);
						if(subFlowAct.getFinishMode().getValue()==AutomationMode._AUTOMATIC_TYPE){
				            transitRequest.setInputParameter("aiid", subFlowActIns.getAiid());
				            // followingTdid is cleared so the parent's transition is not steered
				            // by this child's choice.
				            transitRequest.setInputParameter("followingTdid", "");
				            MDBMessageSender.send(transitRequest);
				        }

						/**
					     * execute the completed actions of the parent subflow activity
					     */
						try
	                    {

							// Completed actions of the parent subflow activity are only looked up
							// when that activity has deadline info.
							DeadLineInfo deadLineInfo =  subFlowAct.getDeadLineInfo();
							List actCompletedActions=null;
							if (deadLineInfo != null)
							{
								 actCompletedActions=subFlowAct.getActionsByEventType(EventType._COMPLETED);
							}
							if (actCompletedActions != null && actCompletedActions.size() > 0)
	                        {
								BasicReadOnlyContainer inputContainer = getActivityInputData(subFlowActIns.getPiid(),subFlowAct, null, parentProcessData, conn);
								ProcessInstanceVO parentProcessIns = processStore.getProcessInsByIdForQuery(subFlowActIns.getPiid(), conn);
								initWFData(
									inputContainer,
									parentProcessIns,
									subFlowActIns
								);
								EscalationActionHelper.executeActions(actCompletedActions, parentProcessData, null,
										 subFlowActIns, user, curSessionId, conn);
								
								HashMap outActualParameterMappings=this.templateQueryStore.getActualParameterMap
								                                (subFlowAct.getPKGTID(),subFlowAct.getPTID(),subFlowAct.getATID(),
												    		        		2,2,
												    		        		subFlowAct.getOutputStructDID(), conn);
								for(Iterator iter3 = outActualParameterMappings.keySet().iterator();iter3.hasNext();){
	    	         		     	                	/*
	    	         		     	                	 * get element from output container of parent activity and set element value to process container
	    	         		     	                	 */
	    	         		     	                String inputkey = (String) iter3.next();
	    	         		     	                String processKey = (String) outActualParameterMappings.get(inputkey);
									   if(outputContainer.isElementChanged(inputkey))
			    	         		     	            {
									    				Object inputData =outContainerOfParentAct.getAsActualType(inputkey);
			    	         		     	                					parentProcessData.setAsActualType(processKey, inputData);
			    	         		     	                			
			    	         		     	                		}
			    	         		     	                	 }
								processStore.updateProcessInsData(parentProcessData, conn);
							}
	                    }
	                    catch (Exception ee)
                    	{
							if (log.isDebugEnabled())
                    		{
								ee.printStackTrace();
                    		}
	                        //the error is only logged, the exception is not rethrown
                    		log.error("execute post functions of current activity error:" +ee);
                    	}
					}
					// For both synchronous and asynchronous subflows the parent's subflow instance
					// is marked finished.
					activityStore.markBSFinished(activityIns.getSubflowIID(), conn);
		        }
		         // Duration from the process deadline: with a calendar and a day unit, calendar
		         // working days; otherwise system working time divided by 1440 for days or 60 for
		         // hours, rounded to two decimals. For example 150 in hours gives 2.5, 1000 in
		         // days gives 0.69; no deadline info gives 0.
		         double durationValue = 0;
		         long workingTime = 0;
					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					if(deadLineInfo!=null){
						int unitType = deadLineInfo.getUnitType().getValue();
						deadLineInfo.getValueType().getValue();
	                /*end current process,calculate the dealine time*/
	                	if(unitType==DurationUnitType._DAY_TYPE && deadLineInfo.getIsSetCalendar()){
	                		workingTime = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(), processIns.getStartedDate(), curTime);
	                        durationValue = (double)workingTime;
	                	}
	                	else{
	                		if(deadLineInfo.getIsSetCalendar())
		                		 workingTime = CalendarHelper.getSystemWorkingDay(processIns.getStartedDate(), curTime);
	                		workingTime = CalendarHelper.getSystemWorkingTime(processIns.getStartedDate(), curTime);
	                		if(unitType==DurationUnitType._DAY_TYPE)
	 		                	durationValue = (double)workingTime/(60*24);
	 		                else if(unitType==DurationUnitType._HOUR_TYPE)
	 		                    durationValue = (double)workingTime/60;
	                        long value = Math.round(durationValue*100);
	                        durationValue = (double)value/(double)100;
	                	}
					}

	                // The process is completed with status 3 and that duration.
	                processStore.completeProcessIns(activityIns.getPiid(), curTime, 3,
	                		durationValue, true, conn);
	                // Moving to history is attempted when configured; any failure is ignored.
	                if(MFSystemProperties.getInstance().isMoveToHistory()){
	                	try{
	                		processStore.moveProcessInsToHistoryById(activityIns.getPiid(), conn);
	                	}
	                	catch(Exception e){ 
	                		//if exception happened,don't throw exception
	                	}
	                }
					// A remain-instance day count of 0 deletes the process instance at once;
					// otherwise its tasks are deleted unless the template keeps them.
					int day = MFSystemProperties.getInstance().getRemainInstanceDay();
					if(day==0)
						processStore.deleteProcessInsByPiid(
								activityIns.getPiid(), conn
							);
					/**
			         * delete all process instance work items
			         */
					else if (!process.isKeepWIsAfterComplete())
						processStore.deleteTasksOfProcessIns(
							activityIns.getPiid(), conn
						);
            }

	        } else { 										//not end activty
				// A non-end route activity is marked executed with status 6 and queued for
				// transition only when its finish mode is automatic.
				activityStore.markExecuted(activityIns.getAiid(), user.getUserId(),
	            		curTime, 6, true, conn);
		        //      	transition
		       if(activity.getFinishMode().getValue()==AutomationMode._AUTOMATIC_TYPE){
		            transitRequest.setInputParameter("aiid", activityIns.getAiid());
		            MDBMessageSender.send(transitRequest);
		        }
	        }
	}
	/**
	 * Builds a fresh ExecuteServerActivity request with session, members, performers list and
	 * user; callers add aiid, transitionTid and the queue type, which is not set here.
	 */
	private AsyncServiceRequest getServiceRequest(MFUser user,PotentialOwners members,
			HashMap performersList){
		AsyncServiceRequest newRequest = new AsyncServiceRequest();
		newRequest.setModule("ActivityIns");
		newRequest.setService("ExecuteServerActivity");
		newRequest.setSessionId(curSessionId);
		if(members!=null)
		    newRequest.setInputParameter("performers", members);
		if(performersList!=null)
			newRequest.setInputParameter("performersList", performersList);

		String userId = "";
        if(user!=null){
		    newRequest.setWFUser(user);
		    userId = user.getUserId();
        }
		return newRequest;
	}






	/**
	 * Finishes the current activity instance and creates the following
	 * activity instances according to the split/join restriction of the
	 * activity, sending automatic ones to the async queues.
	 */
	@SuppressWarnings("rawtypes")
	private void doTransition(ProcessInstanceVO processIns, ActivityInstanceVO activityIns, Activity activity, ProcessDataVO processData, MFUser user, PotentialOwners members, HashMap performersList, boolean isAssignOldExecutor, 
			String followingTdid, String followingAdid, Map followingTidAndOwners, 
			Connection conn, Connection orgConn) throws ProcessInsNotExist, MFFoundationException, TemplateNotExist, NullVariableException, MFException {
		if (log.isDebugEnabled())
			log.debug(" doTransition been called or aiid #"
					+ activityIns.getAiid());
		try {
			if (activityStore == null)
				activityStore = ActivityInstanceDAO.getActivityInstanceStore();   
			// The base request for automatic followers; the AND-split branch reuses this one
			// object for every follower and changes its parameters, while the other branches build
			// a new one per follower through getServiceRequest.
			AsyncServiceRequest newRequest = new AsyncServiceRequest();
			newRequest.setModule("ActivityIns");
			newRequest.setService("ExecuteServerActivity");
			newRequest.setSessionId(curSessionId);

			if (members != null) {
				newRequest.setInputParameter("performers",members);
			}
			if (performersList != null) {
				newRequest.setInputParameter("performersList",performersList);
			}
			String userId = "";
			if (user != null) {
				newRequest.setWFUser(user);
				userId = user.getUserId();
			}

			if (templateQueryStore == null) {
				templateQueryStore = TemplateDAO.getTemplateQueryStore();
			}

			String transitionDID = null;
			Split split = null;
			Join join = null;
            boolean isSetTransitionByUser = false;
            // isSetTransitionByUser records whether the caller chose the path: a followingAdid
            // always counts, a followingTdid counts when it leaves this activity, and
            // followingTidAndOwners counts only for the activity named "并发".
            if(!CommonUtil.isNullOrEmpty(followingAdid)){
            	isSetTransitionByUser = true;
            } else if(!CommonUtil.isNullOrEmpty(followingTdid)){
            	TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            	// The chosen transition is looked up in this activity's template and block.
            	Transition transition = templateQueryStore.getTransitionTmplById(activity.getPTID(), activity.getBDID(), followingTdid, conn);
            	if(transition!=null){
            		// A transition that does not start at this activity is not used here; it is
            		// forwarded as followingTdid on the requests for the followers.
            		if(!activity.getId().equals(transition.getFromDID())){
            			newRequest.setInputParameter(
								"followingTdid", followingTdid);
            		}else{
            		transitionDID = transition.getId();
            		// When the transition leaves this activity template, or this is a block or
            		// route activity, the choice is taken; the name "并发" also reads its split and
            		// join, and "合并" forwards the transition instead and uses the template's
            		// restriction.
            		if(transition.getFromTID().equals(activity.getATID())||activity.getActivityType().getValue()==ActivityType.BLOCKACTIVITY_TYPE||activity.getActivityType().getValue()==ActivityType.ROUTE_TYPE){
                    	isSetTransitionByUser = true;
                    	if(activity.getName().equals("并发")){
                    		TransitionRestriction restriction = activity.getTransitionRestriction();
                			if (restriction != null) {
                				split = restriction.getSplit();
                				join = restriction.getJoin();
                			}
                    	}else if ("合并".equals(activity.getName())) {
                    		newRequest.setInputParameter(
								"followingTdid", followingTdid);
                    		isSetTransitionByUser = false;
                    	}
                    }else{
                    	newRequest.setInputParameter(
						"followingTdid", followingTdid);
                    }
            		}
            	}
            }else if(followingTidAndOwners!=null){
            	if(activity.getName().equals("并发")){
            		isSetTransitionByUser = true;
            		TransitionRestriction restriction = activity.getTransitionRestriction();
    				if (restriction != null) {
    					split = restriction.getSplit();
    					join = restriction.getJoin();
    				}
            	}
            }
            
			// Without a caller's choice, split and join come from the activity's transition
			// restriction.
			if (!isSetTransitionByUser) { 

				TransitionRestriction restriction = activity
						.getTransitionRestriction();
				if (restriction != null) {
					split = restriction.getSplit();
					join = restriction.getJoin();
				}
			}
			// An activity named "合并" never splits: its split is dropped and, when it has no join,
			// an AND join is used.
			if (activity.getName().equals("合并") && split != null) {
				split = null;
				if (join == null) {
					join = new Join();
					join.setType(JoinType.AND);
				}
			}
			
			// A local that shadows the processStore field; it is only filled when a branch needs
			// it.
			ProcessInstanceStore processStore = null;
			// AND split: every allowed outgoing transition gets its own follower, created with
			// type 2 so each starts a new parallel branch.
			if (split != null
					&& split.getType().getValue() == SplitType.AND_TYPE) {
				List outTransitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);
				if (outTransitions.size() > 0) {
					if (log.isDebugEnabled())
						log.debug(" current transition type is real Split");
					boolean singleAvailableActInsFlag = false;
					String originalParalelId = null;

					log.debug("the SingleAvailableActInsFlag is:"
							+ activity.getSingleAvailableActInsFlag());
					// With single-available set, getOriginalLatestActIID is asked for an instance
					// of the from activity's template; a non-blank id becomes the parallel id
					// passed to every new branch.
					if (activity.getSingleAvailableActInsFlag()) {

						ActivityInstance fromActIns = activityStore.getActivityInsById(activityIns.getFromActInsId(),false, conn);
						String fromAtid = fromActIns.getAtid();

						originalParalelId = activityStore
								.getOriginalLatestActIID(processIns.getPiid(),
										fromAtid, activityIns.getAiid(), conn);
						log.debug("the originalParalelId is:"
								+ originalParalelId);
						if (originalParalelId != null
								&& originalParalelId.trim().length() > 0) {
							singleAvailableActInsFlag = true;
							try {
								activityStore.getActivityInsById(originalParalelId,false,conn);
							} catch (Exception e) {

							}
						} else {
							originalParalelId = null;
						}
					}
					List availableTransitions = new ArrayList();
					// Without a caller choice, each transition whose condition is absent or true
					// is taken; with one, only the chosen transition id or the ids in
					// followingTidAndOwners are taken.
					if (!isSetTransitionByUser) {
						Iterator iter = outTransitions.iterator();

						while (iter.hasNext()) {
							Transition transition = (Transition) iter.next();
							boolean evalFlag = true;
							Condition condition = transition.getCondition();
							if (condition != null) {
								Map nameMap = templateQueryStore
										.getProcessDataNameMap(
												activity.getPTID(), conn);
								evalFlag = ConditionHelper.evaluate(activityIns
										.getPiid(), activityIns.getAiid(),
										condition, processData, nameMap,
										processIns.getStarter(), activityIns
												.getStarterId(), user,
										conn);
							}
							if (evalFlag) {
								availableTransitions.add(transition);
							}
						}
					}else{
						if(!CommonUtil.isNullOrEmpty(followingTdid)){
							Iterator iter = outTransitions.iterator();
							while(iter.hasNext()){
								Transition transition = (Transition)iter.next();
								if(followingTdid.equals(transition.getId())){
									availableTransitions.add(transition);
								}
							}
						}else if(followingTidAndOwners!=null){
							Iterator iter = outTransitions.iterator();
							while(iter.hasNext()){
								Transition transition = (Transition)iter.next();
								if(followingTidAndOwners.containsKey(transition.getId())){
									availableTransitions.add(transition);
								}
							}
						}
					}
					// The current instance is finished before any follower is created, even when
					// no transition turns out to be available.
					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					if (availableTransitions.size() > 0) {
						Iterator iter1 = availableTransitions.iterator();
						while (iter1.hasNext()) {
							Transition transition = (Transition) iter1.next();
							String toTID = transition.getToTID();
							// skip transitions leading back to the current activity
							if (toTID != null && toTID.equals(activity.getATID())) {
								continue;
							}
							Activity newActivity = templateQueryStore
									.getActivityTempl(toTID, conn);
							// Owners per transition come from followingTidAndOwners when given,
							// replacing members for that follower.
							if(followingTidAndOwners!=null){
								members = (PotentialOwners) followingTidAndOwners.get(transition.getId());
							}
							
							List createdActInses = createNewActivityInses(
									2,
									newActivity, activityIns, processData,
									processIns, members, performersList,
									userId, transition, null, 
									isAssignOldExecutor,originalParalelId, user, conn, orgConn);
							Iterator itera = createdActInses.iterator();
							while (itera.hasNext()) {
								ActivityInstanceVO createdActIns = (ActivityInstanceVO) itera.next();
								if (processStore == null)
									processStore = ProcessInstanceDAO
											.getProcessInstanceStore();
								// Only followers with automatic start mode are queued; manual
								// followers wait for their tasks.
								if (newActivity.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
									newRequest.setInputParameter(
											"aiid",
											createdActIns.getAiid());
									newRequest.setInputParameter(
											"transitionTid",
											transition.getTID());
									// Non-interactive application followers go to the
									// automatic-activity queue, all others to the route queue.
									if (createdActIns.getActivityType()
											.getValue() == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE) {
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
									} else {
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
									}
									// isAssignOldExecutor is passed on when set, or when a block
									// follower is reached by a go-back transition to the original
									// performer.
									if (isAssignOldExecutor
											|| (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE && transition
													.isGoBack()&& transition.isOriginalPF())) {
										newRequest
												.setInputParameter(
														"isAssignOldExecutor",
														"TRUE");
									}
									MDBMessageSender.send(newRequest);
								}
							}
						}
						return;
					} else {

						// With no transition available the instance stays finished, no follower is
						// created, and only an error is logged.
						log
								.error(new StringBuilder(
										"current activity tid:").append(
										activityIns.getAtid()).append(
										", iid :").append(
										activityIns.getAiid()).append(
										",name :").append(
										activityIns.getActivityName()).append(
										" ,instance no avaible out transitions!").toString());
						
						return;
					}
				}
			} else if (split != null
					&& split.getType().getValue() == SplitType.XOR_TYPE) {
				// XOR split: the first transition whose condition is absent or true is taken and
				// the rest ignored; if none is true the instance is finished with no follower.
				List transitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);
				if (transitions.size() > 0) {
					if (log.isDebugEnabled())
						log.debug(" current transition type is Split");
					// evaluate Condition
					Transition availableTransition = null;
					Iterator iter = transitions.iterator();
					while (iter.hasNext()) {
						Transition transition = (Transition) iter.next();
						boolean evalFlag = true;
						Condition condition = transition.getCondition();
						if (condition != null) {
							Map nameMap = templateQueryStore
									.getProcessDataNameMap(activity.getPTID(),
											conn);
							evalFlag = ConditionHelper.evaluate(activityIns
									.getPiid(), activityIns.getAiid(),
									condition, processData, nameMap,
									processIns.getStarter(), activityIns
											.getStarterId(), user, conn);
						}
						if (evalFlag) {
							availableTransition = transition;
							break;
						}
					}
					// Finished before the follower is created, whether or not a transition was
					// found.
					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					if (availableTransition == null) {// all condition is false
						// for all out transition
					
						return;
					}
					if (availableTransition != null) {
						// With exactly one entry in followingTidAndOwners, the owners for the
						// chosen transition replace members.
						if(followingTidAndOwners!=null&&followingTidAndOwners.size()==1){
							members = (PotentialOwners) followingTidAndOwners.get(availableTransition.getId());
						}
						String toTID = availableTransition.getToTID();
						Activity newActivity = templateQueryStore.getActivityTempl(toTID,conn);
						List createdActInses = createNewActivityInses(3, newActivity,
										activityIns, processData, processIns,
										members, performersList, userId,
										availableTransition, null, 
										isAssignOldExecutor, null, user, conn, orgConn);
						Iterator iter1 = createdActInses.iterator();

						while (iter1.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter1
									.next();
							if (createdActIns != null) {
								if (processStore == null)
									processStore = ProcessInstanceDAO
											.getProcessInstanceStore();
								if (newActivity.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
									// Each automatic follower gets a fresh request from
									// getServiceRequest, so parameters set for one do not carry
									// over to the next.
									newRequest = this.getServiceRequest(user,
											members, performersList);
									newRequest
											.setInputParameter(
													"aiid",
													createdActIns.getAiid());
									newRequest
											.setInputParameter(
													"transitionTid",
													availableTransition
															.getTID());
									// Owners are passed on: for an activity named "合并" the first
									// owners become "performers", otherwise the whole map goes on
									// as "followingTidAndOwners".
									if (followingTidAndOwners != null
											&& followingTidAndOwners.size() > 0) {
										if ("合并".equals(activity.getName())) {
											members = (PotentialOwners) (followingTidAndOwners
													.values().iterator().next());
											newRequest
													.setInputParameter(
															"performers",
															members);
										} else {
											newRequest
													.setInputParameter(
															"followingTidAndOwners",
															followingTidAndOwners);
										}
									}

									int actType = createdActIns
											.getActivityType().getValue();
									if (actType == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE)
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
									else
										newRequest
												.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

									// The caller's followingTdid is forwarded only to a follower
									// named "并发" or "合并", where doTransition can apply it.
									if (("并发".equals(newActivity.getName()) || "合并"
											.equals(newActivity.getName()))
											&& followingTdid != null
											&& followingTdid.trim().length() > 0) {
										newRequest
												.setInputParameter(
														"followingTdid",
														followingTdid);
									}
									if (isAssignOldExecutor
											|| (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE && availableTransition
													.isGoBack()&& availableTransition.isOriginalPF())) {
										newRequest
												.setInputParameter(
														"isAssignOldExecutor",
														"TRUE");
									}

					
									MDBMessageSender.send(newRequest);
								}
							}
						}
						return;
					}
					return;
				}
			} else if (join != null) {
				// Join: the first outgoing transition with no condition or a true one gives toTID.
				if (log.isDebugEnabled())
					log.debug(" current transition type is Join");

				// evaluate Condition
				List transitions = templateQueryStore.getTransitionTmplByFrom(
						activity.getPTID(), activity.getId(), conn);

				Transition transition = null;
				String toTID = null;
				Iterator iter3 = transitions.iterator();
				while (iter3.hasNext()) {
					transition = (Transition) iter3.next();
					boolean evalFlag = true;
					Condition condition = transition.getCondition();
					if (condition == null) {
						toTID = transition.getToTID();
						break;
					} else {
						Map nameMap = templateQueryStore
								.getProcessDataNameMap(activity.getPTID(), conn);
						evalFlag = ConditionHelper.evaluate(activityIns
								.getPiid(), activityIns.getAiid(), condition,
								processData, nameMap, processIns.getStarter(),
								activityIns.getStarterId(), user, conn);
					}
					if (evalFlag) {
						toTID = transition.getToTID();
						break;
					}

				}
				if (processStore == null) {
					processStore = ProcessInstanceDAO.getProcessInstanceStore();
				}
				// The instance is finished before the join is checked.
				finishActivityIns(activity, activityIns, processData, processIns, transitionDID,user, conn, orgConn);
				// AND join: a follower is only created when isParallelJoined returns true for this
				// piid and parallel id; the group is then marked joined and the follower created
				// with type 1, which takes the parallel id of the enclosing split.
				if (join.getType().getValue() == JoinType.AND_TYPE) {
					log.debug("current transition is join And Type");
					if (processStore.isParallelJoined(
							activityIns.getPiid(), activityIns
									.getParallelID(), conn)) {

						processStore.setParallelItemToJoined(activityIns
								.getPiid(), activityIns.getParallelID(), conn);

						Activity newActivity = templateQueryStore
								.getActivityTempl(toTID, conn);
						List createdActInses = createNewActivityInses(
								1,
								newActivity, activityIns, processData, null,
								members, performersList, userId, transition,
								null, false, null, user, conn, orgConn);

						if (activityStore == null) {
							activityStore = ActivityInstanceDAO
									.getActivityInstanceStore();
						}

						Iterator iter = createdActInses.iterator();

						while (iter.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
									.next();
							if (createdActIns != null && newActivity.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
								newRequest = this.getServiceRequest(user,
										members, performersList);
								newRequest
										.setInputParameter(
												"aiid",
												createdActIns.getAiid());
								newRequest
										.setInputParameter(
												"transitionTid",
												transition.getTID());
								newRequest
										.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
								if (followingTidAndOwners != null) {
									newRequest
											.setInputParameter(
													"followingTidAndOwners",
													followingTidAndOwners);
								}

								// followingTdid is forwarded to a "并发" or "合并" follower unless it
								// is the join's own transition.
								if (("并发".equals(newActivity.getName()) || "合并"
										.equals(newActivity.getName()))
										&& followingTdid != null
										&& followingTdid.trim().length() > 0
										&& !followingTdid.equals(transition
												.getId())) {
									newRequest
											.setInputParameter(
													"followingTdid",
													followingTdid);
								}
								MDBMessageSender.send(newRequest);
							}
						}
					}
				} else {
					// Any other join type creates the follower straight away from the chosen
					// transition, provided toTID is set.
					if (toTID != null && toTID.trim().length() > 0) {
						Activity newActivity = templateQueryStore
								.getActivityTempl(toTID, conn);
						List createdActInses = createNewActivityInses(
								1,
								newActivity, activityIns, processData, null,
								members, performersList, userId, transition,
								null, false, null, user, conn, orgConn);
						Iterator iter = createdActInses.iterator();
						while (iter.hasNext()) {
							ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
									.next();
							if (createdActIns != null && newActivity.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
								newRequest = this.getServiceRequest(user,
										members, performersList);
								newRequest
										.setInputParameter(
												"aiid",
												createdActIns.getAiid());
								newRequest
										.setInputParameter(
												"transitionTid",
												transition.getTID());
								if (followingTidAndOwners != null) {
									newRequest
											.setInputParameter(
													"followingTidAndOwners",
													followingTidAndOwners);

								}
								if (("并发".equals(newActivity.getName())
										|| "条件".equals(newActivity.getName()) || "合并"
										.equals(newActivity.getName()))
										&& followingTdid != null
										&& followingTdid.trim().length() > 0) {
									newRequest
											.setInputParameter(
													"followingTdid",
													followingTdid);
								}
								if (createdActIns.getActivityType()
										.getValue() == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE)
									newRequest
											.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
								else
									newRequest
											.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

					
								MDBMessageSender.send(newRequest);
							}

						}
					}
				}

				// After an XOR join creates its follower, instances still running in the same
				// parallel group are terminated with status 4, and the group is marked joined.
				if (join != null
						&& join.getType().getValue() == JoinType.XOR_TYPE) {
					List parallelIds = new ArrayList();
					parallelIds.add(activityIns.getParallelID());
					HashSet runningActs = new HashSet();
					processStore.getRunningActInsInParallel(activityIns
							.getPiid(), parallelIds, runningActs, conn);
					if (activityStore == null)
						activityStore = ActivityInstanceDAO
								.getActivityInstanceStore();
					if (runningActs.size() > 0)
						activityStore.terminateActivityInses(runningActs, null,
								4, 0L, conn);
					processStore.setParallelItemToJoined(
							activityIns.getPiid(), activityIns.getParallelID(),
							conn);
				}

				return;
			}
			if (log.isDebugEnabled())
				log.debug(" current transition type is Default");
			// same activity template or same activity instance.一条路到底
			Activity newActivity = null;
			Transition transition = null;
			// Default path: followingAdid picks the next activity directly with no transition;
			// otherwise the first transition with no condition or a true one is used, or the
			// caller's transition id.
			if (followingAdid != null && followingAdid.trim().length() > 0) {
				

				newActivity = templateQueryStore.getActivityTempl(activity
						.getPTID(), followingAdid, conn);
				log.debug("the new activity of following adid"
						+ followingAdid + " is:" + newActivity.getName());

			} else {

				try {
					if (!isSetTransitionByUser) {
						List transitions = templateQueryStore
								.getTransitionTmplByFrom(activity.getPTID(),
										activity.getId(), conn);
						boolean evalFlag = true;

						Iterator iter2 = transitions.iterator();
						while (iter2.hasNext()) {
							Transition tran = (Transition) iter2.next();
							// A failing condition evaluation is printed and skipped, and the next
							// transition is tried.
							try {
								if (tran.getCondition() == null || tran.getCondition().getValue() == null) {

									transition = tran;
									break;
								} else {
									Map nameMap = templateQueryStore
											.getProcessDataNameMap(activity
													.getPTID(), conn);
									evalFlag = ConditionHelper.evaluate(
											activityIns.getPiid(),
											activityIns.getAiid(), tran
													.getCondition(),
											processData, nameMap,
											processIns.getStarter(),
											activityIns.getStarterId(),
											user, conn);
								}
								if (evalFlag) {
									transition = tran;
									break;
								}
							} catch (Exception ee) {
								ee.printStackTrace();
							}

						}
					} else {
						transition = templateQueryStore.getTransitionTmplById(
								activity.getPTID(), activity.getBDID(), followingTdid, conn);
						// For a start activity or a block instance, the caller's transition id is
						// matched again among the transitions leaving this instance's ptid and
						// adid; a single outgoing transition is taken whatever id was given.
						if(activity.isStart()||activityIns.getActivityType().getValue()==ActivityInsType._BLOCK_TYPE){
							String tdid = transition.getId();
							transition = null;
							List transitions = templateQueryStore.getTransitionTmplByFrom(
									activityIns.getPtid(),activityIns.getAdid(), conn);
							if(transitions!=null&&transitions.size()==1){
								transition = (Transition)transitions.get(0);
							}else{
								Iterator iter = transitions.iterator();
								while(iter.hasNext()){
									Transition transition2 = (Transition)iter.next();
									if(tdid.equals(transition2.getId())){
										transition = transition2;
									}
								}
							}
						}
					}
					// With no transition, the instance is finished and nothing follows; a missing
					// template below is handled the same way.
					if (transition == null) {
						log
								.warn(new StringBuilder(
										" no following activity for current activity:")
										.append(activity.getATID()).toString());
				
						finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
						return;
					}
				} catch (TemplateNotExist ee) {
					log
							.warn(new StringBuilder(
									" no following activity for current activity:")
									.append(activity.getATID()).toString());

					finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
					return;
				}
			
				String toTID = transition.getToTID();
			
				newActivity = templateQueryStore.getActivityTempl(toTID, conn);
			}
			// Finished first, then the follower is created with type 3, which keeps the current
			// parallel id.
			finishActivityIns(activity, activityIns, processData, processIns, transitionDID, user, conn, orgConn);
			List createdActInses = createNewActivityInses(3,
							newActivity, activityIns, processData,
							processIns, members, performersList, userId,
							transition, null, isAssignOldExecutor, null, user, conn, orgConn);
		
			if (processStore == null)
				processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
			Iterator iter = createdActInses.iterator();
			while (iter.hasNext()) {
				ActivityInstanceVO createdActIns = (ActivityInstanceVO) iter
						.next();
				if (createdActIns != null && newActivity.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE) {
					newRequest = this.getServiceRequest(user, members,
							performersList);
					
					// Route followers go to the route queue; non-interactive application, block
					// and subflow followers to the automatic queue; other types keep the unset
					// queue from getServiceRequest.
					if (createdActIns.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE)
						newRequest
								.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);

					if (createdActIns.getActivityType()
							.getValue() == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE
							|| createdActIns.getActivityType().getValue() == ActivityInsType._BLOCK_TYPE
							|| createdActIns.getActivityType().getValue() == ActivityInsType._IMPL_SUBFLOW_TYPE) { 
						newRequest
								.setQueueType(AsyncServiceConstants.QUEUE_AUTOACTQUEUE);
					}
					newRequest
							.setInputParameter(
									"aiid",
									createdActIns.getAiid());
					// transitionTid is only set when a transition was used, so not for a
					// followingAdid jump.
					if(transition!=null){
					newRequest
					.setInputParameter(
							"transitionTid",
							transition.getTID());
					}
					// Block followers also get isAssignOldExecutor when no transition was used.
					if (isAssignOldExecutor
							|| (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE && (transition == null ||
									(transition.isGoBack()&& transition.isOriginalPF())))) {
						newRequest
								.setInputParameter(
										"isAssignOldExecutor",
										"TRUE");
					}
					// followingTdid travels on to end, start, block, "并发" and "合并" followers.
					boolean endFlag = (newActivity.isEnd() || newActivity
							.isStart()
							|| newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE
							|| "并发".equals(newActivity.getName()) || "合并"
							.equals(newActivity.getName()) || newActivity
							.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE);
					if (endFlag && followingTdid != null
							&& followingTdid.trim().length() > 0) {
						newRequest
								.setInputParameter(
										"followingTdid",
										followingTdid);
					}
				
					MDBMessageSender.send(newRequest);
				}

			}
			return;
		} catch (Exception e) {
			// Every exception, including the declared types, is wrapped in MFServiceException, so
			// callers see the original only as its cause.
			e.printStackTrace();
			log.fatal(" transit activity instance error", e);
			throw new MFServiceException(e);
		}
	}




	/**
	 * Creates the follower instances of one activity, one per value of a multi-instance variable
	 * or a single one, and returns those actually created.
	 */
	private List createNewActivityInses(int type, Activity newActivity,
			ActivityInstanceVO preActivityIns, DataStruct processData,
			ProcessInstanceVO processIns,
			PotentialOwners performers, HashMap performersList, String userId,
			Transition transition, String transitionDID,
			boolean isAssignOldExecutor, String parallelId, MFUser user,
			Connection conn, Connection orgConn) throws Exception {
		List newActInses = new ArrayList();

		// Multi-instance activities: the first MultiActInsInfo names a variable whose value is
		// split by its token, and one instance is created per piece, with the variable set to that
		// piece first.
		List multiInfos = newActivity.getMultiInsInfos();
		if (multiInfos != null && multiInfos.size() > 0) {
			MultiActInsInfo multiInfo = (MultiActInsInfo) multiInfos.get(0);
			String variableId = multiInfo.getVariableId();
			String variableValue = "";
			// A variable id starting with "${" is evaluated as an expression, and the pieces go to
			// "multiInsId", which is only written when process data has such a member.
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
			// The tokenizer starts with whitespace delimiters and switches to the token at the
			// first nextToken call; for example "u1;u2;u3" with token ";" gives three instances
			// with the variable set to u1, u2 and u3 in turn.
			StringTokenizer stringtokenizer = new StringTokenizer(variableValue);
			ActivityInstanceVO actIns = null;
			String subVariableValue;
			int i = 0;

			Map initialOtherVariableValue = new HashMap();
			while (stringtokenizer.hasMoreTokens()) {

				subVariableValue = stringtokenizer.nextToken(token);
				if (processData.getMemberNames().contains(variableId))
					processData.setString(variableId, subVariableValue);
				// Each further MultiActInsInfo is split once by its own token in the first round
				// and cached; round i sets its variable to piece i, or to "" when it has fewer.
				// For example "d1;d2" over three rounds gives d1, d2 and then an empty string.
				for (int k = 1; k < multiInfos.size(); k++) {
					MultiActInsInfo otherMultiInfo = (MultiActInsInfo) multiInfos
							.get(k);
					String otherVariableId = otherMultiInfo.getVariableId();
					String otherToken = otherMultiInfo.getToken();
					String[] otherVariableValues = null;
					String otherVariableValue = "";
					if (i == 0) {
						String value = processData.getString(otherVariableId);
						if (value != null) {
							otherVariableValues = value.split(otherToken);
							if (otherVariableValues != null) {
								initialOtherVariableValue.put(otherVariableId,
										otherVariableValues);
							}
							if (otherVariableValues != null
									&& otherVariableValues.length > i) {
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
				// Instances refused by a false pre-condition or by single-available reuse come
				// back null and are left out, so the list may be empty.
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
		// A non-blank pre-condition that evaluates false means no instance: null is returned
		// before anything is written.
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
		// Single-available activities reuse a running instance: if one exists for this process and
		// template, only its task starter info is updated and null is returned.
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
			// For a single-available AND split, an earlier instance of the same template marks the
			// new one as a join item.
			if ((restriction != null)
					&& (restriction.getSplit() != null)
					&& (restriction.getSplit().getType().getValue() == SplitType.AND_TYPE)) {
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
		// processIns is null on the join and block paths; it is then loaded from the predecessor's
		// piid through the shared field store.
		if (processIns == null) {
			if (this.processStore == null) {
				this.processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
			}
			processIns = this.processStore.getProcessInsByIdForQuery(
					preActivityIns.getPiid(), conn);
		}
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		ActivityInstanceVO activityIns = new ActivityInstanceVO();

		activityIns.setActivityName(newActivity.getName());
		// The template's activity type is stored first and then remapped to an instance type:
		// block, route, subflow, or an application type for tools.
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

		if (newActivity.getActivityType().getValue() == ActivityType.BLOCKACTIVITY_TYPE)
			activityIns.setActivityType(ActivityInsType._BLOCK_TYPE);
		if (newActivity.getActivityType().getValue() == ActivityType.ROUTE_TYPE) {
			activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
		}
		boolean isRouteStart = false;
		if (newActivity.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
			if (newActivity.getImplementationType().getValue() == ImplementationType.SUBFLOW_TYPE) {
				activityIns.setActivityType(ActivityInsType._IMPL_SUBFLOW_TYPE);
			}
			if (newActivity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
				Tool tool = (Tool) newActivity.getImplementation();
				String appdid = tool.getDID();
				tool.getDID();
				// A start tool activity with no application is treated as a route instance.
				if ((newActivity.isStart())
						&& ((appdid == null) || (appdid.trim().length() == 0))) {
					isRouteStart = true;
					activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
				} else {
					int comValue = newActivity.getComponentType().getValue();
					// For interactive or non-interactive components, URL and form applications
					// make an interactive application instance and other applications a
					// non-interactive one; a missing or unnamed application counts as interactive.
					if ((comValue == ComponentType._INTERACTIVE_VALUE_TYPE) || (comValue == ComponentType._NON_INTERACTIVE_VALUE_TYPE)) {
						WorkflowProcess process = this.templateQueryStore
								.getProcessTempl(newActivity.getPTID(), conn);
						if ((appdid != null) && (appdid.trim().length() > 0)) {
							Application app = process.getApplication(appdid);
							if (app != null) {
								if ((ApplicationType.URL_TYPE == app.getApplicationType().getValue())
										|| (ApplicationType.FORM_TYPE == app.getApplicationType()
												.getValue())) {
									activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
								} else
									activityIns.setActivityType(ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE);
							} else {
								activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
							}
						} else
							activityIns.setActivityType(ActivityInsType._IMPL_INTERACTIVE_APP_TYPE);
					}
				}
			}
		}
		// Start and finish modes are copied as manual or automatic; any value other than manual
		// counts as automatic.
		if (newActivity.getStartMode().getValue() == AutomationMode._MANUAL_TYPE) {
			activityIns.setStartMode(AutomationMode._MANUAL_TYPE);
		} else {
			activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
		}
		if (newActivity.getFinishMode().getValue() == AutomationMode._MANUAL_TYPE) {
			activityIns.setFinishMode(AutomationMode._MANUAL_TYPE);
		} else {
			activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
		}
		// Type 4 puts the instance inside the predecessor block (inside type 2), type 5 under the
		// predecessor subflow activity (inside type 1); other types copy the predecessor's block
		// and subflow fields.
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
		// Type 5 instances belong to the new child process, so their process fields come from
		// processIns; all others from the predecessor.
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
		// When the predecessor's activity uses push-all-sequence creation, the error reason field
		// gets "u_" plus userId; for example userId "u7" gives "u_u7".
		if ((preActivity.getTaskCreationType() != null)
				&& (preActivity.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)) {
			activityIns.setErrorReason(new StringBuilder("u_").append(userId).toString());
		}
		TransitionRestriction restriction = newActivity
				.getTransitionRestriction();
		// An AND-split template marks the instance as a parallel item; any join marks it as a join
		// item.
		if (restriction != null) {
			Split split = restriction.getSplit();
			if ((split != null) && (split.getType().getValue() == SplitType.AND_TYPE)) {
				activityIns.setIsParallelItem(1);
			}
			Join join = restriction.getJoin();
			if (join != null) {
				activityIns.setJoinItemFlag(true);
			}
		}

		String desc = newActivity.getDescXpression();
		// Route activities keep the raw description expression; others have their variables
		// translated from process data.
		if (newActivity.getActivityType().getValue() != ActivityType.ROUTE_TYPE) {
			desc = EngineUtil.translateVariables(desc, processData);
		}
		activityIns.setDesc(desc);
		activityIns.setLastModifieddate(curTime);
		// Priority is the higher of process and activity priority; for example 5 and 3 give 5, and
		// a tie takes the activity's value.
		if (processIns.getPriority() > newActivity.getPriority())
			activityIns.setPriority(processIns.getPriority());
		else {
			activityIns.setPriority(newActivity.getPriority());
		}
		activityIns.setStartedDate(curTime);

		// The starter is the acting user id, or the predecessor's starter when userId is blank.
		if ((userId != null) && (userId.trim().length() != 0))
			activityIns.setStarterId(userId);
		else {
			activityIns.setStarterId(preActivityIns.getStarterId());
		}
		activityIns.setLastModifieddate(curTime);

		activityIns.setStatus(ActivityInsStatus._READY);

		// Extended attributes are filled from template defaults or mapped process variables before
		// the parallel id is set.
		caculateActivityExAttrs(newActivity, activityIns, processData);

		// Parallel id: an explicit parallelId wins; type 2 uses the split instance's aiid, type 3
		// keeps the predecessor's, type 1 goes up to that split instance's own parallel id, and
		// types 4 and 5 get null. For example split S1 gives branches "S1", and the join follower
		// takes S1's parallel id.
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
		// The expected time comes from the deadline info and process data; a container-tied
		// deadline also copies the block instance's expired date.
		Timestamp expectedTime = DeadLineHelper.caculateExpectedTime(
				deadLineInfo, processData);

		activityIns.setExpiredDate(expectedTime);
		if (newActivity.isReleContainerDeadline()) {
			String biid = activityIns.getBiid();
			ActivityInstance blockIns = this.activityStore
					.getActivityInsById(biid, false, conn);
			activityIns.setContainerExpiredDate(blockIns.getExpiredDate());
		}

		// The store returns the persisted instance, which replaces the local value object; tasks,
		// events and timers below use it.
		activityIns = this.activityStore.createActivityIns(
				activityIns, conn);

		// Tasks are only created for a manual start; automatic instances are queued by the caller
		// instead.
		if (newActivity.getStartMode().getValue() == AutomationMode._MANUAL_TYPE) {
			createTasks(newActivity, activityIns, processData,
					processIns.getStarter(), performers, performersList,
					transition, isAssignOldExecutor, user, conn, orgConn);
		}

		// An instance reached by a go-back transition runs go-backed actions and notifications;
		// every other one runs created ones.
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
		// The timeout trigger is 200 ms after the expected time, as in
		// refreshTimeOutActionAndNotifys; with no deadline, null is passed.
		if (expectedTime != null) {
			time = new Timestamp(expectedTime.getTime() + 200L);
		}
		EscalationActionHelper.createActTimeOutTrigger(newActivity,
				activityIns, time);
		return activityIns;
	}

	private void caculateActivityExAttrs(Activity activity,
			ActivityInstanceVO actIns, DataStruct processData) {
		ExAttributesEle exAttr = activity.getExAttributesEle();
		// The instance's existing ExAttributesVO is updated in place; when the template has no
		// extended attributes nothing changes.
		ExAttributesVO exAttributes = (ExAttributesVO) actIns
				.getExAttributes();
		if (exAttr != null) {
			// Each of the eight attributes takes its template default or, if blank, the mapped
			// process variable as text through getExValue.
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
		BasicReadOnlyContainer container = new BasicReadOnlyContainer();

		// Every member except ProcessInfo and ActivityInfo is copied as "InputData." plus the part
		// after its first dot; for example "Order.Amount" becomes "InputData.Amount", and a name
		// without a dot keeps its whole name.
		List members = inputData.getMemberNames();
		Iterator iter = members.iterator();
		while (iter.hasNext()) {
			String memberName = (String) iter.next();
			if (("ProcessInfo".equals(memberName))
					|| ("ActivityInfo".equals(memberName))) {
				continue;
			}

			int type = inputData.getType(memberName);
			int index = memberName.indexOf(".");
			String commMemName = new StringBuilder("InputData.")
					.append(memberName.substring(index + 1)).toString();

			// Type codes 1 to 6 map to string, double, int, long, date and boolean; unknown types
			// are skipped.
			switch (type) {
			case 1:
				container.setInitialString(commMemName, inputData
						.getString(memberName));
				break;

			case 2:
				container.setInitialDouble(commMemName, inputData
						.getDouble(memberName));
				break;

			case 3:
				container.setInitialInt(commMemName, inputData.getInt(memberName));
				break;

			case 4:
				container
						.setInitialLong(commMemName, inputData.getLong(memberName));
				break;

			case 5:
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


	/**
	 * 动态拉的方式创建workitem
	 *
	 */
	private void createDynamicPullWorkers(ActivityInstance actIns, Activity newActivity, DataStruct processData, String piid,
			String ptid, String procStarter, String actStarter, MFUser user, Connection conn, Connection orgConn) 
	throws MFFoundationException, TemplateNotExist {
		ActivityAssignment assignment = null;
		// The first assignment with no condition or a true condition is used; if none matches, no
		// task is created.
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
		// Assignee type: both department and role, role only, or department only; DEPANDROLE is
		// also kept when neither is selected.
		TaskType assigneeType = TaskType.DEPANDROLE;
		if(assignment.isSelectRole() && assignment.isSelectDep()){
			assigneeType=TaskType.DEPANDROLE;
		} else if (assignment.isSelectRole()) {
			assigneeType = TaskType.ROLE;
		} else if(assignment.isSelectDep()){
			assigneeType = TaskType.DEP;
		}
		String roleId = assignment.getRoleValue();
		// A dynamic role value is resolved from process data.
		if(assignment.isSelectRole()){
			if (assignment.getRoleFromType().getValue() == ValueFromType.DYNAMIC_TYPE) {
				roleId = EngineUtil.translateSingleVariable(roleId, processData);
			}
		}
		log.debug("..the roleId is:" + roleId);
		String depId = assignment.getDepValue();
		if(assignment.isSelectDep()){
			// A relation department comes from a user: the process starter for process-starter
			// relations, otherwise the activity starter; that user's first department is taken,
			// then replaced by its parent or by the user's organization for those relation types.
			if (assignment.getDepFromType().getValue() == ValueFromType.RELATION_TYPE) {
				OrgRelationType orgRelationType = OrgRelationType.stringToType(depId);
				String userId = "";
				if (orgRelationType.getValue() != OrgRelationType.PROCESSSTARTER_DEP_TYPE
						&& orgRelationType.getValue() != OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE
						&& orgRelationType.getValue() != OrgRelationType.PROCESSSTARTER_ORG_TYPE) {
					userId = actStarter;
				} else {
					userId = procStarter;
				}
				IdentityStore organizationModule = OrganizationDAO.getOrganizationStore();
				List depIds = organizationModule.getDepIdsOfUser(userId, orgConn);
				if (!CommonUtil.isNullOrEmpty(depIds)) {
					depId = (String) depIds.get(0);
				}
				if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE 
						|| orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_PARENT_DEP_TYPE) {
					depId = organizationModule.getParentDepIdOfDep(depId, orgConn);
				} else if (orgRelationType.getValue() == OrgRelationType.PROCESSSTARTER_ORG_TYPE
						|| orgRelationType.getValue() == OrgRelationType.ACTIVITYSTARTER_ORG_TYPE) {
					depId = organizationModule.getOrgIdOfUser(userId, orgConn);
				}

			} else if (assignment.getDepFromType().getValue() == ValueFromType.DYNAMIC_TYPE) {
				// A dynamic department value is resolved from process data.
				depId = EngineUtil.translateSingleVariable(depId, processData);
			}
		}
		log.debug("..the depId is:" + depId);
		TaskStore workItemStore = TaskDAO.getTaskStore();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		TaskStatus status = TaskStatus.READY;
		
		// A single task carrying the assignee type, department id and role id is created with
		// ready status.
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
		// A performersList entry for this activity's id replaces members; a missing entry makes
		// members null.
		if (performersList != null) {
			members = (PotentialOwners) performersList.get(newActivity.getId());
		}
		PotentialOwners actualOwners = new PotentialOwners();
		// Blank ids among the members are dropped; if any remain they are used in their given
		// order and replace every assignment rule below, though substitution still applies later.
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
			users = new LinkedHashSet();
			users.addAll(persons);
		} else {
			
			//处理原执行者再次被寻址到的问题
			if (transition != null && transition.isGoBack() && transition.isOriginalPF()) {
				// Go-back to the original performer: the latest executor of this activity template
				// in the process becomes the only user.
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
				// Dynamic pull activities get one group task from createDynamicPullWorkers and
				// stop here.
				if (newActivity.getTaskCreationType().getValue() == TaskCreationType.PULL_TYPE
						&& newActivity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE) {
					createDynamicPullWorkers(activityIns, newActivity, processData, activityIns.getPiid(), activityIns
							.getPtid(), procStarter, activityIns.getStarterId(), user, conn, orgConn);
					return;
				}
				users = new LinkedHashSet();
				// Otherwise workers come from the template's assignment rules.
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
				// Push activities with more than one candidate keep only one: round robin in cycle
				// mode, least load otherwise.
				if (newActivity.getTaskCreationType().getValue() == TaskCreationType.PUSH_TYPE) {
					Set fullUserIds = new HashSet();
					if (users != null) {
						fullUserIds.addAll(users);
					}
					// Cycle: users are sorted and the one after the previous executor is picked,
					// wrapping to the first; for example [a, b, c] with previous c gives a, with
					// previous a gives b, and an unknown previous gives a.
					if (newActivity.getPushTaskType().getValue() == PushTaskType.CYCLE_TYPE) {
						String curUserId = null;
						if (fullUserIds.size() > 1) {
							// fullUserIds is a copy, so getSortList emptying it leaves users
							// untouched.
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

						// The picked user is stored on the activity template object as the
						// previous executor for the next round.
						if (users.size() == 1) {
							String curExecutor = (String) users.iterator().next();
							newActivity.setPreExeCutor(curExecutor);
						}
					} else {
						if (fullUserIds.size() > 1) {
							// Least load: getOwnerOfLestLoad picks among the users; without a
							// result the first element of the HashSet copy is used.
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

		// With no users an error message is set on the current request through
		// SessionContextHolder, and the code carries on without user tasks.
		if (users == null || users.size() == 0) {
			SessionContextHolder.getRequest().setAttribute("errorInfo", "下一环节没有满足的处理人!");
		}
		Set availableUsers = null;
		IdentityHashMap substitutorMap = new IdentityHashMap();
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		boolean isSubstituteEnable = MFSystemProperties.getInstance().isSubstituteEnable();
		// Substitution runs only when enabled system-wide and on the activity; SubstituteHelper
		// fills substitutorMap and returns the users that stay.
		if (isSubstituteEnable && newActivity.isSubstituteEnable()) {
			log.debug("the available users before substitute is:" + users);
			if (users != null && users.size() > 0) {
				availableUsers = SubstituteHelper.getAvailableUserIds(SubstituteType.NORMAL, user, users, activityIns
						.getPdid(), activityIns.getAdid(), substitutorMap);
			}
			// Substitutor entries whose substitute is already an available user are removed, so
			// that user does not get a second task.
			if (substitutorMap != null && substitutorMap.size() > 0) {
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
		// From here on availableUsers is non-null.
		if (availableUsers == null) {
			availableUsers = new LinkedHashSet();
		}

		int taskType = newActivity.getTaskCreationType().getValue();
		// Push-all sequence: only the first user gets a task; the rest, followed by the
		// substitutors, are saved as a semicolon list in m_owners_<aiid>. For example users [a, b,
		// c] and substitutor x give a task for a and "b;c;x"; one user alone stores no variable.
		if (taskType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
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
		// Other types: one assigned task per available user, then substituted tasks for the
		// substitutors.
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
		// For push-all sequence the instance only completes when isActivityInsCompleted says so;
		// for every other type isAllCompleted stays true.
		boolean isAllCompleted = true;
		int assignType = activity.getTaskCreationType().getValue();
		if (assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
			isAllCompleted = workItemStore.isActivityInsCompleted(activityIns.getAiid(), conn);
		}
		// Nothing is completed when the template keeps tasks.
		if (!activity.getKeepTasksFlag()) {
			if (isAllCompleted
					|| !(assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE
							|| assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE)) {
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
				double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo, processData,
								activityIns.getStartedDate());
				if (workingDuration < 0) {
					workingDuration = 0;
				}
				// Completed with status 3 and the working duration clamped at 0, using
				// user.getUserId(), so a user is required here.
				activityStore.completeActivityIns(activityIns.getAiid(), user.getUserId(), curTime,
						3, workingDuration, true, conn);

				// 如果启用了事件功能，则删除执行超时动作的job
				if (MFSystemProperties.getInstance().isEventEnable() && activity.hasTimeoutActionOrNotify()) {
					SchedulerFactory schedFact = new StdSchedulerFactory();
					Scheduler sched = schedFact.getScheduler();
					String jobName = activityIns.getPtid() + "-" + activityIns.getPiid() + "-" + activityIns.getAiid();
					String groupName = "activity%";
					sched.deleteJob(jobName, groupName);
				}
			}
		}
		// Completed actions and notifications run for every activity except implementation
		// activities whose implementation type is 3.
		int implType = 3;
		int actType = activity.getActivityType().getValue();
		if (actType == ActivityType.IMPLEMENTATION_TYPE) {
			implType = activity.getImplementationType().getValue();
		}
		if (!(actType == ActivityType.IMPLEMENTATION_TYPE
				&& implType == 3)) {
			List completedActions = activity.getActionsByEventType(EventType._COMPLETED);
			// 执行完成环节时的动作
			EscalationActionHelper.executeActCompleteActions(completedActions, processData, processIns, activityIns,
					user, transitionDID, curSessionId, conn);
			if (processStore == null) {
				processStore = ProcessInstanceDAO.getProcessInstanceStore();
			}
			// Process data is saved after the completed actions and before the notifications run.
			processStore.updateProcessInsData(processData, conn);
			List notifys = activity.getNotifysByEventType(EventType._COMPLETED);
			log.debug("execute complete notify:" + notifys.size());
			NotifyHelper.executeNotifys(notifys, processIns, activityIns, processData, user, conn, orgConn);
		}
	}

	/**
	 * Replaces every occurrence of c in s with an underscore, one per recursive call; for example
	 * "a.b.c" with '.' gives "a_b.c", then "a_b_c". A string without c comes back unchanged.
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

	/**
	 * Administrators whose id is "__FROM_WFCONTAINER" get their name replaced by the value of the
	 * variable it names, resolved from input; the template's participant objects are changed in
	 * place.
	 */
	private void initialContainerMemberOfACE(WorkflowProcess process, DataStruct input) throws MFException {
		BasicParticipant participant = null;
		for (Iterator adminIter = process.getAdministrators().iterator(); adminIter.hasNext();) {
			participant = (BasicParticipant) adminIter.next();
			if (("__FROM_WFCONTAINER").equals(participant.getId())) {
				participant.setName(EngineUtil.translateSingleVariable(participant.getName(), input));
			}
		}
	}

	/**
	 * Builds the activity's input container: an empty container for its input struct, defaults
	 * applied, then each mapped process variable copied in; missing process data and process
	 * instance are loaded by piid.
	 */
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
		if (processData == null) {
			processData = processStore.getProcessInsData(piid, conn);
		}
		HashMap inDefaultValues = templateQueryStore.getInDefaultValueMap(activity.getPKGTID(), 
				activity.getPTID(), activity.getATID(), activity.getInputStructDID(), conn);
		setDefaultValues(inputContainer, inDefaultValues);
		if (procIns == null) {
			procIns = processStore.getProcessInsByIdForQuery(piid, conn);
		}
		HashMap actualParameterMappings = templateQueryStore.getActualParameterMap(activity.getPKGTID(), 
			activity.getPTID(), activity.getATID(), 2, 
			1, activity.getInputStructDID(), conn);	
		for (Iterator iter = actualParameterMappings.keySet().iterator(); iter.hasNext();) {
			String inputkey = (String) iter.next();
			String processKey = (String) actualParameterMappings.get(inputkey);
			Object outData = processData.getAsActualType(processKey);
			inputContainer.setAsActualType(inputkey, outData);
		}
		return inputContainer;
	}

	/**
	 * Writes process and activity information into the container under ProcessInfo.* and
	 * ActivityInfo.* names so later steps can read it.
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
		// Process-level subset of initWFData, without the ActivityInfo values.
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
	}



    /**
     * Returns the actual activity instance's out container, filled with its default values
     */
    private ServiceResponse getOutContainer(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get activityIns out Container been called");
        }
        try
        {
            String aiid = request.getInputParameterStr("aiid");

            if (aiid == null || aiid.trim().length() <= 0)
            {
                ServiceResponse response = new ServiceResponse(404, MFMessage
                        .getInstance().get("Task.InvalidTaskId"));
                return response;
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try
            {
                conn = getConnection();
                // Assigns the shared activityStore field.
                activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                ActivityInstanceVO activityIns = activityStore
                        .getActivityInsById(aiid, false, conn);

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(
                        activityIns.getAtid(), conn);
                ReadWriteContainer outContainer = templateQueryStore
                        .getOutContainer(activity.getPKGTID(), activity
                                .getOutputStructDID(), conn);

                HashMap outDefaultValues = templateQueryStore
                        .getOutDefaultValueMap(activity.getPKGTID(), activity
                                .getPTID(), activity.getATID(), activity
                                .getOutputStructDID(), conn);

                // Defaults are parsed by the member's type; a badly formatted value throws and
                // ends in 412, and dates must suit Timestamp.valueOf, for example "2000-01-01
                // 00:00:00".
                for (Iterator iter = outDefaultValues.keySet().iterator(); iter
                        .hasNext();)
                {
                    String inputkey = (String) iter.next();
                    String value = (String) outDefaultValues.get(inputkey);
                    switch (outContainer.getType(inputkey))
                    {
                        case 1 :
                            outContainer.setString(inputkey, value);
                            break;
                        case 2 :
                            outContainer.setDouble(inputkey, Double
                                    .parseDouble(value));
                            break;
                        case 3 :
                            outContainer.setInt(inputkey, Integer
                                    .parseInt(value));
                            break;
                        case 4 :
                            outContainer
                                    .setLong(inputkey, Long.parseLong(value));
                            break;
                        case 5 :
                            outContainer.setDate(inputkey, Timestamp
                                    .valueOf(value));
                            break;
                        case 6 :
                            // boolean values are stored as 1 / 0
                            outContainer.setInt(inputkey,
                                    "TRUE".equalsIgnoreCase(value) ? 1 : 0);
                            break;
                        default :
                            throw new MFFoundationException(
                                    "This type isn't supported!");
                    }
                }

                response.setReturnData("OutContainer", outContainer);

            }
            catch (ActivityInsNotExistException wfe)
            {
                log.fatal("Unable to get Activity Instance by activity instance id",
                        wfe);
                ServiceResponse response1 = new ServiceResponse(415,
                        MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
                        wfe);

                return response1;
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            return response;

        }
        catch (Exception e)
        {
        	if(log.isDebugEnabled()) {
        	    e.printStackTrace();
        	}
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

    /**
     * 对参与者的ID进行排序
     * 
     * @return 排序后的ID list
     */
    private List getSortList(Set userIdSet)
    {
        // 排序后的ID
        List idList = new ArrayList();
        // 字典顺序排序
        while (userIdSet.size() > 0)
        {
            // getMinUserId removes one id per call, so the loop ends with the set empty; for
            // example {b, a, c} gives [a, b, c].
            this.getMinUserId(userIdSet, idList);
        }

        return idList;
    }

    /**
     * 获取最小的用户ID
     * 
     */
    private String getMinUserId(Set userIds, List list)
    {
        // Picks the smallest id by String.compareTo, appends it to the list and removes it from
        // the set.
        String minId = "";
        int i = 1;
        for (Iterator iter = userIds.iterator(); iter.hasNext();)
        {
            String id = (String) iter.next();
            if (i == 1)
            {
                minId = id;
            }
            else if (id.compareTo(minId) < 0)
            {
                minId = id;
            }
            i += 1;
        }
        list.add(minId);
        userIds.remove(minId);
        return minId;
    }

    public void setDefaultValues(DataStruct inputContainer,
            HashMap inDefaultValues) throws NumberFormatException, MFException
    {
        // Parses each non-null default by the container's type for that key; booleans are stored
        // as 1 or 0, so "true" for a type 6 member sets 1, and an unknown type throws.
        for (Iterator iter = inDefaultValues.keySet().iterator(); iter.hasNext();)
        {
            String inputkey = (String) iter.next();
            String value = (String) inDefaultValues.get(inputkey);
            if (value == null)
            {
                continue;
            }
            switch (inputContainer.getType(inputkey))
            {
                case 1 :
                    inputContainer.setString(inputkey, value);
                    break;

                case 2 :
                    inputContainer.setDouble(inputkey, Double
                            .parseDouble(value));
                    break;
                case 3 :
                    inputContainer.setInt(inputkey, Integer.parseInt(value));
                    break;
                case 4 :
                    inputContainer.setLong(inputkey, Long.parseLong(value));
                    break;
                case 5 :
                    inputContainer
                            .setDate(inputkey, Timestamp.valueOf(value));
                    break;
                case 6 :
                    inputContainer.setInt(inputkey, "TRUE"
                            .equalsIgnoreCase(value) ? 1 : 0);
                    break;
                default :
                    throw new MFFoundationException(
                            "This type isn't supported!");
            }
        }
    }

    /**
     * 查询所有ActivityInstance的平均工作时间
     */
    private ServiceResponse getAllActInsAvgWTStatistic(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get all activity instance average work time statistic");
        }
        try
        {
            request.getWFUser();
            request.getSessionId();

            // processName, startTime and endTime are all required; each missing one returns 404.
            String processName = request.getInputParameterStr("processName");
            if (processName == null || processName.trim().length() == 0)
            {
                log.error(" missing or invalid process name");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }

            Timestamp startTime;
            // Times must arrive as Timestamp objects; any other type throws ClassCastException,
            // answered with 412.
            Object startTimeObj = request.getInputParameterObj("startTime");
            if (startTimeObj == null)
            {
                log.error(" missing or invalid start time");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }
            else
            {
                startTime = (Timestamp) startTimeObj;
            }

            Timestamp endTime;
            Object endTimeObj = request.getInputParameterObj("endTime");
            if (endTimeObj == null)
            {
                log.error(" missing or invalid end time");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }
            else
            {
                endTime = (Timestamp) endTimeObj;
            }

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try
            {
                conn = getConnection();
                ISortStatisticStore sort_statistic_store = SortStatisticDAO
                        .getSortStatisticStore();
                // get all statistic info
                List datalist = (ArrayList) sort_statistic_store
                        .getAActInAllProInsData(processName, startTime,
                                endTime, conn);

                // The statistic rows from the store are returned under "DataList".
                response.setReturnData("DataList", datalist);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            return response;

        }
        catch (Exception e)
        {
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

    /**
     * 查询一个指定ProcessInstance中所有ActivityInstance的平均工作时间
     */
    private ServiceResponse getAIWTOfProcInsStatistic(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get activity instance work time statistic of a indicate process instance");
        }
        try
        {
            request.getWFUser();
            request.getSessionId();

            // piid, startTime and endTime are all required, as in getAllActInsAvgWTStatistic.
            String piid = request.getInputParameterStr("piid");
            if (piid == null || piid.trim().length() == 0)
            {
                log.error(" missing or invalid piid");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }

            Timestamp startTime;
            Object startTimeObj = request.getInputParameterObj("startTime");
            if (startTimeObj == null)
            {
                log.error(" missing or invalid start time");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }
            else
            {
                startTime = (Timestamp) startTimeObj;
            }

            Timestamp endTime;
            Object endTimeObj = request.getInputParameterObj("endTime");
            if (endTimeObj == null)
            {
                log.error(" missing or invalid end time");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ProcessTmpl.InvalidParentProcessInsId"));
            }
            else
            {
                endTime = (Timestamp) endTimeObj;
            }

            ServiceResponse response = new ServiceResponse(200);

            Connection conn = null;
            try
            {
                conn = getConnection();
                ISortStatisticStore sort_statistic_store = SortStatisticDAO
                        .getSortStatisticStore();
                // get specified process instance statistic info
                List datalist = (ArrayList) sort_statistic_store
                        .getAllActInAProInsData(piid, startTime, endTime, conn);

                response.setReturnData("DataList", datalist);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            return response;

        }
        catch (Exception e)
        {
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

    private ServiceResponse updateActivityInstanceAttribute(
            ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" update the extend attribute of activity instance been called");
        }
        ServiceResponse response;
        Connection conn = null;
        try
        {
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || aiid.trim().length() <= 0)
            {
                return new ServiceResponse(404,
                        MFMessage.getInstance().get(
                                "ActivityIns.InvalidActivityInsId"));
            }

            String extendAttributeName = request
                    .getInputParameterStr("attributeName");
            // The attribute name must pass ExtendAttribute.validate after trimming.
            if (extendAttributeName == null
                    || extendAttributeName.trim().length() <= 0
                    || !ExtendAttribute.validate(extendAttributeName.trim()))
            {
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }

            // value may be null; it is passed to the store unchanged.
            String value = request.getInputParameterStr("value");

            if (log.isDebugEnabled())
            {
                log.debug(" received aiid is:" + aiid);
            }

            response = new ServiceResponse(200);
            try
            {
                conn = getConnection();
                activityStore = ActivityInstanceDAO.getActivityInstanceStore();

                activityStore.updateActivityInsExAttribute(aiid,
                        extendAttributeName, value, conn);

            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("update activity instance attribute error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            response = new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        // Single return point: response is set either in the try or in the catch.
        return response;
    }

    /**
     * 返回行为分配给人的PROGRAM的url
     */
    private ServiceResponse getProgramURL(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" get workitem program url been called");
        }
        try
        {
            String atid = request.getInputParameterStr("atid");
            // the execution service names the activity by its process template and definition id
            String ptid = request.getInputParameterStr("ptid");
            String adid = request.getInputParameterStr("adid");

            // Either atid, or both ptid and adid, must be given; atid wins when both are present.
            if ((atid == null || atid.trim().length() <= 0) && (ptid == null || adid == null))
            {
                ServiceResponse response = new ServiceResponse(404, MFMessage
                        .getInstance().get("Task.InvalidTaskId"));
                return response;
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try
            {
                conn = getConnection();
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = (atid == null || atid.trim().length() <= 0)
                        ? templateQueryStore.getActivityTempl(ptid, adid, conn)
                        : templateQueryStore.getActivityTempl(atid, conn);
                String programURL = "";
                // Only a tool implementation bound to a URL application yields a URL; every other
                // case returns an empty string.
                if (activity.getImplementation() != null)
                {
                    // implementation type 2: tool
                    if (activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE)
                    {
                        Tool tool = (Tool) activity.getImplementation();
                        WorkflowProcess process = templateQueryStore
                                .getProcessTempl(activity.getPTID(), conn);
                        Application application = process.getApplication(tool
                                .getDID());
                        // application type 4: program
                        if (application.getApplicationType().getValue() == ApplicationType.URL_TYPE)
                        {
                            programURL = application.getLocation();
                        }
                    }
                }
                if (log.isDebugEnabled())
                {
                    log.debug(" the return program url is:" + programURL);
                }
                response.setReturnData("ProgrameURL", programURL);
            }
            catch (TemplateNotExist te)
            {
                log.fatal("Unable to get Process Template by template id", te);
                ServiceResponse response1 = new ServiceResponse(512,
                        MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);

                return response1;
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
                    try
                    {
                        if (conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch (SQLException e)
                    {
                        log.fatal("unable to close connection", e);
                    }
                }
            }

            return response;

        }
        catch (Exception e)
        {
            log.error("get humantask component url error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }

    /**
     * 挂起ActivityInstance
     * 
     * @param request
     *            挂起ActivityInstance服务请求
     * @return 操作应答
     */
    private ServiceResponse suspendActivityIns(ServiceRequest request)
    {
        if (log.isDebugEnabled())
        {
            log.debug(" suspend activity instance been called");
        }
        ServiceResponse response;
        Connection conn = null;
        Connection orgConn = null;
        try
        {
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || aiid.trim().length() == 0)
            {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }

            MFUser wfUser = request.getWFUser();
            request.getSessionId();

            conn = getConnection();
            orgConn = getOrgConnection();
            ActivityInstanceStore activityStore = ActivityInstanceDAO
                    .getActivityInstanceStore();
            ActivityInstance activityIns = activityStore.getActivityInsById(
                    aiid, false, conn);

            int insStatus = activityIns.getStatus().getValue();

            // Only ready, claimed, executed or running instances can be suspended; other statuses
            // give 406.
            if (insStatus != ActivityInsStatus._READY
                    && insStatus != ActivityInsStatus._CLAIMED
                    && insStatus != ActivityInsStatus._EXECUTED
                    && insStatus != ActivityInsStatus._RUNNING)
            {
                log.fatal("Unable to suspend activity Instance, invalid status");
                return new ServiceResponse(406, MFMessage.getInstance().get(
                        "Common.InvalidInstanceStatus"));
            }
            // suspend the activity instance

            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            // The status change comes first; actions, notifications and job removal follow on the
            // same connection.
            activityStore.suspendActivityInstance(aiid, curTime, conn);

            // execute the actions bound to the activity's suspended event
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            // The template is found by ptid and adid.
            Activity newActivity = templateQueryStore.getActivityTempl(activityIns.getPtid(), activityIns.getAdid(),
                            conn);
            ProcessInstanceStore processStore = ProcessInstanceDAO
            .getProcessInstanceStore();
            ProcessInstance processIns = processStore
                    .getProcessInsByIdForQuery(activityIns.getPiid(),
                            conn);
            ProcessData processData = processStore.getProcessInsData(
                    activityIns.getPiid(), conn);

            List createActions = newActivity
                    .getActionsByEventType(EventType._SUSPENDED);
            EscalationActionHelper.executeActions(createActions, (DataStruct) processData,
                    processIns, activityIns, wfUser, this.curSessionId,
                    conn);

            // execute the notifies bound to the activity's suspended event
            List createNotifys = newActivity
                    .getNotifysByEventType(EventType._SUSPENDED);
            NotifyHelper.executeNotifys(createNotifys, processIns, activityIns,
                    (DataStruct) processData, wfUser, conn, orgConn);

            //delete the pending deadline job for this activity instance
            SchedulerFactory schedFact = new StdSchedulerFactory();
            Scheduler sched = schedFact.getScheduler();
            String jobName = new StringBuilder(String.valueOf(activityIns
                    .getPtid())).append("-").append(activityIns.getPiid())
                    .append("-").append(activityIns.getAiid()).toString();
            String groupName = "activity%";
            sched.deleteJob(jobName, groupName);

            // the container's deadline is tied to this activity: run the container's
            // suspended actions and notifies, then delete its pending deadline job
            if (newActivity.isReleContainerDeadline()){
            	String biid = activityIns.getBiid();
                ActivityInstance blockIns = activityStore.getActivityInsById(
                        biid, false, conn);
                Activity blockActivity = templateQueryStore.getActivityTempl(blockIns.getPtid(), blockIns.getAdid(),
                                conn);
                List actions = blockActivity
                                .getActionsByEventType(EventType._SUSPENDED);
                EscalationActionHelper.executeActions(actions, (DataStruct) processData,
                                processIns, blockIns, wfUser, this.curSessionId,
                                conn);
                List notifys = blockActivity
                            .getNotifysByEventType(EventType._SUSPENDED);
                NotifyHelper.executeNotifys(notifys, processIns, blockIns,
                                (DataStruct) processData, wfUser, conn, orgConn);
                // The block's job name uses the block's aiid with this instance's ptid and piid.
                String blockJobName = new StringBuilder(String.valueOf(activityIns
                             .getPtid())).append("-").append(activityIns.getPiid())
                             .append("-").append(biid).toString();
                sched.deleteJob(blockJobName, groupName);
            }

            response = new ServiceResponse(200);
        }
        catch (Exception e)
        {
            log.error("suspend activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            response = new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
            if (!EngineUtil.isGetConnByRequest())
            {
                try
                {
                    if (conn != null)
                    {
                        conn.close();
                    }
                    if (orgConn!=null){
                    	orgConn.close();
                    }
                }
                catch (SQLException e)
                {
                    log.fatal("unable to close connection", e);
                }
            }
        }
        return response;
    }
    





    /**
     * Values of the type argument of createNewActivityInses; callers pass the matching literals 1
     * to 5 for a join follower, an AND-split branch, a default or XOR follower, the first instance
     * in a block and the first instance of a subflow.
     */
    private static final int ROUTE_JOIN = 1;
    private static final int ROUTE_SPLIT = 2;
    private static final int ROUTE_DEFAULT = 3;
    private static final int BLOCK = 4;
    private static final int SUBFLOW = 5;


    private ServiceResponse terminateActivityIns(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" terminate activity instance been called");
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
            request.getSessionId();

            conn = getConnection();
            orgConn = getOrgConnection();
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            ActivityInstance activityIns = activityStore.getActivityInsById(aiid, false, conn);
            // A completed instance is left unchanged and 200 returned; every other status, already
            // terminated included, is terminated.
            if (activityIns.getStatus().getValue() == ActivityInsStatus._COMPLETED) {
                log.fatal("Unable to terminate activity Instance, invalid status");
                return new ServiceResponse(200);
            }
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            // Termination is written before the terminated actions, notifications and job removal.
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
            // Scoped by user and session; only a suspended instance can be resumed.
            ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, request.getSessionId(), false, conn);
            if (activityIns.getStatus().getValue() != ActivityInsStatus._SUSPENDED) {
                return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
            }
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            String atid = activityIns.getAtid();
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
            Timestamp expectedTime = null;
            if (deadLineInfo!=null) {
                // The deadline is moved by the calendar working days between the last modification
                // time and now; with none it is unchanged, otherwise getTimeByCalendarAndLength
                // computes the new expected time from the old expired date and that count.
                long value = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(),lastModifiedDate,curTime);
                if (value>0) {
                    expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(), activityIns.getExpiredDate(), value);
                    activityStore.updateActivityInsExpectedTime(aiid, expectedTime, conn);
                }
            }

            // Resumed after the expected time is updated and before the resumed actions run.
            activityStore.resumeActivityInstance(aiid, curTime, conn);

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
            // refreshCalendarOfActIns gets the new expected time, or null when the deadline did
            // not move.
            CalendarHelper.refreshCalendarOfActIns(processIns,activityIns, processData, sched, expectedTime,conn);
			
			// A container-tied deadline resumes the enclosing block too, with the same deadline
			// shift, actions, notifications and calendar refresh.
			if (newActivity.isReleContainerDeadline()) {
                String biid = activityIns.getBiid();
                ActivityInstance blockActIns = activityStore.getActivityInsById(biid, false, conn);
                
                Activity blockAct = templateQueryStore.getActivityTempl(blockActIns.getAtid(),conn);
                
                deadLineInfo = blockAct.getDeadLineInfo();
                expectedTime = null;
                
                if (deadLineInfo!=null) {
                    long value = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(),lastModifiedDate,curTime);
                    if (value>0) {
                        expectedTime = CalendarHelper.getTimeByCalendarAndLength(deadLineInfo.getCalendarId(), blockActIns.getExpiredDate(), value);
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
            // Runs as a BasicMFUser created here rather than the requesting user.
            MFUser user = new BasicMFUser();
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            TaskStore taskStore = TaskDAO.getTaskStore();

            ActivityInstanceVO actIns = activityStore.getActivityInsById(aiid, false, conn);
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity activity = templateQueryStore.getActivityTempl(actIns.getAtid(), conn);
            DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
            // No deadline info or no timeout policy leaves everything unchanged and answers 200.
            if (deadLineInfo == null) return response;
            TimeOutPolicy timeOutPolicy = deadLineInfo.getTimeoutPolicy();
            if (timeOutPolicy == null) return response;
            int value = timeOutPolicy.getValue();
            // Terminate: a TerminateActivityIns request for this aiid is sent through
            // ServiceRequest.send with the same session.
            if (value == TimeOutPolicy._TERMINATE_TYPE) {
                ServiceRequest context = new ServiceRequest();
                context.setSessionId(request.getSessionId());
                context.setModule("ActivityIns");
                context.setService("TerminateActivityIns");
                context.setInputParameter("aiid", aiid);
                context.setWFUser(user);
                context.send();
            }
            else if (value == TimeOutPolicy._SUBSTITUTE_TYPE) {
                // Substitution applies only with system-wide substitution and static pull: the
                // owners of current tasks are gathered and timeout substitutors found for them.
                boolean isSubstituteEnable = MFSystemProperties.getInstance().isSubstituteEnable();
                if (isSubstituteEnable) {
                    int pullType = activity.getPullTaskType().getValue();
                    if (pullType == PullTaskType.STATIC_TYPE) {
                        List tasks = taskStore.getTasksByActIID(aiid, null, null, conn);
                        Set userIds = new HashSet();
                        for (Iterator iter = tasks.iterator(); iter.hasNext();) {
                            Task task = (Task) iter.next();
                            String userId = task.getUserId();
                            if (userId != null) userIds.add(userId);
                        }
                        IdentityHashMap substitutorMap = new IdentityHashMap();
                        log.debug(new StringBuilder().append("the available users before substitute is:").append(userIds).toString());
                        Set availableUsers = new HashSet();
                        if (userIds != null && userIds.size() > 0) {
                            availableUsers = SubstituteHelper.getAvailableUserIds(SubstituteType.TIMEOUT, user, userIds, actIns.getPdid(), actIns.getAdid(), substitutorMap);
                        }
                        // drop substitutors who already hold a task of this activity
                        if (substitutorMap != null && substitutorMap.size() > 0) {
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
                // Complete: the instance is completed with status 6 and zero duration, then a
                // TransitActivityIns request is queued; status 6 is the one transitActivityIns
                // accepts.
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
                // Priority rises by one each time the policy runs; for example 3 becomes 4.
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
