package com.gallarel.engine.core.expr;

import com.gallarel.engine.core.expr.function.IFunctionFactory;

/**
 * What a runner needs to evaluate: the evaluation object, the prefix resolver, the functions and
 * the executor holding the process data and instances.
 */
public interface IExpressionRunnerContext {

  public Object getEvaluationContext();

  public INamespaceContext getNamespaceContext();

  public IFunctionFactory getFunctionContext();

  public boolean isEmptyQuerySelectionAllowed();

  public AbstractExecutor getAbstractExecutor();
}
