/*
 * Maps the integer status codes of an activity instance to one shared object per code, so statuses
 * can be compared with == and turned into English or Chinese labels. valueToStaus turns a stored
 * code into its constant, readResolve routes deserialized copies through it, and toString reads
 * the English label from stringMap, which the static block fills after all constants exist.
 */
package com.gallarel.api.instance.activity;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 活动实例状态
 * 
 */
public final class ActivityInsStatus implements Serializable {
	/**
	 * 未知
	 */
	public final static int _UNDEFINED = 0;

	/**
	 * 准备就绪
	 */
	public final static int _READY = 1;

	/**
	 * 当前持有：等待执行
	 */
	public final static int _CLAIMED = 2;

	/**
	 * 已完成
	 */
	public final static int _COMPLETED = 3;

	/**
	 * 已终止
	 */
	public final static int _TERMINATED = 4;

	/**
	 * 已暂停
	 */
	public final static int _SUSPENDED = 5;

	/**
	 * 已执行完
	 */
	public final static int _EXECUTED = 6;

	/**
	 * 执行中
	 */
	public final static int _RUNNING = 8;

	private ActivityInsStatus(int value) {
		_value = value;
	}

	/**
	 * Swaps a deserialized copy for the shared constant with the same code. stringMap is keyed by
	 * object identity because equals and hashCode are not overridden, so toString on an unswapped
	 * copy would find no entry and return null.
	 */
	private Object readResolve() throws ObjectStreamException {
		return valueToStaus(_value);
	}

	public int getValue() {
		return _value;
	}

	public String toString() {
		return (String) stringMap.get(this);
	}

	/**
	 * Returns the shared constant for a code. Codes with no constant, such as 7 or 9, throw an
	 * Error, which a catch of Exception does not intercept.
	 */
	public static ActivityInsStatus valueToStaus(int value) {
		switch (value) {
		case _UNDEFINED:
			return UNDEFINED;
		case _READY:
			return READY;
		case _CLAIMED:
			return CLAIMED;
		case _COMPLETED:
			return COMPLETED;
		case _TERMINATED:
			return TERMINATED;
		case _SUSPENDED:
			return SUSPENDED;
		case _EXECUTED:
			return EXECUTED;
		case _RUNNING:
			return RUNNING;
		default:
			throw new Error("Enum out of range: [0..8]: " + value);
		}
	}

	public final static ActivityInsStatus UNDEFINED = new ActivityInsStatus(
			_UNDEFINED);

	public final static ActivityInsStatus READY = new ActivityInsStatus(_READY);

	public final static ActivityInsStatus CLAIMED = new ActivityInsStatus(
			_CLAIMED);

	public final static ActivityInsStatus COMPLETED = new ActivityInsStatus(
			_COMPLETED);

	public final static ActivityInsStatus TERMINATED = new ActivityInsStatus(
			_TERMINATED);

	public final static ActivityInsStatus SUSPENDED = new ActivityInsStatus(
			_SUSPENDED);

	public final static ActivityInsStatus EXECUTED = new ActivityInsStatus(
			_EXECUTED);

	public final static ActivityInsStatus RUNNING = new ActivityInsStatus(
			_RUNNING);

	private int _value;

	private static HashMap stringMap = new java.util.HashMap();

	static {
		stringMap.put(UNDEFINED, "UnDefined");
		stringMap.put(READY, "Ready");
		stringMap.put(CLAIMED, "Claimed");
		stringMap.put(COMPLETED, "Completed");
		stringMap.put(TERMINATED, "Terminated");
		stringMap.put(SUSPENDED, "Suspended");
		stringMap.put(EXECUTED, "Executed");
		stringMap.put(RUNNING, "Running");
	}

	/**
	 * Switches on the raw code and never throws. 7 gets its own label here although no constant
	 * holds it, and any other unknown code falls back to the undefined label.
	 */
	public String toCNStr() {
		switch (_value) {
		case _UNDEFINED:
			return "未定义";
		case _READY:
			return "就绪";
		case _CLAIMED:
			return "锁定";
		case _COMPLETED:
			return "完成";
		case _TERMINATED:
			return "终止";
		case _SUSPENDED:
			return "暂停";
		case _EXECUTED:
			return "已执行";
		case _RUNNING:
			return "运行";
		case 7:
			return "错误";
		default:
			return "未定义";
		}
	}
}
