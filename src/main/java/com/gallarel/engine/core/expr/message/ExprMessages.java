package com.gallarel.engine.core.expr.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ExprMessages {
    /**
     * The bundle name keeps its own package path and need not match this class's package.
     */
    private static final String BUNDLE_NAME = "org.activebpel.rt.bpel.ext.expr.bsf.messages";//NON-NLS-1$

    /**
     * Loaded once at class initialization; if the bundle cannot be found, the class fails to
     * initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Prevents instantiation.
     */
    private ExprMessages() {
    }

    /**
     * Formats a string given a single argument using the key value to retrieve the message template.
     * @param aKey
     * @param aParam
     */
    public static String format(String aKey, Object aParam) {
        return format(aKey, new Object[]{aParam});
    }

    /**
     * Formats a string given an array of arguments using the key value to retrieve the message template.
     * @param aKey
     * @param aArgs
     */
    public static String format(String aKey, Object[] aArgs) {
        String templateString = getString(aKey);
        // MessageFormat treats single quotes and braces in a template as syntax, so literal ones
        // must be escaped in the bundle.
        return MessageFormat.format(templateString, aArgs);
    }

    /**
     * Gets the string, or the key wrapped in '!' if it is missing.
     *
     * @param key the key
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key gives "!key!" instead of an exception, so the gap shows up in the
            // text.
            return '!' + key + '!';
        }
    }
}
