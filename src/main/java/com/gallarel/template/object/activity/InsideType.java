/*
 * Models two inside kinds, PROCESS with code 1 and BLOCK with code 2, as fixed singleton instances
 * that each carry an int code and a display name. valueToType maps a code to its instance.
 * stringToMode and modeToString map between instances and the names held in stringMap, and
 * toString reads the same map. An unknown code or name yields null.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The types of process inside 
 *
 */
public final class InsideType
implements Serializable 
{
  public static final int PROCESS_TYPE = 1;
  public static final int BLOCK_TYPE = 2;
  
  public static final InsideType BLOCK = new InsideType(InsideType.BLOCK_TYPE);
  public static final InsideType PROCESS = new InsideType(InsideType.PROCESS_TYPE);

  public static final InsideType[] types = {BLOCK, PROCESS};
    
  /**
   * Keys are the two instances, compared by identity because the class does not override equals or
   * hashCode. The static block fills the map at class load, before any lookup can run.
   */
  private static HashMap stringMap = new HashMap();
    
  static {
    stringMap.put(BLOCK, "Block");  
    stringMap.put(PROCESS, "Process");
  }
  
  /**
   * 类型值(value)转换成类型(如:PROCESS_TYPE-->PROCESS)
   * 
   * @param value 类型值
   * @return 类型
   */
  public static InsideType valueToType(int value)
  {
      if(value ==PROCESS_TYPE)  return PROCESS;
      else if(value ==BLOCK_TYPE)  return BLOCK;
      else return null;
  }
  
  /**
   * 类型名转类型(如:"Process"-->PROCESS)
   * 
   * @param mode 类型名
   * @return 类型
   */
  public static InsideType stringToMode(String mode) {
    for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
        InsideType m = (InsideType)iter.next();
        String v = (String)stringMap.get(m);
        if (v.equals(mode)) return m;
    }
    return null;
  }
    
  
  public static String modeToString(InsideType mode)
  {
      return (String)stringMap.get(mode);
  }
  
  
  private int value;
  
  private InsideType(int value)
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

}
