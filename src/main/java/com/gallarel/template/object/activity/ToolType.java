/*
 * Two tool kinds, APPLICATION and PROCEDURE, as shared instances wrapping the ints 1 and 2. Names
 * come from a static map keyed by instance, which the static block fills after both instances
 * exist. stringToType scans that map, and valueToType checks the ints.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ToolType implements Serializable{
    private ToolType(int value)  {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    public String toString(){
        return (String)stringMap.get(this);
    }

    public static String typeToString(ToolType type) {
        return (String)stringMap.get(type);
    }

    /**
     * Scans for an exact, case-sensitive match, so null or an unknown name such as "Application"
     * gives null.
     */
    public static ToolType stringToType(String type) {
        for(Iterator keys = stringMap.keySet().iterator(); keys.hasNext();){
            ToolType key = (ToolType)keys.next();
            String stringValue = (String)stringMap.get(key);

            if(stringValue.equals(type)){
                return key;
            }
        }
        return null;
    }

    public static ToolType valueToType(int value){
        if(value == APPLICATION_TYPE)
            return APPLICATION;
        else if (value == PROCEDURE_TYPE)
            return PROCEDURE;
        else
            return null;
    }

    public static final ToolType APPLICATION = new ToolType(ToolType.APPLICATION_TYPE);

    public static final ToolType PROCEDURE = new ToolType(ToolType.PROCEDURE_TYPE);

    public static final ToolType types[] = {
        ToolType.APPLICATION, ToolType.PROCEDURE
    };

    /**
     * Keys match by identity, since the class keeps Object's equals and hashCode.
     */
    private static HashMap stringMap = new HashMap();

    static{
        stringMap.put(ToolType.APPLICATION, "APPLICATION");
        stringMap.put(ToolType.PROCEDURE, "PROCEDURE");
    }

    private int value;

    public static final int APPLICATION_TYPE = 1;

    public static final int PROCEDURE_TYPE = 2;

}
