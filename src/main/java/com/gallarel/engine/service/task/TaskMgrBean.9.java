package com.gallarel.engine.service.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.DataStruct;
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
import com.gallarel.engine.service.audittrail.AuditTrailHelper;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.engine.util.TraceHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.transition.Join;
import com.gallarel.template.object.transition.Split;
import com.gallarel.template.object.transition.TransitionRestriction;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean for task operations on activity instances. It checks whether a task can still be
 * withdrawn and adds a view or assist task for one more user.
 */
public class TaskMgrBean extends MFServiceBean
{
    private static final Log log = LogFactory.getLog("MatrixLogic");
    
 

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
            
            conn = getConnection();
           
            conn = getOrgConnection();
           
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
            if(2!=procInsStatus){
            	return new ServiceResponse(406,MFMessage.getInstance().get("Common.InvalidInstanceStatus"));
            }
            
            ActivityInstanceVO activityIns = activityStore.getActivityInsById(aiid, true, conn);
            int status = activityIns.getStatus().getValue();
            // Only an activity instance in status 3 goes on to the following-instance check. Any
            // other status returns 406 with the same message used for a process instance not in
            // status 2, so callers cannot tell the two cases apart.
            if (status != 3)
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
          
            // Only the boolean result goes into the response; the filled lists are dropped.
            isWithDrawAble = getFollowingActInses(aiid, actInses, actInsIds, subflowIds, joinIds, splitIds, conn);

