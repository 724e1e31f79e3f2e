package com.gallarel.engine.service.processtmpl;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessTemplateVO;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.BasicProcessHeader;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.transition.Transition;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for reading process templates, their input containers and process data, and for
 * creating the start node of a new process instance. Each request method maps failures to a
 * status-coded ServiceResponse instead of throwing.
 */
public class ProcessTmplMgrBean extends MFServiceBean {

    /**
     * All logging from this bean goes to the shared "MatrixLogic" category, not a per-class one.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Creates and persists the start activity instance of a new process instance and its task for
     * the caller, and returns the new instance's aiid. Any failure comes back as a plain
     * Exception.
     */
    private String createStartNode(WorkflowProcess process, ProcessInstanceVO createdProcess, DataStruct newProcessData, MFUser user, Activity activity, ActivityInstanceVO preActivityIns, boolean isStart, Connection conn) throws Exception { 
        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
        ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore(); 
        try { 
            Activity newActivity = templateQueryStore.getActivityTempl(process.getStartActivityTID(), conn);
            List transitions = templateQueryStore.getTransitionTmplByFrom(process.getPTID(), process.getInitialActivityDID(), conn);            
            // Only the first outgoing transition of the initial activity is recorded. An empty
            // list throws here, which the catch below rewraps.
            Transition fromTransition = (Transition)transitions.get(0); 
            // Timestamps are taken one second before now, and the same value is used for started,
            // completed and last-modified, so this node's times come before anything stamped with
            // the current time later in the same request.
            Timestamp curTime = new Timestamp(System.currentTimeMillis() - 1000L);
            //create activity instance;  
            ActivityInstanceVO activityIns = new ActivityInstanceVO();
            activityIns.setActivityName(newActivity.getName());
            activityIns.setAtid(newActivity.getATID());
            activityIns.setAdid(newActivity.getId()); 
            activityIns.setActivityType(newActivity.getActivityType().getValue());
            activityIns.setInsideType(1); 
            activityIns.setFromTransitionDid(fromTransition.getId());
            if(newActivity.getActivityType().getValue() == 2)
                activityIns.setActivityType(2);
            if(newActivity.getActivityType().getValue() == 1)
                activityIns.setActivityType(1);
            // For type 3 the stored type depends on the implementation. A start activity whose
            // tool has no DID becomes 1. Component types 1 and 3 become 4 when the application is
            // missing or has type 4 or 8, and 6 for any other application type. Other component
            // types keep 3.
            if(newActivity.getActivityType().getValue() == 3) {
                if(newActivity.getImplementationType().getValue() == 3)
                    activityIns.setActivityType(3);                
                if(newActivity.getImplementationType().getValue() == 2) {
                    // This assumes implementation type 2 always carries a Tool; anything else
                    // throws ClassCastException.
                    Tool tool = (Tool)newActivity.getImplementation();
                    String appdid = tool.getDID();
                    if(newActivity.isStart() && (appdid == null || appdid.trim().length() == 0))
                        activityIns.setActivityType(1);
                    else {
                        int comValue = newActivity.getComponentType().getValue();
                        if(comValue == 1 || comValue == 3) {                            
                            Application app = process.getApplication(appdid);
                            if(app != null) {
                                if(4 != app.getApplicationType().getValue() && 8 != app.getApplicationType().getValue()) {
                                    activityIns.setActivityType(6);
                                }
                                else {
                                    activityIns.setActivityType(4);
                                }
                            }
                            else
                                activityIns.setActivityType(4);
                        }
                    }
                }
            }           
            activityIns.setPiid(preActivityIns.getPiid());
            activityIns.setPtid(preActivityIns.getPtid());
            activityIns.setFromActInsId(preActivityIns.getAiid());
            
            String desc = newActivity.getDescXpression(); 
            // Variables are resolved against newProcessData only for a non-blank expression; a
            // null or blank description is stored as it is.
            if(desc != null && desc.trim().length() > 0)            
                desc = EngineUtil.translateVariables(desc, newProcessData);
            activityIns.setDesc(desc);                             
            activityIns.setLastModifieddate(curTime);           
            // This overrides the piid copied from preActivityIns above, so the stored piid always
            // comes from createdProcess. The ptid at the later setPtid likewise comes from
            // process.
            activityIns.setPiid(createdProcess.getPiid()); 
            activityIns.setPriority(newActivity.getPriority());
            activityIns.setProcessName(process.getName());
            activityIns.setPtid(process.getPTID());
            activityIns.setPdid(process.getId());
            activityIns.setStartedDate(curTime);
            activityIns.setStarterId(user.getUserId());   
            activityIns.setExecutorId(user.getUserId()); 
            activityIns.setLastModifieddate(curTime);
            activityIns.setCompletedDate(curTime);
            // A start node gets status 6 and the template's start and finish modes. Any other node
            // is stored with status 1 and mode 1 for both.
            if(isStart) {
                activityIns.setStatus(6);
                activityIns.setStartMode(newActivity.getStartMode().getValue());
                activityIns.setFinishMode(newActivity.getFinishMode().getValue());
            }
            else {
                activityIns.setStatus(1);
                activityIns.setStartMode(1);
                activityIns.setFinishMode(1);
            }
            
            activityIns.setFromActInsId(preActivityIns.getAiid());
            ExAttributes actExAttributes = getActInsExs(preActivityIns, newActivity, newProcessData);
            activityIns.setExAttributes(actExAttributes); 
            ActivityInstanceVO createdActivityIns = activityStore.createActivityIns(activityIns, conn); 
            Set availableUsers = new HashSet();
            availableUsers.add(user.getUserId());
            TaskStore workItemStore = TaskDAO.getTaskStore(); 
             
            // The caller is the only available user in both cases. On a start node the task is
            // also assigned to the caller with value 3; otherwise there is no assignee and the
            // value is 1.
            if (isStart) {

                workItemStore.createTasksOfActivity(createdActivityIns, curTime, null, user.getUserId(),
                        AssignType.ASSIGNED, 3, availableUsers, conn);
                
            }
            else {
                workItemStore.createTasksOfActivity(createdActivityIns, curTime, null, null,
                        AssignType.ASSIGNED, 1, availableUsers,
                        conn);
            }
            return createdActivityIns.getAiid();
        }        
        catch (Exception ee) { 
            if(log.isDebugEnabled()) {
                ee.printStackTrace();
            }
            // Only the cause's toString text is kept; its stack trace is printed only when debug
            // logging is on.
            throw new Exception(ee.toString());
        } 
    }
    
