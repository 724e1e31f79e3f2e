/*
 * Describes an activity with settable template and instance IDs, plus a read-only name, activity
 * type, implementation type and instance status.
 */
package com.gallarel.api.instance.activity;

import com.gallarel.api.template.activity.ActivityType;
import com.gallarel.api.template.activity.ImplementationType;

public abstract interface BusinessActivity
{
  public abstract String getATID();

  public abstract void setATID(String atid);

  public abstract String getAIID();

  public abstract void setAIID(String aiid);

  public abstract String getActivityName();

  public abstract ActivityType getActivityType();

  public abstract ImplementationType getImplType();

  public abstract ActivityInsStatus getInsStatus();
}
