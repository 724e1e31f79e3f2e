/*
 * Runs escalation actions and schedules them for process and activity instances. executeAction
 * checks an action's precondition and then runs its application, either as a ComponentProvider
 * class loaded by name or as a BeanShell script. The two list methods call it once per action in
 * list order. The init methods split a template's actions into expired and user-defined ones and
 * schedule an MFActionJob for each, using the instance's expiry date or a DeadLineHelper time. The
 * timeout methods schedule an MFTimeOutPolicyJob instead, and every scheduler here returns early
 * while events are disabled.
 */
package com.gallarel.engine.service.helper;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.integration.ComponentProvider;
import com.gallarel.engine.core.expr.ExpressionLanguageFactory;
import com.gallarel.engine.core.expr.IExpressionRunner;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BasicComponentContext;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessDataVO;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.BasicExecutor;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.MFActionJob;
import com.gallarel.engine.service.event.MFTimeOutPolicyJob;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.TimeOutPolicy;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.gallarel.template.object.application.ApplicationType;
import com.gallarel.template.object.resource.TransactionType;

/**
 * <p>Title: 事件处理函数</p>
 *
 */
public class EscalationActionHelper {
    private final static Log log = LogFactory.getLog("MatrixLogic");

    public static void executeActions(List actions, DataStruct processData,
    		ProcessInstance processIns, ActivityInstance actIns, MFUser user,String sessionId,
                                          Connection conn) throws Exception {
        // An embedded-transaction action that fails rethrows, which ends the loop, so later
        // actions in the list do not run.
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            EscalationAction action = (EscalationAction) iter.next();
            // No outTDID is passed here, and only the script path reads it.
            EscalationActionHelper.executeAction(action, processData, processIns,actIns, user,null,sessionId,conn);
        }
    }
    public static void executeActCompleteActions(List actions, DataStruct processData,
    		ProcessInstance processIns, ActivityInstance actIns, MFUser user,String outTDID,String sessionId,
                                          Connection conn) throws Exception {
        Iterator iter = actions.iterator();
        while (iter.hasNext()) {
            EscalationAction action = (EscalationAction) iter.next();
            // Same loop, but it also passes outTDID through to script executors.
            EscalationActionHelper.executeAction(action, processData, processIns,actIns, user,outTDID,sessionId,conn);
        }
    }

    public static void executeAction(EscalationAction action, DataStruct processData ,
    		ProcessInstance processIns,  ActivityInstance actIns,  MFUser user,String outTDID, String sessionId,
                                     Connection conn) throws Exception {
		// The transaction type decides failure handling: an embedded action rethrows its
		// exception, and any other type is only logged.
		int transactionType = action.getTransactionType().getValue();
        TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
        //符合前置条件的才执行事件处理函数
        Condition condition = action.getPreCondition();        
        // With no precondition the action always runs.
        boolean evalFlag = true ;

        if (condition!=null)
    	{
        	try 
        	{
	        	// The condition resolves process variables through the name map of this process
	        	// template.
	        	Map nameMap =  templateQueryStore.getProcessDataNameMap(processIns.getPtid(),conn);
	        	// process events pass no activity instance
	        	evalFlag = ConditionHelper.evaluate(processIns.getPiid(), actIns == null ? null : actIns.getAiid(), condition,
	        			processData, nameMap, processIns.getStarter(), actIns == null ? null : actIns.getStarterId(), user, conn);
    	    } 
    	    catch(MFException ex) 
    		{
    	    	// Only an MFException is mapped to false and skips the action; other exceptions
    	    	// propagate to the caller.
    	    	evalFlag = false ;
    		}
    	}
    	if (!evalFlag)
    		return ;
        // The action's actionId selects an application of the process template, and if there is
        // none the method does nothing.
        WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(),conn);
        Application app = process.getApplication(action.getActionId());
        if (app != null)
        {
            //采用反射的方式执行类
        	if(app.getApplicationType().getValue() == ApplicationType.CLASS_TYPE)
        	{
	            String clazz = app.getLocation();
	            try {
	            	BasicComponentContext functionContext = new BasicComponentContext();
	            	functionContext.setProcessInsData((ProcessDataVO)processData);
	            	functionContext.setProcessIns(processIns);
	            	functionContext.setActivityIns(actIns);
	            	functionContext.setUser(user);
	            	
					// The named class needs a no-arg constructor and must implement
					// ComponentProvider. A failed load or cast is caught below like any other
					// error.
					ComponentProvider function = (ComponentProvider) Class.forName(clazz).newInstance();
					function.execute(functionContext);
				} catch (Exception e) {
					 log.error("Could not execute class " + clazz + " - skipping", e);
		                // Only embedded actions propagate the failure, so their caller's work
		                // fails with them; others continue after logging.
		                if (transactionType==TransactionType._EMBED_TYPE) {
		                    throw e;
		                }
				}
            }else if(ApplicationType.SCRIPT_TYPE==app.getApplicationType().getValue() ){
            	//采用 beanshell脚本的方式
            	String source = app.getLocation();
            	try {
            		// A null or blank script is skipped without error.
            		if(source!=null && source.trim().length() >0){
            			BasicExecutor exeutor=new BasicExecutor();
            			// processData must be a ProcessData here, while the class path casts it to
            			// ProcessDataVO. A failed cast is caught like any script error.
            			exeutor.setProcessData((ProcessData)processData);
            			exeutor.setProcessInstance(processIns);
            			exeutor.setActivityInstance(actIns);
            			exeutor.setOutTDID(outTDID);
            			exeutor.setSessionId(sessionId);
            			
        				ExpressionLanguageFactory efact = new ExpressionLanguageFactory();
        				String expressionLanguage = "urn:mbi-endpoints:expression-language:beanshell";
        				
        				IExpressionRunner expRunner = efact.createExpressionRunner(expressionLanguage);
        				// The script runs with a context built from this executor's instance data,
        				// outTDID and session id.
        				expRunner.doExecuteScript(source, exeutor.createExpressionRunnerContext(null));
            		}
    			} catch (Exception e) {
    				e.printStackTrace();
    				log.error("Could not execute class " + source + " - skipping", e);
	                if (transactionType==TransactionType._EMBED_TYPE) {
	                    throw e;
	                }
    			}
            }
        }

    }
    //流程启动后，初始化自定义和超时事件
    public static void initProcessEscalationActions(WorkflowProcess process, ProcessInstanceVO pIns, DataStruct processData){
    	// Only a SchedulerException is caught and logged; other exceptions leave this method.
    	try{
//	    	get all actions
	    	List actions = process.getEscalationActions();
	    	List expiredActions = new ArrayList();
	    	List userDefinedActions = new ArrayList();
	    	Iterator iter = actions.iterator();
	    	while (iter.hasNext()) {
	              EscalationAction action = (EscalationAction) iter.next();
	              // Actions of any other event type are ignored here.
	              if(action.getEventType().getValue() == EventType._EXPIRED_TYPE)
	              {
	            	  expiredActions.add(action); 
	              }
	              else if(action.getEventType().getValue() == EventType._USERDEFINED_TYPE)
	              {
	            	  userDefinedActions.add(action);
	              }
	        }
	    	if((expiredActions.size()> 0 || userDefinedActions.size()>0))
	    	{
//	    		get trigger scheduler
    			SchedulerFactory schedFact = new StdSchedulerFactory();
    			// Expired actions need the instance's expiry date, and without one none of them is
    			// scheduled.
    			if(expiredActions.size()>0 && pIns.getExpiredDate()!= null)
    			{
    				Iterator iter1 = expiredActions.iterator();
    				while (iter1.hasNext()) {
    					EscalationAction expireAction = (EscalationAction) iter1.next();
    					createProcessTrigger(schedFact,pIns.getPtid(),pIns.getPiid(), expireAction,pIns.getExpiredDate(),true);					 
    				}
    			}
    			if(userDefinedActions.size()>0){
    				Iterator iter1 = userDefinedActions.iterator();
    				while (iter1.hasNext()) {
    					EscalationAction userAction = (EscalationAction) iter1.next();
    					DeadLineInfo deadLineInfo = userAction.getDeadLineInfo();
    					// Each user-defined action has its own deadline, and an action whose
    					// deadline resolves to null gets no trigger.
    					Timestamp exTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
    					if(exTime != null)
    						createProcessTrigger(schedFact,pIns.getPtid(),pIns.getPiid(), userAction,exTime,false);					 
    				}
    				
    			}
	    	}
    	}catch (SchedulerException ex1) {
    		log.error("set time out functions of activity error:"+ex1);
		}
    }
    //创建流程事件
    
    static void createProcessTrigger(SchedulerFactory schedFact,String ptid, String piid, EscalationAction action, Timestamp exTime,boolean isExpired)throws SchedulerException
    {
    	// Events disabled in system properties means no job is scheduled.
    	if(!MFSystemProperties.getInstance().isEventEnable())
    		return;
    	//get jobName
   	 	String jobName = ptid + "-"+ piid + "-" + piid + "-" + action.getId();
   	 	//get groupName
   	 	String groupName = "process-a" + action.getActionId();
   	 	
   	 	// Name and group form the job's key. The group carries the application id and the name the
   	 	// instance ids and the action's own id, so each action of a process instance gets its own key.
   	 	Scheduler sched = schedFact.getScheduler();
   	 	//construct job info
   	 	JobDetail jobDetail = new JobDetail(jobName, groupName,MFActionJob.class);
   	 	// The data map tells MFActionJob what to run: a process-level action with this instance
   	 	// and the action's id.
   	 	jobDetail.getJobDataMap().put("TYPE", "PROCESS");
   	 	jobDetail.getJobDataMap().put("PIID", piid);
   	 	jobDetail.getJobDataMap().put("ACTIONID", action.getId());
   	 	//fire the job once at the expected time
   	 	SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()),null,0,0L);
   	 	if(isExpired)
			trigger.setDescription("流程过期事件,流程实例编码:"+piid+",事件编码:"+action.getId());
		else 
			trigger.setDescription("流程自定义事件,流程实例编码:"+piid+",事件编码:"+action.getId());
   	 	// Example: ptid "P1", piid "I9", action id "7" and application id "A3" give the job
   	 	// "P1-I9-I9-7" in group "process-aA3".
   	 	sched.scheduleJob(jobDetail, trigger);
    }
    
    
    //初始化活动自定义以及过期事件
    public static void initActivityEscalationActions(Activity activity, ActivityInstanceVO actIns,DataStruct processData)
    {
    	try {
//	    	get all actions
	    	 
	    	List expiredActions = activity.getActionsByEventType(EventType._EXPIRED);
	    	// The activity template filters the actions by event type itself, unlike the process
	    	// version, which loops over all actions.
	    	List userDefinedActions = activity.getActionsByEventType(EventType._USERDEFINED);
	    	if(expiredActions.size()> 0 || userDefinedActions.size()>0)
	    	{
//	    		get trigger scheduler
    			SchedulerFactory schedFact = new StdSchedulerFactory();
    			// As for processes, expired actions are scheduled only when the activity instance
    			// has an expiry date.
    			if(expiredActions.size()>0 && actIns.getExpiredDate() != null)
    			{
    				Iterator iter = expiredActions.iterator();
    				while (iter.hasNext()) {
    					EscalationAction expireAction = (EscalationAction) iter.next();
    					createActivityTrigger(schedFact,actIns.getPtid(),actIns.getPiid(),actIns.getAiid(), 
    							expireAction,actIns.getExpiredDate(),true);
    				}
    			}
    			if(userDefinedActions.size()>0){
    				Iterator iter = userDefinedActions.iterator();
    				while (iter.hasNext()) {
    					EscalationAction userAction = (EscalationAction) iter.next();
    					DeadLineInfo deadLineInfo = userAction.getDeadLineInfo();
    					// The deadline is resolved against the process data that was passed in,
    					// and a null time skips the action.
    					Timestamp exTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, processData);
    					if(exTime != null)
    						
							createActivityTrigger(schedFact,actIns.getPtid(),actIns.getPiid(),actIns.getAiid(), 
									userAction,exTime,false);
    				}
    				
    			}
	    	}
    	}catch (SchedulerException ex1) {
    		log.error("set time out functions of activity error:"+ex1);
		}
    }
    
    static void createActivityTrigger(SchedulerFactory schedFact,String ptid, String piid, String aiid, EscalationAction action, Timestamp exTime,boolean isExpired)throws SchedulerException
    {
    	// Events disabled means no job is scheduled.
    	if(!MFSystemProperties.getInstance().isEventEnable())
    		return;
    	//get jobName
   	 	String jobName = ptid + "-"+ piid + "-" + aiid;
   	 	//get groupName
   	 	String groupName = "activity-a" + action.getActionId() + "-" + action.getId();
   	 	// Key is ptid-piid-aiid in group "activity-a" plus the application id and the action's own
   	 	// id, so each action of an activity instance has a distinct key; the name stays the one
   	 	// the activity's deleters match.
   	 	Scheduler sched = schedFact.getScheduler();
   	 	//construct job info
   	 	JobDetail jobDetail = new JobDetail(jobName, groupName,MFActionJob.class);
   	 	// The job data marks an activity-level action and carries the activity instance id and the
   	 	// action's id.
   	 	jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
   	 	jobDetail.getJobDataMap().put("AIID", aiid);
   	 	jobDetail.getJobDataMap().put("ACTIONID", action.getId());
   	 	//fire the job once at the expected time
   	 	SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()),null,0,0L);
   	 	if(isExpired)
			trigger.setDescription("活动过期事件,活动实例编码:"+aiid+",事件编码:"+action.getId());
		else 
			trigger.setDescription("活动自定义事件,活动实例编码:"+aiid+",事件编码:"+action.getId());
   	 	// Example: ptid "P1", piid "I9", aiid "A5", application id "A3" and action id "7" give the
   	 	// job "P1-I9-A5" in group "activity-aA3-7".
   	 	sched.scheduleJob(jobDetail, trigger);
    }
    //超时指定动作
    public static void createActTimeOutTrigger(Activity activity, ActivityInstance actIns,Timestamp exTime)throws SchedulerException
    {
    	if(!MFSystemProperties.getInstance().isEventEnable())
    		return;
    	// No computed time means no timeout trigger.
    	if (exTime == null) {
    		return;
    	}
    	//if no policy , no trigger.
    	TimeOutPolicy timeoutPolicy = activity.getDeadLineInfo().getTimeoutPolicy();
		// Without a timeout policy, or with the none policy, nothing is scheduled.
		if (timeoutPolicy == null || timeoutPolicy.getValue() == TimeOutPolicy._NONE_TYPE) {
			return;
		}
    	SchedulerFactory schedFact = new StdSchedulerFactory();
    			//get jobName
    	 	String jobName = actIns.getPtid() + "-"+ actIns.getPiid() + "-" + actIns.getAiid();
    	 	//get groupName
    	 	String groupName = "activity-t";
    	 	// The group "activity-t" with name ptid-piid-aiid gives one timeout key per activity
    	 	// instance.
    	 	Scheduler sched = schedFact.getScheduler();
    	 	//construct job info
    	 	JobDetail jobDetail = new JobDetail(jobName, groupName,MFTimeOutPolicyJob.class);
    	 	// The job data holds no action id, because MFTimeOutPolicyJob acts on the policy, not
    	 	// on an escalation action.
    	 	jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
    	 	jobDetail.getJobDataMap().put("AIID", actIns.getAiid());
    	 	//fire the job once at the expected time
    	 	SimpleTrigger trigger =  new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()),null,0,0L) ;
    	 	trigger.setDescription("活动超时事件,活动实例编码:"+actIns.getAiid());
    	 	sched.scheduleJob(jobDetail, trigger);  
    }
    //超时指定动作
    public static void createProcessTimeOutTrigger(WorkflowProcess process, ProcessInstance processIns,Timestamp exTime)throws SchedulerException
    {
    	if(!MFSystemProperties.getInstance().isEventEnable())
    		return;
    	// No computed time means no timeout trigger.
    	if (exTime == null) {
    		return;
    	}
    	//if no policy , no trigger.
    	TimeOutPolicy timeoutPolicy = process.getDeadLineInfo().getTimeoutPolicy();
		// Without a timeout policy, or with the none policy, nothing is scheduled.
		if (timeoutPolicy == null || timeoutPolicy.getValue() == TimeOutPolicy._NONE_TYPE) {
			return;
		}
    	SchedulerFactory schedFact = new StdSchedulerFactory();
    			//get jobName
    	 	String jobName = processIns.getPtid() + "-"+ processIns.getPiid();
    	 	//get groupName
    	 	String groupName = "process-t";
    	 	// Name ptid-piid in group "process-t" gives one timeout key per process instance.
    	 	Scheduler sched = schedFact.getScheduler();
    	 	//construct job info
    	 	JobDetail jobDetail = new JobDetail(jobName, groupName,MFTimeOutPolicyJob.class);
    	 	jobDetail.getJobDataMap().put("TYPE", "PROCESS");
    	 	jobDetail.getJobDataMap().put("PIID", processIns.getPiid());
    	 	//fire the job once at the expected time
    	 	SimpleTrigger trigger =  new SimpleTrigger(jobName, groupName, new Date(exTime.getTime()),null,0,0L) ;
    	 	
    	 	trigger.setDescription("流程超时事件,流程实例编码:"+processIns.getPiid());
    	 	sched.scheduleJob(jobDetail, trigger);  
    }
}
