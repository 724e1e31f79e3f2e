/*
 * Implements the history-query service by turning each call into a ServiceRequest that names a
 * module, a service and string input parameters, tags it with the stored session id, and hands it
 * to a ServiceManager. Every public method follows the same order: initConnection, build the
 * request, getService, handleRequest, check isFailed, cast one named return-data entry, and
 * closeConnection in a finally block. The transactionStatus flag decides which ServiceManager
 * getService supplies, and MFSystemProperties.isLocalTX decides whether DBHelper opens and closes
 * a connection around each call. Any exception raised inside the try, including the one a failed
 * response carries, reaches the caller wrapped in a new MFException.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.ProcessInstanceMonitor;
import com.gallarel.api.diagram.ProcessStepDiagram;
import com.gallarel.api.instance.MFInstanceHistoryService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * Holds only two per-instance fields, the session id and the transaction flag, so these are what
 * serialization keeps; the logger is static and the service manager is fetched anew on every call
 * rather than stored.
 */
public class MFInstanceHistoryServiceProxy implements MFInstanceHistoryService,Serializable {
  /**
   * Copied into every request this proxy builds; it stays null until setSessionId is called, and
   * nothing here checks it before sending.
   */
  private String sessionId;
  // Transactional calls go through the Spring-managed service, others use a plain instance
  private ServiceManager getService() throws MFException{
	  ServiceManager service=null;
	  // The flag is read on each call, so calling openTransaction or closeTransaction between two
	  // queries changes which manager the next query uses.
	  if(transactionStatus){
		  // The bean is cast to ServiceManager; because getService is called inside each method's
		  // try block, a failed lookup or cast reaches the caller as an MFException.
		  service=(ServiceManager)SpringAdapter.getBean("matrixService");
	  }else{
		  // A new ServiceManagerBean is created per call, so no manager state carries over from
		  // one query to the next.
		  service=new ServiceManagerBean();
	  }
	  return service;
  }
	/**
	 * Fetches one historical activity instance by aiid through module "ActivityIns", service
	 * "GetActivityInsHistoryById", and returns the "ActivityInstance" entry of the response.
	 */
	public ActivityInstance getHistoryActivityInsById(String aiid)
			throws MFException {
		  // Runs before the try block, so the finally below covers only the work from building the
		  // request onward.
		  initConnection();
		  ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ActivityIns");
		  context.setService("GetActivityInsHistoryById");
		  context.setInputParameter("aiid",aiid);
		  // Declared outside the try but only assigned and read inside it.
		  ServiceResponse response=null;
	    try{
	    	    ServiceManager service=getService();
	    	    response = service.handleRequest(context);
		    	// A failed response is logged with its error code and reason, and its exception is
		    	// thrown; the catch below then wraps it, so the caller sees an MFException whose
		    	// cause is the service's exception.
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    	   throw response.getWFException();
		    	}
		    // If the entry is null the cast succeeds and the method returns null.
		    ActivityInstance activtyIns=(ActivityInstance)response.getReturnData("ActivityInstance");
		    return activtyIns;
		}catch(Exception e){
			// The stack trace is printed only at debug level; the error log above covers failed
			// responses only, so other exceptions are not logged here.
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
	    	 throw new MFException(e);
	    }finally{
	    	  // Runs after both the return and the throw, so connection handling is paired with
	    	  // initConnection on every path once the try is entered.
	    	  closeConnection();
	    }
	}

	/**
	 * Unpaged activity-history query; filter and orderFilter are passed as given, and the result
	 * under "ActivityInses" is cast to List.
	 */
	public List queryHistoryActivtityInses(String filter, String orderFilter,
			boolean isAuthorized) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		  context.setModule("ActivityIns");
		  context.setService("QueryActivityInsHistorys");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);
	  	  // The boolean travels as text through string concatenation, so true becomes "true" and
	  	  // false becomes "false".
	  	  context.setInputParameter("isAuthorized",isAuthorized+"");
	  	  
	  	  try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	List activtyInses=(List)response.getReturnData("ActivityInses");
		    	return activtyInses;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Returns the history monitor of one block instance, looked up by biid under module
	 * "ProcessIns" and read from the "BlockInsMonitor" entry.
	 */
	public BlockInstanceMonitor getHistoryBlockMonitor(String biid)
			throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("GetBlockHisMonitor");
		  context.setInputParameter("biid",biid);

	  	  try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	BlockInstanceMonitor blockInsMonitor=(BlockInstanceMonitor)response.getReturnData("BlockInsMonitor");
		   
		    	return blockInsMonitor;
		   
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Returns the process data of one historical process instance by piid, read from the
	 * "ProcessInsData" entry.
	 */
	public ProcessData getHistoryInstanceData(String piid) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		 context.setModule("ProcessIns");
		 context.setService("GetProcessInsHistoryData");
		 context.setInputParameter("piid",piid);
		 try{
			 	ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	ProcessData processData=(ProcessData)response.getReturnData("ProcessInsData");
		   
		    	return processData;
		   
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Sends service "GetProcessIns" with piid and casts the "ProcessInstance" entry to
	 * ProcessInstanceVO before returning it as a ProcessInstance.
	 */
	public ProcessInstance getHistoryProcessInsById(String piid)
			throws MFException {
		  initConnection();
		  ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("GetProcessIns");
		  context.setInputParameter("piid",piid);   
		  try{
			    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	// The cast targets the concrete class, so an entry of any other ProcessInstance
		    	// type fails here and surfaces as an MFException.
		    	ProcessInstanceVO processIns=(ProcessInstanceVO)response.getReturnData("ProcessInstance");
		    	return processIns;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Shares service "GetProcessHisMonitor" with getHistorySubflowMonitor; the two differ only in
	 * the isTop parameter.
	 */
	public ProcessInstanceMonitor getHistoryProcessMonitor(String piid)
			throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("GetProcessHisMonitor");
		  context.setInputParameter("piid",piid);
		  // Passed as upper-case "TRUE", unlike isAuthorized elsewhere, which concatenation
		  // renders in lower case.
		  context.setInputParameter("isTop","TRUE");
		  try{
			 	ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	ProcessInstanceMonitor processInsMonitor=(ProcessInstanceMonitor)response.getReturnData("ProcessInsMonitor");
		   
		    	return processInsMonitor;
		   
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Same request as getHistoryProcessMonitor except that isTop is "FALSE", which marks the piid
	 * as a subflow instance rather than a top-level one.
	 */
	public ProcessInstanceMonitor getHistorySubflowMonitor(String piid)
			throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("GetProcessHisMonitor");
		  context.setInputParameter("piid",piid);
		  context.setInputParameter("isTop","FALSE");
		  try{
			 	ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	ProcessInstanceMonitor processInsMonitor=(ProcessInstanceMonitor)response.getReturnData("ProcessInsMonitor");
		   
		    	return processInsMonitor;
		   
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Returns one historical task by taskId under module "Task", read from the "Task" entry.
	 */
	public Task getHistoryTaskById(String taskId) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("Task");
		  context.setService("GetTaskHistoryById");
		  context.setInputParameter("taskId",taskId);

		  try{
			 	ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	Task task=(Task)response.getReturnData("Task");
		   
		    	return task;
		   
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Paged variant of the activity-history query; it calls "QueryActivityInsHistorysAndCounts"
	 * and casts the same "ActivityInses" key to Page instead of List.
	 */
	public Page queryHistoryActivtityInses(String filter, String orderFilter,
			boolean isAuthorized, int start, int count) throws MFException {
		initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		  context.setModule("ActivityIns");
		  context.setService("QueryActivityInsHistorysAndCounts");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);
	  	  context.setInputParameter("isAuthorized",isAuthorized+"");
	  	  // start and count are sent as decimal text, for example start 20 and count 10 become
	  	  // "20" and "10"; no range check happens here, so a negative value is sent as it is, such
	  	  // as "-1".
	  	  context.setInputParameter("start",start+"");   
	  	  context.setInputParameter("count",count+""); 
	  	 try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	Page activtyInses=(Page)response.getReturnData("ActivityInses");
		    	return activtyInses;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Unpaged process-history query, returning the "ProcessInses" entry as a List.
	 */
	public List queryHistoryProcessInses(String filter, String orderFilter,
			boolean isAuthorized) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("QueryProcessInsHistorys");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);
	  	  context.setInputParameter("isAuthorized",isAuthorized+"");
	  	  
	  	  try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	List processInses=(List)response.getReturnData("ProcessInses");
		    	return processInses;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Paged process-history query via "QueryProcessInsHistorysAndCounts"; it reads the same
	 * "ProcessInses" key as the unpaged form but casts it to Page.
	 */
	public Page queryHistoryProcessInses(String filter, String orderFilter,
			boolean isAuthorized, int start, int count) throws MFException {
		initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("QueryProcessInsHistorysAndCounts");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);
	  	  context.setInputParameter("isAuthorized",isAuthorized+"");
	  	  context.setInputParameter("start",start+"");   
	  	  context.setInputParameter("count",count+"");  
	  	 try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	Page processInses=(Page)response.getReturnData("ProcessInses");
		    	return processInses;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Unpaged task-history query; unlike the activity and process queries it sends no isAuthorized
	 * parameter.
	 */
	public List queryHistoryTasks(String filter, String orderFilter)
			throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("Task");
		  context.setService("QueryTaskHistorys");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);  	
	  	  try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	List tasks=(List)response.getReturnData("Tasks");
		    	return tasks;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Paged task-history query via "QueryTaskHistorysAndCounts", reading "Tasks" as a Page.
	 */
	public Page queryHistoryTasks(String filter, String orderFilter, int start,
			int count) throws MFException {
		initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("Task");
		  context.setService("QueryTaskHistorysAndCounts");
		  context.setInputParameter("filter",filter);
	  	  context.setInputParameter("orderFilter",orderFilter);  	
	  	  context.setInputParameter("start",start+"");   
	  	  context.setInputParameter("count",count+"");  
	  	 try{
	  		    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	
		    	Page tasks=(Page)response.getReturnData("Tasks");
		    	return tasks;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Returns the step diagram of a historical process instance by piid from the
	 * "ProcessStepDiagram" entry.
	 */
	public ProcessStepDiagram getProcessHisStepDiagram(String piid)
			throws MFException {
		initConnection();
		 ServiceRequest context = new ServiceRequest();
		  context.setSessionId(this.sessionId);
		  context.setModule("ProcessIns");
		  context.setService("GetProcessHisStepDiagram");
		  context.setInputParameter("piid",piid);   
		  try{
			    ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	ProcessStepDiagram historyDiagram=(ProcessStepDiagram)response.getReturnData("ProcessStepDiagram");
		    	
		    	return historyDiagram;
		}catch(Exception e){
			// Unlike the other methods, this prints the trace on every failure, not only at debug
			// level, so with debug enabled it appears twice.
			e.printStackTrace();
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Looks up one historical comment record by id under module "Assistant"; the result sits under
	 * the generic key "info".
	 */
	public CommentInfo getHistoryCommentInfoById(String id) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		 context.setModule("Assistant");
		 context.setService("GetHisCommentInfo");
		 context.setInputParameter("id",id);
		 try{
			   ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	// Uses the same "info" key as getHistoryUrgencyInfoById; only the service name
		    	// decides whether a CommentInfo or an UrgencyInfo comes back.
		    	CommentInfo info =(CommentInfo)response.getReturnData("info");
		    	 return info;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Looks up one historical urgency record by id through service "GetHisUrgencyInfo" and casts
	 * the "info" entry to UrgencyInfo.
	 */
	public UrgencyInfo getHistoryUrgencyInfoById(String id) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		 context.setModule("Assistant");
		 context.setService("GetHisUrgencyInfo");
		 context.setInputParameter("id",id);
		 try{
			   ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	UrgencyInfo info =(UrgencyInfo)response.getReturnData("info");
		    	 return info;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Paged comment-history query through "QueryHistoryCommentInfosAndCount", with the page read
	 * from the "infos" entry.
	 */
	public Page queryHistoryCommentInfos(String filter, String orderFilter,
			int start, int count) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		 context.setModule("Assistant");
		 context.setService("QueryHistoryCommentInfosAndCount");
		 context.setInputParameter("filter",filter);
		 context.setInputParameter("orderFilter",orderFilter);
		 context.setInputParameter("start",start+"");
		 context.setInputParameter("count",count+"");
		 try{
			   ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	Page infos =(Page)response.getReturnData("infos");
		    	 return infos;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}

	/**
	 * Paged urgency-history query; its service name is "QueryHisUrgencyInfosAndCount", spelled
	 * differently from the comment query, and must match exactly.
	 */
	public Page queryHistoryUrgencyInfos(String filter, String orderFilter,
			int start, int count) throws MFException {
		 initConnection();
		 ServiceRequest context = new ServiceRequest();
		 context.setSessionId(this.sessionId);
		 context.setModule("Assistant");
		 context.setService("QueryHisUrgencyInfosAndCount");
		 context.setInputParameter("filter",filter);
		 context.setInputParameter("orderFilter",orderFilter);
		 context.setInputParameter("start",start+"");
		 context.setInputParameter("count",count+"");
		 try{
			   ServiceManager service=getService();
		    	ServiceResponse response = service.handleRequest(context);
		    	if(response.isFailed()){
		    		log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+response.getWFException().getErrorReason());
		    		throw response.getWFException();
		    	}
		    	Page infos =(Page)response.getReturnData("infos");
		    	 return infos;
		}catch(Exception e){
			if(log.isDebugEnabled()){
				e.printStackTrace();	
			}
			throw new MFException(e);
		}finally{
	    	  closeConnection();
	    }
	}
	// The connection is only managed here when local transactions are off
	private void closeConnection() {
		// The property is read on each call rather than cached, so a change in MFSystemProperties
		// affects the next query.
		boolean isLocalTX=MFSystemProperties.getInstance().isLocalTX();
		if(isLocalTX==false){
			DBHelper.closeConnection();
		}
	}
	/**
	 * Paired with closeConnection: every public query calls this first and closeConnection in its
	 * finally, so with local transactions off each query brackets its own DBHelper connection.
	 */
	private void initConnection(){
		boolean isLocalTX=MFSystemProperties.getInstance().isLocalTX();
		if(isLocalTX==false){
			DBHelper.initConnection();
		}
	}
	/**
	 * No validation; the id applies to every request built after this call.
	 */
	public void setSessionId(String id){
		this.sessionId=id;
	}

	/**
	 * Makes the next getService call create a plain ServiceManagerBean instead of using the Spring
	 * bean.
	 */
	public void closeTransaction() {
		transactionStatus=false;
	}

	/**
	 * Makes the next getService call use the "matrixService" Spring bean.
	 */
	public void openTransaction() {
		transactionStatus=true;
		
	}
	/**
	 * Sets the same flag that openTransaction and closeTransaction set to fixed values.
	 */
	public void setTransactionStatus(boolean status){
		transactionStatus=status;
	}
	/**
	 * Defaults to true, so a new proxy uses the Spring-managed service until the flag is cleared;
	 * the field initializer runs at construction, before any method can read it.
	 */
	private boolean transactionStatus=true;
	/**
	 * Static and shared by all instances under the logger name "MatrixLogic"; being static, it is
	 * left out of serialization.
	 */
	private static final org.apache.commons.logging.Log log = LogFactory.getLog("MatrixLogic");
}
