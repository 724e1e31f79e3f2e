package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * One member of a DataStruct: its basic type code (BasicDataType value), its value and whether it
 * was changed since it was read.
 */
public class DataElement implements Serializable {

    private int type;

    private Object value;

    private int modifiedFlag = 0;

    public DataElement() {
    }

    public DataElement(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getModifiedFlag() {
        return modifiedFlag;
    }

    /**
     * 1 marks the element as changed, 0 as unchanged.
     */
    public void setModifiedFlag(int modifiedFlag) {
        this.modifiedFlag = modifiedFlag;
    }

    public boolean isModified() {
        return modifiedFlag == 1;
    }

    public String toString() {
        return "[type=" + type + ",value=" + value + "]";
    }
}
