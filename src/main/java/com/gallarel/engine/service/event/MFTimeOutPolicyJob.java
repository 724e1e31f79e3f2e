/*
 * On each firing, reads TYPE, PIID and AIID from the job data map and sends an internal
 * "ExecuteTimeOutPolicy" request through the matrix service bean, aimed at an activity or process
 * instance.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.async.AsyncServiceRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job触发方法调用
 */
public class MFTimeOutPolicyJob implements MFJob {

	private static final Log log = LogFactory.getLog("MatrixEvent");
	
	public void execute(JobExecutionContext jobExecContext) throws JobExecutionException {
		
		log.debug("execute timeout policy been called");
		String type = jobExecContext.getJobDetail().getJobDataMap().getString("TYPE");
		String piid = jobExecContext.getJobDetail().getJobDataMap().getString("PIID");
		String aiid = jobExecContext.getJobDetail().getJobDataMap().getString("AIID");
		
		//Process or Activity do Timeout Policy
		AsyncServiceRequest req = new AsyncServiceRequest();
		// "ACTIVITY" selects ActivityIns with aiid and "PROCESS" selects ProcessIns with piid; no
		// further id is passed, and any other TYPE sends the request with no module set.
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
		req.setService("ExecuteTimeOutPolicy");
		
		ServiceManager svcMgr = (ServiceManager)SpringAdapter.getBean("matrixService");
		svcMgr.sendInternalRequest(req);
	}

}
