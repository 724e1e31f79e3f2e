/*
 * On each firing, reads TYPE, PIID, AIID and NOTIFYID from the job data map and sends an internal
 * "SendNotification" request through the matrix service bean, aimed at an activity or process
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
 * @class MFNotifyJob
 * @brief 通知任务job
 */
public class MFNotifyJob implements MFJob{
	
	private static final Log log = LogFactory.getLog("MatrixEvent");

	public void execute(JobExecutionContext jec)
			throws JobExecutionException {
		
		log.debug("execute of MFNotifyJob been called");
		String type = jec.getJobDetail().getJobDataMap().getString("TYPE");
		String piid = jec.getJobDetail().getJobDataMap().getString("PIID");
		String aiid = jec.getJobDetail().getJobDataMap().getString("AIID");
		String notifyId = jec.getJobDetail().getJobDataMap().getString("NOTIFYID");
		
		AsyncServiceRequest req = new AsyncServiceRequest();
		// "ACTIVITY" targets ActivityIns by aiid and "PROCESS" targets ProcessIns by piid; any
		// other TYPE leaves module and instance id unset, yet notifyId and the service are still
		// set and the request is still sent.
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
		req.setInputParameter("notifyId",notifyId);
		req.setService("SendNotification");
		
		ServiceManager svcMgr = (ServiceManager)SpringAdapter.getBean("matrixService");
		svcMgr.sendInternalRequest(req);
	}
}
