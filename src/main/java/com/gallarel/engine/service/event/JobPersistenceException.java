package com.gallarel.engine.service.event;

/**
 * An exception that is thrown to indicate that there was an error performing
 * some persistence task, such as storing or retrieving a Job.
 */
public class JobPersistenceException extends SchedulerException {

	/**
	 * Create a <code>JobPersistenceException</code> with the given message.
	 */
	public JobPersistenceException(String msg) {
		super(msg);
		// Without an explicit code, the error code defaults to 400. It is set after super because
		// that parent constructor takes no code.
		setErrorCode(400);
	}

	/**
	 * Create a <code>JobPersistenceException</code> with the given message and
	 * error code.
	 */
	public JobPersistenceException(String msg, int errorCode) {
		super(msg, errorCode);
	}

	/**
	 * Create a <code>JobPersistenceException</code> with the given message and
	 * cause.
	 */
	public JobPersistenceException(String msg, Exception cause) {
		super(msg, cause);
		// The same default of 400 applies when only a cause is given.
		setErrorCode(400);
	}

	public JobPersistenceException(String msg, Exception cause, int errorCode) {
		super(msg, cause, errorCode);
	}
}
