package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an enumeration type.
 *
 */
public class EnumerationType implements Type, Serializable
{
   /**
    * @return List of values, is not null
    */
   public List getValues()
   {
	  // Returns the live list, and callers add values to it directly.
	  return values;
   }
   
   private List values = new ArrayList();

  
}
