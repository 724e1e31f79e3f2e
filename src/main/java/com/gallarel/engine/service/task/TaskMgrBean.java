/*
 * Serves task operations of a workflow engine through one string-dispatched entry point.
 * handleRequest stores the request's session id in curSessionId and passes the request to a
 * private handler. Each handler validates its input, opens connections with getConnection (and
 * getOrgConnection where user names or notifys are needed), and works through the task,
 * activity-instance, process-instance and template stores. It answers with a ServiceResponse code
 * plus an MFMessage text. Completing an automatic-finish activity enqueues a TransitActivityIns
 * request through MDBMessageSender, and sequential owners live in the semicolon-separated process
 * variable "m_owners_" plus the aiid. Connections are closed in finally blocks unless
 * EngineUtil.isGetConnByRequest() is true.
 */
package com.gallarel.engine.service.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskNotExist;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.ConditionHelper;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.form.api.MFormContext;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.task.TargetUserExistException;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.engine.foundation.task.InvalidStatusException;
import com.gallarel.api.identity.IdentityStore;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.engine.foundation.organization.OrganizationDAO;
import java.util.ArrayList;
import java.util.HashMap;
import com.gallarel.api.util.Page;
import com.gallarel.engine.service.activityins.InvalidGoBackException;
import java.util.Iterator;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.PullTaskType;
import com.gallarel.template.object.activity.TaskCreationType;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.api.instance.process.ProcessInsStatus;

public class TaskMgrBean extends MFServiceBean {
	/**
	 * Logs under the fixed category "MatrixLogic" rather than a name derived from this class, so
	 * any logging configuration meant to control this class's output has to target that category
	 * name.
	 */
	private static final Log log =  LogFactory.getLog("MatrixLogic");
	
	/** The name of this service.
	 *
	 * @return a string representation of the Process module name.
	 */
	public String getName() {
		// The name reported for this bean is "ProcessTmpl". The dispatcher below never compares
		// against it; it keys only on the service string carried by each request.
		return "ProcessTmpl";
	}

	/** The main entry method of Task Manage Service module, the bean will
	 * figure out what is the request type it will handle and redirect
	 * to a more detail-specific method.
	 *
	 * @param request Service request with input data.
	 * @return a service response.
	 */
	public ServiceResponse handleRequest(ServiceRequest request) {
		
		if(log.isDebugEnabled()){
			log.debug(" module: Task been called");
		}
		
		// Service names are compared with equals, so matching is exact and case-sensitive:
		// "ClaimTask" dispatches, but "claimTask" falls through to the 402 response at the end. A
		// null service name throws here, before any handler runs, and handleRequest has no catch
		// of its own to turn that into a response.
		String service = request.getService();
		
		//获取sessionid
		curSessionId = request.getSessionId();

		// curSessionId has just been set from this request. completeTask, gobackTask,
		// gobackToStarter and withdrawTask read that field, not the request, when they build the
		// asynchronous transition request or run escalation actions. The assignment must therefore
		// stay ahead of the dispatch, or those handlers would see the previous request's session.
		if (service.equals("ClaimTask")) {
			return this.claimTask(request);
		}
		else if (service.equals("CompleteTask")) {
			return this.completeTask(request);
		}
		else if (service.equals("ReleaseTask")) {
			return this.releaseTask(request);
		}
		else if (service.equals("GetTaskById")) {
			return this.getTaskById(request);
		}
		else if (service.equals("GetActivityInsByTaskId")) {
			return this.getActivityInsByTaskId(request);
		}
		else if (service.equals("GetTasksByActIID")) {
			return this.getTasksByActIID(request);
		}
		else if (service.equals("GetTasksByProcessIID")) {
			return this.getTasksByProcessIID(request);
		}
		else if (service.equals("QueryTasks")) {
			return this.queryTasks(request);
		}
		else if (service.equals("QueryTasksAndCounts")) {
			return this.queryTasksAndCounts(request);
		}
		else if (service.equals("QueryBizTaskCount")) {
			return this.queryBizTasksCount(request);
		}
		else if (service.equals("QueryTaskCount")) {
			return this.queryTaskCount(request);
		}
		else if (service.equals("QueryBizTasks")) {
			return this.queryBizTasks(request);
		}
		else if (service.equals("QueryBizTasksAndCounts")) {
			return this.queryBizTasksAndCounts(request);
		}
		else if (service.equals("TransferTask")) {
			return this.transferTask(request);
		}
		else if (service.equals("DeleteTask")) {
			return this.deleteTask(request);
		}
		else if (service.equals("CancelSubstitutedTask")) {
			return this.cancelSubstitutedTask(request);
		}
		else if (service.equals("CancelTransferedTask")) {
			return this.cancelTransferedTask(request);
		}
		else if (service.equals("GetProgramURL")) {
			return this.getProgramURL(request);
		}
		else if (service.equals("GetWIStatisticByProcess")) {
			// The service string "GetWIStatisticByProcess" maps to getTaskStatisticByProcName.
			// Callers address handlers only by these service strings, so renaming a method here
			// changes nothing for them, while renaming a string breaks them.
			return this.getTaskStatisticByProcName(request);
		}
		else if (service.equals("WithdrawTask")) {
			return this.withdrawTask(request);
		}
		else if (service.equals("GoBackTask")) {
			return this.gobackTask(request);
		}
		else if (service.equals("GoBackTaskToStarter")) {
			return this.gobackToStarter(request);
		}
		else if (service.equals("getTaskNumStatistic")) {
			return this.getTaskNumStatistic(request);
		}
		else if (service.equals("GetTaskHistoryById")) {
			return this.getTaskHistoryById(request);
		}
		else if (service.equals("QueryTaskHistorys")) {
			return this.queryTaskHistorys(request);
		}
		else if (service.equals("QueryTaskHistorysAndCounts")) {
			return this.queryTaskHistorysAndCounts(request);
		}
		else if (service.equals("UpdateTaskAttribute")) {
			return this.updateTaskAttribute(request);
		}
		else if (service.equals("IsWithdrawEnable")) {
			return this.isWithdrawEnable(request);
		}
		else if (service.equals("IsGobackEnable")) {
			return this.isGobackEnable(request);
		}
		else if (service.equals("CreateViewTask")) {
			return this.createViewTask(request);
		}else if (service.equals("CreateAssistTask")) {
			return this.createAssistTask(request);
		}
		else if (service.equals("FetchTask")) {
			return this.fetchTask(request);
		}
		
		// Any service string not matched above gets code 402. The message is the invalid-service
		// text followed by ": " and the name as received, so a request for "FooTask" reports that
		// exact name back to the caller.
		return new ServiceResponse(402,
				MFMessage.getInstance().get("Common.InvalidService")+": "+service);
	}
	  
	//当前请求的sessionid
	private String curSessionId;
	
	/**
	 * Checks out a task for the calling user. Only a _READY task is written to; a task already
	 * _CLAIMED by the same user is accepted again with 200 and no change. A task claimed by
	 * someone else, or suspended, terminated, completed or in any other status, yields 406 with a
	 * status-specific message. A blank taskId gives 404, a null lookup 532, TaskNotExist 415 and
	 * any other exception 412.
	 */
	private ServiceResponse claimTask(ServiceRequest request) {
		
		if(log.isDebugEnabled()){
			log.debug(" claim task been called");
		}
		
		MFUser user = request.getWFUser();
		String sessionId = request.getSessionId();
		
		Connection conn = null;

		try {
			String taskId = request.getInputParameterStr("taskId");
			
			//对taskId进行校验
			if (taskId == null || taskId.trim().length() <= 0) {

				return new ServiceResponse(404,
						MFMessage.getInstance().get("Task.InvalidTaskId"));
			}

			if(log.isDebugEnabled()){
				log.debug(" received taskId is:"+taskId);
			}	
			
			Task task = null;

			// The success response is created before the lookup and returned unchanged after the
			// connection handling. claimTask never sets return data on it, so a caller learns the
			// outcome only from the response code.
			ServiceResponse res = new ServiceResponse(200);

			try {
				//获取数据库连接
				conn = this.getConnection();

				TaskStore tss = TaskDAO.getTaskStore();

				//根据taskId从task库查询task
				task = tss.getTask(taskId, sessionId, conn);
				//若没找到task，则返回一个表示没找到task 的错误
				if (task == null) {

					if(log.isDebugEnabled()){
						log.debug(" the task #" + taskId + " doesn't exist");
					}	

					return new ServiceResponse(532,
							MFMessage.getInstance().get("Task.TaskNotExist"));
				}
				
			    // Status is compared as an int against the TaskStatus constants. Of the branches
			    // below, _READY is the only one that calls a writing store method; every other
			    // branch either returns an error or, for the owner re-claiming, writes nothing.
			    int status = task.getStatus().getValue();
				
				 //若task的状态为可用
				if (status == TaskStatus._READY) {
					
					// One timestamp is taken for the whole claim, so the task check-out and the
					// activity-instance lock record the same moment and can be matched up later.
					Timestamp curTime = new Timestamp(System.currentTimeMillis());
					ActivityInstanceStore ais = ActivityInstanceDAO.getActivityInstanceStore();
					
					TemplateMemoryStore tpts =TemplateDAO.getTemplateQueryStore();
					
					// Tasks with assign type 4 or 5 are checked out alone, with isLockedOthers
					// false. That path reads no activity template and leaves the activity
					// instance's status untouched. Every other assign type takes the
					// template-driven path, which also updates the activity instance.
					if(status == TaskStatus._READY){
										
						//if as claimed, another status
						if(task.getAssignTypeInt() == 5 || task.getAssignTypeInt() == 4){
							//set task status as checked out
							tss.checkOutTask(taskId, task.getAiid(), user, curTime, false, conn);
		
						}else{
							//get related activity template to prepare messages
							Activity tmp = tpts.getActivityTempl(task.getAtid(), conn);
		
							// isLockedOthers starts true and is handed to checkOutTask. It is
							// cleared only for PUSH_ALL_PARALLEL_TYPE and PUSH_ALL_SEQUENCE_TYPE;
							// every other creation type checks out with the flag true. After the
							// check-out, the activity instance is updated as locked with code 2,
							// using the same timestamp.
							boolean isLockedOthers = true;
		
							//for task creation types 4 and 3, should NOT lock others
							int createType = tmp.getTaskCreationType().getValue();
							if(createType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
									|| createType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE){
								
								isLockedOthers = false;
							}
							
							//set taskStatus as checked out
							tss.checkOutTask(taskId, task.getAiid(), user, curTime,isLockedOthers,  conn);
							
							//set activityInstanceStatus as locked
							ais.updateActivityInsAsLocked(task.getAiid(), curTime, 2, conn); 
						}						
					}

				} 
				else if (status == TaskStatus._CLAIMED) {
					//判断是否此人已经領取task
					if (!user.getUserId().equals(task.getOwner())){
						// Reached only when another user owns the claim. When the caller is the
						// owner, this branch is skipped and the 200 response goes back with
						// nothing written, so repeating a claim is harmless for its owner.
						log.error(" the task #" + taskId + " been checkouted by other already");
						return new ServiceResponse(406,
								MFMessage.getInstance().get("Task.IncorrectStatus"));
					}
					
				}
				else if (status == TaskStatus._SUSPENDED) {
					log.error(" the task #" + taskId + " been suspended already");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.SuspendedAlready"));
				}
				else if (status == TaskStatus._TERMINATED) {
					log.error(" the task #" + taskId + " been terminated already");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.TerminatedAlready"));
				}
				else if (status == TaskStatus._COMPLETED) {
					log.error(" the task #" + taskId + " been complete already");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.CompletedAlready"));
				}
				else {
					log.error(" the task #" + taskId + " has incorrect status");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.IncorrectStatus"));
				}
			} 
			catch (TaskNotExist wfe) {
				// TaskNotExist raised by the store maps to 415 with the generic
				// object-does-not-exist message. That differs from the 532 returned when getTask
				// simply yields null, so callers checking for a missing task must handle both
				// codes.
				log.fatal("Unable to claim task", wfe);
				TraceHelper.logErrorWithStackTrace(log, wfe);
				ServiceResponse sr = new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
				return sr;
			}
			finally {
				// When EngineUtil.isGetConnByRequest() is true, the connection is not closed here.
				// Otherwise it is closed even on the early error returns above, because a return
				// inside the try still runs this finally block. A failure while closing is only
				// logged and does not change the response already chosen.
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return res;
		} catch (Exception ex) {
			// Any other exception, including a failure in the store calls or a null user, becomes
			// 412 with the internal-error message. The exception object travels back inside the
			// response.
			log.error("claim task error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),
					ex);
		}
	}
	/**
	 * Finds the activity instance that owns a task and returns it under the key
	 * "ActivityInstance". getActivityInsByUserAndTaskId receives the calling user and the session
	 * id along with the taskId, so the store decides what this caller may see. A null result gives
	 * 532, ActivityInsNotExistException gives 415, a blank taskId 404 and any other exception 412.
	 */
	private ServiceResponse getActivityInsByTaskId(ServiceRequest request) {
		if(log.isDebugEnabled()){
			log.debug(" get activity instance of current by taskId");
		}
		
		try{
			MFUser user = request.getWFUser();
			
			String sessionId = request.getSessionId();
			String taskId = request.getInputParameterStr("taskId");
			
			if (taskId == null || taskId.trim().length() <= 0) {
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Task.InvalidTaskId"));
			}
			
			Connection conn = null;
			ServiceResponse res = new ServiceResponse(200);
		
			try {
				ActivityInstance actInstance = null;
				conn = this.getConnection();
				
				ActivityInstanceStore activityInsStore = ActivityInstanceDAO.getActivityInstanceStore();
				//根据taskID查询当前活动实例对象
				actInstance = activityInsStore.getActivityInsByUserAndTaskId(user,taskId,sessionId,conn);
				if (actInstance == null) {
					log.fatal(" the activity instance by taskId#" + taskId + " doesn't exist");
					return new ServiceResponse(532,
							MFMessage.getInstance().get("Task.TaskNotExist"));
				}
				//将查詢到的活动实例放在reurn data当中
				res.setReturnData("ActivityInstance", actInstance);
			}
			catch (ActivityInsNotExistException wfe) {
				log.fatal("Unable to get Activity Instance by activity instance id", wfe);
				ServiceResponse sr = new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
				return sr;
			}
			finally {
				if (!EngineUtil.isGetConnByRequest()) {
					try {
						if (conn != null) {
							conn.close();
						}
					}
					catch (SQLException e) {
						log.fatal("unable to close connection", e);
					}
				}
			}
			return res;
		}catch (Exception ex) {
			log.error("get activity instance by task id", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),
					ex);
		}
	}
	

   
   
