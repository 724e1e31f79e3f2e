/*
 * Exposes scheduler operations by turning each call into a ServiceRequest for the "Scheduler"
 * module and handing it to a ServiceManager. Each public operation follows the same sequence:
 * initConnection, build the request with the current sessionId, a service name and input
 * parameters, resolve a manager through getService, and dispatch. On a failed response it logs the
 * error code and reason and throws. Results are read back from the response's return data under a
 * key that depends on the service. The sessionId and transactionStatus fields are mutable state
 * that callers set before operations, and closeConnection runs in a finally block after each
 * dispatch attempt.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.MFSchedulerService;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serializable, so an instance carries its session id and transaction flag with it; the static Log
 * field is not part of the serialized state.
 */
public class MFSchedulerServiceProxy implements MFSchedulerService,Serializable{

	/**
	 * Copied into every request this proxy builds; it stays null until setSessionId is called, and
	 * requests then carry null.
	 */
	private String sessionId;

	/**
	 * Chooses the manager anew on each call from transactionStatus, so changing the flag affects
	 * the next operation without rebuilding the proxy. Example: after closeTransaction, every
	 * later call gets a fresh ServiceManagerBean instead of the looked-up bean.
	 */
	private ServiceManager getService() throws MFException{
		ServiceManager serviceManager = null;
		if(transactionStatus){
			// Looks the manager up by the bean name matrixService; if that bean has another type
			// the cast throws ClassCastException, which the callers' catch blocks pass into a new
			// MFException.
			serviceManager = (ServiceManager)SpringAdapter.getBean("matrixService");
		}else{
			// A new bean is created for every call on this branch, so no manager instance is
			// reused between operations.
			serviceManager = new ServiceManagerBean();
		}

		return serviceManager;
	}
	
	/**
	 * Schedules a job under groupName and jobName; the arguments go through unchanged as input
	 * parameters, primitives boxed, and nothing is returned, so success is signalled only by the
	 * absence of an exception.
	 */
	public void createScheduledJob(String groupName, String jobName,
			Class jobClass, Date startTime, Date endTime, int repeatCount,
			long repeatInterval, Map data) throws MFException {

		// Opens the connection before the request is built and dispatched; the finally block below
		// releases it.
		initConnection();

		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("CreateJob");
		context.setInputParameter("groupName", groupName);
		context.setInputParameter("jobName", jobName);
		context.setInputParameter("jobClass", jobClass);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		// The int and long are boxed explicitly, e.g. repeatCount 3 goes in as Integer 3 and
		// repeatInterval 60000 as Long 60000.
		context.setInputParameter("repeatCount", Integer.valueOf(repeatCount));
		context.setInputParameter("repeatInterval", Long.valueOf(repeatInterval));
		context.setInputParameter("data", data);
		
		try{
			ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        // A failed response carries its own exception; its code and reason are logged at error
	        // level before that exception is thrown.
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
		}catch(Exception e){
			// The stack trace is printed to standard error only when debug logging is on for the
			// MatrixLogic log; otherwise the exception is only passed on below.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			// Every exception raised in the try, including the one thrown for a failed response,
			// is passed into a new MFException, so callers never receive the original object
			// directly.
			throw new MFException(e);
		}finally{
			// Runs on success and on every exception path out of the try, releasing what
			// initConnection set up.
			closeConnection();
		}		
		
	}

