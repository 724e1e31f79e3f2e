/*
 * Defines three fixed WorkerRSType constants with int codes, plus an identity-keyed name table for
 * converting among codes, instances and names. Deserialization passes through readResolve, which
 * swaps each read object for the matching constant, so toString and the map lookups still find it.
 */
package com.gallarel.template.object.ace;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class WorkerRSType implements Serializable {

    public static final int MANAGEROFDEP_TYPE = 1;

    public static final int LEADEROFUSER_TYPE = 2;

    public static final int LEADERBYLEVEL_TYPE = 3;

    public static final WorkerRSType MANAGEROFDEP = new WorkerRSType(MANAGEROFDEP_TYPE);

    public static final WorkerRSType LEADEROFUSER = new WorkerRSType(LEADEROFUSER_TYPE);

    public static final WorkerRSType LEADERBYLEVEL = new WorkerRSType(LEADERBYLEVEL_TYPE);

    private int value;

    /**
     * Declared after the constants so they already exist when the static block fills it.
     */
    private static HashMap<WorkerRSType, String>stringMap = new HashMap<WorkerRSType, String>();
    static {
        stringMap.put(MANAGEROFDEP, "MANAGEROFDEP");
        stringMap.put(LEADEROFUSER, "LEADEROFUSER");
        stringMap.put(LEADERBYLEVEL, "LEADERBYLEVEL");
    }
    private WorkerRSType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String toString() {
        return stringMap.get(this);
    }

    public static String typeToString(WorkerRSType type) {
        return stringMap.get(type);
    }

    /**
     * Matching is exact and case-sensitive, so a null or unknown name gives null.
     */
    public static WorkerRSType stringToType(String type) {
        Iterator<WorkerRSType> iter = stringMap.keySet().iterator();
        while (iter.hasNext()) {
            WorkerRSType tp = iter.next();
            String str = stringMap.get(tp);
            if (str.equals(type)) {
                return tp;
            }
        }
        return null;
    }

    public static WorkerRSType valueToType(int value) {
        if (value == MANAGEROFDEP_TYPE) {
            return MANAGEROFDEP;
        } else if (value == LEADEROFUSER_TYPE) {
            return LEADEROFUSER;
        } else if (value == LEADERBYLEVEL_TYPE) {
            return LEADERBYLEVEL;
        }
        return null;
    }

    /**
     * Returns the constant for the stored code; for example, a stream holding code 2 resolves to
     * LEADEROFUSER. A code outside 1 to 3 resolves to null.
     */
    private Object readResolve() throws ObjectStreamException {
        return valueToType(this.value);
    }
}
