package com.gallarel.engine.service;

/**
 * A participant or administrator names a process variable that has no value.
 */
public class NullVariableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NullVariableException(String message) {
		super(message);
	}
}