    /**
     * Completes a claimed task owned by the caller and moves its activity instance on. Assign
     * types 4 and 5 only complete the task. Other tasks split two ways. Without an owner list, a
     * creation type other than the two push-all types finishes the activity instance at once.
     * Push-all types, or activities with a stored owner list, run single-completion actions and
     * notifys first. They record the working time, then decide whether the whole activity instance
     * is done, possibly handing it to the next owner instead.
     */
    private ServiceResponse completeTask(ServiceRequest request)
   {
       if(log.isDebugEnabled())
           log.debug(" complete task been called"); 

       MFUser user = request.getWFUser();
       String sessionId = request.getSessionId();
       Connection conn = null;
       Connection orgConn = null;
       try
       {
           String taskId = request.getInputParameterStr("taskId");
           if(taskId == null || taskId.trim().length() <= 0)
              return new ServiceResponse(404,
                                         MFMessage.getInstance().get("Task.InvalidTaskId"));
           
           // The following-activity ids and performer objects are read once here. followingTid
           // also goes to the single-completion actions, and all of them are copied into the
           // TransitActivityIns request whenever one is sent. completeTask itself does not
           // otherwise interpret them.
           String followingTid = request.getInputParameterStr("followingTdid");
           String followingAtid = request.getInputParameterStr("followingAdid");
           Object membersObj = request.getInputParameterObj("ActivityACEMembers");
           Object performersListObj = request.getInputParameterObj("performersList");
           // A non-Map value under "followingTidAndOwners" fails this cast. That exception is
           // caught by the outer catch and yields 412 before any task is touched.
           Map followingTidAndOwners = (Map)request.getInputParameterObj("followingTidAndOwners");
           if(log.isDebugEnabled())
               log.debug(" received taskId is:" + taskId);

           ServiceResponse response = new ServiceResponse(200);
           TaskStore taskStore;
           AsyncServiceRequest newRequest;

           try
           {
               conn = getConnection();
               taskStore = TaskDAO.getTaskStore();
               
               // Check whether the task exists or not.
               Task task = taskStore.getTask(taskId, sessionId , conn);
               if(task == null)
               {
                   log.fatal(" the task #" + taskId + " doesn't exist");
                   return new ServiceResponse(532,
                                              MFMessage.getInstance().get("Task.TaskNotExist"));
               }
               
               // The checks run in a fixed order: _READY is refused before ownership is tested,
               // and ownership before the remaining statuses. A completed task owned by someone
               // else therefore gets 536, not the completed-task handling. Example: owner u2,
               // status completed, caller u1 gives 536, while caller u2 gets 200 with the error
               // marker.
               int status = task.getStatus().getValue();
               if(status == TaskStatus._READY)
               {
                   log.fatal(" the task #" + taskId + " must be claimed first");
                   return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
               }
               else if(!(user.getUserId().equals(task.getOwner())))
               {
                   log.fatal(" the task #" + taskId + " claimed by other already");
       			   return new ServiceResponse(536,
                                              MFMessage.getInstance().get("Task.LockedAlready"));
               }
               else if(status == TaskStatus._COMPLETED)
               {
                   // add error info to request attribute
                   log.error(" the task #" + taskId + " been complete already");
                   // A task that is already completed is not reported with an error code. The
                   // response stays 200, and the marker "WF_INVALID_INSTANCE_STATUS" is stored in
                   // MFormContext as request attribute "matrixErrorInfo", so the error shows only
                   // through that attribute.
                   MFormContext.setRequestAttribute("matrixErrorInfo","WF_INVALID_INSTANCE_STATUS");                   
                   return response;
               }
               else if(status == TaskStatus._SUSPENDED)
               {
                   log.error(" the task #" + taskId + " been suspended already");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.SuspendedAlready"));
               }
               else if(status == TaskStatus._TERMINATED)
               {
                   log.error(" the task #" + taskId + " been terminated already");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.TerminatedAlready"));
               }
               else if(status != TaskStatus._CLAIMED)
               {
                   log.error(" the task #" + taskId + " has incorrect status");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.IncorrectStatus"));
               }
                      
               // One timestamp serves the task completion, the activity-instance marking and any
               // task created for the next owner, so every row written by this call carries the
               // same time.
               Timestamp curTime = new Timestamp(System.currentTimeMillis());
               
               // Assign types 4 and 5 only complete this task with code 3 and a working duration
               // of 0.0. They never touch the activity instance, sibling tasks, the owner list,
               // the audit trail or any transition.
               if(task.getAssignTypeInt() == 5 || task.getAssignTypeInt() == 4)
               {
            	   taskStore.completeTask(task.getAiid(), taskId, 3, curTime, false, 0.0, conn); 
               }
               else
               {
            	   ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
	
				   TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
		           Activity activity = templateQueryStore.getActivityTempl(task.getAtid(),conn);
		           int taskCreationType = activity.getTaskCreationType().getValue();
				   
				   // When the add-sequence system property is on and the creation type is not
				   // push-all, a non-blank stored owner list switches to following-user mode. That
				   // mode routes this completion through the owner-list branch below even for
				   // ordinary creation types. A blank or missing variable leaves the mode off.
				   boolean isAddSequenceEnable = MFSystemProperties.getInstance().isAddSequenceItemEnable();
				   boolean followingUserMode = false;
				   String followingUserIds = null;
				   
				   if(isAddSequenceEnable && taskCreationType !=TaskCreationType.PUSH_ALL_PARALLEL_TYPE && taskCreationType !=TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
	        	   {// the remaining owners of the activity instance are kept in a process variable
					   // Variable name example: aiid "30" gives "m_owners_30". The owner-list
					   // branch below and transferTask build the same name, so the three
					   // constructions must stay identical or they will read and write different
					   // variables.
					   String ownersVName = new StringBuilder().append("m_owners_").append(task.getAiid()).toString();
					   if(processStore == null)
						   processStore = ProcessInstanceDAO.getProcessInstanceStore();
					   String storedOwnerIds = (String)processStore.getProcessInsVariable(task.getPiid(), ownersVName, conn);
					   if(storedOwnerIds != null && storedOwnerIds.trim().length()>0)
					   {
						   followingUserIds = storedOwnerIds;
						   followingUserMode = true;
					   }
				   }
				   
				   // Taken when there is no owner list and the creation type is not push-all. In
				   // that case this single completion finishes the activity instance, with no
				   // waiting for other tasks or owners.
				   if(!followingUserMode && taskCreationType!=TaskCreationType.PUSH_ALL_PARALLEL_TYPE && taskCreationType!=TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
				   {
					   ActivityInstanceStore activityStore = null;

					   //the keepTasksFlag is false, when the activity is finished, it's tasks are deleted
		               if(!activity.getKeepTasksFlag())
		               {
		            	   if(activityStore == null)
		            		   activityStore = ActivityInstanceDAO.getActivityInstanceStore();
		            	   
		            	   //mark current task as completed, other incompleted tasks of the activity instance will be deleted when the activity instance is completed.
		            	   //keep releated workitems when activiy finished completely.
		            	   boolean isKeepWIs = (MFSystemProperties.getInstance()).isKeepReleWIs();
		                   // When the template does not keep tasks, the activity instance is
		                   // marked executed with code 6 before the task is completed. isKeepWIs,
		                   // read from system properties, is handed to completeTask.
		                   activityStore.markExecuted(task.getAiid(),user.getUserId(),curTime,6,false,conn);
		                   taskStore.completeTask(task.getAiid(), taskId, 3, curTime, isKeepWIs, 0.0, conn);
		                   
		                   // For manual finish mode, the other uncompleted tasks of the activity
		                   // instance are deleted unless isKeepWIs is set. With automatic finish
		                   // mode, they are not deleted in this step.
		                   if(activity.getFinishMode().getValue() ==AutomationMode._MANUAL_TYPE && taskCreationType!=TaskCreationType.PUSH_ALL_PARALLEL_TYPE && taskCreationType!=TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
		                   {
		                       if(!isKeepWIs){ taskStore.deleteUnCompletedTasks(task.getAiid(), conn);}
		                   }
		               }
		               else
		               {
		            	   // With the keep-tasks flag on, only this task is completed. The
		            	   // activity instance is neither marked executed nor cleared of its
		            	   // sibling tasks in this branch.
		            	   taskStore.completeTask(task.getAiid(), taskId, 3, curTime, false, 0.0, conn);
		               }
		
		               // Automatic finish mode hands further processing to the asynchronous
		               // TransitActivityIns service of module "ActivityIns" on the transition
		               // queue, keyed by the task's aiid. Manual finish mode sends nothing from
		               // here.
		               if(activity.getFinishMode().getValue() ==AutomationMode._AUTOMATIC_TYPE)
		               {
		            	   newRequest = new AsyncServiceRequest();
		                   newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		                   newRequest.setModule("ActivityIns");
		                   newRequest.setWFUser(user);
		                   newRequest.setSessionId(curSessionId);
		                   newRequest.setService("TransitActivityIns");
		                   newRequest.setInputParameter("aiid", String.valueOf(task.getAiid()));   
		
		                   // Optional hints are copied only when present: blank following ids and
		                   // null objects are simply not set on the request, so the receiver never
		                   // sees empty values for them.
		                   if(followingTid !=null && followingTid.trim().length() > 0)
		                	   newRequest.setInputParameter("followingTdid",followingTid);
				           if(followingAtid != null && followingAtid.trim().length() > 0)
				               newRequest.setInputParameter("followingAdid",followingAtid);
		                   if(membersObj != null)
		                	   newRequest.setInputParameter("performers",membersObj);
		                   if(performersListObj != null)
		                	   newRequest.setInputParameter("performersList",performersListObj);
		                   if(followingTidAndOwners != null)
		                	   newRequest.setInputParameter("followingTidAndOwners",followingTidAndOwners);
	 	                   // The send runs inside the try, after the task was already completed
	 	                   // through conn. A failure here propagates to the outer catch and yields
	 	                   // 412, even though those writes have been issued.
	 	                   MDBMessageSender.send(newRequest);
		               }
				   }
				   else
				   {
					   // Owner-list and push-all branch: the activity's single-completion actions
					   // and notifys are looked up first. Process data is loaded only when at
					   // least one of them exists; otherwise it stays null until a later step
					   // needs it.
					   List actions = activity.getActionsByEventType(EventType._SINGLECOMPLETED);
					   List notifys = activity.getNotifysByEventType(EventType._SINGLECOMPLETED);
					   
					   ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					   ActivityInstance actIns = activityStore.getActivityInsById(task.getAiid(), false, conn);
					   
					   ProcessData processData = null;
					   // The process instance is read once for query use and passed to the actions
					   // and notifys. It also supplies the starter for the terminate-condition
					   // evaluation below.
					   ProcessInstance procInstance = processStore.getProcessInsByIdForQuery(task.getPiid(),conn);
					   if(actions.size() > 0 || notifys.size() > 0)
					   {
						   processData = processStore.getProcessInsData(task.getPiid(), conn);
						   
						   if(actions.size()>0)
						       //execute the ActivityComplete actions
					    	   EscalationActionHelper.executeActCompleteActions(actions,(DataStruct)processData,procInstance,actIns,user,followingTid,curSessionId,conn);
						   
						   if(notifys.size() > 0)
						   {
							   // The organization connection is opened only when notifys must be
							   // sent. It is closed together with conn in the finally block.
							   orgConn = getOrgConnection();
						       //send the notify to the users 
						       NotifyHelper.executeNotifys(notifys,procInstance,actIns,(DataStruct)processData,user,conn,orgConn); 
						   }
					   }
					   
					   // Here isKeepWIs is fixed to false, unlike the first branch, which reads
					   // the keep-related-work-items system property.
					   boolean isKeepWIs = false;
		               DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
		               // Working time is computed from the activity's deadline info, the process
		               // data and the task's received date. A negative result is clamped to 0
		               // before being stored with the completion, so -5.0 is written as 0.0.
		               double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo,(ProcessDataVO)processData, task.getReceivedDate());
		               if(workingDuration < 0)
		            	   workingDuration = 0;

				       taskStore.completeTask(task.getAiid(), taskId, 3, curTime, isKeepWIs, workingDuration, conn);
		               
		               // assignType holds the creation type again. Together with
		               // followingUserMode, it selects how completion of the whole activity
		               // instance is decided below.
		               int assignType = activity.getTaskCreationType().getValue();
		               boolean isAllCompleted = false;
		               
					   // check the TerminatedMultiCondition
					   boolean evalFlag = false;
					   // A non-blank terminate-multi condition is evaluated against the process
					   // data, loaded now if the actions step skipped it, and the process data
					   // name map. A true result ends the activity instance regardless of
					   // remaining owners or open tasks.
					   com.gallarel.template.object.Condition terminateCondition = activity.getTerminateMultiCondition();
					   if(terminateCondition !=null && terminateCondition.getValue() !=null && terminateCondition.getValue().trim().length() >0)
					   {
						   // get the data name map and the process data
						   java.util.Map nameMap = templateQueryStore.getProcessDataNameMap(task.getPtid(), conn);

						   if(processData == null)
						       processData = processStore.getProcessInsData(task.getPiid(), conn);
						   evalFlag = ConditionHelper.evaluate(task.getPiid(), task.getAiid(), terminateCondition, (DataStruct)processData, nameMap, procInstance.getStarter(), task.getStarterId(), user ,conn);
					   }
					   
					   // When the TerminatedMultiCondition is satisfied, all tasks count as completed.
					   if(!evalFlag)
					   {
					       // For push-all parallel without an owner list, the store decides
					       // whether every task of the activity instance is done. Push-all
					       // sequence and following-user mode consume the "m_owners_" list
					       // instead.
					       if(!followingUserMode && assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE)
					    	   isAllCompleted = taskStore.isActivityInsCompleted(task.getAiid(), conn);
					       else
					       { 
						       // The list read earlier is reused when present; otherwise it is
						       // read now. A missing variable (null) means there is no queue, so
						       // the activity instance counts as complete at once.
						       String nextUsers = followingUserIds;
						       String ownersVName = new StringBuilder().append("m_owners_").append(task.getAiid()).toString();
						       if(nextUsers == null)
						       {
							       if(processStore == null)
							    	   processStore = ProcessInstanceDAO.getProcessInstanceStore();
							      	nextUsers = (String)processStore.getProcessInsVariable(task.getPiid(), ownersVName, conn);
						       }
						       
						       if(nextUsers == null)
						    	   isAllCompleted = true;
						       else
						       {
						    	   // take the next owner off the owner list
						    	   StringTokenizer stringtokenizer = new StringTokenizer(nextUsers);
						    	   // Trace for the stored list "u2;u3": the token is "u2", "u3" is
						    	   // stored back, and a task is created for u2. On the next
						    	   // completion, "u3" equals its token, so the list becomes "" and
						    	   // isAllCompleted is set, yet a task is still created for u3 and
						    	   // the method returns. With "" stored, no token is found and
						    	   // nextUserId stays "". Control then falls through to
						    	   // markExecuted and the transition.
						    	   String nextUserId="";
						    	   if(stringtokenizer.hasMoreTokens())
						    	   {
						    		   // The tokenizer was built with whitespace delimiters, but
						    		   // nextToken(";") switches it to ';', so the first entry is
						    		   // cut at the first semicolon. User ids kept in this list
						    		   // must therefore not contain ';'.
						    		   nextUserId = stringtokenizer.nextToken(";");
						    	   }
						    	   // The next User of the next AI 
						    	   if(nextUsers.equals(nextUserId))
						    	   {
						    		   //The nextUsers just has one element
						    		   nextUsers = "";
						    	   }
						    	   else
						    	   {
						    		   // The remainder starts after the token plus one separator.
						    		   // For "u2;u3", the token length 2 plus 1 gives
						    		   // substring(3), which is "u3".
						    		   nextUsers = nextUsers.substring(nextUserId.trim().length()+1);
						    	   }
						    	   
						    	   // no owners left: the activity instance is completed
						    	   if(nextUsers == null || nextUsers.trim().length() == 0)
						    	   {
						    		  isAllCompleted = true; 
						    	   }
						    	   // The shortened list is written back before the next task is
						    	   // created, so the next completion of this activity instance
						    	   // starts from the following entry.
						    	   processStore.updateProcessInsVariable(task.getPiid(), ownersVName, 1, nextUsers, conn);
						    	   
						    	   if(!CommonUtil.isNullOrEmpty(nextUserId))
						    	   {
						    		   // With an owner left to serve, the activity instance is
						    		   // completed with code 3. A fresh task with assign type
						    		   // ASSIGNED and status 1 is then created for that single
						    		   // user on the same activity instance, so the instance
						    		   // continues with the new owner instead of transitioning.
						    		   activityStore.completeActivityIns(task.getAiid(), user.getUserId(), curTime, 3, 0.0,false, conn);
						    		   Set availableUsers = new HashSet();
						    		   availableUsers.add(nextUserId);
						    		   taskStore.createTasksOfActivity((ActivityInstanceVO)actIns, curTime, null, null, AssignType.ASSIGNED, 1, availableUsers, conn);
						    		   
						    		   // load the process data
						    		   if(processData == null)
						    			   processData = processStore.getProcessInsData(task.getPiid(), conn);
						    		   
						               // Runs only when the event system property is on. Otherwise
						               // no scheduler is touched, while the escalation, notify and
						               // timeout set-up below still runs.
						               if(MFSystemProperties.getInstance().isEventEnable())
						               {
						            	   //remove the scheduled events of the activity instance
						            	   SchedulerFactory schedFact = new StdSchedulerFactory();
						            	   Scheduler sched = schedFact.getScheduler();
						            	   // The job name is "<ptid>-<piid>-<aiid>", e.g.
						            	   // "7-12-30". Deleting it stops the scheduled events of
						            	   // the instance before escalations, notifys and the
						            	   // time-out trigger are set up again for the new owner.
						            	   final String jobName = new StringBuilder().append(actIns.getPtid()).append("-").append(actIns.getPiid()).append("-").append(actIns.getAiid()).toString();
						            	   final String groupName = "activity-%";
						            	   sched.deleteJob(jobName, groupName);			            	   
						               }
						    		   // use actIns to contruct the new Actions, notifys and time-out trigger
					    	   	       EscalationActionHelper.initActivityEscalationActions(activity, (ActivityInstanceVO)actIns, (DataStruct)processData);
					    	   	       NotifyHelper.initActivityNotifys(activity, (ActivityInstanceVO)actIns, (DataStruct)processData);
					    	   	       // A timeout trigger is created only when the activity
					    	   	       // instance has an expiry date. It fires at that date plus
					    	   	       // 200 ms: an expiry of 12:00:00.000 gives a trigger at
					    	   	       // 12:00:00.200.
					    	   	       if(actIns.getExpiredDate() != null)
					    	   	    	   EscalationActionHelper.createActTimeOutTrigger(activity, actIns, new Timestamp(actIns.getExpiredDate().getTime() + 200L));
					    	   	       // Returning here skips markExecuted, the transition request
					    	   	       // and the audit-trail entry. The finally block still
					    	   	       // handles both connections.
					    	   	       return response;
						    	   }
						       }
					       }
					   }
					   else
					   {
						   // A satisfied terminate condition completes the whole activity instance
						   // at once. For push-all parallel, the tasks still open are deleted;
						   // other creation types leave theirs in place.
						   isAllCompleted = true;
					       if(assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE)
					       {// drop the remaining tasks of the activity instance
							   taskStore.deleteUnCompletedTasks(task.getAiid(), conn);
					       }
					   }
					    
					   // Every completion that reaches this line marks the activity instance
					   // executed with code 6, whether or not isAllCompleted is true. Only the
					   // transition below depends on that flag.
					   activityStore.markExecuted(task.getAiid(),user.getUserId(),curTime,6,false,conn);
		               
					   // Unlike the first branch, this one sends the transition only when the
					   // whole instance is done. It also passes followingTid under both
					   // "followingTdid" and "followingTid".
					   if(activity.getFinishMode().getValue() ==AutomationMode._AUTOMATIC_TYPE && isAllCompleted)
	                   {
	                	   newRequest = new AsyncServiceRequest();
	                       newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
	                       newRequest.setModule("ActivityIns");
	                       newRequest.setWFUser(user);
	                       newRequest.setSessionId(curSessionId);
	                       newRequest.setService("TransitActivityIns");
	                       newRequest.setInputParameter("aiid", String.valueOf(task.getAiid()));   
	
	                       if(followingTid !=null && followingTid.trim().length() > 0)
		                   {   
		                	   newRequest.setInputParameter("followingTdid",followingTid);
		                	   newRequest.setInputParameter("followingTid",followingTid);
		                   }
	                       if(followingAtid != null && followingAtid.trim().length() > 0)
	                           newRequest.setInputParameter("followingAdid",followingAtid);
	                       if(membersObj != null)
	                    	   newRequest.setInputParameter("performers",membersObj);
	                       if(performersListObj != null)
	                    	   newRequest.setInputParameter("performersList",performersListObj);
		                   if(followingTidAndOwners != null)
		                	   newRequest.setInputParameter("followingTidAndOwners",followingTidAndOwners);
		                   
	 	                   MDBMessageSender.send(newRequest);
	                   }
				   }
				   
				   // create work item audit trail history
				   if(MFSystemProperties.getInstance().isEnableAuditTrail())
				   {
					   DataStruct historyInfo = null;
					   AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), user.getUserId(), user.getUserName(), request.getService(), historyInfo);
				   }
               }
           }
           catch(TaskNotExist wfe)
           {
               log.fatal("Unable to get Workitem by task id", wfe);
 		       return new ServiceResponse(415,
                                          MFMessage.getInstance().get("Common.ObjectDoesnotExist"),wfe);
           }
           catch(TemplateNotExist te)
           {
               // TemplateNotExist raised by the template store maps to 512 with the
               // template-not-exist message.
               log.fatal("Unable to get Process Template by template id", te);
               return new ServiceResponse(512,
                                          MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"),te);
           }
           finally
           {
               if(!EngineUtil.isGetConnByRequest())
               {
                   try
                   {
                       if(conn != null){conn.close();}
                       if(orgConn != null){orgConn.close();}
                   }
                   catch(SQLException sqle)
                   { log.fatal("unable to close connection", sqle);}
               }
           }
           return response;	       
       }
       catch(Exception e)
       {
           e.printStackTrace();
           log.error("complete task error", e); 
           TraceHelper.logErrorWithStackTrace(log, e);
           return new ServiceResponse(412,
                                      MFMessage.getInstance().get("Common.InternalError"),e);
       }        
   }


	
	//****************** Task Operation Service **********************
		/**
		 * release task,only release task which in checked out status.
		 * any error is returned as an error response.
		 * 
		 * @param serviceRequest user release task service request
		 * return
		 *         ServiceResponse
		 */
		private ServiceResponse releaseTask( ServiceRequest serviceRequest )
		{
			if( log.isDebugEnabled() )
				log.debug( " release task been called" );

			MFUser wfUser = serviceRequest.getWFUser();
			String sessionId = serviceRequest.getSessionId();
			Connection conn = null;
			try
			{
				String taskId = serviceRequest.getInputParameterStr( "taskId" );
				if( taskId == null || taskId.trim().length() <= 0 )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Task.InvalidTaskId" ) );
				if( log.isDebugEnabled() )
					log.debug( new StringBuilder().append( " received taskId is:" ).append( taskId ).toString() );
				
				ServiceResponse successResponse = new ServiceResponse( 200 );
				try  
				{
					conn = getConnection();
					TaskStore taskStore = TaskDAO.getTaskStore();
					Task task = taskStore.getTask( taskId, sessionId , conn);
				
					if( task == null )
					{
						log.error( new StringBuilder().append( " the task #" ).append( taskId  )
								.append( " doesn't exist" ).toString() );
						return new ServiceResponse( 532 , MFMessage.getInstance().get( "Task.TaskNotExist" ) );
					}	
					
					// Raw status values are switched on here. 5, 4 and 3 return 406 with the
					// suspended, terminated and completed messages, 2 proceeds with the release,
					// and any other value is refused with the incorrect-status message.
					int taskStatus = task.getStatus().getValue();
					switch ( taskStatus )
					{
					   case 5:
						    log.error( new StringBuilder().append( " the task #" ).append( taskId  )
									.append( " been suspended already" ).toString() );	
						    return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.SuspendedAlready" ) );
					   case 4:
						    log.error( new StringBuilder().append( " the task #" ).append( taskId  )
									.append( " been terminated already" ).toString() );							   
						    return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.TerminatedAlready" ) );
					   case 3:
						    log.error( new StringBuilder().append( " the task #" ).append( taskId  )
									.append( " been complete already" ).toString() );	
						    return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.CompletedAlready" ) );
					   case 2: //if the task in checked out status, then operate the task
					   break;
					   default:
						    log.error( new StringBuilder().append( " the task #" ).append( taskId  )
									.append( " has incorrect status" ).toString() );		
						    return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.IncorrectStatus" ) );
					}
					Timestamp curTime = new Timestamp( System.currentTimeMillis() );
					try
					{
						// Assign types 4 and 5 release only this task and return at once, without
						// the activity-instance status update that the other paths perform.
						if( task.getAssignTypeInt() == 5 || task.getAssignTypeInt() == 4 )
						{
							//only release this task, not all the tasks of activity instance
							taskStore.releaseTask( task.getAiid(), taskId, curTime , conn );
							return successResponse;
						}
						else
						{
							TemplateMemoryStore tmplStore = TemplateDAO.getTemplateQueryStore();
					    	Activity actTmpl = tmplStore.getActivityTempl( task.getAtid() , conn);
							// For the push-all creation types only this task is released. For
							// every other type, releaseTasksOfActIns releases all tasks of the
							// activity instance on behalf of wfUser, matching claimTask, which
							// checks out those types with isLockedOthers true.
							if( actTmpl.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_PARALLEL_TYPE
									|| actTmpl.getTaskCreationType().getValue() == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
							{
								//only release current task
								taskStore.releaseTask( task.getAiid(), taskId, curTime , conn );
							}
							else
							{
								//release all the tasks of the activity instance
								taskStore.releaseTasksOfActIns( task.getAiid(), wfUser, curTime , conn );
							}
						}
					}
					catch ( TaskNotExist wfe )
					{
						 // TaskNotExist raised by the release itself is reported as 406 with the
						 // incorrect-status message. TaskNotExist from the initial lookup is
						 // caught further out and gives 415 instead.
						 log.error( new StringBuilder().append( " the task #" ).append( taskId  )
								.append( " has incorrect status or the task not exist!" ).toString() );	
						 return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.IncorrectStatus" ) );
					}
					//update activity instance state
					ActivityInstanceStore aiStroe = ActivityInstanceDAO.getActivityInstanceStore();
					// After a successful non-4/5 release, the activity instance status is updated
					// with code 1 and the same timestamp as the release.
					aiStroe.updateActivityInsStaus( task.getAiid(), curTime , 1, conn );
					return successResponse; 
				}
				catch ( TaskNotExist wfe )
				{
					log.fatal( "Unable to get Workitem by task id", wfe );
					return new ServiceResponse( 415 , MFMessage.getInstance().get(
							"Common.ObjectDoesnotExist" ) , wfe );
				} 
				catch ( TargetUserExistException tuee )
				{
					// A TargetUserExistException from the store maps to 533 with the
					// transfer-target-exists message.
					log.fatal( new StringBuilder().append( "Unable to checkout task #" ).append( taskId  )
							.append( ", target user exist already" ).toString(), tuee );
					return new ServiceResponse( 533 , MFMessage.getInstance().get(
							"Task.TransferToUserExistAlready" )  , tuee );
				} finally {
					if(!(EngineUtil.isGetConnByRequest())){
						try{
							if(conn != null){
								conn.close();
							}
						} catch(SQLException e){
							log.fatal("unable to close connection",e);
						}
					}
				}
			}
			catch ( Exception e )
			{
				log.error( "release task error", e );
				TraceHelper.logErrorWithStackTrace(log, e);
				return new ServiceResponse( 412 , MFMessage.getInstance().get(
						"Common.InternalError" ) , e );
			}
		}
		
		/**
		 * Stores one extended attribute on a task. The taskId must be non-blank, and the trimmed
		 * attribute name must pass ExtendAttribute.validate, or 404 is returned. The value is
		 * taken as given, null included. No task lookup or status check comes first, so
		 * updateTaskExAttribute alone decides what happens for an unknown task id.
		 */
		private ServiceResponse updateTaskAttribute( ServiceRequest serviceRequest )
		{
			if( log.isDebugEnabled() )
				log.debug( " update the extend attribute of task been called" );

			Connection conn = null;
			try
			{
				String taskId = serviceRequest.getInputParameterStr( "taskId" );
				if( taskId == null || taskId.trim().length() <= 0 )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Task.InvalidTaskId" ) );
				String attName = serviceRequest.getInputParameterStr( "attributeName" );
				if( attName == null || attName.trim().length() <= 0 || !ExtendAttribute.validate( attName.trim() ) )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Common.InvalidInputData" ) );
				String value = serviceRequest.getInputParameterStr( "value" );
				
				if( log.isDebugEnabled() )
					log.debug( new StringBuilder().append( " received taskId is:" ).append( taskId ).toString() );
				
				ServiceResponse successResponse = new ServiceResponse( 200 );
				try  
				{
					conn = getConnection();
					TaskStore taskStore = TaskDAO.getTaskStore();
					taskStore.updateTaskExAttribute( taskId, attName, value , conn);
					
					return successResponse;
				}
				finally
				{
					if (!(EngineUtil.isGetConnByRequest()))
					{
						try{
							if (conn != null)
								conn.close();
						}catch(SQLException e){
							log.fatal("unable to close connection",e);
						}
					}
				}
			}
			catch ( Exception e )
			{
				log.error( "update task attribute error", e );
				TraceHelper.logErrorWithStackTrace(log, e);
				return new ServiceResponse( 412 , MFMessage.getInstance().get(
						"Common.InternalError" ) , e );
			}
		}
		
		/**
		 * delete task by task id, if any exception, error message will be return.
		 * 
		 * @param serviceRequest user delete task service request
		 * return 
		 *         ServiceResponse
		 */
		private ServiceResponse deleteTask( ServiceRequest serviceRequest )
		{
			if( log.isDebugEnabled() )
				log.error( " delete task been called");

			MFUser wfUser = serviceRequest.getWFUser();
			String sessionId = serviceRequest.getSessionId();
			Connection conn = null;
			try
			{
				String  taskId = serviceRequest.getInputParameterStr( "taskId" );
				if( taskId == null || taskId.trim().length() <= 0 )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Task.InvalidTaskId" ) );
				
				if( log.isDebugEnabled() )
					log.debug( new StringBuilder().append( " received taskId is:" ).append( taskId ).toString() );
				
				ServiceResponse successResponse = new ServiceResponse( 200 );
				try  
				{
					conn = getConnection();
					TaskStore taskStore = TaskDAO.getTaskStore();	
					// The task is loaded before deletion so that its owner and names are still
					// available for the audit record once deleteTask has removed it. A null result
					// stops the method with 532.
					Task task = taskStore.getTask( taskId, sessionId , conn);
					if( task == null )
					{
						log.error( new StringBuilder().append( " the task #" ).append( taskId  ).append( " doesn't exist" ).toString() );
						return new ServiceResponse( 532 , MFMessage.getInstance().get( "Task.TaskNotExist" ) );
					}
					// Deletion runs regardless of the task's status or owner; the store receives
					// wfUser along with the id.
					taskStore.deleteTask(taskId, wfUser , conn);
					if (MFSystemProperties.getInstance().isEnableAuditTrail())
	        	 	{
						// The audit record carries the deleted task's owner under "Task Owner",
						// with the caller as actor and the service name as the action.
						DataStruct ds= new DataStruct();
						ds.setInitialString("Task Owner", task.getOwner() );
						AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), 
								wfUser.getUserId(), wfUser.getUserName() , serviceRequest.getService(),ds);
	        	 	}
					return successResponse; 
				}
				catch ( TaskNotExist wfe )
				{
					log.fatal( "Unable to get Workitem by task id", wfe );
					return new ServiceResponse( 415 , MFMessage.getInstance().get(
							"Common.ObjectDoesnotExist" ) , wfe );
				} 
				finally {
					if(!(EngineUtil.isGetConnByRequest())){
						try{
							if(conn != null){
								conn.close();
							}
						} catch(SQLException e){
							log.fatal("unable to close connection",e);
						}
					}
				}
			}
			catch ( Exception e )
			{
				log.error( "delete task error", e );
				TraceHelper.logErrorWithStackTrace(log, e);
				return new ServiceResponse( 412 , MFMessage.getInstance().get( "Common.InternalError" ) , e );
			}
		}
		
