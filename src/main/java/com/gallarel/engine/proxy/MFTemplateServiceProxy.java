/*
 * Client-side implementation of the template service that turns each call into a request to a
 * service manager instead of doing the work itself. Every public operation follows one sequence:
 * optionally open a database connection, build a ServiceRequest carrying the stored session id,
 * the module "ProcessTmpl" and an operation name, attach the arguments as named input parameters,
 * hand it to a ServiceManager, then read the result from the response by key. A failed response is
 * logged and surfaced as an MFException, and the connection step is undone in a finally block. Two
 * pieces of per-instance state steer every call: the session id, and a transaction flag that picks
 * where the ServiceManager comes from.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.diagram.BlockTmplDiagram;
import com.gallarel.api.diagram.ProcessTmplDiagram;
import com.gallarel.api.template.MFTemplateService;
import com.gallarel.api.template.activity.ActivityTemplate;
import com.gallarel.api.template.process.ProcessTemplate;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;
import com.gallarel.template.object.WorkflowPackage;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only sessionId and transactionStatus form the serialized state, since the logger is static. Each
 * call reads both fields at the moment it builds and dispatches its request.
 */
public class MFTemplateServiceProxy implements MFTemplateService, Serializable {

	/**
	 * Copied into every outgoing request. It stays null until setSessionId is called, and no
	 * method checks it before sending.
	 */
	private String sessionId;

