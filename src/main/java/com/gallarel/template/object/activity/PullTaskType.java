/*
 * Defines two pull task kinds, DYNAMIC and STATIC, as singleton instances with codes 1 and 2 and
 * names equal to the constant names. valueToType and stringToType look instances up by code or
 * name, toString and typeToString read the name from stringMap, and unknown input gives null.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**信息流拉式(pull)的任务类型 
 *
 */
public final class PullTaskType
implements Serializable 
{

  /**
   * DYNAMIC_TYPE and STATIC_TYPE are declared at the end of the class, but they are compile-time
   * constants whose values are inlined here. The instances therefore get 1 and 2 rather than 0.
   */
  public static final PullTaskType DYNAMIC = new PullTaskType(PullTaskType.DYNAMIC_TYPE);
  public static final PullTaskType STATIC = new PullTaskType(PullTaskType.STATIC_TYPE);

  public static final PullTaskType[] types = {DYNAMIC, STATIC};
    
  private static HashMap stringMap = new HashMap();
    
  static {
    stringMap.put(DYNAMIC, "DYNAMIC");  
    stringMap.put(STATIC, "STATIC");
  }
  
  /**
   * 类型值(value)转换成类型(如:DYNAMIC_TYPE-->DYNAMIC)
   * 
   * @param value 类型值
   * @return 类型
   */
  public static PullTaskType valueToType(int value)
  {
      if(value ==DYNAMIC_TYPE)  return DYNAMIC;
      else if(value ==STATIC_TYPE)  return STATIC;
      else return null;
  }
  
  /**
   * 类型名转类型(如:"DYNAMIC"-->DYNAMIC)
   * 
   * @param type 类型名
   * @return 类型
   */
  public static PullTaskType stringToType(String type) {
    for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
        PullTaskType m = (PullTaskType)iter.next();
        String v = (String)stringMap.get(m);
        if (v.equals(type)) return m;
    }
    return null;
  }
  
  private int value;
  
  private PullTaskType(int value)
  {
    this.value = value;
  }
  
  /**
   * 取类型号(int)
   * 
   * @return 类型号(int)
   */
    public int getValue()
  {
    return value;
  }
  
  public String toString()
  {
      return (String)stringMap.get(this);
  }
  
  public static String typeToString(PullTaskType type)
  {
      return (String)stringMap.get(type);
  }

  /**
   * 任务类型
   */
  public static final int DYNAMIC_TYPE = 1;
  public static final int STATIC_TYPE = 2;
}
