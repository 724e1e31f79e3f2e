/*
 * Turns each call on audit trails, comments, messages and urgency records into a ServiceRequest
 * that names a module and a service, hands it to a ServiceManager, and unpacks one named value
 * from the ServiceResponse. Every public operation runs the same sequence: initConnection, build
 * the request with the stored sessionId, get a manager through getService, check isFailed, cast
 * the return data, then closeConnection in a finally block. The transactionStatus flag, changed
 * through openTransaction, closeTransaction or setTransactionStatus, decides on each call whether
 * the manager is the Spring bean "matrixService" or a fresh ServiceManagerBean. The session id
 * last passed to setSessionId is copied into every request and is null until it is set.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.instance.MFInstanceAssistantService;
import com.gallarel.api.instance.assistant.AuditTrail;
import com.gallarel.api.instance.assistant.CommentInfo;
import com.gallarel.api.instance.assistant.MessageInfo;
import com.gallarel.api.instance.assistant.UrgencyInfo;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class is Serializable, so the session id and the transaction flag travel with a serialized
 * proxy, while the static log does not. The service manager is never kept in a field; it is looked
 * up again on every call.
 */
public class MFInstanceAssistantServiceProxy implements MFInstanceAssistantService,Serializable{
	
	/**
	 * Copied into every ServiceRequest this proxy builds. Nothing here checks it, so requests made
	 * before setSessionId carry a null session id.
	 */
	private String sessionId;	

    /**
     * Chooses the manager from the current value of transactionStatus. Because the flag is read on
     * every call, a toggle between two operations changes which manager the next operation uses.
     */
    private com.gallarel.engine.service.ServiceManager getService() throws MFException{
    	com.gallarel.engine.service.ServiceManager serviceManager = null;
    	if(transactionStatus){
    		// With the flag true (its default), the shared bean "matrixService" is fetched through
    		// SpringAdapter and cast to ServiceManager.
    		serviceManager = (ServiceManager) SpringAdapter.getBean("matrixService");
    	}else{
    		// With the flag false, a new ServiceManagerBean is created for this single request and
    		// then dropped.
    		serviceManager = new ServiceManagerBean();
    	}
    	return serviceManager;
    }
    
