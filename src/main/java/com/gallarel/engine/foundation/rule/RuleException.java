package com.gallarel.engine.foundation.rule;

import java.io.Serializable;

/**
 * <p>
 * Title: Rule exception class.
 * </p>
 */
public class RuleException extends java.lang.RuntimeException implements
		Serializable {

	public RuleException(String msg) {
		super(msg);
	}
}
