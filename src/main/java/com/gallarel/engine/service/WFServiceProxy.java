package com.gallarel.engine.service;

import com.gallarel.engine.foundation.domain.SessionVO;
import com.gallarel.engine.message.MFMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the requests of one module to a fresh instance of its service bean (the beans keep
 * per-request state in fields), with the user of the request's session, and turns an escaping
 * exception into a failed response.
 */
public class WFServiceProxy {

	private static final Log log = LogFactory.getLog("MatrixLogic");

	private final String module;

	private final Class beanClass;

	public WFServiceProxy(String module, Class beanClass) {
		this.module = module;
		this.beanClass = beanClass;
	}

	public ServiceResponse handleRequest(ServiceRequest request) {
		MFServiceBean bean;
		try {
			bean = (MFServiceBean) beanClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			log.fatal("unable to create the service bean of module " + module, e);
			return new ServiceResponse(412, MFMessage.getInstance().get("ServiceProxy.InvalidProxy"), e);
		}
		try {
			if (request.getWFUser() == null && request.getSessionId() != null
					&& !ServiceConstants.MODULE_AUTHENTICATION.equals(module)
					&& !ServiceConstants.MODULE_SESSION.equals(module)) {
				// the caller is known by its session: the services read the user from the request
				ServiceRequest check = new ServiceRequest();
				check.setModule(ServiceConstants.MODULE_SESSION);
				check.setService(ServiceConstants.SERVICE_CHECK_SESSION);
				check.setSessionId(request.getSessionId());
				ServiceResponse checked = check.send();
				if (checked.isFailed()) {
					return checked;
				}
				request.setWFUser(((SessionVO) checked.getReturnData("session")).getWFUser());
			}
			ServiceResponse response = bean.handleRequest(request);
			if (response == null) {
				return new ServiceResponse(402, MFMessage.getInstance().get("Common.InvalidService")
						+ ": " + request.getService());
			}
			return response;
		} catch (RuntimeException e) {
			log.error("service " + module + "." + request.getService() + " failed", e);
			return new ServiceResponse(412, MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
}
