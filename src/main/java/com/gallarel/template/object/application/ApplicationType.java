/*
 * Eight application kinds as shared instances wrapping the ints 1 to 8, each with a display name
 * in a static map keyed by instance. stringToType scans that map for an exact name, and
 * valueToType branches on the int code; both return null when nothing matches. toString and
 * typeToString read the map.
 */
package com.gallarel.template.object.application;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class ApplicationType implements Serializable{
    private ApplicationType(int value)  {
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    public String toString(){
        return (String)stringMap.get(this);
    }

    public static String typeToString(ApplicationType type) {
        return (String)stringMap.get(type);
    }

    /**
     * Matches display names, not constant names, so "Java Bean" gives CLASS while "CLASS" gives
     * null. The names are distinct, so the map's iteration order doesn't change the result.
     */
    public static ApplicationType stringToType(String type) {
        for(Iterator keys = stringMap.keySet().iterator(); keys.hasNext();){
            ApplicationType key = (ApplicationType)keys.next();
            String stringValue = (String)stringMap.get(key);

            if(stringValue.equals(type)){
                return key;
            }
        }
        return null;
    }

    public static ApplicationType valueToType(int value){
        // Branches on the codes rather than declaration order, so 4 gives URL and 5 gives SCRIPT.
        if(value == CLASS_TYPE)
            return CLASS;
        else if (value == REMOTE_EJB_TYPE)
            return REMOTE_EJB;
        else if (value == LOCAL_EJB_TYPE)
            return LOCAL_EJB;
        else if (value == SCRIPT_TYPE)
            return SCRIPT;
        else if (value == URL_TYPE)
            return URL;
        else if (value == CLIENT_EXE_TYPE)
            return CLIENT_EXE;
        else if (value == JMS_TYPE)
        	return JMS;
        else if (value == FORM_TYPE)
        	return FORM;
        else
            return null;
    }

    public static final ApplicationType CLASS = new ApplicationType(ApplicationType.CLASS_TYPE);

    public static final ApplicationType REMOTE_EJB = new ApplicationType(ApplicationType.REMOTE_EJB_TYPE);

    public static final ApplicationType LOCAL_EJB = new ApplicationType(ApplicationType.LOCAL_EJB_TYPE);

    public  static final ApplicationType SCRIPT = new ApplicationType(ApplicationType.SCRIPT_TYPE);

    public  static final ApplicationType URL = new ApplicationType(ApplicationType.URL_TYPE);

    public static final ApplicationType CLIENT_EXE = new ApplicationType(ApplicationType.CLIENT_EXE_TYPE);
    
    public static final ApplicationType JMS = new ApplicationType(ApplicationType.JMS_TYPE);

    public static final ApplicationType FORM = new ApplicationType(ApplicationType.FORM_TYPE);

    /**
     * Declared after all eight instances and filled in the block below, so every key put into it
     * is non-null.
     */
    private static HashMap stringMap = new HashMap();

    static{
        // Keys match by identity, since the class keeps Object's equals and hashCode.
        stringMap.put(ApplicationType.CLASS, "Java Bean");
        stringMap.put(ApplicationType.REMOTE_EJB, "Remote EJB");
        stringMap.put(ApplicationType.LOCAL_EJB, "Local EJB");
        stringMap.put(ApplicationType.SCRIPT, "Script");
        stringMap.put(ApplicationType.URL, "URL");
        stringMap.put(ApplicationType.CLIENT_EXE, "Client EXE");
        stringMap.put(ApplicationType.JMS, "JMS");
        stringMap.put(ApplicationType.FORM, "FORM");
    }

    private int value;

    public static final int CLASS_TYPE = 1;

    public static final int REMOTE_EJB_TYPE = 2;

    public static final int LOCAL_EJB_TYPE = 3;

    /**
     * SCRIPT takes 5 and URL takes 4, the reverse of their declaration order. valueToType must
     * keep pairing each code with its instance.
     */
    public static final int SCRIPT_TYPE = 5;

    public static final int URL_TYPE = 4;

    public static final int CLIENT_EXE_TYPE = 6;
    
    public static final int JMS_TYPE = 7;

    public static final int FORM_TYPE = 8;
}
