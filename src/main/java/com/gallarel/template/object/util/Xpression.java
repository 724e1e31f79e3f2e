package com.gallarel.template.object.util;

/**
 * An XPDL Xpression element. A workflow process definition might contain
 * Xpression elements that execute some programmatic task.
 *
 */
public interface Xpression
{
   /**
    * Get the expression's value.
    */
   String getValue();
   
   /**
    * Set the expression's value. 
    */
   void setValue(String value);
}
