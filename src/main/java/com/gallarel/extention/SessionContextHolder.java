/*
 * Holds the current HttpServletRequest for each thread. SessionContextListener and
 * SessionContextHelper set it, and any code on that thread can read it.
 */
package com.gallarel.extention;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionContextHolder {
	private static final ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();

	/**
	 * use as: SessionContextHolder.getRequest().getSession().getAttribute(
	 * "name" );
	 * 
	 * @return
	 */
	public static HttpServletRequest getRequest() {
		return requestLocal.get();
	}

	/**
	 * listener used
	 * 
	 * @param request
	 */
	protected static void setRequest(HttpServletRequest request) {
		if (requestLocal != null) {
			requestLocal.set(request);
		}
	}

	/**
	 * get Session
	 * 
	 * @return
	 */
	public static HttpSession getSession() {
		if (requestLocal.get() != null) {
			// getSession() with no argument creates a session when the request has none. Without a
			// bound request this method returns null instead.
			return requestLocal.get().getSession();
		} else {
			return null;
		}
	}
}
