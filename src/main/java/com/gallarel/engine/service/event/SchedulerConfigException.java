package com.gallarel.engine.service.event;

/**
 * An exception that is thrown to indicate that there has been FATAL failure to
 * configure and initialize a scheduler instance.
 */
public class SchedulerConfigException extends SchedulerException {

	/**
	 * Create a <code>SchedulerConfigException</code> with the given message.
	 */
	public SchedulerConfigException(String msg) {
		// A configuration failure always carries error code 50, whichever constructor is used.
		super(msg, 50);
	}

	/**
	 * Create a <code>SchedulerConfigException</code> with the given message and
	 * cause.
	 */
	public SchedulerConfigException(String msg, Exception cause) {
		super(msg, cause);
		// The code is set after super because the message-and-cause parent constructor takes no
		// code.
		setErrorCode(50);
	}
}
