/*
 * Stands in for an enum of four process-instance admin kinds, each with one shared constant. The
 * private constructor means only USER, DEP, ROLE and DEPANDROLE exist. valueToType maps the int
 * codes 1 to 4 to them, and stringToType maps the names "User", "Dep", "Role" and "DepAndRole".
 * toCNStr gives a display label.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;
import java.util.HashMap;

public class ProcessInsAdminType implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final int USER_TYPE = 1;
    public static final int DEP_TYPE = 2;
    public static final int ROLE_TYPE = 3;
    public static final int DEPANDROLE_TYPE = 4;
   
    public static final ProcessInsAdminType USER = new ProcessInsAdminType(USER_TYPE);
    public static final ProcessInsAdminType DEP = new ProcessInsAdminType(DEP_TYPE);
    public static final ProcessInsAdminType ROLE = new ProcessInsAdminType(ROLE_TYPE);
    public static final ProcessInsAdminType DEPANDROLE = new ProcessInsAdminType(DEPANDROLE_TYPE);
   
    private int _value;
    
    // name -> type, used by stringToType
    private static HashMap stringMap = new HashMap();
    static {
    	// Lookup keys are case-sensitive; stringToType returns null for any other name, such as
    	// "user".
    	stringMap.put("DepAndRole", ProcessInsAdminType.DEPANDROLE);
    	stringMap.put("User", ProcessInsAdminType.USER);
    	stringMap.put("Dep", ProcessInsAdminType.DEP);
    	stringMap.put("Role", ProcessInsAdminType.ROLE);
     }
	
	private ProcessInsAdminType(int value){
		this._value=value;
	}
	
	public int getValue(){
		return this._value;
	}
	
	public static ProcessInsAdminType stringToType(String name){
		return (ProcessInsAdminType) stringMap.get(name);
	}
	
	public static ProcessInsAdminType valueToType(int value) {
        switch( value ) {
            case USER_TYPE:
                  return USER;
             case DEP_TYPE:
                 return DEP;
           case ROLE_TYPE:
                return ROLE;
          case DEPANDROLE_TYPE:
               return DEPANDROLE;
          }
         // An unknown code, for example 5 or 0, throws an Error rather than returning null.
         throw new Error("Enum out of range: [1..2]: " + value);
    }
	public String toCNStr(){
		switch(this._value){
			// Only the four constants exist, and each matches one of these cases.
			case USER_TYPE:return "用户";
			case DEP_TYPE:return "部门";
			case ROLE_TYPE:return "角色";
			case DEPANDROLE_TYPE:return "部门和角色";
			default:return "未定义";
		}
		
	}

}
