/*
 * Binds each incoming HTTP request to the handling thread through SessionContextHolder when it
 * starts, and clears the binding when it ends. Code on that thread can then reach the request
 * without having it passed in.
 */
package com.gallarel.extention;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * cache HttpServletRequest in SessionContextHolder's thread local <br>
 * use as:
 * <listener>
 * <listener-class>com.gallarel.extention.SessionContextListener</listener-class>
 * </listener>
 *
 */
public class SessionContextListener implements ServletRequestListener {

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestListener#requestDestroyed(javax.servlet.ServletRequestEvent)
     */
	
    public void requestDestroyed(ServletRequestEvent requestEvent) {
        // Clearing here leaves the thread's slot empty for the next request it serves.
        SessionContextHolder.setRequest(null);
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestListener#requestInitialized(javax.servlet.ServletRequestEvent)
     */
    public void requestInitialized(ServletRequestEvent requestEvent) {
        if (!(requestEvent.getServletRequest() instanceof HttpServletRequest)) {
            throw new IllegalArgumentException("Request is not an HttpServletRequest: " +
                    requestEvent.getServletRequest());
        }

        try {
            // A request already bound to this thread is kept; the new one is stored only into an
            // empty slot. Non-HTTP requests are rejected above with IllegalArgumentException.
            if (SessionContextHolder.getRequest() == null) {
            	HttpServletRequest request = (HttpServletRequest) requestEvent.getServletRequest();
                SessionContextHolder.setRequest(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
