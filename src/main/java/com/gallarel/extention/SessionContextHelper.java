/*
 * Keeps a process-wide map from session id to HttpSession, shared by all threads. It also offers a
 * public way to set the thread's current request in SessionContextHolder.
 */
package com.gallarel.extention;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionContextHelper {
	
	private static Map<String,HttpSession> SESSION_MAP=new ConcurrentHashMap<String,HttpSession>(); 
	/**
	 * listener used 
	 * @param request
	 */
	public static void setRequest(HttpServletRequest request) {
		// SessionContextHolder.setRequest is protected, so code outside this package reaches it
		// through here.
		SessionContextHolder.setRequest(request);
	}
	
	/**
     * 存入"SessionID-HttpSession"的映射关系
     * @param session
     */
   public synchronized static void addSession2Map(HttpSession session) { 	  
    	// A null session is ignored. Adding an id already present replaces the stored session.
    	if(session!=null) { 
    		SESSION_MAP.put(session.getId(), session); 
    	}
    }
    
    /**
     * 获取session
     * @param sessionId
     * @return
     */
    public synchronized static HttpSession getSession4Map(String sessionId) { 
    	if(sessionId!=null){  
    		return SESSION_MAP.get(sessionId); 
    	}
    	return null; 
    }
    
    
    /**
     * 移除"SessionID-HttpSession"的映射关系
     * @param sessionId
     */
   public synchronized static void removeSession4Map(String sessionId) { 
    	if(sessionId!=null){ 
    		SESSION_MAP.remove(sessionId); 
    	}
    }

}