    /**
     * Sends module "AuditTrail", service "GetAuditInfosAndCounts" and returns the Page stored
     * under "AuditInfos". Its filter and orderFilter strings are passed through without change.
     */
    public Page queryAuditInfos(String filter, String orderFilter,int start, int count) throws MFException{
    	// This runs before the try, so if it throws, the finally block is never reached and
    	// closeConnection is not called for this attempt.
    	initConnection();
    	ServiceRequest context = new ServiceRequest();
        context.setSessionId(sessionId);
        context.setModule("AuditTrail");
        context.setService("GetAuditInfosAndCounts");
        context.setInputParameter("filter", filter);
        context.setInputParameter("orderFilter", orderFilter);
        // Paging numbers go over as text: start 20 and count 10 become the parameters "20" and
        // "10".
        context.setInputParameter("start", start+"");
        context.setInputParameter("count", count+"");
        try {
	        com.gallarel.engine.service.ServiceManager serviceManager = getService();  
	        ServiceResponse response = serviceManager.handleRequest(context);
	        // On a failed response, the error code and reason are logged, and then the response's
	        // own exception is thrown. The catch below catches it, so the caller receives it
	        // wrapped inside a new MFException.
	        if (response.isFailed()){
	                log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
	                        response.getWFException().getErrorReason());
	                throw response.getWFException();
	        }
	        // The cast yields null if the service returned nothing under "AuditInfos". A value of
	        // another type throws ClassCastException, which the catch also wraps in MFException.
	        Page page = (Page)response.getReturnData("AuditInfos");
	        return page;
        }catch (Exception ex){
        	// A stack trace is printed only when debug logging is enabled. Whatever the cause, the
        	// caller always receives a fresh MFException that wraps the original.
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
        }finally{
        	// Runs after success and failure alike, so each initConnection that returned normally
        	// is paired with a close.
        	closeConnection();
        }
    }
    
    /**
     * Sends module "AuditTrail", service "GetAuditInfo" with the single parameter "auditId". The
     * audit record is read from the key "AuditInfo", singular, unlike the paged query above.
     */
    public AuditTrail getAuditInfoById(String auditId) throws MFException{
    	initConnection();
    	ServiceRequest context = new ServiceRequest();
        context.setSessionId(sessionId);
        context.setModule("AuditTrail");
        context.setService("GetAuditInfo");
        context.setInputParameter("auditId", auditId);
        try {
	        com.gallarel.engine.service.ServiceManager serviceManager = getService();    
	        ServiceResponse response = serviceManager.handleRequest(context);
	        if (response.isFailed()){
	                log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
	                        response.getWFException().getErrorReason());
	                throw response.getWFException();
	        }
	        // A null result is returned as is, so the caller must handle an id the service did not
	        // resolve.
	        AuditTrail auditTrail = (AuditTrail)response.getReturnData("AuditInfo");
	        return auditTrail;
        }catch (Exception ex){
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
        }finally{
        	closeConnection();
        }
    }
    
	public void setSessionId(String id) {
		this.sessionId = id;
	}
	
	/**
	 * Makes later operations each create their own ServiceManagerBean instead of using the Spring
	 * bean. Only the flag changes; nothing is committed or closed here.
	 */
	public void closeTransaction() {
		transactionStatus = false;
	}
	
	/**
	 * Sets the flag back to true, so the next getService call fetches the "matrixService" bean.
	 */
	public void openTransaction() {
		transactionStatus = true;
	}
	
	/**
	 * Has the same effect as the two methods above, with the value given directly.
	 */
	public void setTransactionStatus(boolean status){
		transactionStatus = status;
	}
	
    /**
     * Starts true, so a new proxy uses the Spring-managed manager until the flag is turned off.
     */
    private boolean transactionStatus = true;

    /**
     * Static and shared by every instance. Failed responses are logged at error level, and debug
     * level controls whether stack traces are printed.
     */
    private final static Log log = LogFactory.getLog("MatrixLogic");

	@Override
	public void createCommentInfo(CommentInfo info) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("CreateCommentInfo");
		// The CommentInfo object itself is placed in the request, unlike the paging numbers, which
		// are turned into strings first.
		context.setInputParameter("info",info);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
	            log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
	            		response.getWFException().getErrorReason());
	            throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public void createMessageInfo(MessageInfo info) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("CreateMessageInfo");
		context.setInputParameter("info",info);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response=serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public void createUrgencyInfo(UrgencyInfo info) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("CreateUrgencyInfo");
		context.setInputParameter("info",info);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}
	
	@Override
	public void deleteCommentInfos(List ids) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("DeleteCommentInfo");
		context.setInputParameter("ids",ids);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}		
		
	}


	@Override
	public void deleteUrgencyInfos(List ids) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("DeleteUrgencyInfo");
		context.setInputParameter("ids",ids);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}		
	}

	@Override
	public void deleteMessageInfos(List ids) throws MFException {
		initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("DeleteMessageInfo");
		context.setInputParameter("ids",ids);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}		
		
	}

	@Override
	public CommentInfo getCommentInfoById(String id) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("GetCommentInfo");
		context.setInputParameter("id",id);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			CommentInfo info = (CommentInfo)response.getReturnData("info");
			return info;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}		
	}

	@Override
	public MessageInfo getMessageInfoById(String id) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("GetMessageInfo");
		context.setInputParameter("id",id);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			MessageInfo info = (MessageInfo)response.getReturnData("info");
			return info;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public UrgencyInfo getUrgencyInfoById(String id) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("GetUrgencyInfo");
		context.setInputParameter("id",id);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			UrgencyInfo info = (UrgencyInfo)response.getReturnData("info");
			return info;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}		
	}

	@Override
	public List queryCommentInfos(String filter, String orderFilter) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryCommentInfos");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List infos =  (List)response.getReturnData("infos");
			return infos;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public List queryMessageInfos(String filter, String orderFilter) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryMessageInfos");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			List infos = (List)response.getReturnData("infos");
			return infos;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	 }
	
    public int getMessageInfoCount(String filter) throws MFException{
    	initConnection();
    	ServiceRequest context=new ServiceRequest();
    	context.setSessionId(sessionId);
    	context.setModule("Assistant");
    	context.setService("GetMessageInfoCount");
		context.setInputParameter("filter",filter);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			// The value under "count" is cast to Integer and then unboxed. If it is null, the
			// unboxing throws NullPointerException, which the catch turns into an MFException
			// instead of returning 0.
			int count = (Integer)response.getReturnData("count");
			return count;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
    }

	@Override
	public Page queryCommentInfos(String filter, String orderFilter, int start, int count) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryCommentInfosAndCount");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start+"");
		context.setInputParameter("count", count+"");
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Page page = (Page)response.getReturnData("infos");
			return page;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public Page queryMessageInfos(String filter, String orderFilter, int start, int count) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryMessageInfosAndCount");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start+"");
		context.setInputParameter("count", count+"");
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}	
			Page page = (Page)response.getReturnData("infos");
			return page;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public List queryUrgencyInfos(String filter, String orderFilter) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryUrgencyInfos");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}	
			List infos = (List)response.getReturnData("infos");
			return infos;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public Page queryUrgencyInfos(String filter, String orderFilter, int start, int count) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("QueryUrgencyInfosAndCount");
		context.setInputParameter("filter",filter);
		context.setInputParameter("orderFilter", orderFilter);
		context.setInputParameter("start", start+"");
		context.setInputParameter("count", count+"");
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			Page page = (Page)response.getReturnData("infos");
			return page;
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}

	@Override
	public void updateMessageReadedFlag(List ids) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("UpdateMessageReadedFlag");
		context.setInputParameter("ids",ids);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{ 
			closeConnection();
		}
	}

	@Override
	public void updateCommentInfo(CommentInfo info) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("UpdateCommentInfo");
		context.setInputParameter("info",info);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}
	
	@Override
	public void updateUrgencyInfo(UrgencyInfo info) throws MFException {
		initConnection();
		ServiceRequest context=new ServiceRequest();
		context.setSessionId(sessionId);
		context.setModule("Assistant");
		context.setService("UpdateUrgencyInfo");
		context.setInputParameter("info",info);
		try {
			com.gallarel.engine.service.ServiceManager serviceManager = getService(); 
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()){
				log.error("MatrixFlow Error: error code:"+response.getWFException().getErrorCode()+", error reason :"+
						response.getWFException().getErrorReason());
				throw response.getWFException();
			}
		}catch(Exception ex) {
        	if(log.isDebugEnabled()){ex.printStackTrace();}
        	throw new MFException(ex);
		}finally{
			closeConnection();
		}
	}
	
	/**
	 * DBHelper is involved only when the system properties report that local transactions are off.
	 * When they are on, this method does nothing.
	 */
	private void initConnection() {
    	// The setting is read again on every call, not cached, so a change to the system
    	// properties takes effect on the next operation.
    	boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
    	if (!isLocalTX) {
    		DBHelper.initConnection();
    	}
    }

    /**
     * Mirrors initConnection, but reads isLocalTX again. An open and its close match only if the
     * setting does not change between them during one call.
     */
    private void closeConnection() {
    	boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
    	if (!isLocalTX) {
    		DBHelper.closeConnection();
    	}
    }
}
