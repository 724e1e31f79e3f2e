package com.gallarel.template.object.activity;

/**
 * system automatically implement the Activity<br>
 * This is just a marker interface, AbstractImplementation interface does not declare
 * any methods, all we want to do is let the developers more clearly understand our
 * design<br>
 * <br>
 *
 */
public interface AbstractImplementation {
	// no methods
}
