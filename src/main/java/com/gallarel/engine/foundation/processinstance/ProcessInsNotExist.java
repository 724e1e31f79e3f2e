/*
 * Checked exception for a missing process instance; constructible only within this package.
 */
package com.gallarel.engine.foundation.processinstance;

public class ProcessInsNotExist extends Exception {
	ProcessInsNotExist(String message) {
		super(message);
	}
}
