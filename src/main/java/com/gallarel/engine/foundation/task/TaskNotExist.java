/*
 * Checked exception for a missing task; its constructor is package-private, so only this package
 * can raise it.
 */
package com.gallarel.engine.foundation.task;

public class TaskNotExist extends Exception {

	TaskNotExist(String message) {
		super(message);
	}

}
