package com.gallarel.engine.core.expr.function;

/**
 * Thrown when a function or function context cannot be found.
 */
public class UnresolvableException extends Exception {

  public UnresolvableException(String aMessage) {
    super(aMessage);
  }

  public UnresolvableException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
