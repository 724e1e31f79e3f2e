/*
 * Declares lookups over activity instances: the start instance, one instance by id, and a list
 * chosen by activity id, activity type and task status.
 */
package com.gallarel.api.diagram;

import com.gallarel.engine.foundation.domain.ActivityInstanceVO;

import java.util.List;

public interface ProcessStepDiagram {
   
	public ActivityInstanceVO getStartActIns();
   
	public ActivityInstanceVO getActInstanceById(String activityInstanceId);
    
	public List getFollowingActInses(String activityId, String actType,String taskStatus);
    
	public String getName();
}
