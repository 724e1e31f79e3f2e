/*
 * Models four task kinds, codes 1 to 4, as singleton constants with English names in a shared map
 * and Chinese labels from a switch; stringToType and valueToType map names and codes back to
 * constants.
 */
package com.gallarel.api.instance.task;

import java.io.Serializable;
import java.util.HashMap;

public class TaskType
  implements Serializable
{
  private static final long serialVersionUID = 1L;
  public static final int USER_TYPE = 1;
  public static final int DEP_TYPE = 2;
  public static final int ROLE_TYPE = 3;

  public static final int DEPANDROLE_TYPE = 4;

  public static final TaskType USER = new TaskType(USER_TYPE);

  public static final TaskType DEP = new TaskType(DEP_TYPE);

  public static final TaskType ROLE = new TaskType(ROLE_TYPE);

  public static final TaskType DEPANDROLE = new TaskType(DEPANDROLE_TYPE);

  private int _value;
  /**
   * No toString reads this map, so it serves only stringToType, and toString on a constant gives
   * Object's default form.
   */
  private static HashMap stringMap = new HashMap();

  private TaskType(int value) {
    this._value = value;
  }

  public int getValue() {
    return this._value;
  }

  /**
   * Case-sensitive: "Role" returns ROLE, while "role" or null returns null, as equals on the
   * stored name is false.
   */
  public static TaskType stringToType(String name) {
    // the map is keyed by type, so look the name up among the values
    for (Object key : stringMap.keySet()) {
      if (stringMap.get(key).equals(name)) {
        return (TaskType)key;
      }
    }
    return null;
  }

  /**
   * Codes outside 1 to 4, e.g. 5, throw java.lang.Error.
   */
  public static TaskType valueToType(int value) {
    switch (value)
    {
    case USER_TYPE:
      return USER;
    case DEP_TYPE:
      return DEP;
    case ROLE_TYPE:
      return ROLE;
    case DEPANDROLE_TYPE:
      return DEPANDROLE;
    }
    throw new Error("Enum out of range: [1..2]: " + value);
  }

  static
  {
    stringMap.put(DEPANDROLE, "DepAndRole");
    stringMap.put(USER, "User");
    stringMap.put(DEP, "Dep");
    stringMap.put(ROLE, "Role");
  }

  public String toCNStr()
  {
    switch (this._value)
    {
    case 0:
      return "未定义";
    case USER_TYPE:
      return "用户";
    case DEP_TYPE:
      return "部门";
    case ROLE_TYPE:
      return "角色";
    case DEPANDROLE_TYPE:
      return "部门和角色";
    }
    return "未定义";
  }
}
