package com.gallarel.template.object.datafield;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a record type with a list of members.
 *
 */
public class RecordType implements Type, Serializable
{
   /**
    * @return List of members, is not null
    */
   public List getMembers()
   {
      // Returns the live list, and members are added to it directly.
      return members;
   }
  
   private List members = new ArrayList();

}
