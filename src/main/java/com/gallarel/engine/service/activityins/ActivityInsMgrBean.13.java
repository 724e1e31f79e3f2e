package com.gallarel.engine.service.activityins;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.statistic.ISortStatisticStore;
import com.gallarel.engine.foundation.statistic.SortStatisticDAO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for activity instance operations. Each handler reports its outcome as a
 * ServiceResponse code: 200 on success, 404 for missing input, 406 for a wrong status, 415 or 512
 * for a missing instance or template, and 412 for any other exception. Connections are closed in
 * finally unless EngineUtil.isGetConnByRequest() is true.
 */
public class ActivityInsMgrBean extends MFServiceBean
{
	private String curSessionId;
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private TemplateMemoryStore templateQueryStore = null;
    private ActivityInstanceStore activityStore = null;
    private ProcessInstanceStore processStore = null;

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

            // A null, empty or blank aiid returns 404 before any connection is opened.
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

                for (Iterator iter = outDefaultValues.keySet().iterator(); iter
                        .hasNext();)
                {
                    String inputkey = (String) iter.next();
                    String value = (String) outDefaultValues.get(inputkey);
                    // Type codes are 1 string, 2 double, 3 int, 4 long, 5 date and 6 boolean. Any
                    // other code throws, and the request ends as 412.
                    switch (outContainer.getType(inputkey))
                    {
                        case 1 :
                            outContainer.setString(inputkey, value);
                            break;
                        case 2 :
                            // A malformed number such as "12,5" throws NumberFormatException. The
                            // whole request then becomes 412, not a partially filled container.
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
                            // Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d
                            // hh:mm:ss[.f...]. A value with a date but no time throws
                            // IllegalArgumentException and ends as 412.
                            outContainer.setDate(inputkey, Timestamp
                                    .valueOf(value));
                            break;
                        // Only "true" in any letter case gives 1. Values such as "1" or "yes" give
                        // 0.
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

                // Keys without a default keep whatever value getOutContainer supplied.
                response.setReturnData("OutContainer", outContainer);

            }
            catch (ActivityInsNotExistException wfe)
            {
                // A missing instance is the only failure reported as 415. Template lookup and
                // parse errors fall through to the outer catch as 412.
                log.fatal("Unable to get Activity Instance by activity instance id",
                        wfe);
                ServiceResponse response1 = new ServiceResponse(415,
                        MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
                        wfe);

                return response1;
            }
            finally
            {
                // When connections are obtained per request, this method leaves the connection
                // open. Otherwise it is closed here, including on the early 415 return.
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
        	// The stack trace is printed only at debug level. Otherwise the exception travels only
        	// inside the 412 response.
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
            // Each pass removes the smallest remaining id, so the caller's set is empty on return.
            // This costs about n²/2 comparisons, and an empty set yields an empty list.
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
        String minId = "";
        int i = 1;
        // Ordering is String.compareTo, by character code, so "10" sorts before "9" and "B" before
        // "a".
        for (Iterator iter = userIds.iterator(); iter.hasNext();)
        {
            String id = (String) iter.next();
            // The counter marks the first element, which seeds minId. The initial minId survives
            // only for an empty set, and getSortList never calls this with one.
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
        // The minimum is both appended to the list and removed from userIds, which is what lets
        // the loop in getSortList finish.
        list.add(minId);
        userIds.remove(minId);
        return minId;
    }

    public void setDefaultValues(DataStruct inputContainer,
            HashMap inDefaultValues) throws NumberFormatException, MFException
    {
        // Uses the same type codes as getOutContainer. A bad number throws NumberFormatException,
        // a bad date throws IllegalArgumentException, and an unknown code throws
        // MFFoundationException. HashMap order is unspecified, so which keys were already set
        // before a failure cannot be predicted.
        for (Iterator iter = inDefaultValues.keySet().iterator(); iter.hasNext();)
        {
            String inputkey = (String) iter.next();
            String value = (String) inDefaultValues.get(inputkey);
            // A null default is skipped, so the container keeps its current value for that key.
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

            String processName = request.getInputParameterStr("processName");
            // processName, startTime and endTime are all required. Each missing one returns 404
            // with the same message key.
            if (processName == null || processName.trim().length() == 0)
            {
                log.error(" missing or invalid process name");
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
                // startTime must already be a Timestamp, and endTime likewise below. Any other
                // type throws ClassCastException and ends as 412.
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
                // The store result is cast to ArrayList, so any other List type ends as 412.
                ISortStatisticStore sort_statistic_store = SortStatisticDAO
                        .getSortStatisticStore();
                // get all statistic info
                List datalist = (ArrayList) sort_statistic_store
                        .getAActInAllProInsData(processName, startTime,
                                endTime, conn);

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
            // This catch neither logs nor prints the exception; it is carried only in the 412
            // response.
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

            String piid = request.getInputParameterStr("piid");
            // The inputs match getAllActInsAvgWTStatistic, except that piid selects one process
            // instance in place of processName.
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
            // The name must be non-blank and pass ExtendAttribute.validate in its trimmed form.
            // The store below receives the name untrimmed.
            if (extendAttributeName == null
                    || extendAttributeName.trim().length() <= 0
                    || !ExtendAttribute.validate(extendAttributeName.trim()))
            {
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }

            // value is not checked, so null or empty is passed to the store as it is.
            String value = request.getInputParameterStr("value");

            if (log.isDebugEnabled())
            {
                log.debug(" received aiid is:" + aiid);
            }

            // The 200 response is created before the update runs. If the update throws, the inner
            // finally first closes the connection, then the catch replaces the response with 412.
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

            if (atid == null || atid.trim().length() <= 0)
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
                Activity activity = templateQueryStore.getActivityTempl(atid,
                        conn);
                // The URL stays empty unless the implementation is a tool (type 2) whose
                // application is a program (type 4). An activity with no implementation also
                // yields empty.
                String programURL = "";
                if (activity.getImplementation() != null)
                {
                    // implementation type 2: tool
                    if (activity.getImplementationType().getValue() == 2)
                    {
                        Tool tool = (Tool) activity.getImplementation();
                        WorkflowProcess process = templateQueryStore
                                .getProcessTempl(activity.getPTID(), conn);
                        Application application = process.getApplication(tool
                                .getDID());
                        // application type 4: program
                        if (application.getApplicationType().getValue() == 4)
                        {
                            programURL = application.getLocation();
                        }
                    }
                }
                if (log.isDebugEnabled())
                {
                    log.debug(" the return program url is:" + programURL);
                }
                // Callers must read the key "ProgrameURL" exactly as spelled here.
                response.setReturnData("ProgrameURL", programURL);
            }
            catch (TemplateNotExist te)
            {
                log.fatal("Unable to get Process Template by template id", te);
                // A missing template returns 512, unlike the 415 used for a missing activity
                // instance.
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

            // Only statuses 1, 2, 6 and 8 may be suspended. Any other status returns 406 before
            // anything is changed.
            if (insStatus != 1
                    && insStatus != 2
                    && insStatus != 6
                    && insStatus != 8)
            {
                log.fatal("Unable to suspend activity Instance, invalid status");
                return new ServiceResponse(406, MFMessage.getInstance().get(
                        "Common.InvalidInstanceStatus"));
            }
            // suspend the activity instance

            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            // The suspend is written before anything else happens. If an action, notify or
            // scheduler step below throws, the catch returns 412 even though this call has already
            // run on conn, and deleteJob is not reached.
            activityStore.suspendActivityInstance(aiid, curTime, conn);

            // execute the actions bound to the activity's suspended event
            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            // Suspend looks up the template by ptid and adid, whereas getOutContainer uses the
            // instance's atid.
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
            // processData is cast to DataStruct for both helpers. Any other runtime type throws
            // ClassCastException and ends in 412.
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
            // The deadline job key is ptid-piid-aiid, so ptid 3, piid P1 and aiid A7 give
            // "3-P1-A7". The group is passed as the literal string "activity%".
            String jobName = new StringBuilder(String.valueOf(activityIns
                    .getPtid())).append("-").append(activityIns.getPiid())
                    .append("-").append(activityIns.getAiid()).toString();
            String groupName = "activity%";
            sched.deleteJob(jobName, groupName);

            // the container's deadline is tied to this activity: run the container's
            // suspended actions and notifies, then delete its pending deadline job
            if (newActivity.isReleContainerDeadline()){
            	// The container instance is loaded by the activity's biid. Its own template
            	// supplies the suspended actions and notifies, and these run against blockIns
            	// rather than activityIns.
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
                // This uses the same key shape as the activity's job, with biid in place of aiid
                // while keeping the activity's ptid and piid, e.g. "3-P1-B2".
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
            // Both connections are closed only when they are not tied to the request.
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
    
}
