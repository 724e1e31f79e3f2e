/*
 * Serves process-instance requests. handleRequest picks a private handler by service name. The
 * handler checks its parameters, opens a connection (plus an organization connection for name
 * lookups or notifications), calls stores from the DAO factories, and returns a ServiceResponse
 * with a status code and named data. Read handlers build monitors, step trees and step diagrams
 * from activity instances, template transitions and tasks. Lifecycle handlers start, suspend,
 * resume, terminate, delete, upgrade or reprioritize instances and fire the template's event
 * actions and notifications. curSessionId is set by handleRequest and read by later handlers, so
 * they must be reached through it.
 */
package com.gallarel.engine.service.processins;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.engine.foundation.domain.BlockInstanceMonitorImpl;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.domain.ProcessInstanceMonitorImpl;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.engine.foundation.processinstance.ProcessInsNotExist;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.process.WorkflowProcess;
import java.util.Map;
import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;
import com.gallarel.engine.foundation.domain.TaskViewVO;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Transition;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.statistic.ISortStatisticStore;
import com.gallarel.engine.foundation.statistic.SortStatisticDAO;
import java.sql.Timestamp;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.template.object.datafield.BasicType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.datafield.DataType;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.api.MFException;
import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.substitute.SubstituteDAO;
import com.gallarel.engine.foundation.substitute.SubstituteStore;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.template.object.resource.ProcessAdminInfo;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.template.object.ace.AssignTaskType;
import com.gallarel.template.object.resource.DurationUnitType;
import com.gallarel.template.object.resource.DurationValueType;
import com.gallarel.template.object.transition.JoinType;
import com.gallarel.api.instance.activity.AutomationMode;

/**
 * Service bean for process-instance operations. getConnection and getOrgConnection, which the
 * handlers use, come from MFServiceBean. EngineUtil.isGetConnByRequest decides whether the
 * handlers close what they opened: when it returns true, every handler leaves its connections
 * open.
 */
public class ProcessInsMgrBean extends MFServiceBean {

    /**
     * Shared static logger for every handler. It is named by a fixed category rather than by this
     * class, so its output is configured under that category name.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Session id of the request most recently passed to handleRequest. executeTimeoutAction, both
     * start handlers, changeProcessInsPriority, suspendProcessIns, resumeProcessIns and
     * terminateProcessIns pass it on to escalation helpers or queued requests. It is overwritten
     * on every dispatch, so a handler reached without handleRequest sees whatever value the last
     * dispatch left.
     */
    private String curSessionId;

    /**
     * Returns a fixed bean name; nothing in this class reads it back.
     */
    @Override
    public String getName() {
        return "ProcessTmpl";
    }

