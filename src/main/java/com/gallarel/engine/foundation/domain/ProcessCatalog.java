/*
 * Serializable bean for one catalog node, implementing the API ProcessCatalog type. The tree
 * exists only through parentId, so nothing in this class builds or walks it. All fields are set
 * and read directly, without checks.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * A node of the process catalog tree: a folder or a process (processId) under its parent.
 */
public class ProcessCatalog implements com.gallarel.api.instance.process.ProcessCatalog, Serializable {

    private String id;
    private String name;
    private String desc;
    /**
     * type and index are ints that read 0 until set; type is not checked against whether processId
     * is present.
     */
    private int type;
    private int index;
    private String processId;
    private String parentId;
    private boolean isPublic;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * JavaBeans introspection reads isPublic and setPublic as a boolean property named public,
     * which is false until set.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

}
