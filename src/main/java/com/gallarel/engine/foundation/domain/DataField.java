package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * A variable of a process definition as the rules offer it: its definition id, member name,
 * description and basic type code.
 */
public class DataField implements Serializable {

    private final String id;

    private final String name;

    private final String desc;

    private final int type;

    public DataField(String id, String name, String desc, int type) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.type = type;
    }
}
