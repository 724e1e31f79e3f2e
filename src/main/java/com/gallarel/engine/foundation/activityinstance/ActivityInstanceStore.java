/*
 * Declares the activity-instance persistence operations; ActivityInstanceDAO loads one
 * database-specific implementation of them. Every method takes a JDBC Connection from its caller
 * as its last argument and declares MFFoundationException. Six of them, including
 * getActivityInsById and updatePriority, also declare the checked ActivityInsNotExistException.
 * Single reads return either an ActivityInstanceVO by id or an ActivityInstance scoped to a user
 * and session. List queries return a List, or a Page in the overloads that add start and count.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Define the Interface. Every Database type has different sub-implement.   
*/
public interface ActivityInstanceStore {
	/**
	 * Returns an ActivityInstanceVO rather than void, so callers read the created instance from
	 * the return value.
	 */
	public ActivityInstanceVO createActivityIns(ActivityInstanceVO aActivityInsvo,Connection conn) throws MFFoundationException;

	/**
	 * aWithDetail is the same flag that getActivityInsByUserAndId takes for its user-scoped read.
	 */
	public ActivityInstanceVO getActivityInsById(String activityInsId, boolean aWithDetail,Connection conn) throws ActivityInsNotExistException ,MFFoundationException;
	
	public List getActInsesOfProcess(String aProcessInstanceId, String sessionId, MFUser aUser,Connection conn) throws MFFoundationException;
	
