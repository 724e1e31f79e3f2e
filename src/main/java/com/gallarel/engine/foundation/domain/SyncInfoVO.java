/*
 * Holds one synchronization record: a process instance id, a parallel id and the list of
 * activities involved.
 */
package com.gallarel.engine.foundation.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SyncInfoVO
    implements Serializable {

  private String piid;
  private String parallelID;
  private List activities;


  /**
   * Starts with an empty activities list, so getActivities is non-null until setActivities
   * replaces it.
   */
  public SyncInfoVO() {
    activities = new ArrayList();
  }

  public List getActivities() {
    return activities;
  }

  public String getParallelID() {
    return parallelID;
  }

  public String getPiid() {
    return piid;
  }

  public boolean isAllJoinItemsFinished(){
    return false;
  }

  public void setActivities(List activities) {
    this.activities = activities;
  }

  public void setParallelID(String parallelID) {
    this.parallelID = parallelID;
  }

  public void setPiid(String iid2) {
    this.piid = iid2;
  }

}
