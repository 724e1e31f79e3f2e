/*
 * Adapts an expression runner context into the execution context that functions receive. It holds
 * one runner context, set at construction, and forwards each query to it: evaluation context,
 * namespace resolution, the empty-selection flag, function factory and executor. The runner
 * context must therefore be non-null before any getter is called.
 */
package com.gallarel.engine.core.expr;

import com.gallarel.engine.core.expr.function.IFunctionExecutionContext;
import com.gallarel.engine.core.expr.function.IFunctionFactory;

public class ExprFunctionExecutionContext implements IFunctionExecutionContext {

	/** The runner context */
    private IExpressionRunnerContext mRunnerContext;

    /**
     * C'tor with runner context.
     *
     * @param aRunnerContext com.gallarel.engine.core.expr.IExpressionRunnerContext
     */
    public ExprFunctionExecutionContext(IExpressionRunnerContext aRunnerContext) {
      super();
      // A null runner context is stored as given, and the failure appears only when a getter first
      // dereferences it.
      setRunnerContext(aRunnerContext);
    }

    /**
     * Retrieves the runnerContext.
     */
    protected IExpressionRunnerContext getRunnerContext() {
      return mRunnerContext;
    }

    /**
     * Sets the runnerContext.
     *
     * @param aRunnerContext The runnerContext to set
     */
    protected void setRunnerContext(IExpressionRunnerContext aRunnerContext) {
      mRunnerContext = aRunnerContext;
    }

    public Object getEvaluationContext() {
      return getRunnerContext().getEvaluationContext();
    }

    public INamespaceContext getNamespaceContext() {
      return getRunnerContext().getNamespaceContext();
    }

    public boolean isEmptyQuerySelectionAllowed() {
      return getRunnerContext().isEmptyQuerySelectionAllowed();
    }

	public IFunctionFactory getFunctionContext()
	{
		return getRunnerContext().getFunctionContext();
	}
	
	   public AbstractExecutor getAbstractExecutor()
	   {
	     return getRunnerContext().getAbstractExecutor();
	   }

}
