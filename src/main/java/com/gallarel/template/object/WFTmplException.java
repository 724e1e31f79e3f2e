/*
 * A checked exception that can hold a wrapped throwable in its own field, read through
 * getNestedException. The wrapped throwable is not passed on as the cause, so getCause returns
 * null.
 */
package com.gallarel.template.object;

import java.io.Serializable;

/**
 * 
 * 功能描述 WFTmplException类
 */
public class WFTmplException extends Exception implements Serializable {
    protected Throwable nestedException;

    public WFTmplException() {
        super();
    }

    public WFTmplException(String pMessage) {
        super(pMessage);
    }

    public WFTmplException(Throwable pThrowable) {
        // Copies only the wrapped throwable's message; a null argument throws NullPointerException
        // here.
        super(pThrowable.getMessage());
        this.nestedException = pThrowable;
    }

    public WFTmplException(String pMessage, Throwable pThrowable) {
        super(pMessage);
        this.nestedException = pThrowable;
    }

    public Throwable getNestedException() {
        return nestedException;
    }
}
