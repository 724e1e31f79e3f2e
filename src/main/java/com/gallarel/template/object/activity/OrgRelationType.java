/*
 * Enumerates ten rules for choosing resources by organisational relation, each a singleton holding
 * an int code from 1 to 10. Five rules start from the original process starter and five from the
 * handler before the current activity. They work at the level of the department, its parent, the
 * one above that, the top unit, or users in the same organisation. The instances, the types array
 * and stringMap are created during class loading. valueToType maps a code and stringToType maps a
 * name, while typeToString and toString give the name back, with null for anything outside the
 * ten.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**资源分配规则类型:部门，机构权限等
 *
 */
public final class OrgRelationType
implements Serializable 
{
    
    private int value;
    
    /** Creates a new instance of OrgRelationType */
    private OrgRelationType(int value)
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
     * 规则类型
     */
    public static final int PROCESSSTARTER_DEP_TYPE = 1;
    public static final int PROCESSSTARTER_PARENT_DEP_TYPE = 2;
    public static final int PROCESSSTARTER_ORG_TYPE = 3;
    public static final int ACTIVITYSTARTER_DEP_TYPE = 4;
    public static final int ACTIVITYSTARTER_PARENT_DEP_TYPE = 5;
    public static final int ACTIVITYSTARTER_ORG_TYPE = 6;

    /**
     * Codes 7 and 8 are the top unit department for the process and the activity starter, and 9
     * and 10 the department two levels up. Each code must stay unique, because valueToType tests
     * them in sequence and returns the first match.
     */
    public static final int PROCESSSTARTER_TOP_DEP_TYPE = 7;
    public static final int ACTIVITYSTARTER_TOP_DEP_TYPE = 8;
    public static final int PROCESSSTARTER_SECOND_DEP_TYPE = 9;
    public static final int ACTIVITYSTARTER_SECOND_DEP_TYPE = 10;
    
    
    //原始流程发起者部门
    public static final OrgRelationType PROCESSSTARTER_DEP = new OrgRelationType(OrgRelationType.PROCESSSTARTER_DEP_TYPE);

    //原始流程发起者部门的上一级部门
    public static final OrgRelationType PROCESSSTARTER_PARENT_DEP = new OrgRelationType(OrgRelationType.PROCESSSTARTER_PARENT_DEP_TYPE);

    //原始流程发起者的同机构下的用户
    public static final OrgRelationType PROCESSSTARTER_ORG = new OrgRelationType(OrgRelationType.PROCESSSTARTER_ORG_TYPE);

    //当前活动的前驱(处理人)部门
    public static final OrgRelationType ACTIVITYSTARTER_DEP = new OrgRelationType(OrgRelationType.ACTIVITYSTARTER_DEP_TYPE);

    //最后一个处理结点的上一级部门
    public static final OrgRelationType ACTIVITYSTARTER_PARENT_DEP = new OrgRelationType(OrgRelationType.ACTIVITYSTARTER_PARENT_DEP_TYPE);

    //同机构下的用户
    public static final OrgRelationType ACTIVITYSTARTER_ORG = new OrgRelationType(OrgRelationType.ACTIVITYSTARTER_ORG_TYPE);
    
    //原始流程发起者(单位)部门
    public static final OrgRelationType PROCESSSTARTER_TOP_DEP = new OrgRelationType(OrgRelationType.PROCESSSTARTER_TOP_DEP_TYPE);

    //当前活动的前驱(处理人)(单位)部门
    public static final OrgRelationType ACTIVITYSTARTER_TOP_DEP = new OrgRelationType(OrgRelationType.ACTIVITYSTARTER_TOP_DEP_TYPE);
    
    //原始流程发起者部门的上上级部门
    public static final OrgRelationType PROCESSSTARTER_SECOND_DEP = new OrgRelationType(OrgRelationType.PROCESSSTARTER_SECOND_DEP_TYPE);

    //最后一个处理结点的上上级部门
    public static final OrgRelationType ACTIVITYSTARTER_SECOND_DEP = new OrgRelationType(OrgRelationType.ACTIVITYSTARTER_SECOND_DEP_TYPE);
    
    
    /**
     * Holds the ten instances in ascending code order, so types[i].getValue() is i + 1.
     */
    public static final OrgRelationType[] types = 
        {PROCESSSTARTER_DEP, PROCESSSTARTER_PARENT_DEP, PROCESSSTARTER_ORG,  
                        ACTIVITYSTARTER_DEP, ACTIVITYSTARTER_PARENT_DEP, ACTIVITYSTARTER_ORG,
                    PROCESSSTARTER_TOP_DEP, ACTIVITYSTARTER_TOP_DEP, PROCESSSTARTER_SECOND_DEP, ACTIVITYSTARTER_SECOND_DEP};
        
    /**
     * Keys are the instances themselves, compared by identity since the class does not override
     * equals or hashCode.
     */
    private static HashMap stringMap = new HashMap();
        
    static {
        // The first six names use the short prefixes PROCSTARTER_ and ACTSTARTER_ rather than the
        // constant names, while codes 7 to 10 below use their full constant names, such as
        // PROCESSSTARTER_TOP_DEP.
        stringMap.put(PROCESSSTARTER_DEP, "PROCSTARTER_DEP");  
        stringMap.put(PROCESSSTARTER_PARENT_DEP, "PROCSTARTER_PARENT_DEP");
        stringMap.put(PROCESSSTARTER_ORG, "PROCSTARTER_ORG");  
        stringMap.put(ACTIVITYSTARTER_DEP, "ACTSTARTER_DEP");
        stringMap.put(ACTIVITYSTARTER_PARENT_DEP, "ACTSTARTER_PARENT_DEP");  
        stringMap.put(ACTIVITYSTARTER_ORG, "ACTSTARTER_ORG");
        
        stringMap.put(PROCESSSTARTER_TOP_DEP, "PROCESSSTARTER_TOP_DEP");
        stringMap.put(ACTIVITYSTARTER_TOP_DEP, "ACTIVITYSTARTER_TOP_DEP");
        stringMap.put(PROCESSSTARTER_SECOND_DEP, "PROCESSSTARTER_SECOND_DEP");
        stringMap.put(ACTIVITYSTARTER_SECOND_DEP, "ACTIVITYSTARTER_SECOND_DEP");
    }
    
    /**
     * 类型值(value)转换成类型(如:PROCESSSTARTER_DEP_TYPE-->PROCESSSTARTER_DEP)
     * 
     * @param value 类型值
     * @return 类型
     */
    public static OrgRelationType valueToType(int value)
    {
      // Walks the codes in a fixed chain. For example 8 fails the first seven tests and returns
      // ACTIVITYSTARTER_TOP_DEP, while 0, 11 or any negative value falls through to null.
      if(value ==PROCESSSTARTER_DEP_TYPE)  return PROCESSSTARTER_DEP;
      else if(value ==PROCESSSTARTER_PARENT_DEP_TYPE)  return PROCESSSTARTER_PARENT_DEP;
      else if(value ==PROCESSSTARTER_ORG_TYPE)  return PROCESSSTARTER_ORG;
      else if(value ==ACTIVITYSTARTER_DEP_TYPE)  return ACTIVITYSTARTER_DEP;
      else if(value ==ACTIVITYSTARTER_PARENT_DEP_TYPE)  return ACTIVITYSTARTER_PARENT_DEP;
      else if(value ==ACTIVITYSTARTER_ORG_TYPE)  return ACTIVITYSTARTER_ORG;
      else if(value ==PROCESSSTARTER_TOP_DEP_TYPE)  return PROCESSSTARTER_TOP_DEP;
      else if(value ==ACTIVITYSTARTER_TOP_DEP_TYPE)  return ACTIVITYSTARTER_TOP_DEP;
      else if(value ==PROCESSSTARTER_SECOND_DEP_TYPE)  return PROCESSSTARTER_SECOND_DEP;
      else if(value ==ACTIVITYSTARTER_SECOND_DEP_TYPE)  return ACTIVITYSTARTER_SECOND_DEP;
      else return null;
    }
    
    /**
     * 类型名转类型(如:"PROCSTARTER_DEP"-->PROCESSSTARTER_DEP)
     * 
     * @param type 类型名
     * @return 类型
     */
    public static OrgRelationType stringToType(String type) {
      // Matches the stored names, not the constant names: "PROCSTARTER_DEP" gives
      // PROCESSSTARTER_DEP, but "PROCESSSTARTER_DEP" gives null because no stored name is spelled
      // that way. Matching is exact and case-sensitive, and a null argument also yields null.
      for (Iterator iter = stringMap.keySet().iterator(); iter.hasNext(); ) {
          OrgRelationType m = (OrgRelationType)iter.next();
          String v = (String)stringMap.get(m);
          if (v.equals(type)) return m;
      }
      return null;
    }
      
    
    /**
     * Returns null for a null argument, as HashMap.get does for any absent key.
     */
    public static String typeToString(OrgRelationType type)
    {
        return (String)stringMap.get(type);
    }
}
