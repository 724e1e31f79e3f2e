/*
 * Checked exception that carries only a message.
 */
package com.gallarel.engine.service.activityins;

public class InvalidGoBackException extends Exception
{
  public InvalidGoBackException(String msg)
  {
    super(msg);
  }
}
