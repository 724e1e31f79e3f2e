/*
 * Four work time kinds as shared instances wrapping the ints 1 to 4, with display names held in a
 * static map keyed by instance. The map is filled in a static block placed after the instances, so
 * every key is already non-null. Name lookups scan the map and int lookups branch on the codes;
 * both return null when nothing matches.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class WorkTimeType implements Serializable {
    private WorkTimeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String toString() {
        return (String) stringMap.get(this);
    }

    public static String typeToString(WorkTimeType type) {
        return (String) stringMap.get(type);
    }

    /**
     * Compares names exactly, so "DYNAMICTIME" gives DYNAMICTIME, while "dynamictime" or null
     * gives null. The names are distinct, so the map's iteration order doesn't change the result.
     */
    public static WorkTimeType stringToType(String type) {
        for (Iterator keys = stringMap.keySet().iterator(); keys.hasNext();) {
            WorkTimeType key = (WorkTimeType) keys.next();
            String stringValue = (String) stringMap.get(key);

            if (stringValue.equals(type)) {
                return key;
            }
        }
        return null;
    }

    /**
     * For example, 3 gives DYNAMICDAY and 0 gives null.
     */
    public static WorkTimeType valueToType(int value) {
        if (value == STATICDAY_TYPE) {
            return STATICDAY;
        } else if (value == STATICTIME_TYPE) {
            return STATICTIME;
        } else if (value == DYNAMICDAY_TYPE) {
            return DYNAMICDAY;
        } else if (value == DYNAMICTIME_TYPE) {
            return DYNAMICTIME;
        } else {
            return null;
        }
    }

    public static final WorkTimeType STATICDAY = new WorkTimeType(
            WorkTimeType.STATICDAY_TYPE);

    public static final WorkTimeType STATICTIME = new WorkTimeType(
            WorkTimeType.STATICTIME_TYPE);

    public static final WorkTimeType DYNAMICDAY = new WorkTimeType(
            WorkTimeType.DYNAMICDAY_TYPE);

    public static final WorkTimeType DYNAMICTIME = new WorkTimeType(
            WorkTimeType.DYNAMICTIME_TYPE);

    /**
     * Listed in ascending order of their int code.
     */
    public static final WorkTimeType types[] = { WorkTimeType.STATICDAY,
            WorkTimeType.STATICTIME, WorkTimeType.DYNAMICDAY,
            WorkTimeType.DYNAMICTIME };

    private static HashMap stringMap = new HashMap();

    static {
        stringMap.put(WorkTimeType.STATICDAY, "STATICDAY");
        stringMap.put(WorkTimeType.STATICTIME, "STATICTIME");
        stringMap.put(WorkTimeType.DYNAMICDAY, "DYNAMICDAY");
        stringMap.put(WorkTimeType.DYNAMICTIME, "DYNAMICTIME");
    }

    private int value;

    public static final int STATICDAY_TYPE = 1;
    public static final int STATICTIME_TYPE = 2;
    public static final int DYNAMICDAY_TYPE = 3;
    public static final int DYNAMICTIME_TYPE = 4;
}