    /*
     * handle process instance management requests such as GetProcessIns / 
     * GetProcessInsHistory / GetProcessInsData/ UpdateProcessInsData /
     * GetProcessInsHistoryData / GetProcessInsVariable / 
     * UpdateProcessInsVariable / StartTopProcessIns /
     * SuspendProcessIns / ResumeProcessIns /TerminateProcessIns /
     * DeleteProcessIns / QueryProcessInses / QueryProcessInsHistorys /
     * UpdateProcInsPriority / GetProcessInsMonitor / GetProcessHisMonitor / 
     * GetBlockInsMonitor / GetBlockHisMonitor / GetProcessInsStepDiagram / 
     * GetProcessHisStepDiagram / ExecuteTimeOutPolicy / ExecuteTimeOutActions /
     * transferPersonalTasks / GetProcessInsStepInfo / SendNotification
     */
    @Override
    public ServiceResponse handleRequest(ServiceRequest request) {
        // The service name is compared by calling equals on it, so a request must carry one;
        // without it the first comparison throws before any handler runs.
        String service = request.getService();
        // Stored before dispatch so that every handler reached from here reads this request's
        // session from the field rather than from the request.
        curSessionId = request.getSessionId();
        // process instance operations
        if (service.equals("GetProcessIns")) {
            return getProcessInsById(request);
        } else if (service.equals("GetProcessInsHistory")) {
            return getProcessInsHistoryById(request);
        } else if (service.equals("GetProcessInsData")) {
            return getProcessInsData(request);
        } else if (service.equals("UpdateProcessInsData")) {
            return updateProcessInsData(request);
        } else if (service.equals("SuspendProcessIns")) {
            return suspendProcessIns(request);
        } else if (service.equals("ResumeProcessIns")) {
            return resumeProcessIns(request);
        } else if (service.equals("TerminateProcessIns")) {
            return terminateProcessIns(request);
        } else if (service.equals("DeleteProcessIns")) {
            return deleteProcessIns(request);
        } else if (service.equals("UpdateProcessInsExAttribute")) {
            return updateProcessInstanceAttribute(request);
        } else if (service.equals("QueryProcessInses")) {
            return queryProcessInses(request);
        } else if (service.equals("QueryProcessInsesAndCounts")) {
            return queryProcessInsesAndCounts(request);
        } else if (service.equals("QueryProcessInsHistorys")) {
            return queryProcessInsHistorys(request);
        } else if (service.equals("QueryProcessInsHistorysAndCounts")) {
            return queryProcessInsHistorysAndCounts(request);
        } else if (service.equals("UpdateProcInsPriority")) {
            return changeProcessInsPriority(request);
        } else if (service.equals("UpdateProcInsVariable")) {
            return updateProcessInsVariable(request);
        } else if (service.equals("StartTopProcessIns")) {
            return startProcessIns(request);
        } else if (service.equals("StartTopProcessInsWithPerformers")) {
            return startProcessInsWithPerformers(request);
        } else if (service.equals("GetProcessInsMonitor")) {
            return getProcessInsMonitor(request);
        } else if (service.equals("GetBlockInsMonitor")) {
            return getBlockInsMonitor(request);
        } else if (service.equals("GetProcessHisMonitor")) {
            return getProcessHisMonitor(request);
        } else if (service.equals("GetBlockHisMonitor")) {
            return getBlockHistoryMonitor(request);
        } else if (service.equals("getProcInsStatusNumStatistic")) {
            return getProcInsStatusNumStatistic(request);
        } else if (service.equals("GetProcessInsHistoryData")) {
            return getProcessInsHistoryData(request);
        }  else if (service.equals("GetProcessInsStepDiagram")) {
            return getProcessInsStepDiagram(request);
        } else if (service.equals("GetProcessHisStepDiagram")) {
            return getProcessHisStepDiagram(request);
        } else if (service.equals("upgradeProcessTemplate")) {
            return upgradeProcessTemplate(request);
        } else if (service.equals("upgradeFormTemplate")) {
            return upgradeFormTemplate(request);
        } else if (service.equals("upgradeProcessInstance")) {
            return upgradeProcessInstance(request);
        } else if (service.equals("transferPersonalTasks")) {
            return transferPersonalTasks(request);
        } else if (service.equals("ExecuteTimeOutActions")) {
            return executeTimeoutAction(request);
        } else if (service.equals("SendNotification")) {
            return executeTimeoutNotify(request);
        } else if (service.equals("GetProcessInsVariable")) {
            return getProcessInsVariable(request);
        } else if (service.equals("GetProcessInsStepInfo")) {
            return getProcessRunTimeStepInfo(request);
        } else if (service.equals("ExecuteTimeOutPolicy")) {
            return exeTimeOutPolicy(request);
        }
        // Any name not matched above gets status 402, with the unmatched name appended to the
        // localized message.
        return new ServiceResponse(402, MFMessage.getInstance().get(
                "Common.InvalidService")
                + ": " + service);
    }
    /**
     *This function used for get block instance monitor by block instance
     * id/block template id
     */
    private ServiceResponse getBlockInsMonitor(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get block instance Monitor of current ins id");
        }
        // Either parameter may be absent, but not both. When biid is usable it wins, and btid is
        // then replaced by the value from the stored activity instance.
        String biid;
        String btid;
        try {
            biid = request.getInputParameterStr("biid");
            btid = request.getInputParameterStr("btid");
            // A value of only spaces counts as absent. The literal text "null" passes this check
            // and is handled by the branch test below.
            if ((biid == null || biid.trim().length() == 0)
                    && (btid == null || btid.trim().length() == 0)) {
                log.error(" missing or invalid block instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }
            // Built as 200 up front and filled only on success; the exception branches return
            // their own responses instead of this one.
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                // The organization connection is used only for the id-to-name lookups of task
                // performers further down.
                orgConn = getOrgConnection();
                String ptid = null;
                String piid=null;
                String actName = null;
                String actSetDid=null;
                // Template path, taken when biid is null, blank or the literal string "null". The
                // activity template supplies ptid, name and definition id. piid stays null, so the
                // executor-name step further down is skipped for this path.
                if (biid == null || biid.trim().length() <= 0||"null".equals(biid)) {
                    TemplateMemoryStore templateQueryStore = TemplateDAO
                            .getTemplateQueryStore();
                    Activity activity = templateQueryStore.getActivityTempl(btid,conn);
                    ptid = activity.getPTID();
                    actName = activity.getName();
                    actSetDid = activity.getId();
                } else {
                    // Instance path. The stored activity instance overrides any btid the caller
                    // sent and supplies ptid, piid, name and definition id. An unknown biid raises
                    // ActivityInsNotExistException, which is answered with 415.
                    ActivityInstanceStore activityStore = ActivityInstanceDAO
                            .getActivityInstanceStore();
                    ActivityInstanceVO actIns = activityStore
                            .getActivityInsById(biid,false, conn);
                    btid = actIns.getAtid();
                    ptid =actIns.getPtid();
                    piid=actIns.getPiid();
                    actName = actIns.getActivityName();
                    actSetDid=actIns.getAdid();
                }
                ProcessInstanceStore processStore = ProcessInstanceDAO
                                    .getProcessInstanceStore();
                // Empty collections handed to the store, which fills them in place; the monitor
                // later holds these same objects.
                HashMap activityInses = new HashMap();
                HashSet exedTransitions = new HashSet();
                // biid is passed as received, so on the template path it may be null, blank or
                // "null". The numeric argument and the flag are passed through unchanged.
                processStore.getActivityInses(biid, btid,
                        2,
                        false, activityInses, exedTransitions, conn);
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
                HashMap transitions = new HashMap();
                // Reads the transitions of the whole process template into the given map, not only
                // those inside this block.
                templateStore.getProcessTransitions(ptid, transitions, conn);
                List swimlines = new ArrayList();
                // Swimlines are limited to the block's activity definition id found above.
                templateStore.getSwimlines(ptid, actSetDid, swimlines, conn);
                List actList = templateStore.getActivityTmplsOfProcess(ptid,
                        conn);
                // Indexes the template's activities by atid for the monitor; a later entry with
                // the same atid would overwrite an earlier one.
                HashMap acts = new HashMap();
                Iterator iter = actList.iterator();
                while (iter.hasNext()) {
                    ActivityTmplVO act = (ActivityTmplVO) iter.next();
                    acts.put(act.getAtid(), act);
                }

                // The monitor takes references to the collections built above. After this point,
                // only the executor names set on its activity instances change them.
                BlockInstanceMonitorImpl blockInsMonitor = new BlockInstanceMonitorImpl();
                blockInsMonitor.setActivityInstances(activityInses);
                blockInsMonitor.setTransitions(transitions);
                blockInsMonitor.setExedTransitions(exedTransitions);
                blockInsMonitor.setSwimlines(swimlines);
                blockInsMonitor.setPtid(ptid);
                blockInsMonitor.setName(actName);
                blockInsMonitor.setActivityTmpls(acts);
                
                
              //获取执行人员ID列表
                if(!CommonUtil.isNullOrEmpty(piid)){
                    // Runs only on the instance path, where piid came from the stored activity
                    // instance.
                    TaskStore workItemStore = TaskDAO.getTaskStore();
                    List workItems=workItemStore.getTasksByProcessIID(piid,conn);
                    // Sets collapse repeated ids, so each user, department and role is looked up
                    // once even when many tasks share it.
                    Set operatorIds=new HashSet();
                    Set depIds=new HashSet();
                    Set roleIds=new HashSet();
                    Iterator iter1=workItems.iterator();
                    while(iter1.hasNext()){
                        Task workItem=(Task)iter1.next();
                        if(!CommonUtil.isNullOrEmpty(workItem.getUserId())){
                            operatorIds.add(workItem.getUserId());
                        }
                        if(!CommonUtil.isNullOrEmpty(workItem.getDepId())){
                            depIds.add(workItem.getDepId());
                        }
                        if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())){
                            roleIds.add(workItem.getRoleId());
                        }
                    }
                    IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
                    HashMap userIdNameMap=null;
                    // An empty id set skips the store call and uses an empty map instead, so every
                    // name lookup below returns null for that kind of id.
                    if(operatorIds.size()>0){
                        userIdNameMap=orgStore.getUserIdNameMapping(new ArrayList(operatorIds), orgConn);
                    }else{
                        userIdNameMap=new HashMap();
                    }
                    HashMap depIdNameMap=null;
                    if(depIds.size()>0){
                        depIdNameMap=orgStore.getDepIdNameMapping(new ArrayList(depIds), orgConn);
                    }else{
                        depIdNameMap=new HashMap();
                    }
                    HashMap roleIdNameMap=null;
                    if(roleIds.size()>0){
                        roleIdNameMap=orgStore.getRoleIdNameMapping(new ArrayList(roleIds), orgConn);
                    }else{
                        roleIdNameMap=new HashMap();
                    }
                    //设置活动执行人员
                    HashMap actInsMap=blockInsMonitor.getActivityInstances();
                    // For each activity instance, the matching tasks are joined with ";". Example:
                    // two tasks on one instance, one for user u1 named Ann and one for user u2
                    // whose name is not found, give "Ann;null", because StringBuffer.append writes
                    // "null" for a missing value. Department and role parts follow the user part
                    // of the same task, each after its fixed label.
                    Iterator iter2=actInsMap.keySet().iterator();
                    while(iter2.hasNext()){
                        String aiid=(String)iter2.next();
                        ActivityInstanceVO actIns=(ActivityInstanceVO)actInsMap.get(aiid);
                        StringBuffer operators=new StringBuffer();
                        Iterator iter21=workItems.iterator();
                        while(iter21.hasNext()){
                            Task workItem=(Task)iter21.next();
                            // Every task must carry a non-null aiid, since equals is called on it.
                            if(workItem.getAiid().equals(actIns.getAiid())){
                                if(operators.length()>0){
                                    operators.append(";");
                                }
                                if(!CommonUtil.isNullOrEmpty(workItem.getUserId())){
                                    operators.append(userIdNameMap.get(workItem.getUserId()));
                                }
                                if(!CommonUtil.isNullOrEmpty(workItem.getDepId())){
                                    operators.append(" \ufffd\ufffd\ufffd\ufffd:"+depIdNameMap.get(workItem.getDepId()));
                                }
                                if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())){
                                    operators.append(" \ufffd\ufffd\u026b:"+roleIdNameMap.get(workItem.getRoleId()));
                                }
                            }
                            // Set after every task in the inner loop, so the value left is the
                            // full string after the last task. An instance with no matching task
                            // gets "", while an empty task list leaves every executor name
                            // untouched.
                            actIns.setExecutorName(operators.toString());
                        }
                    }
                }
                response.setReturnData("BlockInsMonitor", blockInsMonitor);
            } catch (ActivityInsNotExistException wfe) {
                wfe.printStackTrace();
                log.fatal("Unable to get Activity Instance  Monitor by activity instance id",
                        wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get(
                        "Common.ObjectDoesnotExist"), wfe);
            } finally {
                // When EngineUtil.isGetConnByRequest() is true both connections stay open.
                // Otherwise both are closed, and a failure closing the first skips closing the
                // second.
                if(!EngineUtil.isGetConnByRequest()){
                    try {
                        if (conn != null)
                            conn.close();
                        if(orgConn!=null)
                            orgConn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
               
            }
            return response;
        } catch (Exception e) {
            log.error("get block instance monitor error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
    }
    
    /**
     *This function used for get block history monitor by block instance id
     */
    private ServiceResponse getBlockHistoryMonitor(ServiceRequest request) {
        if (log.isDebugEnabled()) {
            log.debug(" get block history Monitor of current ins id");
        }
        // Unlike the live block monitor there is no btid fallback: biid is required.
        String biid;
        try {
            biid = request.getInputParameterStr("biid");
            if (biid == null || biid.trim().length() == 0) {
                log.error(" missing or invalid block instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            try {
                conn = getConnection();
                ActivityInstanceStore activityStore = ActivityInstanceDAO
                        .getActivityInstanceStore();
                // Reads the activity instance from the history store; an unknown biid gives 415.
                ActivityInstanceVO actIns = activityStore
                        .getActivityInsHistoryById(biid, conn);
                // The block's template id and process template id both come from the stored
                // history record.
                String btid = actIns.getAtid();
                String ptid = actIns.getPtid();
                ProcessInstanceStore processStore = ProcessInstanceDAO
                        .getProcessInstanceStore();
                HashMap activityInses = new HashMap();
                HashSet exedTransitions = new HashSet();
                // Fills the two collections from history records, with the same numeric argument
                // and flag as the live block monitor.
                processStore.getHistoryActivityInses(biid, btid,
                        2,
                        false, activityInses, exedTransitions, conn);
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
                HashMap transitions = new HashMap();
                templateStore.getProcessTransitions(ptid, transitions, conn);
                List actList = templateStore.getActivityTmplsOfProcess(ptid,
                        conn);
                HashMap acts = new HashMap();
                Iterator iter = actList.iterator();
                while (iter.hasNext()) {
                    ActivityTmplVO act = (ActivityTmplVO) iter.next();
                    acts.put(act.getAtid(), act);
                }
                // Unlike the live block monitor, this one carries no swimlines and no executor
                // names.
                BlockInstanceMonitorImpl blockInsMonitor = new BlockInstanceMonitorImpl();
                blockInsMonitor.setActivityInstances(activityInses);
                blockInsMonitor.setTransitions(transitions);
                blockInsMonitor.setExedTransitions(exedTransitions);
                blockInsMonitor.setName(actIns.getActivityName());
                blockInsMonitor.setPtid(ptid);
                blockInsMonitor.setActivityTmpls(acts);
                response.setReturnData("BlockInsMonitor", blockInsMonitor);
            } catch (ActivityInsNotExistException wfe) {
                log.fatal("Unable to get Activity Instance  Monitor by activity instance id",
                        wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get(
                        "Common.ObjectDoesnotExist"), wfe);
            } finally {
                if(!EngineUtil.isGetConnByRequest()){
                    try {
                        if (conn != null)
                            conn.close();
                    } catch (SQLException e1) {
                        log.fatal("unable to close connection", e1);
                    }
                }
    
            }
            return response;
        } catch (Exception e) {
            log.error("get block instance monitor error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }

    }


	
 /**
	 * get the monitor of a running process instance, or of the subflow started by an activity instance
	 * or described by an activity template, including the executors of its activity instances
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings("unused")
	private ServiceResponse getProcessInsMonitor(ServiceRequest serviceRequest) {		
		if(log.isDebugEnabled()) {
			log.debug(" get process instance Monitor of current ins id");
		}		
		try {
			// piid is read as a process instance id when isTop is "TRUE", and as an activity
			// instance id otherwise.
			String piid=serviceRequest.getInputParameterStr("piid");
			String ptid=serviceRequest.getInputParameterStr("ptid");
			String isTop=serviceRequest.getInputParameterStr("isTop");
		
			// Valid when piid is given, or isTop is exactly "TRUE", or ptid is given. So isTop
			// "TRUE" with no piid passes this check and is left to the store calls below.
			if((piid==null || piid.trim().length()==0)&&!"TRUE".equals(isTop)&&(ptid==null || ptid.trim().length()==0)) {
				log.error(" missing or invalid process instance id or template id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}else {				
				// Starts as 200. The missing-instance catch replaces it with 415, and it is
				// returned after the finally block in both cases.
				ServiceResponse serviceResponse = new ServiceResponse(200);
					
					Connection conn = null;
					Connection orgConn=null;
					try {
						conn = getConnection();	
						orgConn=getOrgConnection();
						TemplateMemoryStore queryStore = TemplateDAO.getTemplateQueryStore();
						// Filled in place by getActivityInses in either branch below.
						HashMap activityInses = new HashMap();		
						HashSet exedTransitions = new HashSet();
						ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();					
						String name="";
						// The comparison is case-sensitive, so "true" takes the subflow path.
						if("TRUE".equals(isTop)) {
							// The process template id comes from the stored instance, replacing
							// any ptid from the request.
							ProcessInstanceVO processIns=processStore.getProcessInsByIdForQuery(piid,conn);
							ptid=processIns.getPtid();
							processStore.getActivityInses(piid, ptid, 1, false, activityInses, exedTransitions,conn);
							name = processStore.getProcessName(piid,conn);
						}else {
							ActivityInstanceVO actIns=null;
							// Subflow of a running activity instance. The activity's template must
							// have a SubFlow implementation; otherwise the cast fails and the
							// request ends with 412.
							if(piid!=null&&piid.trim().length()>0) {
								ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
								actIns=activityStore.getActivityInsById(piid,false,conn);
								Activity activity = queryStore.getActivityTempl(actIns.getAtid(),conn);				
								SubFlow subFlow=(SubFlow)activity.getImplementation();
								// An explicit template id wins; otherwise the latest template with
								// the subflow's definition id is used. When neither is set, ptid
								// keeps the value from the request.
								if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
									String subTID=subFlow.getTID();
									WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
									ptid=processTmpl.getPTID();							
								}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
									String subDID=subFlow.getDID();
									WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
									ptid=processTmpl.getPTID();							
								}
								name = actIns.getActivityName();
							}else {
								// Without piid, the ptid parameter is read as an activity template
								// id and is then replaced by the process template id of that
								// activity's subflow.
								Activity activity = queryStore.getActivityTempl(ptid,conn);					
								SubFlow subFlow=(SubFlow)activity.getImplementation();
								if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
									String subTID=subFlow.getTID();
									WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
									ptid=processTmpl.getPTID();							
								}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
									String subDID=subFlow.getDID();
									WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
									ptid=processTmpl.getPTID();							
								}
								name=activity.getName();
							}				
							// Both subflow paths pass the flag as true, while the top path passes
							// false. On the template-only path piid is blank here.
							processStore.getActivityInses(piid, ptid, 1, true, activityInses, exedTransitions,conn);
						}
										
						// Transitions and swimlines come from the in-memory query store, while the
						// activity list comes from the database store. Swimlines are read with the
						// fixed id "0".
						Map transitions = queryStore.getProcessTransitions(ptid,conn);					
						List swimlines = queryStore.getSwimlines(ptid,"0",conn);					 
						TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
						List actList=templateStore.getActivityTmplsOfProcess(ptid,conn);
						HashMap acts=new HashMap();
						
						for(Iterator iter=actList.iterator();iter.hasNext();){
							ActivityTmplVO act=(ActivityTmplVO)iter.next();
							acts.put(act.getAtid(),act);
						}
						
						ProcessInstanceMonitorImpl processInsMonitor = new ProcessInstanceMonitorImpl();
						processInsMonitor.setActivityInstances(activityInses);
						processInsMonitor.setTransitions(transitions);
						processInsMonitor.setExedTransitions(exedTransitions);
						processInsMonitor.setSwimlines(swimlines);
						processInsMonitor.setName(name);
						processInsMonitor.setPtid(ptid);
						processInsMonitor.setActivityTmpls(acts);
						
						// Tasks are read with the piid from the request, whichever kind of id it
						// was. The executor names are then built the same way as in
						// getBlockInsMonitor.
						TaskStore workItemStore=TaskDAO.getTaskStore();
						List workItems=workItemStore.getTasksByProcessIID(piid,conn);
						Task workItem=null;
						Set operatorIds=new HashSet();
						Set depIds=new HashSet();
						Set roleIds=new HashSet();
						for(Iterator iter2=workItems.iterator();iter2.hasNext();) {
							workItem=(Task)iter2.next();
							if(!CommonUtil.isNullOrEmpty(workItem.getUserId())) {
								operatorIds.add(workItem.getUserId());
							}
							if(!CommonUtil.isNullOrEmpty(workItem.getDepId())) {
								depIds.add(workItem.getDepId());
							}
							if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())) {
								roleIds.add(workItem.getRoleId());
							}
						}
						
						IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
						HashMap userIdNameMap=null;
						if(operatorIds.size()>0) {
							userIdNameMap=orgStore.getUserIdNameMapping(new ArrayList(operatorIds),orgConn);
						}else {
							userIdNameMap=new HashMap();
						}
						HashMap depIdNameMap=null;
						if(depIds.size()>0) {
							depIdNameMap=orgStore.getDepIdNameMapping(new ArrayList(depIds),orgConn);
						}else {
							depIdNameMap=new HashMap();
						}
						HashMap roleIdNameMap=null;
						if(roleIds.size()>0) {
							roleIdNameMap=orgStore.getRoleIdNameMapping(new ArrayList(roleIds),orgConn);
						}else {
							roleIdNameMap=new HashMap();
						}
						
						HashMap actInsMap=processInsMonitor.getActivityInstances();
						ActivityInstanceVO actIns=null;
						String aiid=null;						
						for(Iterator iter3=actInsMap.keySet().iterator();iter3.hasNext();) {
							aiid=(String)iter3.next();
							actIns=(ActivityInstanceVO)actInsMap.get(aiid);
							StringBuffer operators=new StringBuffer();
							for(Iterator iter4=workItems.iterator();iter4.hasNext();) {				  			    
								workItem=(Task)iter4.next();
								if(workItem.getAiid().equals(actIns.getAiid())) {
									if(operators.length()>0) {
										operators.append(";");
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getUserId())) {
										operators.append(userIdNameMap.get(workItem.getUserId()));
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getDepId())) {
										operators.append(" \ufffd\ufffd\ufffd\ufffd:"+depIdNameMap.get(workItem.getDepId()));
									}
									if(!CommonUtil.isNullOrEmpty(workItem.getRoleId())) {
										operators.append(" \ufffd\ufffd\u026b:"+roleIdNameMap.get(workItem.getRoleId()));
									}
								}
								// As in the block monitor, the name is rewritten after each task,
								// so it ends as the joined string for this instance.
								actIns.setExecutorName(operators.toString());
							}
						}
						
						serviceResponse.setReturnData("ProcessInsMonitor", processInsMonitor);

					} catch (ProcessInsNotExist wfe) {
						// A missing process instance gives 415; the response is returned only
						// after the connections are handled in finally.
						log.fatal("Unable to get Process Instance  Monitor by process instance id", wfe);
						TraceHelper.logErrorWithStackTrace(log, wfe);
						serviceResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
					}finally {
						if(!EngineUtil.isGetConnByRequest()) {
							try {
								if (conn != null) {
									conn.close();
								}
								if(orgConn!=null) {
									orgConn.close();
								}
							} catch (SQLException e) {
								log.fatal("unable to close connection", e);
							}
						}
					}	
				
			
				
				return serviceResponse;
			}
		} catch (Exception e) {
			// Every other failure becomes 412; unlike most handlers here, no stack-trace helper is
			// called.
			log.error("get process instance monitor error", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * get the history monitor of a finished process instance, or of the subflow started by a finished activity instance
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings("unused")
	private ServiceResponse getProcessHisMonitor(ServiceRequest serviceRequest) {
		if(log.isDebugEnabled()) {
			log.debug(" get process history Monitor of current ins id");
		}
		try {
			String piid=serviceRequest.getInputParameterStr("piid");
			String isTop=serviceRequest.getInputParameterStr("isTop");
			// piid is required in both modes.
			if(piid==null||piid.trim().length()==0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse serviceResponse = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();	
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				HashMap activityInses = new HashMap();		
				HashSet exedTransitions = new HashSet();
				String ptid="";
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();					
				String name="";
				
				
				// isTop exactly "TRUE" reads piid as a finished process instance. Anything else
				// reads it as a finished activity instance that started a subflow.
				if("TRUE".equals(isTop)) {
					ProcessInstanceVO processIns=(ProcessInstanceVO)processStore.getProcessInsHistoryById(piid,conn);
					ptid=processIns.getPtid();
					processStore.getHistoryActivityInses(piid, ptid, 1, false, activityInses, exedTransitions,conn);
					name = processStore.getProcessName(piid,conn);
				}else {
					ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					ActivityInstanceVO actIns=activityStore.getActivityInsHistoryById(piid,conn);	
					TemplateMemoryStore queryStore = TemplateDAO.getTemplateQueryStore();
					// The subflow template id recorded on the history record is preferred. Only
					// when it is null is it worked out from the activity template, as in the live
					// monitor.
					ptid=actIns.getSubflowPTID();
					if(ptid==null) {
						Activity activity = queryStore.getActivityTempl(actIns.getAtid(),conn);				
						SubFlow subFlow=(SubFlow)activity.getImplementation();
						if(!CommonUtil.isNullOrEmpty(subFlow.getTID())) {
							String subTID=subFlow.getTID();
							WorkflowProcess processTmpl=queryStore.getProcessTempl(subTID,conn);
							ptid=processTmpl.getPTID();							
						}else if(!CommonUtil.isNullOrEmpty(subFlow.getDID())) {
							String subDID=subFlow.getDID();
							WorkflowProcess processTmpl=queryStore.getLatestProcessTempl(subDID,conn);
							ptid=processTmpl.getPTID();							
						}
					}
					
					// The collections are filled from history with the flag true, as in the live
					// subflow case.
					processStore.getHistoryActivityInses(piid, ptid, 1, true, activityInses, exedTransitions,conn);
					name = actIns.getActivityName();
				}
				
				
				// Transitions are read from the database template store. This monitor carries no
				// ptid, swimlines or activity templates.
				HashMap transitions = new HashMap();
				templateStore.getProcessTransitions(ptid,transitions,conn);
				ProcessInstanceMonitorImpl processInsMonitor = new ProcessInstanceMonitorImpl();
				processInsMonitor.setActivityInstances(activityInses);
				processInsMonitor.setTransitions(transitions);
				processInsMonitor.setExedTransitions(exedTransitions);
				processInsMonitor.setName(name);
				serviceResponse.setReturnData("ProcessInsMonitor", processInsMonitor);
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get Process Instance  Monitor by process instance id", wfe);
				TraceHelper.logErrorWithStackTrace(log, wfe);
				serviceResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
			}finally  {
				if(!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
					} catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}	
			return serviceResponse;
		} catch (Exception e) {
			log.error("get process instance history monitor error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * get step information of process instance .
	 * @param serviceRequest the service request object
	 * @return the sevice response object
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private ServiceResponse getProcessRunTimeStepInfo(ServiceRequest serviceRequest) {
		if(log.isDebugEnabled()) {
			log.debug(" get process history diagram of current ins id,new version");
		}
		// Declared outside the try, so the finally block also runs for the early 404 return, when
		// both are still null.
		Connection conn = null;
		Connection orgConn=null;
		try {
			String piid=serviceRequest.getInputParameterStr("piid");
			if(piid==null||piid.trim().length()==0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse serviceResponse = new ServiceResponse(200);
			conn = getConnection();
			orgConn=getOrgConnection();
			ActivityInstanceStore actStore=ActivityInstanceDAO.getActivityInstanceStore();
			ProcessInstanceStore procStore=ProcessInstanceDAO.getProcessInstanceStore();
			// Looked up as a running instance first. When the store returns null the history
			// tables are tried, and when both return null the answer is 541.
			ProcessInstance procIns=procStore.getProcessInsByIdForQuery(piid, conn);
			if(procIns!=null) {
				List actInsBasicInfos=actStore.getAllActInsBasicInfosOfProcess(piid, conn);				
				// Distinct executor ids in first-seen order; the contains check keeps duplicates
				// out of the lookup list.
				List userIdList=new ArrayList();
				ActivityInstance actIns=null;
				for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
					 actIns=(ActivityInstance)iter.next();
					if(!CommonUtil.isNullOrEmpty(actIns.getExecutorId())) {
						if(!userIdList.contains(actIns.getExecutorId())) {
							userIdList.add(actIns.getExecutorId());
						}
					}
				}
				
				IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
				// Called even when the list is empty, unlike the task-performer lookups elsewhere
				// in this class.
				HashMap userIdNameMap=orgStore.getUserIdNameMapping(userIdList, orgConn);
				for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
					// Each element is cast to ActivityInstanceVO here, so the store must return
					// that type.
					ActivityInstanceVO actInsVO=(ActivityInstanceVO)iter.next();
					if(!CommonUtil.isNullOrEmpty(actInsVO.getExecutorId())) {						
						actInsVO.setExecutorName((String)userIdNameMap.get(actInsVO.getExecutorId()));						
					}
				}
				
				// The root node carries only piid and ptid, with no aiid. constructStepInfos with
				// type 1 fills its sub-step list.
				StepInfo stepInfo=new StepInfo();
				stepInfo.setPiid(piid);
				stepInfo.setPtid(procIns.getPtid());
				constructStepInfos(stepInfo,1,actInsBasicInfos,stepInfo.getSubStepInfos());
				serviceResponse.setReturnData("stepInfo",stepInfo);
			
			}else {
				// Same construction from the history tables, used when the running lookup found
				// nothing.
				procIns=procStore.getProcessInsHistoryById(piid, conn);
				if(procIns!=null) {
					List actInsBasicInfos=actStore.getAllActHisBasicInfosOfProcess(piid, conn);
					List userIdList=new ArrayList();
					ActivityInstance actIns=null;
					for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
						 actIns=(ActivityInstance)iter.next();
						if(!CommonUtil.isNullOrEmpty(actIns.getExecutorId())) {
							if(!userIdList.contains(actIns.getExecutorId())) {
								userIdList.add(actIns.getExecutorId());
							}
						}
					}
					
					IdentityStore orgStore=OrganizationDAO.getOrganizationStore();
					HashMap userIdNameMap=orgStore.getUserIdNameMapping(userIdList, orgConn);
					for(Iterator iter=actInsBasicInfos.iterator();iter.hasNext();) {
						ActivityInstanceVO actInsVO=(ActivityInstanceVO)iter.next();
						if(!CommonUtil.isNullOrEmpty(actInsVO.getExecutorId())) {
							actInsVO.setExecutorName((String)userIdNameMap.get(actInsVO.getExecutorId()));
						}
					}

					StepInfo stepInfo=new StepInfo();
					stepInfo.setPiid(piid);
					stepInfo.setPtid(procIns.getPtid());
					constructStepInfos(stepInfo,1,actInsBasicInfos,stepInfo.getSubStepInfos());
					serviceResponse.setReturnData("stepInfo",stepInfo);		
				}else {
					// Neither table knows the piid.
					serviceResponse=new ServiceResponse(541,MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
				}
			}
			return serviceResponse;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get process instance history monitor error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}finally {
			if(!EngineUtil.isGetConnByRequest()) {
				try {
					if (conn != null) {
						conn.close();
					}
					if(orgConn!=null) {
						orgConn.close();
					}
				} catch (SQLException e) {
					log.fatal("unable to close connection", e);
				}
			}
		}	
	}

	
	
  
	/**
	* For process history, build StepInfo data structure
	* @param parentStepInfo
	* @param type, 1 first level: activity instances of the parent's process that are not inside a subflow branch
	*              2  middle level: activity instances whose subflow instance id is the parent's aiid and that are not inside a subflow branch
	*              3  leaf level: activity instances of the parent's process whose biid is the parent's aiid
	* @param actInses
	* @param parentStepInfos
	*/
	private void constructStepInfos(StepInfo parentStepInfo, int type, List actInses, List parentStepInfos){
		
		// Every call scans the whole list, so the cost grows with list length times the number of
		// nodes expanded. parentStepInfos is the parent's own sub-step list and is appended to in
		// list order.
		Iterator actInsIter = actInses.iterator();
		while(actInsIter.hasNext()){
			ActivityInstance actIns = (ActivityInstance)actInsIter.next();
			// Type 1 adds instances of the parent's process whose biid is empty. It does not
			// descend into them, so subflow or block contents appear only when a caller starts at
			// type 2 or 3.
			if(type == 1){
				if(parentStepInfo != null && actIns.getPiid().equals(parentStepInfo.getPiid())){
					if(CommonUtil.isNullOrEmpty(actIns.getBiid())){
						StepInfo stepInfo = createStepInfoFromActIns(actIns);					
						parentStepInfos.add(stepInfo);
					} else{
						continue;
					}
				}
			} else if(type == 2){
				// Type 2 needs a parent with an aiid, which the root node lacks. An instance
				// matches when its subflow instance id equals that aiid and its biid is empty.
				if(parentStepInfo != null && parentStepInfo.getAiid() != null && parentStepInfo.getAiid().equals(actIns.getSubflowIID())){
					//only get activities not in subprocess
					if(CommonUtil.isNullOrEmpty(actIns.getBiid())){
						StepInfo stepInfo = createStepInfoFromActIns(actIns);
						parentStepInfos.add(stepInfo);
						
						// A subflow child is expanded with type 2 and a block child with type 3,
						// so the tree follows nesting of any depth.
						if(ActivityInsType._IMPL_SUBFLOW_TYPE == actIns.getActivityType().getValue()){
							constructStepInfos(stepInfo, 2, actInses, stepInfo.getSubStepInfos());
						} else if(ActivityInsType._BLOCK_TYPE == actIns.getActivityType().getValue()){
							constructStepInfos(stepInfo, 3, actInses, stepInfo.getSubStepInfos());
						}	
					}
				}
			} else if(type == 3) {
				// Type 3 adds instances of the parent's process whose biid equals the parent's
				// aiid. Example: for parent aiid B in process P, an instance in P with biid B is
				// added under it; if that instance is itself a block, its own children are added
				// under it in turn.
				if(parentStepInfo != null && actIns.getPiid().equals(parentStepInfo.getPiid()) && actIns.getBiid().equals(parentStepInfo.getAiid())){
					//only get activities in subprocess
					StepInfo stepInfo = createStepInfoFromActIns(actIns);
					parentStepInfos.add(stepInfo);
					if(ActivityInsType._IMPL_SUBFLOW_TYPE == actIns.getActivityType().getValue()){
						constructStepInfos(stepInfo, 2, actInses, stepInfo.getSubStepInfos());
					} else if(ActivityInsType._BLOCK_TYPE == actIns.getActivityType().getValue()){
						constructStepInfos(stepInfo, 3, actInses, stepInfo.getSubStepInfos());
					}				
				}
			}
		}
	}

	
	/**
	 * Copies fields one to one from the activity instance. The status is stored as its int value,
	 * while the activity type is kept as the object.
	 */
	private StepInfo createStepInfoFromActIns(ActivityInstance actIns){
		StepInfo stepInfo = new StepInfo();
		stepInfo.setPiid(actIns.getPiid());
		stepInfo.setPtid(actIns.getPtid());
		stepInfo.setBiid(actIns.getBiid());
		stepInfo.setBtid(actIns.getBtid());
		stepInfo.setAiid(actIns.getAiid());
		stepInfo.setAdid(actIns.getAdid());
		stepInfo.setActName(actIns.getActivityName());
		stepInfo.setCreatedDate(actIns.getStartedDate());
		stepInfo.setCompletedDate(actIns.getCompletedDate());
		stepInfo.setFromTransitionDID(actIns.getFromTransitionDid());
		stepInfo.setType(actIns.getActivityType());
		stepInfo.setOwnerId(actIns.getExecutorId());
		stepInfo.setStatus(actIns.getStatus().getValue());
		stepInfo.setOwnerName(actIns.getExecutorName());
		stepInfo.setDesc(actIns.getDesc());
		return stepInfo;
	}
	
	/**
	 * For process history, build the step diagram of the process instance given by the
	 * required request parameter "piid", returned as "ProcessStepDiagram".
	 * Join activities rewrite the from activity instance ids of the following instances,
	 * and tasks are attached to their activity instances with user, department and role names.
	 */
	 private ServiceResponse getProcessInsStepDiagram(ServiceRequest request){	
		if(log.isDebugEnabled()){
			log.debug(" get process instance step diagram of current ins id,new version");
		} 	
		try{
			//Parameter
			ServiceResponse response = null;
			// Only piid is read, and its instance must exist in the running tables; there is no
			// history fallback here.
			String piid = request.getInputParameterStr("piid");		
			Connection conn = null;
			Connection orgConn = null;
			
			if(piid == null || piid.trim().length() == 0){
				log.error(" missing or invalid process instance id");
				response = new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
				return response;
			}
			
			response = new ServiceResponse(200);
		
			try{
				conn = getConnection();
				orgConn = getOrgConnection();

				//get process basic information
				ProcessStepDiagramImpl processHisDiagram = new ProcessStepDiagramImpl();
				
				ActivityInstanceStore actStore = ActivityInstanceDAO.getActivityInstanceStore();
				ProcessInstanceStore procStore = ProcessInstanceDAO.getProcessInstanceStore();
				String name = "";
				
			
				// A missing instance raises from the store. With no dedicated catch, it ends as
				// 412 rather than 415.
				ProcessInstanceVO procIns = procStore.getProcessInsByIdForQuery(piid, conn);
				name = procIns.getProcessName();
				
				processHisDiagram.setName(name);		
				
				//all the activity instances of process current ins id and subflow instances
				TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();

				List actInsBasicInfos = actStore.getAllActInsBasicInfosOfProcess(piid, conn);
				
				// The diagram keeps this same list object, so the fromActInsId rewrites and task
				// lists added below show up in the returned diagram.
				processHisDiagram.setAllActInses(actInsBasicInfos);
				
				// fromInsMap maps each aiid to the first 15 characters of its fromActInsId.
				// actInsMap and actInsById both map aiid to instance and hold the same entries.
				HashMap<String, String> fromInsMap = new HashMap<String, String>();
				HashMap<String, ActivityInstanceVO> actInsMap = new HashMap<String, ActivityInstanceVO>();
				HashMap<String, ActivityInstanceVO> actInsById = new HashMap<String, ActivityInstanceVO>();
				Set<String> handledParallelIds = new HashSet<String>();
				
				//index the activity instances by id, then loop over the index
				Iterator it = actInsBasicInfos.iterator();			
				while(it.hasNext()){
					ActivityInstanceVO actIns = (ActivityInstanceVO)it.next();
					actInsById.put(actIns.getAiid(), actIns);
					if(actIns.getFromActInsId() != null && actIns.getFromActInsId().trim().length() > 0){
						// substring(0, 15) needs at least 15 characters. A non-blank fromActInsId
						// shorter than that throws, and the request ends with 412.
						fromInsMap.put(actIns.getAiid(), actIns.getFromActInsId().substring(0, 15));
					}
					actInsMap.put(actIns.getAiid(), actIns);
				}
				
				// Only route-type instances are processed. The loop runs in HashMap key order,
				// which is not the list order.
				Iterator keyIter = actInsById.keySet().iterator();
				
				while(keyIter.hasNext()){
					String key = (String)keyIter.next();			
					
					ActivityInstanceVO actIns = actInsById.get(key);
					if(actIns == null || actIns.getActivityType().getValue() != ActivityInsType._ROUTE_TYPE){
						continue;
					}
					
					//start activity
					Activity activity = templateStore.getActivityTempl(actIns.getAtid(), conn);
					// A start node is a route instance with no biid whose template is marked as
					// start.
					if(actIns.getBiid() == null && activity != null && activity.isStart() ){
						// For a top-level process, the start marker is set when the instance has a
						// subflow id or belongs to piid itself. Other start nodes only get their
						// route type.
						if(procIns.getTopPiid() == null || procIns.getTopPiid().trim().length() == 0){		
								//start activity of current process
								if(actIns.getSubflowIID() != null || piid.equals(actIns.getPiid())){
									ActivityInstanceVO startActInstance = new ActivityInstanceVO();
									// The marker is a new object holding only a fixed label and
									// the aiid. If several instances qualify, the last one visited
									// in map order wins.
									startActInstance.setActivityName("\u5f00\u59cb");
									startActInstance.setAiid(actIns.getAiid());
									processHisDiagram.setStartActIns(startActInstance);
								} else {
									actIns.setRouteType(activity.getRouteType().getValue());
								}
						} else {
							// For a subflow instance, only the start node of piid itself becomes
							// the marker; start nodes of other processes are left as they are.
							if(piid.equals(actIns.getPiid())){
								ActivityInstanceVO startActInstance = new ActivityInstanceVO();
								startActInstance.setActivityName("\u5f00\u59cb");
								startActInstance.setAiid(actIns.getAiid());
								processHisDiagram.setStartActIns(startActInstance);
							}							
						}	
					} else {
						// Non-start route instances copy the template's route type when it has
						// one.
						if(activity != null && activity.getRouteType() != null){
							actIns.setRouteType(activity.getRouteType().getValue());
						}
					}	
					
					// Without a template there is no join information, so the instance is skipped
					// after the start check.
					if(activity == null){
						continue;
					}
					
					//join
					TransitionRestriction restriction = activity.getTransitionRestriction();
					// Only activities with a join restriction take part in rewriting from ids.
					if(restriction != null && restriction.getJoin() != null){
						Join join = restriction.getJoin();
						int joinType = join.getType().getValue();
						boolean isSingleAvailableActIns = false;
						//join type 3: single available when the first outgoing transition goes back to the original activity and that activity is single available
						if(joinType == JoinType.OR_TYPE){
							// Only the first outgoing transition of this activity decides. The
							// single-available flag comes from that transition's target template,
							// and only when the transition both goes back and isOriginalPF.
							List transitions =  templateStore.getTransitionTmplByFrom(activity.getPTID(), activity.getId(), conn);
							Activity toActTmpl = null;
							Transition transition = null;
							if(transitions != null && transitions.size() > 0){
								transition = (Transition)transitions.get(0);
							}
							if(transition != null && transition.isGoBack() && transition.isOriginalPF()){
								String toActTid = transition.getToTID();
								toActTmpl = templateStore.getActivityTempl(toActTid, conn);
								isSingleAvailableActIns = toActTmpl.getSingleAvailableActInsFlag();						
							}
						}
					
						ActivityInstanceVO nextActIns = null;	
						ActivityInstanceVO preNextActIns = null;
						
						//find the instance following this join and the latest earlier instance of the same activity
						if(isSingleAvailableActIns){
						
							// nextActIns is the first instance in list order whose fromActInsId
							// equals this join's aiid or begins with it; the prefix test also
							// matches rewritten "aiid;other;" strings.
							Iterator it1 = actInsBasicInfos.iterator();
							while(it1.hasNext()){
								ActivityInstanceVO ai = (ActivityInstanceVO)it1.next();
								if(actIns.getAiid().equals(ai.getFromActInsId()) || (ai.getFromActInsId() != null && ai.getFromActInsId().startsWith(actIns.getAiid()))){
									nextActIns = ai;
									break;
								}					
							}		

							if(nextActIns != null){
								// preNextActIns becomes the latest other instance of the same
								// template that started at or before nextActIns. Example: next
								// started at 10:00, and others of its template started at 8:00,
								// 9:00 and 11:00. 11:00 is too late; 8:00 may be taken first but
								// is replaced by 9:00. The result is 9:00 in any list order.
								Iterator it2 = actInsBasicInfos.iterator();
								while(it2.hasNext()){
									ActivityInstanceVO ai1 = (ActivityInstanceVO)it2.next();
									if(ai1.getAtid().equals(nextActIns.getAtid()) && !ai1.getAiid().equals(nextActIns.getAiid())){
										if(preNextActIns == null)	{
											if(ai1.getStartedDate().before(nextActIns.getStartedDate()) || ai1.getStartedDate().equals(nextActIns.getStartedDate())){
												preNextActIns = ai1;
											}
										} else {
											if((ai1.getStartedDate().before(nextActIns.getStartedDate()) || ai1.getStartedDate().equals(nextActIns.getStartedDate())) 
													&& (preNextActIns.getStartedDate().before(ai1.getStartedDate()) || preNextActIns.getStartedDate().equals(ai1.getStartedDate()))){
												preNextActIns = ai1;
											}										
										}
									}	
								}
							}
	
						}
						
						
						// AND and XOR joins always continue; OR joins continue only in the
						// single-available case.
						if( !(joinType == JoinType.AND_TYPE || joinType == JoinType.XOR_TYPE || isSingleAvailableActIns) ){
							continue;
						}
						
						
						
						// The joining instance's own fromActInsId is cut to its first 15
						// characters and looked up. The source instance's parallel id names the
						// branch being joined.
						String fromActInsId = actIns.getFromActInsId();
						String parallelId = null;
						
						if(fromActInsId != null && fromActInsId.length() > 15){
							fromActInsId = fromActInsId.substring(0, 15);
						}
						
						ActivityInstanceVO fromInstance = actInsById.get(fromActInsId);
						
						if(fromInstance != null && (fromActInsId.equals(fromInstance.getAiid())|| fromActInsId.startsWith(fromInstance.getAiid()))){
							
							parallelId = fromInstance.getParallelID();
						}
						
						
						// Stays empty when the branch was already handled, which also skips the
						// second rewrite further down.
						List ids = new ArrayList();
						
						//handle each parallel branch only once
						if(parallelId != null && ((!isSingleAvailableActIns && !handledParallelIds.contains(parallelId)) || (isSingleAvailableActIns && nextActIns != null && !handledParallelIds.contains(nextActIns.getAiid())) ) ){
							// Each branch is handled once per request. Normally it is keyed by its
							// parallel id; in the single-available case it is keyed by the aiid of
							// nextActIns, so joins leading to different next instances are each
							// handled. The store returns the aiids joined for this branch.
							ids = procStore.getJoinedActInsIds(piid, parallelId, conn);
							
							String fromIds = "";//joined activity instance ids.
							
							Iterator fromIdIter = ids.iterator();
							
							while(fromIdIter.hasNext()){
								String id = (String)fromIdIter.next();
								// Each joined id is expected in actInsById, since its status is
								// read directly. Only completed joined instances contribute their
								// from ids.
								ActivityInstanceVO joinedIns = actInsById.get(id);
								
								//only instances in status 3
								if(joinedIns.getStatus().getValue() != ActivityInsStatus._COMPLETED){
									continue;
								}							
								
								//instances coming from a task creation type 3 activity always join,
								//others only when completed between the previous and the next instance
								String fromInsId = fromInsMap.get(joinedIns.getAiid());
								// The joined instance's own source is found through its
								// 15-character from id. When that source's template creates tasks
								// with PUSH_ALL_SEQUENCE_TYPE, the joined instance counts without
								// the time check.
								ActivityInstanceVO fromActIns = actInsMap.get(fromInsId);
								Activity fromAct = templateStore.getActivityTempl(fromActIns.getAtid(), conn);
								if(fromAct.getTaskCreationType() != null && TaskCreationType.PUSH_ALL_SEQUENCE_TYPE == fromAct.getTaskCreationType().getValue()){
									fromIds += joinedIns.getFromActInsId() + ";";
									continue;
								}
								
								// Otherwise the joined instance must have completed inside the
								// window: at or before nextActIns started and at or after
								// preNextActIns completed, with an absent bound left open.
								// Example: preNext completed at 9:30 and next started at 10:00; a
								// completion at 9:45 counts, while 9:15 and 10:05 do not.
								if((nextActIns == null ||
										joinedIns.getCompletedDate().before(nextActIns.getStartedDate()) || joinedIns.getCompletedDate().equals(nextActIns.getStartedDate()))
										&&
										(preNextActIns == null || (
										joinedIns.getCompletedDate().after(preNextActIns.getCompletedDate()) || joinedIns.getCompletedDate().equals(preNextActIns.getCompletedDate())))
										) {
									
									// fromIds grows as "X;Y;", with a ";" after each source id,
									// including the last.
									fromIds += joinedIns.getFromActInsId() + ";";
								}
							}	
						
							
							// Every instance whose fromActInsId occurs in fromIds as a substring
							// gets fromIds as its from id; for example, an instance with from id
							// "X" becomes "X;Y;". Instances whose from id contains their own
							// subflow id keep it.
							Iterator iter = actInsBasicInfos.iterator();
							
							while(iter.hasNext()){
								ActivityInstanceVO actInsItem = (ActivityInstanceVO)iter.next();
								
								if(actInsItem.getFromActInsId() != null){
									if(fromIds.indexOf(actInsItem.getFromActInsId()) >=0){
										if(actInsItem.getSubflowIID() == null || actInsItem.getFromActInsId().indexOf(actInsItem.getSubflowIID()) < 0){
											//under parallel split, all following activities' from activity instance IDs should include all the join's from activities' ids.
											actInsItem.setFromActInsId(fromIds);
										}
									}
								}
							}
							// Marks the branch, or the next instance in the single-available case,
							// so later joins of the same branch are skipped.
							if(isSingleAvailableActIns){
								if(nextActIns != null){
									handledParallelIds.add(nextActIns.getAiid());
								}
							} else {
								handledParallelIds.add(parallelId);
							}
						}
						// A second rewrite using the joined aiids themselves. With ids A and B,
						// parallelIds is "A;B;", and any instance whose from id is "A" or "B" (or
						// any other substring of "A;B;") takes "A;B;".
						if(ids.size() > 1){
							String parallelIds = "";	
							
							Iterator idIter = ids.iterator();
							
							while(idIter.hasNext()){
								String id = (String)idIter.next();
								parallelIds += id + ";";
							}
							
							Iterator actInsIter = actInsBasicInfos.iterator();
							while(actInsIter.hasNext()){
								ActivityInstanceVO actInsItem = (ActivityInstanceVO)actInsIter.next();
								if(actInsItem.getFromActInsId() != null){
									if(parallelIds.indexOf(actInsItem.getFromActInsId()) >= 0){
										//under parallel split, all following activities' from activity instance IDs should include all the join's from activities' ids.
										actInsItem.setFromActInsId(parallelIds);
									}
								}
							}
						}
					}
				}	

				//work items 
				TaskStore workItemStore = TaskDAO.getTaskStore();
				
				//construct work items from db
				List userIdList = new ArrayList();
				// Lists, not sets, so repeated ids reach the organization store as they were
				// collected.
				List depIdList = new ArrayList();
				List roleIdList = new ArrayList();
				// Tasks are read for the top process of the tree, or for piid itself when it is
				// the top. Tasks of related processes are therefore included, then skipped below
				// when their instance is not in the diagram.
				String topPiid = procIns.getTopPiid();
				if(topPiid == null || topPiid.trim().length() == 0){
					topPiid = piid;
				}
	

				List taskInfos = workItemStore.getTaskInfosByProcIID(topPiid, conn);
				
				Iterator taskIter = taskInfos.iterator();
				
				while(taskIter.hasNext()){
					TaskViewVO task = (TaskViewVO)taskIter.next();
					String actInsId = task.getActInsId();
					
					// Ids are collected before the instance check, so tasks skipped later still
					// add names to look up.
					if(task.getOwnerId() != null && task.getOwnerId().trim().length() > 0){
						userIdList.add(task.getOwnerId());
					}
					
					if(task.getUserId() != null && task.getUserId().trim().length() > 0){
						userIdList.add(task.getUserId());
					}
					
					if(task.getDepId() != null && task.getDepId().trim().length() > 0){
						depIdList.add(task.getDepId());
					}
					
					if(task.getRoleId() != null && task.getRoleId().trim().length() > 0){
						roleIdList.add(task.getRoleId());
					}

					// Found through the list the diagram was given above.
					ActivityInstanceVO actIns = processHisDiagram.getActInstanceById(actInsId);
					
					if(actIns == null){
						continue;
					}
					
					Activity activity = templateStore.getActivityTempl(actIns.getAtid(), conn);
					
					if(activity == null){
						continue;
					}
					
					// Each task takes the activity instance's name as its task name.
					task.setTaskName(actIns.getActivityName());
					
					actIns.addTaskInfo(task);
					
					// Instances whose template pushes to all performers, in parallel or in
					// sequence, are flagged 1. A template with no creation type gives 0, and other
					// types leave the flag as it was.
					TaskCreationType assignType = activity.getTaskCreationType();
					if(assignType != null){
						if(TaskCreationType.PUSH_ALL_PARALLEL_TYPE == assignType.getValue() || TaskCreationType.PUSH_ALL_SEQUENCE_TYPE == assignType.getValue()){
							actIns.setIsParallelItem(1);
						} 
					} else {
						actIns.setIsParallelItem(0);
					}				
				}
				
				//Go back check: if a task went back to one person, do not show that person's other task items
				Iterator allActIter = processHisDiagram.getAllActInses().iterator();
				// Only the user of the first go-back task found is recorded. Example: tasks
				// [go-back by u1, normal u1, normal u2] keep the go-back task and the u2 task and
				// drop the other u1 task.
				while(allActIter.hasNext()){
					ActivityInstanceVO actIns = (ActivityInstanceVO)allActIter.next();
					List taskList = actIns.getTaskList();
					
					Set gobackIds = new HashSet();
					
					Iterator taskViewIter = taskList.iterator();
					while(taskViewIter.hasNext()){
						TaskViewVO taskView = (TaskViewVO)taskViewIter.next();
						if(taskView.isGoBack()){
							gobackIds.add(taskView.getUserId());
							break;
						}
					}
					
					if(gobackIds.size() > 0){
						List newTasks = new ArrayList();
						Iterator newTaskIter = taskList.iterator();
						while(newTaskIter.hasNext()){
							TaskViewVO taskView = (TaskViewVO)newTaskIter.next();
							if(taskView.isGoBack()){
								//go back interaction
								newTasks.add(taskView);
							} else if(!gobackIds.contains(taskView.getUserId())){
								//task of a person the task did not go back to
								newTasks.add(taskView);
							}
						}
						
						actIns.setTaskList(newTasks);
					}
				}
								

				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				
				// Called even with an empty list, while the department and role lookups are
				// skipped when their lists are empty.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIdList, orgConn);
				
				HashMap depIdNameMap = null;
				if(depIdList.size() > 0){
					depIdNameMap = orgStore.getDepIdNameMapping(depIdList, orgConn);
				} else{
					depIdNameMap = new HashMap();
				}
				
				HashMap roleIdNameMap = null;
				
				if(roleIdList.size() > 0){
					roleIdNameMap = orgStore.getRoleIdNameMapping(roleIdList, orgConn);
				} else{
					roleIdNameMap = new HashMap();
				}
				
				// A name is set only when one was found; unresolved ids leave the task's name
				// fields as they were.
				Iterator taskInfoIter = taskInfos.iterator();
				
				while(taskInfoIter.hasNext()){
					TaskViewVO task = (TaskViewVO)taskInfoIter.next();
					if(task.getOwnerId() != null && userIdNameMap.get(task.getOwnerId()) != null){
						task.setOwnerName((String)userIdNameMap.get(task.getOwnerId()));
					}
						
					if(task.getUserId() != null && userIdNameMap.get(task.getUserId()) != null){
						task.setUserName((String)userIdNameMap.get(task.getUserId()));
					}	
						
					if(task.getDepId() != null && depIdNameMap.get(task.getDepId()) != null){
						task.setDepName((String)depIdNameMap.get(task.getDepId()));
					}
					if(task.getRoleId() != null && roleIdNameMap.get(task.getRoleId()) != null){
						task.setRoleName((String)roleIdNameMap.get(task.getRoleId()));
					}
					
				}
				
				response.setReturnData("ProcessStepDiagram", processHisDiagram);	
				
			} finally {	
				//clean the connection
				if (!EngineUtil.isGetConnByRequest()){
					try{
						if(conn != null){
							conn.close();
						}
						if(orgConn != null){
							orgConn.close();
						}
					}catch(SQLException ex){
						log.fatal("unable to close connection", ex);
					}
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Unable to get Process Instance history diagram", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
		}
	}
	


	/**
	 * get process instance history step diagram <br/>
	 * response parameter name:'ProcessStepDiagram' <br/>
	 * request parameter:'piid'
	 */
	private ServiceResponse getProcessHisStepDiagram(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" get process history step diagram of current ins id,new version");
		try
		{
			// History counterpart of getProcessInsStepDiagram. It applies the same start, join and
			// task handling to the history tables, without the go-back task filtering.
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() == 0)
			{
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try
			{
				conn = getConnection();
				orgConn = getOrgConnection();
				ProcessStepDiagramImpl processHisDiagram = new ProcessStepDiagramImpl();
				ActivityInstanceStore actStore = ActivityInstanceDAO.getActivityInstanceStore();
				ProcessInstanceStore procStore = ProcessInstanceDAO.getProcessInstanceStore();
				String name = "";
				// Read from history; a missing instance surfaces as 412, as in the live diagram.
				ProcessInstance procIns = procStore.getProcessInsHistoryById(piid, conn);
				name = procIns.getProcessName();

				processHisDiagram.setName(name);
				TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();
				// The list is shared with the diagram, so the rewrites below are visible in the
				// returned object.
				List actInsBasicInfos = actStore.getAllActHisBasicInfosOfProcess(piid, conn);
				processHisDiagram.setAllActInses(actInsBasicInfos);
				HashMap fromInsMap = new HashMap();
				HashMap actInsMap = new HashMap();
				HashMap actInsById = new HashMap();
				// remove the duplicate data
				ActivityInstanceVO actIns = null;
				String actInsId = null;
				Iterator it = actInsBasicInfos.iterator();
				while (it.hasNext())
				{
					actIns = (ActivityInstanceVO) it.next();
					actInsById.put(actIns.getAiid(), actIns);
					if (actIns.getFromActInsId() != null && actIns.getFromActInsId().trim().length() > 0 )
					{
						// The same 15-character cut as in the live diagram, with the same need for
						// at least 15 characters.
						fromInsMap.put(actIns.getAiid(), actIns.getFromActInsId().substring(0,15));
					}
					actInsMap.put(actIns.getAiid(), actIns);
				}
				
				// Branches handled during this request only; a new set is built per call.
				HashSet handledParallelIds = new HashSet();
				// add the start activity obj
				// add and process the join
				Iterator keyIter = actInsById.keySet().iterator();

				while (keyIter.hasNext())
				{
					String key = (String) keyIter.next();
					actIns = (ActivityInstanceVO) actInsById.get(key);
					
					// Only route-type instances take part. The template must exist for each of
					// them, since it is used directly.
					if (actIns.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE)
					{  
				    	// set routing type
						Activity aTmpl = templateStore.getActivityTempl(actIns.getAtid(), conn);

						// 1) if is top process,then search the start from the start point
						// 2) if is subflow, the start activity must belong to the current instance
						if( actIns.getBiid() == null && aTmpl.isStart() )
						{
							// Same start-marker rule as the live diagram, written as the opposite
							// test: instances with no subflow id that belong to another piid only
							// get their route type.
							if( procIns.getTopPiid() == null || procIns.getTopPiid().trim().length() == 0 )
							{
							    if( actIns.getSubflowIID() == null && !piid.equals(actIns.getPiid()) )
								{
									actIns.setRouteType(aTmpl.getRouteType().getValue());
								}
								else
								{
								    ActivityInstanceVO startActInstance = new ActivityInstanceVO();
								    // Marker holding only a fixed label and the aiid; the last
								    // qualifying instance in map order wins.
								    startActInstance.setActivityName("\ufffd\ufffd\u02bc");
								    startActInstance.setAiid(actIns.getAiid());
								    processHisDiagram.setStartActIns(startActInstance);
								}
							}
							else if( piid.equals(actIns.getPiid()) )
							{//Sub-flow top
								ActivityInstanceVO startActInstance = new ActivityInstanceVO();
							    startActInstance.setActivityName("\ufffd\ufffd\u02bc");
							    startActInstance.setAiid(actIns.getAiid());
							    processHisDiagram.setStartActIns(startActInstance);
							}
						}
						else if (aTmpl.getRouteType() != null)
						{
							actIns.setRouteType(aTmpl.getRouteType().getValue());
						}

						
						TransitionRestriction tR = aTmpl.getTransitionRestriction();
						// Activities without a join are done once their route type is set.
						if ((tR == null) || (tR.getJoin() == null))
							continue;
						Join join = tR.getJoin();
						int joinType = join.getType().getValue();
						//get the single flag of the activity
						boolean isSingleAvailableActIns = false;
						// An OR join counts as single-available only through its first outgoing
						// transition, as in the live diagram.
						if( joinType == JoinType.OR_TYPE )
						{
							List transitions = templateStore.getTransitionTmplByFrom( aTmpl.getPTID(), aTmpl.getId(), conn );
							Transition transition = null;
							if( transitions != null && transitions.size() > 0 )
							{
								transition = (Transition)transitions.get(0); 
							}
							if( transition!=null && transition.isGoBack() && transition.isOriginalPF())
							{
							    String toActTid = transition.getToTID();
							    Activity toActTmpl = templateStore.getActivityTempl(toActTid, conn);
							    isSingleAvailableActIns = toActTmpl.getSingleAvailableActInsFlag();
							}
						}

						
						// .......handle the join means the route type is and, or it is None
						// ......search the pre-activity instance which the route type is
						// implementation ,HAVE the
						// same AIID(index of ;)
						ActivityInstanceVO nextActIns = null;
						ActivityInstanceVO preNextActIns = null;
						if (isSingleAvailableActIns)
						{
							// The first instance in list order whose from id equals or begins with
							// this aiid.
							Iterator searchIter = actInsBasicInfos.iterator();
							while (searchIter.hasNext())
							{
								ActivityInstanceVO actInstance = (ActivityInstanceVO) searchIter.next();
								if( actIns.getAiid().equals(actInstance.getFromActInsId()) || ( actInstance.getFromActInsId() !=null && actInstance.getFromActInsId().startsWith(actIns.getAiid()) ))
								{
									nextActIns = actInstance;
									break;
								}
							}
							
							if( nextActIns != null && nextActIns!=null )
							{
							    //search backwards for the instance of the same activity started nearest before the next one
								Iterator searchIter1 = actInsBasicInfos.iterator();
								// The latest other instance of the same template started at or
								// before nextActIns, picked the same way as in the live diagram.
								while (searchIter1.hasNext())
								{
									ActivityInstanceVO actInstance = (ActivityInstanceVO) searchIter1.next();
									if( actInstance.getAtid().equals(nextActIns.getAtid()) && !actInstance.getAiid().equals(nextActIns.getAiid()) )
									{
										if( preNextActIns != null )
										{
											if( ( actInstance.getStartedDate().before(nextActIns.getStartedDate()) || actInstance.getStartedDate().equals(nextActIns.getStartedDate())) && ( preNextActIns.getStartedDate().before(actInstance.getStartedDate())||preNextActIns.getStartedDate().equals(actInstance.getStartedDate())))
											{
												preNextActIns = actInstance;
											}
										}
										else 
										{//get the nearest previous one
											if( actInstance.getStartedDate().before(nextActIns.getStartedDate()) || actInstance.getStartedDate().equals(nextActIns.getStartedDate()) )
											{
												preNextActIns = actInstance;
											}
										}
									}
								}
							}
						}

						// AND and XOR joins, and single-available OR joins, rewrite from ids.
						if( ( joinType == JoinType.AND_TYPE || joinType == JoinType.XOR_TYPE ) || isSingleAvailableActIns )
						{
							// The 15-character prefix of this instance's from id names its source,
							// whose parallel id identifies the branch.
							String fromActInsId = actIns.getFromActInsId();
							if( fromActInsId != null && fromActInsId.length() > 15 )
							{
								fromActInsId = fromActInsId.substring(0,15);
							}
							// addition add the process when the executor has
							// finished but the activity didn't operate,such as
							// join(AND) is finished,but the activity didn't
							// finish
							ActivityInstanceVO parentActIns = (ActivityInstanceVO) actInsById.get(fromActInsId);
							String parallelId = null;
							if( parentActIns != null && (fromActInsId.equals(parentActIns.getAiid()) || fromActInsId.startsWith(parentActIns.getAiid()) ) )
							{
								parallelId = parentActIns.getParallelID();
							}
							// other list for statistic the from

							List ids = new ArrayList();
							if( parallelId != null )
							{
							    // Same once-per-branch rule as the live diagram: keyed by parallel
							    // id, or by nextActIns when single-available.
							    if( (!isSingleAvailableActIns && !handledParallelIds.contains(parallelId)) || ( isSingleAvailableActIns && nextActIns != null && !handledParallelIds.contains(nextActIns.getAiid()) ))
							    {
							    	ids = procStore.getJoinedActInsIds(piid, parallelId, conn);
							    
							    	String fromIds = "";
							    	Iterator joinedIdIter = ids.iterator();
							    	while (joinedIdIter.hasNext())
							    	{
							    		String id = (String) joinedIdIter.next();
							    		ActivityInstanceVO joinedActIns = (ActivityInstanceVO) actInsById.get(id);
                                        
							    		// Only completed joined instances count. Sources created
							    		// with PUSH_ALL_SEQUENCE_TYPE count without the time
							    		// window.
							    		if( joinedActIns.getStatus().getValue() == ActivityInsStatus._COMPLETED )
							    		{
								    		String fromInsId = (String)fromInsMap.get(joinedActIns.getAiid());
								    		ActivityInstanceVO fromActIns = (ActivityInstanceVO)actInsMap.get(fromInsId);
								    		Activity fromAct = templateStore.getActivityTempl(fromActIns.getAtid(), conn);
								    		if( fromAct.getTaskCreationType() != null && fromAct.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE )
								    		{
								    	    	fromIds = fromIds + joinedActIns.getFromActInsId()+";";
								    	    	continue;
								    		}

							    	    	// The instance must have completed at or before
							    	    	// nextActIns started and at or after preNextActIns
							    	    	// completed, with absent bounds left open.
							    	    	if( (nextActIns == null || joinedActIns.getCompletedDate().before(nextActIns.getStartedDate()) || joinedActIns.getCompletedDate().equals(nextActIns.getStartedDate())) && (preNextActIns == null || joinedActIns.getCompletedDate().after(preNextActIns.getCompletedDate()) || joinedActIns.getCompletedDate().equals(preNextActIns.getCompletedDate())) )
							    	    	{
							    	    		fromIds = fromIds + joinedActIns.getFromActInsId()+";";
							    	    	}
							    	    }
							    	}
							    	Iterator updateIter = actInsBasicInfos.iterator();
							    	while ( updateIter.hasNext() )
							    	{
							    		ActivityInstanceVO updateActIns = (ActivityInstanceVO) updateIter.next();
							    		// Substring match against "X;Y;"-style fromIds, skipping
							    		// instances whose from id holds their own subflow id.
							    		if( updateActIns.getFromActInsId() != null && fromIds.indexOf(updateActIns.getFromActInsId()) >= 0 )
							    		{
							    			//external subflow didn't process
							    			if( updateActIns.getSubflowIID() == null || updateActIns.getFromActInsId().indexOf(updateActIns.getSubflowIID()) < 0 )
							    			{
							    		        updateActIns.setFromActInsId(fromIds);
							    			}
							    		}
							    	}
							    	if( isSingleAvailableActIns )
							    	{
							    		if( nextActIns != null )
							    		    handledParallelIds.add(nextActIns.getAiid());
							    	}
							    	else
							    	{
							    	    handledParallelIds.add(parallelId);
							    	}
							    }
							}
							
							// Runs only right after a branch was handled, since ids is empty
							// otherwise.
							if (ids.size() > 1)
							{
								String parallelIds = "";
								Iterator parallelIdIter = ids.iterator();
								while (parallelIdIter.hasNext())
								{
									String id = (String) parallelIdIter.next();
									parallelIds = parallelIds + id + ";";
								}
								// put all to this one
								Iterator candidateIter = actInsBasicInfos.iterator();
								while (candidateIter.hasNext())
								{
									ActivityInstanceVO updateActIns = (ActivityInstanceVO) candidateIter.next();
									if (updateActIns.getFromActInsId() != null
											&& parallelIds.indexOf(updateActIns.getFromActInsId()) >= 0)
									{
										updateActIns.setFromActInsId(parallelIds);
									}
								}
							}
							
						}

					}
				}
				// add the task obj
				TaskStore workItemStore = TaskDAO.getTaskStore();
				List userIdList = new ArrayList();
				List depIdList = new ArrayList();
				List roleIdList = new ArrayList();

				// get the procIID
				String topPiid = procIns.getTopPiid();
				if (topPiid == null || topPiid.trim().length() == 0)
					topPiid = piid;
				// History tasks of the top process, or of piid when it is the top.
				List taskInfos = workItemStore.getTaskHisInfosByProcIID(topPiid, conn);

				Iterator taskIter = taskInfos.iterator();
				while (taskIter.hasNext())
				{
					TaskViewVO task = (TaskViewVO) taskIter.next();
					actInsId = task.getActInsId();
					if (task.getOwnerId() != null && task.getOwnerId().trim().length() > 0)
					{
						userIdList.add(task.getOwnerId());
					}
					if (task.getUserId() != null && task.getUserId().trim().length() > 0)
					{
						userIdList.add(task.getUserId());
					}
					if (task.getDepId() != null && task.getDepId().trim().length() > 0)
					{
						depIdList.add(task.getDepId());
					}
					if (task.getRoleId() != null && task.getRoleId().trim().length() > 0)
					{
						roleIdList.add(task.getRoleId());
					}
					// Tasks whose instance is not in the diagram are skipped after their ids were
					// collected.
					actIns = processHisDiagram.getActInstanceById(actInsId);
					if (actIns == null)
						continue;
					// The template must exist for every instance that has tasks, since it is used
					// directly.
					Activity aTmpl = templateStore.getActivityTempl(actIns.getAtid(), conn);
					task.setTaskName(actIns.getActivityName());
					actIns.addTaskInfo(task);
					// Same flag rule as the live diagram: 1 for the push-to-all types, 0 with no
					// type, unchanged otherwise.
					TaskCreationType assignType = aTmpl.getTaskCreationType();

					if (assignType != null)
					{
						if (assignType.getValue() == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
								|| assignType.getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
						{// mark the activity instance as a parallel item
							actIns.setIsParallelItem(1);
						}
					}
					else
					{
						actIns.setIsParallelItem(0);
					}
					
				}

				IdentityStore orgStore = OrganizationDAO.getOrganizationStore();
				// Called even for an empty list; the department and role lookups are skipped when
				// their lists are empty.
				HashMap userIdNameMap = orgStore.getUserIdNameMapping(userIdList, orgConn);
				HashMap depIdNameMap = null;
				if (depIdList.size() > 0)
				{
					depIdNameMap = orgStore.getDepIdNameMapping(depIdList, orgConn);
				}
				else
				{
					depIdNameMap = new HashMap();
				}
				HashMap roleIdNameMap = null;
				if (roleIdList.size() > 0)
				{
					roleIdNameMap = orgStore.getRoleIdNameMapping(roleIdList, orgConn);
				}
				else
				{
					roleIdNameMap = new HashMap();
				}
				Iterator taskNameIter = taskInfos.iterator();
				while (taskNameIter.hasNext())
				{
					TaskViewVO task = (TaskViewVO) taskNameIter.next();
					if (task.getOwnerId() != null && userIdNameMap.get(task.getOwnerId()) != null)
					{
						task.setOwnerName((String) userIdNameMap.get(task.getOwnerId()));
					}
					if (task.getUserId() != null && userIdNameMap.get(task.getUserId()) != null)
					{
						task.setUserName((String) userIdNameMap.get(task.getUserId()));
					}
					if (task.getDepId() != null && depIdNameMap.get(task.getDepId()) != null)
					{
						task.setDepName((String) depIdNameMap.get(task.getDepId()));
					}
					if (task.getRoleId() != null && roleIdNameMap.get(task.getRoleId()) != null)
					{
						task.setRoleName((String) roleIdNameMap.get(task.getRoleId()));
					}
				
				}
				response.setReturnData("ProcessStepDiagram", processHisDiagram);
				// Returned from inside the try; the finally block still closes the connections.
				return response;
			}
			finally
			{
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null)
							conn.close();
						if (orgConn != null)
							orgConn.close();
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
			log.error("Unable to get Process Instance history diagram", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}




	/**
	 * get process instance obj <br/>
	 * response parameter name:'ProcessInstance' <br/>
	 * request parameter:'piid'
	 */
	private ServiceResponse getProcessInsById(ServiceRequest request)
	{
		if (log.isDebugEnabled())
			log.debug(" get process instance of current by ins id user has permission");
		try
		{
			request.getWFUser();
			request.getSessionId();
			// Only piid is used from the request.
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() == 0)
			{
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try
			{
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// Read through the query path; a missing instance gives 415.
				ProcessInstance processIns = processStore.getProcessInsByIdForQuery(piid, conn);
				response.setReturnData("ProcessInstance", processIns);
				return response;
			}
			catch (ProcessInsNotExist e)
			{
				log.fatal("Unable to get Process Instance by process instance id", e);
				return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), e);
			}
			finally
			{
				if (!EngineUtil.isGetConnByRequest())
				{
					try
					{
						if (conn != null)
							conn.close();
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
			log.error("get process instance history error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}



	/**
	 * 将老ProcessTmpl 下的ProcessIns，正在运行中的,Upgrade成新ProcessTmpl
	 */
	private ServiceResponse upgradeProcessTemplate(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" upgrade process instances of process template been called");
		}

		// Both template ids are required, and either missing one gets the same message key.
		String oldPtid = request.getInputParameterStr("oldPtid");
		String newPtid = request.getInputParameterStr("newPtid");

		// Optional map from old activity definition ids to new ones; when it is absent, the store
		// works the mapping out.
		Map adidMap = (Map) request.getInputParameterObj("adidMap");

		if (oldPtid == null || oldPtid.trim().length() == 0) {
			log.error(" missing or invalid old process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		if (newPtid == null || newPtid.trim().length() == 0) {
			log.error(" missing or invalid new process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();

			// Both templates are loaded only for their package ids. An unknown template fails here
			// and gives 412.
			WorkflowProcess oldProcess = templateStore.getProcessTempl(oldPtid, conn);
			WorkflowProcess newProcess = templateStore.getProcessTempl(newPtid, conn);

			String oldPkgTid = oldProcess.getPackageTID();
			String newPkgTid = newProcess.getPackageTID();

			List oldActs = templateStore.getActivityTmplsOfProcess(oldPtid, conn);
			List newActs = templateStore.getActivityTmplsOfProcess(newPtid, conn);

			// Each map goes from activity definition id (adid) to template id (atid) within one
			// template version; a repeated adid keeps the last atid.
			HashMap oldIdMap = new HashMap();
			HashMap newIdMap = new HashMap();

			ActivityTemplate actTmpl = null;
			for (Iterator iter = oldActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				oldIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			for (Iterator iter = newActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				newIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			// 设置acitivities mapping
			Map actIdsMapping = new HashMap();

			String oldAdid, newAdid;
			// Translates each adid pair into an atid pair and drops pairs that are unknown on
			// either side. Example: with adidMap {a1: a1}, old a1 mapping to T1 and new a1 mapping
			// to T9, the result is {T1: T9}.
			if (adidMap != null) {
				for (Iterator iter = adidMap.keySet().iterator(); iter.hasNext();) {
					oldAdid = (String) iter.next();
					newAdid = (String) adidMap.get(oldAdid);
					String oldAtid = null, newAtid = null;
					if (oldIdMap.get(oldAdid) != null) {
						oldAtid = (String) oldIdMap.get(oldAdid);
					}
					if (newIdMap.get(newAdid) != null) {
						newAtid = (String) newIdMap.get(newAdid);
					}
					if (oldAtid != null && newAtid != null) {
						actIdsMapping.put(oldAtid, newAtid);
					}
				}
			}
			// Only a null map triggers the automatic mapping; an empty map yields an empty
			// mapping. The upgrade then runs tasks, then activity instances, then process
			// instances, all on one connection, the reverse of upgradeProcessInstance.
			if (adidMap == null) {// 如果没有传入添加设置ac_id mapping，则自动设置 ac_id mapping
				actIdsMapping = processStore.getActIdMapping(oldPtid, newPtid, conn);
			}
			// 升级taskios
			processStore.upgradeTasksOfPT(oldPtid, newPtid, actIdsMapping, conn);

			// 升级ai
			processStore.upgradeActivityInstancesOfPT(oldPtid, newPtid, actIdsMapping, conn);
			// 升级pi
			processStore.upgradeProcessInstancesOfPT(oldPtid, newPtid, oldPkgTid, newPkgTid, conn);

		} catch (Exception ee) {

			// Any failure, including an unknown template, answers 412.
			log.error("upgrade process template error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			ee.printStackTrace();
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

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
		return response;
	}

	/**
	 * 将老Process form templ 下的ProcessIns，正在运行中的,Upgrade成新FormTmpl
	 */
	private ServiceResponse upgradeFormTemplate(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" upgrade form instances of process rele template been called");
		}

		// Both form template ids are required; failures reuse the process-template message key.
		String oldFtid = request.getInputParameterStr("oldFtid");
		String newFtid = request.getInputParameterStr("newFtid");

		if (oldFtid == null || oldFtid.trim().length() == 0) {
			log.error(" missing or invalid old form template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		if (newFtid == null || newFtid.trim().length() == 0) {
			log.error(" missing or invalid new form template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {

			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			// One store call moves instances from the old related form template id to the new one.
			processStore.updateReleFormTid(oldFtid, newFtid, conn);
		} catch (Exception ee) {

			log.error("upgrade process template error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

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
		return response;
	}

	/**
	 * 将一个ProcessIns，正在运行中,Upgrade成新ProcessTmpl
	 */
	private ServiceResponse upgradeProcessInstance(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" upgrade process instance been called");
		}

		// The old template is not passed in; it is the ptid stored on the instance.
		String piid = request.getInputParameterStr("piid");
		String newPtid = request.getInputParameterStr("newPtid");

		Map adidMap = (Map) request.getInputParameterObj("adidMap");

		if (piid == null || piid.trim().length() == 0) {
			log.error(" missing or invalid old process instance id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
		}

		if (newPtid == null || newPtid.trim().length() == 0) {
			log.error(" missing or invalid new process template id");
			return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidProcessTmplId"));
		}

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);

			// The old template id and old package id both come from the instance record, so only
			// the new template is loaded.
			String oldPtid = processIns.getPtid();
			WorkflowProcess newProcess = templateStore.getProcessTempl(newPtid, conn);

			String oldPkgTid = processIns.getPkgtid();
			String newPkgTid = newProcess.getPackageTID();

			List oldActs = templateStore.getActivityTmplsOfProcess(oldPtid, conn);
			List newActs = templateStore.getActivityTmplsOfProcess(newPtid, conn);

			HashMap oldIdMap = new HashMap();
			HashMap newIdMap = new HashMap();

			ActivityTemplate actTmpl = null;
			for (Iterator iter = oldActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				oldIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			for (Iterator iter = newActs.iterator(); iter.hasNext();) {
				actTmpl = (ActivityTemplate) iter.next();
				newIdMap.put(actTmpl.getAdid(), actTmpl.getAtid());
			}

			// 设置acitivities mapping
			Map actIdsMapping = new HashMap();

			String oldAdid, newAdid;
			// Same adid-to-atid translation as for a whole template: unknown pairs are dropped,
			// and only a null map triggers automatic mapping.
			if (adidMap != null) {
				for (Iterator iter = adidMap.keySet().iterator(); iter.hasNext();) {
					oldAdid = (String) iter.next();
					newAdid = (String) adidMap.get(oldAdid);
					String oldAtid = null, newAtid = null;
					if (oldIdMap.get(oldAdid) != null) {
						oldAtid = (String) oldIdMap.get(oldAdid);
					}
					if (newIdMap.get(newAdid) != null) {
						newAtid = (String) newIdMap.get(newAdid);
					}
					if (oldAtid != null && newAtid != null) {
						actIdsMapping.put(oldAtid, newAtid);
					}
				}
			}
			// After the mapping, the upgrade runs the process instance, then its activity
			// instances, then its tasks, each limited to piid.
			if (adidMap == null) {// 如果没有传入添加设置ac_id mapping，则自动设置 ac_id mapping
				actIdsMapping = processStore.getActIdMapping(oldPtid, newPtid, conn);
			}

			// 升级pi
			processStore.upgradeProcessInstancesOfPI(piid, oldPtid, newPtid, oldPkgTid, newPkgTid, conn);
			// 升级ai
			processStore.upgradeActivityInstancesOfPI(piid, newPtid, actIdsMapping, conn);
			// 升级taskios
			processStore.upgradeTasksOfPI(piid, newPtid, actIdsMapping, conn);

		} catch (Exception ee) {

			log.error("upgrade process instance error", ee);
			TraceHelper.logErrorWithStackTrace(log, ee);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), ee);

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
		return response;
	}

	private ServiceResponse getProcessInsHistoryById(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance history of current by ins id user has permission");
		}
		try {
			request.getWFUser();

			request.getSessionId();

			String piid = request.getInputParameterStr("piid");

			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// Read from history; a missing instance gives 415.
				ProcessInstanceVO processIns = (ProcessInstanceVO) processStore.getProcessInsHistoryById(piid, conn);
				response.setReturnData("ProcessInstance", processIns);
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get Process Instance by process instance id", wfe);
				return new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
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

			return response;
		} catch (Exception e) {

			log.error("get process instance history error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}

	private ServiceResponse getProcInsStatusNumStatistic(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance status statistic");
		}

		try {
			request.getWFUser();
			request.getSessionId();

			String processName = request.getInputParameterStr("processName");

			// All three inputs are required, and every missing one answers 404 with the same
			// message key.
			if (processName == null || processName.trim().length() == 0) {
				log.error(" missing or invalid process name");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}

			Timestamp startTime = null;
			Object startTimeObj = request.getInputParameterObj("startTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			// The time parameters must be Timestamp objects; any other type fails the cast and
			// answers 412.
			startTime = (Timestamp) startTimeObj;

			Timestamp endTime = null;
			Object endTimeObj = request.getInputParameterObj("endTime");
			if (endTimeObj == null) {
				log.error(" missing or invalid end time");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			endTime = (Timestamp) endTimeObj;

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				ISortStatisticStore sort_statistic_store = SortStatisticDAO.getSortStatisticStore();
				// The store result is cast to ArrayList, so it must be that class.
				List datalist = (ArrayList) sort_statistic_store.getStatusData(processName, startTime, endTime,
						conn);
				response.setReturnData("DataList", datalist);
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

			return response;
		} catch (Exception e) {
			// Failures answer 412 without being logged.
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}

	/**
	 * 取得某ProcessInstance的运行时数据
	 */
	private ServiceResponse getProcessInsData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance data by ins id of current user has permission");
		}
		try {
			request.getWFUser();

			String piid = request.getInputParameterStr("piid");

			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}

			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// The piid is written onto the returned data before it is sent, so the result
				// carries it.
				ProcessDataVO processInsData = processStore.getProcessInsData(piid, conn);
				processInsData.setPiid(piid);
				response.setReturnData("ProcessInsData", processInsData);
			} catch (ProcessInsNotExist wfe) {
				// A missing instance gives 415.
				log.fatal("Unable to get Process Instance by process instance id", wfe);
				return new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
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

			return response;
		} catch (Exception e) {

			log.error("get process instance data error", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}

	}




	/**
	 * get process instance variable value
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse getProcessInsVariable(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get a process instance variable by ins id and variable name ");
		}		
		try {
			request.getWFUser();
			String piid = request.getInputParameterStr("piid");
			// Both piid and variableName are required.
			String variableName = request.getInputParameterStr("variableName");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}
			if (variableName == null || variableName.trim().length() == 0) {
				log.error(" missing or invalid variable name");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				Object variableData = processStore.getProcessInsVariable(piid, variableName, conn);
				// A null value still answers 200, but with no VariableData entry, so callers must
				// treat its absence as null.
				if (variableData != null) {
					
					response.setReturnData("VariableData", variableData);
					
				}
			} catch (ProcessInsNotExist wfe) {
				log.fatal("Unable to get a process instance variable", wfe);
				ServiceResponse errorResponse = new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
				return errorResponse;
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("get process instance variable error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * update process instance data
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse updateProcessInsData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update process instance data by ins id of current user has permission");
		}
		
		try {
			request.getWFUser();

			// Must be a ProcessDataVO with a non-blank piid; another ProcessData class fails the
			// cast and answers 412.
			ProcessData processData = (ProcessData) request.getInputParameterObj("ProcessInsData");
			
			if (processData == null || processData.getPiid() == null || processData.getPiid().trim().length() == 0) {
				log.error(" missing process instance data or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				processStore.updateProcessInsData((ProcessDataVO) processData, conn);

			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("update process instance data error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * update process instance variable value
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse updateProcessInsVariable(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update process instance variable ");
		}
		Connection conn = null;
		try {
			request.getWFUser();

			// Opened before validation; the finally block closes it on the 404 returns too.
			conn = getConnection();
			String piid = request.getInputParameterStr("piid");
			String ptid = request.getInputParameterStr("ptid");
			String variableName = request.getInputParameterStr("variableName");
			Object variableValue = request.getInputParameterObj("variableValue");
			// Only ptid and variableName are checked; piid is passed on as received.
			if (ptid == null || ptid.trim().length() == 0 || variableName == null || variableName.trim().length() == 0) {
				log.error(" missing or invalid input data");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			// The variable's declared type comes from the process template, not from the stored
			// data.
			WorkflowProcess process = templateQueryStore.getProcessTempl(ptid, conn);
			new ProcessDataVO();

			List dataFields = process.getDataFields();
			DataField dataField = null;
			Iterator iter = dataFields.iterator();
			// the last field with a matching name wins
			while (iter.hasNext()) {
				DataField field = (DataField) iter.next();
				if (field.getName().equals(variableName)) {
					dataField = field;
				}
			}

			// An unknown name answers 404 after the template's field names are logged at debug
			// level.
			if (dataField == null) {
				log.error(new StringBuilder("the invalid variable name:").append(variableName).toString());
				iter = dataFields.iterator();
				while (iter.hasNext()) {
					DataField field = (DataField) iter.next();
					log.debug(new StringBuilder("the current variable name:").append(field.getName()).append("/")
							.toString());
				}
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			} else {
				DataType dataType = dataField.getDataType();
				// Only basic types are written, with the type's value passed to the store. Fields
				// of other types answer 200 with nothing written.
				if (dataType.getType() instanceof BasicType) {
					BasicType type = (BasicType) dataType.getType();
					ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
					processStore.updateProcessInsVariable(piid, variableName, type.getValue(), variableValue, conn);
				}
			}

			ServiceResponse response = new ServiceResponse(200);

			return response;

		} catch (Exception e) {
			log.error("update process insatnce variable error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException ex2) {
						log.fatal("unable to close connection", ex2);
					}
				}
			}
		}
	}

	/**
	 * get process instance history data
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse getProcessInsHistoryData(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" get process instance history data by ins id");
		}
		
		try {
			request.getWFUser();
			
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;

			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// Read from history. Unlike getProcessInsData, a missing instance is not mapped to
				// 415, and piid is not set on the result.
				ProcessData processInsData = processStore.getProcessInsHistoryData(piid, conn);
				
				response.setReturnData("ProcessInsData", processInsData);
				
			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("get process instance history data error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}

	/**
	 * execute a process instance timeout action
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse executeTimeoutAction(ServiceRequest request) {
		
		Connection conn = null;
		try {
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			// Both piid and actionId are required.
			String actionId = request.getInputParameterStr("actionId");
			
			if (actionId == null || actionId.trim().length() == 0) {
				log.error(" missing or invalid action id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			
			conn = getConnection();
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
			// The action is looked up by id in the instance's template and run alone, with no
			// activity instance and no user.
			EscalationAction action = process.getEscalationAction(actionId);
			List actions = new ArrayList();
			actions.add(action);
			
			ProcessDataVO processData = null;
			
			// The instance's stored data is passed to the action for variable values.
			processData = processStore.getProcessInsData(piid, conn);

			// Uses the session id stored by handleRequest rather than the request's own.
			EscalationActionHelper.executeActions(actions, processData, processIns, null, null, this.curSessionId, conn);

			ServiceResponse response = new ServiceResponse(200);
			return response;

		} catch (Exception e) {
			log.error("execute timeout action error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException ex2) {
						log.fatal("unable to close connection", ex2);
					}
				}
			}
		}
	}

	/**
	 * execute a process instance timeout notify
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse executeTimeoutNotify(ServiceRequest request) {
		Connection conn = null;
		Connection orgConn = null;
		
		try {
			// Both connections are opened before the input checks, and the finally block closes
			// them on the 404 returns too.
			conn = getConnection();
			orgConn = getOrgConnection();
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			String notifyId = request.getInputParameterStr("notifyId");
			
			if (notifyId == null || notifyId.trim().length() == 0) {
				log.error(" missing or invalid notify id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			
			ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
			
			TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
			// The notification is looked up by id in the instance's template and sent alone, with
			// no activity instance and no user.
			NotifyInfo notifyInfo = process.getNotifyInfo(notifyId);
			List notifys = new ArrayList();
			notifys.add(notifyInfo);
			ProcessDataVO processData = null;
			
			processData = processStore.getProcessInsData(piid, conn);
			
			NotifyHelper.executeNotifys(notifys, processIns, null, processData, null, conn, orgConn);

			ServiceResponse response = new ServiceResponse(200);
			return response;

		} catch (Exception e) {
			log.error("execute timeout notify error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		} finally {
			if (!EngineUtil.isGetConnByRequest()) {
				try {
					if (conn != null) {
						conn.close();
					}
					if (orgConn != null) {
						orgConn.close();
					}
				} catch (SQLException ex2) {
					log.fatal("unable to close connection", ex2);
				}
			}
		}
	}

	/**
	 * start a process instance
	 * @param request
	 * @return ServiceResponse
	 */
	private ServiceResponse startProcessIns(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" start process instance of current by ins id user has permission");
		}
		
		try {
			// The requesting user becomes the starter and executor of the initial activity
			// instance and the user of the queued request.
			MFUser exeUser = request.getWFUser();
			
			String piid = request.getInputParameterStr("piid");
			
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessTmpl.InvalidParentProcessInsId"));
			}
			
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// The instance, template and data are read before the instance is started; the
				// instance object is not reloaded afterwards.
				ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
				TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
				WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
				
				ProcessData processData = processStore.getProcessInsData(piid, conn);
				DeadLineInfo deadLineInfo = process.getDeadLineInfo();
				// Null when the template has no deadline; caculateExpectedTime holds the
				// arithmetic.
				Timestamp expectedTime = caculateExpectedTime(deadLineInfo, processData);
				// Records the start time, the starter and the deadline; the numeric argument is
				// passed as is.
				processStore.startProcessIns(piid, exeUser.getUserId(), curTime, expectedTime,
							2, conn);
				
				//create process time out,escalation,notify
				EscalationActionHelper.createProcessTimeOutTrigger(process, processIns, processIns.getExpiredDate());
				// Escalation actions and notifications are set up right after the timeout trigger,
				// before any activity instance exists.
				EscalationActionHelper.initProcessEscalationActions(process, processIns, (DataStruct)processData);
				NotifyHelper.initProcessNotifys(process, processIns, (DataStruct)processData);
				//create initial activity
				ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
				TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				// The initial activity is read from the database template store and recorded as a
				// route-type instance.
				Activity activity = templateStore.getActivityTempl(process.getInitialActivityTID(), conn);
				ActivityInstanceVO activityIns = new ActivityInstanceVO();
				activityIns.setActivityName(activity.getName());
				activityIns.setAtid(activity.getATID());
				activityIns.setAdid(activity.getId());
				activityIns.setInsideType(1);
				activityIns.setActivityType(ActivityInsType._ROUTE_TYPE);
				activityIns.setDesc(activity.getDescription());
				activityIns.setLastModifieddate(curTime);
				activityIns.setPiid(piid);
				activityIns.setPriority(activity.getPriority());
				activityIns.setProcessName(process.getName());
				activityIns.setPtid(process.getPTID());
				activityIns.setPdid(process.getId());
				activityIns.setStartedDate(curTime);
				activityIns.setStarterId(exeUser.getUserId());
				activityIns.setExecutorId(exeUser.getUserId());
				activityIns.setLastModifieddate(curTime);
				// With a start node, the initial instance is stored as completed and a second
				// instance is created for the start node. Without one, it is stored as ready and
				// executed directly.
				if(process.isIncludeStartNode()) {
					activityIns.setStatus(ActivityInsStatus._COMPLETED);
				} else {
					activityIns.setStatus(ActivityInsStatus._READY);
				}
				activityIns.setStartMode(AutomationMode._AUTOMATIC_TYPE);
				activityIns.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
				
				ActivityInstanceVO createdActivityIns = activityStore.createActivityIns(activityIns, conn);
				
				String newAiid = createdActivityIns.getAiid();
				if(process.isIncludeStartNode()) {
					
					// Re-reads the data only if the earlier read returned null.
					if (processData == null)
						processData = processStore.getProcessInsData(piid, conn);
					
					// The aiid sent on is the start node's, not the initial instance's.
					newAiid = createStartNode(process, processIns, (DataStruct) processData, 
											exeUser, activity, createdActivityIns, conn);
				} 
				// With a start node, the start node is transited on the transition queue;
				// otherwise the ready initial instance is executed on the route queue.
				AsyncServiceRequest newRequest = new AsyncServiceRequest();
				newRequest.setModule("ActivityIns");

				if(process.isIncludeStartNode()) {
					
					newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
					newRequest.setService("TransitActivityIns");
				}
				else {

					newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
					newRequest.setService("ExecuteServerActivity");
				}
				newRequest.setWFUser(exeUser);
				newRequest.setSessionId(this.curSessionId);
				newRequest.setInputParameter("aiid", newAiid);
				
				// Queued for asynchronous processing; a failure to send reaches the outer catch
				// and answers 412.
				MDBMessageSender.send(newRequest);

			} finally {
				if (!EngineUtil.isGetConnByRequest()) {
					if (conn != null) {
						try {
							conn.close();
						} catch (SQLException ex2) {
							log.fatal("unable to close connection", ex2);
						}
					}
				}
			}
			return response;

		} catch (Exception e) {
			log.error("start process instance error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			ServiceResponse errorResponse = new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
			return errorResponse;
		}
	}




	/**
	 * Returns null when there is no deadline or it is switched off; otherwise it returns the
	 * deadline counted from the current time.
	 */
	private Timestamp caculateExpectedTime(DeadLineInfo deadLineInfo,
			ProcessData processData) {
		Timestamp expectedTime = null;
		Timestamp curTime = new Timestamp(System.currentTimeMillis());

		if ((deadLineInfo != null) && (deadLineInfo.getIsSetDeadLine())) {
			// valueType chooses between a literal duration and one read from a process variable;
			// unitType chooses days, hours or plain minutes.
			int valueType = deadLineInfo.getValueType().getValue();
			int unitType = deadLineInfo.getUnitType().getValue();
			String durationValue = deadLineInfo.getDurationValue();
			// days counted against a calendar
			if ((unitType == DurationUnitType._DAY_TYPE)
					&& deadLineInfo.getIsSetCalendar()) {
				if (valueType == DurationValueType._DYNAMIC_TYPE)
					durationValue = EngineUtil.translateSingleVariable(
							durationValue, (DataStruct) processData);

				// Day counts against a calendar are parsed with new Integer and are not caught
				// here, so a non-numeric value reaches the caller's catch. Example: "3" passes 3
				// with the calendar id and the current time to getDayByCalendarAndLength.
				expectedTime = CalendarHelper.getDayByCalendarAndLength(
						deadLineInfo.getCalendarId(), curTime, new Integer(
								durationValue));

			} else {
				// convert the duration to minutes; with valueType 2 it is the value of the named
				// process variable, as in DeadLineHelper
				String time = (valueType == DurationValueType._DYNAMIC_TYPE) ? EngineUtil.translateSingleVariable(
						durationValue, (DataStruct) processData) : durationValue;
				// A value that still will not parse as a long (or an unset variable) is swallowed
				// here and leaves minutes at 0, and the calendar helpers answer no deadline for it.
				long minutes = 0;
				try {
					// Examples: "2" with the day unit gives 2 × 1440 = 2880 minutes, and "3" with
					// the hour unit gives 180. Any other unit keeps the number as minutes.
					minutes = new Long(time).longValue();
					if (unitType == DurationUnitType._DAY_TYPE)
						minutes = minutes * 1440L;
					else if (unitType == DurationUnitType._HOUR_TYPE)
						minutes = minutes * 60L;
				} catch (Exception ee) {
					if (log.isDebugEnabled())
						ee.printStackTrace();
				}
				// With a calendar, the minutes are counted on that calendar; without one, they are
				// added to the system time.
				if (deadLineInfo.getIsSetCalendar()) {
					expectedTime = CalendarHelper.getTimeByCalendarAndLength(
							deadLineInfo.getCalendarId(), curTime, minutes);
				} else {
					expectedTime = CalendarHelper.getSystemTimeByLength(
							curTime, minutes);
				}
			}
		}
		return expectedTime;
	}

	/**
	 * Creates the ready start-node instance that follows the completed initial instance, gives it
	 * one task for the starting user, and returns its aiid.
	 */
	private String createStartNode(WorkflowProcess process,
			ProcessInstanceVO createdProcess, DataStruct newProcessData,
			MFUser user, Activity activity, ActivityInstanceVO preActivityIns,
			Connection conn) throws Exception {
		TemplateMemoryStore templateQueryStore = TemplateDAO
				.getTemplateQueryStore();
		ActivityInstanceStore activityStore = ActivityInstanceDAO
				.getActivityInstanceStore();

		try {
			// Needs at least one outgoing transition from the initial activity; only the first one
			// is looked at.
			List transitions = templateQueryStore.getTransitionTmplByFrom(
					activity.getPTID(), activity.getId(), conn);

			if ((transitions == null) || (transitions.size() == 0)) {
				throw new Exception(
						"Invalid Type, the first node must be link to the start node directly");
			} else {
				Transition transition = (Transition) transitions.get(0);
				if (transition == null) {
					throw new Exception(
							"Invalid Type, the first node must be link to the start node directly");
				} else {
					String toTID = transition.getToTID();
					templateQueryStore.getActivityTempl(toTID, conn);

					Timestamp curTime = new Timestamp(System
							.currentTimeMillis());
					// The new instance reuses the initial activity's template, name and priority.
					// The transition's target template is only loaded, not stored.
					ActivityInstanceVO activityIns = new ActivityInstanceVO();
					activityIns.setActivityName(activity.getName());
					activityIns.setActivityType(activity.getActivityType()
							.getValue());
					activityIns.setAtid(activity.getATID());

					activityIns
							.setInsideType(1);

					activityIns
							.setActivityType(ActivityInsType._ROUTE_TYPE);
					// The description has process variables filled in, unlike the initial
					// instance, which stores it raw.
					String desc = EngineUtil.translateVariables(activity
							.getDescription(), newProcessData);
					activityIns.setDesc(desc);
					activityIns.setLastModifieddate(curTime);
					activityIns.setPiid(createdProcess.getPiid());
					activityIns.setPriority(activity.getPriority());
					activityIns.setProcessName(process.getName());
					activityIns.setPtid(process.getPTID());
					activityIns.setStartedDate(curTime);
					activityIns.setStarterId(user.getUserId());
					activityIns.setLastModifieddate(curTime);
					activityIns
							.setStatus(ActivityInsStatus._READY);
					activityIns
							.setStartMode(AutomationMode._AUTOMATIC_TYPE);
					activityIns
							.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
					activityIns.setExecutorId(user.getUserId());
					// Extended attributes come from the template's defaults or mapped variables.
					// getActInsExs writes them into the initial instance's attribute object and
					// returns that same object.
					ExAttributes actExAttributes = this.getActInsExs(
							preActivityIns, activity, newProcessData);
					activityIns.setExAttributes(actExAttributes);
					ActivityInstanceVO createdActivityIns = activityStore
							.createActivityIns(activityIns, conn);

					// create candidate tasks for performer(user)
					Set availableUsers = new HashSet();
					// One candidate task for the starting user, assigned directly; the numeric
					// argument is passed as is.
					availableUsers.add(user.getUserId());
					TaskStore workItemStore = TaskDAO.getTaskStore();
					workItemStore.createTasksOfActivity(createdActivityIns,
							curTime, null, null, AssignType.ASSIGNED,
							3, availableUsers,
							conn);

					return createdActivityIns.getAiid();
				}
			}
		} catch (Exception ee) {
			// Every failure inside, including storage errors, is rethrown with this same message
			// and without the original exception.
			throw new Exception(
					"Invalid Type, the first node must be link to the start node directly");
		}
	}

	/**
	 * Fills attributes A to H, each from its template default when that is non-blank, otherwise
	 * from the mapped process variable.
	 */
	private ExAttributes getActInsExs(ActivityInstanceVO actIns,
			Activity activity, DataStruct processData) throws MFException {

		ExAttributesEle attrEle = activity.getExAttributesEle();
		String exAValue = getExValue(attrEle.getExAttrADefaultValue(), attrEle
				.getExAttrAMapping(), processData);
		String exBValue = getExValue(attrEle.getExAttrBDefaultValue(), attrEle
				.getExAttrBMapping(), processData);
		String exCValue = getExValue(attrEle.getExAttrCDefaultValue(), attrEle
				.getExAttrCMapping(), processData);
		String exDValue = getExValue(attrEle.getExAttrDDefaultValue(), attrEle
				.getExAttrDMapping(), processData);
		String exEValue = getExValue(attrEle.getExAttrEDefaultValue(), attrEle
				.getExAttrEMapping(), processData);
		String exFValue = getExValue(attrEle.getExAttrFDefaultValue(), attrEle
				.getExAttrFMapping(), processData);
		String exGValue = getExValue(attrEle.getExAttrGDefaultValue(), attrEle
				.getExAttrGMapping(), processData);
		String exHValue = getExValue(attrEle.getExAttrHDefaultValue(), attrEle
				.getExAttrHMapping(), processData);

		// actIns must carry an ExAttributesVO; it is changed in place and returned, so caller and
		// result share one object.
		ExAttributesVO exAttrs = (ExAttributesVO) actIns.getExAttributes();
		exAttrs.setExAttributeA(exAValue);
		exAttrs.setExAttributeB(exBValue);
		exAttrs.setExAttributeC(exCValue);
		exAttrs.setExAttributeD(exDValue);
		exAttrs.setExAttributeE(exEValue);
		exAttrs.setExAttributeF(exFValue);
		exAttrs.setExAttributeG(exGValue);
		exAttrs.setExAttributeH(exHValue);

		return exAttrs;
	}

	/**
	 * Returns exValue unchanged when it is non-blank. Otherwise it reads mappingName from the
	 * process data and converts it to text, or returns "" when there is no mapping or no such
	 * member.
	 */
	private String getExValue(String exValue, String mappingName,
			DataStruct processData) throws MFException {
		if ((exValue == null) || (exValue.trim().length() == 0)) {
			String key = mappingName;
			if (mappingName != null
					&& processData.getMemberNames().contains(key)) {

				int curType = processData.getType(key);
				// Example: a double 12.5 gives "12.5", an int 7 gives "7", and a date gives its
				// toString text.
				switch (curType) {
				case 1: // string
					exValue = processData.getString(key);
					break;
				case 2: // double
					exValue = new StringBuilder().append(
							processData.getDouble(key)).toString();
					break;
				case 3: // int

					exValue = new StringBuilder().append(
							processData.getInt(key)).toString();
					break;
				case 4: // long
					exValue = new StringBuilder().append(
							processData.getLong(key)).toString();
					break;
				case 5: // date
					exValue = new StringBuilder().append(
							processData.getDate(key)).toString();
					break;
				case 6: // flag stored as int
					// Type 6 turns 1 into "TRUE" and any other number into "FALSE".
					int flagValue = processData.getInt(key);
					exValue = flagValue == 1 ? "TRUE" : "FALSE";
					break;
				default:
					// Any other type code raises MFFoundationException.
					throw new MFFoundationException(
							"This type isn't supported!");
				}
			} else {
				exValue = "";
			}
		}
		return exValue;
	}

	/**
	 * Writes each default string into the container member of the same name, converted to that
	 * member's type. Parse failures propagate as NumberFormatException or
	 * IllegalArgumentException.
	 */
	public void setDefaultValues(DataStruct inputContainer, HashMap inDefaultValues)
			throws NumberFormatException, MFException {
		Iterator iter1 = (inDefaultValues).keySet().iterator();
		while (iter1.hasNext()) {
			String inputkey = (String) iter1.next();
			String value = (String) inDefaultValues.get(inputkey);
			// Each member must exist with a known type. An unknown type code raises
			// MFFoundationException after earlier keys were already written.
			switch (inputContainer.getType(inputkey)) {
			case 1:
				inputContainer.setString(inputkey, value);
				break;
			case 2:
				inputContainer.setDouble(inputkey, Double.parseDouble(value));
				break;
			case 3:
				inputContainer.setInt(inputkey, Integer.parseInt(value));
				break;
			case 4:
				inputContainer.setLong(inputkey, Long.parseLong(value));
				break;
			case 5:
				// Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws
				// IllegalArgumentException otherwise.
				inputContainer.setDate(inputkey, Timestamp.valueOf(value));
				break;
			case 6:
				// "TRUE" in any case gives 1; every other string, including null, gives 0.
				inputContainer.setInt(inputkey, "TRUE".equalsIgnoreCase(value) ? 1
						: 0);
				break;
			default:
				throw new MFFoundationException("This type isn't supported!");
			}
		}

	}

	// execute timeout policy of process instance
	private ServiceResponse exeTimeOutPolicy(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" execute process instance timeout policy");
		}

		// Only piid is read; the policy comes from the instance's template.
		String piid = request.getInputParameterStr("piid");

		if (piid == null || piid.trim().length() == 0) {
			log.error(" missing or invalid process instance id");
			return new ServiceResponse(
					404,
					MFMessage.getInstance().get(
							"ProcessIns.InvalidProcessInsId"));
		} else {
			// Starts as 200 and is replaced by 412 in the inner catch; both reach the single
			// return after the finally block.
			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			try {
				try {
					conn = this.getConnection();

					ProcessInstanceStore processStore = ProcessInstanceDAO
							.getProcessInstanceStore();
					ProcessInstanceVO processInstance = processStore
							.getProcessInsByIdForQuery(piid, conn);

					// A fresh user, with no fields set here, acts as the user of the terminate
					// request.
					MFUser user = new BasicMFUser();

					TemplateMemoryStore templateQueryStore = TemplateDAO
							.getTemplateQueryStore();
					WorkflowProcess process = templateQueryStore
							.getProcessTempl(processInstance.getPtid(), conn);

					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					// No deadline, no policy, or a policy value not listed below leaves the
					// instance unchanged and still answers 200.
					if (deadLineInfo != null) {

						TimeOutPolicy timeOutPolicy = deadLineInfo
								.getTimeoutPolicy();
						if (timeOutPolicy != null) {

							int value = timeOutPolicy.getValue();
							if (value == TimeOutPolicy._TERMINATE_TYPE) {
								// terminate
								ServiceRequest context = new ServiceRequest();
								// Termination goes through a new ServiceRequest sent to the
								// ProcessIns module's TerminateProcessIns service, carrying the
								// original session id.
								context.setSessionId(request.getSessionId());
								context.setModule("ProcessIns");
								context.setService("TerminateProcessIns");
								context.setInputParameter("piid", piid);
								context.setWFUser(user);
								context.send();
							}

							else if (value == TimeOutPolicy._COMPLETE_TYPE) {
								// complete
								Timestamp curTime = new Timestamp(System
										.currentTimeMillis());
								// Completes the instance at the current time, then deletes its
								// tasks that are not completed; the numeric arguments are passed
								// as given.
								processStore.completeProcessIns(piid, curTime,
										3, 0.0,
										true, conn);

								TaskStore taskStore = TaskDAO.getTaskStore();
								taskStore.deleteUnCompletedTasksOfProcIns(piid,
										conn);

							}

							else if (value == TimeOutPolicy._UPGRADEPRIORITY_TYPE) {
								// upgrade priority, priority = priority + 1
								Timestamp curTime = new Timestamp(System
										.currentTimeMillis());
								// Raises the priority by one from the value loaded above, with no
								// user recorded. Example: priority 2 becomes 3.
								int newPriority = processInstance.getPriority() + 1;
								processStore.updatePriority(piid, null, curTime,
										newPriority, conn);
							}
						}
					}

				} catch (Exception e) {
					log.error("start process instance with potential owners error", e);
					TraceHelper.logErrorWithStackTrace(log, e);
					response = new ServiceResponse(
							412, MFMessage
									.getInstance().get(
											"Common.InternalError"), e);

				}
			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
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
		}
	}

	// start process instance by ins id user has permission with performers
	private ServiceResponse startProcessInsWithPerformers(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" start process instance of current by ins id user has permission with performers");
		}
		try {
			MFUser user = request.getWFUser();
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() == 0) {
				log.error(" missing or invalid process instance id");
				return new ServiceResponse(
						404,
						MFMessage
								.getInstance()
								.get(
										"ProcessTmpl.InvalidParentProcessInsId"));
			}

			// Optional. When present it must be PotentialOwners, since it is cast before being
			// queued; a wrong type answers 412.
			Object membersObj = request.getInputParameterObj("ActivityACEMembers");

			ServiceResponse response = new ServiceResponse(
					200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();

				ProcessInstanceStore processStore = ProcessInstanceDAO
						.getProcessInstanceStore();
				ProcessInstanceVO processInstance = processStore
						.getProcessInsByIdForQuery(piid, conn);

				TemplateMemoryStore templateQueryStore = TemplateDAO
						.getTemplateQueryStore();
				WorkflowProcess process = templateQueryStore
						.getProcessTempl(processInstance.getPtid(), conn);

				Timestamp expectedTime = null;
				Timestamp curTime = new Timestamp(System.currentTimeMillis());

				// initialize all process and activity data of process instance
				ProcessData processInsData = processStore
						.getProcessInsData(piid, conn);

				// start process instance: update process instance status,
				// started_date, deadline and start user
				DeadLineInfo deadLineInfo = process.getDeadLineInfo();
				// The deadline is computed by DeadLineHelper, not by this class's
				// caculateExpectedTime, and only when the template switches it on.
				if (deadLineInfo != null
						&& deadLineInfo.getIsSetDeadLine() == true) { // need to set deadline

					expectedTime = DeadLineHelper.caculateExpectedTime(
							deadLineInfo, (DataStruct) processInsData);
				}

				// After the start update, escalation actions and notifications are set up before
				// the timeout trigger; startProcessIns creates the trigger first.
				processStore.startProcessIns(piid, user.getUserId(), curTime,
						expectedTime,
						2, conn);

				// initialize escalation actions of process instance
				EscalationActionHelper.initProcessEscalationActions(process,
						processInstance, (DataStruct) processInsData);

				// initialize notifications of process instance
				NotifyHelper.initProcessNotifys(process, processInstance,
						(DataStruct) processInsData);

				// create escalation action for process timeout if it's required
				EscalationActionHelper.createProcessTimeOutTrigger(process,
						processInstance, processInstance.getExpiredDate());

				// create start activity instance
				ActivityInstanceStore activityStore = ActivityInstanceDAO
						.getActivityInstanceStore();

				TemplateDBStore templateStore = TemplateDAO
						.getTemplateStore();
				Activity activity = templateStore.getActivityTempl(
						process.getInitialActivityTID(), conn);
				// Built like the initial instance in startProcessIns, except that no executor id
				// is set.
				ActivityInstanceVO activityIns = new ActivityInstanceVO();
				activityIns.setActivityName(activity.getName());
				activityIns.setAtid(activity.getATID());
				activityIns.setAdid(activity.getId());
				activityIns.setPdid(process.getId());

				activityIns
						.setInsideType(1);

				activityIns
						.setActivityType(ActivityInsType._ROUTE_TYPE);
				activityIns.setDesc(activity.getDescription());
				activityIns.setLastModifieddate(curTime);
				activityIns.setPiid(piid);
				activityIns.setPriority(activity.getPriority());
				activityIns.setProcessName(process.getName());
				activityIns.setPtid(process.getPTID());
				activityIns.setStartedDate(curTime);
				activityIns.setStarterId(user.getUserId());
				activityIns.setLastModifieddate(curTime);
				if (process.isIncludeStartNode()) {
					activityIns
							.setStatus(ActivityInsStatus._COMPLETED);
				} else {
					activityIns
							.setStatus(ActivityInsStatus._READY);
				}
				activityIns
						.setStartMode(AutomationMode._AUTOMATIC_TYPE);
				activityIns
						.setFinishMode(AutomationMode._AUTOMATIC_TYPE);
				ActivityInstanceVO createdActivityIns = activityStore
						.createActivityIns(activityIns, conn);

				String newAiid = createdActivityIns.getAiid();
				// As in startProcessIns, a start node gets its own instance, and that instance's
				// aiid is the one queued.
				if (process.isIncludeStartNode()) {
					if (processInsData == null) {
						processInsData = processStore
								.getProcessInsData(piid, conn);
					}
					newAiid = this.createStartNode(process, processInstance,
							(DataStruct) processInsData, user, activity,
							createdActivityIns, conn);
				}
				AsyncServiceRequest newRequest = new AsyncServiceRequest();
				newRequest.setModule("ActivityIns");
				if (process.isIncludeStartNode()) {
					newRequest
							.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
					newRequest.setService("TransitActivityIns");
				} else {
					newRequest
							.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
					newRequest.setService("ExecuteServerActivity");
				}
				newRequest.setWFUser(user);
				newRequest.setSessionId(this.curSessionId);
				newRequest.setInputParameter("aiid", newAiid);
				// Performers travel with the queued request under "performers"; without them, the
				// request matches what startProcessIns sends.
				PotentialOwners performers = null;
				if (membersObj != null) {
					performers = (PotentialOwners) membersObj;
					newRequest.setInputParameter("performers", performers);
				}
				MDBMessageSender.send(newRequest);
			} finally {
				if (EngineUtil.isGetConnByRequest() == false) {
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
			log.error("start process instance with potential owners error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(
					412, MFMessage
							.getInstance().get("Common.InternalError"), e);
		}
	}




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

                // Read first, so a missing root instance answers 415 before anything is deleted.
                ProcessInstanceVO processIns = processStore
                        .getProcessInsByIdForQuery(piid, conn);
                // The store's list is changed in place, so it must be modifiable; the root is
                // appended last when it is missing.
                final List piids = processStore.getSubProcesses(piid, conn);
                if (!piids.contains(piid)) {
                    piids.add(piid);
                }
                final SchedulerFactory schedFact = new StdSchedulerFactory();
                for (final Iterator iter = piids.iterator(); iter.hasNext();) {
                    final String piid2 = (String) iter.next();

                    ProcessInstance processIns2 = null;
                    // The root is reused from the read above. Each other instance is read before
                    // deletion, so its template id is known for the job name.
                    if (piid.equals(piid2))
                        processIns2 = processIns;
                    else
                        processIns2 = processStore.getProcessInsByIdForQuery(piid2,
                                conn);
                    // delete the process instance.
                    processStore.deleteProcessInsByPiid(piid2, conn);

                    // When events are enabled, jobs named "<ptid>-<piid>-%" in group "%" are
                    // deleted for each instance. Example: ptid P1 and piid X give "P1-X-%".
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
                    // One audit record for the root, with no extra info.
                    AuditTrailHelper.createProcessAudit(piid,
                            processIns.getProcessName(), user
                                    .getUserId(), user.getUserName(), request.getService(), null);
                }
            } catch (final ProcessInsNotExist wfe) {
                // If reading a sub-process raises ProcessInsNotExist, the answer is also 415, and
                // instances earlier in the list stay deleted.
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
            // Required. It is parsed with new Integer, so a non-numeric value answers 412 rather
            // than 404.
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
                // The new priority is written first; the instance is read afterwards for the
                // urgency events.
                processStore.updatePriority(piid, user, curTime, newPriority,
                        conn);

                final TemplateMemoryStore templateQueryStore =
                        TemplateDAO.getTemplateQueryStore();
                final ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
                WorkflowProcess process = null;
                process = templateQueryStore.getProcessTempl(processIns
                                .getPtid(), conn);

                ProcessData processData = null;
                // Urgency-event notifications and actions from the template; the data is read only
                // when at least one of them exists.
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

            // Required. Only the exact text "true" means deep; any other non-blank text means not
            // deep.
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

                // Sub-processes plus the root, which is appended when missing.
                final List piids = processStore.getSubProcesses(piid, conn);
                if (!piids.contains(piid)) piids.add(piid);

                final ProcessInstanceVO processIns =
                        processStore.getProcessInsByIdForQuery(piid, conn);
                final WorkflowProcess process = templateQueryStore
                        .getProcessTempl(processIns.getPtid(), conn);

                // Only a running root can be suspended; otherwise the answer is 406 before any
                // change.
                if (processIns.getStatus().getValue() != ProcessInsStatus._RUNNING) {
                    ProcessInsMgrBean.log
                            .fatal("Unable to suspend Process Instance, invalid status");
                    return new ServiceResponse(406, MFMessage.getInstance()
                            .get("Common.InvalidInstanceStatus"));
                }

                final Timestamp curTime = new Timestamp(System
                        .currentTimeMillis());
                // Three caches shared by the loops below, seeded with the root: instance by piid,
                // data by piid, and template by ptid.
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
                    // Sub-processes that are not running are left out of the map and so are not
                    // suspended.
                    if (processIns2 == null) {
                        processIns2 = processStore.getProcessInsByIdForQuery(piid2, conn);
                        if (processIns2.getStatus().getValue() != ProcessInsStatus._RUNNING) {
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
                // Iterates the map, not the piid list, so only running instances are suspended.
                // Their active activity instances are read before suspension.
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
                    // Process-level suspended actions and notifications run once per suspended
                    // instance, with that instance's data.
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
                // Activity-level events run after all instances are suspended, using the cached
                // data and instance of each activity's process. Activities without a template are
                // skipped.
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
                    // Audit record for the root only, with isDeep as received.
                    final String processName =
                            processStore.getProcessName(piid, conn);
                    final DataStruct info = new DataStruct();
                    info.setInitialString("isDeep", isDeepStr);
                    AuditTrailHelper.createProcessAudit(piid, processName,
                            user.getUserId(), user.getUserName(), request.getService(), info);
                }
            } catch (final ProcessInsNotExist note) {
                ProcessInsMgrBean.log.fatal("Unable to suspend Process Instance", note);
                // A missing instance anywhere in the tree answers 542.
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

            // Built after the finally block, so every success path returns a fresh 200.
            response = new ServiceResponse(200);
            return response;
        } catch (final Exception e) {
            ProcessInsMgrBean.log.error("suspend process instance error", e);
            TraceHelper.logErrorWithStackTrace(ProcessInsMgrBean.log, e);
            return new ServiceResponse(412, MFMessage.getInstance()
                    .get("Common.InternalError"), e);
        }
    }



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
            
            // Only the exact text "true" means deep.
            boolean isDeep = "true".equals(isDeepStr) ? true : false;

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

                ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid, conn);
                // The root's last-modified time is the reference passed to every working-time
                // calculation below, for sub-processes and activities alike.
                Timestamp lastModifiedDate = processIns.getLastModifiedDate();
                
                // Only a suspended root can be resumed; otherwise the answer is 406 before any
                // change.
                if (processIns.getStatus().getValue() != ProcessInsStatus._SUSPENDED) 
                {
                    //Instance is not suspended, you can not resume
                    return new ServiceResponse(406, MFMessage.getInstance().
                                               get("Common.InvalidInstanceStatus"));                    
                }

                String ptid = processIns.getPtid();
                // expectedTime starts as the root's expired date and is one variable for the whole
                // method. Each process update writes whatever value it holds at that moment.
                Timestamp expectedTime = processIns.getExpiredDate();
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

                // Every sub-process is read and cached whatever its status; data and templates are
                // loaded only for the suspended ones.
                for (Iterator iter = piids.iterator(); iter.hasNext(); ) 
                {
                    String piid2 = (String) iter.next();
                    ProcessInstance processIns2 = (ProcessInstance) processInsMap.get(piid2);

                    if (processIns2 == null) {
                        processIns2 = processStore.getProcessInsByIdForQuery(piid2, conn);
                        processInsMap.put(piid2, processIns2);
                    }

                    if (processIns2.getStatus().getValue() == ProcessInsStatus._SUSPENDED) 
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
                double processWorkingTime = 0;
                int unitType = 0;
                DeadLineInfo deadLineInfo = null;

                for (Iterator iter = processInsMap.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    // Only suspended instances had their data and template loaded above.
                    if (((ProcessInstance) processInsMap.get(key)).getStatus().getValue() != ProcessInsStatus._SUSPENDED) {
                        continue;
                    }
                    List actInses = actInsStore.getSuspendedActInsKeyInfosByProcInsId(key, false, conn);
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
                        // Working time comes from DeadLineHelper and is clamped at 0.
                        processWorkingTime = DeadLineHelper.caculateWorkingTime(
                                           deadLineInfo, 
                                           processData2, 
                                           lastModifiedDate);
                        
                        if (processWorkingTime < 0) {
                            processWorkingTime = 0;
                        }
                    }

                    if (process2.getDeadLineInfo() != null) 
                    {
                        // Only a positive working time with a deadline switched on moves the date,
                        // counted from this instance's old expired date. It moves by calendar days
                        // when a calendar is set and unitType is 1, and otherwise by calendar
                        // length or system time.
                        if (processWorkingTime > 0) 
                        {
                            deadLineInfo = process2.getDeadLineInfo();
                            unitType = deadLineInfo.getUnitType().getValue();
                            String durationValue = deadLineInfo.getDurationValue();
                            int valueType = deadLineInfo.getValueType().getValue();

                            if (valueType == DurationValueType._DYNAMIC_TYPE) {
                                durationValue = EngineUtil.translateSingleVariable(durationValue, 
                                                                                   processData2);
                            }

                            // Fractional working time is truncated by longValue.
                            long workingTime = new Double(processWorkingTime).longValue();
                            Timestamp startTime = processIns2.getExpiredDate();

                            if (deadLineInfo.getIsSetDeadLine()) {
                                if (deadLineInfo.getIsSetCalendar() && (unitType == 1)) {
                                    if (processWorkingTime > 0 && startTime != null)
                                        expectedTime = CalendarHelper.getDayByCalendarAndLength(deadLineInfo.getCalendarId(), 
                                                                                                startTime, 
                                                                                                new Long(
                                                                                                        workingTime).intValue());
                                } else {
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

                    // Resumed actions and notifications run before the new expected date is
                    // written.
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
                    // Each suspended activity starts from its own expired date, and its process
                    // data is re-read for every activity.
                    ActivityInstance actIns = (ActivityInstance) iter2.next();

                    String aiid = actIns.getAiid();
                    String atid = actIns.getAtid();

                    expectedTime = actIns.getExpiredDate();

                    Timestamp startTime = expectedTime;

                    Activity activity = templateQueryStore.getActivityTempl(atid, 
                                                                            conn);

                    processData = processStore.getProcessInsData(actIns.getPiid(), conn);

                    double workingTime = 0;
                    DeadLineInfo deadLine = activity.getDeadLineInfo();
                    
                    if (deadLine != null && deadLine.getIsSetDeadLine()) 
                    {
                        // Activity working time also uses the root's last-modified time and is
                        // clamped at 0.
                        workingTime = DeadLineHelper.caculateWorkingTime(deadLine,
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

                        if (actUnitType == DurationUnitType._DAY_TYPE && deadLine.getIsSetCalendar()) {
                            if (workingTime < 0) {
                                workingTime = 0;
                            }
                            
                            // Day units with a calendar move by calendar days; other units move by
                            // calendar or system length. Only a positive working time and a known
                            // start move the date.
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
                    
                    // Written even when unchanged, in which case the activity keeps its old
                    // expired date.
                    actInsStore.updateActivityInsExpectedTime(aiid, expectedTime,
                            conn);
                }

                // Only the root is resumed here, with isDeep. Sub-processes are not resumed one by
                // one, whereas suspendProcessIns suspends each.
                processStore.resumeProcessIns(piid, user, isDeep, curTime, conn);

                // execute the resumed event on all suspended activities
                for (Iterator iter3 = suspendedActInses.iterator(); iter3.hasNext(); ) {
                    // Activity-level resumed events run after the resume; data is read for
                    // processes not yet cached.
                    ActivityInstance activityIns = (ActivityInstance) iter3.next();
                    ProcessDataVO processInsData = (ProcessDataVO) processDataMap.get(activityIns.getPiid());

                    if (processInsData == null) {
                        processInsData = processStore.getProcessInsData(activityIns.getPiid(), 
                                                                        conn);
                        processDataMap.put(activityIns.getPiid(), processInsData);
                    }

                    Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), 
                                                                            conn);

                    List actions = activity.getActionsByEventType(EventType._RESUMED);

                    ProcessInstance actProcessIns = (ProcessInstance) processInsMap.get(activityIns.getPiid());
                    EscalationActionHelper.executeActions(actions, processInsData, 
                                                          actProcessIns, activityIns, 
                                                          user, curSessionId, conn);

                    List notifys = activity.getNotifysByEventType(EventType._RESUMED);

                    NotifyHelper.executeNotifys(notifys, actProcessIns, activityIns, 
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

                // 200 is returned from inside the try; the finally block still closes the
                // connections.
                return new ServiceResponse(200);

            }
            catch (ProcessInsNotExist note) 
            {
                log.fatal("Unable to resume Process Instance", note);
                // A missing instance answers 542.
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

                // Sub-processes plus the root, which is appended when missing.
                List piids = processStore.getSubProcesses(piid, conn);

                if (!piids.contains(piid)) {
                    piids.add(piid);
                }

                ActivityInstanceStore actInsStore = ActivityInstanceDAO.getActivityInstanceStore();
                SchedulerFactory schedFact = new StdSchedulerFactory();

                for (Iterator iter = piids.iterator(); iter.hasNext(); ) 
                {
                    String piid2 = (String) iter.next();
                    ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(piid2, conn);

                    // Running and suspended instances are terminated, and others are skipped; the
                    // exception is an inactive root, which answers 406.
                    if ((processIns.getStatus().getValue() == ProcessInsStatus._RUNNING) 
                                || (processIns.getStatus().getValue() == ProcessInsStatus._SUSPENDED)) 
                    {
                        // Active activity instances are read before termination so their own
                        // terminated events can run after it.
                        List actInses = actInsStore.getActiveActInsKeyInfosByProcInsId(piid2, false, conn);

                        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                        WorkflowProcess processTmpl = templateQueryStore.getProcessTempl(processIns.getPtid(), 
                                                                                         conn);

                        ProcessDataVO processData = processStore.getProcessInsData(piid2, conn);

                        // Process-level terminated actions and notifications run before the status
                        // change.
                        List actions = processTmpl.getActionsByEventType(EventType._TERMINATED);

                        EscalationActionHelper.executeActions(actions, processData, 
                                                              processIns, null, 
                                                              user, curSessionId, conn);

                        List notifys = processTmpl.getNotifysByEventType(EventType._TERMINATED);

                        NotifyHelper.executeNotifys(notifys, processIns, null, 
                                                    processData, 
                                                    user, conn, 
                                                    orgConn);

                        Timestamp curTime = new Timestamp(System.currentTimeMillis());

                        // When the requester started the instance, the store is called with no
                        // user; otherwise it gets the requesting user.
                        if ((user.getUserId() != null) && user.getUserId().equals(processIns.getStarter()))
                        	processStore.terminateProcessIns(piid2, null, curTime, conn);
                        else
                        	processStore.terminateProcessIns(piid2, user, curTime, conn);
                        
                        // When events are enabled, jobs named "<ptid>-<piid>-%" in group "%" are
                        // deleted, as in deleteProcessIns.
                        if (MFSystemProperties.getInstance().isEventEnable()) {
                            Scheduler sched = schedFact.getScheduler();
                            String jobName = new StringBuilder(String.valueOf(processIns.getPtid())).append(
                                    "-").append(
                                    piid2).append("-%").toString();
                            String groupName = "%";
                            sched.deleteJob(jobName, groupName);
                        }

                        for (Iterator iter2 = actInses.iterator(); iter2.hasNext(); ) 
                        {
                            ActivityInstance activityIns = (ActivityInstance) iter2.next();
                            Activity activity = templateQueryStore.getActivityTempl(
                                activityIns.getAtid(), conn);

                            // Activities without a template are skipped.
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
                        // An inactive root returns 406 at its position in the list; sub-processes
                        // handled before it stay terminated.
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

                // One audit record for the root, with no extra info.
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
            log.error("terminate process instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                                       MFMessage.getInstance().get("Common.InternalError"), 
                                       e);
        }
    }  

	private ServiceResponse transferPersonalTasks(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" transfer personal workitems from current user to another one");
		}
		try {
			ServiceResponse response = new ServiceResponse(200);

			// The source user is required (blank answers 404), and the target user is checked
			// next.
			String fromUserId = request.getInputParameterStr("fromUserId");
			if (fromUserId == null || fromUserId.trim().length() <= 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			String newUserId = request.getInputParameterStr("toUserId");
			if (newUserId == null || newUserId.trim().length() == 0) {
				log.error(" missing or invalid transfer To user id");
				return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidUserId"));
			}

			Connection conn = null;
			TaskStore workitemStore = TaskDAO.getTaskStore();
			SubstituteStore substituteStore = SubstituteDAO.getSubstituteStore();
			try {
				conn = getConnection();
				// Tasks are moved first, then substitute entries, on the same connection.
				workitemStore.transferAllTasks(fromUserId, newUserId, conn);
				substituteStore.transferSubstituteItem(fromUserId, newUserId, conn);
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
			log.error("transfer personal tasks error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsHistorys(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instance historys ");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				// Authorization filtering is on unless the parameter is "false" in any case. The
				// filter and order strings are passed to the store as received, null included.
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				List processInses = processStore.queryProcessInsHistorys(filter, orderFilter, isAuthorized, sessionId,
						WFUser, conn);
				response.setReturnData("ProcessInses", processInses);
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
			log.error("query process instance historys error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsesAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instances of current user has permission");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				int start = 0;
				// start and count are required and parsed with new Integer: a missing value
				// answers 404 and a non-numeric one answers 412.
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				else
					start = new Integer(startStr);

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				else
					count = new Integer(countStr);

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// Returns a Page for the given window instead of a full list.
				Page page = processStore.queryProcessInses(filter, orderFilter, isAuthorized, sessionId, WFUser, start,
						count, conn);
				response.setReturnData("ProcessInses", page);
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
			log.error("query process instance and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInsHistorysAndCounts(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instanc historys ");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				int start = 0;
				// Same paging rules as queryProcessInsesAndCounts, applied to history records.
				String startStr = request.getInputParameterStr("start");
				if (startStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				else
					start = new Integer(startStr);

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null)
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				else
					count = new Integer(countStr);

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				Page page = processStore.queryProcessInsHistorys(filter, orderFilter, isAuthorized, sessionId, WFUser,
						start, count, conn);
				response.setReturnData("ProcessInses", page);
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
			log.error("query process instance historys and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Writes four fixed ProcessInfo members from the instance into the container with
	 * setInitialString.
	 */
	private void initWFData(DataStruct container, ProcessInstanceVO processIns) throws MFFoundationException {
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
	}

	/**
	 * For administrators given by a process variable, resolves the variable and writes the value
	 * back into the ProcessAdminInfo object in the given list; other types are left as they are.
	 */
	private void initialContainerMemberOfAdministrators(List administrators, ProcessDataVO processData)
			throws NullVariableException, MFException {
		ProcessAdminInfo participant = null;
		for (Iterator iter1 = administrators.iterator(); iter1.hasNext();) {
			participant = (ProcessAdminInfo) iter1.next();

			// user given by a process variable
			if (participant.getType().getValue() == AssignTaskType.DYNAMIC_USER_TYPE) {
				// A blank resolved value raises NullVariableException naming the variable.
				String variable = EngineUtil.translateSingleVariable(participant.getUserValue(), processData);
				if (variable == null || variable.trim().length() == 0) {
					throw new NullVariableException("the variable '" + participant.getUserValue()
							+ "' using in construct administrators can not be null");
				} else {
					participant.setUserValue(variable);
				}
			}
		}
	}

	private ServiceResponse updateProcessInstanceAttribute(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" update the extend attribute of process instance been called");
		}
		Connection conn = null;
		try {
			String piid = request.getInputParameterStr("piid");
			if (piid == null || piid.trim().length() <= 0) {
				return new ServiceResponse(404, MFMessage.getInstance().get("ProcessIns.InvalidProcessInsId"));
			}

			// The name must be non-blank and accepted by ExtendAttribute.validate after trimming.
			String extendAttributeName = request.getInputParameterStr("attributeName");
			if (extendAttributeName == null || extendAttributeName.trim().length() <= 0
					|| !ExtendAttribute.validate(extendAttributeName.trim())) {
				return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			// The value is optional and passed as received, null included.
			String value = request.getInputParameterStr("value");
			if (log.isDebugEnabled()) {
				log.debug(" received piid is:" + piid);
			}
			ServiceResponse response = new ServiceResponse(200);
			try {
				conn = getConnection();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				processStore.updateProcessInsExAttributes(piid, extendAttributeName, value, conn);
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
			log.error("update activity instance attribute error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryProcessInses(ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query process instances of current user has permission");
		}
		try {
			MFUser WFUser = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);

			Connection conn = null;
			try {
				conn = getConnection();

				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				// Authorization filtering is on unless isAuthorized is "false" in any case; the
				// full list is returned without paging.
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr))
					isAuthorized = false;

				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				List processInses = processStore.queryProcessInses(filter, orderFilter, isAuthorized, sessionId, WFUser,
						conn);
				response.setReturnData("ProcessInses", processInses);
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
			log.error("query process instances error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}


}
