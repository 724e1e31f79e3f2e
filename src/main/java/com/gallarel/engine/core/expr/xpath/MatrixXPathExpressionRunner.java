/*
 * Adapts XPath results for the shared expression runner base class. Turning a result into a Java
 * value is handed to MatrixXPathHelper.unwrapXPathValue, along with the context's empty-selection
 * setting.
 */
package com.gallarel.engine.core.expr.xpath;

import com.gallarel.engine.core.expr.AbstractExpressionRunner;
import com.gallarel.engine.core.expr.ExprException;
import com.gallarel.engine.core.expr.IExpressionRunnerContext;

public class MatrixXPathExpressionRunner extends AbstractExpressionRunner {

    protected Object doConvertToJavaType(Object aNativeRval, String aExpression, IExpressionRunnerContext aContext) throws ExprException {
        // Worked examples: a one-item list yields its item, and 3.0 becomes Long 3. An empty list
        // gives null only if the context allows empty selections; otherwise ExprException is
        // thrown.
        return MatrixXPathHelper.unwrapXPathValue(aNativeRval, aContext.isEmptyQuerySelectionAllowed());
    }

    protected Object doExecuteExpression(String aExpression, IExpressionRunnerContext aContext) throws ExprException {
        return null;
    }

	public void doExecuteScript(String script, IExpressionRunnerContext aContext) throws ExprException {
	}

}
