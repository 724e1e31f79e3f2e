/*
 * Scheduled job that hands each firing, with its execution context unchanged, to createCusJob on
 * the "matrixService" bean.
 */
package com.gallarel.engine.service.event;

import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定时创建自定义事件的事件对象
 */
public class CreateNewCustJob implements MFJob {

	private static final Log log = LogFactory.getLog("MatrixEvent");
	
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// The service bean is looked up on every execution, so the job keeps no state between
		// firings.
		ServiceManager svcMgr = (ServiceManager)SpringAdapter.getBean("matrixService");
		svcMgr.createCusJob(jec);
	}

}
