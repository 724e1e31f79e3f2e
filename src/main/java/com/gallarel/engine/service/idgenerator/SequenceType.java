/*
 * Defines three shared SequenceType constants, UNDEFINED 0, BYSEQUENCE 1 and BYDB 2. valueToType
 * maps an int back to its constant. toString returns the display name the static block stores for
 * each constant in stringMap.
 */
package com.gallarel.engine.service.idgenerator;

import java.io.Serializable;
import java.util.HashMap;

/**
* <p>Title: sequence type</p>
* <p>how the next sequence number is generated</p>
*/
public final class SequenceType implements Serializable
{

    public static final int _UNDEFINED = 0;

    public static final int _BYSEQUENCE_TYPE = 1;
    
    public static final int _BYDB_TYPE = 2;
    

    private SequenceType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public String toString()
    {
        return (String)stringMap.get(this);
    }

    /**
     * @param value available value :  0 ; 1 ; 2
     */
    public static SequenceType valueToType(int value)
    {
        switch(value)
        {

        case 0:
            return UNDEFINED;

        case 1:
            return BYSEQUENCE;
        case 2:
        	return BYDB;

        
        } 
        // Any value outside 0 to 2 ends here. For 3, the message reads "Enum out of range: [0..2]:
        // 3".
        throw new Error("Enum out of range: [" + 0 + ".." + 2 + "]: " + value);
    }
    

    /**  Undefined type**/
    public static final SequenceType UNDEFINED = new SequenceType(0);
  
    
    /**by sequence **/
    public static final SequenceType BYSEQUENCE = new SequenceType(1);
    
    /**by DB **/
    public static final SequenceType BYDB = new SequenceType(2);
    

    private int _value;

    /**
     * Filled after the three constants exist, since static initializers run in source order.
     * equals and hashCode are not overridden, so lookups match by identity.
     */
    private static HashMap stringMap = new HashMap();
    static
    {
        stringMap.put(UNDEFINED, "UnDefined");
        stringMap.put(BYSEQUENCE, "BySequence");
        stringMap.put(BYDB, "ByDB");

    }

}
