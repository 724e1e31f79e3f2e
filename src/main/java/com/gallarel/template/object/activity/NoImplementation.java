/*
 * Marker implementation that carries no data or behaviour of its own.
 */
package com.gallarel.template.object.activity;

import java.io.Serializable;

public class NoImplementation
  implements AbstractImplementation, Serializable
{
  
  
}
