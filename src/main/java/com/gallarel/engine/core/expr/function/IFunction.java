package com.gallarel.engine.core.expr.function;

import java.util.List;

/**
 * A function that expressions and scripts call as prefix:name(args).
 */
public interface IFunction {

  public Object call(IFunctionExecutionContext aContext, List aArgs) throws FunctionCallException;
}
