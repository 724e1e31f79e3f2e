package com.gallarel.engine.service;

import com.gallarel.api.MFException;

/**
 * Raised inside the engine's services (connections, requests, evaluation); carries the code
 * WF_SERVICE_EXCEPTION and the cause.
 */
public class MFServiceException extends MFException {
	private static final long serialVersionUID = 1L;

	public MFServiceException(String message) {
		super(WF_SERVICE_EXCEPTION, message);
	}

	public MFServiceException(String message, Exception cause) {
		super(WF_SERVICE_EXCEPTION, message, cause);
		initCause(cause);
	}

	public MFServiceException(Exception cause) {
		this(cause == null ? null : cause.getMessage(), cause);
	}
}
