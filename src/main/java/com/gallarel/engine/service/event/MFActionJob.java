/*
 * On each firing, reads TYPE, PIID, AIID and ACTIONID from the job data map and sends an internal
 * "ExecuteTimeOutActions" request through the matrix service bean, aimed at an activity or process
 * instance chosen by TYPE.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.async.AsyncServiceRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务升级触发事件job
 */
public class MFActionJob implements MFJob
{
	private static final Log log = LogFactory.getLog("MatrixEvent");
	
	public void execute(JobExecutionContext jobExecContext) throws JobExecutionException {
		
		log.debug("execute of Escalation action been called");
		String type = jobExecContext.getJobDetail().getJobDataMap().getString("TYPE");
		String piid = jobExecContext.getJobDetail().getJobDataMap().getString("PIID");
		String aiid = jobExecContext.getJobDetail().getJobDataMap().getString("AIID");
		String actionId = jobExecContext.getJobDetail().getJobDataMap().getString("ACTIONID");
		AsyncServiceRequest req = new AsyncServiceRequest();
		// "ACTIVITY" sends aiid to module ActivityIns and "PROCESS" sends piid to ProcessIns; any
		// other or missing TYPE leaves module and instance id unset.
		if("ACTIVITY".equals(type))
		{
		    req.setModule("ActivityIns");
		    req.setInputParameter("aiid",aiid);
		}
		if("PROCESS".equals(type))
		{
		    req.setModule("ProcessIns");
		    req.setInputParameter("piid",piid);
		}
		// actionId is set for every TYPE, and the request is sent either way.
		req.setInputParameter("actionId",actionId);
		req.setService("ExecuteTimeOutActions");
		
		ServiceManager svcMgr = (ServiceManager)SpringAdapter.getBean("matrixService");
		svcMgr.sendInternalRequest(req);
	}
}
