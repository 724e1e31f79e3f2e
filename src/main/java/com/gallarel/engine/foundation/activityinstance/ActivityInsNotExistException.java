/*
 * Checked exception, carrying only a message, that six store methods declare.
 */
package com.gallarel.engine.foundation.activityinstance;

/**
* Define the ActivityInsNotExistException.
*/
public class ActivityInsNotExistException extends Exception {

	public ActivityInsNotExistException(String msg) {
		super(msg);
	}
}