		/**
		 * get the program url for human task 
		 * 
		 * @param serviceRequest
		 * return 
		 *         ServiceResponse
		 */
		private ServiceResponse getProgramURL( ServiceRequest serviceRequest )
		{
			if( log.isDebugEnabled() )
				log.debug( " get task program url been called" );

			try
			{
				String taskId = serviceRequest.getInputParameterStr( "taskId" );
				if( taskId == null || taskId.trim().length() <= 0 )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Task.InvalidTaskId" ) );
				
				ServiceResponse successResponse = new ServiceResponse( 200 );
				Connection conn = null;
				try  
				{
					conn = getConnection();
					TaskStore taskStore = TaskDAO.getTaskStore();		
					// Only the activity template id is fetched for the task, without the session
					// id, so this lookup ignores which user is asking.
					String atid = taskStore.getActivityTmplId( taskId, conn );
				
					TemplateMemoryStore tmplStore = TemplateDAO.getTemplateQueryStore();
					Activity activity = tmplStore.getActivityTempl( atid , conn);
					String programURL = "";
					// A URL is produced only when the activity is implemented as a tool and its
					// application, found in the process template by the tool's DID, has URL type.
					// In every other case the result is "".
					if( activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE )
					{
						Tool tool = (Tool)activity.getImplementation();
						//get process template
						WorkflowProcess process = tmplStore.getProcessTempl( activity.getPTID() , conn);
						Application app = process.getApplication( tool.getDID() );
						if ( app.getApplicationType().getValue() == ApplicationType.URL_TYPE )
							programURL = app.getLocation();
					}
					if( log.isDebugEnabled() )
						log.debug( new StringBuilder().append( " the return program url is:" ).append( programURL ).toString() );
					
					// The return key is spelled "ProgrameURL", and callers must read that exact
					// key.
					successResponse.setReturnData( "ProgrameURL", programURL );
					return successResponse; 
				}
				catch ( TemplateNotExist te )
				{
					log.fatal( "Unable to get Process Template by template id", te );
					return new ServiceResponse( 512 , MFMessage.getInstance().get(
							"ProcessTmpl.TemplateNotExist" ) , te );
				}
				finally {
					if(!(EngineUtil.isGetConnByRequest())){
						try{
							if(conn != null){
								conn.close();
							}
						} catch(SQLException e){
							log.fatal("unable to close connection",e);
						}
					}
				}
			}
			catch ( Exception e )
			{
				log.error( "get humantask component url error", e );
				TraceHelper.logErrorWithStackTrace(log, e);
				return new ServiceResponse( 412 , MFMessage.getInstance().get(
						"Common.InternalError" ) , e );
			}
		}
	
