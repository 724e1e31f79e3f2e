/*
 * Defines two fixed component-type constants with codes 1 and 3, plus a name table keyed by those
 * instances, so codes, instances and display names convert into one another. Lookups go by object
 * identity, because equals and hashCode are not overridden and the private constructor means this
 * class creates only these two instances.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 组件类型描述值的枚举类型
 * */
public final class ComponentType implements Serializable{
	
	/**
	 * 交互式元素<br>
	 * */
	public static final int _INTERACTIVE_VALUE_TYPE = 1;
	
    public static final ComponentType INTERACTIVE_VALUE = 
    	new ComponentType (_INTERACTIVE_VALUE_TYPE);
    
    /**
     * 非交互式元素
     * */
	public static final int _NON_INTERACTIVE_VALUE_TYPE = 3;
	
	/**
     * 非交互式的组件类型
     * */
    public static final ComponentType NON_INTERACTIVE_VALUE = 
			new ComponentType (_NON_INTERACTIVE_VALUE_TYPE);
    
    /**
     * The numeric value encapsulated in the componentType
     * */
    private int value;
    
    /**
     * The types and their string names
     * */
    private static HashMap stringMap = new HashMap();
    
	static {
		// The names contain spaces, so stringToType needs "Interactive Value" exactly as written
		// here.
		stringMap.put(INTERACTIVE_VALUE, "Interactive Value");
		stringMap.put(NON_INTERACTIVE_VALUE, "Non Interactive Value");
    }

	/**
	 * Class constructor
	 * @param value : the value
	 */
	private ComponentType(int value) {
		this.value = value;
	}

	/**
	 * Get the value
	 * @return Return the value
	 */
	public int getValue() {
	    return this.value;
	}

	/**
	 * Return the String of the ComponentType
	 */
	public String toString() {
	    return (String)stringMap.get(this);
	}

	public static String typeToString(ComponentType type) {
		return (String) stringMap.get(type);
	}

	public static ComponentType stringToType(String type) {
		Iterator iter = stringMap.keySet().iterator();
		while (iter.hasNext()) {
			ComponentType tp = (ComponentType) iter.next();
			String str = (String) stringMap.get(tp);
			// str always comes from the table and is never null, so a null argument just fails to
			// match and the method returns null.
			if (str.equals(type)) {
				return tp;
			}
		}
		return null;
	}

	/**
	 * The codes skip 2, so valueToType(2) returns null, as does any code other than 1 or 3.
	 */
	public static ComponentType valueToType(int value) {
		if (value == ComponentType._INTERACTIVE_VALUE_TYPE) {
			return ComponentType.INTERACTIVE_VALUE;
		} else if (value == ComponentType._NON_INTERACTIVE_VALUE_TYPE) {
			return ComponentType.NON_INTERACTIVE_VALUE;
		}
		return null;
	}
}
