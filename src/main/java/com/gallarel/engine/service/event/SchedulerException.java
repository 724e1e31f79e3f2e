package com.gallarel.engine.service.event;

/**
 * Failure of the scheduler or of one of its jobs; carries an error code and the cause.
 */
public class SchedulerException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = 0;

	public SchedulerException(String msg) {
		super(msg);
	}

	public SchedulerException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	public SchedulerException(Exception cause) {
		super(cause);
	}

	public SchedulerException(String msg, Exception cause) {
		super(msg, cause);
	}

	public SchedulerException(String msg, Exception cause, int errorCode) {
		super(msg, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
