/*
 * Holds one BusinessActivity as a mutable serializable bean: its ATID and AIID strings, activity
 * name, activity type, implementation type and instance status. Each getter returns exactly what
 * its setter last stored, and no value is checked.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.BusinessActivity;
import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.ImplementationType;

import java.io.Serializable;

public class BusinessActivityVO implements BusinessActivity, Serializable {
    /**
     * Read and written only through getATID and setATID; it stays null until set.
     */
    private String atid;
    /**
     * Read and written only through getAIID and setAIID; it stays null until set.
     */
    private String aiid;
    private String activityName;
    private ActivityType activityType;
    private ImplementationType implType;

    /**
     * The status starts as UNDEFINED rather than null, so getInsStatus returns a usable status
     * even before setInsStatus is called. The other fields start null.
     */
    private ActivityInsStatus insStatus = ActivityInsStatus.UNDEFINED;

    public String getATID() {
        return this.atid;
    }

    public void setATID(String atid) {
        this.atid = atid;
    }

    public String getAIID() {
        return this.aiid;
    }

    public void setAIID(String aiid) {
        this.aiid = aiid;
    }

    public String getActivityName() {
        return this.activityName;
    }

    public void setActivityName(String actName) {
        this.activityName = actName;
    }

    public ActivityType getActivityType() {
        return this.activityType;
    }

    public void setActivityType(ActivityType type) {
        this.activityType = type;
    }

    public ImplementationType getImplType() {
        return this.implType;
    }

    public void setImplType(ImplementationType type) {
        this.implType = type;
    }

    public ActivityInsStatus getInsStatus() {
        return this.insStatus;
    }

    public void setInsStatus(ActivityInsStatus status) {
        this.insStatus = status;
    }
}
