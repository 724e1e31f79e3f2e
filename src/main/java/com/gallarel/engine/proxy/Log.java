/*
 * Serializable logger stub: debug always reports disabled; error messages are discarded.
 */
package com.gallarel.engine.proxy;

import java.io.Serializable;

public class Log implements Serializable
{
    public boolean isDebugEnabled() {
        return false;
    }

    public void error(String info) {
    }
}
