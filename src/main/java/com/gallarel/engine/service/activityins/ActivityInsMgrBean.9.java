package com.gallarel.engine.service.activityins;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.engine.foundation.activityinstance.ActivityInsNotExistException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicReadOnlyContainer;
import com.gallarel.engine.foundation.domain.BasicReadWriteContainer;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.MFServiceException;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.calendar.CalendarHelper;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.service.helper.EscalationActionHelper;
import com.gallarel.engine.service.helper.NotifyHelper;
import com.gallarel.engine.util.CommonUtil;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.StopType;
import com.gallarel.template.object.activity.SubFlow;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EventType;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service bean that runs route activities. Transitions are handed off asynchronously through the
 * transition queue rather than performed inline.
 */
public class ActivityInsMgrBean extends MFServiceBean{
    private String curSessionId;
    private static final Log log = LogFactory.getLog("MatrixLogic");
    private TemplateMemoryStore templateQueryStore = null;
    private ActivityInstanceStore activityStore = null;
    private ProcessInstanceStore      processStore     = null;

	/**
	 * Completes a route activity. An end activity may close a block, stop or terminate the
	 * process, or complete the process and return outputs to a synchronous parent subflow. Any
	 * other activity is marked executed and may queue its transition. All reads and writes use
	 * conn; notifications also get orgConn.
	 */
	private void runRouteActivity(ActivityInstanceVO activityIns,Activity activity, MFUser user, PotentialOwners members,
			HashMap performersList, boolean isAssignOldExecutor,
			String followingTdid, Map followingTidAndOwners
			, Connection conn, Connection orgConn)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(" run route activity been called");

		}
		// The stores are fetched on first use and kept in fields for later calls.
		if (this.templateQueryStore == null)
			this.templateQueryStore = TemplateDAO.getTemplateQueryStore();
		if(processStore==null)
			processStore = ProcessInstanceDAO.getProcessInstanceStore();
		if(activityStore==null)
			activityStore = ActivityInstanceDAO.getActivityInstanceStore();

		ProcessDataVO processData = processStore.getProcessInsData(activityIns.getPiid(), conn);
		// One timestamp stamps every status change in this call, so all of them carry the same
		// time.
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		// One transition request serves every path. Only one of them sets "aiid" and sends it.
		// Optional parameters are added only when present, and followingTdid only when it is not
		// blank.
		AsyncServiceRequest transitRequest = new AsyncServiceRequest();
		transitRequest.setQueueType(AsyncServiceConstants.QUEUE_TRANSITIONQUEUE);
		transitRequest.setModule("ActivityIns");
		if(members!=null)
		    transitRequest.setInputParameter("performers", members);
		if(performersList!=null)
			transitRequest.setInputParameter("performersList", performersList);
		if(followingTdid!=null && followingTdid.trim().length()>0)
			transitRequest.setInputParameter("followingTdid", followingTdid);
		if(user!=null)
		    transitRequest.setWFUser(user);
		if(followingTidAndOwners!=null)
		    transitRequest.setInputParameter("followingTidAndOwners",followingTidAndOwners);
		transitRequest.setSessionId(curSessionId);
		transitRequest.setService("TransitActivityIns");
		if (activity.isEnd()) { 						// end  activity
			WorkflowProcess process = this.templateQueryStore.getProcessTempl(activityIns.getPtid(), conn);
			ProcessInstanceVO processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
            // Inside type 2 is a block end activity. The enclosing block instance is marked
            // executed (6), this end activity is set to 3, and the block is marked finished. A
            // transition is queued for the block only when its finish mode is 1.
            if(activityIns.getInsideType()==2)		{//Block End Activity
			    ActivityInstanceVO blockActIns = null;
			    try
			    {
			    	blockActIns = activityStore.getActivityInsById(activityIns.getBiid(), false, conn);
			    }
			    catch(ActivityInsNotExistException ee)
			    {
			    	throw new MFServiceException("Object doesn't exist!");
			    }

                Activity blockAct = this.templateQueryStore.getActivityTempl(activityIns.getBtid(), conn);
                activityStore.markExecuted(blockActIns.getAiid(), user.getUserId(),
                		curTime, 6, true, conn);
                activityStore.updateActivityInsStaus(activityIns.getAiid(), curTime,
                		3, conn);
                activityStore.markBSFinished(blockActIns.getAiid(), conn);
                if(blockAct.getFinishMode().getValue()==1){
		            transitRequest.setInputParameter("aiid", blockActIns.getAiid());
		            MDBMessageSender.send(transitRequest);
                }
            }else{
	            // An empty description expression means COMPLETE_ALL, which falls through to
	            // normal process completion.
	            String endType = activity.getDescXpression();
	            StopType stopType = StopType.COMPLETE_ALL;
	            boolean isTerminateProcess = false;
	            if(!CommonUtil.isNullOrEmpty(endType))
	            	stopType = StopType.stringToType(endType);
	            // Stop type 1 ends the whole process only when every activity instance in it has
	            // already finished. Otherwise only this end activity is set to status 3 and the
	            // method returns, so the process keeps running and no completion actions run.
	            if(stopType.getValue() == 1){ //stop current process instance
	            	// if the all activity instances in current process been finished,don't execute onTerminated actions
	            	boolean isProcessInsFinished = activityStore.isProcessInsFinished(processIns.getPiid(), conn);
	            	if(!isProcessInsFinished){
	            		activityStore.updateActivityInsStaus(activityIns.getAiid(),
	                    		curTime, 3, conn);
	                    return;
	            	}
	            }
	            else if(stopType.getValue() == 4){	// stop ActivityIns
	            	return;
	            }
	            else if (stopType.getValue() != 3 && stopType.getValue() == 2)
	            {       // terminate the running subprocesses and the current process
                	//if the all activity instances in current process been finished,don't execute onTerminated actions
	            	boolean isProcessInsFinished = activityStore.isProcessInsFinished(processIns.getPiid(),conn);
	            	if(!isProcessInsFinished){
	            		List piids = processStore.getSubProcesses(processIns.getPiid(), conn);
		                SchedulerFactory schedFact = new StdSchedulerFactory();
		            	for(Iterator iter = piids.iterator(); iter.hasNext();){
		            		String piid2 = (String) iter.next();
		            		ProcessInstanceVO processIns2 = processStore.getProcessInsByIdForQuery(piid2, conn);
		            		if(processIns2.getStatus().getValue()==2 ||
		            				processIns2.getStatus().getValue() == 5){
                                TemplateMemoryStore templateQueryStore= TemplateDAO.getTemplateQueryStore();
                                WorkflowProcess processTmpl = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
                                processStore.getProcessInsData(piid2, conn);
    		            		List actions = processTmpl.getActionsByEventType(EventType._TERMINATED);
                         		EscalationActionHelper.executeActions(actions, processData, processIns, null, user, curSessionId, conn);
                         		List notifys = processTmpl.getNotifysByEventType(EventType._TERMINATED);
                         		NotifyHelper.executeNotifys(notifys, processIns, null, processData, user, conn, orgConn);
    		            		processStore.terminateProcessIns(piid2, user, curTime, conn);
    		            		if(MFSystemProperties.getInstance().isEventEnable()){
	    		            	  Scheduler sched = schedFact.getScheduler();
	    		            	  // The job name is built from this process's template id and the
	    		            	  // sub-process id. For example, ptid "P1" and piid2 "42" give
	    		            	  // "P1-42-%". It is deleted across group "%".
	    		            	  String jobName = processIns.getPtid()+"-" + piid2 +"-%";
	    		            	  String groupName ="%";
	    		            	  sched.deleteJob(jobName, groupName);
    		            		}
		            		}
		            	}
	            		processStore.terminateProcessIns(processIns.getPiid(), user, curTime, conn);
	            	}
	            }

		         // Completed actions may change processData, so it is stored only after the
		         // actions and notifications have run.
		         BasicReadWriteContainer outputContainer = null;
		         List completedActions = process.getActionsByEventType(EventType._COMPLETED);
          		 EscalationActionHelper.executeActions(completedActions, processData, processIns, null,
	            										user, curSessionId, conn);
          		 List notifys = process.getNotifysByEventType(EventType._COMPLETED);
          		 NotifyHelper.executeNotifys(notifys, processIns, null, processData, user, conn, orgConn);
	             this.processStore.updateProcessInsData(processData, conn);
		         /**
		          * if has subflow and execution is synchronoous,then update current activity and all execution
		          */
		        if(activityIns.getSubflowIID()!=null){
					Activity subFlowAct = this.templateQueryStore.getActivityTempl(activityIns.getSubflowTID(),
																		conn);
					// Execution value 1 is the synchronous case. Outputs are copied back to the
					// parent activity, and from there into the parent process data.
					if (((SubFlow) subFlowAct.getImplementation()).getExecution().getValue() == 1) {
						//获取父活动的信息
						ActivityInstanceVO subFlowActIns =null;
						try
					    {
							subFlowActIns=activityStore.getActivityInsById(activityIns.getSubflowIID(), false, conn);
					    }
					    catch(ActivityInsNotExistException ee)
					    {
					    	throw new MFServiceException("Object doesn't exist!");
					    }

						ProcessDataVO parentProcessData = processStore.getProcessInsData(subFlowActIns.getPiid(),conn);
						//从模板中查找出父活动的输出参数
						ReadWriteContainer outContainerOfParentAct=this.templateQueryStore.getOutContainer(subFlowAct.getPKGTID(), 
								subFlowAct.getOutputStructDID(), conn);
						 //get default values from meta model and set to container's value
	    		        HashMap outDefaultValuesOfParentAct=this.templateQueryStore.getOutDefaultValueMap(subFlowAct.getPKGTID(),
	    		        		subFlowAct.getPTID(),subFlowAct.getATID(),subFlowAct.getOutputStructDID(),conn);
	    		        // Template defaults fill the parent activity's output before any child
	    		        // values are copied over them.
	    		        setDefaultValues(
							    		(DataStruct) outContainerOfParentAct,
							    		outDefaultValuesOfParentAct
						    		);

					             if (outputContainer == null) {
				   		    	         		           
				   		    	         		            if (process.getOutputStructDID() != null
				   		    	         		                    && process.getOutputStructDID().trim().length() > 0) {
				   		    	         		                outputContainer = this.templateQueryStore.getOutContainer(
				   		    	         		                        															 process.getPackageTID(),
				   		    	         		                        															 process.getOutputStructDID(), 
				   		    	         		                        															 conn);

				   		    	         		                // Defaults are looked up only when the output
				   		    	         		                // structure has members.
				   		    	         		                if (outputContainer.getMemberSize() > 0) {
				   		    	         		                        /* get default values from meta model and set to container's
				   		    	         		                         * value
				   		    	         		                         */
				   		    	         		                        HashMap outDefaultValues = this.templateQueryStore
				   		    	         		                .getOutDefaultValueMapOfProcess(process.getPackageTID(), 
				   		    	         		                		process.getPTID(),
				   		    	         		                		process.getOutputStructDID(), 
				   		    	         		                		conn);
				   		    	         		                        setDefaultValues(outputContainer,
		    	         		                        								 outDefaultValues);

				   		    	         		                }

				   		    	         		            }
				   		    	         		            	//set data of the process container to output container by the output mappings
				   		    	         		                HashMap outParameterMappings = this.templateQueryStore
				   		    	         		                    .getActualParameterMap(process.getPackageTID(), process
				   		    	         		                        .getPTID(), null, 1,
				   		    	         		                        2, process.getOutputStructDID(), conn);
                                                 for(Iterator iter = outParameterMappings.keySet().iterator();iter.hasNext();){
		    	         		     	             /*
		    	         		     	              * get element from process container and set element value to
		    	         		     	              * output container
		    	         		     	            */
	    	         		     	                   String inputkey = (String) iter.next();
	    	         		     	                   String processKey = (String) outParameterMappings.get(inputkey);
	    	         		     	                   Object outData = processData.getAsActualType(processKey);
	    	         		     	                   outputContainer.setAsActualType(inputkey, outData);
	    	         		     	             }

				   		    	         		        }
						// copy changed elements of the output container to the output container of parent activity
						if (outputContainer != null) {
							// An element is copied only when the parent activity's output declares
							// it and it was changed. Other parent elements keep the defaults set
							// above.
							for(Iterator iter9 = outputContainer.getMemberElement().keySet().iterator();iter9.hasNext();){
								String key = (String) iter9.next();
								if (outContainerOfParentAct.getMemberNames().contains(key)
										&& outputContainer.isElementChanged(key)) {
									Object data = outputContainer.getAsActualType(key);
									outContainerOfParentAct.setAsActualType(key, data);
								}
							}
						} else {
							log.error("the output container of current activity instance is null");
						}
						// get all parameters mapping from output container of parent activity to parent process container
	    		        HashMap parentActualParameterMappings=this.templateQueryStore.getActualParameterMap(subFlowAct.getPKGTID(),
	    		        																				   subFlowAct.getPTID(), 
	    		        																				   subFlowAct.getATID(),
	    		        																				   2,
	    		        																				   2,
	    		        																				   subFlowAct.getOutputStructDID(), 
	    		        																				   conn);
						//set values of elements
		    	         		     	                  for(Iterator iter2 = parentActualParameterMappings.keySet().iterator();iter2.hasNext();){
		    	         		     	                	/*
		    	         		     	                	 * get element from output container of parent activity and set element value to process container
		    	         		     	                	 */
		    	         		     	                	String inputkey = (String) iter2.next();
		    	         		     	                	String processKey = (String) parentActualParameterMappings.get(inputkey);
		    	         		     	                	  //当前是否是修改输出参数
		    	         		     	                			if(outContainerOfParentAct.isElementChanged(inputkey))
		    	         		     	                			{
		    	         		     	                				Object inputData =(Object) outContainerOfParentAct.getAsActualType(inputkey);
		    	         		     	                				parentProcessData.setAsActualType(processKey, inputData);
		    	         		     	                			}
		    	         		     	                 }
						// Parent data is stored and the subflow activity is marked executed before
						// the transition message is sent.
						activityStore.updateActivityInsStaus(activityIns.getAiid(),curTime,3, conn);
						processStore.updateProcessInsData(parentProcessData, conn);
		    	         		  activityStore.markExecuted(subFlowActIns.getAiid(), user.getUserId(),
		    	         					curTime, 6, true, conn);
						if(subFlowAct.getFinishMode().getValue()==1){
				            transitRequest.setInputParameter("aiid", subFlowActIns.getAiid());
				            // The following activity id given for this call belongs to the child.
				            // Blanking it keeps the parent's transition from reusing it.
				            transitRequest.setInputParameter("followingTdid", "");
				            MDBMessageSender.send(transitRequest);
				        }

						/**
					     * execute the completed actions of the parent subflow activity
					     */
						try
	                    {

							DeadLineInfo deadLineInfo =  subFlowAct.getDeadLineInfo();
							List actCompletedActions=null;
							// The subflow activity's completed actions run only when that activity
							// has deadline info.
							if (deadLineInfo != null)
							{
								 actCompletedActions=subFlowAct.getActionsByEventType(EventType._COMPLETED);
							}
							if (actCompletedActions != null && actCompletedActions.size() > 0)
	                        {
								BasicReadOnlyContainer inputContainer = getActivityInputData(subFlowActIns.getPiid(),subFlowAct, null, parentProcessData, conn);
								ProcessInstanceVO parentProcessIns = processStore.getProcessInsByIdForQuery(subFlowActIns.getPiid(), conn);
								initWFData(
									inputContainer,
									parentProcessIns,
									subFlowActIns
								);
								EscalationActionHelper.executeActions(actCompletedActions, parentProcessData, null,
										 subFlowActIns, user, curSessionId, conn);
								
								HashMap outActualParameterMappings=this.templateQueryStore.getActualParameterMap
								                                (subFlowAct.getPKGTID(),subFlowAct.getPTID(),subFlowAct.getATID(),
												    		        		2,2,
												    		        		subFlowAct.getOutputStructDID(), conn);
								for(Iterator iter3 = outActualParameterMappings.keySet().iterator();iter3.hasNext();){
	    	         		     	                	/*
	    	         		     	                	 * get element from output container of parent activity and set element value to process container
	    	         		     	                	 */
	    	         		     	                String inputkey = (String) iter3.next();
	    	         		     	                String processKey = (String) outActualParameterMappings.get(inputkey);
									   if(outputContainer.isElementChanged(inputkey))
			    	         		     	            {
									    				Object inputData =(Object) outContainerOfParentAct.getAsActualType(inputkey);
			    	         		     	                					parentProcessData.setAsActualType(processKey, inputData);
			    	         		     	                			
			    	         		     	                		}
			    	         		     	                	 }
								processStore.updateProcessInsData(parentProcessData, conn);
							}
	                    }
	                    catch (Exception ee)
                    	{
							if (log.isDebugEnabled())
                    		{
								ee.printStackTrace();
                    		}
	                        //the error is only logged, the exception is not rethrown
                    		log.error("execute post functions of current activity error:" +ee);
                    	}
					}
					// The subflow activity is marked finished whether or not execution was
					// synchronous.
					activityStore.markBSFinished(activityIns.getSubflowIID(), conn);
		        }
		         double durationValue = 0;
		         long workingTime = 0;
					DeadLineInfo deadLineInfo = process.getDeadLineInfo();
					if(deadLineInfo!=null){
						int unitType = deadLineInfo.getUnitType().getValue();
						deadLineInfo.getValueType().getValue();
	                /*end current process,calculate the dealine time*/
	                	if(unitType==1 && deadLineInfo.getIsSetCalendar()){
	                		workingTime = CalendarHelper.getWorkingDay(deadLineInfo.getCalendarId(), processIns.getStartedDate(), curTime);
	                        durationValue = (double)workingTime;
	                	}
	                	else{
	                		if(deadLineInfo.getIsSetCalendar())
		                		 workingTime = CalendarHelper.getSystemWorkingDay(processIns.getStartedDate(), curTime);
	                		workingTime = CalendarHelper.getSystemWorkingTime(processIns.getStartedDate(), curTime);
	                		// Unit 1 converts minutes to days and unit 2 to hours, each rounded to
	                		// two decimals. For example, 3000 minutes gives 208/100 = 2.08 days,
	                		// or 50.0 hours. Any other unit, or no deadline info, leaves the
	                		// duration at 0.
	                		if(unitType==1)
	 		                	durationValue = (double)workingTime/(60*24);
	 		                else if(unitType==2)
	 		                    durationValue = (double)workingTime/60;
	                        long value = Math.round(durationValue*100);
	                        durationValue = (double)value/(double)100;
	                	}
					}

	                // The process is completed with status 3 and the computed duration.
	                processStore.completeProcessIns(activityIns.getPiid(), curTime, 3,
	                		durationValue, true, conn);
	                if(MFSystemProperties.getInstance().isMoveToHistory()){
	                	// A failed move to history is ignored, so the completion already written
	                	// stands.
	                	try{
	                		processStore.moveProcessInsToHistoryById(activityIns.getPiid(), conn);
	                	}
	                	catch(Exception e){ 
	                		//if exception happened,don't throw exception
	                	}
	                }
					int day = MFSystemProperties.getInstance().getRemainInstanceDay();
					// A retention of 0 days deletes the process instance right away. Otherwise its
					// work items are deleted unless the template keeps them.
					if(day==0)
						processStore.deleteProcessInsByPiid(
								activityIns.getPiid(), conn
							);
					/**
			         * delete all process instance work items
			         */
					else if (!process.isKeepWIsAfterComplete())
						processStore.deleteTasksOfProcessIns(
							activityIns.getPiid(), conn
						);
            }

	        } else { 										//not end activty
				// A non-end activity is marked executed (6). A transition is queued only when its
				// finish mode is 1; other finish modes send nothing here.
				activityStore.markExecuted(activityIns.getAiid(), user.getUserId(),
	            		curTime, 6, true, conn);
		        //      	transition
		       if(activity.getFinishMode().getValue()==1){
		            transitRequest.setInputParameter("aiid", activityIns.getAiid());
		            MDBMessageSender.send(transitRequest);
		        }
	        }
	}
	/**
	 * Builds an "ExecuteServerActivity" request for this session. Performers and user are attached
	 * only when not null. Unlike the transition request, no queue type is set here.
	 */
	private AsyncServiceRequest getServiceRequest(MFUser user,PotentialOwners members,
			HashMap performersList){
		AsyncServiceRequest newRequest = new AsyncServiceRequest();
		newRequest.setModule("ActivityIns");
		newRequest.setService("ExecuteServerActivity");
		newRequest.setSessionId(curSessionId);
		if(members!=null)
		    newRequest.setInputParameter("performers", members);
		if(performersList!=null)
			newRequest.setInputParameter("performersList", performersList);

		String userId = "";
        if(user!=null){
		    newRequest.setWFUser(user);
		    userId = user.getUserId();
        }
		return newRequest;
	}

}
