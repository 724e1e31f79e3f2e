/*
 * Foundation exception carrying a message. Its package-private constructor lets only classes in
 * this package create it.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.engine.foundation.MFFoundationException;

/**
 * 异常
 */
public class InvalidStatusException extends MFFoundationException {

	InvalidStatusException(String data) {
		super(data);
	}
}
