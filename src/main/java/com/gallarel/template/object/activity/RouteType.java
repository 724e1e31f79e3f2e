/*
 * Defines route node kinds START, STOP, SPLIT, JOIN and CONDITION as singleton instances with
 * codes 1 to 5 and names equal to the constant names. The instances, the types array and stringMap
 * are set up at class load. valueToType resolves a code and stringToType a name, while toString
 * and typeToString return the name, with null for anything unknown.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 路由类型
 *
 */
public final class RouteType
implements Serializable 
{
    
    private int value;
    
    /** Creates a new instance of RouteType */
    private RouteType(int value)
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

    /**
     * 类型
     */
    public static final int START_TYPE = 1;
    public static final int STOP_TYPE = 2;
    public static final int SPLIT_TYPE = 3;
    public static final int JOIN_TYPE = 4;
    public static final int CONDITION_TYPE = 5;
    

    
    public static final RouteType START = new RouteType(RouteType.START_TYPE);
    public static final RouteType STOP = new RouteType(RouteType.STOP_TYPE);
    public static final RouteType SPLIT = new RouteType(RouteType.SPLIT_TYPE);
    public static final RouteType JOIN = new RouteType(RouteType.JOIN_TYPE);
    
    public static final RouteType CONDITION = new RouteType(RouteType.CONDITION_TYPE);

    public static final RouteType[] types = 
        {START, STOP, SPLIT, JOIN};
        
    private static HashMap stringMap = new HashMap();
        
    static {
        stringMap.put(START, "START");  
        stringMap.put(STOP, "STOP");
        stringMap.put(SPLIT, "SPLIT");  
        stringMap.put(JOIN, "JOIN");
        
        // Without this entry CONDITION would have no name, and both toString and
        // stringToType("CONDITION") would give null.
        stringMap.put(CONDITION, "CONDITION");
    }
    
    /**
     * 类型值(value)转换成类型(如:JOIN_TYPE-->JOIN)
     * 
     * @param value 类型值
     * @return 类型
     */
    public static RouteType valueToType(int value)
    {
      // Tests the codes in order. For example 5 fails the first four tests and returns CONDITION,
      // while 6 returns null.
      if(value ==START_TYPE)  return START;
      else if(value ==STOP_TYPE)  return STOP;
      else if(value ==SPLIT_TYPE)  return SPLIT;
      else if(value ==JOIN_TYPE)  return JOIN;
      
     else if(value ==CONDITION_TYPE)  return CONDITION;
      else return null;
    }
    
    /**
     * 类型名转类型(如:"JOIN"-->JOIN)
     * 
     * @param type 类型名
     * @return 类型
     */
    public static RouteType stringToType(String type) {
      // The five stored names are distinct, so the unspecified iteration order of the HashMap does
      // not change the result.
      for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
          RouteType m = (RouteType)iter.next();
          String v = (String)stringMap.get(m);
          if (v.equals(type)) return m;
      }
      return null;
    }
      
    
    public static String typeToString(RouteType type)
    {
        return (String)stringMap.get(type);
    }

}
