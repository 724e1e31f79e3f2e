package com.gallarel.api.instance.activity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Type-safe enum of how an activity starts or finishes: 1 automatic, 2 manual. The names are the
 * XPDL StartMode / FinishMode texts.
 */
public final class AutomationMode implements Serializable {

	private AutomationMode(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	public static AutomationMode valueToType(int value) {
		switch (value) {
		case _AUTOMATIC_TYPE:
			return AUTOMATIC;
		case _MANUAL_TYPE:
			return MANUAL;
		default:
			throw new Error("Enum out of range: [1..2]: " + value);
		}
	}

	/**
	 * Reads the XPDL text, in any case.
	 */
	public static AutomationMode stringToMode(String mode) {
		String text = mode.trim();
		if ("Automatic".equalsIgnoreCase(text)) {
			return AUTOMATIC;
		}
		if ("Manual".equalsIgnoreCase(text)) {
			return MANUAL;
		}
		throw new Error("Unknown automation mode: " + mode);
	}

	public final static int _AUTOMATIC_TYPE = 1;

	public final static int _MANUAL_TYPE = 2;

	private static final long serialVersionUID = 1L;

	private int _value;

	private static HashMap stringMap = new HashMap();

	public final static AutomationMode AUTOMATIC = new AutomationMode(_AUTOMATIC_TYPE);

	public final static AutomationMode MANUAL = new AutomationMode(_MANUAL_TYPE);

	static {
		stringMap.put(AUTOMATIC, "Automatic");
		stringMap.put(MANUAL, "Manual");
	}

	/**
	 * Deserialized copies resolve to the shared constants, so identity comparisons keep working.
	 */
	private Object readResolve() {
		return valueToType(_value);
	}
}
