/*
 * Name-based object lookup; callers must cast the returned Object themselves.
 */
package com.gallarel.api.integration;

public abstract interface SpringAdapterProxy {
	public abstract Object getBean(String name);
}
