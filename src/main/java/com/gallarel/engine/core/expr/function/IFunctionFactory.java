package com.gallarel.engine.core.expr.function;

import java.util.List;

/**
 * Finds a function by its namespace URI and local name.
 */
public interface IFunctionFactory {

  public IFunction getFunction(String aNamespaceUri, String aFunctionName) throws UnresolvableException;

  public List getFunctionContextNamespaceList();
}
