/*
 * Defines two typed constants, PROCESS and BLOCK, built through a private constructor so no other
 * instances arise here. valueToStatus maps code 1 to PROCESS and 2 to BLOCK, and throws Error for
 * any other code.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

public final class InsideType implements Serializable {
    public static final int _PROCESS_TYPE = 1;
    // 框型流程
    public static final int _BLOCK_TYPE = 2;

    private InsideType(int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }

    public static InsideType valueToStatus(int value) {
        switch (value) {
        case _PROCESS_TYPE:
            return PROCESS;
        case _BLOCK_TYPE:
            return BLOCK;
        default:
            throw new Error("Enum out of range: [1..6]: " + value);

        }

    }

    /**
     * Although declared after valueToStatus, these constants are initialized when the class loads,
     * before any static method can run.
     */
    public static final InsideType PROCESS = new InsideType(_PROCESS_TYPE);

    public static final InsideType BLOCK = new InsideType(_BLOCK_TYPE);

    private int _value;
}