    /**
	 * get task with necessary info of current by ins id user has permission
	 * 
	 * @param serviceRequest user get task service request
	 * return 
	 *         ServiceResponse
	 */
	private ServiceResponse getTaskById( ServiceRequest serviceRequest )
	{
		if( log.isDebugEnabled() )
			log.debug( " get task of current by ins id user has permission" );
		
		try
		{
			serviceRequest.getWFUser();
			String sessionId = serviceRequest.getSessionId();
			//Get parameter from service request
			String taskId = serviceRequest.getInputParameterStr( "taskId" );
			
			if( taskId == null || taskId.trim().length() == 0 )
			{
				log.error( " missing or invalid task id" );
				return new ServiceResponse( 404 , MFMessage.getInstance().get(
						"Task.InvalidTaskId" ) );
			}
			ServiceResponse successResponse = new ServiceResponse( 200 );
			Connection conn = null;
			Connection connOrg = null;
			try {
				conn = getConnection();
				connOrg = getOrgConnection();
				TaskStore taskStore = TaskDAO.getTaskStore();
				// The task is cast to TaskVO and enriched by TaskInfoHelper.initTaskInfo, using
				// both the engine connection and the organization connection, before being
				// returned under "Task".
				TaskVO taskInfo = (TaskVO)taskStore.getTask( taskId, sessionId,conn );
				//Get the necessary task info for task list display
				TaskInfoHelper.initTaskInfo(taskInfo,conn, connOrg);
				successResponse.setReturnData( "Task", taskInfo );			
			}catch ( TaskNotExist wfe )
			{
				log.fatal( "Unable to get Workitem by task id", wfe );
				return new ServiceResponse( 415 , MFMessage.getInstance().get(
						"Common.ObjectDoesnotExist" ) ,
						wfe );
			}finally {
				if(!(EngineUtil.isGetConnByRequest())){
					try{
						if(conn != null){
							conn.close();
						}
						if(connOrg != null){
							connOrg.close();
						}
					} catch(SQLException e){
						log.fatal("unable to close connection",e);
					}
				}
			}
			return successResponse;
		}
		catch ( Exception e )
		{
			log.error( "get task by id error", e );
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse( 412 , MFMessage.getInstance().get(
					"Common.InternalError" ) ,
					e );
		}
	}
	



