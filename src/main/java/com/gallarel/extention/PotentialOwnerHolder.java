/*
 * Keeps one PotentialOwners value per thread. get returns null until a value is set on that
 * thread, and set(null) clears it.
 */
package com.gallarel.extention;

import com.gallarel.api.security.PotentialOwners;

public class PotentialOwnerHolder {

     private static final ThreadLocal<PotentialOwners> ownersHolder = new ThreadLocal<PotentialOwners>();

     public static PotentialOwners getPotentialOwners()
     {
         return ownersHolder.get();
     }

     public static void setPotentialOwners( PotentialOwners owners )
     {
         ownersHolder.set( owners );
     }
}
