package com.gallarel.engine.service.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.activityins.InvalidGoBackException;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for task operations: checking whether a task's activity instance can go back, and
 * withdrawing a task. Each operation opens its own connections and turns every failure into a
 * response code instead of throwing.
 */
public class TaskMgrBean extends MFServiceBean{

	private String curSessionId;
	/**
	 * for log
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	
	

	/**
	 * Reports whether the task's activity instance can go back. Returns 200 with "flag" set to
	 * "TRUE" only when a previous instance id is found. Returns 404 for a blank task id, 419 when
	 * the template disallows go back, 406 for an activity status other than 1, and 412 on any
	 * exception.
	 */
	private ServiceResponse isGobackEnable(ServiceRequest request)
    {
        if(TaskMgrBean.log.isDebugEnabled())
            TaskMgrBean.log.debug(" is go back task enable has been called");
        try
        {
            final MFUser user = request.getWFUser();
            final String sessionId = request.getSessionId();
            final ServiceResponse responseFinal = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            boolean successful = false;
            try
            {
                conn = this.getConnection();
                orgConn = this.getOrgConnection();
                // the task id passed in
                final String taskId = request.getInputParameterStr("taskId");
                if ((taskId == null) || (taskId.trim().length() == 0)){
                	TaskMgrBean.log.error(" missing or invalid task id");
                    return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
                }
                // retrieve task instance by taskid
                final TaskStore taskStore = TaskDAO.getTaskStore();
                final Task task = taskStore.getTask(taskId, sessionId,conn);
                // get the activity instance id from task instance
                final String aiid = task.getAiid();
                final TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                if (!activity.isGobackEnable())
                {
                    return new ServiceResponse(419, 
                        MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // retrieve activity instance by activity instance id
                final ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, sessionId,true,conn);
                final int status = activityIns.getStatus().getValue();
                if (status != 1)
                {
                    TaskMgrBean.log.debug(new StringBuilder().append(" the status of activity instance #").append(aiid).append(
                        " is not ready status").toString());
                    return new ServiceResponse(406, 
                        MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }
                // aiid is added here and again by the walk as its first visited id.
                final List actInsIds = new ArrayList();
                actInsIds.add(aiid);
                String preActInsId = null;
                try
                {
                    preActInsId = this.getPreviousActInsId(aiid, activityIns.getStartedDate(), actInsIds, new HashSet(), conn);
                }
                catch (InvalidGoBackException ee)
                {
                    successful = true;
                    responseFinal.setReturnData("flag", "FALSE");
                    return responseFinal;
                }
                // A null or empty previous id also gives "FALSE".
                if (!CommonUtil.isNullOrEmpty(preActInsId))
                    responseFinal.setReturnData("flag", "TRUE");
                else
                	responseFinal.setReturnData("flag", "FALSE");
                successful = true;
            }
            catch (final Exception e)
            {
                if (TaskMgrBean.log.isDebugEnabled())
                    e.printStackTrace();
                return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
            }
            finally
            {
                // close connection
                if (!EngineUtil.isGetConnByRequest())
                {
	                if (successful)
	                    try
	                    {
	                        if (conn != null)
	                            conn.close();
	                        if (orgConn != null)
	                            orgConn.close();
	                    }
	                    catch (final SQLException e1)
	                    {
	                        TaskMgrBean.log.fatal("unable to close connection", e1);
	                    }
	                else
	                    try
	                    {
	                        if (conn != null)
	                            conn.close();
	                        if (orgConn != null)
	                            orgConn.close();
	                    }
	                    catch (final SQLException e1)
	                    {
	                        TaskMgrBean.log.fatal("unable to close connection", e1);
	                    }
                }
            }
            return responseFinal;
        }
        // To catch Exception
        catch (final Exception e)
        {
            TaskMgrBean.log.error("goback task error", e);
            TraceHelper.logErrorWithStackTrace(TaskMgrBean.log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }

    }

	/**
     * get actinsId which is the fromAct
     */
    private String getPreviousActInsId(String curActInsId, Timestamp fromStartedDate, List actInsIds, Set preActInsIds,Connection conn)
            throws ActivityInsNotExistException, MFFoundationException, TemplateNotExist, InvalidGoBackException
    {
        // Walks backward from curActInsId along from-instance links to find where a go back would
        // return. Every visited id is appended to actInsIds. Throws InvalidGoBackException when a
        // from instance has type 4 or 6 with a start mode other than 2, is a start activity with a
        // blank block id, or has type 3.
        final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
        ActivityInstanceVO actIns = activityStore.getActivityInsById(curActInsId, false,conn);
        ActivityInstanceVO fromActIns = activityStore.getActivityInsById(actIns.getFromActInsId(), false,conn);
        String fromActInsId = actIns.getFromActInsId();
        actInsIds.add(curActInsId);
        final int actType = fromActIns.getActivityType().getValue();
        final int startMode = fromActIns.getStartMode().getValue();
        // For type 4 or 6 with start mode 2 the from id is the answer, subject only to the
        // start-date check below.
        if ((actType == 4) || (actType == 6))
        {
            if (startMode != 2)
                throw new InvalidGoBackException("Invalid Status");
        }
        else if (actType == 1)
        {
            // need check transition restriction
            final TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity activity = templateQueryStore.getActivityTempl(fromActIns.getAtid(), conn);
            if (activity.isStart() && ((fromActIns.getBiid() == null) || (fromActIns.getBiid().trim().length() == 0)))
                throw new InvalidGoBackException("Invalid Status");

            Split split = null;
            Join join = null;
            TransitionRestriction restriction = activity.getTransitionRestriction();
            if(restriction!=null){
            	split = restriction.getSplit();
            	join = restriction.getJoin();
            }
            // Each parallel instance arriving at the join is walked back on its own. Every branch
            // result goes into preActInsIds, but fromActInsId keeps only the result of the last
            // branch iterated.
            if (join != null)
            {
                final Set parallelActIds = activityStore
                        .getJoinActInsIdsByPIIDAndATID(fromActIns.getPiid(), fromActIns.getParallelID(), fromActIns.getAtid(),conn);
                // Guards a caller passing null, so the branch results can still be collected.
                if (preActInsIds == null)
                    preActInsIds = new HashSet();
                for (Iterator iter = parallelActIds.iterator(); iter.hasNext();)
                {
                    final String id = (String) iter.next();
                    fromActInsId = this.getPreviousActInsId(id, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
                    preActInsIds.add(fromActInsId);
                }
            }
            else
            {
                fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
            }
        }
        else if (actType == 3)
        {
            throw new InvalidGoBackException("Invalid Status, pre activity is subflow activity, can't been go back");
        }
        else if (actType == 2)
        {
            // within the same block, continue from the end activity instance of the block activity
            if (((actIns.getBiid() == null)) && (fromActIns.getBiid() == null)
                || ((actIns.getBiid() != null)) && (actIns.getBiid().equals(fromActIns.getBiid())))
            {
                fromActInsId = activityStore.getEndActivityInsIdOfBlockAct(fromActInsId,conn);
            }
            fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
        }
        // If the from instance started strictly later than fromStartedDate, it is not a
        // predecessor in time, so the walk steps back once more from the current fromActInsId.
        // Example: caller started at t=10 and from instance at t=12 gives one more step; at t=10
        // or t=8 the id is kept.
        if (!fromStartedDate.after(fromActIns.getStartedDate()) && !fromStartedDate.equals(fromActIns.getStartedDate()))
            fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
        return fromActInsId;
    }

    /**
     * withdraw task associate with the activity instance
     */
    private ServiceResponse withdrawTask(ServiceRequest request)
    {
        // Withdraws the activity instance behind a task. It deletes every instance that followed
        // it, resets the parallel split and join items, deletes subflow process instances and
        // releases the instance, then runs withdraw actions and notifications. It requires a
        // template that allows withdraw without the keep-tasks flag, process status 2 and activity
        // status 3. Otherwise it returns 419 or 406.
        if (TaskMgrBean.log.isDebugEnabled())
            TaskMgrBean.log.debug(" withdraw task has been called");
        try
        {

            final MFUser user = request.getWFUser();
            final String sessionId = request.getSessionId();
            final ServiceResponse responseFinal = new ServiceResponse(200);
            Connection conn = null;
            Connection orgConn = null;
            boolean successful = false;
            try
            {
                conn = this.getConnection();
                orgConn = this.getOrgConnection();
                // the task id passed in
                final String taskId = request.getInputParameterStr("taskId");
                if ((taskId == null) || (taskId.trim().length() == 0)){
                    TaskMgrBean.log.error(" missing or invalid task id");
                    return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
                }
                // retrieve task instance by taskid
                final TaskStore taskStore = TaskDAO.getTaskStore();
                final Task task = taskStore.getTask(taskId, sessionId,conn);
                // get the activity instance id from task instance
                final String aiid = task.getAiid();
                final TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                // The keep-tasks flag blocks withdraw even when withdraw is enabled.
                if (!activity.isWithdrawEnable() || activity.getKeepTasksFlag())
                {
                    return new ServiceResponse(419, 
                        MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                final ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                final ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(),conn);
                final int procInsStatus = processIns.getStatus().getValue();
                if (2 != procInsStatus)
                {
                    return new ServiceResponse(406, 
                        MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }
                // retrieve activity instance by activity instance id
                final ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, true,conn);
                final int status = activityIns.getStatus().getValue();
                if (status != 3)
                {
                    TaskMgrBean.log.debug(new StringBuilder().append(" the activity instance #").append(aiid).append(
                        " been suspended already").toString());
                    return new ServiceResponse(406, 
                        MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }
                // get all the activity instances following the activity instances
                boolean isWithDrawAble = true;
                final List subflowIds = new ArrayList();
                final List joinIds = new ArrayList();
                final List splitIds = new ArrayList();
                List actInsIds = new ArrayList();
                List actInses = new ArrayList();
                // Fills all five lists in one pass. A false result answers 406
                // "Task.IncorrectStatus" before anything is written.
                isWithDrawAble = this.getFollowingActInses(aiid, actInses, actInsIds, subflowIds, joinIds, splitIds,conn);
                if (!isWithDrawAble)
                {
                    return new ServiceResponse(406, MFMessage.getInstance().get("Task.IncorrectStatus"));
                }
                // Jobs must be removed before the instances are deleted, because each job name is
                // built as ptid-piid-aiid from the stored instance. Example: ptid P, piid 7, aiid
                // 3 gives "P-7-3".
                if (MFSystemProperties.getInstance().isEventEnable())
                {
                    SchedulerFactory schedFact = new StdSchedulerFactory();
                    Scheduler sched = schedFact.getScheduler();
                    ActivityInstance actIns;
                    for (final Iterator iter = actInsIds.iterator(); iter.hasNext();)
                    {
                        final String aiid2 = (String) iter.next();
                        actIns = activityStore.getActivityInsById(aiid2, false,conn);
                        final String jobName = new StringBuilder().append(actIns.getPtid()).append("-").append(actIns.getPiid())
                            .append("-").append(actIns.getAiid()).toString();
                        final String groupName = "activity-%";
                        sched.deleteJob(jobName, groupName);
                    }
                }
                // Write order: delete the followers, reset split then join items, delete subflow
                // instances, and release the withdrawn instance last.
                if ((actInsIds != null) && (actInsIds.size() > 0))
                {
                    // delete the activity instances
                    activityStore.deleteActivityInstances(actInsIds,conn);
                }
                if ((splitIds != null) && (splitIds.size() > 0))
                {
                    processStore.setParallelItemToUnJoined(splitIds,conn);
                }
                if ((joinIds != null) && (joinIds.size() > 0))
                {
                    processStore.setParallelItemToUnJoined(joinIds,conn);
                }
                if (!subflowIds.isEmpty())
                    processStore.deleteProcessInsOfSubflows(subflowIds,conn);
                // The release time comes from the local clock.
                final Timestamp curTime = new Timestamp(System.currentTimeMillis());
                activityStore.releaseActivityIns(aiid, curTime, false,conn);
                // WORK ITEM ESCALATION
                // get process data before work item escalation
                final ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(),conn);
                // Actions and notifications share the one process-data snapshot read after the
                // followers were removed.
                List actions = activity.getActionsByEventType(EventType._WITHDRAWED);
                EscalationActionHelper.executeActions(actions, processData, processIns, activityIns, user, this.curSessionId, conn);
                // send notify
                List notifys = activity.getNotifysByEventType(EventType._WITHDRAWED);
                NotifyHelper.executeNotifys(notifys, processIns, activityIns, processData, user,conn,orgConn);
                successful = true;
            }
            catch (final Exception e)
            {
                // A failure after some writes still returns 412, and the finally block closes the
                // connections.
                if (TaskMgrBean.log.isDebugEnabled())
                    e.printStackTrace();
                TaskMgrBean.log.error(e);
                return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
            }
            finally
            {
                if (!EngineUtil.isGetConnByRequest())
                {
	                // close connection
	                if (successful)
	                    try
	                    {
	                        if (conn != null)
	                            conn.close();
	                        if (orgConn != null)
	                            orgConn.close();
	                    }
	                    catch (final SQLException e1)
	                    {
	                        TaskMgrBean.log.fatal("unable to close connection", e1);
	                    }
	                else
	                    try
	                    {
	                        if (conn != null)
	                            conn.close();
	                        if (orgConn != null)
	                            orgConn.close();
	                    }
	                    catch (final SQLException e1)
	                    {
	                        TaskMgrBean.log.fatal("unable to close connection", e1);
	                    }
                }
            }
            return responseFinal;
        }
        // To catch Exception
        catch (final Exception e)
        {
            TaskMgrBean.log.error("withdraw task error", e);
            TraceHelper.logErrorWithStackTrace(TaskMgrBean.log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
        }
    }
	
}
