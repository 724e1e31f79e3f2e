/*
 * Fixed set of two instances, one per mode, created once as static fields. valueToType maps 1 and
 * 2 back to those same objects, so callers can compare with ==.
 */
package com.gallarel.engine.service.async;

import java.io.Serializable;
import java.util.HashMap;

public final class DrivenType
  implements Serializable
{
  public static final int _SYNCHRONIZE_TYPE = 1;

  public static final int _ASYNCHRONIZE_TYPE = 2;

  public static final DrivenType Synchronize = new DrivenType(1);

  public static final DrivenType Asynchronize = new DrivenType(2);
  private int _value;
  private static HashMap stringMap = new HashMap();

  private DrivenType(int value)
  {
    this._value = value;
  }

  public int getValue()
  {
    return this._value;
  }

  public String toString()
  {
    // The map is keyed by instance identity, because equals is not overridden.
    return (String)stringMap.get(this);
  }

  public static DrivenType valueToType(int value)
  {
    switch (value)
    {
    case 1:
      return Synchronize;
    case 2:
      return Asynchronize;
    }
    // Any value other than 1 or 2, for example 0, throws Error rather than returning null.
    throw new Error("Enum out of range: [1..2]: " + value);
  }

  static
  {
    stringMap.put(Synchronize, "Synchronize");
    stringMap.put(Asynchronize, "Asynchronize");
  }
}
