package com.gallarel.engine.service.event;

import java.util.HashMap;

/**
 * Values shared by all the jobs of a scheduler.
 */
public class SchedulerContext extends HashMap {
	private static final long serialVersionUID = 1L;
}
