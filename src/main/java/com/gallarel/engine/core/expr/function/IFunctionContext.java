package com.gallarel.engine.core.expr.function;

/**
 * The functions of one namespace.
 */
public interface IFunctionContext {

  public IFunction getFunction(String aLocalName) throws UnresolvableException;
}
