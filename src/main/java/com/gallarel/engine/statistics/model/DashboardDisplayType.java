/*
 * Models dashboard display themes as a fixed set of shared instances, one for each of the codes
 * DEFAULT, BLACK, WHITE, RED and BLUE, all created once in static fields. A caller gets an
 * instance in one of two ways. Lookup in stringMap returns null for an unknown key. valueToType
 * throws Error instead. toCNStr and getLabel both derive a Chinese label from _value and fall back
 * to the default label for any unmatched code. getAllItems lists the instances in declaration
 * order.
 */
package com.gallarel.engine.statistics.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DashboardDisplayType implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private String label;
	private String value;
	
	public final static String DEFAULT_TYPE = "DEFAULT";
	public final static String BLACK_TYPE = "BLACK";
	public final static String WHITE_TYPE = "WHITE";
	public final static String RED_TYPE = "RED";
	public final static String BLUE_TYPE = "BLUE";
	
    /**
     * Backing code read by getValue, toCNStr and getLabel; getValue returns this field, not the
     * separate value field.
     */
    private String _value;  
    private DashboardDisplayType(String value) {  
        _value = value;  
    }  
    
    public String getValue() {  
        return _value;  
    }  
    
    //--------------stringToType---------------
    private static HashMap stringMap = new HashMap();  
    public static DashboardDisplayType stringToType( String str ) {  
         return (DashboardDisplayType)stringMap.get( str );  
    }  
    //--------------valueToType-----------------  
    public static DashboardDisplayType  valueToType(String value) {  
        // The literal is compared first, so a null value reaches the Error below rather than a
        // NullPointerException.
        if( "DEFAULT".equals(value) )
        	return DEFAULT; 
        if( "BLACK".equals(value) )
        	return BLACK; 
        if( "WHITE".equals(value) )
        	return WHITE; 
        if( "RED".equals(value) )
        	return RED; 
        if( "BLUE".equals(value) )
        	return BLUE; 
         throw new Error( "Enum out of range: [DEFAULT,BLACK,WHITE,RED,BLUE]: "+ value );  
    }  
    //-------------create type---------------  
     
    public final static DashboardDisplayType DEFAULT  = new DashboardDisplayType(DEFAULT_TYPE);
    public final static DashboardDisplayType BLACK = new DashboardDisplayType(BLACK_TYPE);
    public final static DashboardDisplayType WHITE = new DashboardDisplayType(WHITE_TYPE);
    public final static DashboardDisplayType RED = new DashboardDisplayType(RED_TYPE);
    public final static DashboardDisplayType BLUE = new DashboardDisplayType(BLUE_TYPE);

    //add string mapping  
    static {  
         stringMap.put( DEFAULT_TYPE, DEFAULT );  
         stringMap.put( BLACK_TYPE, BLACK );  
         stringMap.put( WHITE_TYPE, WHITE );  
         stringMap.put( RED_TYPE, RED );  
         stringMap.put( BLUE_TYPE, BLUE );
    }  

	/**
	 * An unrecognized or null _value still yields the default label, because the final else
	 * catches every code the five checks miss.
	 */
	public String toCNStr() {
		
		if(DEFAULT_TYPE.equals(_value))
			return "默认";
		else if(BLACK_TYPE.equals(_value))
			return "黑色主题";
		else if(WHITE_TYPE.equals(_value))
			return "白色主题";
		else if(RED_TYPE.equals(_value))
			return "红色主题";
		else if(BLUE_TYPE.equals(_value))
			return "蓝色主题";
 
		else
			return "默认";
	}
	


	/**
	 * Ignores the label field stored by setLabel and computes the same result as toCNStr from
	 * _value.
	 */
	public String getLabel() {
		if(DEFAULT_TYPE.equals(_value))
			return "默认";
		else if(BLACK_TYPE.equals(_value))
			return "黑色主题";
		else if(WHITE_TYPE.equals(_value))
			return "白色主题";
		else if(RED_TYPE.equals(_value))
			return "红色主题";
		else if(BLUE_TYPE.equals(_value))
			return "蓝色主题";
 
		else
			return "默认";
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Also overwrites _value, so getValue, toCNStr and getLabel report the new code afterwards; if
	 * called on one of the shared constants, every holder of that constant sees the change.
	 */
	public void setValue(String value) {
		this.value = value;
		this._value = value;
	}
	
	/**
	 * Builds a new list on each call, so changing the returned list does not affect later calls.
	 */
	public static List getAllItems(){
		List items = new ArrayList();
		items.add(DEFAULT);
		items.add(BLACK);
		items.add(WHITE);
		items.add(RED);
		items.add(BLUE);
        return items;
	}
}
