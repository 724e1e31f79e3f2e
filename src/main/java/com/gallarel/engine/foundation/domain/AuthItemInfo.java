package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * One item of an authorisation list (a security group): its id and name.
 */
public class AuthItemInfo implements Serializable {

    private String id;
    private String name;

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

}
