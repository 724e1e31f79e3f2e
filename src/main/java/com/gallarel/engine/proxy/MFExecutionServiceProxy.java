/*
 * Client-side proxy for the workflow engine's execution API. Each remote method packs its
 * arguments into a ServiceRequest with a module name, a service name and string-keyed input
 * parameters, and passes it to a ServiceManager from getService(). It then reads one typed value
 * from the ServiceResponse by key, or throws the response's error. A caller first runs logon,
 * signon, logonNoPresentSession or restoreLogon, which store the returned sessionId and MFUser in
 * this object. The other requests attach that sessionId. Each request-building method brackets its
 * work with initConnection() and closeConnection(), and the sub-service getters hand the current
 * sessionId and transactionStatus on to new proxies.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.calendar.MFCalendarService;
import com.gallarel.api.config.MFConfig;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.ProcessInstanceMonitor;
import com.gallarel.api.diagram.ProcessStepDiagram;
import com.gallarel.api.identity.MFIdentityService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.MFInstanceAssistantService;
import com.gallarel.api.instance.MFInstanceHistoryService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.scheduler.MFSchedulerService;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.substitute.MFSubstituteService;
import com.gallarel.api.template.MFTemplateService;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.StepInfo;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds session state for one logged-on caller and turns each MFExecutionService call into one
 * engine request. Because every call reads the sessionId field, one instance shared by several
 * threads sends whichever session was stored last.
 */
public class MFExecutionServiceProxy implements MFExecutionService, Serializable {
	/**
	 * Set from the server's reply by logon, signon, logonNoPresentSession and restoreLogon, or
	 * directly by setSessionId, and sent with every non-authentication request; it stays null
	 * until one of those runs.
	 */
	private String sessionId;

	/**
	 * Becomes true after any successful logon-style call and false after a successful logoff; it
	 * is kept only on this client side, so isValidSession is the way to ask the server.
	 */
	private boolean isLoggedOn = false;

	/**
	 * The MFUser the server returned with the session; logoff resets it to null while sessionId
	 * keeps its old value.
	 */
	private MFUser user;