    /**
     * Returns the template for the "ptid" parameter as seen by the requesting user. A blank id
     * gives 404, a missing template gives 512, and any other failure gives 412.
     */
    private ServiceResponse getProcessTemplateById(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process template by process template id");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            MFUser user = request.getWFUser();  
            String ptid = request.getInputParameterStr("ptid");          
            if (ptid == null || ptid.trim().length() == 0) {
                log.error(" missing or invalid process template id");
                return
                new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
            }
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore(); 
                ProcessTemplate process = templateStore.getProcessTemplateById(ptid, user, conn); 
                response.setReturnData("ProcessTemplate", process);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);               
                return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    // The connection is closed here only when it was not obtained through the
                    // request; a request-bound connection is left open for its owner. This finally
                    // also runs on the TemplateNotExist return.
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
            
        }
        catch (Exception e) {
            log.error("get process template by id error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
    
    /**
     * Returns a ProcessTemplateVO holding selected header fields of the latest template for
     * "pdid", not the full WorkflowProcess. Error codes match getProcessTemplateById.
     */
    private ServiceResponse getLatestProcessTemplateByPDID(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get latest available process template by process def id");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            request.getWFUser();  
            String pdid = request.getInputParameterStr("pdid");          
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return
                new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
            }
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
                WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
                ProcessTemplateVO processTmpl = new ProcessTemplateVO(process.getId(), process.getName());
                processTmpl.setPTID(process.getPTID());
                processTmpl.setUserDefinedExValueMap(process.getUserDefinedExValueMap());
                processTmpl.setRedefinableHeader((BasicRedefinableHeader)process.getRedefinableHeader());
                processTmpl.setDescription(process.getDescription());
                processTmpl.setInitialActivityDID(process.getInitialActivityDID());
                processTmpl.setInitialActivityTID(process.getInitialActivityTID());
                processTmpl.setPublishDate(process.getPublishDate());
                processTmpl.setProcessHeader((BasicProcessHeader)process.getProcessHeader());
                response.setReturnData("ProcessTemplate", processTmpl);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);               
                return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
            
        }
        catch (Exception e) {
            log.error("get process template by id error", e);
            e.printStackTrace();
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
      
    /**
     * Paged template query. "start" and "count" are required, and a missing one gives 404. A
     * non-numeric value throws NumberFormatException, which the outer catch turns into 412.
     * Neither value is range-checked here.
     */
    private ServiceResponse queryProcessTemplatesAndCounts(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get all process templates of current user has permission");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            int start = 0;
            String startStr = request.getInputParameterStr("start");
            if(startStr == null)
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
            else
                start = new Integer(startStr);
            int count = 0;            
            String countStr = request.getInputParameterStr("count");
            if(countStr == null)
                return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
            else
                count = new Integer(countStr);
            String filter = request.getInputParameterStr("filter"); 
            String orderFilter = request.getInputParameterStr("orderFilter");
            MFUser user = request.getWFUser();  
            String sessionId = request.getSessionId();
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
                Page page = templateStore.queryProcessTemplates(user, sessionId, filter, orderFilter, start, count, false, conn);
                response.setReturnData("ProcessTemplates", page);
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("query process templates and count error", e);            
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    }
    
    /**
     * Same query as above but unpaged, so every matching template is returned in one List.
     */
    private ServiceResponse queryProcessTemplates(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process templates of current user has permission and indicated counts");
        }
        ServiceResponse response = null; 
        Connection conn = null;
        try {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();
            String filter = request.getInputParameterStr("filter"); 
            String orderFilter = request.getInputParameterStr("orderFilter");
            
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore(); 
                List processTemplates = templateStore.queryProcessTemplates(user, sessionId, filter, orderFilter, false, conn);
                response.setReturnData("ProcessTemplates", processTemplates);
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("query process templates error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    } 
    
    /**
     * Builds the input container of the latest template for "pdid", filled with its default values
     * and the caller's department and organisation. The connection is closed in the outer finally,
     * so every return path, including the 404, passes through it.
     */
    private ServiceResponse getInitialInContainer(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process Initial In Container been called");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            String pdid = request.getInputParameterStr("pdid"); 
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }
            response = new ServiceResponse(200);
            conn = getConnection();
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
            WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
            // In run mode 1 the cached package is cleared first, so the container and defaults
            // below are read after the cleanup.
            if(MFSystemProperties.getInstance().getRunModeType().getValue() == 1) {
                templateQueryStore.cleanUpMemoryPackage(process.getPackageTID());
            }
            ReadWriteContainer inputContainer = 
                    templateQueryStore.getOutContainer(process.getPackageTID(), process.getInputStructDID(), conn);
            HashMap inDefaultValues = templateQueryStore.getInDefaultValueMapOfProcess(process.getPackageTID(), process.getPTID(), process.getInputStructDID(), conn);
            // This assumes the container returned is a DataStruct; otherwise the
            // ClassCastException ends in 412.
            this.setDefaultValues((DataStruct) inputContainer, inDefaultValues);
            MFUser user = request.getWFUser();
            String depId = null;
            // Only the first department returned by the collection's iterator is used, so with
            // several departments the choice follows that iteration order.
            if(!CommonUtil.isNullOrEmpty(user.getDepIds())) {
                depId = (String)user.getDepIds().iterator().next();
            }
            if(!CommonUtil.isNullOrEmpty(depId)) {
                // mDepId and mOrgId are filled only when the structure declares those members;
                // otherwise they are skipped without error.
                if(inputContainer.getMemberNames().contains("mDepId")) {
                    inputContainer.setString("mDepId", depId);
                }
            }            
            if(!CommonUtil.isNullOrEmpty(user.getOrgId())) {
                if(inputContainer.getMemberNames().contains("mOrgId")) {
                    inputContainer.setString("mOrgId", user.getOrgId());
                }
            } 
            
            response.setReturnData("initialInContainer", inputContainer);
        }
        catch (TemplateNotExist te) {
            log.fatal("Unable to Get Process Template", te);            
            TraceHelper.logErrorWithStackTrace(log, te);
            return new ServiceResponse(512,
                    MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
        }
        catch (Exception e) {
            log.error("get process initial in container error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        finally {
            try {
                if (!EngineUtil.isGetConnByRequest() && conn != null) 
                    conn.close();
            }
            catch (SQLException e1) {
                log.fatal("unable to close connection", e1);
            }
        }
        return response;
    }
    
    /**
     * Like getInitialInContainer, but it returns the process data structure with the caller's
     * department and organisation set as initial values rather than defaults. Run-mode cleanup is
     * not done here.
     */
    private ServiceResponse getProcessData(ServiceRequest request) {        
        if (log.isDebugEnabled()) {
            log.debug(" get process data been called");
        }
        ServiceResponse response = null;
        Connection conn = null;
        try {
            String pdid = request.getInputParameterStr("pdid"); 
            if (pdid == null || pdid.trim().length() == 0) {
                log.error(" missing or invalid process def id");
                return new ServiceResponse(404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }
            response = new ServiceResponse(200);
            try {
                conn = getConnection();
                MFUser user = request.getWFUser();
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore(); 
                WorkflowProcess process = templateQueryStore.getLatestProcessTempl(pdid, conn);
                ProcessDataVO processData = new ProcessDataVO();
                // The structure is filled into processData in place; the call's return value is
                // not used.
                templateQueryStore.getProcessDataStruct(process.getPackageTID(), process.getPTID(), processData, conn);
                String depId = null;
                if(!CommonUtil.isNullOrEmpty(user.getDepIds())) {
                    depId = (String)user.getDepIds().iterator().next();
                }
                if(!CommonUtil.isNullOrEmpty(depId)) {
                    if(processData.getMemberNames().contains("mDepId")) {
                        processData.setInitialString("mDepId", depId);                    
                    }
                }            
                if(!CommonUtil.isNullOrEmpty(user.getOrgId())) {
                    if(processData.getMemberNames().contains("mOrgId")) {
                        processData.setInitialString("mOrgId", user.getOrgId());                    
                    }
                } 
                
                response.setReturnData("ProcessData", processData);
            }
            catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Data", te);
                
                TraceHelper.logErrorWithStackTrace(log, te);
                return new ServiceResponse(512,
                        MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"), te);               
            }
            finally {
                try {
                    if (!EngineUtil.isGetConnByRequest() && conn != null) 
                        conn.close();
                }
                catch (SQLException e1) {
                    log.fatal("unable to close connection", e1);
                }
            }
        }
        catch (Exception e) {
            log.error("get process data error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"), e);
        }
        return response;
    }
}
