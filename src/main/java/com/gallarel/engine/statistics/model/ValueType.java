/*
 * Hand-written enumeration of how a subitem gets its value. There are two shared instances, STATIC
 * with code 1 and DYNAMIC with code 2. They can be looked up by integer code through valueToType
 * or by the names "Static" and "Dynamic" through stringToType, and each renders a Chinese display
 * label for its code.
 */
package com.gallarel.engine.statistics.model;

import java.io.Serializable;

/**
 * 图表-》配置子指标：子指标：取值方式bean
 * 
 * 
 */
public class ValueType implements Serializable{
	 private static final long serialVersionUID = 1L;
			public static final int STATIC_TYPE = 1;
			public static final int DYNAMIC_TYPE = 2;

			/**
			 * Private, so the two constants below are the only instances this class builds.
			 */
			private ValueType(int value) {
				_value = value;
			}

			public int getValue() {
				return _value;
			}

			/**
			 * Matching is exact and case-sensitive; any other string, null included, returns null.
			 */
			public static ValueType stringToType(String value) {
				return (ValueType) stringMap.get(value);
			}

			/**
			 * Unlike stringToType, an unknown code throws an Error instead of returning null.
			 */
			public static ValueType valueToType(int value) {
				switch (value) {
				case STATIC_TYPE:
					return ValueType.STATIC;
				case DYNAMIC_TYPE:
					return ValueType.DYNAMIC;
				default:
					throw new java.lang.Error("Enum out of range: [1..2]: "
							+ value);
				}
			}

			public static final ValueType STATIC = new ValueType(
					STATIC_TYPE);

			public static final ValueType DYNAMIC = new ValueType(
					DYNAMIC_TYPE);

			private int _value;

			private static java.util.HashMap stringMap = new java.util.HashMap();
			

			static {
				// Static initializers run in textual order, so STATIC and DYNAMIC already exist
				// here; moving this block above them would map both names to null.
				ValueType.stringMap.put("Static", ValueType.STATIC);
				ValueType.stringMap.put("Dynamic", ValueType.DYNAMIC);
				
			}
			 public String toCNStr() {
				  	switch (_value)
				  	{
				  		// Code 0 and any code other than 1 or 2 both give the undefined label.
				  		case 0:
				  			return "未定义";
				  		case STATIC_TYPE:
				  			return "固定值";
				  			
				  		case DYNAMIC_TYPE:
				  			return "指标计算值";
				  	
				  		
				  		default:
				  			return "未定义";
				  	}
				  		
			}
			private String label;
			/**
			 * Builds its text from the code exactly as toCNStr does.
			 */
			public String getLabel() {
				switch (_value)
			  	{
			  		case 0:
			  			return "未定义";
			  		case STATIC_TYPE:
				  			return "固定值";
			  			
			  		case DYNAMIC_TYPE:
			  			return "指标计算值";
			  	
				  		
				  	default:
				  		return "未定义";
				}
			}
			public void setLabel(String label) {
				this.label = label;
			}
			
}
