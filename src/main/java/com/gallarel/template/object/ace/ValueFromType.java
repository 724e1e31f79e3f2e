/*
 * Wraps an int code for three value kinds and converts between codes, names and instances. Its
 * constructor is public and valueToType builds a fresh object on each call, so several objects can
 * share one code. toString works from the code alone, while typeToString and stringToType use the
 * table in ValueFromTypeConstant.
 */
package com.gallarel.template.object.ace;

import java.io.Serializable;

/**
 * @goal<br>
 *       As the value type constant<br>
 */
public class ValueFromType implements Serializable{

    public static final int STATIC_TYPE = 1;

    public static final int DYNAMIC_TYPE = 2;

    public static final int RELATION_TYPE = 3;

    public static final ValueFromType STATIC = new ValueFromType(STATIC_TYPE);

    public static final ValueFromType DYNAMIC = new ValueFromType(DYNAMIC_TYPE);

    public static final ValueFromType RELATION = new ValueFromType(RELATION_TYPE);

    private int value;

    public ValueFromType(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    /**
     * Any code other than 1, 2 or 3, which the public constructor allows, gives null.
     */
    public String toString() {
        if (this.value == ValueFromType.STATIC_TYPE) {
            return "STATIC";
        } else if (this.value == ValueFromType.DYNAMIC_TYPE) {
            return "DYNAMIC";
        } else if (this.value == ValueFromType.RELATION_TYPE) {
            return "RELATION";
        }
        return null;
    }

    /**
     * Looks up in ValueFromTypeConstant.stringMap, matching the instances held there by value.
     * toString() works from the value instead.
     */
    public static String typeToString(ValueFromType type) {
        // The identity lookup hits only the three instances made in ValueFromTypeConstant.
        // ValueFromType.DYNAMIC or valueToType(2) miss it, so the loop compares codes and, for 2,
        // returns "DYNAMIC". A null type skips the loop and returns null.
        String name = (String) ValueFromTypeConstant.stringMap.get(type);
        if (name == null && type != null) {
            for (Object key : ValueFromTypeConstant.stringMap.keySet()) {
                if (key instanceof ValueFromType && ((ValueFromType) key).getValue() == type.getValue()) {
                    return (String) ValueFromTypeConstant.stringMap.get(key);
                }
            }
        }
        return name;
    }

    /**
     * Returns ValueFromTypeConstant's instances, which are not == to this class's STATIC, DYNAMIC
     * or RELATION, so compare results with getValue.
     */
    public static ValueFromType stringToType(String type) {
        return ValueFromTypeConstant.stringToType(type);
    }

    public static ValueFromType valueToType(int value) {
        if (value == STATIC_TYPE) {
            return new ValueFromType(STATIC_TYPE);
        } else if (value == DYNAMIC_TYPE) {
            return new ValueFromType(DYNAMIC_TYPE);
        } else if (value == RELATION_TYPE) {
            return new ValueFromType(RELATION_TYPE);
        }
        return null;
    }
}
