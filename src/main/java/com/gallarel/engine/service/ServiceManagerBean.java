package com.gallarel.engine.service;

import com.gallarel.api.MFException;
import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.foundation.scheduler.SchedulerDAO;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.JobExecutionException;
import com.gallarel.engine.service.scheduler.SchedulerHelper;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The engine's entry point (the Spring bean "matrixService", and the fallback of the proxies):
 * routes each request by its module to the service bean of that module.
 */
public class ServiceManagerBean implements ServiceManager {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	public String getName() {
		return "matrixService";
	}

	public ServiceResponse handleRequest(ServiceRequest request) throws MFException {
		return send(request);
	}

	/**
	 * Runs a request from inside the engine (jobs, threads); a failure is only logged.
	 */
	public void sendInternalRequest(ServiceRequest request) {
		DBHelper.initConnection();
		try {
			ServiceResponse response = send(request);
			if (response.isFailed()) {
				log.error("internal request " + request.getModule() + "." + request.getService()
						+ " failed: " + response.getWFException().getErrorReason());
			}
		} catch (Exception e) {
			log.error("internal request " + request.getModule() + "." + request.getService() + " failed", e);
		} finally {
			DBHelper.closeConnection();
		}
	}

	/**
	 * With local transactions each request runs in one transaction of the Spring bean
	 * "transactionManager" (unless the caller has one already): the services take their connection
	 * from it and leave it open, and a failed response rolls it back.
	 */
	private ServiceResponse send(final ServiceRequest request) {
		if (!MFSystemProperties.getInstance().isLocalTX()
				|| TransactionSynchronizationManager.isActualTransactionActive()) {
			return request.send();
		}
		PlatformTransactionManager manager = (PlatformTransactionManager) SpringAdapter.getBean("transactionManager");
		return new TransactionTemplate(manager).execute(new TransactionCallback<ServiceResponse>() {
			public ServiceResponse doInTransaction(TransactionStatus status) {
				ServiceResponse response = request.send();
				if (response.isFailed()) {
					status.setRollbackOnly();
				}
				return response;
			}
		});
	}

	/**
	 * Schedules the next run of the customized job named by "jobId" in the job's data.
	 */
	public void createCusJob(JobExecutionContext jec) throws JobExecutionException {
		try {
			CustomizedJobInfo info = loadJobInfo(jec, "jobId");
			new SchedulerHelper().createUserDefinedJob(info);
		} catch (Exception e) {
			log.error("create customized job error", e);
			throw new JobExecutionException(e);
		}
	}

	/**
	 * Schedules the next start of the scheduled process named by "schedulerId" in the job's data.
	 */
	public void createNewProcessJob(JobExecutionContext jec) throws JobExecutionException {
		try {
			CustomizedJobInfo info = loadJobInfo(jec, "schedulerId");
			new SchedulerHelper().createScheduledProcessJob(info);
		} catch (Exception e) {
			log.error("create scheduled process job error", e);
			throw new JobExecutionException(e);
		}
	}

	private CustomizedJobInfo loadJobInfo(JobExecutionContext jec, String key) throws Exception {
		JobDataMap map = jec.getJobDetail().getJobDataMap();
		String id = map.getString(key);
		// the connection is the request's (its transaction, or the thread's one that
		// closeConnection releases), as the service beans take theirs
		DBHelper.initConnection();
		try {
			Connection con = DBHelper.getConnection();
			return SchedulerDAO.getSchedulerStore().getCustomizedJobInfo(id, con);
		} finally {
			DBHelper.closeConnection();
		}
	}
}
