/*
 * Represents the dashboard kind as one of two shared instances backed by an int: VALUE for 1 and
 * PERCENT for 2. stringToType looks up an instance by the names "Value" and "Percent" and returns
 * null for any other key. valueToType throws Error for any int other than 1 or 2. toCNStr and
 * getLabel both map the code to a Chinese label and give the undefined label for 0 or any unknown
 * code.
 */
package com.gallarel.engine.statistics.model;

import java.io.Serializable;
import java.util.HashMap;

public class DashboardType implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String label;
	
	public final static int VALUE_TYPE = 1;
	public final static int PERCENT_TYPE = 2;
	
    private int _value;  
    private DashboardType(int value) {  
        _value = value;  
    }  
    public int getValue() {  
        return _value;  
    }  
    //--------------stringToType---------------
    private static HashMap stringMap = new HashMap();  
    public static DashboardType stringToType( String str ) {  
         return (DashboardType)stringMap.get( str );  
    }  
    //--------------valueToType-----------------  
    public static DashboardType  valueToType( int value ) {  
         // Example: 2 returns PERCENT, while 0 or 3 falls to default and throws Error.
         switch ( value ) {  
             case VALUE_TYPE:      return VALUE;  
             case PERCENT_TYPE: return PERCENT;  
             default:
              throw new Error( "Enum out of range: [1..2]: "+ value );  
         }  
    }  
    //-------------create type---------------  
     
    public final static DashboardType VALUE  = new DashboardType(VALUE_TYPE);
    public final static DashboardType PERCENT = new DashboardType(PERCENT_TYPE);

    //add string mapping  
    static {  
         // Keys are mixed-case words, not the numeric codes, so stringToType("1") returns null.
         stringMap.put( "Value", VALUE );  
         stringMap.put( "Percent", PERCENT );  
    }  

	public String toCNStr() {
		switch (_value) {
			case 0:
				return "未定义";
			case VALUE_TYPE:
				return "单项值";
			case PERCENT_TYPE:
				return "百分比";
			default:
				return "未定义";
		}
	}
	
	/**
	 * Reads only _value; a label passed to setLabel does not change the result.
	 */
	public String getLabel() {
		switch (_value) {
			case 0:
				return "未定义";
			case VALUE_TYPE:
				return "单项值";
			case PERCENT_TYPE:
				return "百分比";
			default:
				return "未定义";
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
