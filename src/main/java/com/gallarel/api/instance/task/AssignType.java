/*
 * Defines five fixed assignment kinds as singleton instances with codes 1 to 5, each with an
 * English name in a shared map and a Chinese label; valueToType turns a stored code back into its
 * instance.
 */
package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

public class AssignType
  implements Serializable
{
  public static final int ASSIGNED_TYPE = 1;
  public static final int SUBSTITUTE_TYPE = 2;
  public static final int TRANSFER_TYPE = 3;
  public static final int VIEWITEM_TYPE = 4;

  public static final int ASSISTITEM_TYPE = 5;

  public static final AssignType ASSIGNED = new AssignType(ASSIGNED_TYPE);

  public static final AssignType SUBSTITUTE = new AssignType(SUBSTITUTE_TYPE);

  public static final AssignType TRANSFER = new AssignType(TRANSFER_TYPE);

  public static final AssignType VIEWITEM = new AssignType(VIEWITEM_TYPE);

  public static final AssignType ASSISTITEM = new AssignType(ASSISTITEM_TYPE);

  private int _value;
  /**
   * Filled by the static block after all five constants exist; lookups go by instance identity.
   */
  private static HashMap stringMap = new HashMap();

  /**
   * Private, so no other class can call new; callers compare against the five constants.
   */
  private AssignType(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }
  public String toString() {
    return (String)stringMap.get(this);
  }

  /**
   * Codes outside 1 to 5, e.g. 0, throw java.lang.Error rather than returning null.
   */
  public static AssignType valueToType(int value) {
    switch (value)
    {
    case ASSIGNED_TYPE:
      return ASSIGNED;
    case SUBSTITUTE_TYPE:
      return SUBSTITUTE;
    case TRANSFER_TYPE:
      return TRANSFER;
    case VIEWITEM_TYPE:
      return VIEWITEM;
    case ASSISTITEM_TYPE:
      return ASSISTITEM;
    }
    throw new Error("Enum out of range: [1..5]: " + value);
  }

  static {
    stringMap.put(ASSIGNED, "ASSIGNED");
    stringMap.put(SUBSTITUTE, "SUBSTITUTE");
    stringMap.put(TRANSFER, "TRANSFER");
    stringMap.put(VIEWITEM, "VIEWITEM");
    stringMap.put(ASSISTITEM, "ASSISTITEM");
  }

  /**
   * Switches on the code, not the map, so unknown codes yield the undefined label.
   */
  public String toCNStr() {
    switch (this._value)
    {
    case ASSIGNED_TYPE:
      return "分派";
    case SUBSTITUTE_TYPE:
      return "委托";
    case TRANSFER_TYPE:
      return "转交";
    case VIEWITEM_TYPE:
      return "浏览";
    case ASSISTITEM_TYPE:
      return "协作";
    }
    return "未定义";
  }
}
