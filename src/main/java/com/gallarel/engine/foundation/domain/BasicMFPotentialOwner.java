package com.gallarel.engine.foundation.domain;

import com.gallarel.api.identity.MFPotentialOwner;
import java.io.Serializable;

/**
 * A potential owner (recipient) of a work item: the user id and name.
 */
public class BasicMFPotentialOwner implements MFPotentialOwner, Serializable {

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
