package com.gallarel.mybatis;

/**
 * Per-thread flag telling the data layer that the statements of the running request go through the
 * MyBatis mappers instead of the entity mappings. Off unless set.
 */
public class MyBatisThreadContext {

	private static final ThreadLocal<Boolean> flag = new ThreadLocal<Boolean>();

	public static void setMybatisFlag(boolean value) {
		flag.set(Boolean.valueOf(value));
	}

}
