/*
 * Holds the four values a runner reads while evaluating, fixed at construction; each getter
 * returns what was passed in, null included.
 */
package com.gallarel.engine.core.expr;

import com.gallarel.engine.core.expr.function.IFunctionFactory;

/**
 * The context built by AbstractExecutor.createExpressionRunnerContext.
 */
public class ExpressionRunnerContext implements IExpressionRunnerContext {

  private AbstractExecutor mExecutor;
  private Object mEvaluationContext;
  private INamespaceContext mNamespaceContext;
  private IFunctionFactory mFunctionFactory;

  public ExpressionRunnerContext(AbstractExecutor aExecutor, Object aEvaluationContext,
      INamespaceContext aNamespaceContext, IFunctionFactory aFunctionFactory) {
    mExecutor = aExecutor;
    mEvaluationContext = aEvaluationContext;
    mNamespaceContext = aNamespaceContext;
    mFunctionFactory = aFunctionFactory;
  }

  public Object getEvaluationContext() {
    return mEvaluationContext;
  }

  public INamespaceContext getNamespaceContext() {
    return mNamespaceContext;
  }

  /**
   * Returns the function factory, through which MatrixBeanShellExpressionRunner.FunctionInvoker
   * looks up functions.
   */
  public IFunctionFactory getFunctionContext() {
    return mFunctionFactory;
  }

  /**
   * This context never allows an empty query selection, whatever its executor or evaluation
   * object.
   */
  public boolean isEmptyQuerySelectionAllowed() {
    return false;
  }

  public AbstractExecutor getAbstractExecutor() {
    return mExecutor;
  }
}
