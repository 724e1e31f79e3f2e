package com.gallarel.engine.core.expr.xpath;

import com.gallarel.engine.core.expr.ExpressionTypeConverter;

public class MatrixXPathExpressionTypeConverter extends ExpressionTypeConverter {

    /**
     * Converts the type, turning any number into a Double.
     */
    public Object convert(Object aType) {
        // A numeric result from the base conversion is returned as a Double, so callers see one
        // number type.
        Object type = super.convert(aType);
        if (type instanceof Number) {
            type = new Double(((Number) aType).doubleValue());
        }
        return type;
    }

}
