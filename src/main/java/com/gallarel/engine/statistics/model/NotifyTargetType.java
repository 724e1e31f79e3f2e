/*
 * Represents the kind of recipient a notification targets as one of four shared instances backed
 * by the ints 1 to 4: USER, DEP, ROLE and DEPANDROLE. stringToType finds an instance by the names
 * "User", "Dep", "Role" and "DepAndRole" and returns null otherwise. valueToType maps the ints and
 * throws Error for anything else. toCNStr and getLabel produce the same Chinese label from _value,
 * and getAllItems lists the four in code order. Unlike the two other type classes here, this one
 * does not implement Serializable.
 */
package com.gallarel.engine.statistics.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotifyTargetType {
	private String label;
	
	//target type
	
	public final static int USER_TYPE = 1;
	public final static int DEP_TYPE = 2;
	public final static int ROLE_TYPE = 3;
	public final static int DEPANDROLE_TYPE = 4;
	
    private int _value;  
    private NotifyTargetType(int value) {  
        _value = value;  
    }  
    public int getValue() {  
        return _value;  
    }  
    //--------------stringToType---------------
    private static HashMap stringMap = new HashMap();  
    public static NotifyTargetType stringToType( String str ) {  
         return (NotifyTargetType)stringMap.get( str );  
    }  
    //--------------valueToType-----------------  
    public static NotifyTargetType  valueToType( int value ) {  
         // Example: 3 returns ROLE, while 0 or 5 falls to default and throws Error.
         switch ( value ) {  
             case USER_TYPE:      return USER;  
             case DEP_TYPE: return DEP;  
            case ROLE_TYPE: return ROLE;
            case DEPANDROLE_TYPE: return DEPANDROLE;
             default:
              throw new Error( "Enum out of range: [1..2]: "+ value );  
         }  
    }  
    //-------------create type---------------  
     
    public final static NotifyTargetType USER  = new NotifyTargetType(USER_TYPE);
    public final static NotifyTargetType DEP = new NotifyTargetType(DEP_TYPE);
    public final static NotifyTargetType ROLE = new NotifyTargetType(ROLE_TYPE);
    public final static NotifyTargetType DEPANDROLE = new NotifyTargetType(DEPANDROLE_TYPE);

    //add string mapping  
    static {  
         // Keys are mixed-case names; a lookup with the numeric code or a different case returns
         // null.
         stringMap.put( "User", USER );  
         stringMap.put( "Dep", DEP );  
         stringMap.put( "Role", ROLE );  
         stringMap.put( "DepAndRole", DEPANDROLE );  
    }  

	public String toCNStr() {
		switch (_value) {
			case USER_TYPE:
				return "用户";
			case DEP_TYPE:
				return "部门";
			case ROLE_TYPE:
				return "角色";
			case DEPANDROLE_TYPE:
				return "部门+角色";
			default:
				return "未定义";
		}
	}
	
	/**
	 * The label field set by setLabel is not consulted.
	 */
	public String getLabel() {
		switch (_value) {
			case USER_TYPE:
				return "用户";
			case DEP_TYPE:
				return "部门";
			case ROLE_TYPE:
				return "角色";
			case DEPANDROLE_TYPE:
				return "部门+角色";
			default:
				return "未定义";
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Returns a fresh list on each call, ordered like the codes 1 to 4.
	 */
	public static List getAllItems(){
		List items = new ArrayList();
		items.add(USER);
		items.add(DEP);
		items.add(ROLE);
		items.add(DEPANDROLE);
        return items;
	}
}
