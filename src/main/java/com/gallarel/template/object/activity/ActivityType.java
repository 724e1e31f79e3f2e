package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * ActivityType is of an enumerated type that contains the literals <br>
 * BlockActivity, Route and Implementation.<br>
 * <br>
 * 
 */
public final class ActivityType implements Serializable {
	/**
	 * "Route" activity type<br>
	 */
	public static final int ROUTE_TYPE = 1;
    public static final ActivityType ROUTE = 
    	new ActivityType (ROUTE_TYPE);

	/**
	 * "BlockActivity" means this activity is implemented by a subprocess.<br>
	 */
	public static final int BLOCKACTIVITY_TYPE = 2;
    public static final ActivityType BLOCKACTIVITY = 
		new ActivityType (BLOCKACTIVITY_TYPE);

    /**
     * "Implementation" activity type<br>
     */
	public static final int IMPLEMENTATION_TYPE = 3;
    public static final ActivityType IMPLEMENTATION = 
		new ActivityType (IMPLEMENTATION_TYPE);
    
    /**
     * ActivityType collection
     */
    public static final ActivityType[] types = new ActivityType[] {
    	ROUTE, BLOCKACTIVITY, IMPLEMENTATION
    };
    
    /**
     * The numeric value encapsulated in the activityType
     * */
    private int value;
    
    /**
     * The types and their string names
     * */
    private static HashMap stringMap = new HashMap();
    
	static {
		// Static initializers run in textual order, so the three constants and stringMap already
		// exist here.
		stringMap.put(ROUTE, "Route");
		stringMap.put(BLOCKACTIVITY, "BlockActivity");
		stringMap.put(IMPLEMENTATION, "Implementation");
    }

	/**
	 * Class constructor
	 * @param value : the value
	 */
    private ActivityType(int value) {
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
     * Return the String of the ActivityType
     */
    public String toString() {
        // The map is keyed by identity, as equals and hashCode are not overridden. The names are
        // mixed case, e.g. "BlockActivity".
        return (String)stringMap.get(this);
    }
    
	/**
	 * Return the @String of the specific activity type
	 * @param mode : the activity type
	 * @return Return string of the activity type
	 * */
    public static String modeToString(ActivityType mode) {
    	return (String)stringMap.get(mode);
    }
    
	/**
	 * Returns the @ActivityType represented by the String
	 * @param mode : the activity type
	 * @return Return @ActivityType
	 * */
    public static ActivityType stringToMode (String mode) {
    	// Exact, case-sensitive match: "BlockActivity" works, while "BLOCKACTIVITY" returns null,
    	// as does a null name.
    	Iterator iter = stringMap.keySet().iterator();
        while (iter.hasNext()) {
        	ActivityType tp = (ActivityType)iter.next();
            String str = (String)stringMap.get(tp);
            if (str.equals(mode)) {
                return tp;
            }
        }
        return null;
    }
    
	/**
	 * Returns the @ActivityType represented by the int
	 * @param value : the activity type value
	 * @return Return @ActivityType
	 * */
    public static ActivityType valueToType (int value) {
    	// Returns the shared constant, so results compare with ==. Values other than 1 to 3 give
    	// null.
    	if (value == ActivityType.ROUTE_TYPE) {
            return ActivityType.ROUTE;
        } else if (value == ActivityType.BLOCKACTIVITY_TYPE) {
        	return ActivityType.BLOCKACTIVITY;
        } else if (value == ActivityType.IMPLEMENTATION_TYPE) {
        	return ActivityType.IMPLEMENTATION;
        }
        return null;
    }
}
