/*
 * Requests ending in .jsp, .action, .html or .htm need a usable execution service, sought in this
 * order: a logon from matrixUserName and matrixUserPassword, a restore from sessionId, then the
 * one already kept in the HTTP session. Without one, the request is forwarded to /logon.jsp unless
 * it is a logon or logoff path. A service found by either of the first two routes is stored under
 * ExecutionService, so later requests find it in the session. Every request that reaches the chain
 * runs it between DBHelper.initConnection and closeConnection.
 */
package com.gallarel.admin.common.filter;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.security.ICrypto;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.util.Base64;
import com.gallarel.extention.DBHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// The session is created before the extension test, so even requests that skip the checks
		// below get one.
		HttpSession session = request.getSession(true);
		// The encoding must be set before any parameter is read, so the name, password and id
		// below are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		// Any other path, such as a stylesheet or image, skips every logon check and goes straight
		// to the chain.
		if (request.getRequestURI().endsWith(".jsp") || request.getRequestURI().endsWith(".action")
				|| request.getRequestURI().endsWith(".html") || request.getRequestURI().endsWith(".htm")) {
			MFExecutionService service = null;

			if (service == null) {
				String matrixUserName = request.getParameter("matrixUserName");
				String matrixUserPassword = request.getParameter("matrixUserPassword");
				if (matrixUserName != null && matrixUserName.trim().length() > 0) {

					// The literal text null counts as an absent name, so no logon is tried for it.
					if (!"null".equals(matrixUserName.trim())) {

						matrixUserName = Base64.decodeToString(matrixUserName);

						if (matrixUserPassword != null && matrixUserPassword.trim().length() > 0) {
							String passwordCRypTo = MFSystemProperties.getInstance().getPasswordCrypToImpl();
							ICrypto crypTo = null;
							try {
								// The crypto class named in the system properties is built by
								// reflection on each request that carries a password.
								crypTo = (ICrypto) Class.forName(passwordCRypTo).newInstance();
								matrixUserPassword = crypTo.decrypt(matrixUserPassword);
							} catch (Exception ee) {
								// the password is used as given when it cannot be decrypted
							}

						}
						service = MFExecutionAgent.getExecutionService();
						try {
							service.logon(matrixUserName, matrixUserPassword);
							session.setAttribute("ExecutionService", service);
						} catch (MFException e) {
							// a failed logon counts as no logon: the request goes on as without credentials
							service = null;
						}
					}
				}
			}

			if (service == null) {
				String sessionId = request.getParameter("sessionId");
				if (sessionId != null && sessionId.trim().length() > 0) {
					if (!"null".equals(sessionId.trim())) {
						// An MFException from the restore is not caught here, so it leaves
						// doFilter before the chain runs.
						service = MFExecutionAgent.restoreExecutionService(sessionId);
						session.setAttribute("ExecutionService", service);
					}
				}
			}

			if (service == null) {
				service = (MFExecutionService) session.getAttribute("ExecutionService");
			}

			if (service == null) {
				if (request.getRequestURI().endsWith("/logon.jsp")
						|| request.getRequestURI().endsWith("/logonAction.action")
						|| request.getRequestURI().endsWith("/logoffAction.action")) {
					// logon and logoff pages are reachable without a session
				} else {
					request.getRequestDispatcher("/logon.jsp").forward(request, response);
					return;
				}
			} else {
				// The attribute is removed first so the session route does not find the stale
				// service again on the next request.
				if (!service.isValidSession()) {
					session.removeAttribute("ExecutionService");
					request.getRequestDispatcher("/logon.jsp").forward(request, response);
					return;
				}

				MFUser mfUser = service.getMFUser();
				// A service with no user is dropped and the request forwarded, except on the logon
				// and logoff paths, where the service is kept and the request passes.
				if (mfUser == null) {
					if (!request.getRequestURI().endsWith("/logon.jsp")
							&& !request.getRequestURI().endsWith("/logonAction.action")
							&& !request.getRequestURI().endsWith("/logoffAction.action")) {
						session.removeAttribute("ExecutionService");
						request.getRequestDispatcher("/logon.jsp").forward(request, response);
						return;
					}
				}
			}
		}

		if (filterChain != null) {
			// one connection scope per request: what the request's code takes from DBHelper is closed after it
			DBHelper.initConnection();
			// The finally block closes the connection even when the chain throws.
			try {
				filterChain.doFilter(servletRequest, servletResponse);
			} finally {
				DBHelper.closeConnection();
			}
		}
	}

	@Override
	public void destroy() {

	}

}