	/**
	 * Authenticates with a password and keeps the server-issued sessionId and MFUser; a failed
	 * response or any exception leaves the previous session fields untouched and surfaces as an
	 * MFException.
	 */
	@Override
	public void logon(String userId, String password) throws MFException {
		// Called before the try, so if opening the connection throws, the finally block is not
		// entered and closeConnection is not called for a connection that was never opened.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setInputParameter("userId", userId);
		context.setInputParameter("password", password);
		// The only difference from logonNoPresentSession is this flag, which is sent as the
		// upper-case string TRUE rather than a boolean.
		context.setInputParameter("presentSession", "TRUE");
		context.setModule("Authentication");
		context.setService("Logon");

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// Unless it is an Error, the exception thrown from getWFException is caught by the
			// catch below and wrapped in a new MFException, so callers see the server error as the
			// cause.
			if (response.isFailed()) {
				throw response.getWFException();
			} else {
				// The three session fields are written together only after a successful reply, so
				// a caller never sees isLoggedOn true with a stale sessionId from this call.
				sessionId = (String) response.getReturnData("sessionId");
				user = (MFUser) response.getReturnData("MFUser");
				isLoggedOn = true;
			}

		} catch (Exception e) {
			// The stack trace is printed only when debug logging is on; otherwise the exception is
			// wrapped and rethrown without being logged here.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			// Runs on success, on a failed response and on an exception, so every initConnection
			// above is matched by one closeConnection.
			closeConnection();
		}
	}

	/**
	 * @param userId
	 *            Operater id
	 * @param depIds
	 *            operator used department id
	 * @param totalDepIds
	 *            all the department id under the users
	 * @param roleIds
	 *            The operator role chosen to login
	 * @throws MFException
	 */
	@Override
	public void signon(String userId, List depIds, List totalDepIds, List roleIds) throws MFException {
		// Signs on without a password by sending the department and role lists chosen by the
		// caller. On success it stores the session exactly as logon does.
		initConnection();
		// Each null list is replaced by an empty ArrayList, so the service always receives a list.
		// For example, signon("u1", null, null, null) sends three empty lists, not missing keys.
		if (depIds == null) {
			depIds = new ArrayList();
		}
		if (totalDepIds == null) {
			totalDepIds = new ArrayList();
		}
		if (roleIds == null) {
			roleIds = new ArrayList();
		}
		ServiceRequest context = new ServiceRequest();
		context.setInputParameter("userId", userId);
		context.setInputParameter("presentSession", "TRUE");
		// These keys are capitalised (DepIds, TotalDepIds, Roles), unlike the userId and
		// presentSession keys; the server reads them by these exact names.
		context.setInputParameter("DepIds", depIds);
		context.setInputParameter("TotalDepIds", totalDepIds);
		context.setInputParameter("Roles", roleIds);
		context.setModule("Authentication");
		context.setService("Signon");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				throw response.getWFException();
			} else {
				sessionId = (String) response.getReturnData("sessionId");
				user = (MFUser) response.getReturnData("MFUser");
				isLoggedOn = true;
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Same Logon service and same result handling as logon. It only differs in the presentSession
	 * flag it sends.
	 */
	public void logonNoPresentSession(String userId, String password) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setInputParameter("userId", userId);
		context.setInputParameter("password", password);
		// Sent as the upper-case string FALSE; with logon sending TRUE, this is the one switch
		// between the two methods.
		context.setInputParameter("presentSession", "FALSE");
		context.setModule("Authentication");
		context.setService("Logon");

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				throw response.getWFException();
			} else {
				sessionId = (String) response.getReturnData("sessionId");
				user = (MFUser) response.getReturnData("MFUser");
				isLoggedOn = true;
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Reattaches to an existing server session by id and reloads its MFUser; no password is sent.
	 */
	@Override
	public void restoreLogon(String sessionId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setInputParameter("sessionId", sessionId);
		context.setModule("Authentication");
		context.setService("RestoreLogon");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				throw response.getWFException();
			} else {
				// The field is set from the reply, not from the parameter that shadows it, so the
				// stored id is whatever the server returns for the restored session.
				this.sessionId = (String) response.getReturnData("sessionId");
				user = (MFUser) response.getReturnData("MFUser");
				isLoggedOn = true;
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Ends the session on the server, then clears the local user and logged-on flag; sessionId
	 * itself is left as it was, so getSessionId still returns the old id.
	 */
	@Override
	public void logoff() throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		// Unlike the logon-style calls, this request carries the stored sessionId, because the
		// server has to know which session to close.
		context.setSessionId(sessionId);
		context.setModule("Authentication");
		context.setService("Logout");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				// The error code and reason are logged before the error is thrown; the same
				// pattern repeats in almost every method that follows.
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			} else {
				// Local state changes only after the server confirms the logout; if the request
				// fails, user and isLoggedOn keep their values.
				user = null;
				isLoggedOn = false;
			}
		}

		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Asks the server whether the stored sessionId is still valid. It maps any failed response to
	 * false and throws only when the request itself raises an exception.
	 */
	@Override
	public boolean isValidSession() throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Authentication");
		context.setService("IsValidSession");

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// No return data is read; a non-failed response alone counts as valid, and every
			// failed response falls through to the return false after finally.
			if (!response.isFailed()) {
				return true;
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
		return false;
	}

	/**
	 * Asks whether the given task may be withdrawn, combining the response's failure state with a
	 * string flag in its return data.
	 */
	@Override
	public boolean isWithdrawEnable(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("IsWithdrawEnable");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// The flag is read before the failure check. The result is false only for a failed
			// response or a flag exactly equal to FALSE. So TRUE gives true, FALSE gives false,
			// and a missing flag or a lower-case false on a successful reply gives true.
			String flag = (String) response.getReturnData("flag");
			if (response.isFailed() || "FALSE".equals(flag)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//判断当前节点是否允许执行gobackAct(taskId)操作，如果为true则可以进行该操作
	@Override
	public boolean isGobackEnable(String taskId) throws MFException {
		// Works like isWithdrawEnable but calls the IsGobackEnable service in the Task module. A
		// failed response yields false instead of an exception.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("IsGobackEnable");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// Same rule as for withdraw: a case-sensitive comparison with FALSE. Any other flag
			// value, including null, counts as enabled when the response did not fail.
			String flag = (String) response.getReturnData("flag");
			if (response.isFailed() || "FALSE".equals(flag)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Loads the whole data object of one process instance by piid. It returns what the server put
	 * under ProcessInsData, which may be null if the server sent nothing.
	 */
	@Override
	public ProcessData getProcessInsData(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsData");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			// The cast fails with ClassCastException if the server put another type under this
			// key. That exception is caught below and rethrown as MFException.
			ProcessData processData = (ProcessData) response.getReturnData("ProcessInsData");
			return processData;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Reads a single named variable of a process instance. The value is returned as a plain
	 * Object, exactly as stored under VariableData, so the caller must cast it.
	 */
	@Override
	public Object getProcessInsVariable(String piid, String variableName) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsVariable");
		context.setInputParameter("piid", piid);
		context.setInputParameter("variableName", variableName);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Object data = response.getReturnData("VariableData");
			return data;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Runs a filtered, ordered query over process instances and returns the full result list under
	 * ProcessInses. The filter and order strings go to the server unchanged.
	 */
	@Override
	public List queryProcessInses(String filter, String orderFilter, boolean isAuthorized) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("QueryProcessInses");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		// Booleans are sent as strings; true + "" yields "true", so the server receives "true" or
		// "false" in lower case.
		context.setInputParameter("isAuthorized", isAuthorized + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List processInses = (List) response.getReturnData("ProcessInses");
			return processInses;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//同queryProcessInses，该方法支持分页操作
	@Override
	public Page queryProcessInses(String filter, String orderFilter, boolean isAuthorized, int start, int count)
			throws MFException {
		// Paged form of the process-instance query. It uses the QueryProcessInsesAndCounts
		// service, which returns a Page rather than a List.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("QueryProcessInsesAndCounts");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("isAuthorized", isAuthorized + "");
		// Numbers are sent as decimal strings. For example, start 40 and count 20 become "40" and
		// "20"; the shown code adds no range check, so negative values are sent as given.
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			// The Page comes back under the same ProcessInses key as the list query. The key is
			// shared, but the value's type depends on which service was called.
			Page page = (Page) response.getReturnData("ProcessInses");
			return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Fetches the monitor view of a top-level process instance through GetProcessInsMonitor. The
	 * subflow variant uses the same service.
	 */
	@Override
	public ProcessInstanceMonitor getProcessInsMonitor(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsMonitor");
		context.setInputParameter("piid", piid);
		// 该piid并不是子流程所在的piid
		context.setInputParameter("isTop", "TRUE");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ProcessInstanceMonitor processInsMonitor = (ProcessInstanceMonitor) response
					.getReturnData("ProcessInsMonitor");
			return processInsMonitor;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 获取子流程的
	@Override
	public ProcessInstanceMonitor getSubflowInsMonitor(String piid, String ptid) throws MFException {
		// Reuses GetProcessInsMonitor for a subflow. The subflow is identified by the parent's
		// piid together with the subflow's ptid, instead of by an id of its own.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsMonitor");
		context.setInputParameter("piid", piid); // 父流程的piid
		context.setInputParameter("ptid", ptid); // 子流程在父流程下的ptid
		// FALSE switches the server to the subflow lookup, which needs the ptid set just above;
		// without it only the parent piid would be available.
		context.setInputParameter("isTop", "FALSE");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ProcessInstanceMonitor processInsMonitor = (ProcessInstanceMonitor) response
					.getReturnData("ProcessInsMonitor");
			return processInsMonitor;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Fetches the monitor of a block instance, identified by the pair biid and btid, and returns
	 * what the server sent under BlockInsMonitor.
	 */
	@Override
	public BlockInstanceMonitor getBlockInsMonitor(String biid, String btid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetBlockInsMonitor");
		context.setInputParameter("biid", biid);
		context.setInputParameter("btid", btid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			BlockInstanceMonitor blockInsMonitor = (BlockInstanceMonitor) response.getReturnData("BlockInsMonitor");
			return blockInsMonitor;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sends a ProcessData object back to the server to be saved. The object itself carries the
	 * target instance, as no piid is sent separately.
	 */
	@Override
	public void updateProcessInsData(ProcessData processData) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("UpdateProcessInsData");
		context.setInputParameter("ProcessInsData", processData);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Writes one variable of a process instance, addressed by piid, ptid and name. The service is
	 * named UpdateProcInsVariable, shorter than the method name, and callers rely on that exact
	 * name.
	 */
	@Override
	public void updateProcessInsVariable(String piid, String ptid, String variableName, Object variableValue)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("UpdateProcInsVariable");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("variableName", variableName);
		context.setInputParameter("variableValue", variableValue);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Loads a ProcessInstance by piid via the GetProcessIns service. No value is returned on
	 * failure; the method throws.
	 */
	@Override
	public ProcessInstance getProcessInsById(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessIns");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ProcessInstance processIns = (ProcessInstance) response.getReturnData("ProcessInstance");
			return processIns;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//流程实例升级
	@Override
	public void upgradeProcessTemplate(String oldPtid, String newPtid, Map adidMap) throws MFException{
		// Moves instances of one process template onto another. The optional adidMap is passed
		// through to the server as it is.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("upgradeProcessTemplate");
		context.setInputParameter("oldPtid", oldPtid);
		context.setInputParameter("newPtid", newPtid);
		// When adidMap is null, the key is left out instead of being set to null, so the server
		// sees the parameter as absent.
		if(adidMap!=null){
			context.setInputParameter("adidMap", adidMap);
		}
		try{
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Moves instances from one form template id to another via the upgradeFormTemplate service,
	 * which is spelled with a lower-case first letter.
	 */
	@Override
	public void upgradeFormTemplate(String oldFtid, String newFtid)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("upgradeFormTemplate");
		context.setInputParameter("oldFtid", oldFtid);
		context.setInputParameter("newFtid", newFtid);
		try{
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Moves a single process instance, given by piid, onto the template newPtid. It returns
	 * nothing, and success is signalled only by the absence of an exception.
	 */
	@Override
	public void upgradeProcessInstance(String piid, String newPtid)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("upgradeProcessInstance");
		context.setInputParameter("piid", piid);
		context.setInputParameter("newPtid", newPtid);
		try{
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Queries activity instances with a filter, an order clause and an authorization switch. It
	 * returns the full list found under ActivityInses.
	 */
	@Override
	public List queryActivityInses(String filter, String orderFilter, boolean isAuthorized) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("QueryActivityInses");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("isAuthorized", isAuthorized + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List activtyInses = (List) response.getReturnData("ActivityInses");
			return activtyInses;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//同queryActivityInses，该方法支持分页操作
	@Override
	public Page queryActivityInses(String filter, String orderFilter, boolean isAuthorized, int start, int count)
			throws MFException {
		// Paged activity-instance query. Like the process variant, it returns a Page under the
		// same key as the list form and sends start and count as strings.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("QueryActivityInsesAndCounts");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("isAuthorized", isAuthorized + "");
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Page page = (Page) response.getReturnData("ActivityInses");
			return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Loads one ActivityInstance by aiid. The response variable is declared before the try, but it
	 * is only used inside it.
	 */
	@Override
	public ActivityInstance getActivityInsById(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetActivityInsById");
		context.setInputParameter("aiid", aiid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ActivityInstance activtyIns = (ActivityInstance) response.getReturnData("ActivityInstance");
			return activtyIns;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Resolves the users who may perform an activity in a running instance. ProcessInsData is
	 * always set here, even when processData is null, unlike the start-process variant below.
	 */
	@Override
	public List getPotentialOwnersOfAct(String piid, String ptid, String adid, ProcessData processData)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetPotentialOwnersOfAct");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		context.setInputParameter("ProcessInsData", processData);

		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("potentialOwners");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}

	}

	/**
	 * Uses the same GetPotentialOwnersOfAct service for a start activity. It sends pdid instead of
	 * piid and ptid, because no instance exists yet.
	 */
	@Override
	public List getPotentialOwnersOfStartProc(String pdid, String adid, ProcessData processData) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetPotentialOwnersOfAct");
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("adid", adid);
		// A null processData leaves the key absent, so the server resolves owners without instance
		// variables.
		if (processData != null) {
			context.setInputParameter("ProcessInsData", processData);
		}
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List transitions = (List) response.getReturnData("potentialOwners");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 该方法没有processData参数，所以当开始节点的执行者表达式中使用了流程变量，将无法正确获取执行者
	public List getPotentialOwnersOfStartProc(String pdid, String adid) throws MFException {
		// Same request as the overload above with processData null. The ProcessInsData key is
		// therefore never sent.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetPotentialOwnersOfAct");
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("adid", adid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List transitions = (List) response.getReturnData("potentialOwners");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Owner lookup for an activity in a running instance without sending ProcessInsData. The
	 * server must rely on the data it already holds for piid.
	 */
	public List getPotentialOwnersOfAct(String piid, String ptid, String adid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetPotentialOwnersOfAct");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);

		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("potentialOwners");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}

	}

	/**
	 * Lists the outgoing transitions of an activity that are available for the given instance. It
	 * optionally passes ProcessData so the server can evaluate conditions against it.
	 */
	@Override
	public List getAvailableTransitionsOfAct(String piid, String ptid, String adid, ProcessData processData)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAvailableTransitionsOfAct");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		// Only a non-null processData is attached; with null the key is missing, which matches the
		// three-argument overload exactly.
		if (processData != null) {
			context.setInputParameter("ProcessInsData", processData);
		}
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("AvailableTransitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Same request as the four-argument overload with processData null. It returns the list under
	 * AvailableTransitions.
	 */
	public List getAvailableTransitionsOfAct(String piid, String ptid, String adid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAvailableTransitionsOfAct");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("AvailableTransitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns every transition of an activity, read from the Transitions key instead of
	 * AvailableTransitions, so no availability filter is requested.
	 */
	@Override
	public List getAllTransitionsOfAct(String piid, String ptid, String adid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAllTransitionsOfAct");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("Transitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Lists the available transitions out of the start activity of a process definition,
	 * identified only by pdid.
	 */
	public List getAvailableTransitionsOfStartProc(String pdid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAvailableTransitionsOfStartProc");
		context.setInputParameter("pdid", pdid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("AvailableTransitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Start-activity transition lookup that can pass ProcessData. A null processData produces the
	 * same request as the one-argument overload.
	 */
	@Override
	public List getAvailableTransitionsOfStartProc(String pdid, ProcessData processData) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAvailableTransitionsOfStartProc");
		context.setInputParameter("pdid", pdid);
		if (processData != null) {
			context.setInputParameter("ProcessInsData", processData);
		}
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("AvailableTransitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns all transitions out of the start activity under the Transitions key. This is the
	 * unfiltered counterpart of getAvailableTransitionsOfStartProc.
	 */
	@Override
	public List getAllTransitionsOfStartProc(String pdid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetAllTransitionsOfStartProc");
		context.setInputParameter("pdid", pdid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List transitions = (List) response.getReturnData("Transitions");
			return transitions;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Lists the tasks of one process instance through the GetTasksByProcessIID service. It returns
	 * the list under Tasks.
	 */
	@Override
	public List getTasksByProcessInsId(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GetTasksByProcessIID");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List tasks = (List) response.getReturnData("Tasks");
			return tasks;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * stat the taskcount in process level.
	 */
	@Override
	public List getTaskStatisticByProcess(String filter) throws MFException {
		// Calls the GetWIStatisticByProcess service with a filter string. It returns the
		// statistics list found under Statistics.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GetWIStatisticByProcess");
		context.setInputParameter("filter", filter);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List statistics = (List) response.getReturnData("Statistics");
			return statistics;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Delegates to the three-argument queryTasks with isAuthorized set to true.
	 */
	@Override
	public List queryTasks(String filter, String orderFilter) {
		return queryTasks(filter, orderFilter, true);
	}

	/**
	 * Queries tasks with a filter, an order clause and an authorization switch. It returns the
	 * full list under Tasks.
	 */
	@Override
	public List queryTasks(String filter, String orderFilter, boolean isAuthorized) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryTasks");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("isAuthorized", isAuthorized + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List tasks = (List) response.getReturnData("Tasks");
			return tasks;
		} catch (Exception e) {
			// This method prints the stack trace on every exception, and a second time when debug
			// logging is on.
			e.printStackTrace();
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 获取personalTask的数量
	@Override
	public int queryTaskCount(String filter) throws MFException {
		// Counts tasks that match the filter. The server returns the count as an Integer under the
		// count key.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryTaskCount");
		context.setInputParameter("filter", filter);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			// The Integer is unboxed. If the server sends no count, the resulting
			// NullPointerException is caught below and rethrown as MFException, not returned as
			// zero.
			int count = (Integer) response.getReturnData("count");
			return count;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 获取personalTask的数量
	@Override
	public int queryBizTaskCount(QueryBizTaskModel queryModel, String filter) throws MFException {
		// Counts business tasks, combining the filter string with an optional QueryBizTaskModel.
		// It returns the unboxed Integer under count.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryBizTaskCount");
		context.setInputParameter("filter", filter);
		// A null queryModel leaves the key absent, so only the filter string constrains the count.
		if (queryModel != null) {
			context.setInputParameter("queryModel", queryModel);
		}
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			int count = (Integer) response.getReturnData("count");
			return count;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Delegates to the four-argument queryBizTasks with isAuthorized set to true.
	 */
	@Override
	public List queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter) throws MFException {
		return queryBizTasks(queryModel, filter, orderFilter, true);
	}

	/**
	 * Queries business tasks with a filter, an order clause, an authorization switch and an
	 * optional query model. It returns the list under Tasks.
	 */
	@Override
	public List queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, boolean isAuthorized)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryBizTasks");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("isAuthorized", isAuthorized + "");
		if (queryModel != null) {
			context.setInputParameter("queryModel", queryModel);
		}
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List tasks = (List) response.getReturnData("Tasks");
			return tasks;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Delegates to the five-argument paged queryTasks with isAuthorized set to true.
	 */
	@Override
	public Page queryTasks(String filter, String orderFilter, int start, int count) throws MFException {
		return queryTasks(filter, orderFilter, start, count, true);
	}

	/**
	 * Paged task query through QueryTasksAndCounts. Start and count are sent as strings and a Page
	 * is read back from the Tasks key.
	 */
	@Override
	public Page queryTasks(String filter, String orderFilter, int start, int count, boolean isAuthorized)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryTasksAndCounts");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		context.setInputParameter("isAuthorized", isAuthorized + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			Page page = (Page) response.getReturnData("Tasks");
			return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * query personal tasks based on queryModel, orderFiter, start, count
	 * parameter
	 */
	@Override
	public Page queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, int start, int count)
			throws MFException {
		// Forwards to the six-argument paged form with isAuthorized set to true; the query model
		// is passed through, including null.
		return queryBizTasks(queryModel, filter, orderFilter, start, count, true);
	}

	/**
	 * Paged business-task query through QueryBizTasksAndCounts. It returns a Page under Tasks, and
	 * queryModel is attached only when non-null.
	 */
	@Override
	public Page queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, int start, int count,
			boolean isAuthorized) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("QueryBizTasksAndCounts");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start + "");
		context.setInputParameter("count", count + "");
		context.setInputParameter("isAuthorized", isAuthorized + "");
		if (queryModel != null) {
			context.setInputParameter("queryModel", queryModel);
		}
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			Page page = (Page) response.getReturnData("Tasks");
			return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Lists the tasks of one activity instance through the GetTasksByActIID service.
	 */
	@Override
	public List getTasksByActInsId(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GetTasksByActIID");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List tasks = (List) response.getReturnData("Tasks");
			return tasks;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Loads a single Task by its id. Failures are thrown, and a missing entry comes back as
	 * whatever the server put under Task.
	 */
	@Override
	public Task getTaskById(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GetTaskById");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			Task task = (Task) response.getReturnData("Task");
			return task;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Asks the FetchTask service for one task that matches the filter and order. The server
	 * chooses which one; this method only returns what it gets under Task.
	 */
	@Override
	public Task fetchTask(String filter, String orderFilter) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("FetchTask");
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Task task = (Task) response.getReturnData("Task");
			return task;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the initial input container of a process definition, read from the
	 * initialInContainer key. It can be filled and passed to the create methods.
	 */
	@Override
	public ReadWriteContainer getProcessInContainer(String pdid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetProcessInContainer");
		context.setInputParameter("pdid", pdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ReadWriteContainer input = (ReadWriteContainer) response.getReturnData("initialInContainer");
			return input;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the initial ProcessData of a process definition by pdid via the
	 * GetProcessInitialData service.
	 */
	@Override
	public ProcessData getProcessInitialData(String pdid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetProcessInitialData");
		context.setInputParameter("pdid", pdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ProcessData input = (ProcessData) response.getReturnData("ProcessData");
			return input;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the stored id without contacting the server. After logoff this is still the old id.
	 */
	@Override
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the cached MFUser from the last successful logon-style call, or null after logoff or
	 * before any logon.
	 */
	@Override
	public MFUser getMFUser() {
		return user;
	}

	/**
	 * Reports the local flag only. Use isValidSession to ask the server whether the session is
	 * still live.
	 */
	@Override
	public boolean isLoggedOn() {
		return isLoggedOn;
	}

	/**
	 * Lets a caller attach an existing session id directly. Unlike restoreLogon, it does not set
	 * user or isLoggedOn.
	 */
	public void setSessionId(String string) {
		sessionId = string;
	}

	// Spring-managed service inside a transaction, otherwise a plain bean
	private ServiceManager getService() throws MFException {
		// Each call returns either the bean named matrixService from SpringAdapter or a newly
		// built ServiceManagerBean, depending on transactionStatus at that moment.
		ServiceManager serviceManager = null;
		if (transactionStatus) {
			serviceManager = (ServiceManager) SpringAdapter.getBean("matrixService");
		} else {
			serviceManager = new ServiceManagerBean();
		}
		return serviceManager;
	}

	/**
	 * Creates a process instance from pdid and an input container without starting it. It returns
	 * the new instance id under PIID, which startProcessIns can use later.
	 */
	@Override
	public String createProcessInstance(String pdid, ReadWriteContainer inContainer) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Creates and starts an instance in one request through CreateAndStartProcessIns. It returns
	 * the new piid.
	 */
	@Override
	public String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * create process instance based on pdid, ptid and inContainer
	 */
	@Override
	public String createAndStartProcessInstance(String pdid, String ptid, ReadWriteContainer inContainer)
			throws MFException {
		// Same as the two-argument create-and-start, but also sends ptid so the server can use
		// that template instead of one it picks itself.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("ptid", ptid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Create-and-start that sends the chosen performers under the performers key. This differs
	 * from the ActivityACEMembers key that the task-completion methods use.
	 */
	@Override
	public String createAndStartProcessInstance(String pdid,
			ReadWriteContainer inContainer, PotentialOwners members)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("performers", members);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}

	}
	
	/**
	 * create process instance based on pdid, inContainer, followingTdid and members.
	 */
	@Override
	public String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, String followingTdid,
			PotentialOwners members) throws MFException {
		// Create-and-start that names the transition to follow out of the start activity and the
		// performers for the next step.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("followingTdid", followingTdid);
		context.setInputParameter("performers", members);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * create process instance based on pdid, inContainer and followingTdid
	 * 
	 */
	@Override
	public String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, String followingTdid)
			throws MFException {
		// Create-and-start that names the following transition but sends no performers. The server
		// decides who performs the next step.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("followingTdid", followingTdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Suspends a process instance. isDeep is sent as lower-case "true" or "false", unlike the
	 * upper-case flags used by the monitor calls.
	 */
	@Override
	public void suspendProcessIns(String piid, boolean isDeep) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("SuspendProcessIns");
		context.setInputParameter("piid", piid);
		context.setInputParameter("isDeep", isDeep ? "true" : "false");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Terminates a process instance by piid through the ProcessIns module.
	 */
	@Override
	public void terminateProcessIns(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("TerminateProcessIns");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Terminates one activity instance by aiid through the ActivityIns module.
	 */
	@Override
	public void terminateActivityIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("TerminateActivityIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Suspends one activity instance. The matching call is resumeActivityIns with the same aiid.
	 */
	@Override
	public void suspendActivityIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("SuspendActivityIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Resumes an activity instance that suspendActivityIns paused.
	 */
	@Override
	public void resumeActivityIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("ResumeActivityIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Resumes a process instance, sending isDeep as "true" or "false" in the same form
	 * suspendProcessIns uses.
	 */
	@Override
	public void resumeProcessIns(String piid, boolean isDeep) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("ResumeProcessIns");
		context.setInputParameter("piid", piid);
		context.setInputParameter("isDeep", isDeep ? "true" : "false");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Deletes a process instance by piid. Nothing is returned, and a failure is thrown as
	 * MFException.
	 */
	@Override
	public void deleteProcessInstance(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("DeleteProcessIns");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Deletes a single activity instance by aiid.
	 */
	@Override
	public void deleteActivityInstance(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("DeleteActivityIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Asks the server to rebuild the timeout actions and notifications of a process instance. The
	 * service name starts with a lower-case letter.
	 */
	@Override
	public void refreshTimeOutActionsAndNotifysOfProcess(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("refreshTimeOutActionAndNotifys");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Activity-level counterpart of the process refresh. It sends aiid to the same-named service
	 * in the ActivityIns module.
	 */
	@Override
	public void refreshTimeOutActionsAndNotifysOfActivity(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("refreshTimeOutActionAndNotifys");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Starts an instance that createProcessInstance built. The server service is named
	 * StartTopProcessIns, so it addresses a top-level process.
	 */
	@Override
	public void startProcessIns(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("StartTopProcessIns");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Starts a created instance and sends the performers under ActivityACEMembers for the first
	 * activity.
	 */
	public void startProcessInsWithPerformers(String piid, PotentialOwners members) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("StartTopProcessInsWithPerformers");
		context.setInputParameter("piid", piid);
		context.setInputParameter("ActivityACEMembers", members);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Changes a process instance's priority. The int is sent as a decimal string, so 5 becomes
	 * "5".
	 */
	@Override
	public void updateProcessInsPriority(String piid, int newPriority) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("UpdateProcInsPriority");
		context.setInputParameter("piid", piid);
		context.setInputParameter("newPriority", newPriority + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Asks the server to restart an activity instance by aiid, through the ForceRestartActIns
	 * service.
	 */
	@Override
	public void forceRestartActIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("ForceRestartActIns");
		context.setInputParameter("aiid", aiid);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Forces an activity to finish and names both the following transition and the following
	 * activity, plus the members who will perform it.
	 */
	@Override
	public void forceFinishActIns(String aiid, String followingTdid, String followingAdid, PotentialOwners members)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("ForceFinishActIns");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("followingTdid", followingTdid);
		context.setInputParameter("followingAdid", followingAdid);
		context.setInputParameter("ActivityACEMembers", members);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Forces an activity to finish with only its aiid. The transition and performers are left to
	 * the server.
	 */
	@Override
	public void forceFinishActIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("ForceFinishActIns");
		context.setInputParameter("aiid", aiid);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Withdraws an activity instance by aiid. isWithdrawEnable answers the same question for a
	 * task id.
	 */
	public void withdrawActIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("WithdrawActIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sends an activity instance back through the GoBackActIns service without naming a target
	 * activity.
	 */
	@Override
	public void gobackActIns(String aiid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GoBackActIns");
		context.setInputParameter("aiid", aiid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Same GoBackActIns service, but with a target activity id adid that tells the server which
	 * activity to return to.
	 */
	@Override
	public void gobackActIns(String aiid, String adid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GoBackActIns");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("adid", adid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Withdraws a task by id. Call isWithdrawEnable first to learn whether the server allows it.
	 */
	@Override
	public void withdrawTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("WithdrawTask");
		context.setInputParameter("taskId", taskId);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * goback current node to the previous activity
	 * 
	 **/
	@Override
	public void gobackTask(String taskId) throws MFException {
		// Sends the task's flow back through GoBackTask without a target. isGobackEnable reports
		// whether this is allowed.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GoBackTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * goback specify activity
	 **/
	@Override
	public void gobackTask(String taskId, String adid) throws MFException {
		// GoBackTask with an explicit adid, choosing the activity to return to.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GoBackTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("adid", adid);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Goback current node to the start activity
	 **/
	@Override
	public void gobackToStarter(String taskId) throws MFException {
		// Uses a separate service, GoBackTaskToStarter, so no adid is needed to reach the start
		// activity.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GoBackTaskToStarter");
		context.setInputParameter("taskId", taskId);

		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Changes an activity instance's priority, sending the int as a decimal string, for example 3
	 * as "3".
	 */
	@Override
	public void updateActInsPriority(String aiid, int newPriority) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("UpdateActInsPriority");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newPriority", newPriority + "");
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Replaces the description of an activity instance with newDesc.
	 */
	@Override
	public void updateActInsDesc(String aiid, String newDesc) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("UpdateActInsDesc");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newDesc", newDesc);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//创建一个空闲的personalTask
	@Override
	public void createNewTask(String aiid, String newOwner) throws MFException {
		// Adds a task for a new owner to an activity instance. The owner goes under the newUserId
		// key of the ActivityIns CreateTask service.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("CreateTask");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newUserId", newOwner);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	//创建一个空闲的personalTask，该task用于串行任务的执行
	@Override
	public void createNewSequenceTask(String aiid, String newOwner) throws MFException {
		// Sends exactly the same CreateTask request as createNewTask, with the same keys. No
		// parameter marks the task as sequential.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("CreateTask");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newUserId", newOwner);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// create view task for the specify activity instance
	@Override
	public void createViewTask(String aiid, String newOwner) throws MFException {
		// Creates a view task for a user through the Task module's CreateViewTask service. The
		// user is passed as newUserId, as for the other create methods.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CreateViewTask");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newUserId", newOwner);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// create free assist task for the specify activity instance
	@Override
	public void createAssistTask(String aiid, String newOwner) throws MFException {
		// Creates an assist task for a user through the CreateAssistTask service.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CreateAssistTask");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("newUserId", newOwner);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Claims a task for the session's user. The user is not sent; the server works it out from
	 * sessionId.
	 */
	@Override
	public void claimTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("ClaimTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Completes a task and leaves the choice of the next step and performers to the server.
	 */
	@Override
	public void completeTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 表明当前任务已经完成，并表明下一个节点的流向
	public void completeTask2(String taskId, String followingAdid) throws MFException {
		// Completes a task and names the following activity by adid. No performers are sent.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("followingAdid", followingAdid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 表明当前任务已经完成，并表明下一个节点的流向
	@Override
	public void completeTask2(String taskId, String followingAdid, PotentialOwners members) throws MFException {
		// Completes a task toward the named activity and optionally sends performers.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("followingAdid", followingAdid);
		// Members are sent only when there is at least one user. For example, a PotentialOwners
		// whose user list is empty produces the same request as the two-argument completeTask2.
		if (members != null && members.getUsers() != null && members.getUsers().size() > 0) {
			context.setInputParameter("ActivityACEMembers", members);
		}
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// 表明当前任务已经完成，并表明下一个节点的流向
	@Override
	public void completeTask(String taskId, String followingTdid, PotentialOwners members) throws MFException {
		// Completes a task along the named transition. Unlike completeTask2, ActivityACEMembers is
		// sent even when members is null.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("followingTdid", followingTdid);
		context.setInputParameter("ActivityACEMembers", members);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Completes a task along a named transition. The performers go as a map under the
	 * performersList key, not as a single PotentialOwners object.
	 */
	@Override
	public void completeTask(String taskId, String followingTdid, Map membersMap) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("followingTdid", followingTdid);
		context.setInputParameter("performersList", membersMap);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Releases a task by id through the ReleaseTask service.
	 */
	@Override
	public void releaseTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("ReleaseTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sets one extended attribute of a task by name. The value is sent as a string.
	 */
	@Override
	public void updateTaskExAttribute(String taskId, String extendAttributeName, String value) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("UpdateTaskAttribute");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("attributeName", extendAttributeName);
		context.setInputParameter("value", value);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sets one extended attribute of an activity instance, using the same attributeName and value
	 * keys as the task variant.
	 */
	@Override
	public void updateActivityInsExAttribute(String aiid, String exAttributeName, String value) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("UpdateActivityInsExAttribute");
		context.setInputParameter("aiid", aiid);
		context.setInputParameter("attributeName", exAttributeName);
		context.setInputParameter("value", value);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Sets one extended attribute of a process instance through the ProcessIns module.
	 */
	@Override
	public void updateProcessInsExAttribute(String piid, String exAttributeName, String value) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("UpdateProcessInsExAttribute");
		context.setInputParameter("piid", piid);
		context.setInputParameter("attributeName", exAttributeName);
		context.setInputParameter("value", value);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Deletes a task by id through the DeleteTask service.
	 */
	@Override
	public void deleteTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("DeleteTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the program URL attached to a task. The server puts it under the key ProgrameURL,
	 * and that exact spelling must be kept.
	 */
	@Override
	public String getProgramURLOfTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("GetProgramURL");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String programURL = (String) response.getReturnData("ProgrameURL");
			return programURL;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the program URL defined for an activity, identified by ptid and adid. It is read
	 * from the same ProgrameURL key.
	 */
	@Override
	public String getProgramURLOfActivity(String ptid, String adid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetProgramURL");
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String programURL = (String) response.getReturnData("ProgrameURL");
			return programURL;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	// transfer the tasks to the specify user
	@Override
	public void transferTask(String taskId, String newOwner) throws MFException {
		// Hands a task to another user, whose id goes under transferToId.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("TransferTask");
		context.setInputParameter("transferToId", newOwner);
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * cancel the transferd task
	 **/
	@Override
	public void cancelTransferedTask(String taskId) throws MFException {
		// Undoes a transfer of the given task through the CancelTransferedTask service.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CancelTransferedTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Cancels the substitution of a task through the CancelSubstitutedTask service.
	 */
	@Override
	public void cancelSubstitutedTask(String taskId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CancelSubstitutedTask");
		context.setInputParameter("taskId", taskId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Moves the personal tasks of one user to another. The request goes to the ProcessIns module's
	 * transferPersonalTasks service, not the Task module.
	 */
	@Override
	public void transferAllTasks(String fromUserId, String toUserId) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("transferPersonalTasks");
		context.setInputParameter("fromUserId", fromUserId);
		context.setInputParameter("toUserId", toUserId);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Each call builds a new calendar proxy that copies the current sessionId and
	 * transactionStatus. Later logons on this proxy do not update proxies already handed out.
	 */
	@Override
	public MFCalendarService getCalendarService() {
		MFCalendarService calendarService = new BusinessCalendarProxy();
		calendarService.setSessionId(getSessionId());
		calendarService.setTransactionStatus(transactionStatus);
		return calendarService;
	}

	/**
	 * Builds a new identity-service proxy that carries over this proxy's session id and
	 * transaction status.
	 */
	@Override
	public MFIdentityService getIdentityService() {
		MFIdentityService orgService = new MFIndentityServiceProxy();
		orgService.setSessionId(getSessionId());
		orgService.setTransactionStatus(transactionStatus);
		return orgService;
	}

	/**
	 * Builds a new scheduler-service proxy with the same copied session id and transaction status.
	 */
	@Override
	public MFSchedulerService getSchedulerService() {
		MFSchedulerService schedulerService = new MFSchedulerServiceProxy();
		schedulerService.setSessionId(getSessionId());
		schedulerService.setTransactionStatus(transactionStatus);
		return schedulerService;
	}

	/**
	 * Builds a new instance-history proxy. It is typed as the concrete class locally, but the same
	 * two settings are copied.
	 */
	@Override
	public MFInstanceHistoryService getInstanceHistoryService() {
		MFInstanceHistoryServiceProxy hisInsService = new MFInstanceHistoryServiceProxy();
		hisInsService.setSessionId(getSessionId());
		hisInsService.setTransactionStatus(transactionStatus);
		return hisInsService;
	}

	/**
	 * Builds a new instance-assistant proxy, configured from this proxy's current session and
	 * transaction status.
	 */
	@Override
	public MFInstanceAssistantService getInstanceAssistantService() {
		MFInstanceAssistantService assistantService = new MFInstanceAssistantServiceProxy();
		assistantService.setSessionId(getSessionId());
		assistantService.setTransactionStatus(transactionStatus);
		return assistantService;
	}

	/**
	 * Builds a new substitute-service proxy, configured the same way as the other sub-service
	 * getters.
	 */
	@Override
	public MFSubstituteService getSubstituteService() {
		MFSubstituteService substituteInfoService = new MFSubstituteServiceProxy();
		substituteInfoService.setSessionId(getSessionId());
		substituteInfoService.setTransactionStatus(transactionStatus);
		return substituteInfoService;
	}

	/**
	 * Builds a new template-service proxy that carries this proxy's session id and transaction
	 * status.
	 */
	@Override
	public MFTemplateService getTemplateService() {
		MFTemplateService pkgModelService = new MFTemplateServiceProxy();
		pkgModelService.setSessionId(getSessionId());
		pkgModelService.setTransactionStatus(transactionStatus);
		return pkgModelService;
	}
	

	@Override
	public void closeTransaction() {
	}

	/**
	 * Sets transactionStatus to true, which makes getService return the matrixService bean.
	 * Sub-service proxies created afterwards copy the new value.
	 */
	@Override
	public void openTransaction() {
		transactionStatus = true;
	}

	/**
	 * Used by every request method to log failed responses and to check whether debug is on before
	 * printing stack traces.
	 */
	Log log = new Log();

	/**
	 * Chooses the ServiceManager in getService and is copied into each sub-service proxy. It
	 * starts as true.
	 */
	private boolean transactionStatus = true;

	/**
	 * Requests average activity statistics for a process name in a time range. The Timestamp
	 * objects are sent as they are, not as strings.
	 */
	public List getAllActInsAvgWTStatistic(String processName, Timestamp startTime, Timestamp endTime)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("getAllActInsAvgWTStatistic");
		context.setInputParameter("processName", processName);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List dataList = (List) response.getReturnData("DataList");
			return dataList;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Requests per-activity statistics for a single process instance within the given time range.
	 * It returns the list under DataList.
	 */
	public List getAIWTOfProcInsStatistic(String piid, Timestamp startTime, Timestamp endTime) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("getAIWTOfProcInsStatistic");
		context.setInputParameter("piid", piid);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List dataList = (List) response.getReturnData("DataList");
			return dataList;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Requests per-worker statistics for one activity of a process within the time range, through
	 * the Task module.
	 */
	public List getAvgWTOfDiffWorkerStatistic(String processName, String activityName, Timestamp startTime,
			Timestamp endTime) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("getAvgWTOfDiffWorkerStatistic");
		context.setInputParameter("processName", processName);
		context.setInputParameter("activityName", activityName);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List dataList = (List) response.getReturnData("DataList");
			return dataList;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Lists the activity instances of a process through the GetActInsesByPIID service. It returns
	 * the list under ActivityInses.
	 */
	@Override
	public List getActivityInsesByProcInsId(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ActivityIns");
		context.setService("GetActInsesByPIID");
		context.setInputParameter("piid", piid);
		ServiceResponse response = null;
		try {
			ServiceManager serviceManager = getService();
			response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List activtyInses = (List) response.getReturnData("ActivityInses");
			return activtyInses;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Calls the getTaskNumStatistic service with a process name, an activity name and a time
	 * range, and returns the list under DataList.
	 */
	public List getCompletedWINumStatistic(String processName, String activityName, Timestamp startTime,
			Timestamp endTime) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("getTaskNumStatistic");
		context.setInputParameter("processName", processName);
		context.setInputParameter("activityName", activityName);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List dataList = (List) response.getReturnData("DataList");
			return dataList;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the MFSystemProperties singleton. It is the same object whose isLocalTX setting
	 * initConnection and closeConnection read.
	 */
	@Override
	public MFConfig getMFConfig() {
		return MFSystemProperties.getInstance();
	}

	/**
	 * Requests process-instance status counts for a process name within the time range. It returns
	 * the list under DataList.
	 */
	public List getProcInsStatusNumStatistic(String processName, Timestamp startTime, Timestamp endTime)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("getProcInsStatusNumStatistic");
		context.setInputParameter("processName", processName);
		context.setInputParameter("startTime", startTime);
		context.setInputParameter("endTime", endTime);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List dataList = (List) response.getReturnData("DataList");
			return dataList;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Returns the StepInfo of a process instance, read from the lower-case stepInfo key.
	 */
	public StepInfo getProcessInsStepInfo(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsStepInfo");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			StepInfo stepInfo = (StepInfo) response.getReturnData("stepInfo");
			return stepInfo;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
	
	/**
	 * Returns the step diagram of a process instance under the ProcessStepDiagram key. It travels
	 * the same request path as the other reads.
	 */
	@Override
	public ProcessStepDiagram getProcessInsStepDiagram(String piid) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessIns");
		context.setService("GetProcessInsStepDiagram");
		context.setInputParameter("piid", piid);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error(
								"MatrixFlow Error: error code:"
										+ response.getWFException().getErrorCode()
										+ ", error reason :" + response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			ProcessStepDiagram historyDiagram = (ProcessStepDiagram) response.getReturnData("ProcessStepDiagram");
			return historyDiagram;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Create-and-start that combines every selector: template ptid, following transition and
	 * performers. All of them go to the single CreateAndStartProcessIns service.
	 */
	@Override
	public String createAndStartProcessInstanceByVersion(String pdid, String ptid, ReadWriteContainer inContainer,
			String followingTdid, PotentialOwners owners) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("followingTdid", followingTdid);
		context.setInputParameter("performers", owners);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Opens a connection through DBHelper only when local transactions are off. isLocalTX is read
	 * on each call, so a configuration change affects the next request.
	 */
	private void initConnection() {
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.initConnection();
		}
	}

	/**
	 * Mirrors initConnection with the same isLocalTX test. This keeps the open and close decisions
	 * consistent as long as the setting does not change in between.
	 */
	private void closeConnection() {
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.closeConnection();
		}
	}

	/**
	 * Create-and-start whose performers are given per transition, as a map under
	 * followingTidAndOwners. It is the map counterpart of the followingTdid and members overload.
	 */
	@Override
	public String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, Map tranIdAndOwnersMap)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("followingTidAndOwners", tranIdAndOwnersMap);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Completes a task and sends a map of transitions to owners under followingTidAndOwners, so
	 * several outgoing paths can get performers in one request.
	 */
	@Override
	public void completeTask(String taskId, Map tranIdAndOwnersMap) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Task");
		context.setService("CompleteTask");
		context.setInputParameter("taskId", taskId);
		context.setInputParameter("followingTidAndOwners", tranIdAndOwnersMap);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Create-and-start with a template ptid together with the transition-to-owners map. It returns
	 * the new instance id found under PIID.
	 */
	@Override
	public String createAndStartProcessInstanceByVersion(String pdid, String ptid,
			ReadWriteContainer inContainer, Map tranIdAndOwnersMap) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CreateAndStartProcessIns");
		context.setInputParameter("inputData", inContainer);
		context.setInputParameter("pdid", pdid);
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("followingTidAndOwners", tranIdAndOwnersMap);
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:" +
			    		   response.getWFException().getErrorCode() + ", error reason :" +
			    		   response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String piid = (String) response.getReturnData("PIID");
			return piid;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
	}
}
