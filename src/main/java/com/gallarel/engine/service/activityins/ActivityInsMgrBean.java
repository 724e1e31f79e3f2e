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

    private static final Log log = LogFactory.getLog("MatrixLogic");
    private TemplateMemoryStore templateQueryStore = null;
    private ActivityInstanceStore activityStore = null;
    private ProcessInstanceStore processStore = null;
    private String curSessionId;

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
        String service = request.getService();
        curSessionId = request.getSessionId();
        if (service.equals("ExecuteServerActivity")) {
            return executeServerActivity(request);

        }
        if (service.equals("GetActivityInsById")) {
            return getActivityInsById(request);

        }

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
        if (service.equals("TransitActivityIns")) {
            return transitActivityIns(request);
        }
        if (service.equals("CreateTask")) {
            return reAssignTask(request);
        }
        if (service.equals("CreateSequenceTask")) {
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

        return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService") + ": "
                + service);

    }


    private ServiceResponse getActivityInsById(ServiceRequest request) {

        if (log.isDebugEnabled()) {
            log.debug(" get activity instance of current by ins id user has permission");
        }

        try {
            MFUser user = (MFUser) request.getWFUser();
            String sessionId = request.getSessionId();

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
                response.setReturnData("ActivityInstance", activityIns);
            }


            catch (ActivityInsNotExistException wfe) {
                log.fatal("Unable to get Activity Instance by activity instance id",
                        wfe);
                TraceHelper.logErrorWithStackTrace(log, wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get(
                        "Common.ObjectDoesnotExist"), wfe);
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
            log.error("get activity instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }

    }

    private ServiceResponse deleteActivityInsById(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" delete activity instance  by ins id ");
        }

        try {
            MFUser user = (MFUser) request.getWFUser();
            String sessionId = request.getSessionId();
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
                List aiids = new ArrayList();
                aiids.add(aiid);
                activityStore.deleteActivityInstances( aiids, conn);
                activityStore.deleteTasks(aiid, conn);

            }catch (Throwable e) {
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
            MFUser user = (MFUser) request.getWFUser();
            String piid = request.getInputParameterStr("piid");
            String ptid =request.getInputParameterStr("ptid");
            String pdid = request.getInputParameterStr("pdid");
            String adid = request.getInputParameterStr("adid");
            log.debug("the piid:" + piid + ", the ptid:" + ptid + ", the adid:"
                    + adid);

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
                if (request.getInputParameterObj("ProcessInsData") != null) {
                    processInsData = (ProcessDataVO) request
                            .getInputParameterObj("ProcessInsData");
                } else if (piid != null && piid.trim().length() > 0) {
                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    processInsData = processStore.getProcessInsData(piid, conn);
                }

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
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
                    ee.printStackTrace();
                    List recipients = new ArrayList();
                    response.setReturnData("AvailableRecipients", recipients);
                    return response;
                }
                IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
                List workerIds = null;
                int taskCreationType = newActivity.getTaskCreationType()
                        .getValue();

                String procStarter = user.getUserId();
                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                if (piid != null && piid.trim().length() > 0) {
                    ProcessInstanceVO processIns = (ProcessInstanceVO) processStore
                            .getProcessInsByIdForQuery(piid, conn);
                    procStarter = processIns.getCreator();
                }
                // the activity starter is the current user
                String actStarter = user.getUserId();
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
                        if (assignType == 9) {
                            String roleId = null;
                            if (assignment.isSelectRole()) {
                                roleId = organizationTable
                                        .getUserRoleIndexColName();
                                roleId = assignment.getRoleValue();
                                if (assignment.isSelectRole()
                                        && assignment.getRoleFromType()
                                                .getValue() == 2) {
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
                                                .getValue() == 2) {
                                    depId = EngineUtil.translateSingleVariable(
                                            depId, processInsData);
                                }
                            }
                        }
                    }
                }
                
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
			MFUser user = (MFUser) request.getWFUser();
			String sessionId = request.getSessionId();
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


}
