/*
 * Defines three fixed completion kinds, codes 1 to 3, as singleton instances with English names in
 * a shared map and Chinese labels from a switch.
 */
package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

public class CompleteType
  implements Serializable
{
  private static final long serialVersionUID = 7235907935301526256L;
  public static final int COMPLETED_TYPE = 1;
  public static final int SUBSTITUTED_TYPE = 2;
  public static final int TRANSFERED_TYPE = 3;
  public static final CompleteType COMPLETED = new CompleteType(COMPLETED_TYPE);

  public static final CompleteType SUBSTITUTED = new CompleteType(SUBSTITUTED_TYPE);

  public static final CompleteType TRANSFERED = new CompleteType(TRANSFERED_TYPE);

  private int _value;
  /**
   * Populated once by the static block below, keyed by instance identity.
   */
  private static HashMap stringMap = new HashMap();

  private CompleteType(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }
  /**
   * Reads the name from the map, e.g. TRANSFERED gives "TRANSFERED".
   */
  public String toString() {
    return (String)stringMap.get(this);
  }

  /**
   * Maps 1, 2 and 3 to COMPLETED, SUBSTITUTED and TRANSFERED; any other code, e.g. 4, throws
   * java.lang.Error.
   */
  public static CompleteType valueToType(int value) {
    switch (value)
    {
    case COMPLETED_TYPE:
      return COMPLETED;
    case SUBSTITUTED_TYPE:
      return SUBSTITUTED;
    case TRANSFERED_TYPE:
      return TRANSFERED;
    }
    throw new Error("Enum out of range: [1..3]: " + value);
  }

  static {
    stringMap.put(COMPLETED, "COMPLETED");
    stringMap.put(SUBSTITUTED, "SUBSTITUTED");
    stringMap.put(TRANSFERED, "TRANSFERED");
  }

  /**
   * Unknown codes yield the undefined label rather than throwing.
   */
  public String toCNStr() {
    switch (this._value)
    {
    case COMPLETED_TYPE:
      return "完成";
    case SUBSTITUTED_TYPE:
      return "委托";
    case TRANSFERED_TYPE:
      return "转交";
    }
    return "未定义";
  }
}
