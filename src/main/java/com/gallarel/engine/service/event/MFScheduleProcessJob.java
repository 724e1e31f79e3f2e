/*
 * Runs one firing of a scheduled process start: loads the CustomizedJobInfo named by the
 * "schedulerId" data entry and, unless suspended, decrements and stores its repeat count, signs on
 * as the configured system user, creates and starts an instance of the stored process definition,
 * and signs off. While repeats remain it schedules a one-shot CreateNewProcessJob grouped under
 * the info id. Errors are logged, not rethrown, and the connection is closed in finally.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.CustomizedJobStatus;
import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.foundation.scheduler.SchedulerDAO;
import com.gallarel.engine.foundation.scheduler.SchedulerStore;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @functions query database info,when it's not outdate ,execute process instance.
 * @usedBy schedule process
 *
 */

public class MFScheduleProcessJob implements MFJob {
	private static final Log log = LogFactory.getLog("MatrixEvent");
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		log.debug("schedule process been called");
		String schedulerId = jec.getJobDetail().getJobDataMap().getString("schedulerId");
		
		DBHelper.initConnection();
		
		Connection con = null;
		try{
			con = DBHelper.getConnection();
			SchedulerStore schedStore = SchedulerDAO.getSchedulerStore();
			CustomizedJobInfo info = schedStore.getCustomizedJobInfo(schedulerId, con);
			CustomizedJobStatus status = info.getStatus();
			// status value 2: job must not run any more
			if(status.getValue() != CustomizedJobStatus.SUSPENDED_TYPE)
			{  
				try{
					info.setCreateEventTime(System.currentTimeMillis());
					// Only counts of 1 or more are decremented: 2 becomes 1 and repeats, 1 becomes
					// 0 and is marked COMPLETED; a negative count is untouched and always leads to
					// another job.
					if(info.getRepeatCount()>= 1)
					{
						info.setRepeatCount(info.getRepeatCount()-1);
					}
					if(info.getRepeatCount() == 0) info.setStatus(CustomizedJobStatus.COMPLETED);
					// update custom info.
					schedStore.updateCustomizedJobInfo(info, con);
					
					String processId = info.getPdid();
					
					//start process
					MFExecutionService svc = MFExecutionAgent.getExecutionService();
					List emptyList= new ArrayList();
					String tempUser = svc.getMFConfig().getSystemUser();
					// If any call from signon through createAndStartProcessInstance throws, logoff
					// is skipped and the exception is only logged by the catch below.
					svc.signon(tempUser, emptyList, emptyList, emptyList);
					ReadWriteContainer container = svc.getProcessInContainer(processId);
					svc.createAndStartProcessInstance(processId,container);
					svc.logoff();
				}catch(Exception e){
					log.error("schedule process error:" +e.getMessage());
				}
				// Runs after the inner catch, so a failed process start still schedules the next
				// run when repeats remain.
				if(info.getRepeatCount() != 0)
				{//create new Job
					createNewJob(info.getId());
				}
			}
		}catch(MFException me){
			log.error("schedule process error:" +me.getMessage());
		}catch(Exception e){
			log.error("schedule process error:" +e.getMessage());
		}finally{
			if(con != null){try{con.close();}catch(Exception e){}}
		}
	}
	/**
	 * Schedules a trigger that fires once now: repeat count 0, interval 0, no end time. Job and
	 * trigger share a random UUID name and use the info id as group, so repeated calls do not
	 * collide; the job data carries only schedulerId.
	 */
	private void createNewJob(String infoId) throws ParseException, SchedulerException
	{
		//schedule new job
		SchedulerFactory schedFact = new StdSchedulerFactory();
		Scheduler sched = schedFact.getScheduler();
		String jobName = UUID.randomUUID().toString();
		String groupName = infoId;
		JobDetail jobDetail = new JobDetail(jobName,groupName, CreateNewProcessJob.class); 
		
		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("schedulerId", infoId);
		jobDetail.setJobDataMap(jobDataMap);
		
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		Timestamp endTime = null;
		long interval = 0;
		int repeatCount = 0;
		SimpleTrigger trigger = new SimpleTrigger(
				jobName,groupName,
				startTime, 
				endTime,
				repeatCount,
				interval);
		trigger.setDescription("创建新的自定义启动流程, groupName:"+groupName+",jobName:"+jobName);
		sched.scheduleJob(jobDetail,trigger);
	}
}
