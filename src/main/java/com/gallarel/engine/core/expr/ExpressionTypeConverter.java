package com.gallarel.engine.core.expr;

/**
 * Converts a value returned by an expression engine to the Java type handed to callers; the base
 * conversion keeps the value as it is.
 */
public class ExpressionTypeConverter {

  public Object convert(Object aType) {
    return aType;
  }
}
