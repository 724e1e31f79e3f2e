/*
 * Defines two push task kinds, CYCLE and EQUALLOAD, as singleton instances with codes 1 and 2 and
 * display names "Cycle" and "EqualLoad". Every lookup goes through the int codes or stringMap and
 * returns null for anything else.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**信息流推式(push)的任务类型 
 *
 */
public final class PushTaskType
implements Serializable 
{
    
    private int value;
    
    private PushTaskType(int value)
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
  
  /**
   * Reads stringMap, which the static block further down fills at class load, before any instance
   * method can be called.
   */
  public String toString()
  {
      return (String)stringMap.get(this);
  }
  
  public static String typeToString(PushTaskType type)
  {
      return (String)stringMap.get(type);
  }


  /**
   * 任务类型
   */
  public static final int CYCLE_TYPE = 1;
  public static final int EQUALLOAD_TYPE = 2;
  
  public static final PushTaskType CYCLE = new PushTaskType(PushTaskType.CYCLE_TYPE);
  public static final PushTaskType EQUALLOAD = new PushTaskType(PushTaskType.EQUALLOAD_TYPE);
  
  public static final PushTaskType[] types = {CYCLE, EQUALLOAD};
    
  private static HashMap stringMap = new HashMap();
  
  static {
    stringMap.put(CYCLE, "Cycle");  
    stringMap.put(EQUALLOAD, "EqualLoad");
  }
  
  /**
   * 类型值(value)转换成类型(如:CYCLE_TYPE-->CYCLE)
   * 
   * @param value 类型值
   * @return 类型
   */
  public static PushTaskType valueToType(int value)
  {
      if(value ==CYCLE_TYPE)  return CYCLE;
      else if(value ==EQUALLOAD_TYPE)  return EQUALLOAD;
      else return null;
  }
  
  /**
   * 类型名转类型(如:"Cycle"-->CYCLE)
   * 
   * @param type 类型名
   * @return 类型
   */
  public static PushTaskType stringToType(String type) {
    // The comparison is case-sensitive, so "cycle" or "CYCLE" gives null and only "Cycle" gives
    // CYCLE.
    for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
        PushTaskType m = (PushTaskType)iter.next();
        String v = (String)stringMap.get(m);
        if (v.equals(type)) return m;
    }
    return null;
  }
  

}
