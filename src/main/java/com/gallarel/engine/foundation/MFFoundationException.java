/*
 * Foundation-layer exception that can keep a causing Throwable in nestedException, which
 * getNestedException returns.
 */
package com.gallarel.engine.foundation;

import com.gallarel.api.MFException;

/**
* Define the general exception.
*/
public class MFFoundationException extends MFException {
	
	protected Throwable nestedException;

	public MFFoundationException() {
		
	}
	public MFFoundationException(String message) {
		super(MFException.WF_FOUNDATION_EXCEPTION, message);
	}

	public MFFoundationException(Throwable t) {
		// The message is copied from the cause, so a null t throws NullPointerException here.
		super(MFException.WF_FOUNDATION_EXCEPTION, t.getMessage());
		this.nestedException = t;
	}
	
	public MFFoundationException(String message, Throwable t){
		// This constructor passes the literal code 400, where the others pass
		// WF_FOUNDATION_EXCEPTION.
		super(400, message);
		this.nestedException = t;
	}
	
	public Throwable getNestedException() {
		return nestedException;
	}

}
