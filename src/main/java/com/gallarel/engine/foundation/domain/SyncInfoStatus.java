/*
 * Two-state status type, running or finished, with a shared instance per int code and
 * valueToStatus mapping codes back to those instances.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

public final class SyncInfoStatus implements Serializable {
	public static final int _RUNNING = 0;

	public static final int _FINISHED = 1;


	private int _value = 0;

	public static final SyncInfoStatus RUNNING = new SyncInfoStatus(_RUNNING);

	public static final SyncInfoStatus FINISHED = new SyncInfoStatus(_FINISHED);

	private SyncInfoStatus(final int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}

	/**
	 * Codes other than 0 and 1 throw java.lang.Error instead of returning null, so
	 * valueToStatus(2) fails.
	 */
	public static SyncInfoStatus valueToStatus(int value) {
		switch (value) {
		case _RUNNING:
			return RUNNING;
		case _FINISHED:
			return FINISHED;
		default:
			throw new Error("Enum out of range: [0..1]: "
					+ value);
		}
	}
}
