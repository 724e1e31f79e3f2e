package com.gallarel.engine.service.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ExtendAttribute;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.engine.foundation.task.TargetUserExistException;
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
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.Tool;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskMgrBean extends MFServiceBean {

	private static final Log log = LogFactory.getLog( "MatrixLogic" );
	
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
				
					// A missing task can show up two ways: getTask returns null, which gives 532,
					// or it throws TaskNotExist, which the outer catch turns into 415.
					if( task == null )
					{
						log.error( new StringBuilder().append( " the task #" ).append( taskId  )
								.append( " doesn't exist" ).toString() );
						return new ServiceResponse( 532 , MFMessage.getInstance().get( "Task.TaskNotExist" ) );
					}	
					
					// Only status 2 (checked out) goes on to release; statuses 3, 4, 5 and any
					// other value are refused with 406.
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
					// One timestamp is shared by the release and the activity instance update so
					// both record the same moment.
					Timestamp curTime = new Timestamp( System.currentTimeMillis() );
					try
					{
						if( task.getAssignTypeInt() == 5 || task.getAssignTypeInt() == 4 )
						{
							//only release this task, not all the tasks of activity instance
							taskStore.releaseTask( task.getAiid(), taskId, curTime , conn );
							// Assign types 4 and 5 return here, so the activity instance status
							// update below never runs for them.
							return successResponse;
						}
						else
						{
							TemplateMemoryStore tmplStore = TemplateDAO.getTemplateQueryStore();
					    	Activity actTmpl = tmplStore.getActivityTempl( task.getAtid() , conn);
							// Task creation types 3 and 4 release only this task. Every other type
							// releases all tasks of the activity instance on behalf of wfUser.
							if( actTmpl.getTaskCreationType().getValue() == 4
									|| actTmpl.getTaskCreationType().getValue() == 3)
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
						 // If TaskNotExist is thrown during the release itself, it is reported as
						 // an incorrect status (406). If it is thrown while reading the task, the
						 // result is 415.
						 log.error( new StringBuilder().append( " the task #" ).append( taskId  )
								.append( " has incorrect status or the task not exist!" ).toString() );	
						 return new ServiceResponse( 406 , MFMessage.getInstance().get( "Task.IncorrectStatus" ) );
					}
					//update activity instance state
					ActivityInstanceStore aiStroe = ActivityInstanceDAO.getActivityInstanceStore();
					// This runs only after a release through the activity template path. It sets
					// the activity instance status to 1, stamped with the same curTime as the
					// release.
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
					// TargetUserExistException from the store calls becomes 533.
					log.fatal( new StringBuilder().append( "Unable to checkout task #" ).append( taskId  )
							.append( ", target user exist already" ).toString(), tuee );
					return new ServiceResponse( 533 , MFMessage.getInstance().get(
							"Task.TransferToUserExistAlready" )  , tuee );
				} finally {
					// The connection is closed here only when EngineUtil.isGetConnByRequest() is
					// false; otherwise it is left open. A failed close is only logged, so the
					// response already chosen is still returned.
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
				// Any other exception, including one from getConnection, ends here as 412, after
				// the inner finally has run.
				log.error( "release task error", e );
				TraceHelper.logErrorWithStackTrace(log, e);
				return new ServiceResponse( 412 , MFMessage.getInstance().get(
						"Common.InternalError" ) , e );
			}
		}
		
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
				// Validation uses the trimmed name, but the store receives attName exactly as
				// given.
				if( attName == null || attName.trim().length() <= 0 || !ExtendAttribute.validate( attName.trim() ) )
					return new ServiceResponse( 404 , MFMessage.getInstance().get( "Common.InvalidInputData" ) );
				// The value is not checked, so null or empty values are passed to the store as
				// they are.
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
					// The task is read before deletion to reject unknown ids and to keep the
					// owner, process and activity details for the audit record.
					Task task = taskStore.getTask( taskId, sessionId , conn);
					if( task == null )
					{
						log.error( new StringBuilder().append( " the task #" ).append( taskId  ).append( " doesn't exist" ).toString() );
						return new ServiceResponse( 532 , MFMessage.getInstance().get( "Task.TaskNotExist" ) );
					}
					taskStore.deleteTask(taskId, wfUser , conn);
					// The audit record is written after the delete, from the task read above. If
					// auditing throws, the delete has already been issued and the caller gets 412.
					if (MFSystemProperties.getInstance().isEnableAuditTrail())
	        	 	{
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
					String atid = taskStore.getActivityTmplId( taskId, conn );
				
					TemplateMemoryStore tmplStore = TemplateDAO.getTemplateQueryStore();
					Activity activity = tmplStore.getActivityTempl( atid , conn);
					// This stays empty unless the implementation type is 2 and the application
					// type is 4.
					String programURL = "";
					if( activity.getImplementationType().getValue() == 2 )
					{
						// An implementation type of 2 is taken to mean the implementation is a
						// Tool; the cast relies on that.
						Tool tool = (Tool)activity.getImplementation();
						//get process template
						WorkflowProcess process = tmplStore.getProcessTempl( activity.getPTID() , conn);
						Application app = process.getApplication( tool.getDID() );
						if ( app.getApplicationType().getValue() == 4 )
							programURL = app.getLocation();
					}
					if( log.isDebugEnabled() )
						log.debug( new StringBuilder().append( " the return program url is:" ).append( programURL ).toString() );
					
					// Callers must read the result under this exact key, "ProgrameURL".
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
				// A second connection, from getOrgConnection, is opened because
				// TaskInfoHelper.initTaskInfo needs both.
				connOrg = getOrgConnection();
				TaskStore taskStore = TaskDAO.getTaskStore();
				// The result is cast to TaskVO, so the store must return that type for this
				// service.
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
						// Both connections are closed only when not taken from the request. If
						// closing conn throws, connOrg is not closed.
						if(connOrg != null){
							connOrg.close();
						}
					} catch(SQLException e){
						log.fatal("unable to close connection",e);
					}
				}
			}
			// The success response is returned only after the finally block has handled both
			// connections.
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
	
}
