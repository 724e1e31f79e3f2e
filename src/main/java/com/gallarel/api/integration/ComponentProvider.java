/*
 * Component callback run with a ComponentContext; failure surfaces as MFException.
 */
package com.gallarel.api.integration;

import com.gallarel.api.MFException;

public abstract interface ComponentProvider {
	public abstract void execute(ComponentContext ctx) throws MFException;
}
