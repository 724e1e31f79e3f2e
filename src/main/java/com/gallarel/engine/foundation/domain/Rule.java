package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * A rule of a process definition: an expression to test or a value to get (type),
 * with its text.
 */
public class Rule implements Serializable {

    private String id;
    private String name;
    private String desc;
    private String processId;
    private int type;
    private String value;

    /** rule type: an expression that is tested */
    public static final int EXPRESSION = 1;

    /** rule type: a value that is got */
    public static final int GETVALUE = 2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
