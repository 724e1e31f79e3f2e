package com.gallarel.engine.core.expr.function;

/**
 * Thrown by a function called with wrong arguments or failing.
 */
public class FunctionCallException extends Exception {

  public FunctionCallException(String aMessage) {
    super(aMessage);
  }
}
