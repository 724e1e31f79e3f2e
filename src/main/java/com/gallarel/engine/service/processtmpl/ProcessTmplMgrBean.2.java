package com.gallarel.engine.service.processtmpl;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInsAdminType;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.NullVariableException;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.ProcessAdminInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process template manager service bean contains processes.
 */
public class ProcessTmplMgrBean extends MFServiceBean {
    private String curSessionId;

    private final static Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Resolves an extended attribute value from its default value or, when
     * that is empty, from the mapped member of the process data.
     */
    private String getExValue(String exValue, String mappingName,
            DataStruct processData) throws MFException {
        // A non-empty default always wins; the mapping is consulted only when the default is null
        // or empty.
        if (CommonUtil.isNullOrEmpty(exValue)) {
            String key = mappingName;
            if (CommonUtil.isNullOrEmpty(mappingName)) {
                exValue = "";
            } else {
                // A mapping naming a member that the process data does not contain yields an empty
                // string, not an error.
                if (processData.getMemberNames().contains(key)) {
                    int curType = processData.getType(key);
                    switch (curType) {
                    case 1:
                        exValue = processData.getString(key);
                        break;
                    case 2:
                        // Numbers become text by string concatenation, so a double 2.5 becomes
                        // "2.5" and a long 7 becomes "7".
                        exValue = processData.getDouble(key) + "";
                        break;
                    case 3:
                        exValue = processData.getInt(key) + "";
                        break;
                    case 4:
                        exValue = processData.getLong(key) + "";
                        break;
                    case 5:
                        exValue = processData.getDate(key) + "";
                        break;
                    case 6:
                        // Only an int value of exactly 1 gives "TRUE"; 0, 2 or any other value
                        // gives "FALSE".
                        exValue = (processData.getInt(key) == 1) ? "TRUE"
                                : "FALSE";
                        break;
                    default:
                        // Any type code outside 1 to 6 aborts the whole resolution with an
                        // exception.
                        throw new MFFoundationException(
                                "This type isn't supported!");
                    }
                } else {
                    exValue = "";
                }
            }
        }
        return exValue;
    }