	/**
	 * Returns the whole result as a List; the Page overload below runs the same filters with start
	 * and count added.
	 */
	public List queryActivityInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser aUser,Connection conn) throws MFFoundationException;
	
	/**
	 * Paged form of the list query above, with the same filters plus start row and row count.
	 */
	public Page queryActivityInses(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser aUser, int start, int count,Connection conn) throws MFFoundationException;
	
	/**
	 * Here status is an int code and workingtime a double. terminateActivityInses and
	 * updateActivityInsWorkingTime take working time as a long instead.
	 */
	public void completeActivityIns(String aActivityInstanceId, String executor, Timestamp endTime, int status, double workingtime, boolean isDeletedWIs,Connection conn) throws MFFoundationException;
	
	public void markExecuted(String aActivityInstanceId, String executor, Timestamp execTime, int status, boolean isChangeWIs,Connection conn) throws MFFoundationException;
	
	/**
	 * Returns the status as the same int code that completeActivityIns, markExecuted and the
	 * status updaters take.
	 */
	public int getActivityInsStatus(String aActivityInstanceId,Connection conn) throws MFFoundationException;
	
	/**
	 * Paged form of getActInsesOfProcess, taking the same arguments plus start row and row
	 * count.
	 */
	public Page getActInsesOfProcess(String aProcessInstanceId, String sessionId, MFUser aUser, int start, int count,Connection conn) throws MFFoundationException;
	
	public void updatePriority(String aActivityInstanceId, MFUser aUser, Timestamp execTime, int priority,Connection conn) throws ActivityInsNotExistException,MFFoundationException ;
	
	/**
	 * updateActivityInsStausByTaskId has the same Timestamp and int status parameters but is keyed
	 * by task id instead of activity instance id.
	 */
	public void updateActivityInsStaus(String aActivityInstanceId, Timestamp execTime, int status,Connection conn) throws MFFoundationException ;

	/**
	 * Returns the API type ActivityInstance, not the VO, and needs the user and session id.
	 * getActivityInsByUserAndTaskId is the task-id variant.
	 */
	public ActivityInstance getActivityInsByUserAndId(MFUser aUser, String aId, String sessionId, boolean aWithDetail,Connection conn) throws ActivityInsNotExistException,MFFoundationException;
	
	public void reStartActivityIns(String aActivityInstanceId, Timestamp execTime,Connection conn) throws MFFoundationException ;
	
	public void markBSFinished(String blockActivityInsId,Connection conn) throws MFFoundationException;
	
	/**
	 * Several latest-value lookups differ only in their keys. This one uses process instance,
	 * activity template and parent instance id. getLatestActIID drops the parent,
	 * getOriginalLatestActIID keeps it, and getLatestActIIDByIds uses process instance, process
	 * template and definition id.
	 */
	public String getLatestExecutorByPIAndAT(String aProcessInstanceId,String aActivityTemplateId, String aParentAIID,Connection conn) throws MFFoundationException;
	
	public void deleteTasks(String aActivityInstanceId,Connection conn) throws MFFoundationException;
	
	public ActivityInstance getActivityInsByUserAndTaskId(MFUser aUser, String aTaskId, String sessionId,Connection conn) throws ActivityInsNotExistException,MFFoundationException;

	public List getRunningActInsesByCalendarIdAfterStartTime(String calendarId, Timestamp startTime,Connection conn) throws MFFoundationException;

	public void updateActivityInsExpectedTime(String activityInsId, Timestamp expectedTime,Connection conn) throws MFFoundationException;
	
	/**
	 * Takes the ids as a HashSet, so any id appears at most once per call, and takes the working
	 * time as a long.
	 */
	public void terminateActivityInses(HashSet actIdSet, Timestamp terminateDate,int status, long terminateWorkingTime,Connection conn) throws MFFoundationException;

	/**
	 * Takes a whole ExAttributes object, whereas updateActivityInsExAttribute takes one attribute
	 * name and value as strings.
	 */
	public void updateActivityInsExAttributes(String aActInstanceId,ExAttributes exAttributes,Connection conn) throws MFFoundationException;
	
	public void updateSubflowPTIDOfActivityIns(String aActInstanceId, String subflowPITD, Connection conn) throws MFFoundationException;

	/**
	 * Sets executor, status and ExAttributes in one call under one Timestamp.
	 */
	public void updateActivityInsStatusAndExAttributes(String activityInstanceId, String executor, Timestamp updateTime, int activityStatus, ExAttributes extAttributes,Connection conn) throws MFFoundationException;

	public void updateActivityInsStausByTaskId(String taskId, Timestamp updateTime, int activityStatus,Connection conn) throws MFFoundationException;
	
	public void updateActivityInsAsLocked(String aActivityInstanceId, Timestamp aLockDate, int aLockStatus,Connection conn) throws MFFoundationException;

	public List getFollowingInsIdesOfActIns(String aActInstanceId,Connection conn) throws MFFoundationException;

	/**
	 * Takes many ids in one List, unlike deleteTasks and deleteReleTasks, which take one activity
	 * instance id.
	 */
	public void deleteActivityInstances(List aActInstanceIds,Connection conn) throws MFFoundationException;

	public void releaseActivityIns(String activityInstanceId,
			Timestamp updateTime, boolean isGoBack, Connection conn) throws MFFoundationException;
	
	public String getExecutorByIds(String procInsID,String procTmplID,String actDefID, Connection conn) throws MFFoundationException;

	/**
	 * getReadyActInsIdByPIIDAndATID and getAvailableActInsIdByPIIDAndATID both take a process
	 * instance id and a template id and return one id as a String.
	 */
	public String getReadyActInsIdByPIIDAndATID(String aProcInsId,String aActDefId, Connection conn)throws MFFoundationException;

	public String getAvailableActInsIdByPIIDAndATID(String aProcInsId, String aActTempId,Connection conn) throws MFFoundationException;

	/**
	 * Returns one boolean for the instances reached from aFromActInsId under aActTempId, rather
	 * than a list for the caller to check.
	 */
	public boolean isAllActInsIdsByFromAIIDCompleted(String aFromActInsId,String aActTempId, Connection conn)throws MFFoundationException;

	/**
	 * Returns a List of ids keyed by a from-instance id, where the two lookups above return a
	 * single String.
	 */
	public List getAvailableActInsIdsByFromAIID(String aFromActivityInsId, Connection conn)throws MFFoundationException;

	public String getLatestActIIDByIds(String aProcessInstanceId,String aProcessTemplateId, String aActivityDefId, Connection conn)throws MFFoundationException;

	/**
	 * History counterpart of getActivityInsById, without the detail flag.
	 */
	public ActivityInstanceVO getActivityInsHistoryById(String aActivityInstanceId,Connection conn) throws ActivityInsNotExistException, MFFoundationException;

	public List queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser aUser,Connection conn) throws MFFoundationException;

	/**
	 * Paged form of queryActivityInsHistorys, with the same filters plus start row and row
	 * count.
	 */
	public Page queryActivityInsHistorys(String filter, String sortFilter, boolean isAuthorized, String sessionId, MFUser aUser, int start, int count,Connection conn) throws MFFoundationException;

	/**
	 * Same signature as getAllActHisBasicInfosOfProcess below, which reads history instead.
	 */
	public List getAllActInsBasicInfosOfProcess(String aProcInsId,Connection conn) throws MFFoundationException;
	public List getAllActHisBasicInfosOfProcess(String aProcInsId,Connection conn) throws MFFoundationException;

	public void updateDescription(String activityInsId, Timestamp updateTime,String description, Connection conn) throws ActivityInsNotExistException,MFFoundationException;

	/**
	 * getActiveActInsKeyInfosByProcInsId takes the same process instance id and isDeep flag.
	 */
	public List getSuspendedActInsKeyInfosByProcInsId(String procInsId,boolean isDeep, Connection conn) throws MFFoundationException;

	public void updateActivityInsWorkingTime(String activityInstanceId,long acttualMilliseconds, Connection conn)throws MFFoundationException;

	/**
	 * Answers a process-level question from the process instance id alone.
	 */
	public boolean isProcessInsFinished(String procInsId, Connection conn)throws MFFoundationException;

	public void updateActivityInsExAttribute(String actInstanceId,String attrName, String attrValue, Connection conn)throws MFFoundationException;

	public void updateActivityExpectedDate(String actInstanceId, Timestamp expectedDate, Connection conn)throws MFFoundationException;

	public List getUnCompletedActInsIdsOfBlock(String blockActInstanceId,Connection conn) throws MFFoundationException;

	/**
	 * suspendActivityInstance and resumeActivityInstance take identical arguments: an instance id
	 * and an update Timestamp.
	 */
	public void suspendActivityInstance(String activityInstanceId,Timestamp updateTime, Connection conn)throws MFFoundationException;

	public void resumeActivityInstance(String activityInstanceId,Timestamp updateTime, Connection conn)throws MFFoundationException;

	public String getEndActivityInsIdOfBlockAct(String aBlockActInsId,Connection conn) throws MFFoundationException;

	public String getLatestActIID(String procInsId, String activityTemplateId,Connection conn) throws MFFoundationException;

	public void deleteReleTasks(String actInstanceId, String ownerId,Connection conn) throws MFFoundationException;

	public String getOriginalLatestActIID(String procInsId,String activityTemplateId, String parentAIID, Connection conn)throws MFFoundationException;
	
	public List getActiveActInsKeyInfosByProcInsId(String procInsId,boolean isDeep, Connection conn) throws MFFoundationException;
	
	public void terminateActivityInstance(String activityInstanceId,Timestamp terminateDate, Connection conn) throws MFFoundationException;
	
	/**
	 * Sets container time for one instance; updateContainerTimeOfReleBlock takes a block instance
	 * id instead.
	 */
	public void updateActivityInsContainerTime(String actInstanceId, Timestamp containerTime, Connection conn) throws MFFoundationException;

	public void updateContainerTimeOfReleBlock(String blockActInstanceId,Timestamp containerTime, Connection conn)
			throws MFFoundationException;
	
	/**
	 * Returns a Set, so the ids it holds carry no duplicates.
	 */
	public Set getJoinActInsIdsByPIIDAndATID(String aProcIId,String aParallelId, String aAT, Connection conn) throws MFFoundationException;

	
}
