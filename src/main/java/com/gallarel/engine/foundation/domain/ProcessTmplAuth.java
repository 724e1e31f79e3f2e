/*
 * Serializable bean holding one authorisation on a process template. The getters and setters store
 * and return fields as given, with no validation or defaults beyond Java's.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;

/**
 * An authorisation on a process template: the target (user, department or role)
 * and the kind of right.
 */
public class ProcessTmplAuth implements Serializable {

    private String id;
    /**
     * treeId, targetId and targetName are set independently, so the name is not derived from the
     * id.
     */
    private String treeId;
    private String targetId;
    private String targetName;
    /**
     * Both int codes read 0 until their setters are called.
     */
    private int targetType;
    private int authType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

}