            if (!isWithDrawAble)
            {
                // The flag is returned as the string "TRUE" or "FALSE", not as a boolean.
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
            // Any exception, runtime ones included, ends as 412 with the exception attached.
            log.error("withdraw task error",e);
            TraceHelper.logErrorWithStackTrace(log, e);
            return new ServiceResponse(412, MFMessage.getInstance().get(
                    "Common.InternalError"), e);
        }
        finally
        {
        	 // Connections are closed here only when isGetConnByRequest() is false; otherwise they
        	 // are left open. A failure to close is only logged and does not replace the response
        	 // already returned.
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
     * Collects the activity instances that follow aiid and decides whether the work done so far
     * can still be withdrawn. Matches go into actInses and actInsIds, and split and join instances
     * go into splitIds and joinIds. The lists are shared with recursive calls and only appended
     * to, so a false result may leave them partly filled.
     */
    private boolean getFollowingActInses(String aiid, List actInses, List actInsIds,
            List subflowIds, List joinIds, List splitIds, Connection conn) throws MFFoundationException,
            TemplateNotExist
    {
        ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
        List allActivityInses = activityStore.getFollowingInsIdesOfActIns(aiid, conn);
        // No following instance at all gives false, so a task with nothing after it is reported as
        // not withdrawable.
        if ( allActivityInses == null || allActivityInses.size() == 0)
        {
            return  false;
        }
        
        /** count the instances of each activity template **/
        HashMap atidNums = new HashMap();
        // Counts the following instances per template id. With following instances of templates A,
        // A and B, the map holds A=2 and B=1.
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
        // Continuing that example, of the two A instances only those not in status 3 are kept. The
        // single B instance is kept whatever its status.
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
            // Types 4 and 6 end the search with false unless they are in status 1 or 2. Of the
            // other types, only type 1 is examined further. Every instance that passes reaches the
            // appends at the end of the loop.
            if (actIns.getActivityType().getValue() != 4
            		&& actIns.getActivityType().getValue() != 6  )
            {
                if( actIns.getActivityType().getValue() == 1 ){
                	
                	// The template store is fetched at most once per call, and only when a type-1
                	// instance occurs.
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
                    
                    // A split is checked first. An activity with both a split and a join is
                    // recorded only in splitIds, and the search does not go past its join.
                    if (split != null)
                    {
                        splitIds.add(actIns.getAiid());
                    }
                    else if (join != null)
                    {
                        joinIds.add(actIns.getAiid());
                        ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
                        // The search goes past a join only once the parallel branch named by piid
                        // and parallel id has joined. Until then the join instance itself is the
                        // last one collected on that path.
                        boolean isJoined = processStore.isParallelJoined(actIns.getPiid(),actIns.getParallelID(), conn);
                        if (isJoined)
                        {
                            List joinedActInsIds = processStore.getJoinedActInsIds(actIns.getPiid(),actIns.getParallelID(), conn);
                            Iterator joinedIter = joinedActInsIds.iterator();
                            while (joinedIter.hasNext())
                            {
                                String joinedActInsId = (String) joinedIter.next();
                                // Each joined instance is searched in turn with the same output
                                // lists. A false branch does not stop this loop, so every branch
                                // is still collected. The end-activity and status checks, by
                                // contrast, return at once.
                                boolean isEnable = getFollowingActInses(joinedActInsId, actInses, actInsIds, subflowIds,
                                       joinIds, splitIds, conn);
                                if (!isEnable)
                                {
                                    // A joined branch with no following instances also returns
                                    // false, and that makes the whole result false.
                                    isWithDrawAble = false;
                                }
                            }
                        }
                    }
                }
            }
            else if( actIns.getStatus().getValue() != 1 &&
            			 actIns.getStatus().getValue() != 2){
            	 isWithDrawAble = false;
            	 return false;
            }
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
                ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(
                       user, aiid, sessionId, true, conn);
                if (activityIns == null)
                {
                    // This is not the ActivityInsNotExistException caught below. A missing
                    // instance found this way reaches the outer catch and returns 412, not 415.
                    throw new MFFoundationException(new StringBuilder(
                            "Unable to re assign a new workitem for activity instance #").append(aiid).append(
                            ", the activity instance doesn't exist").toString());
                }
                // Start mode 1 is rejected with 523 before the status is checked. An instance that
                // is both automatic and ended therefore gets 523.
                if( activityIns.getStartMode().getValue() == 1  ){
                	log.fatal("Automatic Activity can not Reassign workitem");
                	return new ServiceResponse(523, MFMessage.getInstance().get(
                    "ActivityIns.InvalidAutomationMode"));
                }
                // Status 3 or 4 blocks creating a task here, while the withdraw check requires
                // status 3.
                if( activityIns.getStatus().getValue() == 4 || 
                		activityIns.getStatus().getValue() == 3 ){
                	log.error(" current activity instance had been terminated, can not create new task");
                    return new ServiceResponse(406, MFMessage.getInstance().get(
                    "Common.InvalidInstanceStatus"));
                }
                
                TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
                Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
                // The activity template must allow view tasks; otherwise the call returns 419 and
                // creates no task.
                if( !activity.isViewEnable() ){
                	return  new ServiceResponse(419, MFMessage.getInstance().get(
                    "Common.UnAllowedOperation"));
                }
                
                // createTasksOfActivity takes a set of owners. Here the set always holds exactly
                // the one requested user.
                Set newUserIds = new HashSet();
                newUserIds.add(newUserId);
          
                Timestamp curTime = new Timestamp(System.currentTimeMillis());
                // The new task starts in status 1.
                int status = 1;
    
                TaskStore workitemStore = TaskDAO.getTaskStore();
                workitemStore.createTasksOfActivity(activityIns, curTime, user.getUserId(), null,
                        AssignType.VIEWITEM, status, newUserIds, conn);
 
                response.setReturnData("ActivityInstance", activityIns);
                
                // The audit entry is written only after createTasksOfActivity has run. A failure
                // while auditing therefore returns 412 even though the task call already
                // completed.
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
             
                // Only ActivityInsNotExistException maps to 415. Any other exception passes
                // through the finally block to the outer catch and returns 412.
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

            // Reached only after the finally block has run, so the connection has already been
            // dealt with when the response goes back.
            return response;
        }
        catch (Exception e)
        {
            // Unlike isWithdrawEnable, this outer catch does not log. The exception travels only
            // inside the 412 response.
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

       // Takes the same inputs and runs the same checks in the same order as createViewTask. Only
       // the template flag tested and the assign type of the created task differ.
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
            
               ActivityInstanceVO activityIns = (ActivityInstanceVO) activityStore.getActivityInsByUserAndId(
                      user, aiid, sessionId, true, conn);
               if (activityIns == null)
               {
                   throw new MFFoundationException(new StringBuilder(
                           "Unable to re assign a new workitem for activity instance #").append(aiid).append(
                           ", the activity instance doesn't exist").toString());
               }
               if( activityIns.getStartMode().getValue() == 1  ){
               	log.fatal("Automatic Activity can not Reassign workitem");
               	return new ServiceResponse(523, MFMessage.getInstance().get(
                   "ActivityIns.InvalidAutomationMode"));
               }
               if( activityIns.getStatus().getValue() == 4 || 
               		activityIns.getStatus().getValue() == 3 ){
               	log.error(" current activity instance had been terminated, can not create new task");
                   return new ServiceResponse(406, MFMessage.getInstance().get(
                   "Common.InvalidInstanceStatus"));
               }
               
               TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
               Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
               // The activity template must allow assist tasks; otherwise the call returns 419 and
               // creates no task.
               if( !activity.isAssistEnable() ){
               	return  new ServiceResponse(419, MFMessage.getInstance().get(
                   "Common.UnAllowedOperation"));
               }
               
               Set newUserIds = new HashSet();
               newUserIds.add(newUserId);
         
               Timestamp curTime = new Timestamp(System.currentTimeMillis());
               int status = 1;
   
               TaskStore workitemStore = TaskDAO.getTaskStore();
               // Created as an ASSISTITEM owned only by newUserId, in status 1, with the caller's
               // user id passed alongside.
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