	/**
	 * Asks the service layer to run "ReleasePackage" on one package template id and returns
	 * nothing, so success is simply the absence of an exception. Every public operation below
	 * repeats the same build, dispatch, check, wrap and close pattern, so a change to error or
	 * connection handling has to be made in each copy.
	 */
	public void releasePkgTemplate(String pkgTID)
			throws MFException {
		// Called before the try block, so if the connection step itself throws, the finally block
		// does not run and closeConnection is not called for this request.
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("ReleasePackage");
		
		// The key must match the name the handler of this operation reads. Here it is "pkgTID",
		// while several siblings that also take a package template id send it as "ptid".
		context.setInputParameter("pkgTID", pkgTID);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// A response can come back without throwing yet still report failure. This check is
			// where that failure becomes an exception, and the error code and reason are logged
			// first.
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				// This throw lands in the catch just below, so the caller receives a new
				// MFException built from the service's exception rather than that exception
				// itself.
				throw response.getWFException();
			}
		}
		catch (Exception e) {
			// The stack trace goes to standard error only when debug logging is enabled. Otherwise
			// the original exception survives only inside the wrapper thrown next.
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			// Any Exception, including a runtime one from the service manager or from a cast,
			// leaves as an MFException, the single checked exception the method declares.
			throw new MFException(e);
		}
		finally {
			// Runs on success and on every caught failure, pairing the initConnection call made
			// before the try.
			closeConnection();
		}
	}
	
	/**
	 * Removes one package template through "DeletePackage". The id travels under the key "ptid",
	 * not "pkgTID".
	 */
	public void deletePkgTemplateByTID(String pkgTID)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("DeletePackage");
		
		context.setInputParameter("ptid", pkgTID);
		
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
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}
	
	/**
	 * Sends "CancelPublishedPkg" for one package template id, again under "ptid". Any status
	 * change happens in the service layer, not here.
	 */
	public void cancelPublishedStatus(String pkgTID)
			throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CancelPublishedPkg");
		
		context.setInputParameter("ptid", pkgTID);
		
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
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Takes a package definition id rather than a template id and sends it as "pdid" to
	 * "DeletePackagesOfSameDID", leaving it to the handler to decide which templates share that
	 * id.
	 */
	public void deletePkgTemplatesOfSameDID(
			String pkgDID) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("DeletePackagesOfSameDID");
		
		context.setInputParameter("pdid", pkgDID);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Bulk form of the method above. The whole raw Set goes as the single parameter "pdids" in one
	 * request, not one request per element. An empty or null set is forwarded unchanged, and the
	 * service decides what that means.
	 */
	public void deletePkgTemplatesOfSameDIDs(Set pkgDIDs) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("DeletePackagesOfSameDIDs");
		
		context.setInputParameter("pdids", pkgDIDs);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Sends "CheckOutPackage" with the id under "pkgTID". Nothing is returned here, so a caller
	 * that wants the package reads it with getPkgTemplate.
	 */
	public void checkOutPkgTemplate(
			String pkgTID) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CheckOutPackage");
		
		context.setInputParameter("pkgTID", pkgTID);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Sends a definition id to "CleanUpPackage" under "pkgDID", a different key spelling from the
	 * "pdid" used by the delete operations above.
	 */
	public void cleanupPkgTemplate(String pkgDID)
			throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("CleanUpPackage");
		
		context.setInputParameter("pkgDID", pkgDID);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Fetches a whole WorkflowPackage through "GetPackage". It reads the response key
	 * "WorkflowPackage", the same name checkInPkgTemplate uses as an input key when sending one.
	 */
	public WorkflowPackage getPkgTemplate(
			String pkgTID) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetPackage");
		
		context.setInputParameter("pkgTID", pkgTID);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			// If the service stores a value of another type under this key, the ClassCastException
			// is caught below and reported as an MFException like any service failure.
			WorkflowPackage pkg = (WorkflowPackage)response.getReturnData("WorkflowPackage");
			return pkg;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Uploads the package object through "UploadPackage" and returns the id the service assigns,
	 * read from "NewPkgTID". Callers that refer to the stored package afterwards use this returned
	 * id.
	 */
	public String checkInPkgTemplate(WorkflowPackage pkg)
			throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("UploadPackage");
		
		context.setInputParameter("WorkflowPackage", pkg);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			// The id comes only from the response. Nothing in this method derives it from the
			// package passed in.
			String newPkgTID = (String)response.getReturnData("NewPkgTID");
			return newPkgTID;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Forwards both strings verbatim to "QueryPackageList". Their syntax is up to the handler,
	 * because no parsing or validation happens here.
	 */
	public java.util.List queryPkgTemplates(
			String filter,
			String orderFilter) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("QueryPackageList");
		
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			// The raw List comes back as the service stored it under "PackageList", and its
			// element type is not checked.
			List pkgList = 
				(List)response.getReturnData("PackageList");
			return pkgList;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Same shape as the unpaged queryPkgTemplates, but against "QueryProcessCatalogs", reading the
	 * list from "ProcessCatalogs".
	 */
	public java.util.List queryProcessCatalogs(
			String filter,
			String orderFilter) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("QueryProcessCatalogs");
		
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List catalogs = 
				(List)response.getReturnData("ProcessCatalogs");
			return catalogs;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Paged overload of queryPkgTemplates. It calls a different operation,
	 * "QueryPackageListAndCounts", and returns a Page read from the key "page" instead of a plain
	 * List.
	 */
	public Page queryPkgTemplates(
			String filter, String orderFilter, 
			int start, int count) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("QueryPackageListAndCounts");
		
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		// Numbers are sent as decimal strings, so start 20 and count 10 arrive as "20" and "10". A
		// negative value such as -1 becomes "-1" and is passed on without a range check.
		context.setInputParameter("start", (new StringBuilder(String.valueOf(start))).toString());
		context.setInputParameter("count", (new StringBuilder(String.valueOf(count))).toString());
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			Page page = (Page)response.getReturnData("page");
			return page;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Paged catalog query using "QueryProcessCatalogsAndCount", with a singular Count unlike the
	 * package variant. Start and count are turned into strings the same way, and the Page is read
	 * from "page".
	 */
	public Page queryProcessCatalogs(
			String filter, String orderFilter, 
			int start, int count) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("QueryProcessCatalogsAndCount");
		
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", (new StringBuilder(String.valueOf(start))).toString());
		context.setInputParameter("count", (new StringBuilder(String.valueOf(count))).toString());
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			Page page = (Page)response.getReturnData("page");
			return page;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}
	
	/**
	 * Lists process templates through "QueryProcessTemplates" and returns the List stored under
	 * "ProcessTemplates".
	 */
	public List queryProcessTemplates(String filter, String orderFilter)
			throws MFException {

		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("QueryProcessTemplates");
		
		context.setInputParameter("filter", filter);
		context.setInputParameter("orderFilter", orderFilter);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List processes = 
				(List)response.getReturnData("ProcessTemplates");
			return processes;
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
	}

	/**
	 * Paged process template query. It names its request req and its response res, but otherwise
	 * follows the same sequence as its siblings.
	 */
	public Page queryProcessTemplates(String filter, String orderFilter, int start, int count) throws MFException {
		initConnection();

		ServiceRequest req = new ServiceRequest();
		req.setSessionId(sessionId);
		req.setModule("ProcessTmpl");
		req.setService("QueryProcessTemplatesAndCounts");
		
		// Appending an empty string gives the same decimal text as the StringBuilder form above,
		// so start 0 and count 25 are sent as "0" and "25".
		req.setInputParameter("start", start+"");
		req.setInputParameter("count", count+"");
		req.setInputParameter("filter", filter);
		req.setInputParameter("orderFilter", orderFilter);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse res = serviceManager.handleRequest(req);
			if (res.isFailed()) {
				log.error("MatrixFlow Error: error code:"
							+ res.getWFException().getErrorCode()
							+ ", error reason :"
							+ res.getWFException().getErrorReason());
				throw res.getWFException();
			}
			
			// Unlike the other paged queries, this one reads the Page from the key
			// "ProcessTemplates" rather than "page", so it finds a Page only where the handler of
			// "QueryProcessTemplatesAndCounts" stores it under that name.
			Page page = (Page)res.getReturnData("ProcessTemplates");
			return page;
		}catch(Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			closeConnection();
		}
		
	}

	/**
	 * Picks the dispatcher on each call from transactionStatus as it stands at that moment. True,
	 * the default, looks up the bean named "matrixService" through SpringAdapter; false builds a
	 * fresh ServiceManagerBean for that one request. Nothing is cached, so toggling the flag
	 * affects the very next call.
	 */
	private ServiceManager getService() throws MFException {
		ServiceManager serviceManager = null;
		if (transactionStatus) {
			serviceManager = (ServiceManager) SpringAdapter.getBean("matrixService");
		}
		else {
			serviceManager = new ServiceManagerBean();
		}
		return serviceManager;
	}


	/**
	 * Requests the diagram of a top-level process template. It shares "GetProcessTmplDiagram" with
	 * getSubflowTmplDiagram and differs only in sending isTop as "TRUE".
	 */
	public ProcessTmplDiagram getProcessTmplDiagram(String ptid) throws MFException {
		ProcessTmplDiagram processTmplDiagram = null;
		
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetProcessTmplDiagram");
		
		context.setInputParameter("ptid", ptid);
		// Sent as the literal text "TRUE" rather than a Boolean, the same way
		// getSubflowTmplDiagram sends "FALSE".
		context.setInputParameter("isTop", "TRUE");
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			processTmplDiagram = (ProcessTmplDiagram)response.getReturnData("ProcessTmplDiagram");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		// Reached only when no exception escaped. The value returned is whatever the cast inside
		// the try produced.
		return processTmplDiagram;
	}

	/**
	 * Returns the activity templates for a process definition id, sent as "pdid" to
	 * "GetActivityTmplsByPDID". The result key "ActivityTmpls" is shared with the PTID variant
	 * below.
	 */
	public List getActivityTmplsByPDID(String pdid) throws MFException {
		List activityTmpls = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetActivityTmplsByPDID");
		
		context.setInputParameter("pdid", pdid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			activityTmpls = (List) response
					.getReturnData("ActivityTmpls");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return activityTmpls;
	}
	

	/**
	 * Same as getActivityTmplsByPDID, except the lookup is by process template id under "ptid" and
	 * goes to "GetActivityTmplsByPTID".
	 */
	public List getActivityTmplsByPTID(String ptid) throws MFException {
		List activityTmpls = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetActivityTmplsByPTID");
		
		context.setInputParameter("ptid", ptid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			activityTmpls = (List) response
					.getReturnData("ActivityTmpls");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return activityTmpls;
	}

	

	/**
	 * Fetches a block template diagram by its id under "btid". The cast to BlockTmplDiagram is
	 * inside the try, so a wrong type also surfaces as MFException.
	 */
	public BlockTmplDiagram getBlockTmplDiagram(String btid) throws MFException {
		BlockTmplDiagram blockTmplDiagram = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetBlockTmplDiagram");
		
		context.setInputParameter("btid", btid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			blockTmplDiagram = (BlockTmplDiagram) response
					.getReturnData("BlockTmplDiagram");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return blockTmplDiagram;
		
	}

	/**
	 * The method name says DID, while the operation is "GetLatestProcessTemplateByPDID" and the
	 * key is "pdid". Which version counts as latest is decided entirely by the service.
	 */
	public ProcessTemplate getLatestProcessTemplateByDID(String pdid) throws MFException {
		ProcessTemplate processTmpl = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetLatestProcessTemplateByPDID");
		
		context.setInputParameter("pdid", pdid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			processTmpl = (ProcessTemplate) response
					.getReturnData("ProcessTemplate");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return processTmpl;
	}

	/**
	 * Looks up one exact process template by id through "GetProcessTemplateById". It reads the
	 * same "ProcessTemplate" key as the latest-version lookup above.
	 */
	public ProcessTemplate getProcessTemplateById(String ptid) throws MFException {
		ProcessTemplate processTmpl = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetProcessTemplateById");
		
		context.setInputParameter("ptid", ptid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			processTmpl = (ProcessTemplate) response
					.getReturnData("ProcessTemplate");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return processTmpl;
	}

	/**
	 * Identifies an activity template by a process template id plus an activity definition id,
	 * sent as the separate parameters "ptid" and "adid". The single result comes from the singular
	 * key "ActivityTmpl".
	 */
	public ActivityTemplate getActivityTemplateById(String ptid, String adid) throws MFException {
		ActivityTemplate actTmpl = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetActivityTemplateById");
		
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("adid", adid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			actTmpl = (ActivityTemplate) response
					.getReturnData("ActivityTmpl");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return actTmpl;
	}
	
	/**
	 * Looks up an activity template by its own id "atid" instead of by the ptid and adid pair.
	 * Both lookups read the same "ActivityTmpl" key.
	 */
	public ActivityTemplate getActivityTemplateByATID(String atid) throws MFException {
		ActivityTemplate actTmpl = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetActivityTemplateByATID");
		
		context.setInputParameter("atid", atid);
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			actTmpl = (ActivityTemplate) response
					.getReturnData("ActivityTmpl");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return actTmpl;
	}

	/**
	 * Reuses the "GetProcessTmplDiagram" operation of getProcessTmplDiagram and changes only
	 * isTop, to "FALSE". Both methods therefore return the same diagram type from the same
	 * response key.
	 */
	public ProcessTmplDiagram getSubflowTmplDiagram(String ptid) throws MFException {
		ProcessTmplDiagram processTmplDiagram = null;
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("ProcessTmpl");
		context.setService("GetProcessTmplDiagram");
		
		context.setInputParameter("ptid", ptid);
		context.setInputParameter("isTop", "FALSE");
		
		try {
			ServiceManager serviceManager = getService();
			ServiceResponse response = 
				serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode()
						+ ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			processTmplDiagram = (ProcessTmplDiagram)response.getReturnData("ProcessTmplDiagram");
		}
		catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}
		finally {
			closeConnection();
		}
		return processTmplDiagram;
	}

	
	/**
	 * Opens a connection through DBHelper only when local transactions are off. With them on, both
	 * this method and closeConnection do nothing. The setting is read again on every call.
	 */
	private void initConnection(){
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if(!isLocalTX)
			DBHelper.initConnection();
	}
	
	/**
	 * Mirrors initConnection by consulting the same property, so that while the setting is
	 * unchanged between the two calls, each open is matched by one close.
	 */
	private void closeConnection(){
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if(!isLocalTX)
		DBHelper.closeConnection();
	}
	
	public String getSessionId(){
		return this.sessionId;
	}
	
	/**
	 * Takes effect from the next request built. Requests already dispatched keep the id they were
	 * given.
	 */
	public void setSessionId(String id){
		this.sessionId=id;
	}
	
	/**
	 * Makes getService create a new ServiceManagerBean per request instead of using the
	 * "matrixService" bean. No other method in this class reads the flag.
	 */
	public void closeTransaction() {
		this.transactionStatus = false;
	}
	
	/**
	 * Restores the default path through the "matrixService" bean for later calls.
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
	 * Starts true, so a freshly built proxy uses the bean looked up by name until told otherwise.
	 */
	private boolean transactionStatus = true;
	
	/**
	 * Static, so shared by all instances and left out of serialization. It writes the error line
	 * for failed responses and decides whether stack traces are printed.
	 */
	private static final Log log =
	       LogFactory.getLog("MatrixLogic");
}
