/*
 * Represents activity instance types as fixed shared objects, one per code. valueToType turns a
 * code into its constant, readResolve keeps deserialized copies identical to those constants, and
 * toString reads an English label from stringMap.
 */
package com.gallarel.api.instance.activity;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

public final class ActivityInsType implements Serializable {

	private ActivityInsType(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	/**
	 * Replaces a deserialized copy with the matching shared constant.
	 */
	private Object readResolve() throws ObjectStreamException {
		// The swap matters because stringMap is keyed by identity, so toString on a fresh copy
		// would return null.
		return valueToType(_value);
	}

	/**
	 * The codes are not contiguous. For example, valueToType(6) returns IMPL_NON_INTERACTIVE_APP,
	 * while 5, 7, 8 and anything outside 1..9 throw an Error rather than an exception.
	 */
	public static ActivityInsType valueToType(int value) {
		switch (value) {
		case _ROUTE_TYPE:
			return ROUTE;
		case _BLOCK_TYPE:
			return BLOCK;
		case _IMPL_SUBFLOW_TYPE:
			return IMPL_SUBFLOW;
		case _IMPL_INTERACTIVE_APP_TYPE:
			return IMPL_INTERACTIVE_APP;
		case _IMPL_NON_INTERACTIVE_APP_TYPE:
			return IMPL_NON_INTERACTIVE_APP;
		case _IMPL_NO_TYPE:
			return IMPL_NO;
		default:
			throw new Error("Enum out of range: [1..7]: " + value);
		}
	}

	public final static int _ROUTE_TYPE = 1;

	public final static int _BLOCK_TYPE = 2;

	public final static int _IMPL_SUBFLOW_TYPE = 3;

	public final static int _IMPL_INTERACTIVE_APP_TYPE = 4;

	public final static int _IMPL_NON_INTERACTIVE_APP_TYPE = 6;

	public final static int _IMPL_NO_TYPE = 9;

	private static final long serialVersionUID = 2642589375887590532L;

	// fields ////////////////////////////////////////////////////////
	private int _value;

	/**
	 * Declared before the constants and filled by the static block after them, so it holds all six
	 * constants before any toString call.
	 */
	private static HashMap stringMap = new HashMap();

	public final static ActivityInsType ROUTE = new ActivityInsType(_ROUTE_TYPE);

	public final static ActivityInsType BLOCK = new ActivityInsType(_BLOCK_TYPE);

	/**
	 * 实现类，子流程
	 */
	public final static ActivityInsType IMPL_SUBFLOW = new ActivityInsType(
			_IMPL_SUBFLOW_TYPE);

	/**
	 * 实现类，应用程序-交互
	 */
	public final static ActivityInsType IMPL_INTERACTIVE_APP = new ActivityInsType(
			_IMPL_INTERACTIVE_APP_TYPE);

	/**
	 * 实现类，应用程序-非交互
	 */
	public final static ActivityInsType IMPL_NON_INTERACTIVE_APP = new ActivityInsType(
			_IMPL_NON_INTERACTIVE_APP_TYPE);

	public final static ActivityInsType IMPL_NO = new ActivityInsType(
			_IMPL_NO_TYPE);

	static {
		stringMap.put(ROUTE, "Route Activity");
		stringMap.put(BLOCK, "Block Activity");
		stringMap.put(IMPL_SUBFLOW, "Subflow Activity");
		stringMap.put(IMPL_INTERACTIVE_APP, "Interactive Application Component");
		stringMap.put(IMPL_NON_INTERACTIVE_APP,
				"Non Interactive Application Component");
		stringMap.put(IMPL_NO, "No");
	}
}
