package com.gallarel.template.object.activity;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ExecutionType is of an enumerated type that wraps the literals Synchronous and Asynchronous.<br>
 * <br>
 * 
 */
public final class ExecutionType implements Serializable{
    /**
     * The value Synchronous
     * */
	public static final int SYNCHRONOUS_TYPE = 1;
    public static final ExecutionType SYNCHRONOUS = 
    	new ExecutionType (SYNCHRONOUS_TYPE);

    /**
     * Asynchronous
     * */
	public static final int ASYNCHRONOUS_TYPE = 2;
	public static final ExecutionType ASYNCHRONOUS = 
		new ExecutionType (ASYNCHRONOUS_TYPE);
    
    /**
     * ExecutionType collection
     */
    public static final ExecutionType[] types = new ExecutionType[] {
    	SYNCHRONOUS, ASYNCHRONOUS
    };
    
    /**
     * The numeric value encapsulated in the executionType
     * */
    private int value;
    
    /**
     * The types and their string names
     * */
    private static HashMap stringMap = new HashMap();
    
	static {
		// Keyed by identity of the two constants, as equals and hashCode are not overridden.
		stringMap.put(SYNCHRONOUS, "Synchronous");
		// Stored as "ASynchronous" with a capital S. stringToType needs that exact spelling, so
		// "Asynchronous" returns null.
		stringMap.put(ASYNCHRONOUS, "ASynchronous");
    }

	/**
	 * Class constructor
	 * @param value : the value
	 */
    private ExecutionType(int value) {
        this.value = value;
    }

    private Object readResolve() throws ObjectStreamException {
        return valueToType(this.value);
    }

    /**
     * Get the value
     * @return Return the value
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Return the String of the ExecutionType
     */
    public String toString() {
        return (String)stringMap.get(this);
    }
    
	/**
	 * Return the @String of the specific execution type
	 * @param type : the execution type
	 * @return Return string of the execution type
	 * */
    public static String typeToString(ExecutionType type) {
    	return (String)stringMap.get(type);
    }
    
	/**
	 * Returns the @ExecutionType represented by the String
	 * @param type : the execution type name
	 * @return Return @ExecutionType
	 * */
    public static ExecutionType stringToType (String type) {
    	// Exact, case-sensitive match against the two names in stringMap. A null name returns
    	// null.
    	Iterator iter = stringMap.keySet().iterator();
        while (iter.hasNext()) {
        	ExecutionType tp = (ExecutionType)iter.next();
            String str = (String)stringMap.get(tp);
            if (str.equals(type)) {
                return tp;
            }
        }
        return null;
    }
    
	/**
	 * Returns the @ExecutionType represented by the int
	 * @param value : the execution type value
	 * @return Return @ExecutionType
	 * */
    public static ExecutionType valueToType (int value) {
    	// Returns the shared constant, so results compare with ==. Values other than 1 and 2 give
    	// null.
    	if (value == ExecutionType.SYNCHRONOUS_TYPE) {
            return ExecutionType.SYNCHRONOUS;
        } else if (value == ExecutionType.ASYNCHRONOUS_TYPE) {
        	return ExecutionType.ASYNCHRONOUS;
        }
        return null;
    }
}
