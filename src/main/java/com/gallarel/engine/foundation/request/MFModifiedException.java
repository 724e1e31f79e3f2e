/*
 * A checked exception with a message only; AbstractRequestStore.completeRequest declares it in its
 * throws clause.
 */
package com.gallarel.engine.foundation.request;

import java.io.Serializable;

public class MFModifiedException extends java.lang.Exception  implements Serializable {
    public MFModifiedException(String error){
        super(error);
    }
}