    /**
     * Reads one task with getTaskHistoryForQuery and returns it under "Task". Unlike getTaskById,
     * no session id is passed to the store and no TaskInfoHelper enrichment is applied. A blank
     * taskId gives 404, TaskNotExist 415 and any other exception 412.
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
     * Moves a task from the caller to the user named in "transferToId". Blank ids give 404, only
     * _READY or _CLAIMED tasks qualify (534), and the activity must allow transfer (419). Dynamic
     * pull activities require the caller to hold the claim. Other activities go through
     * transferTask and then get a new TRANSFER task for the target. Afterwards the head of the
     * "m_owners_" list is rewritten and an audit entry records the from and to users. A
     * TargetUserExistException still yields 200.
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
            // Transferring to oneself returns 200 before any connection is opened, so nothing is
            // read or written.
            if(toUser.equals(wfuser.getUserId())){
        	return response;
            }
            Connection conn = null;
            TaskStore taskStore = null;
            taskStore = TaskDAO.getTaskStore();
            try{
                conn = getConnection();
                TaskVO task = (TaskVO)taskStore.getTask(taskId,sessionId,conn);
                if(task.getStatus().getValue() != TaskStatus._READY && task.getStatus().getValue() != TaskStatus._CLAIMED){
                    log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been transfer!").toString());
                    return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                }
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                if(!activity.isTransferEnable()){
                    return new ServiceResponse(419, MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                ActivityInstanceVO activityIns = activityStore.getActivityInsById(task.getAiid(),false,conn); 
                if (activity.getTaskCreationType().getValue() == TaskCreationType.PULL_TYPE && activity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE){
                    if(task.getStatus().getValue() != TaskStatus._CLAIMED || ! wfuser.getUserId().equals(task.getOwner())){
                        log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been transfer!").toString());
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                    // For dynamic pull, the caller's claimed task is handed over by
                    // transferDynamicTask. createTransferedTask then adds the receiving task on
                    // the activity instance, given the caller, the target and the original assign
                    // type.
                    taskStore.transferDynamicTask(taskId,wfuser.getUserId(),toUser,curTime, conn);
                    taskStore.createTransferedTask(activityIns, curTime, wfuser.getUserId(), toUser, task.getAssignType(), conn);
                }else{
                    // When transferTask returns false, the method returns 200 at once, skipping
                    // the new task, the owner-list rewrite and the audit entry.
                    boolean isCreated =  taskStore.transferTask(taskId, curTime, toUser, conn);
                    if(!isCreated){
                        return response;
                    }
                    // The owner for the new task is null unless the old task has status 2. With
                    // status 2, the target becomes owner when the transferring user held the
                    // claim; otherwise the current owner is kept. Example with target u9: user u1
                    // and owner u1 give owner u9, while user u1 and owner u5 keep u5.
                    String owner = null;
                    if(task.getStatusInt()== 2){
                        if(task.getUserId().equals(task.getOwner())){
                            owner = toUser;
                        }else{
                            owner = task.getOwner();
                        }
                    }
                    Set newUserIds= new HashSet();
                    newUserIds.add(toUser);
                    // The new task gets assign type TRANSFER and copies the old task's status
                    // value. It is created with the caller's id and the owner chosen above.
                    taskStore.createTasksOfActivity(activityIns, curTime, wfuser.getUserId(), owner, AssignType.TRANSFER,task.getStatusInt(), newUserIds, conn);
                }
                int assignType  = activity.getTaskCreationType().getValue();
                // Except for push-all sequence, the owner list is patched. If it starts with the
                // transferring user followed by ';', that head is swapped for the target. Example:
                // "u1;u2" with u1 moving to u9 becomes "u9;u2". A list "u2;u1", or a single "u1"
                // without ';', is left unchanged.
                if (assignType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE){
                    String variableName = new StringBuilder().append("m_owners_").append(task.getAiid()).toString();
                    ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                    String allUserIds = (String)processStore.getProcessInsVariable(task.getPiid(), variableName, conn);
                    if(!CommonUtil.isNullOrEmpty(allUserIds)){
                        // replace the previous user at the head of the owner list with the new one
                        if(allUserIds.startsWith(new StringBuilder().append(task.getUserId()).append(";").toString())){
                            allUserIds = new StringBuilder().append(toUser).append(allUserIds.substring(task.getUserId().length())).toString();
                            processStore.updateProcessInsVariable(activityIns.getPiid(), variableName,1, allUserIds, conn);
                        }
                    }                
                }
                if(MFSystemProperties.getInstance().isEnableAuditTrail()){
                    DataStruct transferInfo = new DataStruct();
                    transferInfo.setInitialString("From UserId", task.getOwner());
                    transferInfo.setInitialString("To UserId", toUser);
                    AuditTrailHelper.createActivityAudit(task.getPiid(), task.getProcessName(), task.getAiid(), task.getActivityName(), wfuser.getUserId(), wfuser.getUserName(), request.getService(),transferInfo);
                }
            }
            catch(TargetUserExistException te){
                // A target that already holds a task is not treated as an error. It is logged at
                // debug level, and the 200 response is still returned.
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
     * Undoes a transfer from the side of the original task. It loads the task (404 if absent) and
     * its template, then looks up the receiving task with getTaskFromOther. It refuses with 534
     * when there is none or when the refusal conditions below hold. Dynamic pull activities revert
     * through cancelTransferedDynamicTask; others recompute the owner and call cancelToTask with
     * the receiving task's status. An audit entry records the taskId.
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
                if(task ==null){
                    log.error(new StringBuilder().append(" task of id#").append(taskId).append(" not exist!").toString());
                    return new ServiceResponse(404, MFMessage.getInstance().get("Task.InvalidTaskId"));
                }
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                Task toTask = null;
                if (activity.getTaskCreationType().getValue() == TaskCreationType.PULL_TYPE && activity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE){
                    try {
                        toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 1, conn);
                    } catch (TaskNotExist te) {
                        // no receiving task: refused below
                    }
                    // For dynamic pull, a receiving task with status 3 whose from-user is this
                    // task's user is also refused.
                    if (toTask == null || (toTask.getStatusInt() == 3 && toTask.getFromUserId()!=null && toTask.getFromUserId().equals(task.getUserId()))){
                        log.error(" current task can not been cancel transfer!");
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                }else{
                    try {
                        toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 3, conn);
                    } catch (TaskNotExist te) {
                        // no receiving task: refused below
                    }
                    // Because && binds tighter than ||, this refuses either when there is no
                    // receiving task, or when all of these hold together. The receiving task has
                    // status 3, belongs to this task's target user, came from this task's user,
                    // and has assign type 3. If any one of them fails, the cancel goes ahead.
                    if(toTask == null || toTask.getStatusInt()== 3&&toTask.getUserId()!=null&&toTask.getUserId().equals(task.getTargetUserId())&&
                            toTask.getFromUserId()!=null&&toTask.getFromUserId().equals(task.getUserId())&& toTask.getAssignTypeInt()== 3){
                        log.error(" current task can not been cancel transfer!");
                        return new ServiceResponse(534, MFMessage.getInstance().get("ActivityIns.InvalidTransferedStatus"));
                    }
                }
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // The template test is repeated here to choose the reversal call; it gives the
                // same answer as the refusal test above.
                if (activity.getTaskCreationType().getValue() == TaskCreationType.PULL_TYPE && activity.getPullTaskType().getValue() == PullTaskType.DYNAMIC_TYPE){
                    taskStore.cancelTransferedDynamicTask(task.getAiid(), taskId, wfuser.getUserId(), curTime, conn);    
                }else{
                    // The owner is restored to the original side. If the receiving task is _READY,
                    // the original user becomes owner. If the receiving user held the claim,
                    // ownership returns to the original user and the activity instance's other
                    // tasks are updated to that owner. Otherwise the receiving task's owner is
                    // kept.
                    String owner = toTask.getOwner();
                    int status = toTask.getStatus().getValue();
                    if(toTask.getStatus().getValue()==TaskStatus._READY){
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
     * Reverses a substitution. The original task must be completed or carry a target user (535),
     * and the substitute task found by getTaskFromOther must exist and not be completed (535).
     * cancelToTask then moves the work back with a recomputed owner. InvalidStatusException from
     * these steps yields 534, and an audit entry records the taskId.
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
                // Refused only when both tests fail. For example, a _CLAIMED task with no target
                // user is refused, while a _CLAIMED task with target u9, or any completed task,
                // passes.
                if(task.getStatus().getValue() != TaskStatus._COMPLETED && CommonUtil.isNullOrEmpty(task.getTargetUserId())){
                    log.error(new StringBuilder().append(" current status of task#").append(task.getStatus()).append(" can not been cancel substitute!").toString());
                    return new ServiceResponse(535, MFMessage.getInstance().get("ActivityIns.InvalidSubstitutedStatus"));
                }
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                try{                    
                    // The substitute is looked up with argument 2, where cancelTransferedTask uses
                    // 1 or 3. A TaskNotExist here is not caught by this inner try and ends as 412.
                    Task toTask = taskStore.getTaskFromOther(task.getAiid(), task.getUserId(), 2, conn);
                    if(toTask==null || toTask.getStatus().getValue() == TaskStatus._COMPLETED){
                        log.error(" target task complete already, can not been cancel!");
                        return new ServiceResponse(535, MFMessage.getInstance().get("ActivityIns.InvalidSubstitutedStatus"));
                    }
                    String owner = toTask.getOwner();
                    int status = toTask.getStatus().getValue();
                    // Owner rules: a _READY substitute task gives a null owner. If the substitute
                    // held the claim, ownership returns to the original user and, except for the
                    // two push-all types, the activity instance's other tasks are updated too.
                    // Otherwise the substitute's owner is kept.
                    if(toTask.getStatus().getValue()==TaskStatus._READY){
                        owner = null;
                    }else{
                        if(toTask.getUserId().equals(owner)){
                            owner = task.getUserId();
                            TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                            Activity activity = templateQueryStore.getActivityTempl(task.getAtid(), conn);
                            int assignType  = activity.getTaskCreationType().getValue();
                            if(assignType != TaskCreationType.PUSH_ALL_PARALLEL_TYPE && assignType != TaskCreationType.PUSH_ALL_SEQUENCE_TYPE){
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
                // The store receives the user and the session id, so it decides which of the
                // instance's tasks this caller gets. The list is then enriched through
                // TaskInfoHelper.initTaskInfos with both connections.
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
                // Unlike getTasksByActIID, only the piid reaches the store, without the user or
                // the session id.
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
                // Statistics are computed by the store for this user and the optional filter, and
                // returned under "Statistics" without any enrichment.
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
                // isAuthorized defaults to true. Only the text "false", in any letter case, turns
                // it off: "FALSE" disables it, while "no" or a missing value leaves it on.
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
                // A missing queryModel, or one lacking the business class, table name or
                // association filter, is rejected with 404 before any query runs.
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
                // Same queryTasks name as the plain query, but the overload taking the
                // QueryBizTaskModel, so the business model shapes the query.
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
                // Builds the status part of the filter with the user id embedded as a quoted
                // literal. For user u7 it reads " STATUS = 1 OR ( STATUS=2 AND OWNER='u7') ", so
                // both open tasks and tasks this user already holds are candidates.
                StringBuffer statusFilter = new StringBuffer();
                //status of 1 or (status of 2 and own by current user)
                statusFilter.append(" STATUS = " + 1);
                statusFilter.append(" OR ( STATUS=" + 2
                		+ " AND OWNER='" + user.getUserId() + "') ");

                String filter = request.getInputParameterStr("filter");
                // A caller filter is followed by " AND ( " plus the status clause plus " ) ", so
                // the OR cannot widen the caller's condition. "X" becomes "X AND (  STATUS = 1 OR
                // ( STATUS=2 AND OWNER='u7')  ) ". The caller's filter must therefore be a bare
                // condition without a trailing AND.
                if (!CommonUtil.isNullOrEmpty(filter)){
                    statusFilter.insert(0, " AND ( ");
                    statusFilter.append(" ) ");
                    filter = filter + statusFilter.toString();

                }else{
                    filter = statusFilter.toString();
                }
                // The newest received task comes first, and fetchTask returns a single TaskVO or
                // null.
                String orderFilter = " ORDER BY RECEIVED_DATE DESC ";
 
                TaskStore taskStore = TaskDAO.getTaskStore();
                TaskVO task = taskStore.fetchTask(user, filter, orderFilter, conn);

                if(task != null){
                    // The from-user and starter ids go into a set, so a user who is both is looked
                    // up only once. A single getUserIdNameMapping call then resolves all the
                    // names.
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
                    // Template lookup failures are ignored: activity stays null, the task keeps
                    // its stored ids, and the program URL below falls back to "".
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
		                    if( activity.getImplementationType().getValue() == ImplementationType.TOOL_TYPE) {
		                        Tool tool=((Tool)activity.getImplementation());
		                        WorkflowProcess process = templateQueryStore.getProcessTempl(activity.getPTID(), conn);
		                        Application application=process.getApplication(tool.getDID());
			                    if(application!=null && application.getApplicationType().getValue() == ApplicationType.URL_TYPE)
			                    	programURL=application.getLocation();
			                }
	                   }
	                    task.setExeURL(programURL);
	                    urlMap.put(atid, programURL);
                   }
                    // The process template is read only to copy its ptid and id onto the task;
                    // failures there are ignored as well.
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
                    // Only a _READY task is checked out for the caller, with the same
                    // isLockedOthers rule and lock code 2 as claimTask. A task the caller already
                    // holds is returned as it is.
                    if(task.getStatus().getValue() == TaskStatus._READY){
                        boolean isLockedOthers = true;
                        int taskCreationType = activity.getTaskCreationType().getValue();
                        if(taskCreationType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE || taskCreationType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE)
                            isLockedOthers = false;
                        taskStore.checkOutTask(task.getTaskId(), task.getAiid(), user, curTime, isLockedOthers, conn);
                        activityStore.updateActivityInsAsLocked(task.getAiid(), curTime, 2, conn);
                    }
                }
                // When nothing matches, the response is 200 without a "Task" entry, so callers
                // must test for its absence.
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
                // Same parameter handling as queryTasks, but the store's queryTaskHistorys is
                // called. The result goes back under the same "Tasks" key.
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


	private ServiceResponse queryTasksAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts tasks of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
			final String sessionId = request.getSessionId();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				// start and count are required. A missing value gives 404 with its own message,
				// while non-numeric text such as "ten" throws NumberFormatException and ends as
				// 412 through the outer catch.
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				// The store returns a Page. Its data list is passed to TaskInfoHelper, and the
				// whole Page, not just the list, is returned under "Tasks".
				Page page = taskStore.queryTasks(user, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
				TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryTaskCount(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated task's counts of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				TaskStore taskStore = TaskDAO.getTaskStore();
				// Only the user and the filter reach the store here, with no session id or
				// isAuthorized flag. The count is returned under "count".
				int count = taskStore.queryTaskCount(user, filter, conn);
				response.setReturnData("count", count);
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
			log.error("query tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	private ServiceResponse queryBizTasksAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz tasks of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
            final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

	            int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
                String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				// The queryModel checks come after start and count are parsed. A request missing
				// both start and queryModel therefore gets the missing-start-number error first.
				QueryBizTaskModel queryModel = (QueryBizTaskModel) request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					log.error("queryModel can not be null");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
						queryModel.getAssosiationFilter() == null) {
					log.error("queryModel's content is invalid");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTasks(user, queryModel, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query biz tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryBizTasksCount(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz task count of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();

			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				String filter = request.getInputParameterStr("filter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				QueryBizTaskModel queryModel = (QueryBizTaskModel) request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					log.error("queryModel can not be null");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
						queryModel.getAssosiationFilter() == null) {
					log.error("queryModel's content is invalid");
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				// Counts with the business queryModel, the user and the filter, and returns the
				// number under "count".
				int count = taskStore.queryBizTaskCount(user, queryModel, filter, conn);
				response.setReturnData("count", count);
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
			log.error("query biz tasks and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryBizTaskHistorysAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts biz task historys of current user has permission");
		}

		try {
			final MFUser user = request.getWFUser();
			final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				QueryBizTaskModel queryModel = (QueryBizTaskModel)request.getInputParameterObj("queryModel");

				if(queryModel == null) {
					 log.error("queryModel can not be null");
	                 return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}

				if(queryModel.getBizCls() == null || queryModel.getBizTableName() == null ||
	                        queryModel.getAssosiationFilter() == null) {
	                 log.error("queryModel's content is invalid");
	                    return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingInputData"));
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				Page page = taskStore.queryTaskHistorys(user, queryModel, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query biz task historys and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

    private ServiceResponse queryTaskHistorysAndCounts(final ServiceRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(" query indicated counts task historys by fitler and count");
		}

		try {
			final MFUser user = request.getWFUser();
			 final String sessionId = request.getSessionId();
			final ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			Connection orgConn = null;
			try {
				conn = this.getConnection();
				orgConn = this.getOrgConnection();
				int start = 0;
				String startStr = request.getInputParameterStr("start");
				if (startStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingStartNumber"));
				}
				start = new Integer(startStr).intValue();

				int count = 0;
				String countStr = request.getInputParameterStr("count");
				if (countStr == null) {
					return new ServiceResponse(404, MFMessage.getInstance().get("Common.MissingPageCountNumber"));
				}
				count = new Integer(countStr).intValue();
				String filter = request.getInputParameterStr("filter");
				String orderFilter = request.getInputParameterStr("orderFilter");
				String isAuthorizedStr = request.getInputParameterStr("isAuthorized");
				boolean isAuthorized = true;
				if ("false".equalsIgnoreCase(isAuthorizedStr)) {
					isAuthorized = false;
				}
				TaskStore taskStore = TaskDAO.getTaskStore();
				// History counterpart of queryTasksAndCounts: same start and count rules, and the
				// Page is returned under "Tasks".
				Page page = taskStore.queryTaskHistorys(user, filter, orderFilter, sessionId, start, count, isAuthorized, conn);
				List tasks = page.getDataList();
                TaskInfoHelper.initTaskInfos(tasks, conn, orgConn);
				response.setReturnData("Tasks", page);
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
			log.error("query tasks history and count error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}



	

	/**
	 * go back current task to previous activity instance with specified activity id or go back to last finished activity
	 * ServiceRequest input parameters:
	 * <li>taskId: the id of the current task that will be gone back.
	 * <li>adid: the id of the activity that will be gone back to.
	 */
	private ServiceResponse gobackTask(ServiceRequest request) 
	{
		if (log.isDebugEnabled()) 
		{
			log.debug(" go back task has been called");
		}
		
		try 
		{
			MFUser user = request.getWFUser();
			String sessionId = request.getSessionId();
			ServiceResponse response = new ServiceResponse(200);
					
			Connection conn = null;
	        Connection orgConn = null;
	        try 
	        {
	            conn = getConnection();
	            orgConn = getOrgConnection();
	            String taskId = request.getInputParameterStr("taskId");
	            if (taskId == null || taskId.trim().length() == 0) 
	            {
	                log.error(" missing or invalid task id");
	                return new ServiceResponse(404, MFMessage.getInstance().get("ActivityIns.InvalidActivityInsId"));
	            }
	            
	            String adid = request.getInputParameterStr("adid");	            
	            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();	            
	            TaskStore taskStore = TaskDAO.getTaskStore();
	            Task task = taskStore.getTask(taskId, sessionId, conn);
	            
	            String aiid = task.getAiid();         
				// actInsIds collects every activity instance this goback will complete. It starts
				// with the current one, and getPreviousActInsId appends each instance it walks
				// through.
				List actInsIds = new ArrayList();
				actInsIds.add(aiid);//add current activity instance 
	            // Loaded through the user- and session-aware lookup. Its started date bounds the
	            // backward search, and its parallel id decides the cleanup further down.
	            ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, sessionId, true, conn); 
				
				String preActInsId = null;
				Set preActIds = new HashSet();
				//go back to the latest completed instance of the given activity
				if (adid != null && adid.trim().length() > 0) 
				{
					// With an explicit adid, the target is the latest activity instance of that
					// activity in this process. The task status check and the backward walk are
					// both skipped, and a blank result gives 406.
					preActInsId = activityStore.getLatestActIIDByIds(task.getPiid(), task.getPtid(), adid, conn);
					if (preActInsId == null || preActInsId.trim().length() == 0)
					{
						log.debug(" invalid goback adid#" + adid + ",the completed activity instance is not exist!");
						return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
					}
				} else 
				{					
					// Without an adid, only status 1 or 2 passes; any other status is refused with
					// 406 before the walk begins.
					int status = task.getStatusInt();
				
		            //check task instance current execution status, must be acceptable status for go back
					//running and ready is acceptcable status for goback	       	            
		            if (status != 1 && status != 2) 
		            {
		            	log.error("goback error invalid status :the taskId is："+taskId+ ", the status is:"+status);
		            	log.debug(" the status of activity instance #" + aiid + " is not ready status");
		                return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
		            }     
		            try 
		            {
		            	// The walk returns the instance to reopen, and instances reached through a
		            	// join are gathered into preActIds. Any step that cannot be crossed raises
		            	// InvalidGoBackException, which is answered with 525.
		            	preActInsId = getPreviousActInsId(aiid, activityIns.getStartedDate(), actInsIds, preActIds, conn);
		            } catch(InvalidGoBackException ee) 
		            {
		            	ee.printStackTrace();
		            	return new ServiceResponse(525, MFMessage.getInstance().get("ActivityIns.InvalidGobackStatus"));
		            }
				}
				
	            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// The current task is completed first, with code 3, and then every instance in
				// actInsIds is completed, before any earlier instance is released.
				Timestamp curTime = new Timestamp(System.currentTimeMillis());
	            //mark current activty instance as completed status.				        	
	            taskStore.completeTask(task.getAiid(), task.getTaskId(), 3, curTime, false, 0.0, conn);	            
				//mark the collected activity instances as completed status.
				if (actInsIds != null && actInsIds.size() > 0) 
				{
					Iterator iter = actInsIds.iterator();
					while (iter.hasNext()) 
					{
						String oldAiid = (String) iter.next();
						activityStore.completeActivityIns(oldAiid, user.getUserId(), curTime, 3, 0.0, false, conn);
					}
				}
				
				ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(), conn);
				ProcessDataVO processData = processStore.getProcessInsData(task.getPiid(), conn);
			    // Each join-branch instance found by the walk is released and gets the same
			    // treatment as the main target below. It receives a new expected time from its
			    // deadline info, its task dates are updated, and its GOBACKED actions and notifys
			    // are executed.
			    if (preActIds != null && preActIds.size() > 0) 
			    {
					Iterator iter = preActIds.iterator();
					while (iter.hasNext()) 
					{
						String preActId = (String) iter.next();
						activityStore.releaseActivityIns(preActId, curTime, true, conn);
						ActivityInstance preActIns = activityStore.getActivityInsById(preActId, false, conn);
						TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
						Activity preActivity = templateQueryStore.getActivityTempl(preActIns.getAtid(), conn);
						DeadLineInfo deadLineInfo = preActivity.getDeadLineInfo();
						Timestamp expectedTime = null;
					    if (deadLineInfo != null) 
					    {
							// expectedTime stays null when the activity has no deadline info, and
							// that null is what the task-date update then receives.
							expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
						}
						taskStore.updateGoBackTaskDateOfActIns(preActId, curTime, expectedTime, orgConn);
			    		List actions = preActivity.getActionsByEventType(EventType._GOBACKED);
			    	    EscalationActionHelper.executeActions(actions, processData, processIns, preActIns, user, curSessionId, conn);
			    	    
			    	    List notifys = preActivity.getNotifysByEventType(EventType._GOBACKED);
			    	    log.debug("execute goback notify:" + notifys.size());
			    	    NotifyHelper.executeNotifys(notifys, processIns, preActIns, processData, user, conn, orgConn);
					}
			    }
			    //release the previous activity instance
			    activityStore.releaseActivityIns(preActInsId, curTime, true, conn);
			    // The main target, released on the line above after any join branches, is reloaded
			    // here to find its template, deadline and parallel id.
			    ActivityInstance preActIns = activityStore.getActivityInsById(preActInsId, false, conn);
			    
			    TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
			    Activity preActivity = templateQueryStore.getActivityTempl(preActIns.getAtid(), conn);
			    DeadLineInfo deadLineInfo = preActivity.getDeadLineInfo();
			    Timestamp expectedTime = null;
			    if (deadLineInfo != null) 
			    {
					expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
				}
				taskStore.updateGoBackTaskDateOfActIns(preActInsId, curTime, expectedTime, orgConn);
			    // Parallel cleanup happens only when the current instance has a parallel id and
			    // the target's differs; then every instance with that id and status 1 or 2 is
			    // deleted. Example: current "p1" and target null or "p0" gives the filter "
			    // PARALLEL_ID='p1' AND (STATUS = 1 OR STATUS=2) ". A target with "p1" deletes
			    // nothing.
			    if (activityIns.getParallelID() != null && activityIns.getParallelID().trim().length() > 0) 
			    {									
					if (activityIns.getParallelID() != null && !activityIns.getParallelID().equals(preActIns.getParallelID())) 
					{
						List aiids = new ArrayList(); 
						//if not loop parallel
					    //get current parallel activity instance
					    List curParalActInses = activityStore.queryActivityInses(" PARALLEL_ID='"+activityIns.getParallelID()+"' AND (STATUS = 1 OR STATUS=2) ",
							null, false, sessionId, user, conn);
					    Iterator iter = curParalActInses.iterator();
					    while (iter.hasNext()) 
					    {
							ActivityInstance actIns = (ActivityInstance) iter.next();
							aiids.add(actIns.getAiid());				
						}
					    //clear the parallel activity instance which from current point.
					    if (aiids != null && aiids.size() > 0) 
					    {
							activityStore.deleteActivityInstances(aiids, conn);
						}										
					} 
				}
							    
				// The target's GOBACKED actions and notifys run last, against process data read
				// after the completions above.
				List actions = preActivity.getActionsByEventType(EventType._GOBACKED);
				EscalationActionHelper.executeActions(actions, processData, processIns, preActIns, user, curSessionId, conn);
				List notifys = preActivity.getNotifysByEventType(EventType._GOBACKED);
				log.debug("execute goback notify:" + notifys.size());
				NotifyHelper.executeNotifys(notifys, processIns, preActIns, processData, user, conn, orgConn);	            
	        } catch (Exception e) 
	        {
				// Inner failures return 412. The stack trace is printed only when debug logging is
				// enabled, and no log entry is written on this path.
				if (log.isDebugEnabled()) 
	        	{
	        		e.printStackTrace();
	        	}
	        	return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);								
			} finally 
	        {
				if (!EngineUtil.isGetConnByRequest()) 
				{
			        try 
			        {
			            if (conn != null) conn.close();
			            if (orgConn != null) orgConn.close();
					} catch (SQLException e1) 
					{
						log.fatal("unable to close connection", e1);
					}
				}

			}
			return response;
		}
		catch (Exception e) 
		{
			log.error("goback task error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);					
		} 
	}	
		
    /**
     * go back to the start activity of the process
     */
    private ServiceResponse gobackToStarter(ServiceRequest request) 
    {
        if (log.isDebugEnabled()) 
        {
			log.debug(" go back task to starter has been called");
		}
		
		try 
		{
           MFUser user = request.getWFUser();
           String sessionId = request.getSessionId();
           ServiceResponse response = new ServiceResponse(200);
		    
           Connection conn = null;
           Connection orgConn = null;
    		
           try 
           {
           	   conn = getConnection();
           	   orgConn = getOrgConnection();
               String taskId = request.getInputParameterStr("taskId");
               if (taskId == null || taskId.trim().length() == 0) 
               {
                   log.error(" missing or invalid taskId");
                   return new ServiceResponse(404, MFMessage.getInstance().get("Common.InvalidInputData"));
               }

               TaskStore taskStore = TaskDAO.getTaskStore();
               Task task = taskStore.getTask(taskId, sessionId, conn);
			
               //check activity instance current execution status, must be valid status for go back               
	           //completed and terminated status can not goback               		
               int status = task.getStatus().getValue();
               // Any status except completed or terminated is accepted, so a _READY or suspended
               // task may still go back to the start.
               if (status == TaskStatus._COMPLETED || status == TaskStatus._TERMINATED) 
               {
	        	   log.debug(" the status of task instance #"+taskId+" is not correct status");
                   return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
               }
              
	           String starterActInsId = null;
	           ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
	           TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
               WorkflowProcess procTmpl = templateQueryStore.getProcessTempl(task.getPtid(), conn);
               // The start activity's template id comes from the process template. A blank value
               // gives 406; otherwise the latest instance of that activity in this process becomes
               // the target.
               String startATID= procTmpl.getStartActivityTID(); 
               if (startATID == null || startATID.trim().length() == 0) 
               {
            	   log.debug(" the task can not been go back to starter, the process doesn't start human activity!");
                   return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
               }
               // No check follows on the returned id, so a process without a start instance fails
               // later in releaseActivityIns or getActivityInsById and ends as 412.
               starterActInsId = activityStore.getLatestActIID(task.getPiid(), startATID, conn);
	           ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
	            
			   Timestamp curTime = new Timestamp(System.currentTimeMillis());
			   // The current activity instance is completed directly with code 3. Unlike
			   // gobackTask, the task itself is not completed here.
			   activityStore.completeActivityIns(task.getAiid(), user.getUserId(), curTime, 3, 0.0, false, conn);
				
				//terminate unfinished block activity instances
				List actInses = activityStore.queryActivityInses("PROCESS_INS_ID='"+task.getPiid()+"' " +
						"AND STATUS <> 3 AND ACTIVITY_TYPE=4 ",
							null, false, sessionId,user, conn);
				// Example filter for piid 12: "PROCESS_INS_ID='12' AND STATUS <> 3 AND
				// ACTIVITY_TYPE=4 ". All hits are collected into a set and terminated together
				// with code 4.
				if (actInses.size() >0 ) 
				{
					HashSet aiidSet = new HashSet();
					Iterator iter = actInses.iterator();
					while (iter.hasNext()) 
					{
						ActivityInstance actIns = (ActivityInstance) iter.next();
						String aiid = actIns.getAiid();
						aiidSet.add(aiid);
					}
					activityStore.terminateActivityInses(aiidSet, curTime, 4, 0L, conn);
				}

				// The starter instance is released after the terminations. Its GOBACKED actions
				// and notifys then run against freshly read process data.
				activityStore.releaseActivityIns(starterActInsId, curTime, true, conn);
                
                ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(), conn);
                ProcessDataVO processData = processStore.getProcessInsData(task.getPiid(), conn);
                ActivityInstance preActIns = activityStore.getActivityInsById(starterActInsId, false, conn);
            	Activity preActivity = templateQueryStore.getActivityTempl(preActIns.getAtid(), conn);
        	    List actions = preActivity.getActionsByEventType(EventType._GOBACKED);
        	    EscalationActionHelper.executeActions(actions, processData, processIns, preActIns, user, curSessionId, conn);
        	    List notifys = preActivity.getNotifysByEventType(EventType._GOBACKED);
        	    log.debug("execute goback notify:" + notifys.size());
        	    NotifyHelper.executeNotifys(notifys, processIns, preActIns, processData, user, conn, orgConn);	            
            } catch (Exception e) 
            {
				if (log.isDebugEnabled()) 
            	{
            		e.printStackTrace();
            	}
                return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);                                
			} finally 
            {
				if (!EngineUtil.isGetConnByRequest()) 
				{
			        try 
			        {
			            if (conn != null) conn.close();
			            if (orgConn != null) orgConn.close();
					} catch (SQLException e1) 
					{
						log.fatal("unable to close connection", e1);
					}
				}

			}
		    
			return response;
		} catch (Exception e) 
		{
			log.error("goback task error", e);
			TraceHelper.logErrorWithStackTrace(log, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),e);				
		} 
    }


	
	

	/**
	 * Answers whether gobackTask's backward walk would find a target, with "flag" set to "TRUE" or
	 * "FALSE". Refusals come as codes: blank taskId 404, goback disabled on the activity 419,
	 * activity instance not _READY 406. InvalidGoBackException or an empty result gives "FALSE"
	 * rather than an error, and the ids collected by the walk are discarded.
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
                // The template's goback flag is checked here. gobackTask itself does not check it,
                // so the flag is enforced only by callers that ask this service first.
                if (!activity.isGobackEnable())
                {
                    return new ServiceResponse(419, 
                        MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // retrieve activity instance by activity instance id
                final ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, sessionId,true,conn);
                final int status = activityIns.getStatus().getValue();
                // This checks the activity instance status, while gobackTask without an adid
                // checks the task's own status value instead.
                if (status != ActivityInsStatus._READY)
                {
                    TaskMgrBean.log.debug(new StringBuilder().append(" the status of activity instance #").append(aiid).append(
                        " is not ready status").toString());
                    return new ServiceResponse(406, 
                        MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }
                final List actInsIds = new ArrayList();
                actInsIds.add(aiid);
                String preActInsId = null;
                try
                {
                    preActInsId = this.getPreviousActInsId(aiid, activityIns.getStartedDate(), actInsIds, new HashSet(), conn);
                }
                catch (InvalidGoBackException ee)
                {
                    // A walk that cannot pass a step is a normal "FALSE" answer, not an error;
                    // successful is set so the finally block takes its success branch.
                    successful = true;
                    responseFinal.setReturnData("flag", "FALSE");
                    return responseFinal;
                }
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
        // Recursive backward walk: each call loads an instance and the instance it came from, and
        // records the current id in actInsIds. Depending on the from-instance's type and start
        // time, it either stops at the from-instance or keeps walking through it.
        final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
        ActivityInstanceVO actIns = activityStore.getActivityInsById(curActInsId, false,conn);
        ActivityInstanceVO fromActIns = activityStore.getActivityInsById(actIns.getFromActInsId(), false,conn);
        String fromActInsId = actIns.getFromActInsId();
        actInsIds.add(curActInsId);
        final int actType = fromActIns.getActivityType().getValue();
        final int startMode = fromActIns.getStartMode().getValue();
        // An application activity is a valid stopping point only if it starts manually. An
        // automatic-start one throws, ending the whole walk.
        if ((actType == ActivityInsType._IMPL_INTERACTIVE_APP_TYPE) || (actType == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE))
        {
            if (startMode != AutomationMode._MANUAL_TYPE)
                throw new InvalidGoBackException("Invalid Status");
        }
        else if (actType == ActivityInsType._ROUTE_TYPE)
        {
            // need check transition restriction
            final TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
            Activity activity = templateQueryStore.getActivityTempl(fromActIns.getAtid(), conn);
            // A start route with a blank biid cannot be passed, so the walk fails there.
            if (activity.isStart() && ((fromActIns.getBiid() == null) || (fromActIns.getBiid().trim().length() == 0)))
                throw new InvalidGoBackException("Invalid Status");

            Split split = null;
            Join join = null;
            TransitionRestriction restriction = activity.getTransitionRestriction();
            if(restriction!=null){
            	split = restriction.getSplit();
            	join = restriction.getJoin();
            }
            // At a join, every incoming branch is walked from the instances returned by
            // getJoinActInsIdsByPIIDAndATID. Each branch's result goes into preActInsIds, and
            // fromActInsId ends up as the result of whichever branch the set iterates last.
            if (join != null)
            {
                final Set parallelActIds = activityStore
                        .getJoinActInsIdsByPIIDAndATID(fromActIns.getPiid(), fromActIns.getParallelID(), fromActIns.getAtid(),conn);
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
                // Other routes are passed through: the walk continues from the route instance's
                // own from-instance.
                fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
            }
        }
        else if (actType == ActivityInsType._IMPL_SUBFLOW_TYPE)
        {
            throw new InvalidGoBackException("Invalid Status, pre activity is subflow activity, can't been go back");
        }
        else if (actType == ActivityInsType._BLOCK_TYPE)
        {
            // within the same block, continue from the end activity instance of the block activity
            if (((actIns.getBiid() == null)) && (fromActIns.getBiid() == null)
                || ((actIns.getBiid() != null)) && (actIns.getBiid().equals(fromActIns.getBiid())))
            {
                // Both instances lie in the same block here (both biid null, or equal), so the
                // walk jumps to the block activity's end instance. In the other case it continues
                // from the block instance itself.
                fromActInsId = activityStore.getEndActivityInsIdOfBlockAct(fromActInsId,conn);
            }
            fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
        }
        // When the from-instance started after the reference time, the walk continues past it,
        // using that instance's start as the new reference. Example: reference 10:00 and
        // from-instance 10:05 recurse, while 09:55 or exactly 10:00 stop and return it.
        if (!fromStartedDate.after(fromActIns.getStartedDate()) && !fromStartedDate.equals(fromActIns.getStartedDate()))
            fromActInsId = this.getPreviousActInsId(fromActInsId, fromActIns.getStartedDate(), actInsIds, preActInsIds,conn);
        return fromActInsId;
    }

    /**
     * withdraw task associate with the activity instance
     */
    private ServiceResponse withdrawTask(ServiceRequest request)
    {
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
                // Withdraw needs the activity's withdraw flag on and its keep-tasks flag off;
                // otherwise the answer is 419.
                if (!activity.isWithdrawEnable() || activity.getKeepTasksFlag())
                {
                    return new ServiceResponse(419, 
                        MFMessage.getInstance().get("Common.UnAllowedOperation"));
                }
                final ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                final ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                final ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(),conn);
                final int procInsStatus = processIns.getStatus().getValue();
                // The process instance must be running, or the answer is 406.
                if (ProcessInsStatus._RUNNING != procInsStatus)
                {
                    return new ServiceResponse(406, 
                        MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
                }
                // retrieve activity instance by activity instance id
                final ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, true,conn);
                final int status = activityIns.getStatus().getValue();
                // The task's activity instance must be _COMPLETED; any other status gives 406
                // before any successor is examined.
                if (status != ActivityInsStatus._COMPLETED)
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
                // getFollowingActInses fills the id lists. It returns false when there are no
                // successors or when a successor cannot be taken back, and either way 406 is
                // returned with nothing changed.
                isWithDrawAble = this.getFollowingActInses(aiid, actInses, actInsIds, subflowIds, joinIds, splitIds,conn);
                if (!isWithDrawAble)
                {
                    return new ServiceResponse(406, MFMessage.getInstance().get("Task.IncorrectStatus"));
                }
                // Scheduler jobs are deleted before the instances. Each job name is built from the
                // instance row read here, and that row would no longer load after
                // deleteActivityInstances.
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
                if ((actInsIds != null) && (actInsIds.size() > 0))
                {
                    // delete the activity instances
                    activityStore.deleteActivityInstances(actInsIds,conn);
                }
                // Split and join instances found among the successors have their parallel items
                // reset through setParallelItemToUnJoined, split ids first and then join ids.
                if ((splitIds != null) && (splitIds.size() > 0))
                {
                    processStore.setParallelItemToUnJoined(splitIds,conn);
                }
                if ((joinIds != null) && (joinIds.size() > 0))
                {
                    processStore.setParallelItemToUnJoined(joinIds,conn);
                }
                // Subflow process instances are deleted only when the list is non-empty.
                if (!subflowIds.isEmpty())
                    processStore.deleteProcessInsOfSubflows(subflowIds,conn);
                final Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // Releasing the withdrawn activity instance is the last data change, with release
                // given false where goback passes true.
                activityStore.releaseActivityIns(aiid, curTime, false,conn);
                // WORK ITEM ESCALATION
                // get process data before work item escalation
                final ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(),conn);
                // The WITHDRAWED actions and notifys of the withdrawn activity run against the
                // activity instance read before the deletions and freshly loaded process data.
                List actions = activity.getActionsByEventType(EventType._WITHDRAWED);
                EscalationActionHelper.executeActions(actions, processData, processIns, activityIns, user, this.curSessionId, conn);
                // send notify
                List notifys = activity.getNotifysByEventType(EventType._WITHDRAWED);
                NotifyHelper.executeNotifys(notifys, processIns, activityIns, processData, user,conn,orgConn);
                successful = true;
            }
            catch (final Exception e)
            {
                if (TaskMgrBean.log.isDebugEnabled())
                    e.printStackTrace();
                // Inner failures are logged and returned as 412. The finally block closes both
                // connections in either outcome, unless connections are request-bound.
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
	

    
 

    /***
     * [sessionID]	String	Session ID.
     * [taskId]	String	Task ID.
     * 
     * Output:
     * 200 OK Success
     * 
     * @param request
     * @return
     */
    private ServiceResponse isWithdrawEnable(ServiceRequest request)
    {
       
                
        if (log.isDebugEnabled())
        {
            log.debug(" check whether the task can been withdraw or not");
        }
        Connection conn = null;
        Connection orgConn = null;
        try
        {
            request.getWFUser();
            String sessionId = request.getSessionId();
           
            ServiceResponse response = new ServiceResponse(200);
            
            // Connections are opened before the taskId check, so the finally block still closes
            // them after the 404 return.
            conn = getConnection();
           
            orgConn = getOrgConnection();
           
            /** get input **/
            String taskId = request.getInputParameterStr("taskId");


            if (taskId == null || taskId.trim().length() == 0)
            {
                log.error(" missing or invalid task id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }
           
            TaskStore taskStore = TaskDAO.getTaskStore();
            Task task = taskStore.getTask(taskId, sessionId, conn);

            String aiid = task.getAiid();
          
           
          
            ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
          
            /** the process instance has to be in status 2, otherwise nothing can be withdrawn **/
            ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(), conn);
            int procInsStatus = processIns.getStatus().getValue();
            // Same preconditions as withdrawTask apart from the template flags: a non-running
            // process or a non-completed activity instance gives 406 instead of a flag.
            if(ProcessInsStatus._RUNNING!=procInsStatus){
            	return new ServiceResponse(406,MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
            }
            
            ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, true, conn);
            int status = activityIns.getStatus().getValue();
            if (status != ActivityInsStatus._COMPLETED)
            {
                log.debug(new StringBuilder(" the activity instance #").append(aiid).append(" been suspended already")
                        .toString());
                return new ServiceResponse(406, MFMessage.getInstance().get(
                        "Common.InvalidInstanceStatus"));
            }
            
            
            boolean isWithDrawAble = true;
            List<String> subflowIds = new ArrayList<String>();
            List<String> joinIds = new ArrayList<String>();
            List<String> splitIds = new ArrayList<String>();
            List<String> actInsIds = new ArrayList<String>();
            List<ActivityInstanceVO> actInses = new ArrayList<ActivityInstanceVO>();
          
            // The successor scan alone decides the flag. Its collected lists are discarded, so
            // this check changes no data.
            isWithDrawAble = getFollowingActInses(aiid, actInses, actInsIds, subflowIds, joinIds, splitIds, conn);

            if (!isWithDrawAble)
            {
                response.setReturnData("flag", "FALSE");
            }
            else
            {
                response.setReturnData("flag", "TRUE");
            }
            return response;
        }
        catch (Exception e)
        {
            log.error("withdraw task error",e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
        	 if(!EngineUtil.isGetConnByRequest()){
         		try
     			{
         			 if(conn != null)
     				   conn.close();
     				 if(orgConn != null)
     				   orgConn.close();
     			}
     			catch (SQLException e)
     			{
     				log.fatal("unable to close connection", e);
     			}
         	}
        }
       
    }

    /**
     * Not implemented, always returns null.
     * 
     * @param request
     * @return
     */
    private ServiceResponse getTaskNumStatistic(ServiceRequest request)
    {
      
        if (log.isDebugEnabled())
        {
            log.debug(" get task number statistic for a indicate process and activity");
        }

        return null;
    }

    /**
     * Collects the successors of an activity instance for withdrawTask and reports whether all of
     * them can be taken back. It returns false at once when there are no successors, or when a
     * successor route is an end activity whose inside type is neither 1 nor 2. It also returns
     * false at once when a successor application instance is neither _READY nor _CLAIMED. Split
     * and join routes add their aiid to splitIds or joinIds, and a joined join recurses into each
     * joined instance.
     */
    private boolean getFollowingActInses(String aiid, List actInses, List actInsIds,
            List subflowIds, List joinIds, List splitIds, Connection conn) throws MFFoundationException,
            TemplateNotExist
    {
        ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
        List allActivityInses = activityStore.getFollowingInsIdesOfActIns(aiid, conn);
        if ( allActivityInses == null || allActivityInses.size() == 0)
        {
            return  false;
        }
        
        /** count the instances of each activity template **/
        HashMap atidNums = new HashMap();
        // Counting pass: atidNums maps each atid to its number of successor instances, so
        // instances of A, A and B give A→2 and B→1.
        Iterator iter = allActivityInses.iterator();
        while( iter.hasNext() ){
        	ActivityInstanceVO actIns = (ActivityInstanceVO)iter.next();
        	String atid = actIns.getAtid();
        	Integer number = (Integer)atidNums.get(atid);
        	if( number == null )
        		atidNums.put(atid, 1 );
        	else{
        		number = number.intValue() + 1;
        		atidNums.put( atid, number );
        	}
        }
        List activityInses = new ArrayList();
        
        /** where a template has several instances, those in status 3 are skipped **/
        Iterator iter1 = allActivityInses.iterator();
        // Example: A with status 3, A with status 1 and B with status 3 keep A(status 1) and
        // B(status 3), because B has only one instance.
        while( iter1.hasNext() ){
			ActivityInstanceVO actIns = (ActivityInstanceVO)iter1.next();
			String atid = actIns.getAtid();
			Integer number = (Integer)atidNums.get(atid);
			if( number != null &&  number.intValue() > 1){
				if( actIns.getStatusInt() != 3){
					activityInses.add(actIns);
				}
			}
			else{
				activityInses.add(actIns);
			}
        }
        
        Iterator iter2 = activityInses.iterator();
        while( iter2.hasNext() ){
        	ActivityInstanceVO actIns = (ActivityInstanceVO)iter2.next();
        	String atid = actIns.getAtid();
        	Integer number = (Integer)atidNums.get(atid);
        	if( number == null )
        		atidNums.put(atid, 0 );
        	else{
        		number = number.intValue() + 1;
        		atidNums.put( atid, number );
        	}
        }
        
        // isWithDrawAble records failures from joined recursions that do not stop this loop; the
        // other failures return false directly.
        boolean isWithDrawAble = true;
        TemplateMemoryStore templateQueryStore = null;

        Iterator iter3 = activityInses.iterator();
        while (iter3.hasNext())
        {
            
            ActivityInstanceVO actIns = (ActivityInstanceVO) iter3.next();

            if (aiid.equals(actIns.getFromActInsId()))
            {
                actInses.add(actIns);
            }
            // Application instances block only when already past _READY and _CLAIMED. Routes are
            // checked against their template, and types that are neither applications nor routes
            // pass straight through to be collected.
            if (actIns.getActivityType().getValue() != ActivityInsType._IMPL_INTERACTIVE_APP_TYPE
            		&& actIns.getActivityType().getValue() != ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE  )
            {
                if( actIns.getActivityType().getValue() == ActivityInsType._ROUTE_TYPE ){
                	
                	if(templateQueryStore == null)
                		templateQueryStore = TemplateDAO.getTemplateQueryStore();
                	
                	Activity activity = templateQueryStore.getActivityTempl(actIns.getAtid(), conn);
                	
                	/** a reached end activity blocks the withdraw unless its inside type is 1 or 2 **/
                	if( activity.isEnd() && actIns.getInsideType() != 1 && actIns.getInsideType() != 2 ){
                		isWithDrawAble = false;
                		return false;
                	}
                	
                	Split split = null;
                	Join join = null;
                    TransitionRestriction restriction = activity.getTransitionRestriction();
                    if( restriction != null ){
                    	split = restriction.getSplit();
                    	join = restriction.getJoin();
                    }
                    
                    // A route with both split and join restrictions is recorded only as a split,
                    // since the join branch is an else.
                    if (split != null)
                    {
                        splitIds.add(actIns.getAiid());
                    }
                    else if (join != null)
                    {
                        joinIds.add(actIns.getAiid());
                        ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                        // A join counts only if isParallelJoined reports its parallel id as
                        // joined. Then every joined instance is scanned recursively into the same
                        // output lists, and any failing scan turns the result false.
                        boolean isJoined = processStore.isParallelJoined(actIns.getPiid(),actIns.getParallelID(), conn);
                        if (isJoined)
                        {
                            List joinedActInsIds = processStore.getJoinedActInsIds(actIns.getPiid(),actIns.getParallelID(), conn);
                            Iterator joinedIter = joinedActInsIds.iterator();
                            while (joinedIter.hasNext())
                            {
                                String joinedActInsId = (String) joinedIter.next();
                                boolean isEnable = getFollowingActInses(joinedActInsId, actInses, actInsIds, subflowIds,
                                       joinIds, splitIds, conn);
                                if (!isEnable)
                                {
                                    isWithDrawAble = false;
                                }
                            }
                        }
                    }
                }
            }
            else if( actIns.getStatus().getValue() != ActivityInsStatus._READY &&
            			 actIns.getStatus().getValue() != ActivityInsStatus._CLAIMED){
            	 isWithDrawAble = false;
            	 return false;
            }
            // Every instance that passed its checks is added to actInsIds, which withdrawTask
            // deletes.
            actInses.add(actIns);
            actInsIds.add(actIns.getAiid());
        }

        return isWithDrawAble;
    }
    
    /**
     * 
     * [sessionID]	String	Session ID.
     * [aiid]	String	Activity instance ID.
     * [newUserId]	String	User ID of new workwitem owner.
     * 
     * Output:
     * 200 OK Success
     * 404 NOT_FOUND Lack of parameters
     * 415 UNSUPPORTED_MEDIA_TYPE Activity instance doesn't exist
     * 406 NOT_ACCEPTABLE Activity instance already terminated
     * 412 PRECONDITION_FAILED Internal error
     * ...
     * 
     * @param request
     * @return
     */
    private ServiceResponse createViewTask(ServiceRequest request)
    {
     
        if (log.isDebugEnabled())
        {
            log.debug(" create a new view task for the activity instance");
        }

        try
        {
            MFUser user = request.getWFUser();
            String sessionId = request.getSessionId();
           
            /** get input **/
            String aiid = request.getInputParameterStr("aiid");
          
            if (aiid == null || aiid.trim().length() == 0)
            {
                log.error(" missing or invalid activity instance id");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "ActivityIns.InvalidActivityInsId"));
            }
        
            ServiceResponse response = new ServiceResponse(200);
            
            String newUserId = request.getInputParameterStr("newUserId");
            
  
            if (newUserId == null || newUserId.trim().length() == 0)
            {
                log.error(" missing or invalid new workitem owner");
                return new ServiceResponse(404, MFMessage.getInstance().get(
                        "Common.InvalidInputData"));
            }
         
            Connection conn = null;
         
            try
            {
                conn = getConnection();
              
                /** only an activity instance the user has access to is loaded **/
                ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
                // The lookup depends on the user and the session. A null result becomes
                // MFFoundationException, which ends as 412 through the outer catch rather than the
                // 415 used for ActivityInsNotExistException.
                ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(
                       user, aiid, sessionId, true, conn);
                if (activityIns == null)
                {
                    throw new MFFoundationException(new StringBuilder(
                            "Unable to re assign a new workitem for activity instance #").append(aiid).append(
                            ", the activity instance doesn't exist").toString());
                }
                // Refusals come in this order: automatic-start instances get 523, terminated or
                // completed ones 406, and activities without view enabled 419.
                if( activityIns.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE  ){
                	log.fatal("Automatic Activity can not Reassign workitem");
                	return new ServiceResponse(523, MFMessage.getInstance().get(
                    "ActivityIns.InvalidAutomationMode"));
                }
                if( activityIns.getStatus().getValue() == ActivityInsStatus._TERMINATED || 
                		activityIns.getStatus().getValue() == ActivityInsStatus._COMPLETED ){
                	log.error(" current activity instance had been terminated, can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get(
                    "Common.InvalidInstanceStatus"));
                }
                
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
                if( !activity.isViewEnable() ){
                	return  new ServiceResponse(419, MFMessage.getInstance().get(
                    "Common.UnAllowedOperation"));
                }
                
                Set newUserIds = new HashSet();
                newUserIds.add(newUserId);
          
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                int status = 1;
    
                TaskStore workitemStore = TaskDAO.getTaskStore();
                // One task is created for newUserId alone, with status 1 and assign type VIEWITEM,
                // the caller's user id and a null owner. The activity instance is returned under
                // "ActivityInstance".
                workitemStore.createTasksOfActivity(activityIns, curTime, user.getUserId(), null,
                        AssignType.VIEWITEM, status, newUserIds, conn);
 
                response.setReturnData("ActivityInstance", activityIns);
                
                if (MFSystemProperties.getInstance().isEnableAuditTrail()){
                	DataStruct reassignInfo = new DataStruct();
                	reassignInfo.setInitialString("New UserId", newUserId);
                    
                    AuditTrailHelper.createActivityAudit( activityIns.getPiid(),
    						activityIns.getProcessName(), activityIns.getAiid(),
    						activityIns.getActivityName(), user.getUserId(), user.getUserName(),
    						request.getService(), reassignInfo);
                }
            }
            catch (ActivityInsNotExistException wfe)
            {
             
                log.fatal("Unable to create a new task of activity instance id", wfe);
                TraceHelper.logErrorWithStackTrace(log, wfe);
                return new ServiceResponse(415, MFMessage.getInstance().get(
                        "Common.ObjectDoesnotExist"), wfe);
            }
            finally
            {
            	if(!EngineUtil.isGetConnByRequest()){
            		try
    				{
    					if(conn != null)
    					  conn.close();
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
    * 
    * [sessionID]	String	Session ID.
    * [aiid]	String	Activity instance ID.
    * [newUserId]	String	User ID of new workwitem owner.
    * 
    * Output:
    * 200 OK Success
    * 404 NOT_FOUND Lack of parameters
    * 415 UNSUPPORTED_MEDIA_TYPE Activity instance doesn't exist
    * 406 NOT_ACCEPTABLE Activity instance already terminated
    * 412 PRECONDITION_FAILED Internal error
    * ...
    * 
    * @param request
    * @return
    */
   private ServiceResponse createAssistTask(ServiceRequest request)
   {
    
       if (log.isDebugEnabled())
       {
           log.debug(" create a new assist task for the activity instance");
       }

       try
       {
           MFUser user = request.getWFUser();
           String sessionId = request.getSessionId();
           
           /** get input **/
           String aiid = request.getInputParameterStr("aiid");
          
           if (aiid == null || aiid.trim().length() == 0)
           {
               log.error(" missing or invalid activity instance id");
               return new ServiceResponse(404, MFMessage.getInstance().get(
                       "ActivityIns.InvalidActivityInsId"));
           }
       
           ServiceResponse response = new ServiceResponse(200);
           
           String newUserId = request.getInputParameterStr("newUserId");
           
 
           if (newUserId == null || newUserId.trim().length() == 0)
           {
               log.error(" missing or invalid new workitem owner");
               return new ServiceResponse(404, MFMessage.getInstance().get(
                       "Common.InvalidInputData"));
           }
        
           Connection conn = null;
        
           try
           {
               conn = getConnection();
             
               /** only an activity instance the user has access to is loaded **/
               ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
            
               // Same lookup as createViewTask. A null result ends as 412, while
               // ActivityInsNotExistException gives 415.
               ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(
                      user, aiid, sessionId, true, conn);
               if (activityIns == null)
               {
                   throw new MFFoundationException(new StringBuilder(
                           "Unable to re assign a new workitem for activity instance #").append(aiid).append(
                           ", the activity instance doesn't exist").toString());
               }
               // Refusals in order: automatic start gives 523, terminated or completed 406, and,
               // below, assist not enabled on the activity 419.
               if( activityIns.getStartMode().getValue() == AutomationMode._AUTOMATIC_TYPE  ){
               	log.fatal("Automatic Activity can not Reassign workitem");
               	return new ServiceResponse(523, MFMessage.getInstance().get(
                   "ActivityIns.InvalidAutomationMode"));
               }
               if( activityIns.getStatus().getValue() == ActivityInsStatus._TERMINATED || 
               		activityIns.getStatus().getValue() == ActivityInsStatus._COMPLETED ){
               	log.error(" current activity instance had been terminated, can not create new task");
                   return new ServiceResponse(406, MFMessage.getInstance().get(
                   "Common.InvalidInstanceStatus"));
               }
               
               TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
               Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
               // The assist flag is what gates this service; createViewTask checks the view flag
               // instead.
               if( !activity.isAssistEnable() ){
               	return  new ServiceResponse(419, MFMessage.getInstance().get(
                   "Common.UnAllowedOperation"));
               }
               
               Set newUserIds = new HashSet();
               newUserIds.add(newUserId);
         
               Timestamp curTime = new Timestamp(System.currentTimeMillis());
               int status = 1;
   
               TaskStore workitemStore = TaskDAO.getTaskStore();
               // One task for newUserId with status 1 and assign type ASSISTITEM, created with the
               // caller's user id and no owner, mirroring createViewTask except for the assign
               // type.
               workitemStore.createTasksOfActivity(activityIns, curTime, user.getUserId(), null,
                       AssignType.ASSISTITEM, status, newUserIds, conn);
                              
               response.setReturnData("ActivityInstance", activityIns);
               
               if (MFSystemProperties.getInstance().isEnableAuditTrail()){
               	DataStruct reassignInfo = new DataStruct();
               	reassignInfo.setInitialString("New UserId", newUserId);
                   
                   AuditTrailHelper.createActivityAudit( activityIns.getPiid(),
   						activityIns.getProcessName(), activityIns.getAiid(),
   						activityIns.getActivityName(), user.getUserId(), user.getUserName(),
   						request.getService(), reassignInfo);
               }
           }
           catch (ActivityInsNotExistException wfe)
           {
            
               log.fatal("Unable to create a new task of activity instance id", wfe);
               TraceHelper.logErrorWithStackTrace(log, wfe);
               return new ServiceResponse(415, MFMessage.getInstance().get(
                       "Common.ObjectDoesnotExist"), wfe);
           }
           finally
           {
           	if(!EngineUtil.isGetConnByRequest()){
           		try
   				{
   					if(conn != null)
   					  conn.close();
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

}
