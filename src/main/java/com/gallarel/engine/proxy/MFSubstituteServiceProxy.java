/*
 * Exposes substitute-item operations by sending ServiceRequests to the "Substitute" module through
 * a ServiceManager. Each operation calls initConnection, stamps the request with the current
 * sessionId, dispatches it via getService, logs and throws on a failed response, and closes the
 * connection in a finally block. transactionStatus, true by default, decides whether the
 * matrixService bean or a new ServiceManagerBean handles each call. Query and get operations read
 * their result from the response's return data under SubstituteItems or SubstituteItem.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.substitute.MFSubstituteService;
import com.gallarel.api.substitute.SubstituteItem;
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
 * Serializable; sessionId and transactionStatus travel with an instance, while the static log does
 * not.
 */
public class MFSubstituteServiceProxy implements MFSubstituteService,Serializable{
	/**
	 * Sends the item under the key SubstituteItem to CreateSubstitute; success is signalled only
	 * by returning without an exception.
	 */
	public void createSubstituteItem(SubstituteItem substituteItem)throws MFException{
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("CreateSubstitute");
    	context.setInputParameter("SubstituteItem",substituteItem);
    	
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	}
	
	/**
	 * Same shape as createSubstituteItem, but targets UpdateSubstitute with the same
	 * SubstituteItem key.
	 */
	public void updateSubstituteItem(SubstituteItem substituteItem)throws MFException{
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("UpdateSubstitute");
    	context.setInputParameter("SubstituteItem",substituteItem);
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	}
	
	/**
	 * Deletes a single item by routing it through the batch service DeleteSubstitutes.
	 */
	public void deleteSubstituteItem(String itemId)throws MFException{
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("DeleteSubstitutes");
    	// Wraps the id in an immutable one-element list so the request has the same ids shape as
    	// in deleteSubstituteItems; e.g. itemId "a1" is sent as the list ["a1"].
    	context.setInputParameter("ids",java.util.Collections.singletonList(itemId));
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	}

	/**
	 * The list is passed through unchanged; an empty or null list reaches the service as given,
	 * with no check here.
	 */
	public void deleteSubstituteItems(List itemIds) throws MFException {
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("DeleteSubstitutes");
    	context.setInputParameter("ids",itemIds);
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}			
	}
	
	/**
	 * Picks the manager per call: the matrixService bean while transactionStatus is true,
	 * otherwise a fresh ServiceManagerBean each time.
	 */
	private ServiceManager getService() throws MFException{
		ServiceManager serviceManager = null;
		if(transactionStatus){
			serviceManager = (ServiceManager)SpringAdapter.getBean("matrixService");
		}else{
			serviceManager = new ServiceManagerBean();
		}

		return serviceManager;
	}
	
	/**
	 * Returns the list found under SubstituteItems; the return statement sits after the finally
	 * block, so it is reached only when no exception was thrown.
	 */
	public List querySubstituteItems(String filter, String orderFilter)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("QuerySubstitutes");
    	context.setInputParameter("filter",filter);
    	context.setInputParameter("orderFilter",orderFilter);
    	List substituteitems = null;
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
	        substituteitems = (List)response.getReturnData("SubstituteItems");
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	    return substituteitems;
	}
	
	/**
	 * Fetches one item by the id sent under itemId and returns the value the response holds under
	 * SubstituteItem, cast to SubstituteItem.
	 */
	public SubstituteItem getSubstituteItem(String itemId)throws MFException{
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("GetSubstituteItem");
    	context.setInputParameter("itemId",itemId);
    	SubstituteItem item = null;
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
	        item = (SubstituteItem)response.getReturnData("SubstituteItem");
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	    return item;
	}
	
	/**
	 * Builds exactly the same QuerySubstitutes request as querySubstituteItems, so its result
	 * differs from that method's only through the filter, order and session the caller supplies.
	 */
	public List querySubstituteItemsOfUser(String filter, String orderFilter)
			throws MFException {
		
		initConnection();
		
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
    	context.setModule("Substitute");
    	context.setService("QuerySubstitutes");
    	context.setInputParameter("filter",filter);
    	context.setInputParameter("orderFilter",orderFilter);
    	List substituteitems = null;
    	try{
    		ServiceManager serviceManager = getService();
	        ServiceResponse response =serviceManager.handleRequest(context);
	        if (response.isFailed()) {
	        	log.error("MatrixFlow Error: error code:" + response.getWFException().getErrorCode()
						+ ", error reason :" + response.getWFException().getErrorReason());
	        	  throw response.getWFException();
	        }
	        substituteitems = (List)response.getReturnData("SubstituteItems");
    	}catch(Exception e){
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		}finally{
			closeConnection();
		}	
	    return substituteitems;
	}
	
	/**
	 * Opens a DBHelper connection only when local transactions are off; closeConnection checks the
	 * same property, so the two calls stay paired.
	 */
	private void initConnection() {

		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.initConnection();
		}
		
	}
	
	private void closeConnection() {
		boolean isLocalTX = MFSystemProperties.getInstance().isLocalTX();
		if (!isLocalTX) {
			DBHelper.closeConnection();
		}
		
	}	
	
	/**
	 * Copied into each request; it remains null until setSessionId is called.
	 */
	private String sessionId;
	public void setSessionId(String id) {
		this.sessionId = id;		
	}
	
	/**
	 * Defaults to true; openTransaction, closeTransaction and setTransactionStatus only change
	 * this flag, which getService reads on the next call.
	 */
	private boolean transactionStatus=true;

	public void closeTransaction() {
		this.transactionStatus = false;		
	}

	public void openTransaction() {
		this.transactionStatus = true;		
	}

	public void setTransactionStatus(boolean status) {
		this.transactionStatus = status;		
	}

	/**
	 * Static logger named MatrixLogic; its debug level decides whether the catch blocks print
	 * stack traces.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	


}
