/*
 * Type-safe enum of three shared constants, each paired with its int code; valueToType maps a code
 * back to its constant.
 */
package com.gallarel.api.template.activity;

import java.io.Serializable;

/**
 * How an implementation activity is carried out: No, Tool or SubFlow (values 1 to 3).
 */
public final class ImplementationType implements Serializable {

	/**
	 * Each code is declared before its constant, so the constructor receives the code's value.
	 */
	public static final int NO_TYPE = 1;
	public static final ImplementationType NO = new ImplementationType(NO_TYPE);

	public static final int TOOL_TYPE = 2;
	public static final ImplementationType TOOL = new ImplementationType(TOOL_TYPE);

	public static final int SUBFLOW_TYPE = 3;
	public static final ImplementationType SUBFLOW = new ImplementationType(SUBFLOW_TYPE);

	private int value;

	private ImplementationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Unknown values return null.
	 */
	public static ImplementationType valueToType(int value) {
		// For example, valueToType(2) returns TOOL and valueToType(4) falls through to the last
		// line.
		if (value == NO_TYPE)
			return NO;
		if (value == TOOL_TYPE)
			return TOOL;
		if (value == SUBFLOW_TYPE)
			return SUBFLOW;
		return null;
	}
}
