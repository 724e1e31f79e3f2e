package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * A type-safe enum. Because the constructor is private, CHECKEDOUT and VIEW are the only instances
 * built here.
 */
public final class OrgModelType implements Serializable
{
     /**
      * int value that represents the CheckedOut Status
      */
     public static final int _CHECKEDOUT_TYPE = 1;
     
     /** int value that represents the View Status */
     public static final int _VIEW_TYPE = 2;
     /** CheckedOut Type */
     public static final OrgModelType CHECKEDOUT = new OrgModelType(_CHECKEDOUT_TYPE);
     /** View Type */
     public static final OrgModelType VIEW = new OrgModelType(_VIEW_TYPE);

     /** private constructor that is used by the value  **/
     private OrgModelType( int value ) {
          _value = value;
     }

     /** method that retrieves the int value of object */
     public int getValue() {
          return _value;
     }

     /**
      * method that returns a enumerated object representing the int passed in
      **/
     public static OrgModelType valueToType( int value ) {
          // This returns the shared constants, so callers get CHECKEDOUT or VIEW itself, not a
          // copy.
          switch( value ) {
              case _CHECKEDOUT_TYPE:
                    return CHECKEDOUT;
               case _VIEW_TYPE:
                    return VIEW;
          }
          // Any value other than 1 or 2 throws an Error. An Error is not caught by
          // catch(Exception).
          throw new Error("Enum out of range: [1..6]: " + value);
     }

     /** defined int value for enumerated object */
     private int _value;

}
