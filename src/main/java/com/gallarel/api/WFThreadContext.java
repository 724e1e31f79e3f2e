/*
 * Per-thread holders for a business-type flag, a business type and a department id. Each value is
 * seen only by the thread that set it and stays until that thread sets it again, and isBizType
 * reads false when the flag was never set.
 */
package com.gallarel.api;

public class WFThreadContext {

	private static final ThreadLocal<Boolean> isBizType = new ThreadLocal<Boolean>();
	private static final ThreadLocal<String> bizType = new ThreadLocal<String>();
	private static final ThreadLocal<String> depId = new ThreadLocal<String>();
	
	public static boolean isBizType() {
		Boolean b = isBizType.get();
		if(b == null){
			return false;
		}
		return isBizType.get();
	}

	public static void setIsBizType(boolean b) {
		isBizType.set(b);
	}

	public static String getBizType() {
		return bizType.get();
	}

	public static void setBizType(String value) {
		bizType.set(value);
	}

	public static String getDepId() {
		return depId.get();
	}

	public static void setDepId(String value){
		depId.set(value);
	}
	
}
