package com.gallarel.engine.core.expr.xpath;

import com.gallarel.engine.core.expr.ExprException;
import com.gallarel.engine.core.expr.message.ExprMessages;

import java.util.List;

public class MatrixXPathHelper {

    /**
     * Private constructor
     */
    private MatrixXPathHelper() {
    }

    /**
     * If the incoming object is a list then check to see if it has exactly one member. If it has exactly
     * one member, then return that member; if it is empty and empty selection is allowed, return null;
     * otherwise throw. If the object is a double with no fractional part then return a long. If the
     * object is a string and it is "true" or "false" then return the appropriate boolean. Otherwise
     * return the object.
     *
     * @param aData the data to unwrap
     */
    public static Object unwrapXPathValue(Object aData, boolean aAllowEmptySelection) throws ExprException {
        Object returnValue = aData;
        // A list must hold exactly one item. A size above one always throws, and size zero throws
        // unless aAllowEmptySelection is set.
        if (aData instanceof List) {
            List list = (List) aData;
            if (list.size() == 1) {
                returnValue = list.get(0);
            } else if (list.size() == 0 && aAllowEmptySelection) {
                returnValue = null;
            } else {
                throw new ExprException(ExprMessages.getString("AeXPathHelper.ERROR_0")); //$NON-NLS-1$
            }
        } else if (returnValue instanceof Double) {
            Double d = (Double) returnValue;
            // Whole doubles become a Long: 3.0 gives 3L, while 3.5 stays a Double.
            if (Double.compare(d.doubleValue(), Math.ceil(d.doubleValue())) == 0) {
                returnValue = new Long(d.longValue());
            }

        } else  if (returnValue instanceof Boolean) {
            return returnValue;
        } else if (returnValue instanceof String) {
            String str = (String) returnValue;
            // The match ignores case, so "TRUE" gives Boolean.TRUE; any other string is returned
            // unchanged.
            if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) { //$NON-NLS-1$//$NON-NLS-2$
                return new Boolean("true".equalsIgnoreCase(str)); //$NON-NLS-1$
            }
        }
        return returnValue;
    }

}
