/*
 * Holds the name table that ValueFromType reads, keyed by three ValueFromType instances of its own
 * and filled once at class load. It also maps codes and names back to those instances.
 */
package com.gallarel.template.object.ace;

import java.util.HashMap;
import java.util.Iterator;

public class ValueFromTypeConstant {
    public static final int STATIC_TYPE = 1;

    public static final int DYNAMIC_TYPE = 2;

    public static final int RELATION_TYPE = 3;

    public static final ValueFromType STATIC = new ValueFromType(STATIC_TYPE);

    public static final ValueFromType DYNAMIC = new ValueFromType(DYNAMIC_TYPE);

    public static final ValueFromType RELATION = new ValueFromType(RELATION_TYPE);

    /**
     * Public and mutable. Keys match by identity, since ValueFromType does not override equals or
     * hashCode.
     */
    public static HashMap stringMap = new HashMap();

    static {
        stringMap.put(STATIC, "STATIC");
        stringMap.put(DYNAMIC, "DYNAMIC");
        stringMap.put(RELATION, "RELATION");
    }
    public static ValueFromType stringToType(String type) {
        Iterator<ValueFromType> iter = stringMap.keySet().iterator();
        while (iter.hasNext()) {
            ValueFromType tp = iter.next();
            String str = (String)stringMap.get(tp);
            if (str.equals(type)) {
                return tp;
            }
        }
        return null;
    }

    public static ValueFromType valueToType(int value) {
        if (value == STATIC_TYPE) {
            return STATIC;
        } else if (value == DYNAMIC_TYPE) {
            return DYNAMIC;
        } else if (value == RELATION_TYPE) {
            return RELATION;
        }
        return null;
    }

    /**
     * Expects a code of 1, 2 or 3, because valueToType returns null for anything else.
     */
    public static String valueToString(int value) {
        ValueFromType type = valueToType(value);
        return type.toString();
    }
}
