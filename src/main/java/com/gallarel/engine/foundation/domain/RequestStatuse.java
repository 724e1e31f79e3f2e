/*
 * Integer codes for a request's status: ready, checked out, completed.
 */
package com.gallarel.engine.foundation.domain;

public class RequestStatuse
 {
	public static final int _READY = 0;
	public static final int _CHECKEDOUT = 1;
	public static final int _COMPLETED = 2;
}
