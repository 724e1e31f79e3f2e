/*
 * Runs one firing of a user-defined recurring job: loads its CustomizedJobInfo by the "jobId" data
 * entry and, unless suspended, decrements and stores the repeat count, instantiates and runs the
 * configured MFJob class, then schedules the next occurrence through SchedulerHelper while repeats
 * remain. The count is stored before the user job runs, so a failing user job still uses up a
 * repeat. Errors are logged, not rethrown, and the connection is closed in finally.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.MFException;
import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.CustomizedJobStatus;
import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.foundation.scheduler.SchedulerDAO;
import com.gallarel.engine.foundation.scheduler.SchedulerStore;
import com.gallarel.engine.service.scheduler.SchedulerHelper;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @functions query database info,when it's not outdate ,execute user defined job.
 * @usedBy schedule user defined job
 *
 */

public class MFScheduleCustJob implements MFJob {
	private static final Log log = LogFactory.getLog("MatrixEvent");
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		log.debug("schedule cust job been called");
		String jobId = jec.getJobDetail().getJobDataMap().getString("jobId");
		
		DBHelper.initConnection();
		
		Connection con = null;
		try{
			con = DBHelper.getConnection();
			SchedulerStore schedStore = SchedulerDAO.getSchedulerStore();
			CustomizedJobInfo info = schedStore.getCustomizedJobInfo(jobId, con);
			CustomizedJobStatus status = info.getStatus();	
			// status value 2: job must not run any more
			if(status.getValue() != CustomizedJobStatus.SUSPENDED_TYPE)
			{
				try
				{
					info.setCreateEventTime(System.currentTimeMillis());
					// Only counts of 1 or more are decremented: 3 becomes 2, 1 becomes 0 and is
					// marked COMPLETED; a negative count is left as is and never reaches 0.
					if(info.getRepeatCount()>= 1)
					{
					   info.setRepeatCount(info.getRepeatCount()-1);
					}
					if(info.getRepeatCount() == 0) info.setStatus(CustomizedJobStatus.COMPLETED);
					
					// update custom info.
					schedStore.updateCustomizedJobInfo(info, con);
					
					//execute user defined job
					MFJob defineJob = (MFJob) Class.forName(info.getDefinedJob()).newInstance();
					defineJob.execute(jec);
				}
				catch (Exception e) {
					log.error("schedule user defined job error:" +e.getMessage());
				}
				
				// Reads the count after the decrement and runs even when the update or the user
				// job failed in the inner try.
				if(info.getRepeatCount() != 0)
				{//create new
					SchedulerHelper schedulerHelper = new SchedulerHelper();
					schedulerHelper.createUserDefinedJob(info);
				}
			}
		}catch(MFException me){
			log.error("schedule user defined job  error:"+me.getMessage());
		}catch(Exception e){
			log.error("schedule user defined job  error:"+e.getMessage());
		}finally{
			if(con != null){try{con.close();}catch(Exception e){}}
		}
	}
}
