/*
 * Serializable class with only an empty public constructor and no state.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;

/**
 * Currently not implemented
 * 
 *
 */
public class Route
  implements Serializable
{
  
  public Route()
  {

  }
  
}
