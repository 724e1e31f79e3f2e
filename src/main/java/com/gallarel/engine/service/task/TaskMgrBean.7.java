package com.gallarel.engine.service.task;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.task.TaskDAO;
import com.gallarel.engine.foundation.task.TaskStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.activityins.InvalidGoBackException;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;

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
 * service bean for sending a task back, either to an earlier activity instance or to the start
 * activity of its process. Outcomes are reported as ServiceResponse codes, not exceptions.
 */
public class TaskMgrBean extends MFServiceBean
{
	private String curSessionId;
	
	private static final Log log = LogFactory.getLog("MatrixLogic");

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
				// the list always holds the current activity instance. The completion loop
				// therefore closes it even when no other instances are collected.
				List actInsIds = new ArrayList();
				actInsIds.add(aiid);//add current activity instance 
	            ActivityInstance activityIns = activityStore.getActivityInsByUserAndId(user, aiid, sessionId, true, conn); 
				
				String preActInsId = null;
				// preActIds is filled only by getPreviousActInsId in the no-adid branch. When adid
				// is given it stays empty, so the reopen loop below does nothing.
				Set preActIds = new HashSet();
				//go back to the latest completed instance of the given activity
				if (adid != null && adid.trim().length() > 0) 
				{
					// the target is the latest completed instance of activity adid within this
					// task's process instance. An empty result is answered with 406.
					preActInsId = activityStore.getLatestActIIDByIds(task.getPiid(), task.getPtid(), adid, conn);
					if (preActInsId == null || preActInsId.trim().length() == 0)
					{
						log.debug(" invalid goback adid#" + adid + ",the completed activity instance is not exist!");
						return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
					}
				} else 
				{					
					// this status check runs only when no adid is given. With an explicit adid,
					// any task status is accepted as long as a completed instance of that activity
					// exists.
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
		            	// the search for the previous instance is based on the start date of the
		            	// current activity instance.
		            	preActInsId = getPreviousActInsId(aiid, activityIns.getStartedDate(), actInsIds, preActIds, conn);
		            } catch(InvalidGoBackException ee) 
		            {
		            	ee.printStackTrace();
		            	// a rejected go-back is reported with 525, separate from the 406 used for
		            	// a wrong status.
		            	return new ServiceResponse(525, MFMessage.getInstance().get("ActivityIns.InvalidGobackStatus"));
		            }
				}
				
	            ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				// one timestamp is shared by every complete, release and deadline update, so all
				// rows touched by this go-back carry the same time.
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
			    // each collected predecessor is reopened the same way as the main target below:
			    // release, fresh deadline, then its own _GOBACKED actions and notifications.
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
							expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
						}
						// go-back dates and the expected time are written on orgConn, not conn, so
						// they go through the other connection.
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
			    // Sibling instances are pruned only when the current instance sits in a parallel
			    // branch and the target has a different parallel id. Going back within the same
			    // branch keeps them. Matching siblings (status 1 or 2) are deleted, not completed.
			    if (activityIns.getParallelID() != null && activityIns.getParallelID().trim().length() > 0) 
			    {									
					// a differing parallel id marks a target outside the current branch.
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
				// connections are closed only when they are not tied to the request. Otherwise the
				// request owns them. The early error returns also pass through here.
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
			// the 200 response is created before any work and returned unchanged. It is reached
			// only when nothing threw and no early return was taken.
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
               // only completed (3) and terminated (4) are rejected here. Every other status may
               // go back to the starter, which is wider than the 1-or-2 rule in gobackTask.
               if (status == 3 || status == 4) 
               {
	        	   log.debug(" the status of task instance #"+taskId+" is not correct status");
                   return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
               }
              
	           String starterActInsId = null;
	           ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
	           TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
               WorkflowProcess procTmpl = templateQueryStore.getProcessTempl(task.getPtid(), conn);
               String startATID= procTmpl.getStartActivityTID(); 
               // a process template with no start activity id cannot go back to the starter and
               // gets 406.
               if (startATID == null || startATID.trim().length() == 0) 
               {
            	   log.debug(" the task can not been go back to starter, the process doesn't start human activity!");
                   return new ServiceResponse(406, MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
               }
               starterActInsId = activityStore.getLatestActIID(task.getPiid(), startATID, conn);
	           ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
	            
			   Timestamp curTime = new Timestamp(System.currentTimeMillis());
			   activityStore.completeActivityIns(task.getAiid(), user.getUserId(), curTime, 3, 0.0, false, conn);
				
				//terminate unfinished block activity instances
				List actInses = activityStore.queryActivityInses("PROCESS_INS_ID='"+task.getPiid()+"' " +
						"AND STATUS <> 3 AND ACTIVITY_TYPE=4 ",
							null, false, sessionId,user, conn);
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

				// the start instance is released only after the unfinished block instances are
				// terminated.
				activityStore.releaseActivityIns(starterActInsId, curTime, true, conn);
                
                ProcessInstance processIns = processStore.getProcessInsByIdForQuery(task.getPiid(), conn);
                ProcessDataVO processData = processStore.getProcessInsData(task.getPiid(), conn);
                // unlike gobackTask, no expected time is recomputed here. Only the _GOBACKED
                // actions and notifications of the start activity run.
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
}
