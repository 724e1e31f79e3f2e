/*
 * Defines three message exchange patterns, REQUEST, RESPONSE and REQUESTANDRESPONSE, as fixed
 * instances with int codes 1 to 3 and names such as "RequestAndResponse". The instances, the types
 * array and stringMap are built at class load. valueToType, stringToType, typeToString and
 * toString all resolve through them and return null for a code or name outside the set.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Types of Message Exchange patterns 
 *  
 *
 */
public final class MessageType
  implements Serializable
  {
  
  
  private int value;
  
  private MessageType(int value)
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
   * Types of message
   */
  public static final int REQUEST_TYPE = 1;
  public static final int RESPONSE_TYPE = 2;
  
  public static final int REQUESTANDRESPONSE_TYPE = 3;
 
  

  public static final MessageType REQUEST = new MessageType(MessageType.REQUEST_TYPE); 
  public static final MessageType RESPONSE = new MessageType(MessageType.RESPONSE_TYPE); 
  
  public static final MessageType REQUESTANDRESPONSE = new MessageType(MessageType.REQUESTANDRESPONSE_TYPE);
  
  
  public static final MessageType[] types = 
    {REQUEST, RESPONSE, REQUESTANDRESPONSE};
  
    
  /**
   * Static initializers run in textual order, so this map must be declared above the static block
   * that fills it. The instances it is keyed by already exist when that block runs.
   */
  private static HashMap stringMap = new HashMap();
    
  static {
	  stringMap.put(REQUEST, "Request");  
	  stringMap.put(RESPONSE, "Response");
	  stringMap.put(REQUESTANDRESPONSE, "RequestAndResponse");
  }
  
  /**
   * 类型值(value)转换成类型(如:REQUEST_TYPE-->REQUEST)
   * 
   * @param value 类型值
   * @return 类型
   */
  public static MessageType valueToType(int value)
  {
      if(value ==REQUEST_TYPE)  return REQUEST;
      else if(value ==RESPONSE_TYPE)  return RESPONSE;
      else if(value ==REQUESTANDRESPONSE_TYPE)  return REQUESTANDRESPONSE;
    
      else return null;
  }
  
  /**
   * 类型名转类型(如:"Request"-->REQUEST)
   * 
   * @param type 类型名
   * @return 类型
   */
  public static MessageType stringToType(String type) {
    // A null or unmatched name fails every equals test, so the loop ends and null is returned; for
    // example "request" in lower case gives null.
    for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
    	MessageType m = (MessageType)iter.next();
        String v = (String)stringMap.get(m);
        if (v.equals(type)) return m;
    }
    return null;
  }
    
  
  public static String typeToString(MessageType type)
  {
      return (String)stringMap.get(type);
  }

}
