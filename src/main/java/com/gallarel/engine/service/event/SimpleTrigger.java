package com.gallarel.engine.service.event;

import java.util.Date;

/**
 * Fires at a start time, then repeatCount more times every repeatInterval milliseconds (a
 * repeat count of -1 repeats until the end time).
 */
public class SimpleTrigger extends Trigger {

	public static final int REPEAT_INDEFINITELY = -1;

	private int repeatCount;
	private long repeatInterval;

	public SimpleTrigger(String name, String group, Date startTime, Date endTime, int repeatCount,
			long repeatInterval) {
		super(name, group, startTime, endTime);
		this.repeatCount = repeatCount;
		this.repeatInterval = repeatInterval;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}
}
