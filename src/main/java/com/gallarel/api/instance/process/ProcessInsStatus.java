/*
 * Models process-instance status as a closed set of singleton constants, each pairing an int code
 * with an English name kept in a shared map and a Chinese label chosen by a switch. valueToType
 * and stringToType map codes and names back to the constants, and toString reads the map.
 */
package com.gallarel.api.instance.process;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ProcessInsStatus
  implements Serializable
{
  public static final int _UNDEFINED = 0;
  public static final int _READY = 1;
  public static final int _RUNNING = 2;
  public static final int _COMPLETED = 3;
  public static final int _TERMINATED = 4;
  public static final int _SUSPENDED = 5;
  /**
   * Codes run 0 to 5 and then 7; no constant uses 6.
   */
  public static final int _DELETED = 7;
  public static final ProcessInsStatus UNDEFINED = new ProcessInsStatus(_UNDEFINED);

  public static final ProcessInsStatus READY = new ProcessInsStatus(_READY);

  public static final ProcessInsStatus RUNNING = new ProcessInsStatus(_RUNNING);

  public static final ProcessInsStatus COMPLETED = new ProcessInsStatus(_COMPLETED);

  public static final ProcessInsStatus TERMINATED = new ProcessInsStatus(_TERMINATED);

  public static final ProcessInsStatus SUSPENDED = new ProcessInsStatus(_SUSPENDED);

  public static final ProcessInsStatus DELETED = new ProcessInsStatus(_DELETED);
  private int _value;
  /**
   * Keyed by the constant instances by identity; it is declared after them, so by textual
   * initialization order it exists before the static block fills it.
   */
  private static HashMap stringMap = new HashMap();

  private ProcessInsStatus(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }
  public String toString() {
    return (String)stringMap.get(this);
  }
  /**
   * Case-sensitive match against the English names: "Running" returns RUNNING, but "RUNNING" or
   * null returns null.
   */
  public static ProcessInsStatus stringToType(String type) {
    Iterator i = stringMap.keySet().iterator();
    while (i.hasNext()) {
      ProcessInsStatus key = (ProcessInsStatus)i.next();
      String stringValue = (String)stringMap.get(key);
      if (stringValue.equals(type)) {
        return key;
      }
    }
    return null;
  }

  /**
   * Any code other than 0 to 5 or 7, e.g. 6, throws java.lang.Error, which a catch of Exception
   * does not stop.
   */
  public static ProcessInsStatus valueToType(int value) {
    switch (value)
    {
    case _UNDEFINED:
      return UNDEFINED;
    case _READY:
      return READY;
    case _RUNNING:
      return RUNNING;
    case _COMPLETED:
      return COMPLETED;
    case _TERMINATED:
      return TERMINATED;
    case _SUSPENDED:
      return SUSPENDED;
    case _DELETED:
      return DELETED;
    }
    throw new Error("Enum out of range: [0..9]: " + value);
  }

  static
  {
    stringMap.put(UNDEFINED, "UnDefined");
    stringMap.put(READY, "Ready");
    stringMap.put(RUNNING, "Running");
    stringMap.put(COMPLETED, "Completed");
    stringMap.put(TERMINATED, "Terminated");
    stringMap.put(SUSPENDED, "Suspended");

    stringMap.put(DELETED, "Deleted");
  }

  /**
   * Other codes fall through to the same label as UNDEFINED.
   */
  public String toCNStr() {
    switch (this._value)
    {
    case _UNDEFINED:
      return "未定义";
    case _READY:
      return "就绪";
    case _RUNNING:
      return "运行";
    case _COMPLETED:
      return "完成";
    case _TERMINATED:
      return "终止";
    case _SUSPENDED:
      return "暂停";
    case _DELETED:
      return "已删除";
    case 8:
      return "系统错误";
    }
    return "未定义";
  }
}
