/*
 * Serializable bean for one step of the step diagram. Each step owns a list of child steps that
 * starts empty and is filled by adding to the list that getSubStepInfos returns, so steps nest
 * into a tree. Serialising a step writes its whole subtree with it. The other fields are plain
 * values, set and read without checks.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.activity.ActivityInsType;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a running process as the step diagram shows it, with the steps under it.
 */
public class StepInfo implements Serializable {

    /**
     * piid, ptid, biid, btid, aiid and adid are six id strings kept as given; none is derived from
     * another.
     */
    private String piid;
    private String ptid;
    private String biid;
    private String btid;
    private String aiid;
    private String adid;
    private String actName;
    private String desc;
    private String ownerId;
    private String ownerName;
    private String fromTransitionDID;
    /**
     * The setters store the Timestamp object itself, so a later setTime on it also changes what
     * the getter returns.
     */
    private Timestamp createdDate;
    private Timestamp completedDate;
    /**
     * status is an int that reads 0 until set; type is null until set.
     */
    private int status;
    private ActivityInsType type;
    /**
     * Created with the object and never replaced, since no setter exists, so it is never null.
     */
    private List subStepInfos = new ArrayList();

    public String getPiid() {
        return piid;
    }

    public void setPiid(String piid) {
        this.piid = piid;
    }

    public String getPtid() {
        return ptid;
    }

    public void setPtid(String ptid) {
        this.ptid = ptid;
    }

    public String getBiid() {
        return biid;
    }

    public void setBiid(String biid) {
        this.biid = biid;
    }

    public String getBtid() {
        return btid;
    }

    public void setBtid(String btid) {
        this.btid = btid;
    }

    public String getAiid() {
        return aiid;
    }

    public void setAiid(String aiid) {
        this.aiid = aiid;
    }

    public String getAdid() {
        return adid;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getFromTransitionDID() {
        return fromTransitionDID;
    }

    public void setFromTransitionDID(String fromTransitionDID) {
        this.fromTransitionDID = fromTransitionDID;
    }

    public Timestamp getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Timestamp createdDate) {
        this.createdDate = createdDate;
    }

    public Timestamp getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Timestamp completedDate) {
        this.completedDate = completedDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ActivityInsType getType() {
        return type;
    }

    public void setType(ActivityInsType type) {
        this.type = type;
    }

    /**
     * Returns the list itself, not a copy: adding to it changes this step, and the raw List does
     * not check that its elements are StepInfo.
     */
    public List getSubStepInfos() {
        return subStepInfos;
    }

}
