/*
 * Bundles the process data, potential owners, process instance, activity instance and user of one
 * component call into a ComponentContext, as a mutable bean whose setters store each reference as
 * given and whose getters hand back that same reference.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.integration.ComponentContext;
import com.gallarel.api.security.PotentialOwners;

import java.io.Serializable;

public class BasicComponentContext implements ComponentContext, Serializable {

    /**
     * The fixed id keeps serialized contexts readable while the field layout stays compatible;
     * serialization still succeeds only if every referenced object is serializable.
     */
    private static final long serialVersionUID = 8430438240484960833L;
    /**
     * Backs getProcessInsData and setProcessInsData, and is null until that setter runs.
     */
    private ProcessData processData;
    /**
     * Backs getPotentialOwners and setPotentialOwners despite its different name.
     */
    private PotentialOwners recipients;
    private ProcessInstance processIns;
    private ActivityInstance activityIns;
    private MFUser user;

    public ProcessData getProcessInsData() {
        return this.processData;
    }

    public void setProcessInsData(ProcessData processData) {
        this.processData = processData;
    }

    public PotentialOwners getPotentialOwners() {
        return this.recipients;
    }

    public void setPotentialOwners(PotentialOwners aceMember) {
        this.recipients = aceMember;
    }

    public ActivityInstance getActivityIns() {
        return this.activityIns;
    }

    public void setActivityIns(ActivityInstance activityIns) {
        this.activityIns = activityIns;
    }

    public ProcessInstance getProcessIns() {
        return this.processIns;
    }

    public void setProcessIns(ProcessInstance processIns) {
        this.processIns = processIns;
    }

    public MFUser getUser() {
        return this.user;
    }

    public void setUser(MFUser user) {
        this.user = user;
    }
}
