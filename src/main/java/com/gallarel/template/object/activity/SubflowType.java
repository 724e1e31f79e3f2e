/*
 * Defines three ways of calling a subflow, INSIDESAMEPKG, OUTSIDEBYPROCNAME and OUTSIDEBYPROCTID,
 * as singleton instances with codes 1 to 3. stringMap holds the name of each one. valueToType and
 * stringToType resolve a code or a name, toString returns the name, and unknown input gives null.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class SubflowType
implements Serializable 
{

  /**
   * 调用子流程方法
   */
  public static final int INSIDESAMEPKG_TYPE = 1;
  public static final int OUTSIDEBYPROCNAME_TYPE = 2;
  public static final int OUTSIDEBYPROCTID_TYPE = 3;
  
  public static final SubflowType INSIDESAMEPKG = new SubflowType(SubflowType.INSIDESAMEPKG_TYPE);
  public static final SubflowType OUTSIDEBYPROCNAME = new SubflowType(SubflowType.OUTSIDEBYPROCNAME_TYPE);
  public static final SubflowType OUTSIDEBYPROCTID = new SubflowType(SubflowType.OUTSIDEBYPROCTID_TYPE);

  public static final SubflowType[] types = {INSIDESAMEPKG, OUTSIDEBYPROCNAME, OUTSIDEBYPROCTID};
    
  private static HashMap stringMap = new HashMap();
    
  static {
    stringMap.put(INSIDESAMEPKG, "OutsideSamePkg");
    stringMap.put(OUTSIDEBYPROCNAME, "OutsideByProcName");
    stringMap.put(OUTSIDEBYPROCTID, "OutSideByProcTid");
  }
  
  /**
   * 类型值(value)转换成类型(如:OUTSIDEBYPROCNAME_TYPE-->OUTSIDEBYPROCNAME)
   * 
   * @param value 类型值
   * @return 类型
   */
  public static SubflowType valueToType(int value)
  {
      // For example 2 returns OUTSIDEBYPROCNAME, and 0 or 4 returns null.
      if(value ==INSIDESAMEPKG_TYPE)  return INSIDESAMEPKG;
      else if(value ==OUTSIDEBYPROCNAME_TYPE)  return OUTSIDEBYPROCNAME;
      else if(value ==OUTSIDEBYPROCTID_TYPE)  return OUTSIDEBYPROCTID;
      else return null;
  }
  
  /**
   * 类型名转类型(如:"OutsideByProcName"-->OUTSIDEBYPROCNAME)
   * 
   * @param type 类型名
   * @return 类型
   */
  public static SubflowType stringToType(String type) {
    // Matches the stored names exactly, including case: "OutSideByProcTid" with a capital S gives
    // OUTSIDEBYPROCTID, while "OutsideByProcTid" gives null.
    for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
        SubflowType m = (SubflowType)iter.next();
        String v = (String)stringMap.get(m);
        if (v.equals(type)) return m;
    }
    return null;
  }
  
  private int value;
  
  private SubflowType(int value)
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
   * Returns the name from stringMap, the same string stringToType accepts to get this instance
   * back.
   */
  public String toString()
  {
      return (String)stringMap.get(this);
  }

}
