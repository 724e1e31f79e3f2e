package com.gallarel.engine.core.expr.function;

import com.gallarel.engine.core.expr.AbstractExecutor;
import com.gallarel.engine.core.expr.INamespaceContext;

/**
 * What a function sees of the evaluation that calls it.
 */
public interface IFunctionExecutionContext {

  public Object getEvaluationContext();

  public INamespaceContext getNamespaceContext();

  public boolean isEmptyQuerySelectionAllowed();

  public IFunctionFactory getFunctionContext();

  public AbstractExecutor getAbstractExecutor();
}
