package com.gallarel.engine.service.event;

import java.util.Date;

/**
 * Fires at a start time, then repeatCount more times every repeatInterval milliseconds.
 */
public class SimpleTrigger extends Trigger {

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
