/*
 * Forwards organization lookups for users, roles, departments and role catalogs as ServiceRequest
 * objects addressed to the IOrganization module, each carrying the stored session id, a service
 * name and input parameters, then returns one named entry of the ServiceResponse cast to the
 * expected type. Every remote method brackets the dispatch with initConnection and
 * closeConnection, which touch DBHelper only when the system properties report a non-local
 * transaction. The transactionStatus flag, read through getService on each call, decides whether
 * the request goes to the Spring bean matrixService or to a freshly built ServiceManagerBean.
 * Until setSessionId is called, requests carry a null session id.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.identity.MFIdentityService;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;

public class MFIndentityServiceProxy implements MFIdentityService, Serializable
{
    /**
     * Copied into every request this proxy builds; stays null until setSessionId is called.
     */
    private String sessionId;

    /**
     * Commons-logging logger named MatrixLogic; its debug level also decides whether caught
     * exceptions print their stack trace.
     */
    private static final org.apache.commons.logging.Log log = LogFactory.getLog("MatrixLogic");
    /**
     * Read afresh by getService on every lookup, so toggling it affects only requests made
     * afterwards.
     */
    private boolean transactionStatus = true; // 默认应参加事务
  
	/**
	 * Picks the dispatcher per call: true returns the Spring bean matrixService, and false builds
	 * a new ServiceManagerBean that is not shared between calls. Each caller invokes it inside its
	 * try, so a failed lookup or cast ends up wrapped in MFException.
	 */
	private ServiceManager getService()throws MFException {
		ServiceManager serviceManager =null;
		if (transactionStatus) {// 参加事务
			serviceManager = (ServiceManager) SpringAdapter.getBean("matrixService");
		} else {// 不参加事务
			serviceManager = new ServiceManagerBean();
		}
		return serviceManager;

	}
    /**
     * Sends GetUserIdNameMap with the id list and returns the UserIdNameMap entry. The other
     * lookups below follow the same request, check, cast and close sequence with different service
     * names and keys.
     */
    public Map getUserIdAndNameMap(List userIds) throws MFException
    {
		// Runs before the try, so the finally only calls closeConnection once this call has
		// returned.
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetUserIdNameMap");
		request.setInputParameter("userIds", userIds);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			// A failed response is logged with its code and reason, then its exception is thrown.
			// The catch below still catches it, so callers receive it wrapped in a new
			// MFException.
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			// The entry must be a HashMap; any other type raises ClassCastException, which is
			// likewise wrapped in MFException.
			HashMap map = (HashMap) response.getReturnData("UserIdNameMap");
			return map;
		} catch (Exception e) {
			// Stack traces go to standard error only when MatrixLogic debug logging is on;
			// otherwise the exception is only wrapped.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			// Runs on success and on every exception thrown inside the try, releasing the
			// connection opened above when the transaction is not local.
			closeConnection();
		}
    }



    /**
     * Sends GetRoleIdNameMap with roleIds and returns the RoleIdNameMap entry as a HashMap.
     */
    public Map getRoleIdAndNameMap(List roleIds) throws MFException
    {
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetRoleIdNameMap");
		request.setInputParameter("roleIds", roleIds);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			HashMap map = (HashMap) response.getReturnData("RoleIdNameMap");
			return map;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
    }

    /**
     * Sends GetDepIdNameMap with depIds and returns the DepIdNameMap entry as a HashMap.
     */
    public Map getDepIdAndNameMap(List depIds) throws MFException
    {
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetDepIdNameMap");
		request.setInputParameter("depIds", depIds);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			HashMap map = (HashMap) response.getReturnData("DepIdNameMap");
			return map;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
    }


	/**
	 * Sends GetSubDepInfosOfDep for one department id and returns the DepInfos list.
	 */
	public List getSubDepInfosOfDep(String depId ) throws MFException 
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetSubDepInfosOfDep");
		request.setInputParameter("depId", depId);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List list = (List) response.getReturnData("DepInfos");
			return list;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}

	}

	/**
	 * Sends GetParentDepIdOfDep and returns the DepId entry cast to String.
	 */
	public String getParentDepIdOfDep(String depId) throws MFException
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetParentDepIdOfDep");
		request.setInputParameter("depId", depId);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String pDepId =(String) response.getReturnData("DepId");
			return pDepId;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}

    }

	/**
	 * Sends GetSubUserInfosOfDep for one department id and returns the UserInfos list.
	 */
	public List getSubUserInfosOfDep(String depId) throws MFException
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetSubUserInfosOfDep");
		request.setInputParameter("depId", depId);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List list =(List) response.getReturnData("UserInfos");
			return list;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
    }

	/**
	 * Sends GetSubRoleCatalogInfosOfRoleCatalog and returns the RoleCatalogInfos list.
	 */
	public List getSubRoleCatalogInfosOfRoleCatalog(String catalogId)
		throws MFException
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetSubRoleCatalogInfosOfRoleCatalog");
		// The parameter key here is CatalogId with a capital C, unlike the lower-case keys of the
		// department lookups.
		request.setInputParameter("CatalogId", catalogId);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List list =(List) response.getReturnData("RoleCatalogInfos");
			return list;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
    }

	/**
	 * Sends GetSubRoleInfosOfRoleCatalog with the same CatalogId key and returns the RoleInfos
	 * list.
	 */
	public List getSubRoleInfosOfRoleCatalog(String catalogId) throws MFException 
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("GetSubRoleInfosOfRoleCatalog");
		request.setInputParameter("CatalogId", catalogId);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List list =(List) response.getReturnData("RoleInfos");
			return list;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
    }


	/**
	 * Sends QueryRoles and returns the Roles list; id and name act as optional filters.
	 */
	public List queryRoleInfos(String id, String name, String orderFilter)throws MFException
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("QueryRoles");
		// A null id or name is left out of the request rather than set, so only supplied filters
		// reach the service.
		if(id!=null){
			request.setInputParameter("id", id);
		}
		if(name!=null){
			request.setInputParameter("name", name);
		}
		// orderFilter is set unconditionally, even when it is null.
		request.setInputParameter("orderFilter", orderFilter);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List list =(List) response.getReturnData("Roles");
			return list;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}

	}
	 public List queryUserInfos(String orderFilter) throws MFException
	 {
	 	 List list = new ArrayList();
	 	return list;//暂不实现用户的查询 
	 }

	/**
	 * Paged form of queryRoleInfos: sends QueryRolesPage and returns the Page stored under the
	 * lower-case key page.
	 */
	public Page queryRoleInfos(String id, String name, String orderFilter,int start,int count)throws MFException
	{
		initConnection();
		ServiceRequest request = new ServiceRequest();
		request.setSessionId(this.sessionId);
		request.setModule("IOrganization");
		request.setService("QueryRolesPage");
		if(id != null){
			request.setInputParameter("id", id);
		}
		if(name != null){
			request.setInputParameter("name", name);
		}
		// start and count travel as strings, so start 20 and count 10 arrive as "20" and "10".
		request.setInputParameter("start", String.valueOf(start));
		request.setInputParameter("count", String.valueOf(count));
		request.setInputParameter("orderFilter", orderFilter);
    	try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(request);

			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Page page =(Page) response.getReturnData("page");
			return page;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally{
			closeConnection();
		}
	}

	/**
	 * Opens a DBHelper connection only when isLocalTX is false; with a local transaction it does
	 * nothing.
	 */
	private void initConnection() {
		boolean isLocalTx = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTx) {
			DBHelper.initConnection();
		}
	}

	private void closeConnection() {
		// Re-reads isLocalTX rather than remembering the value that initConnection saw.
		boolean isLocalTx = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTx) {
			DBHelper.closeConnection();
		}
	}

	/**
	 * Affects only requests built after this call.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Makes getService build a standalone ServiceManagerBean for later lookups instead of using
	 * the matrixService bean.
	 */
	public void closeTransaction() {
		this.transactionStatus = false;
	}
	/**
	 * Restores the default, routing later lookups through the matrixService bean.
	 */
	public void openTransaction() {
		this.transactionStatus = true;
	}

	/**
	 * Same effect as openTransaction when true and closeTransaction when false.
	 */
	public void setTransactionStatus(boolean status) {
		transactionStatus = status;
	}

}
