/*
 * Records a reference to another package by href, together with its WorkflowPackage and a map of
 * extended attributes. The map starts empty and is returned directly, so callers fill it in place;
 * the package reference cannot be replaced.
 */
package com.gallarel.template.object;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *	功能描述：外部包（ExternalPackage）类
 */
public class ExternalPackage implements Serializable {
    private String href;

    private Map extendedAttributes;

    private WorkflowPackage pkg;

    public ExternalPackage(String href, WorkflowPackage pkg) {
       
    	this.href = href;
        this.pkg = pkg;
        extendedAttributes = new HashMap();
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public Map getExtendedAttributes() {
        return extendedAttributes;
    }

    public WorkflowPackage getPackage() {
        return pkg;
    }
}
