/*
 * Concrete application with no behaviour of its own; it passes id and name straight to
 * AbstractApplication.
 */
package com.gallarel.template.object.application;

import java.io.Serializable;

public class BasicApplication extends AbstractApplication implements Serializable{
    public BasicApplication(String id, String name){
        super(id, name);
    }
}
