/*
 * Models task status as six singleton constants with contiguous codes 0 to 5, each with an English
 * name in a shared map and a Chinese label from a switch; valueToStatus maps a code back to its
 * constant.
 */
package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

public final class TaskStatus
  implements Serializable
{
  private static final long serialVersionUID = 9057855858570373771L;
  public static final int _UNDEFINED = 0;
  public static final int _READY = 1;
  public static final int _CLAIMED = 2;
  public static final int _COMPLETED = 3;
  public static final int _TERMINATED = 4;
  public static final int _SUSPENDED = 5;
  public static final TaskStatus UNDEFINED = new TaskStatus(_UNDEFINED);

  public static final TaskStatus READY = new TaskStatus(_READY);

  public static final TaskStatus CLAIMED = new TaskStatus(_CLAIMED);

  public static final TaskStatus COMPLETED = new TaskStatus(_COMPLETED);

  public static final TaskStatus TERMINATED = new TaskStatus(_TERMINATED);

  public static final TaskStatus SUSPENDED = new TaskStatus(_SUSPENDED);

  private int _value;
  /**
   * Keyed by instance identity and filled by the static block after all six constants exist, so
   * toString works on each constant.
   */
  private static HashMap stringMap = new HashMap();

  private TaskStatus(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }
  /**
   * Returns the English name, e.g. CLAIMED gives "Claimed".
   */
  public String toString() {
    return (String)stringMap.get(this);
  }

  /**
   * Codes 0 to 5 return a constant; any other, e.g. 6, throws java.lang.Error.
   */
  public static TaskStatus valueToStatus(int value) {
    switch (value)
    {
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
    }
    throw new Error("Enum out of range: [0..8]: " + value);
  }

  static {
    stringMap.put(UNDEFINED, "UnDefined");
    stringMap.put(READY, "Ready");
    stringMap.put(CLAIMED, "Claimed");
    stringMap.put(COMPLETED, "Completed");
    stringMap.put(TERMINATED, "Terminated");
    stringMap.put(SUSPENDED, "Suspended");
  }

  /**
   * Each known code has its own label; unknown codes share the undefined label.
   */
  public String toCNStr() {
    switch (this._value)
    {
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
    }
    return "未定义";
  }
}
