/*
 * Computes deadline timestamps and elapsed times for workflow process and activity instances, and
 * rebuilds their scheduled timeout jobs. The arithmetic helpers either work on plain wall-clock
 * minutes and days or, when a calendar id is given, send a request to the BusinessCalendar service
 * module and read the value it returns. The two refresh methods load template and instance data
 * through a Connection, compute the expected deadline with DeadLineHelper, delete and re-create
 * action and notify jobs on the Scheduler, then save the new deadline. Error paths log and return
 * null or -1 rather than throwing.
 */
package com.gallarel.engine.service.calendar;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.memory.TemplateMemoryStore;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.MFActionJob;
import com.gallarel.engine.service.event.MFNotifyJob;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerException;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.helper.DeadLineHelper;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.process.WorkflowProcess;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; the one shared field is the logger, and the two synchronized methods lock
 * on the class.
 */
public class CalendarHelper
{
 /**
  * Logger for every error and debug message here, registered under a fixed category name rather
  * than the class name.
  */
 private static final Log log = LogFactory.getLog("MatrixLogic");
	/**
	 * Adds length minutes to a copy of startTime by raising its minute field, and a value past 59
	 * rolls into the hour: 10:50 plus 30 sets minutes to 80, giving 11:20. Logs and returns null
	 * when startTime is null or length is not positive.
	 */
	public static Timestamp getSystemTimeByLength(Timestamp startTime, long length){
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return null;
		}
		if (length <= 0) {
			log.error("invalid length:" + length);
			return null;
		}
		// The clone leaves the caller's timestamp unchanged, since setMinutes changes the object
		// in place.
		Timestamp st = (Timestamp)startTime.clone();
		st.setMinutes(new Long(st.getMinutes()+length).intValue());
		return 	st;	
	}
	/**
	 * Whole minutes from startTime to toTime, truncated toward zero by integer division, so 150
	 * seconds gives 2. The result is negative when toTime is earlier; -1 is also returned for a
	 * null argument.
	 */
	public static long getSystemWorkingTime(Timestamp startTime, Timestamp toTime){
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return -1;
		}
		if (toTime == null) {
			log.error("invalid toTime:" + toTime);
			return -1;
		}
		long workingTime = toTime.getTime() - startTime.getTime(); 
		 workingTime = workingTime/(1000*60);
		 return workingTime;
	}
	
	/**
	 * Whole 24-hour periods (86,400,000 ms each) between the two timestamps, with the same
	 * truncation, so 36 hours gives 1; -1 for a null argument.
	 */
	public static long getSystemWorkingDay(Timestamp startTime, Timestamp toTime){
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return -1;
		}
		if (toTime == null) {
			log.error("invalid toTime:" + toTime);
			return -1;
		}		
       
		return (toTime.getTime() - startTime.getTime()) / (1000*60*60*24);
	}
	/**
	 * Finds the time length minutes after startTime. With a non-blank calendar name the
	 * BusinessCalendar service GetExpiredTimeByTime computes it; otherwise it uses the same plain
	 * minute arithmetic as getSystemTimeByLength. Null on bad input or a failed service call.
	 */
	public static Timestamp getTimeByCalendarAndLength(String calendarName, Timestamp startTime, long length) {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return null;
		}
		if (length <= 0) {
			log.error("invalid length:" + length);
			return null;
		}
		Timestamp st = (Timestamp)startTime.clone();
		if (calendarName != null && calendarName.trim().length() > 0) {
			ServiceRequest context = new ServiceRequest();
			context.setModule("BusinessCalendar");
			context.setService("GetExpiredTimeByTime");
			context.setInputParameter("CalendarId", calendarName);
			// The service gets the clone, not the caller's startTime, and the length goes as a
			// decimal string such as "45".
			context.setInputParameter("StartTime", st);
			context.setInputParameter("TimeLength", new Long(length).toString());
			ServiceResponse response = context.send();
			if (response.isFailed()) {
				log.error("getTimeByCalendarAndLength error:" + response.getWFException().getMessage());
				return null ;
			}
			// The service's ReturnTime is handed back as it is, without a null check.
			Timestamp returnTime = (Timestamp)response.getReturnData("ReturnTime");
			return returnTime;
		} else {			
			st.setMinutes(new Long(st.getMinutes()+length).intValue());
			return st;
		}
	}
	 /**
	  * Minutes between startTime and toTime: measured by the GetWorkingTime service when
	  * calendarId is non-blank, else by plain clock difference. Returns -1 on a null timestamp or
	  * a failed service call.
	  */
	 public static long getWorkingTime(String calendarId, Timestamp startTime, Timestamp toTime){
	 if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return -1;
		}
		if (toTime == null) {
			log.error("invalid toTime:" + toTime);
			return -1;
		}
	 if (calendarId != null && calendarId.trim().length() > 0) {		
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetWorkingTime");
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("StartTime", startTime.clone());
		context.setInputParameter("ToTime", toTime);
		ServiceResponse response = context.send();
		if (response.isFailed()) {
			log.error("getWorkingTime error:" + response.getWFException().getMessage());
			return -1;
		} else {
			Long  workingTimeL = (Long)response.getReturnData("TimeLength");
		  long workingTime =  workingTimeL.longValue();
		  // TimeLength is divided by 60000, the same step as the plain branch, so a returned
		  // 5,400,000 becomes 90 minutes.
		  workingTime = workingTime/(1000*60);
		 return workingTime;
		}
	} else {
		return (toTime.getTime() - startTime.getTime())/(1000*60);
	}
    }	
	
	 /**
	  * Day counterpart of getWorkingTime. With a non-blank calendarId the GetWorkingDay service's
	  * DayLength is returned unchanged; otherwise whole 24-hour periods between the timestamps are
	  * counted. -1 means the service call failed.
	  */
	 public static long getWorkingDay(String calendarId, Timestamp startTime, Timestamp toTime){
		 
	 if (calendarId != null && calendarId.trim().length() > 0) {
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetWorkingDay");
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("StartTime", startTime.clone());
		context.setInputParameter("ToTime", toTime);
		ServiceResponse response = context.send();
		if (response.isFailed()) {
			log.error("getWorkingTime error:" + response.getWFException().getMessage());
			return -1;
		} else {
			Long  workingTime = (Long)response.getReturnData("DayLength");
		 
		 return workingTime.longValue();
		}
	} else {
		return (toTime.getTime() - startTime.getTime())/(1000*60*60*24)	;
	}
}
	/**
	 * Moves startTime forward by days and returns midnight, local time, of that target day.
	 * Formatting to yyyyMMdd drops the time of day, and parsing the string back builds the new
	 * Date, so 15:40 plus 3 days gives 00:00 three days later. Logs and returns null when
	 * startTime is null or days is not positive.
	 */
	public static Timestamp getSystemDayByLength(Timestamp startTime, int days){
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			return null;
		}
		if (days <= 0) {
			log.error("invalid length:" + days);
			return null;
		}
		String expectedDateStr = getDayByNumber(startTime, days);
		Date  date = null;
		try {
		date = convertToDate(expectedDateStr);
		} catch (ParseException e) {
		}
		Timestamp expectedTime = new Timestamp(date.getTime());
		return 	 expectedTime;	
	}
	
	/**
	 * Asks the GetExpiredTimeByDay service for the time days after startTime in the named
	 * calendar. A null startTime is simply not sent, and calendarName and days are passed
	 * unchecked. Returns null when the service fails, printing the stack trace only at debug
	 * level.
	 */
	public static Timestamp getDayByCalendarAndLength(String calendarName, Timestamp startTime, int days) {
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetExpiredTimeByDay");
		context.setInputParameter("CalendarId", calendarName);
		if (startTime != null) {
			context.setInputParameter("StartTime", startTime.clone());
		}
		context.setInputParameter("DayLength", ""+days);
		ServiceResponse response = context.send();
		if (response.isFailed()) {
			log.error("getTimeByCalendarAndLength error:" + response.getWFException().getMessage());
			if (log.isDebugEnabled())
				response.getWFException().printStackTrace();
			return null ;
		} 		
		Timestamp returnTime = (Timestamp)response.getReturnData("ReturnTime");
		return returnTime;
	}
	/**
	 * Formats curTime plus days whole 24-hour periods as a yyyyMMdd string in the default time
	 * zone. dayTime is a long, so days*dayTime uses long arithmetic and large or negative day
	 * counts do not wrap at int range.
	 */
	public static synchronized String getDayByNumber(Timestamp curTime, int days) {
		 long dayTime =1000*60*60*24 ;

		// A new SimpleDateFormat for each call, since that class is not thread-safe; the method is
		// also synchronized on the class.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		java.sql.Timestamp nextDate = new java.sql.Timestamp(curTime.getTime()+days*dayTime);

		String nextDateStr = df.format(nextDate);

		return nextDateStr;
   }
	/**
	 * Parses a yyyyMMdd string into a Date at midnight in the default time zone; a string that
	 * does not match throws ParseException to the caller.
	 */
	public static synchronized java.util.Date convertToDate(String dateString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.parse(dateString);
   }
	
	
	
	/**
	 * Recomputes the process instance's deadline and rebuilds its scheduled jobs. Expired-event
	 * actions and notifications fire once at the process deadline; user-defined ones each fire at
	 * their own deadline, computed from the same process data. Only times after now are scheduled.
	 * Scheduler errors are logged without stopping the deadline update; any other exception,
	 * including a store failure, makes the method return null.
	 */
	public static Timestamp refreshCalendarOfProcess(ProcessInstance processIns,Scheduler sched,Connection conn )
    {
      try{  
     TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
     ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
     WorkflowProcess process = templateQueryStore.getProcessTempl(processIns.getPtid(), conn);
     DeadLineInfo deadLineInfo = process.getDeadLineInfo();
     // Read once, so every job in this refresh is compared against the same instant.
     Timestamp curTime = new Timestamp(System.currentTimeMillis());
     Timestamp expectedTime = null;
     ProcessData processData = null;
     if(deadLineInfo!=null){
      if (processData == null) {
       processData = processStore.getProcessInsData(processIns.getPiid(), conn);
      }
      // expectedTime stays null when the template has no deadline info.
      expectedTime =	DeadLineHelper.caculateExpectedTime(deadLineInfo, (DataStruct) processData);
     }
     /**生成流程定时功能和提醒*/
    
     if(processData==null){
      processData = processStore.getProcessInsData(processIns.getPiid(), conn);
     }
     try {
      List expiredActions = process.getActionsByEventType(EventType._EXPIRED);
      List userDefinedActions = process.getActionsByEventType(EventType._USERDEFINED);
      //删除
      if(expectedTime!=null&&(expiredActions.size()>0||userDefinedActions.size()>0)){
       // Clears this instance's earlier action jobs before scheduling, so a refresh replaces
       // triggers rather than adding to them; the group argument is a pattern covering every
       // process-a group.
       sched.deleteJob(processIns.getPiid()+"-"+ processIns.getPiid(),  "process-a%");
       String groupName = null;
       if(expectedTime.after(curTime)){
        for(Iterator iter = expiredActions.iterator(); iter.hasNext();){
         EscalationAction action = (EscalationAction)iter.next();
         // All jobs of one instance share this name; the group, built from the action id and the
         // event id, keeps them apart.
         String jobName = processIns.getPiid() + "-" + processIns.getPiid();
         groupName = "process-a" + action.getActionId() + "-" + action.getId();
         JobDetail jobDetail = new JobDetail(jobName, groupName, MFActionJob.class);
         // The job carries the instance id, the action id and TYPE PROCESS in its data map.
         jobDetail.getJobDataMap().put("PIID", processIns.getPiid());
         jobDetail.getJobDataMap().put("ACTIONID", action.getId());
         jobDetail.getJobDataMap().put("TYPE", "PROCESS");
         // A one-shot trigger: no end time, zero repeats, zero interval.
         SimpleTrigger trigger = new SimpleTrigger(jobName, groupName , new Date(expectedTime.getTime()), null, 0, 0L);
         trigger.setDescription("流程过期事件,流程实例编码:"+ processIns.getPiid() +",事件编码:"+action.getId());
         sched.scheduleJob(jobDetail, trigger);
        }
       }
       for(Iterator iter = userDefinedActions.iterator(); iter.hasNext();){
        EscalationAction action = (EscalationAction)iter.next();
        String jobName = processIns.getPiid() + "-" + processIns.getPiid();
        groupName =  "process-a" + action.getActionId() + "-" + action.getId();
        DeadLineInfo info = action.getDeadLineInfo();
        Timestamp testTime = DeadLineHelper.caculateExpectedTime(info, (DataStruct) processData);
        if(testTime!=null&&testTime.after(curTime)){
         JobDetail jobDetail = new JobDetail(jobName, groupName, MFActionJob.class);
         jobDetail.getJobDataMap().put("PIID", processIns.getPiid());
         jobDetail.getJobDataMap().put("ACTIONID", action.getId());
         jobDetail.getJobDataMap().put("TYPE", "PROCESS");
         SimpleTrigger trigger = new SimpleTrigger(jobName, groupName , new Date(testTime.getTime()), null, 0, 0L);
         trigger.setDescription("流程自定义事件,活动实例编码:"+ processIns.getPiid() +",事件编码:"+action.getId());
         sched.scheduleJob(jobDetail, trigger);
        }
       }
      }
      
      List notifyExpiredActions = process.getNotifysByEventType(EventType._EXPIRED);
      List notifyUserDefinedActions = process.getNotifysByEventType(EventType._USERDEFINED);
      if(notifyExpiredActions.size()>0||notifyUserDefinedActions.size()>0){
       // Notify jobs are cleared whenever notifications are defined, even with no process
       // deadline; expired notifications are then rebuilt only for a future deadline.
       sched.deleteJob(processIns.getPiid() + "-" + processIns.getPiid(), "process-n%");
       if(expectedTime!=null&&expectedTime.after(curTime)){
        for(Iterator iter = notifyExpiredActions.iterator(); iter.hasNext();){
         NotifyInfo info = (NotifyInfo)iter.next();
         String jobName = processIns.getPiid() + "-" + processIns.getPiid();
         // Expired notifications are grouped by getActId, user-defined ones by the notify id
         // itself.
         String groupName = "process-n" + info.getActId();
         JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
         jobDetail.getJobDataMap().put("PIID", processIns.getPiid());
         jobDetail.getJobDataMap().put("INFOID", info.getId());
         jobDetail.getJobDataMap().put("TYPE", "PROCESS");
         SimpleTrigger trigger = new SimpleTrigger(jobName, groupName , new Date(expectedTime.getTime()), null, 0, 0L);
         trigger.setDescription("流程过期提醒,活动实例编码:"+ processIns.getPiid() +",提醒编码:"+info.getId());
         sched.scheduleJob(jobDetail, trigger);
        }
       }
       for(Iterator iter = notifyUserDefinedActions.iterator(); iter.hasNext();){
        NotifyInfo notifyInfo = (NotifyInfo)iter.next();
        DeadLineInfo info = notifyInfo.getDeadLineInfo();
        Timestamp testTime = DeadLineHelper.caculateExpectedTime(info, (DataStruct) processData);
        if(testTime!=null&&testTime.after(curTime)){
         String jobName = processIns.getPiid() + "-" + processIns.getPiid();
         String groupName = "process-n" + notifyInfo.getId();
         JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
         jobDetail.getJobDataMap().put("PIID", processIns.getPiid());
         jobDetail.getJobDataMap().put("INFOID", notifyInfo.getId());
         jobDetail.getJobDataMap().put("TYPE", "PROCESS");
         SimpleTrigger trigger = new SimpleTrigger(jobName, groupName , new Date(testTime.getTime()), null, 0, 0L);
         trigger.setDescription("流程自定义提醒,活动实例编码:"+ processIns.getPiid() +",提醒编码:"+notifyInfo.getId());
         sched.scheduleJob(jobDetail, trigger);
        }
       }
      }
     } catch (SchedulerException ex) {
      log.error("set time out functions of activity error:"+ex);
     }
     
     
     log.debug("the updated the expectedTime is:"+ expectedTime);
     // The store is written only when the deadline differs from the stored expired date, so an
     // unchanged deadline causes no update.
     if(expectedTime!=null&&!(expectedTime.equals(processIns.getExpiredDate()))){
      processStore.updateProcessExpectedDate(processIns.getPiid(), expectedTime,conn);
     }
     return expectedTime;
    }catch(Exception e){
     log.error("refresh calendar of process instance #" + processIns.getPiid() + " error:" + e.getMessage());
     return null;
    }
   }
	
	/**
	 * Short form: the process instance and its data are loaded from the store, and the deadline is
	 * computed from the activity template.
	 */
	public static Timestamp refreshCalendarOfActIns(ActivityInstance activityIns,Scheduler sched,Connection conn){
		
		return refreshCalendarOfActIns(null, activityIns, null, sched, null,conn);
	}
	
	/**
	 * Activity counterpart of refreshCalendarOfProcess, with job groups prefixed activity-a and
	 * activity-n and job data keyed by AIID. processIns and processData may be passed in to save
	 * store reads, and a non-null time replaces the computed deadline. After saving a changed
	 * deadline it also updates the container time when the activity belongs to a block. Returns
	 * the deadline, or null on error.
	 */
	public static Timestamp refreshCalendarOfActIns(ProcessInstance processIns,ActivityInstance activityIns,ProcessData processData,Scheduler sched,Timestamp time,Connection conn ){
	try{
		
		TemplateMemoryStore templateQueryStore = TemplateDAO.getTemplateQueryStore();
		ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore(); 
		ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();		
		// Must come first: the process data lookups below use processIns.getPiid().
		if (processIns == null) {
			processIns = processStore.getProcessInsByIdForQuery(activityIns.getPiid(), conn);
		}			   
		//处理死日期
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		Activity activity = templateQueryStore.getActivityTempl(activityIns.getAtid(), conn);
		DeadLineInfo deadLineInfo = activity.getDeadLineInfo();
		Timestamp expectedTime = null;
		// An explicit time wins even when the activity template has deadline info.
		if (time != null) {
			expectedTime = time;
		} else {		
			if(deadLineInfo!=null){
				if (processData == null) {
					processData = processStore.getProcessInsData(processIns.getPiid(), conn);
				}			
				expectedTime = DeadLineHelper.caculateExpectedTime(deadLineInfo, (DataStruct) processData);
			}
		}
			 
		/**生成定时功能或者提醒*/		
		if (processData == null) {
			processData = processStore.getProcessInsData(processIns.getPiid(), conn);
		}
		try {
			List expiredActions = activity.getActionsByEventType(EventType._EXPIRED);
			List userDefinedActions = activity.getActionsByEventType(EventType._USERDEFINED);
			//删除已经生成的定时功能
			if (expectedTime != null&&(expiredActions.size()>0||userDefinedActions.size()>0)) {
				// The job name pairs the process id with the activity instance id, so one
				// activity's jobs are deleted together.
				sched.deleteJob(activityIns.getPiid() + "-" + activityIns.getAiid(), "activity-a%");
				if (expectedTime.after(curTime)) {
					String jobName, groupName;
					for (Iterator iter = expiredActions.iterator(); iter.hasNext();) {
						EscalationAction action = (EscalationAction) iter.next();
						jobName = activityIns.getPiid() + "-" + activityIns.getAiid();
						groupName = "activity-a" + action.getActionId() + "-" + action.getId();
						JobDetail jobDetail = new JobDetail(jobName, groupName, MFActionJob.class);
						jobDetail.getJobDataMap().put("AIID", activityIns.getAiid());
						jobDetail.getJobDataMap().put("ACTIONID", action.getId());
						jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
						SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(expectedTime.getTime()), null, 0, 0L);
						trigger.setDescription("活动过期事件,活动实例编码:" + activityIns.getAiid() + ",事件编码:" + action.getId());
						sched.scheduleJob(jobDetail, trigger);
					}
				}
				String jobName, groupName;				
				for (Iterator iter = userDefinedActions.iterator(); iter.hasNext();) {
					EscalationAction action = (EscalationAction) iter.next();
					jobName = activityIns.getPiid() + "-" + activityIns.getAiid();
					groupName = "activity-a" + action.getActionId() + "-" + action.getId();
					DeadLineInfo info = action.getDeadLineInfo();
					java.sql.Timestamp testTime =  DeadLineHelper.caculateExpectedTime(info, (DataStruct) processData);
					if (testTime != null && testTime.after(curTime)) {
						JobDetail jobDetail = new JobDetail(jobName, groupName, MFActionJob.class);
						jobDetail.getJobDataMap().put("AIID", activityIns.getAiid());
						jobDetail.getJobDataMap().put("ACTIONID", action.getId());
						jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
						SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(testTime.getTime()), null, 0, 0L);
						trigger.setDescription("活动自定义事件,活动实例编码:" + activityIns.getAiid() + ",事件编码:" + action.getId());
						sched.scheduleJob(jobDetail, trigger);
					}
				}
			}
			
			List notifyExpiredActions = activity.getNotifysByEventType(EventType._EXPIRED);
			List notifyUserDefinedActions = activity.getNotifysByEventType(EventType._USERDEFINED);
			if (notifyExpiredActions.size()>0||notifyUserDefinedActions.size()>0) {
				// Deletion happens whenever notifications are defined, whatever expectedTime is.
				sched.deleteJob(activityIns.getPiid() + "-" + activityIns.getAiid(), "activity-n%");
				if (expectedTime != null && expectedTime.after(curTime)) {
					String jobName, groupName;
					for (Iterator iter = notifyExpiredActions.iterator(); iter.hasNext();) {
						NotifyInfo info = (NotifyInfo) iter.next();
						jobName = activityIns.getPiid() + "-" + activityIns.getAiid();
						groupName = "activity-n" + info.getActId();
						JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
						jobDetail.getJobDataMap().put("AIID", activityIns.getAiid());
						jobDetail.getJobDataMap().put("INFOID", info.getId());
						jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
						SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(expectedTime.getTime()), null, 0, 0L);
						trigger.setDescription("活动过期提醒,活动实例编码:" + activityIns.getAiid() + ",提醒编码:" + info.getId());
						sched.scheduleJob(jobDetail, trigger);
					}
				}				
				for (Iterator iter = notifyUserDefinedActions.iterator(); iter.hasNext();) {
					NotifyInfo notifyInfo = (NotifyInfo) iter.next();
					DeadLineInfo info = notifyInfo.getDeadLineInfo();
					java.sql.Timestamp testTime =  DeadLineHelper.caculateExpectedTime(info, (DataStruct) processData);
					if (testTime != null && testTime.after(curTime)) {
						String jobName = activityIns.getPiid() + "-" + activityIns.getAiid();
						String groupName = "activity-n" + notifyInfo.getId();
						JobDetail jobDetail = new JobDetail(jobName, groupName, MFNotifyJob.class);
						jobDetail.getJobDataMap().put("AIID", activityIns.getAiid());
						jobDetail.getJobDataMap().put("INFOID", notifyInfo.getId());
						jobDetail.getJobDataMap().put("TYPE", "ACTIVITY");
						SimpleTrigger trigger = new SimpleTrigger(jobName, groupName, new Date(testTime.getTime()), null, 0, 0L);
						trigger.setDescription("活动自定义提醒,活动实例编码:" + activityIns.getAiid() + ",提醒编码:" + notifyInfo.getId());
						sched.scheduleJob(jobDetail, trigger);
					}
				}
			}
		} catch (SchedulerException ex) {
			log.error("set time out functions of activity error:"+ex);
		}
		log.debug("the updated the expectedTime is:"+ expectedTime);
		// Compared with the stored expired date, so an unchanged deadline causes no write.
		if (expectedTime != null && !(expectedTime.equals(activityIns.getExpiredDate()))) {
			activityStore.updateActivityInsExpectedTime(activityIns.getAiid(), expectedTime,conn);		
		}		
		//process 总体管理时间，增加容器Activity的时间同步更新；
		if (activity.getBlockActivity() != null) {
			// Runs even when expectedTime is null, passing that null on to the store.
			activityStore.updateContainerTimeOfReleBlock(activityIns.getAiid(), expectedTime,conn);
		}
		return expectedTime;
	}catch(Exception ee){
  	// Stack trace only at debug level; the error line always records the activity instance id.
  	if (log.isDebugEnabled())
		ee.printStackTrace();
  	log.error("refresh calendar of activity instance #" + activityIns.getAiid() + " error:" + ee.getMessage());
		return null;
	}
  }
}
