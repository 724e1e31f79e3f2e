package com.gallarel.app.api;

/**
 * A business rule refused the operation; the code names the rule (for example 207: the name is
 * already taken, 203: the logon name is already taken).
 */
public class BizException extends Exception {

	private static final long serialVersionUID = 1L;

	public BizException(int code) {
		super("business error " + code);
	}
}
