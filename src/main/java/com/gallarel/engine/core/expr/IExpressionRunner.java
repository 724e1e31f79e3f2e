package com.gallarel.engine.core.expr;

/**
 * Runs the expressions and scripts of one expression language.
 */
public interface IExpressionRunner {

  /**
   * Evaluates the expression and returns its value as a Java object.
   */
  public Object executeExpression(IExpressionRunnerContext aContext, String aExpression) throws ExprException;

  /**
   * Runs the script for its effects.
   */
  public void doExecuteScript(String aScript, IExpressionRunnerContext aContext) throws ExprException;
}
