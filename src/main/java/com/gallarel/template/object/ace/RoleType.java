/*
 * Defines three fixed role constants, each wrapping an int code, plus a name table keyed by those
 * instances, so codes, instances and names convert into one another. The private constructor means
 * this class creates only these three instances, and because equals and hashCode are not
 * overridden, every map lookup goes by object identity.
 */
package com.gallarel.template.object.ace;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @goal<br>
 * As the participant type constant of the participant<br>
 */
public final class RoleType implements Serializable {
    public static final int ADMINISTRATOR_TYPE = 1;

    public static final int INITIATOR_TYPE = 2;

    public static final int RESPONSIBLE_TYPE = 3;

    public static final RoleType ADMINISTRATOR = new RoleType(ADMINISTRATOR_TYPE);

    public static final RoleType INITIATOR = new RoleType(INITIATOR_TYPE);

    public static final RoleType RESPONSIBLE = new RoleType(RESPONSIBLE_TYPE);

    private int value;

    /**
     * Must stay below the constant declarations, because static initialisers run in text order and
     * placing it earlier would put null keys into the map.
     */
    private static HashMap<RoleType, String>stringMap = new HashMap<RoleType, String>();
    static {
        stringMap.put(ADMINISTRATOR, "ADMINISTRATOR");
        stringMap.put(INITIATOR, "INITIATOR");
        stringMap.put(RESPONSIBLE, "RESPONSIBLE");
    }
    private RoleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String toString() {
        return stringMap.get(this);
    }

    public static String typeToString(RoleType type) {
        return stringMap.get(type);
    }

    /**
     * Scans all three entries. A null name, an unknown name, or a different case such as
     * "Initiator" returns null.
     */
    public static RoleType stringToType(String type) {
        Iterator<RoleType> iter = stringMap.keySet().iterator();
        while (iter.hasNext()) {
            RoleType tp = iter.next();
            String str = stringMap.get(tp);
            if (str.equals(type)) {
                return tp;
            }
        }
        return null;
    }

    public static RoleType valueToType(int value) {
        if (value == ADMINISTRATOR_TYPE) {
            return ADMINISTRATOR;
        } else if (value == INITIATOR_TYPE) {
            return INITIATOR;
        } else if (value == RESPONSIBLE_TYPE) {
            return RESPONSIBLE;
        }
        return null;
    }
}
