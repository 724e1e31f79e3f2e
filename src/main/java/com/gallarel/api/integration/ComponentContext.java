/*
 * Read-only view of the running process instance, activity, user and process data passed to a
 * component; only the potential owners can also be replaced.
 */
package com.gallarel.api.integration;

import com.gallarel.api.data.ProcessData;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.security.PotentialOwners;

public interface ComponentContext {
	ProcessInstance getProcessIns();

	ActivityInstance getActivityIns();

	MFUser getUser();

	ProcessData getProcessInsData();

	PotentialOwners getPotentialOwners();

	void setPotentialOwners(PotentialOwners potentialOwners);
}
