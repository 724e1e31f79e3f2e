/*
 * Defines four ways a stop activity ends a flow, as the inline comments put it: complete all,
 * terminate, complete one of them, and complete this branch. Each is a singleton holding a code
 * from 1 to 4. stringMap stores camel-case names that differ from the constant names. valueToType,
 * stringToType, typeToString and toString translate between codes, instances and names, and return
 * null outside the set.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**活动类型:停止(Stop Type)
 *
 */
public final class StopType
implements Serializable 
{
    
    /**
     * 类型
     */
    public static final int COMPLETE_ALL_TYPE = 1;
    public static final int TERMINATE_TYPE = 2;
    public static final int COMPLETE_OR_TYPE = 3;
    public static final int COMPLETE_BRANCH_TYPE = 4;
    
    
    private int value;
    
    /** Creates a new instance of StopType */
    private StopType(int value)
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

    //全部完成
    public static final StopType COMPLETE_ALL = new StopType(StopType.COMPLETE_ALL_TYPE);

    //终止
    public static final StopType TERMINATE = new StopType(StopType.TERMINATE_TYPE);

    //完成其中之一
    public static final StopType COMPLETE_OR = new StopType(StopType.COMPLETE_OR_TYPE);
    
    //完成本分支
    public static final StopType COMPLETE_BRANCH = new StopType(StopType.COMPLETE_BRANCH_TYPE);

    /**
     * Ordered by code, so types[i].getValue() is i + 1 for each of the four entries.
     */
    public static final StopType[] types = 
        {COMPLETE_ALL, TERMINATE, COMPLETE_OR, COMPLETE_BRANCH};
        
    private static HashMap stringMap = new HashMap();
        
    static {
        // These stored names are what stringToType matches: "completeAND" gives COMPLETE_ALL,
        // while "COMPLETE_ALL" gives null.
        stringMap.put(COMPLETE_ALL, "completeAND");  
        stringMap.put(TERMINATE, "terminate");
        stringMap.put(COMPLETE_OR, "completeOR");  
        stringMap.put(COMPLETE_BRANCH, "completeBranch");
    }
    
    /**
     * 类型值(value)转换成类型(如:TERMINATE_TYPE-->TERMINATE)
     * 
     * @param value 类型值
     * @return 类型
     */
    public static StopType valueToType(int value)
    {
      // For example 3 returns COMPLETE_OR, and 0 or 5 returns null.
      if(value ==COMPLETE_ALL_TYPE)  return COMPLETE_ALL;
      else if(value ==TERMINATE_TYPE)  return TERMINATE;
      else if(value ==COMPLETE_OR_TYPE)  return COMPLETE_OR;
      else if(value ==COMPLETE_BRANCH_TYPE)  return COMPLETE_BRANCH;
      else return null;
    }
    
    /**
     * 类型名转类型(如:"terminate"-->TERMINATE)
     * 
     * @param type 类型名
     * @return 类型
     */
    public static StopType stringToType(String type) {
      for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
          StopType m = (StopType)iter.next();
          String v = (String)stringMap.get(m);
          if (v.equals(type)) return m;
      }
      return null;
    }
      
    
    /**
     * A null argument returns null, since a HashMap lookup accepts a null key.
     */
    public static String typeToString(StopType type)
    {
        return (String)stringMap.get(type);
    }

}
