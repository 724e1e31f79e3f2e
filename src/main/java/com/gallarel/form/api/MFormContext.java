package com.gallarel.form.api;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.extention.SessionContextHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The form platform's context of the current request: the user, the request and the session come
 * from SessionContextHolder (bound to the request's thread), the settings from MFSystemProperties
 * and the services from the Spring context. With no request bound on the thread (engine threads,
 * scheduler), the readers return null and the writers do nothing.
 */
public class MFormContext {

	/** session attribute of the logged-on user's execution service (set by LoginFilter) */
	public static final String EXECUTION_SERVICE = "ExecutionService";
	/** session attribute of a user set through setUser */
	public static final String USER = "MFormContext.user";
	/** session attribute of the phase set through setPhaseId */
	public static final String PHASE_ID = "MFormContext.phaseId";

	private static final FormProperties formProperties = new FormProperties();

	public static Object getService(String name) {
		return SpringAdapter.getBean(name);
	}

	/**
	 * the user set through setUser, else the user of the session's execution service
	 */
	public static MFUser getUser() {
		HttpSession session = SessionContextHolder.getSession();
		if (session == null) {
			return null;
		}
		MFUser user = (MFUser) session.getAttribute(USER);
		if (user == null) {
			MFExecutionService service = (MFExecutionService) session.getAttribute(EXECUTION_SERVICE);
			if (service != null) {
				user = service.getMFUser();
			}
		}
		return user;
	}

	public static void setUser(MFUser user) {
		HttpSession session = SessionContextHolder.getSession();
		if (session != null) {
			session.setAttribute(USER, user);
		}
	}

	public static int getPhaseId() {
		HttpSession session = SessionContextHolder.getSession();
		Object phase = session == null ? null : session.getAttribute(PHASE_ID);
		return phase == null ? 0 : ((Integer) phase).intValue();
	}

	public static void setPhaseId(int phaseId) {
		HttpSession session = SessionContextHolder.getSession();
		if (session != null) {
			session.setAttribute(PHASE_ID, Integer.valueOf(phaseId));
		}
	}

	public static String getParameter(String name) {
		HttpServletRequest request = SessionContextHolder.getRequest();
		return request == null ? null : request.getParameter(name);
	}

	public static Object getRequestAttribute(String name) {
		HttpServletRequest request = SessionContextHolder.getRequest();
		return request == null ? null : request.getAttribute(name);
	}

	public static void setRequestAttribute(String name, Object value) {
		HttpServletRequest request = SessionContextHolder.getRequest();
		if (request != null) {
			request.setAttribute(name, value);
		}
	}

	public static Object getSessionAttribute(String name) {
		HttpSession session = SessionContextHolder.getSession();
		return session == null ? null : session.getAttribute(name);
	}

	public static FormProperties getFormProperties() {
		return formProperties;
	}

	/**
	 * The form platform's settings, read from the engine's configuration.
	 */
	public static class FormProperties {

		/** the database type's name as the configuration gives it, e.g. "MySql" or "Oracle" */
		public String getDbType() {
			MFSystemProperties props = MFSystemProperties.getInstance();
			return props == null || props.getRDBMSType() == null ? null : props.getRDBMSType().toString();
		}

		/**
		 * the upload folder set by the system property "matrix.fileUploadPath"; null when unset, so
		 * that callers use the web application's /upload/ folder
		 */
		public String getFileUploadPath() {
			return System.getProperty("matrix.fileUploadPath");
		}
	}
}
