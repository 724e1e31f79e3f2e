package com.gallarel.engine.core.expr;

import java.io.Serializable;

/**
 * Origin, parameters and message text are public fields so they can be copied when one
 * ExprException wraps another.
 */
public class ExprException extends Exception implements Serializable {

  public String origin;
  public String[] parameters;
  public String messageText;

  /** The nested exception */
  public Exception nestedException;

  /**
   * Construct an exception with a message
   *
   * @param aMessage java.lang.String
   */
  public ExprException(String aMessage) {
    super(aMessage);
    messageText = aMessage;
  }

  /**
   * Constructs a <code>ExprException</code>.
   *
   * @param aMessage          The message associated with the exception
   * @param aWrappedException The exception to be wrapped.
   */
  public ExprException(String aMessage, Exception aWrappedException) {
    super(aMessage, aWrappedException);
    messageText = aMessage;
    nestedException = aWrappedException;
  }

  /**
   * Construct an exception that wraps another exception.
   *
   * @param aException the wrapped exception
   */
  public ExprException(ExprException aException) {
    // Copies the wrapped exception's fields and keeps it as both the cause and nestedException.
    super(aException);
    origin = aException.origin;
    parameters = aException.parameters;
    messageText = aException.messageText;
    nestedException = aException;
  }

  /**
   * Construct an exception that wraps another exception.
   *
   * @param aException the wrapped exception
   */
  public ExprException(Exception aException) {
    // Fields get empty defaults here, so origin, parameters and messageText are never null on this
    // path.
    super(aException);
    nestedException = aException;
    origin = "";
    parameters = new String[0];
    messageText = "";
  }


}
