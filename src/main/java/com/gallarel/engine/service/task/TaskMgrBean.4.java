package com.gallarel.engine.service.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.InvalidStatusException;
import com.gallarel.engine.foundation.task.TargetUserExistException;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskNotExist;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for reading task history, transferring tasks, and cancelling transfers and
 * substitutions. Every method turns failures into a ServiceResponse status code instead of
 * throwing.
 */
public class TaskMgrBean extends MFServiceBean {

    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Answers 404 for a blank task id, 415 when the task does not exist, and 412 for any other
     * exception.
     */
    private ServiceResponse getTaskHistoryById(ServiceRequest request){
        if(log.isDebugEnabled())
            log.debug(" get task history by id");
        try{
            //getting basic info out of request
            request.getWFUser();
            request.getSessionId(); 
            String taskId = request.getInputParameterStr("taskId");
            Task task = null;
            if(taskId== null || taskId.trim().length()==0){
                log.error(" missing or invalid task id");
                        return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));
                    
            }

            ServiceResponse response = new ServiceResponse(200);

            Connection conn = null;
            try{
                conn = getConnection();
                TaskStore taskStore = TaskDAO.getTaskStore();
                task = taskStore.getTaskHistoryForQuery(taskId,conn);
                response.setReturnData("Task", task);
            }
            catch(TaskNotExist wfe){
                log.fatal("Unable to get Workitem by task id",wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get("Common.ObjectDoesnotExist"),wfe);
            }finally{
                // When connections are bound to the request, this method leaves the connection
                // open; otherwise it closes it whatever the outcome.
                if (!EngineUtil.isGetConnByRequest()){
                    try{                    
                        if (conn!=null)
                            conn.close();
                    }
                    catch(SQLException e){
                        log.fatal("unable to close connection",e);
                    }
                }
            }
            return response;
        }catch(Exception e){
            log.error("get task history by id error",e);
            TraceHelper.logErrorWithStackTrace(log,e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
        }
    }

    /**
     * Moves a task from the caller to the user in transferToId. Refuses blank ids with 404, wrong
     * status with 534, and activities that do not allow transfer with 419.
     */
    private ServiceResponse transferTask(ServiceRequest request){
        if(log.isDebugEnabled())
            log.debug(" transfer task from current user to another one");
        try{
            //getting basic info out of request
            MFUser wfuser = request.getWFUser();
            String sessionId = request.getSessionId(); 
            ServiceResponse response = new ServiceResponse(200);
            String taskId = request.getInputParameterStr("taskId");
            if(taskId== null || taskId.trim().length()<=0){
                        return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));                    
            }
            String toUser = request.getInputParameterStr("transferToId");
            log.debug(new StringBuilder().append("the transfered target is:").append(toUser).toString());
            if(toUser==null || toUser.trim().length()==0){
                log.error(" missing or invalid transfer To user id");
                return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidUserId")); 
            }
            // A transfer to the caller itself succeeds with 200 and changes nothing.
            if(toUser.equals(wfuser.getUserId())){
        	return response;
            }
            Connection conn = null;
            TaskStore taskStore = null;
            taskStore = TaskDAO.getTaskStore();
            try{
                conn = getConnection();
                TaskVO task = (TaskVO)taskStore.getTask(taskId,sessionId,conn);
                // Only tasks with status value 1 or 2 may be transferred.
                if(task.getStatus().getValue() != 1 && task.getStatus().getValue() != 2){
                    log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been transfer!").toString());
                    return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                }
                // One timestamp is shared by every write in this transfer, so all rows it touches
                // carry the same time.
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                if(!activity.isTransferEnable()){
                    return new ServiceResponse(419, MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                ActivityInstanceVO activityIns = activityStore.getActivityInsById(task.getAiid(),false,conn); 
                // Creation type 2 with pull type 1 takes the dynamic path. There the task must
                // also have status 2 and be owned by the caller.
                if (activity.getTaskCreationType().getValue() == 2 && activity.getPullTaskType().getValue() == 1){
                    if(task.getStatus().getValue() != 2 || ! wfuser.getUserId().equals(task.getOwner())){
                        log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been transfer!").toString());
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                    taskStore.transferDynamicTask(taskId,wfuser.getUserId(),toUser,curTime, conn);
                    taskStore.createTransferedTask(activityIns, curTime, wfuser.getUserId(), toUser, task.getAssignType(), conn);
                }else{
                    // A false result ends the call with 200. No new task is created, the owner
                    // list is left alone and no audit entry is written.
                    boolean isCreated =  taskStore.transferTask(taskId, curTime, toUser, conn);
                    if(!isCreated){
                        return response;
                    }
                    String owner = null;
                    // The owner is set only for status 2. If the old holder owned the task,
                    // ownership moves to the new user; otherwise the owner stays. For status 1 the
                    // new task gets no owner.
                    if(task.getStatusInt()== 2){
                        if(task.getUserId().equals(task.getOwner())){
                            owner = toUser;
                        }else{
                            owner = task.getOwner();
                        }
                    }
                    Set newUserIds= new HashSet();
                    newUserIds.add(toUser);
                    // The new task keeps the original status and is marked as a TRANSFER
                    // assignment.
                    taskStore.createTasksOfActivity(activityIns, curTime, wfuser.getUserId(), owner, AssignType.TRANSFER,task.getStatusInt(), newUserIds, conn);
                }
                int assignType  = activity.getTaskCreationType().getValue();
                // Creation type 3 keeps no owner list, so the process variable is not touched.
                if (assignType != 3){
                    // For activity instance id A7 the variable is named m_owners_A7.
                    String variableName = new StringBuilder().append("m_owners_").append(task.getAiid()).toString();
                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String)processStore.getProcessInsVariable(task.getPiid(), variableName, conn);
                    if(!CommonUtil.isNullOrEmpty(allUserIds)){
                        // replace the previous user at the head of the owner list with the new one
                        if(allUserIds.startsWith(new StringBuilder().append(task.getUserId()).append(";").toString())){
                            // Only the leading entry is replaced, and the ';' must follow it, so
                            // user u1 does not match a list starting with u10. With user u1, list
                            // "u1;u2;" and target u9, the new list is "u9;u2;", because the
                            // substring keeps the separator.
                            allUserIds = new StringBuilder().append(toUser).append(allUserIds.substring(task.getUserId().length())).toString();
                            processStore.updateProcessInsVariable(activityIns.getPiid(), variableName,1, allUserIds, conn);
                        }
                    }                
                }
                if(MFSystemProperties.getInstance().isEnableAuditTrail()){
                    DataStruct transferInfo = new DataStruct();
                    // The "From" user comes from the task owner, which may not be the caller.
                    transferInfo.setInitialString("From UserId", task.getOwner());
                    transferInfo.setInitialString("To UserId", toUser);
                    AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), wfuser.getUserId(), wfuser.getUserName(), request.getService(),transferInfo);
                }
            }
            catch(TargetUserExistException te){
                // The target user already holds a task here. This is logged at debug level and the
                // call still answers 200.
                log.debug("tartget user exist already",te);
            }finally{
                if(!EngineUtil.isGetConnByRequest()){
                    try{
                        if (conn!=null)
                            conn.close();
                    }
                    catch(SQLException e){
                        log.fatal("unable to close connection",e);
                    }
                }
            }
            return response;
        }catch(Exception e){
            log.error("transfer task error",e);
            TraceHelper.logErrorWithStackTrace(log,e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
        }
    }

    /**
     * Undoes a transfer made from this task. It looks up the task the transfer created and refuses
     * with 534 when that task can no longer be taken back.
     */
    private ServiceResponse cancelTransferedTask(ServiceRequest request){
        if(log.isDebugEnabled())
            log.debug(" cancel a transfered task");
        try{
            //getting basic info out of request
            MFUser wfuser = request.getWFUser();
            String sessionId = request.getSessionId(); 
            ServiceResponse response = new ServiceResponse(200);
            String taskId = request.getInputParameterStr("taskId");
            if(taskId== null || taskId.trim().length()<=0){
                        return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));
            }
            Connection conn = null;
            TaskStore taskStore = null;
            taskStore = TaskDAO.getTaskStore();
            try{
                conn = getConnection();                
                TaskVO task = (TaskVO)taskStore.getTask(taskId,sessionId,conn);
                // A missing task is answered with 404 rather than failing on the calls below.
                if(task ==null){
                    log.error(new StringBuilder().append(" task of id#").append(taskId).append(" not exist!").toString());
                    return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));
                }
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                Task toTask = null;
                if (activity.getTaskCreationType().getValue() == 2 && activity.getPullTaskType().getValue() == 1){
                    // The dynamic path looks up the other task with kind 1; the other path uses
                    // kind 3.
                    toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 1, conn);
                    // A receiving task that is already status 3 and came from this task's user
                    // cannot be undone.
                    if (toTask.getStatusInt() == 3 && toTask.getFromUserId()!=null && toTask.getFromUserId().equals(task.getUserId())){
                        log.error(" current task can not been cancel transfer!");
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                }else{
                    toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 3, conn);
                    // On the non-dynamic path, cancelling is refused only when the receiving task
                    // is status 3, held by this task's target user, came from this task's user,
                    // and has assign type 3.
                    if(toTask.getStatusInt()== 3&&toTask.getUserId()!=null&&toTask.getUserId().equals(task.getTargetUserId())&&
                            toTask.getFromUserId()!=null&&toTask.getFromUserId().equals(task.getUserId())&& toTask.getAssignTypeInt()== 3){
                        log.error(" current task can not been cancel transfer!");
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                }
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                if (activity.getTaskCreationType().getValue() == 2 && activity.getPullTaskType().getValue() == 1){
                    taskStore.cancelTransferedDynamicTask(task.getAiid(), taskId, wfuser.getUserId(), curTime, conn);    
                }else{
                    String owner = toTask.getOwner();
                    // The receiving task's status is captured before the owner is worked out and
                    // is passed on to cancelToTask.
                    int status = toTask.getStatus().getValue();
                    // If the receiving task is status 1, ownership returns to the original user.
                    // If the receiving user owned it, ownership also returns, and the other tasks
                    // of the activity instance are updated to match. Otherwise the current owner
                    // stays.
                    if(toTask.getStatus().getValue()==1){
                        owner = task.getUserId();
                    }else{
                        if(toTask.getUserId().equals(owner)){
                            owner = task.getUserId();
                            taskStore .updateOwnerInfoOfOtherTasks(task.getAiid(), taskId, owner, conn);
                        }else{
                            owner = toTask.getOwner();
                            }
                    }
                    taskStore.cancelToTask(taskId, toTask.getTaskId(), owner, status, curTime, conn);
                }                
                if(MFSystemProperties.getInstance().isEnableAuditTrail()){
                    DataStruct transferInfo = new DataStruct();
                    transferInfo.setInitialString("taskId",task.getTaskId());
                    AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), wfuser.getUserId(), wfuser.getUserName(), request.getService(),transferInfo);
                }
            }finally{
                if(!EngineUtil.isGetConnByRequest()){
                    try{
                        if (conn!=null)
                            conn.close();
                    }
                    catch(SQLException e){
                        log.fatal("unable to close connection",e);
                    }
                }
            }
            return response;
        }catch(Exception e){
            log.error("cancel transfered task error",e);
            TraceHelper.logErrorWithStackTrace(log,e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
        }
    }

    /**
     * Undoes a substitution. The original task must be status 3 or have a target user, and the
     * substitute task must exist and not be status 3; otherwise the call answers 535.
     */
    private ServiceResponse cancelSubstitutedTask(ServiceRequest request){
        if(log.isDebugEnabled())
            log.debug(" cancel a substituted task");
        try{
            //getting basic info out of request
            MFUser wfuser = request.getWFUser();
            String sessionId = request.getSessionId();  
            ServiceResponse response = new ServiceResponse(200);
            String taskId = request.getInputParameterStr("taskId");
            if(taskId== null || taskId.trim().length()<=0){
                        return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));
            }
            Connection conn = null;
            TaskStore taskStore = TaskDAO.getTaskStore();
            try{
                conn = getConnection();                
                TaskVO task = (TaskVO)taskStore.getTask(taskId,sessionId,conn);
                // A task passes this check when its status is 3 or a target user is set.
                if(task.getStatus().getValue() != 3 && CommonUtil.isNullOrEmpty(task.getTargetUserId())){
                    log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been cancel substitute!").toString());
                    return new ServiceResponse(535, MFMessage.getInstance().get("ActivityIns.InvalidSubstitutedStatus"));
                }
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                try{                    
                    // The substitute task is looked up with kind 2.
                    Task toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 2, conn);
                    if(toTask==null || toTask.getStatus().getValue() == 3){
                        log.error(" target task complete already, can not been cancel!");
                        return new ServiceResponse(535, MFMessage.getInstance().get("ActivityIns.InvalidSubstitutedStatus"));
                    }
                    String owner = toTask.getOwner();
                    int status = toTask.getStatus().getValue();
                    // Unlike cancelling a transfer, a status 1 substitute leaves the task with no
                    // owner.
                    if(toTask.getStatus().getValue()==1){
                        owner = null;
                    }else{
                        if(toTask.getUserId().equals(owner)){
                            owner = task.getUserId();
                            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                            Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                            int assignType  = activity.getTaskCreationType().getValue();
                            // Creation types 3 and 4 skip updating the owner on the other tasks of
                            // the activity instance.
                            if(assignType != 4 && assignType != 3){
                                taskStore.updateOwnerInfoOfOtherTasks(task.getAiid(), taskId, owner, conn);
                            }

                        }else{
                            owner = toTask.getOwner();
                        }
                    }
                    taskStore.cancelToTask(taskId, toTask.getTaskId(), owner, status, curTime, conn);
                }catch(InvalidStatusException e){
                    e.printStackTrace();
                    return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidSubstitutedStatus"));
                }
                if(MFSystemProperties.getInstance().isEnableAuditTrail()){
                    DataStruct transferInfo = new DataStruct();
                    transferInfo.setInitialString("taskId",task.getTaskId());
                    AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), wfuser.getUserId(), wfuser.getUserName(), request.getService(),transferInfo);
                }
            }finally{
                if(!EngineUtil.isGetConnByRequest()){
                    try{
                        if (conn!=null)
                            conn.close();
                    }
                    catch(SQLException e){
                        log.fatal("unable to close connection",e);
                    }
                }
            }
            return response;
        }catch(Exception e){
            log.error("cancel substituted task error",e);
            TraceHelper.logErrorWithStackTrace(log,e);
            return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);
        }
    }
}
