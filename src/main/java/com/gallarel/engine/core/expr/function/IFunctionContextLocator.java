package com.gallarel.engine.core.expr.function;

/**
 * Loads a function context class.
 */
public interface IFunctionContextLocator {

  /**
   * @param aNamespace the namespace the context serves
   * @param aLocation a classpath entry to load the class from, or null for the default loader
   * @param aClassName the class implementing IFunctionContext
   */
  public IFunctionContext locate(String aNamespace, String aLocation, String aClassName) throws UnresolvableException;
}
