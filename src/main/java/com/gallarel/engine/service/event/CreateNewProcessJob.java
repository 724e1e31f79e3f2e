/*
 * Scheduled job that forwards each firing and its execution context to createNewProcessJob on the
 * "matrixService" bean; MFScheduleProcessJob schedules this class for follow-up runs.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @class CreateNewProcessJob
 * @brief 定时创建新流程的事件对象
 */
public class CreateNewProcessJob implements MFJob {

	private static final Log log = LogFactory.getLog("MatrixEvent");
	
	public void execute(JobExecutionContext jobExecContext) throws JobExecutionException {
		// The bean is fetched per execution; the job itself holds no state.
		ServiceManager svcMgr = (ServiceManager)SpringAdapter.getBean("matrixService");
		svcMgr.createNewProcessJob(jobExecContext);
	}
}
