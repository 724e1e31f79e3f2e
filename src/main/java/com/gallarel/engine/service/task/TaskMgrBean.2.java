package com.gallarel.engine.service.task;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskNotExist;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.TemplateNotExist;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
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
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.form.api.MFormContext;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The TaskMgrBean class deal with tasks.
 */
public class TaskMgrBean  extends MFServiceBean
{
   private String curSessionId = null;
   
   /** the logger for TaskMgrBean*/
    private static final Log log =  LogFactory.getLog("MatrixLogic");
   
    /**
     * Completes one task and then either ends its activity instance, hands it to the next owner in
     * the owner list, or leaves it open for other tasks. Returns 200 on success, 404 on a blank
     * taskId, 532 when the task is missing, 406 or 536 when its status or owner blocks completion,
     * and 412 for any other exception.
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
           // A blank or all-space taskId is rejected before any connection is opened, so the
           // finally block has nothing to close.
           if(taskId == null || taskId.trim().length() <= 0)
              return new ServiceResponse(404,
                                         MFMessage.getInstance().get("Task.InvalidTaskId"));
           
           String followingTid = request.getInputParameterStr("followingTdid");
           String followingAtid = request.getInputParameterStr("followingAdid");
           Object membersObj = request.getInputParameterObj("ActivityACEMembers");
           Object performersListObj = request.getInputParameterObj("performersList");
           // The cast is unchecked: a value that is not a Map throws ClassCastException, which the
           // outer catch turns into a 412.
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
               
               int status = task.getStatus().getValue();
               // The order of checks matters: an unclaimed task (status 1) is reported first, then
               // an owner mismatch, so a task owned by someone else gets 536 whatever its later
               // status.
               if(status == 1)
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
               else if(status == 3)
               {
                   // add error info to request attribute
                   log.error(" the task #" + taskId + " been complete already");
                   // An already completed task still returns the 200 response; the error is passed
                   // only through the request attribute.
                   MFormContext.setRequestAttribute("matrixErrorInfo","WF_INVALID_INSTANCE_STATUS");                   
                   return response;
               }
               else if(status == 5)
               {
                   log.error(" the task #" + taskId + " been suspended already");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.SuspendedAlready"));
               }
               else if(status == 4)
               {
                   log.error(" the task #" + taskId + " been terminated already");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.TerminatedAlready"));
               }
               else if(status != 2)
               {
                   log.error(" the task #" + taskId + " has incorrect status");
       		       return new ServiceResponse(406,
                                              MFMessage.getInstance().get("Task.IncorrectStatus"));
               }
                      
               Timestamp curTime = new Timestamp(System.currentTimeMillis());
               
               // Assign types 4 and 5 only mark the task completed: no activity transition,
               // actions, notifys or audit trail follow.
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
				   
				   boolean isAddSequenceEnable = MFSystemProperties.getInstance().isAddSequenceItemEnable();
				   boolean followingUserMode = false;
				   String followingUserIds = null;
				   
				   // In add-sequence mode the owners still to come are kept as a ";"-separated
				   // list in the process variable "m_owners_<aiid>", e.g. "m_owners_30" = "u2;u3".
				   // A missing or blank list leaves followingUserMode false.
				   if(isAddSequenceEnable && taskCreationType !=4 && taskCreationType !=3)
	        	   {// the remaining owners of the activity instance are kept in a process variable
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
				   
				   // The plain path handles every case except a non-empty owner list or creation
				   // type 3 or 4; those take the else branch.
				   if(!followingUserMode && taskCreationType!=4 && taskCreationType!=3)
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
		                   // Marks the instance executed (state 6) before the task is completed,
		                   // and only when the activity does not keep its tasks.
		                   activityStore.markExecuted(task.getAiid(),user.getUserId(),curTime,6,false,conn);
		                   taskStore.completeTask(task.getAiid(), taskId, 3, curTime, isKeepWIs, 0.0, conn);
		                   
		                   // Finish mode 2 drops the other open tasks, unless the system keeps
		                   // related work items.
		                   if(activity.getFinishMode().getValue() ==2 && taskCreationType!=4 && taskCreationType!=3)
		                   {
		                       if(!isKeepWIs){ taskStore.deleteUnCompletedTasks(task.getAiid(), conn);}
		                   }
		               }
		
		               // Finish mode 1 hands the transition to the transition queue
		               // asynchronously. On this path it is sent without checking whether other
		               // tasks of the instance are still open.
		               if(activity.getFinishMode().getValue() ==1)
		               {
		            	   newRequest = new AsyncServiceRequest();
		                   newRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		                   newRequest.setModule("ActivityIns");
		                   newRequest.setWFUser(user);
		                   // The session comes from the curSessionId field, not from the sessionId
		                   // read from the request.
		                   newRequest.setSessionId(curSessionId);
		                   newRequest.setService("TransitActivityIns");
		                   newRequest.setInputParameter("aiid", String.valueOf(task.getAiid()));   
		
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
	 	                   MDBMessageSender.send(newRequest);
		               }
				   }
				   else
				   {
					   List actions = activity.getActionsByEventType(EventType._SINGLECOMPLETED);
					   List notifys = activity.getNotifysByEventType(EventType._SINGLECOMPLETED);
					   
					   ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					   ActivityInstance actIns = activityStore.getActivityInsById(task.getAiid(), false, conn);
					   
					   ProcessData processData = null;
					   ProcessInstance procInstance = processStore.getProcessInsByIdForQuery(task.getPiid(),conn);
					   // Process data is loaded only when actions or notifys need it, so it can
					   // still be null further down.
					   if(actions.size() > 0 || notifys.size() > 0)
					   {
						   processData = processStore.getProcessInsData(task.getPiid(), conn);
						   
						   if(actions.size()>0)
						       //execute the ActivityComplete actions
					    	   EscalationActionHelper.executeActCompleteActions(actions,(DataStruct)processData,procInstance,actIns,user,followingTid,curSessionId,conn);
						   
						   if(notifys.size() > 0)
						   {
							   // The org connection is opened only for notifys; the finally block
							   // closes it.
							   orgConn = getOrgConnection();
						       //send the notify to the users 
						       NotifyHelper.executeNotifys(notifys,procInstance,actIns,(DataStruct)processData,user,conn,orgConn); 
						   }
					   }
					   
					   boolean isKeepWIs = false;
		               DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
		               double workingDuration = DeadLineHelper.caculateWorkingTime(deadLineInfo,(ProcessDataVO)processData, task.getReceivedDate());
		               // A negative working time is stored as 0.
		               if(workingDuration < 0)
		            	   workingDuration = 0;

				       taskStore.completeTask(task.getAiid(), taskId, 3, curTime, isKeepWIs, workingDuration, conn);
		               
		               int assignType = activity.getTaskCreationType().getValue();
		               boolean isAllCompleted = false;
		               
					   // check the TerminatedMultiCondition
					   boolean evalFlag = false;
					   // A satisfied terminate condition counts the whole instance as completed,
					   // whatever the owner list or open tasks say.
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
					       // Without an owner list, creation type 4 asks the store whether every
					       // task is done. All other cases walk the owner list.
					       if(!followingUserMode && assignType == 4)
					    	   isAllCompleted = taskStore.isActivityInsCompleted(task.getAiid(), conn);
					       else
					       { 
						       String nextUsers = followingUserIds;
						       String jobNoVname = new StringBuilder().append("m_owners_").append(task.getAiid()).toString();
						       // The list is read again from the process variable when the
						       // add-sequence check did not load it. If the variable is missing,
						       // the instance counts as completed.
						       if(nextUsers == null)
						       {
							       if(processStore == null)
							    	   processStore = ProcessInstanceDAO.getProcessInstanceStore();
							      	nextUsers = (String)processStore.getProcessInsVariable(task.getPiid(), jobNoVname, conn);
						       }
						       
						       if(nextUsers == null)
						    	   isAllCompleted = true;
						       else
						       {
						    	   // take the next owner off the owner list
						    	   StringTokenizer stringtokenizer = new StringTokenizer(nextUsers);
						    	   String nextUserId="";
						    	   // hasMoreTokens uses the default whitespace delimiters;
						    	   // nextToken(";") then switches to ";". Example: "u2;u3" gives
						    	   // nextUserId "u2".
						    	   if(stringtokenizer.hasMoreTokens())
						    	   {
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
						    		   // Drops the first owner and its ";", e.g. "u2;u3" becomes
						    		   // substring(3) = "u3". An empty list gives nextUserId ""
						    		   // and stays "".
						    		   nextUsers = nextUsers.substring(nextUserId.trim().length()+1);
						    	   }
						    	   
						    	   // no owners left: the activity instance is completed
						    	   if(nextUsers == null || nextUsers.trim().length() == 0)
						    	   {
						    		  isAllCompleted = true; 
						    	   }
						    	   // The shortened list is written back before the next task is
						    	   // created, so each owner is taken only once.
						    	   processStore.updateProcessInsVariable(task.getPiid(), jobNoVname, 1, nextUsers, conn);
						    	   
						    	   // With a next owner, the instance is completed (state 3) and a
						    	   // new ASSIGNED task for that owner is created on the same
						    	   // instance. This happens even when the list is now empty: the
						    	   // last owner still gets a task, and the instance only counts as
						    	   // completed when that task is done and the list is found empty.
						    	   if(!CommonUtil.isNullOrEmpty(nextUserId))
						    	   {
						    		   activityStore.completeActivityIns(task.getAiid(), user.getUserId(), curTime, 3, 0.0,false, conn);
						    		   Set availableUsers = new HashSet();
						    		   availableUsers.add(nextUserId);
						    		   taskStore.createTasksOfActivity((ActivityInstanceVO)actIns, curTime, null, null, AssignType.ASSIGNED, 1, availableUsers, conn);
						    		   
						    		   // load the process data
						    		   if(processData == null)
						    			   processData = processStore.getProcessInsData(task.getPiid(), conn);
						    		   
						               if(MFSystemProperties.getInstance().isEventEnable())
						               {
						            	   //remove the scheduled events of the activity instance
						            	   SchedulerFactory schedFact = new StdSchedulerFactory();
						            	   Scheduler sched = schedFact.getScheduler();
						            	   // The job name is "<ptid>-<piid>-<aiid>", e.g.
						            	   // "7-12-30". Deleting it stops the scheduled events of
						            	   // the instance before escalations and notifys are set
						            	   // up again for the new owner.
						            	   final String jobName = new StringBuilder().append(actIns.getPtid()).append("-").append(actIns.getPiid()).append("-").append(actIns.getAiid()).toString();
						            	   final String groupName = "activity-%";
						            	   sched.deleteJob(jobName, groupName);			            	   
						               }
						    		   // use actIns to contruct the new Actions and notifys
					    	   	       EscalationActionHelper.initActivityEscalationActions(activity, (ActivityInstanceVO)actIns, (DataStruct)processData);
					    	   	       NotifyHelper.initActivityNotifys(activity, (ActivityInstanceVO)actIns, (DataStruct)processData);
					    	   	       // Returns early: markExecuted, the transition and the audit
					    	   	       // trail are skipped while owners remain.
					    	   	       return response;
						    	   }
						       }
					       }
					   }
					   else
					   {
						   isAllCompleted = true;
					       if(assignType == 4)
					       {// drop the remaining tasks of the activity instance
							   // For creation type 4 the open tasks left after a satisfied
							   // terminate condition are deleted.
							   taskStore.deleteUnCompletedTasks(task.getAiid(), conn);
					       }
					   }
					    
					   activityStore.markExecuted(task.getAiid(),user.getUserId(),curTime,6,false,conn);
		               
					   // The transition is sent only when the instance is fully completed. This
					   // path sets following task ids under both "followingTdid" and
					   // "followingTid".
					   if(activity.getFinishMode().getValue() ==1 && isAllCompleted)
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
					   // Always passes null history info.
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
               log.fatal("Unable to get Process Template by template id", te);
               return new ServiceResponse(512,
                                          MFMessage.getInstance().get("ProcessTmpl.TemplateNotExist"),te);
           }
           finally
           {
               // Connections are closed here only when they are not bound to the request;
               // otherwise their owner closes them.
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
           // Every other exception, including casts and null results from the stores, ends as a
           // 412 internal error.
           e.printStackTrace();
           log.error("complete task error", e); 
           TraceHelper.logErrorWithStackTrace(log, e);
           return new ServiceResponse(412,
                                      MFMessage.getInstance().get("Common.InternalError"),e);
       }        
   }
}
