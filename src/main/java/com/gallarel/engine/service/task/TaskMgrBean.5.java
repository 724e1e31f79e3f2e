package com.gallarel.engine.service.task;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMgrBean extends MFServiceBean {

    private static final Log	log = LogFactory.getLog("MatrixLogic");
    /**
     * query the tasks of an activity instance.
     * @param request holds the activity instance id as "aiid".
     * @return a list of task
     */
    private ServiceResponse getTasksByActIID(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get task list by activity instance id");
        }
        try {

            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();
            String aiid = request.getInputParameterStr("aiid");
            if (aiid == null || aiid.trim().length()==0) {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404,
                    MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.getTasksByActIID(aiid, user, sessionId, conn);
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("get tasks by aiid error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
    /**
     * query the tasks of a process instance.
     * @param request holds the process instance id as "piid".
     * @return a list of task
     */
    private ServiceResponse getTasksByProcessIID(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get task list by activity instance id");
        }
        try {

            request.getWFUser();
            request.getSessionId();
            String piid = request.getInputParameterStr("piid");
            if (piid == null || piid.trim().length()==0) {
                log.error(" missing or invalid process instance id");
                return new ServiceResponse(404,
                                          MFMessage.getInstance().get("Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.getTasksByProcessIID(piid, conn);
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("get tasks by piid error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     * query all task statistic by process name
     * @param request holds the optional query condition as "filter".
     * @return a list of task statistic
     */
    private ServiceResponse getTaskStatisticByProcName(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get task statistic of diffirent process name by current user has permission");
        }
        try {
            MFUser user = request.getWFUser();
            request.getSessionId();
            String filter = request.getInputParameterStr("filter");
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                TaskStore taskStore = TaskDAO.getTaskStore();
                List statisticList = taskStore.getTaskStatisticByProcName(user, filter, conn);
                response.setReturnData("Statistics", statisticList);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

    /**
     * query all task by permission.
     * @param request holds the query condition, the order condition and "isAuthorized".
     * @return a list of task
     */
    private ServiceResponse queryTasks(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query tasks of current user has permission");
        }
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
                boolean isAuthorized = true;
                if("false".equalsIgnoreCase(isAuthorizedStr)){
                	isAuthorized = false;
                }

                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.queryTasks(user, filter, orderFilter, sessionId, isAuthorized, conn);

                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query tasks error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
    
    /**
     * query all task by permission, joined with a business table.
     * @param request holds the query condition, the order condition, "isAuthorized" and "queryModel".
     * @return a list of task
     */
    private ServiceResponse queryBizTasks(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query biz tasks of current user has permission");
        }
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
                boolean isAuthorized = true;
                if("false".equalsIgnoreCase(isAuthorizedStr)){
                    isAuthorized = false;
                }
                QueryBizTaskModel queryModel = (QueryBizTaskModel)request.getInputParameterObj("queryModel");
                if(queryModel == null){
                	log.error("queryModel can not be null");
                	return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
                }
                if(queryModel.getBizCls()==null ||queryModel.getBizTableName()==null ||queryModel.getAssosiationFilter() == null){
                	log.error("queryModel's content is invalid");
                	return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
                }

                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.queryTasks(user, queryModel, filter, orderFilter, sessionId, isAuthorized, conn);

                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query biz tasks error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
    
    /**
     * query all task history by permission, joined with a business table.
     * @param request holds the query condition, the order condition, "isAuthorized" and "queryModel".
     * @return a list of task history
     */
    private ServiceResponse queryBizTaskHistorys(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query biz task historys of current user has permission");
        }
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
                boolean isAuthorized = true;
                if("false".equalsIgnoreCase(isAuthorizedStr)){
                    isAuthorized = false;
                }
                QueryBizTaskModel queryModel = (QueryBizTaskModel)request.getInputParameterObj("queryModel");
                if(queryModel == null){
                	log.error("queryModel can not be null");
                	return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
                }
                if(queryModel.getBizCls()==null ||queryModel.getBizTableName()==null ||queryModel.getAssosiationFilter() == null){
                	log.error("queryModel's content is invalid");
                	return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
                }

                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.queryTaskHistorys(user, queryModel, filter, orderFilter, sessionId, isAuthorized, conn);

                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query biz task historys error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }

   /**
    * fetch the newest open task, or one checked out by the current user,
    * and check it out if it is still open.
    * @param request holds the optional query condition as "filter".
    * @return the fetched task, if any
    */
    private ServiceResponse fetchTask(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" fetch task of current user has permission");
        }
        try {
            MFUser user = request.getWFUser();
            request.getSessionId();

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                StringBuffer statusFilter = new StringBuffer();
                //status of 1 or (status of 2 and own by current user)
                statusFilter.append(" STATUS = " + 1);
                statusFilter.append(" OR ( STATUS=" + 2
                		+ " AND OWNER='" + user.getUserId() + "') ");

                String filter = request.getInputParameterStr("filter");
                if (!CommonUtil.isNullOrEmpty(filter)){
                    statusFilter.insert(0, " AND ( ");
                    statusFilter.append(" ) ");
                    filter = filter + statusFilter.toString();

                }else{
                    filter = statusFilter.toString();
                }
                String orderFilter = " ORDER BY RECEIVED_DATE DESC ";
 
                TaskStore taskStore = TaskDAO.getTaskStore();
                TaskVO task = taskStore.fetchTask(user, filter, orderFilter, conn);

                if(task != null){
                    Set userIds = new HashSet();
                    IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
                    if(task.getFromUserId()!=null)
                        userIds.add(task.getFromUserId());
                    if(task.getStarterId()!= null)
                        userIds.add(task.getStarterId());
                    List idList = new ArrayList();
                    idList.addAll(userIds);
                    HashMap userIdNameMap = orgStore.getUserIdNameMapping(idList, orgConn);
                    if(task.getFromUserId()!=null){
                        String fromUserName = (String)userIdNameMap.get(task.getFromUserId());
                        task.setFromUserName(fromUserName);
                    }
                    if(task.getStarterId()!= null){
                        String starterName = (String)userIdNameMap.get(task.getStarterId());
                        task.setStarterName(starterName);
                    }
                    TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                    HashMap urlMap = new HashMap();
                    String atid = task.getAtid();
                    Activity activity = null;
                    try {
                        activity = templateQueryStore.getActivityTempl(atid, conn);
                        if(activity != null){
                        	task.setAdid(activity.getId());
                        	task.setAtid(activity.getATID());
                        }
                    }catch(Exception e){
                        //do nothing
                    }
                    if(urlMap.get(atid) != null){
	                    String programURL = (String)urlMap.get(atid);
	                    task.setExeURL(programURL);
                    }else{
                        //get programURL
	                    String programURL = "";
	                    if(activity!= null) {
		                    if( activity != null) {
		                        Tool tool=((Tool)activity.getImplementation());
		                        WorkflowProcess process = templateQueryStore.getProcessTempl(activity.getPTID(), conn);
		                        Application application=process.getApplication(tool.getDID());
			                    if(application!=null && application.getApplicationType().getValue() == 4)
			                    	programURL=application.getLocation();
			                }
	                   }
	                    task.setExeURL(programURL);
	                    urlMap.put(atid, programURL);
                   }
                    if(activity != null) {
                    	String ptid = activity.getPTID();
                        WorkflowProcess process = null;
                        try {
                        	process = templateQueryStore.getProcessTempl(ptid, conn);
                        	task.setPtid(ptid);
                        	task.setPdid(process.getId());
                        }catch(Exception e){
                            //do nothing
                        }
                    }
                    Timestamp curTime = new Timestamp(System.currentTimeMillis());
                    ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                    if(task.getStatus().getValue() == 1){
                        boolean isLockedOthers = true;
                        int taskCreationType = activity.getTaskCreationType().getValue();
                        if(taskCreationType == 4 || taskCreationType == 3)
                            isLockedOthers = false;
                        taskStore.checkOutTask(task.getTaskId(), task.getAiid(), user, curTime, isLockedOthers, conn);
                        activityStore.updateActivityInsAsLocked(task.getAiid(), curTime, 2, conn);
                    }
                }
                if(task!=null)
                    response.setReturnData("Task", task);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query tasks error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
    
    /**
     * query all completed task by permission.
     * @param request holds the query condition, the order condition and "isAuthorized".
     * @return a list of task history 
     */
    private ServiceResponse queryTaskHistorys(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" query task historys by filter");
        }
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();

            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                
                String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
                String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
                boolean isAuthorized = true;
                if("false".equalsIgnoreCase(isAuthorizedStr)){
                    isAuthorized = false;
                }

                TaskStore taskStore = TaskDAO.getTaskStore();
                List tasks = taskStore.queryTaskHistorys(user, filter, orderFilter, sessionId, isAuthorized, conn);

                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
                response.setReturnData("Tasks", tasks);
            } finally {
                if (!EngineUtil.isGetConnByRequest()) {
                    try {
                        if (conn != null) conn.close();
                        if (orgConn != null) orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            log.error("query tasks history error", e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
}
