/*
 * Static factory for execution services: getExecutionService builds a new proxy on each call, and
 * restoreExecutionService builds one by class name and reattaches it to an existing session id.
 * Any failure reaches callers as an MFException with code WF_ERROR_INITAILEXECUTIONSERVICE.
 */
package com.gallarel.api;

import com.gallarel.engine.proxy.MFExecutionServiceProxy;

public class MFExecutionAgent {
   
    
    public static MFExecutionService getExecutionService() throws MFException {
            try {
               MFExecutionService executionService = new MFExecutionServiceProxy();
                return executionService;
            } catch (Exception e) {
                throw new MFException(MFException.WF_ERROR_INITAILEXECUTIONSERVICE, e.getMessage(), e);
            }
     
    }
    
    public static MFExecutionService restoreExecutionService(String sessionId) throws MFException {
    	try {
    		// A blank id is thrown inside the try and rewrapped by the catch, yet the text stays
    		// "Invalid Session Id" because the three-argument constructor prefers the nested
    		// message.
    		if(sessionId == null || sessionId.trim().length() <=0) {
    			throw new MFException(MFException.WF_ERROR_INITAILEXECUTIONSERVICE, "Invalid Session Id");
    		}
    		String clazz = "com.gallarel.engine.proxy.MFExecutionServiceProxy";
    				
    			MFExecutionServiceProxy executionService = (MFExecutionServiceProxy) Class.forName(clazz).newInstance();
                executionService.restoreLogon(sessionId);
                return executionService;
            
        } catch (Exception e) {
            throw new MFException(MFException.WF_ERROR_INITAILEXECUTIONSERVICE, e.getMessage(), e);
        }
    }

   
}
