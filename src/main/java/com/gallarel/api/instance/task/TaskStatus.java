package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Typed task status with a private constructor; the six constants, valued 0 to 5, are the only
 * instances.
 */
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
  public static final TaskStatus UNDEFINED = new TaskStatus(0);

  public static final TaskStatus READY = new TaskStatus(1);

  public static final TaskStatus CLAIMED = new TaskStatus(2);

  public static final TaskStatus COMPLETED = new TaskStatus(3);

  public static final TaskStatus TERMINATED = new TaskStatus(4);

  public static final TaskStatus SUSPENDED = new TaskStatus(5);

  private int _value;
  /**
   * This must stay above the static block, or its initializer would wipe the filled map.
   */
  private static HashMap stringMap = new HashMap();

  private TaskStatus(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }
  public String toString() {
    return (String)stringMap.get(this);
  }

  /**
   * Named valueToStatus, unlike valueToType in the sibling classes. Any value outside 0..5 throws
   * java.lang.Error.
   */
  public static TaskStatus valueToStatus(int value) {
    switch (value)
    {
    case 0:
      return UNDEFINED;
    case 1:
      return READY;
    case 2:
      return CLAIMED;
    case 3:
      return COMPLETED;
    case 4:
      return TERMINATED;
    case 5:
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
   * CLAIMED has the Chinese label for locked. An unknown code falls back to the undefined label.
   */
  public String toCNStr() {
    switch (this._value)
    {
    case 0:
      return "未定义";
    case 1:
      return "就绪";
    case 2:
      return "锁定";
    case 3:
      return "完成";
    case 4:
      return "终止";
    case 5:
      return "暂停";
    }
    return "未定义";
  }
}
