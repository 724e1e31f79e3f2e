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

/**
 * Dispatches process-instance service requests to private handlers by exact service name and wraps
 * each result in a ServiceResponse status code.
 */
public class ProcessInsMgrBean extends MFServiceBean {

    private static final Log log = LogFactory.getLog("MatrixLogic");

    private String curSessionId;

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
        // The service name must not be null, since calling equals on it would throw
        // NullPointerException.
        String service = request.getService();
        // Stored on the bean for use by the handlers; each request overwrites the stored value.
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
        // Any name not matched above falls through to 402 with the name appended. Matching is
        // exact and case-sensitive, and some names start in lower case.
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
        String biid;
        String btid;
        try {
            biid = request.getInputParameterStr("biid");
            btid = request.getInputParameterStr("btid");
            // The request is rejected only when both ids are null or blank; either one is enough
            // to continue. The text "null" is not treated as absent at this point, only further
            // down.
            if ((biid == null || biid.trim().length() == 0)
                    && (btid == null || btid.trim().length() == 0)) {
                log.error(" missing or invalid block instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }
            ServiceResponse response = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            try {
                conn = getConnection();
                orgConn = getOrgConnection();
                String ptid = null;
                String piid=null;
                String actName = null;
                String actSetDid=null;
                // biid counts as absent when null, blank or the literal text "null". The monitor
                // is then built from the block template btid alone, piid stays null, and the
                // executor-name step below is skipped.
                if (biid == null || biid.trim().length() <= 0||"null".equals(biid)) {
                    TemplateMemoryStore templateQueryStore = TemplateDAO
                            .getTemplateQueryStore();
                    Activity activity = templateQueryStore.getActivityTempl(btid,conn);
                    ptid = activity.getPTID();
                    actName = activity.getName();
                    actSetDid = activity.getId();
                } else {
                    ActivityInstanceStore activityStore = ActivityInstanceDAO
                            .getActivityInstanceStore();
                    ActivityInstanceVO actIns = activityStore
                            .getActivityInsById(biid,false, conn);
                    // On the instance path btid is overwritten with the instance's own template
                    // id, so a btid sent alongside a valid biid has no effect.
                    btid = actIns.getAtid();
                    ptid =actIns.getPtid();
                    piid=actIns.getPiid();
                    actName = actIns.getActivityName();
                    actSetDid=actIns.getAdid();
                }
                ProcessInstanceStore processStore = ProcessInstanceDAO
                                    .getProcessInstanceStore();
                HashMap activityInses = new HashMap();
                HashSet exedTransitions = new HashSet();
                // Fills activityInses and exedTransitions in place; both must start empty because
                // the monitor takes these same objects. On the template path biid is passed as it
                // arrived, which may be null, blank or "null".
                processStore.getActivityInses(biid, btid,
                        2,
                        false, activityInses, exedTransitions, conn);
                TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
                HashMap transitions = new HashMap();
                templateStore.getProcessTransitions(ptid, transitions, conn);
                List swimlines = new ArrayList();
                // Swimlines are looked up by the activity's definition id, which comes from the
                // template on one path and from the instance on the other.
                templateStore.getSwimlines(ptid, actSetDid, swimlines, conn);
                List actList = templateStore.getActivityTmplsOfProcess(ptid,
                        conn);
                // Indexes templates by atid so the monitor can look them up. If two templates
                // share an atid, the later one in list order wins.
                HashMap acts = new HashMap();
                Iterator iter = actList.iterator();
                while (iter.hasNext()) {
                    ActivityTmplVO act = (ActivityTmplVO) iter.next();
                    acts.put(act.getAtid(), act);
                }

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
                    TaskStore workItemStore = TaskDAO.getTaskStore();
                    List workItems=workItemStore.getTasksByProcessIID(piid,conn);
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
                    // The organization store is queried only when at least one id was collected;
                    // otherwise an empty map stands in. An id with no entry in its map appends the
                    // text "null", because StringBuffer.append of a null object does that.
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
                    Iterator iter2=actInsMap.keySet().iterator();
                    while(iter2.hasNext()){
                        String aiid=(String)iter2.next();
                        ActivityInstanceVO actIns=(ActivityInstanceVO)actInsMap.get(aiid);
                        // Builds one ";"-separated segment per task of this activity, each a user
                        // name followed by optional department and role labels. For example, two
                        // tasks with users named A and B and no department or role give "A;B".
                        StringBuffer operators=new StringBuffer();
                        Iterator iter21=workItems.iterator();
                        while(iter21.hasNext()){
                            Task workItem=(Task)iter21.next();
                            // Tasks are matched to activities by activity instance id. A task
                            // whose getAiid() is null throws NullPointerException here, which the
                            // outer catch turns into a 412 response.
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
                            // Runs once for every task of the process, so after the inner loop the
                            // name holds the full string for this activity. If the process has no
                            // tasks, the executor name is never set.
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
                // Both connections are closed here only when they were not obtained per request;
                // otherwise they are left open for their owner. A failure closing conn skips
                // closing orgConn.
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
        String biid;
        try {
            biid = request.getInputParameterStr("biid");
            // Only an instance id is accepted here; unlike the live monitor, there is no fallback
            // to a block template id.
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
                ActivityInstanceVO actIns = activityStore
                        .getActivityInsHistoryById(biid, conn);
                // Template and process ids come from the history record, so the transitions and
                // templates below belong to the template that instance ran under.
                String btid = actIns.getAtid();
                String ptid = actIns.getPtid();
                ProcessInstanceStore processStore = ProcessInstanceDAO
                        .getProcessInstanceStore();
                HashMap activityInses = new HashMap();
                HashSet exedTransitions = new HashSet();
                // History counterpart of the live query; the result maps are filled in place. This
                // monitor sets no swimlines and no executor names.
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
                // Same ownership rule as the live monitor: the connection is closed here only when
                // it was not obtained per request.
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

}
