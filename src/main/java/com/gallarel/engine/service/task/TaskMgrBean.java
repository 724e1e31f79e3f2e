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

/**
 * Routes task requests by the service name in the request. Each result carries a status code: 200
 * on success, 402 for an unknown name, 404 for a blank taskId, 406 for a wrong task status, 412
 * for an internal error, 415 for a missing object and 532 for a task not found.
 */
public class TaskMgrBean extends MFServiceBean {
	private static final Log log =  LogFactory.getLog("MatrixLogic");
	
	/** The name of this service.
	 *
	 * @return a string representation of the Process module name.
	 */
	public String getName() {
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
		
		String service = request.getService();
		
		//获取sessionid
		curSessionId = request.getSessionId();

		// Names are matched exactly and are case sensitive. Any name not listed below falls
		// through to the 402 response.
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
		
		return new ServiceResponse(402,
				MFMessage.getInstance().get("Common.InvalidService")+": "+service);
	}
	  
	//当前请求的sessionid
	private String curSessionId;
	
	/**
	 * Checks out a task for the requesting user. Status 1 is checked out now. Status 2 succeeds
	 * only if the requester already owns it, so a repeat claim returns 200 and changes nothing.
	 * Statuses 3, 4, 5 and any other value return 406, each with its own message.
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
				
			    int status = task.getStatus().getValue();
				
				 //若task的状态为可用
				if (status == 1) {
					
					// One timestamp is shared by the task checkout and the activity-instance lock,
					// so both record the same time.
					Timestamp curTime = new Timestamp(System.currentTimeMillis());
					ActivityInstanceStore ais = ActivityInstanceDAO.getActivityInstanceStore();
					
					TemplateMemoryStore tpts =TemplateDAO.getTemplateQueryStore();
					
					if(status == 1){
										
						//if as claimed, another status
						if(task.getAssignTypeInt() == 5 || task.getAssignTypeInt() == 4){
							//set task status as checked out
							tss.checkOutTask(taskId, task.getAiid(), user, curTime, false, conn);
		
						}else{
							//get related activity template to prepare messages
							Activity tmp = tpts.getActivityTempl(task.getAtid(), conn);
		
							// Other tasks are locked by default. Only task creation types 4 and 3
							// leave them open.
							boolean isLockedOthers = true;
		
							//for task creation types 4 and 3, should NOT lock others
							int createType = tmp.getTaskCreationType().getValue();
							if(createType == 4
									|| createType == 3){
								
								isLockedOthers = false;
							}
							
							//set taskStatus as checked out
							tss.checkOutTask(taskId, task.getAiid(), user, curTime,isLockedOthers,  conn);
							
							//set activityInstanceStatus as locked
							ais.updateActivityInsAsLocked(task.getAiid(), curTime, 2, conn); 
						}						
					}

				} 
				else if (status == 2) {
					//判断是否此人已经領取task
					if (!user.getUserId().equals(task.getOwner())){
						// Status 2 with a different owner means someone else holds the task, so
						// the claim is refused.
						log.error(" the task #" + taskId + " been checkouted by other already");
						return new ServiceResponse(406,
								MFMessage.getInstance().get("Task.IncorrectStatus"));
					}
					
				}
				else if (status == 5) {
					log.error(" the task #" + taskId + " been suspended already");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.SuspendedAlready"));
				}
				else if (status == 4) {
					log.error(" the task #" + taskId + " been terminated already");
					return new ServiceResponse(406,
							MFMessage.getInstance().get("Task.TerminatedAlready"));
				}
				else if (status == 3) {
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
				log.fatal("Unable to claim task", wfe);
				TraceHelper.logErrorWithStackTrace(log, wfe);
				ServiceResponse sr = new ServiceResponse(415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"), wfe);
				return sr;
			}
			finally {
				// This also runs on every early return above. When the connection is tied to the
				// request, it is left open here.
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
			// No return data is set, so callers get only status 200 for both a new claim and a
			// repeat claim by the owner.
			return res;
		} catch (Exception ex) {
			log.error("claim task error", ex);
			TraceHelper.logErrorWithStackTrace(log, ex);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"),
					ex);
		}
	}
	/**
	 * Looks up the activity instance for a task as seen by the requesting user. A null result
	 * gives 532 with the task-not-exist message, and ActivityInsNotExistException gives 415.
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
	
}