    /**
     * Primary entry to create a process instance.
     * 
     * @param request
     *            it's ServiceRequest object
     * @return ServiceResponse
     * 
     * <pre>
     *              pdid,ptid,processInsName
     * 
     *              return processInsId
     * </pre>
     * 
     */
    private ServiceResponse createAndStartTopProcessIns(ServiceRequest request) {

        if (log.isDebugEnabled()) {
            log.debug(" create and start process instance been called");
        }

        try {
            String pdid = request.getInputParameterStr("pdid");
            // A missing or blank pdid is rejected before any connection is opened.
            if (pdid == null || pdid.trim().length() == 0) {
                return new ServiceResponse(
                        404,
                        MFMessage.getInstance().get("ProcessTmpl.InvalidProcessDefId"));
            }

            String processInsName = request.getInputParameterStr("processInsName");

            String ptid = request.getInputParameterStr("ptid");

            Object inputObj = request.getInputParameterObj("inputData");
            Map followingTidAndOwners = (Map) request.getInputParameterObj("followingTidAndOwners");
            ReadWriteContainer input = null;
            if (inputObj != null) {
                input = (ReadWriteContainer) inputObj;
            }
            MFUser user = request.getWFUser();

            Connection conn = null;
            Connection orgConn = null;
            try {

                conn = this.getConnection();
                orgConn = this.getOrgConnection();

                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                WorkflowProcess process = null;

                // The valid-from/valid-to window is enforced only when no ptid is given and the
                // latest template is picked. An explicit ptid bypasses the date check entirely.
                if (ptid == null || ptid.trim().length() == 0) {
                    process = templateQueryStore.getLatestProcessTempl(pdid,
                            conn);
                    // A template without a header has no validity window and is always accepted.
                    if (process.getProcessHeader() != null) {
                        Date validFrom = process.getProcessHeader().getValidFrom();
                        Date vaildTo = process.getProcessHeader().getValidTo();
                        Timestamp curTime = new Timestamp(
                                System.currentTimeMillis());
                        if (validFrom != null && validFrom.after(curTime)) {
                            return new ServiceResponse(
                                    404,
                                    MFMessage.getInstance().get("ProcessTmpl.BeforeValidFromDate"));
                        }
                        if (vaildTo != null && vaildTo.before(curTime)) {
                            return new ServiceResponse(
                                    404,
                                    MFMessage.getInstance().get("ProcessTmpl.AfterValidToDate"));
                        }
                    }
                } else {
                    process = templateQueryStore.getProcessTempl(ptid, conn);
                }

                ProcessDataVO processData = new ProcessDataVO();
                // Input data is required only when the template declares an input structure.
                // Without one, inputData is ignored and the process data stays empty.
                if (process.getInputStructDID() != null
                        && process.getInputStructDID().trim().length() > 0) {
                    if (input == null) {
                        return new ServiceResponse(
                                404,
                                MFMessage.getInstance().get("Common.MissingInputData"));
                    }
                    templateQueryStore.getProcessDataStruct(
                            process.getPackageTID(), process.getPTID(),
                            processData, conn);

                    HashMap actualParameterMappings = templateQueryStore.getActualParameterMap(
                            process.getPackageTID(), process.getPTID(),
                            null,
                            1,
                            1,
                            process.getInputStructDID(), conn);

                    // Each input member is copied to the process member it maps to. Input members
                    // with no mapping are not copied.
                    Iterator iter = actualParameterMappings.keySet().iterator();
                    while (iter.hasNext()) {
                        String inputkey = (String) iter.next();
                        String processKey = (String) actualParameterMappings.get(inputkey);
                        Object inputData = input.getAsActualType(inputkey);
                        processData.setAsActualType(processKey, inputData);
                    }
                }
                // The ProcessInfo members are set only on this copy. The plain processData,
                // without them, is the object that gets stored, fed to the extended attributes and
                // used for the deadline. Mapping an extended attribute to ProcessInfo.Creator
                // therefore resolves to an empty string.
                DataStruct newProcessData = (DataStruct)processData.clone();
                newProcessData.setInitialString("ProcessInfo.ProcessName", process.getName());
                newProcessData.setInitialString("ProcessInfo.Creator", user.getUserId());
                newProcessData.setInitialString("ProcessInfo.Starter", user.getUserId());

                Timestamp curTime = new Timestamp(System.currentTimeMillis());

                ProcessInstanceVO pVO = initProcessInsVO(process,
                        processInsName, newProcessData, user);

                pVO.setStarter(user.getUserId());
                pVO.setStartedDate(curTime);
                pVO.setStarter(user.getUserId());
                pVO.setStatus(2);

                //caculate ex attributes
                if (process.getExAttributesEle() != null) {
                    caculateProcessExAttrs(process, pVO, processData);
                }

                DeadLineInfo deadLineInfo = process.getDeadLineInfo();
                // The deadline is computed from the process data, so mapped deadline variables
                // must already be copied in above.
                Timestamp expectedDate = DeadLineHelper.caculateExpectedTime(
                        deadLineInfo, processData);
                pVO.setExpiredDate(expectedDate);

                ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                // The instance must be created first, because its data rows need the piid it
                // returns.
                ProcessInstanceVO createdProcess = processStore.createProcessIns(pVO, conn);

                // Process data is stored only for templates with an input structure, matching the
                // block that filled it.
                if (process.getInputStructDID() != null
                        && process.getInputStructDID().trim().length() > 0) {
                    processData.setPiid(createdProcess.getPiid());
                    processStore.createProcessInsData(processData, conn);
                }

                List administrators = process.getAdministrators();
                Iterator iter = administrators.iterator();
                while (iter.hasNext()) {
                    ProcessAdminInfo member = (ProcessAdminInfo) iter.next();
                    // Department and role both set gives the combined type. When neither is set,
                    // the admin is treated as a single user.
                    if (member.isSetDep() && member.isSetRole()) {
                        member.setAdminType(ProcessInsAdminType.DEPANDROLE);
                    } else if (member.isSetDep()) {
                        member.setAdminType(ProcessInsAdminType.DEP);
                    } else if (member.isSetRole()) {
                        member.setAdminType(ProcessInsAdminType.ROLE);
                    } else {
                        member.setAdminType(ProcessInsAdminType.USER);
                    }
                }

                try {
                    // A NullVariableException ends the call with 511. By then the process instance
                    // and its data are already written on this connection.
                    initialContainerMemberOfAdmins(administrators, newProcessData,  user.getUserId());
                } catch (NullVariableException e) {
                    return new ServiceResponse(
                            511,
                            MFMessage.getInstance().get("Common.NullVariable"));
                }
                // Admins are stored only after their container members have been resolved.
                processStore.createProcessInsAdmins(
                        createdProcess.getPiid(), administrators, conn);

                // Passing true makes the start node dispatch the first asynchronous request and
                // run the created-event actions and notifies.
                this.startProcessInstance(process, createdProcess,
                        newProcessData, request, true, followingTidAndOwners, conn,
                        orgConn);

                String createdPiid = createdProcess.getPiid();
                ServiceResponse response = new ServiceResponse(
                        200);
                response.setReturnData("PIID", createdPiid);
                return response;

            } catch (TemplateNotExist te) {
                log.fatal("Unable to Get Process Template", te);
                return new ServiceResponse(
                        512,
                        MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"),
                        te);
            } finally {
                // Connections are closed here only when they are not bound to the request. Early
                // returns inside the try still pass through this block.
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
            log.error("create and process instance error", e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412,
                    MFMessage.getInstance().get("Common.InternalError"),
                    e);

        }
    }

    /**
     * Each of the eight attributes A to H is resolved independently from its default value or
     * mapping. A missing mapping yields an empty string for that attribute.
     */
    private void caculateProcessExAttrs(WorkflowProcess process, ProcessInstanceVO pVO, ProcessDataVO processData) {
        ExAttributesEle aExAttr = process.getExAttributesEle();
        String aValue = getExValue(aExAttr.getExAttrADefaultValue(),
                aExAttr.getExAttrAMapping(), processData);
        String bValue = getExValue(aExAttr.getExAttrBDefaultValue(),
                aExAttr.getExAttrBMapping(), processData);
        String cValue = getExValue(aExAttr.getExAttrCDefaultValue(),
                aExAttr.getExAttrCMapping(), processData);
        String dValue = getExValue(aExAttr.getExAttrDDefaultValue(),
                aExAttr.getExAttrDMapping(), processData);
        String eValue = getExValue(aExAttr.getExAttrEDefaultValue(),
                aExAttr.getExAttrEMapping(), processData);
        String fValue = getExValue(aExAttr.getExAttrFDefaultValue(),
                aExAttr.getExAttrFMapping(), processData);
        String gValue = getExValue(aExAttr.getExAttrGDefaultValue(),
                aExAttr.getExAttrGMapping(), processData);
        String hValue = getExValue(aExAttr.getExAttrHDefaultValue(),
                aExAttr.getExAttrHMapping(), processData);

        // The extended attributes object is taken from the VO, filled in and set back, so all
        // eight values are replaced together.
        ExAttributesVO exAttributes = (ExAttributesVO)pVO.getExAttributes();
        exAttributes.setExAttributeA(aValue);
        exAttributes.setExAttributeB(bValue);
        exAttributes.setExAttributeC(cValue);
        exAttributes.setExAttributeD(dValue);
        exAttributes.setExAttributeE(eValue);
        exAttributes.setExAttributeF(fValue);
        exAttributes.setExAttributeG(gValue);
        exAttributes.setExAttributeH(hValue);
        pVO.setExAttributes(exAttributes);
    }

    private void startProcessInstance(WorkflowProcess process,
            ProcessInstanceVO createdProcess, DataStruct newProcessData, ServiceRequest request,
            boolean isStart, Map followingTidAndOwners, Connection conn, Connection orgConn) throws Exception {

        MFUser user = request.getWFUser();
        Object performersObj = request.getInputParameterObj("performers");
        String followingTid = request.getInputParameterStr("followingTdid");
        // A blank followingTdid is normalized to null so that it is never forwarded below.
        if (followingTid != null && followingTid.trim().length() == 0) {
            followingTid = null;
        }

        Object inputObj = request.getInputParameterObj("inputData");
        ReadWriteContainer input = null;
        if (inputObj != null) {
            input = (ReadWriteContainer) inputObj;
        }
        // Taken here, after the caller's own timestamp, and then moved back two seconds. Say the
        // caller stamped T and this line runs at T+300 ms: the activity is dated T-1700 ms, before
        // the process start, unless more than two seconds pass in between.
        Timestamp curTime = new Timestamp(System.currentTimeMillis() - 2000);
        TemplateMemoryStore templateStore = TemplateDAO.getTemplateQueryStore();
        ActivityInstanceStore store = ActivityInstanceDAO.getActivityInstanceStore();

        Activity activity = templateStore.getActivityTempl(
                process.getInitialActivityTID(), conn);
        ActivityInstanceVO activityIns = new ActivityInstanceVO();
        activityIns.setActivityName(activity.getName());
        activityIns.setAtid(activity.getATID());
        activityIns.setAdid(activity.getId());
        activityIns.setInsideType(1);
        activityIns.setActivityType(1);
        String desc = EngineUtil.translateVariables(activity.getDescription(),
                newProcessData);
        activityIns.setDesc(desc);
        activityIns.setLastModifieddate(curTime);
        activityIns.setPiid(createdProcess.getPiid());
        activityIns.setPriority(activity.getPriority());
        activityIns.setProcessName(process.getName());
        activityIns.setPtid(process.getPTID());
        activityIns.setPdid(process.getId());
        activityIns.setStartedDate(curTime);
        activityIns.setLastModifieddate(curTime);
        // With a start node, the initial activity is recorded as status 3 with a completed date.
        // Without one, it is left at status 1 with no completed date.
        if (process.isIncludeStartNode()) {
            activityIns.setStatus(3);
        } else {
            activityIns.setStatus(1);
        }
        activityIns.setStartMode(1);
        activityIns.setFinishMode(1);
        if (process.isIncludeStartNode()) {
            activityIns.setCompletedDate(curTime);
            activityIns.setStatus(3);
        }
        ActivityInstanceVO createdActivityIns = store.createActivityIns(
                activityIns, conn);
        String newAiid = createdActivityIns.getAiid();
        // With a start node, the aiid sent on is the one returned by createStartNode, not the aiid
        // of the activity created above.
        if (process.isIncludeStartNode()) {
            newAiid = createStartNode(process, createdProcess, newProcessData, user,
                    activity, createdActivityIns, isStart, conn);
        }

        // Everything in this block, including escalations, notifies, the timeout trigger and the
        // created-event actions, runs only when isStart is true.
        if (isStart) {
            AsyncServiceRequest newRequest = new AsyncServiceRequest();
            newRequest.setModule("ActivityIns");
            // The queue and service depend on the start node. A completed start activity goes to
            // the transition queue, and an open one goes to the route-activity queue for
            // execution.
            if (process.isIncludeStartNode()) {
                newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
                newRequest.setService("TransitActivityIns");
            } else {
                newRequest.setQueueType(AsyncServiceConstants.QUEUE_ROUTEACTQUEUE);
                newRequest.setService("ExecuteServerActivity");
            }
            newRequest.setWFUser(user);
            newRequest.setSessionId(curSessionId);
            newRequest.setInputParameter("aiid", newAiid);
            // followingTidAndOwners, performers and followingTdid are forwarded only when present.
            // The performers object must be a PotentialOwners or the cast throws.
            if (followingTidAndOwners != null) {
                newRequest.setInputParameter("followingTidAndOwners",
                        followingTidAndOwners);
            }
            PotentialOwners performers = null;
            if (performersObj != null) {
                performers = (PotentialOwners) performersObj;
                newRequest.setInputParameter("performers", performers);
            }
            if (followingTid != null && followingTid.trim().length() > 0) {
                newRequest.setInputParameter("followingTdid", followingTid);
            }
            MDBMessageSender.send(newRequest);

            //init escalation actions
            EscalationActionHelper.initProcessEscalationActions(process,
                    createdProcess, newProcessData);

            //init notifies
            NotifyHelper.initProcessNotifys(process,
                    createdProcess, newProcessData);

            //create process timeouttrigger
            EscalationActionHelper.createProcessTimeOutTrigger(process, createdProcess, createdProcess.getExpiredDate());

            //execute actions which event type is created
            List createActions = process.getActionsByEventType(EventType._CREATED);
            // Created-event actions and notifies receive no activity instance (null), since they
            // belong to the process itself.
            EscalationActionHelper.executeActions(createActions, newProcessData,
                    createdProcess, null, user, curSessionId, conn);

            //execute notifies which event type is created
            List createNotifys = process.getNotifysByEventType(EventType._CREATED);
            NotifyHelper.executeNotifys(createNotifys, createdProcess, null,
                    newProcessData, user, conn, orgConn);
        }
        Map fileLockedData = new HashMap();
        List apps = process.getApplications();
        Set fdids = null;
        Iterator iter = apps.iterator();
        while (iter.hasNext()) {
            Application app = (Application) iter.next();

            // Only applications of type 8 contribute their non-blank location to the fdids set.
            if (app.getApplicationType().getValue() == 8) {
                String fdid = app.getLocation();
                if (fdids == null) {
                    fdids = new HashSet();
                }
                if (fdid != null && fdid.trim().length() > 0) {
                    fdids.add(fdid);
                }
            }
        }

        // An audit entry is written only when auditing is enabled. The input container is passed
        // even when it is null because no inputData was given.
        if (MFSystemProperties.getInstance().isEnableAuditTrail()) {
            //create process audit trail object
            AuditTrailHelper.createProcessAudit(createdProcess.getPiid(),
                    createdProcess.getProcessName(), user.getUserId(),
                    user.getUserName(), request.getService(), (DataStruct)input);
        }
    }
}
