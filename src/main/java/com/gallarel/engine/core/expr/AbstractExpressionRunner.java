package com.gallarel.engine.core.expr;

/**
 * Base of the runners: a language evaluates the expression natively, then converts the native
 * value to a Java type.
 */
public abstract class AbstractExpressionRunner implements IExpressionRunner {

  public Object executeExpression(IExpressionRunnerContext aContext, String aExpression) throws ExprException {
    Object nativeValue = doExecuteExpression(aExpression, aContext);
    return doConvertToJavaType(nativeValue, aExpression, aContext);
  }

  protected abstract Object doExecuteExpression(String aExpression, IExpressionRunnerContext aContext) throws ExprException;

  protected abstract Object doConvertToJavaType(Object aNativeRval, String aExpression, IExpressionRunnerContext aContext) throws ExprException;

  public abstract void doExecuteScript(String aScript, IExpressionRunnerContext aContext) throws ExprException;
}
