package com.gallarel.engine.service.event;

import java.util.HashMap;

/**
 * The named values a job is scheduled with; stored with the job and handed to it when it runs.
 */
public class JobDataMap extends HashMap {
	private static final long serialVersionUID = 1L;

	public JobDataMap() {
		super();
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}
}
