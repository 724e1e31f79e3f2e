package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Typed assignment kind with a private constructor, so the five constants are the only instances.
 * Stored or transmitted forms use getValue, from 1 to 5.
 */
public class AssignType
  implements Serializable
{
  public static final int ASSIGNED_TYPE = 1;
  public static final int SUBSTITUTE_TYPE = 2;
  public static final int TRANSFER_TYPE = 3;
  public static final int VIEWITEM_TYPE = 4;

  public static final int ASSISTITEM_TYPE = 5;

  public static final AssignType ASSIGNED = new AssignType(1);

  public static final AssignType SUBSTITUTE = new AssignType(2);

  public static final AssignType TRANSFER = new AssignType(3);

  public static final AssignType VIEWITEM = new AssignType(4);

  public static final AssignType ASSISTITEM = new AssignType(5);

  private int _value;
  /**
   * This must precede the static block that fills it. Moving it later would leave toString
   * returning null.
   */
  private static HashMap stringMap = new HashMap();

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
   * Any value outside 1..5 throws java.lang.Error, which catch (Exception) does not catch.
   */
  public static AssignType valueToType(int value) {
    switch (value)
    {
    case 1:
      return ASSIGNED;
    case 2:
      return SUBSTITUTE;
    case 3:
      return TRANSFER;
    case 4:
      return VIEWITEM;
    case 5:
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
   * Chinese display label; an unknown code yields the undefined label instead of failing.
   */
  public String toCNStr() {
    switch (this._value)
    {
    case 1:
      return "分派";
    case 2:
      return "委托";
    case 3:
      return "转交";
    case 4:
      return "浏览";
    case 5:
      return "协作";
    }
    return "未定义";
  }
}
