package com.gallarel.app.api;

/**
 * The application's per-thread context: whether the queries of the running request may be answered
 * from the query cache. Off unless set.
 */
public class AppContext {

	private static final ThreadLocal<Boolean> queryCached = new ThreadLocal<Boolean>();

	public static boolean isQueryCached() {
		Boolean flag = queryCached.get();
		return flag != null && flag.booleanValue();
	}

	public static void setQueryCachedFlag(boolean flag) {
		queryCached.set(Boolean.valueOf(flag));
	}
}