	/**
	 * Fetches one job's details; the value under the return-data key info is cast to
	 * ScheduledJobInfo, and a value of another type raises ClassCastException, which the catch
	 * passes into a new MFException.
	 */
	public ScheduledJobInfo getScheduledJob(String groupName, String jobName)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("GetJob");
		context.setInputParameter("groupName", groupName);
		context.setInputParameter("jobName", jobName);
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          ScheduledJobInfo info = (ScheduledJobInfo)response.getReturnData("info");
	          return info;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Same flow as createScheduledJob but the job is identified only by group and job name, the
	 * service is SuspendJob, and no result is read.
	 */
	public void suspendScheduledJob(String groupName, String jobName)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("SuspendJob");
		context.setInputParameter("groupName", groupName);
		context.setInputParameter("jobName", jobName);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}
	
	/**
	 * Same request shape as suspendScheduledJob, differing only in the service name ResumeJob.
	 */
	public void resumeScheduledJob(String groupName, String jobName)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("ResumeJob");
		context.setInputParameter("groupName", groupName);
		context.setInputParameter("jobName", jobName);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Same request shape as suspendScheduledJob with the service DeleteJob; nothing is read from
	 * the response.
	 */
	public void deleteScheduledJob(String groupName, String jobName)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("DeleteJob");
		context.setInputParameter("groupName", groupName);
		context.setInputParameter("jobName", jobName);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Unpaged query; filter and orderFilter pass through as given, and the list comes back under
	 * the key Jobs, unlike the customized-job query, which reads list.
	 */
	public List queryScheduledJobs(String filter, String orderFilter)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("QueryJobs");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {
			List infos = null;
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          infos = (List)response.getReturnData("Jobs");
	          return infos;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Paged variant that calls QueryJobsAndCount and returns a Page instead of a List.
	 */
	public Page queryScheduledJobs(String filter, String orderFilter, int start,
			int count) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("QueryJobsAndCount");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		// start and count are sent as strings, not boxed numbers: start 20 and count 10 become
		// "20" and "10".
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		try {
			Page page = null;
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          // The page is read from the lower-case key page and cast to Page.
	          page = (Page)response.getReturnData("page");
	          return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}	
	
	/**
	 * The value applies to every later call on this instance until it is set again.
	 */
	public void setSessionId(String id) {
		this.sessionId = id;		
	}
	
	/**
	 * Starts true, so by default getService uses the matrixService bean; only closeTransaction or
	 * setTransactionStatus(false) switch to fresh ServiceManagerBean instances.
	 */
	private boolean transactionStatus=true;

	/**
	 * Clears the flag only; nothing is committed or rolled back here, it just changes which
	 * manager getService returns.
	 */
	public void closeTransaction() {
		this.transactionStatus = false;		
	}

	/**
	 * Equivalent to setTransactionStatus(true).
	 */
	public void openTransaction() {
		this.transactionStatus = true;		
	}

	/**
	 * General setter for the same flag that openTransaction and closeTransaction set to fixed
	 * values.
	 */
	public void setTransactionStatus(boolean status) {
		this.transactionStatus = status;		
	}

	/**
	 * Shared by all instances under the logger name MatrixLogic; its debug level also decides
	 * whether each catch block prints a stack trace.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");

	/**
	 * Looks up a customized job by id through the GetScheduledProcess service; like
	 * getScheduledJob, the result is read under the key info.
	 */
	public CustomizedJobInfo getCustomizedJobById(String id) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("GetScheduledProcess");
		context.setInputParameter("id", id);
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          CustomizedJobInfo info = (CustomizedJobInfo)response.getReturnData("info");
	          return info;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Unpaged customized-job query; results are read under the key list, not Jobs as in
	 * queryScheduledJobs.
	 */
	public List queryCustomizedJobs(String filter, String orderFilter)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("QueryScheduledProcesses");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          List infos = (List)response.getReturnData("list");
	          return infos;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Paged customized-job query; like the paged scheduled-job query, it sends start and count as
	 * strings and reads the key page.
	 */
	public Page queryCustomizedJobs(String filter, String orderFilter,
			int start, int count) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("QueryScheduledProcessesAndCount");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
	          Page page = (Page)response.getReturnData("page");
	          return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Customized jobs are addressed by a single id rather than by group and job name; this method
	 * and the resume and delete methods differ only in the service name.
	 */
	public void suspendCustomizedJob(String id) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("SuspendScheduledProcess");
		context.setInputParameter("id", id);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Same request as suspendCustomizedJob with the service ResumeScheduledProcess.
	 */
	public void resumeCustomizedJob(String id) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("ResumeScheduledProcess");
		context.setInputParameter("id", id);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Deletion through DeleteScheduledProcess; nothing is read from the response.
	 */
	public void deleteCustomizedJob(String id) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("DeleteScheduledProcess");
		context.setInputParameter("id", id);
		
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}

	/**
	 * Passes the whole CustomizedJobInfo under the key info, the same key getCustomizedJobById
	 * reads back from.
	 */
	public void createCustomizedJob(CustomizedJobInfo info) throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("Scheduler");
		context.setService("CreateScheduledProcess");
		context.setInputParameter("info", info);
		try {			
			ServiceManager serviceManager = getService();
	          ServiceResponse response = serviceManager.handleRequest(context);
	          if (response.isFailed()) {
	  			log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
				+ ", error reason :" + response.getWFException().getErrorReason());
	  			throw response.getWFException();
	          }

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}
		
	}
	
	
	
	/**
	 * Opens a connection through DBHelper only when local transactions are off; with isLocalTX
	 * true, both this method and closeConnection do nothing.
	 */
	private void initConnection() {

		// Read afresh from the system properties on each call rather than cached in the proxy.
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.initConnection();
		}
		
	}

	/**
	 * Mirror of initConnection, using the same isLocalTX check so that a connection is closed only
	 * on the path where one is opened.
	 */
	private void closeConnection() {
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.closeConnection();
		}
		
	}
}
