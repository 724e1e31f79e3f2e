/*
 * Contract for the database-specific task stores that TaskDAO selects by RDBMS type. It covers
 * creating tasks for an activity instance, querying and counting open and historical tasks, and
 * moving tasks through checkout, release, transfer, cancellation and completion. Every method
 * receives a JDBC Connection from the caller, and every method declares MFFoundationException,
 * several also TaskNotExist. Paged queries take start and count and return a Page, while the
 * matching unpaged overloads return a List.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskType;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.TaskVO;
import com.gallarel.template.object.application.ApplicationType;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public interface TaskStore {
	/**
	 * Eight-argument form, taking the users as a raw Set together with a fromUserId, an owner and
	 * the status as an int.
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,
			Timestamp curTime, String fromUserId,
			String owner, AssignType type, int status,
			Set userIds, Connection con) throws MFFoundationException;
	
	/**
	 * Unlike getTaskForQuery, this lookup also takes a sessionId.
	 */
	public Task getTask(String taskId, String sessionId ,Connection con) throws TaskNotExist,
			MFFoundationException;
	
	/**
	 * This overload takes no paging arguments. The Page overload below adds start and
	 * count.
	 */
	public List queryTasks(MFUser user, String filter, String sortFilter,
			String sessionId, boolean isAuthed, Connection con)
			throws MFFoundationException;

	/**
	 * Same filter, sortFilter, sessionId and isAuthed as the List overload, plus start and count
	 * for the page.
	 */
	public Page queryTasks(MFUser user, String filter, String sortFilter,
			String sessionId, int start, int count,
			boolean isAuthed, Connection con) throws MFFoundationException;
	
	/**
	 * Counts with only the user and filter string; no sort, session or paging arguments.
	 */
	public int queryTaskCount(MFUser user, String filter, Connection con) throws MFFoundationException ;
	
	/**
	 * Adds a QueryBizTaskModel to the count, matching the model-based queryTasks overloads below.
	 */
	public int queryBizTaskCount(MFUser user, QueryBizTaskModel queryModel,String filter, Connection con) throws MFFoundationException ;
	
	/**
	 * Returns a single TaskVO rather than the api Task type, using both filter and sortFilter.
	 */
	public TaskVO fetchTask(MFUser user, String filter, String sortFilter, Connection con) throws MFFoundationException ;
	
	/**
	 * Takes taskId before aiid, the reverse of releaseTask. Both are Strings, so a swapped call
	 * still compiles.
	 */
	public void checkOutTask(String taskId, String aiid, MFUser user, Timestamp checkOutDate,boolean isLockedOthers, Connection con) throws TaskNotExist, MFFoundationException ;
	
	/**
	 * Works on all tasks of one activity instance and needs the acting user, unlike releaseTask.
	 */
	public void releaseTasksOfActIns(String actID, MFUser user, Timestamp releaseOutTime, Connection con) throws TaskNotExist, MFFoundationException ; 
	
	/**
	 * Takes aiid before taskId, the opposite order from checkOutTask.
	 */
	public void releaseTask(String aiid, String taskId, Timestamp releaseDate, Connection con) throws TaskNotExist, MFFoundationException ; 
	
	/**
	 * Reports its outcome as a boolean and may also throw TargetUserExistException, which concerns
	 * the target user.
	 */
	public boolean transferTask(String workItemID, Timestamp transferTime, String targetUserId, Connection con) throws MFFoundationException,TargetUserExistException;
	
	/**
	 * Maps a work item id to a String; getATIDByWIID below has the same shape.
	 */
	public String getActivityTmplId(String workItemId, Connection con) throws MFFoundationException ;
	
	/**
	 * Needs the user and sessionId as well as the activity instance id.
	 */
	public List getTasksByActIID(String aiid, MFUser user, String sessionId, Connection con) throws MFFoundationException;
	
	/**
	 * Yes/no check for one user id against one activity instance.
	 */
	public boolean isAvailablePerformer(String aiid, String userId, Connection con) throws MFFoundationException;
	
	public void deleteTask(String workitemid, MFUser user, Connection con) throws TaskNotExist,MFFoundationException;
	
	/**
	 * Reads a single owner for one task; getTaskOwnersOfActIID returns a List for a whole activity
	 * instance.
	 */
	public String getTaskOwner(String taskId, Connection con) throws MFFoundationException ;
	/**
	 * Returns a Set for one activity instance; getPerformersOfPIID is the process-instance
	 * counterpart.
	 */
	public Set getPerformersOfAIID(String aIID,Connection con) throws MFFoundationException;
	/**
	 * Told apart from the eight-argument overload by arity. Here status comes before the
	 * user ids and assignType, and the user ids must be a HashSet.
	 */
	public void createTasksOfActivity(ActivityInstanceVO activityIns,
			 Timestamp curTime, int status,
			HashSet userIdSet, AssignType assignType, Connection con) throws MFFoundationException;
	/**
	 * The only create method that returns a value (a String); it takes one userId and an
	 * ApplicationType.
	 */
	public String createTask(ActivityInstanceVO activityIns, ApplicationType type,
			Timestamp curTime, int status, String userId,
			AssignType assignType, String fromUserId, Connection con) throws MFFoundationException;
	public Task getTaskForQuery(String id, Connection con) throws TaskNotExist,
	MFFoundationException ;
	/**
	 * Takes an activity template id and a Set of performers and returns one String.
	 */
	public String getOwnerOfLestLoad(String activityTemplateId, Set performers, Connection con) throws MFFoundationException;
	/**
	 * Statistics list filtered by user and filter string, with no paging.
	 */
	public List getTaskStatisticByProcName(MFUser user, String filter, Connection con) throws MFFoundationException;
	public String getATIDByWIID(String wiID,Connection con) throws MFFoundationException ;
	/**
	 * Like checkOutTask, this takes a boolean flag (isKeepReleWIs) alongside the connection.
	 */
	public void completeTask(String aiid, String taskId, int status, Timestamp completeDate, boolean isKeepReleWIs, double duration, Connection con)
			throws TaskNotExist, MFFoundationException;
	/**
	 * Scoped to one activity instance; deleteUnCompletedTasksOfProcIns does the same for a process
	 * instance.
	 */
	public void deleteUnCompletedTasks(String activityInstanceId, Connection con)
			throws MFFoundationException;
	public boolean isActivityInsCompleted(String actInstId, Connection con)
			throws MFFoundationException;
	public List getTaskOwnersOfActIID(String actInstId,Connection con)
			throws MFFoundationException ;

	/**
	 * History counterpart of getTaskForQuery, with the same id-only signature.
	 */
	public Task getTaskHistoryForQuery(String id, Connection con)
			throws TaskNotExist, MFFoundationException ;
	/**
	 * Unpaged history query; arguments mirror the unpaged queryTasks.
	 */
	public List queryTaskHistorys(MFUser user, String filter,
			String sortFilter, String sessionId, boolean isAuthed, Connection con)
			throws MFFoundationException ;
	public Page queryTaskHistorys(MFUser user, String filter,
			String sortFilter, String sessionId, int start, int count,
			boolean isAuthed, Connection con) throws MFFoundationException ;
	/**
	 * getTaskHisInfosByProcIID is the history variant with the same arguments.
	 */
	public List getTaskInfosByProcIID(String procInstId,Connection con)
			throws MFFoundationException;
	public Set getPerformersOfPIID(String processInstanceId, Connection con)
	throws MFFoundationException;
	/**
	 * IdentityHashMap compares keys by reference, so two equal but distinct key objects count as
	 * separate entries.
	 */
	public void createSubstitutedTasksOfActivity(ActivityInstanceVO activityIns,
			Timestamp curTime, int status, IdentityHashMap substitorIdMap,
			Connection con) throws MFFoundationException;
	/**
	 * Sets one named attribute to a String value on a single work item.
	 */
	public void updateTaskExAttribute(String workitemId, String attribute,
			String value, Connection con) throws MFFoundationException;
	public List getTasksByProcessIID(String procInstId,
			Connection con) throws MFFoundationException  ;
	/**
	 * Reports its outcome as a boolean for the given activity instance and user.
	 */
	public boolean updateStarterInfo(String aiid, String userId,
			Connection con) throws MFFoundationException ;
	/**
	 * Moves work between two users by id alone, with no timestamp or activity instance.
	 */
	public void transferAllTasks(String fromUserId, String targetuserId,
			Connection con) throws MFFoundationException ;
	/**
	 * Takes both a source and a target task id and may throw InvalidStatusException, as
	 * cancelTransferedDynamicTask also may.
	 */
	public boolean cancelToTask(String fromTaskId, String toTaskId,
			String owner, int status, Timestamp curDate,Connection con) throws MFFoundationException,InvalidStatusException;
	/**
	 * Unlike the other create methods, this takes the api ActivityInstance instead of
	 * ActivityInstanceVO, plus a TaskType, department id and role id.
	 */
	public void createTaskOfActivity2(ActivityInstance activityIns,
			Timestamp curTime, int status, TaskType type,
			String depId, String roleId,
			Connection con) throws MFFoundationException;
	/**
	 * Pairs with getCompleteTaskCountOfActIns to compare total and completed tasks of one activity
	 * instance.
	 */
	public int getAllTaskCountOfActIns(String actInstId, Connection con)
			throws MFFoundationException ;
	public int getCompleteTaskCountOfActIns(String actInstId, Connection con)
			throws MFFoundationException;
	/**
	 * Creates a task with both a source and a target user id and an AssignType.
	 */
	public void createTransferedTask(ActivityInstanceVO activityIns,
			Timestamp curTime, String fromUserId,  String targetUserId, AssignType type, Connection con) throws MFFoundationException;
	/**
	 * Carries both a userId and a targetId and a checkout time, and may throw TaskNotExist.
	 */
	public void transferDynamicTask(String taskId, String userId,
			String targetId, Timestamp checkOutDate, Connection con) throws TaskNotExist,
			MFFoundationException;
	public boolean cancelTransferedDynamicTask(String aiid, String taskId,
			String userId, Timestamp curDate,Connection con) throws MFFoundationException,InvalidStatusException;
	public List getTaskHisInfosByProcIID(String procInstId, Connection con)
			throws MFFoundationException;
	/**
	 * Same signature as createSubstitutedTasksOfActivity, so callers choose between them by name
	 * only.
	 */
	public void createSubstitutedTasksOfActivity2(ActivityInstanceVO activityIns,
			Timestamp curTime, int status, IdentityHashMap substitorIdMap,
			Connection con) throws MFFoundationException;
	public void deleteUnCompletedTasksOfProcIns(String procInstId,
	Connection con)  throws MFFoundationException ;
	/**
	 * Looks a task up by activity instance, source user and an int type rather than by task id.
	 */
	public Task getTaskFromOther(String aiid, String fromUserId, int type, Connection con) throws TaskNotExist,
	MFFoundationException;
	public void updateOwnerInfoOfOtherTasks(String aiid,
			String taskId, String userId, Connection con) throws MFFoundationException;
	
	/**
	 * Paged model-based query; the arguments match the earlier paged overload with a
	 * QueryBizTaskModel inserted after the user.
	 */
	public Page queryTasks(MFUser user,QueryBizTaskModel queryModel, String filter, String sortFilter, 
			String sessionId,int start, int count,boolean isAuthed,Connection con) throws MFFoundationException;
	
	/**
	 * History counterpart of the model-based paged query.
	 */
	public Page queryTaskHistorys(MFUser user,QueryBizTaskModel queryModel, String filter, String sortFilter, 
		String sessionId,int start, int count,boolean isAuthed,Connection con) throws MFFoundationException;
	
	/**
	 * Unpaged counterpart of the model-based query.
	 */
	public List queryTasks(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,
			String sessionId, boolean isAuthed, Connection con)throws MFFoundationException;
	
	/**
	 * Unpaged model-based history query.
	 */
	public List queryTaskHistorys(MFUser user, QueryBizTaskModel queryModel, String filter, String sortFilter,
			String sessionId, boolean isAuthed, Connection con) throws MFFoundationException;

	/**
	 * Updates the received and expected dates for one activity instance.
	 */
	public void updateGoBackTaskDateOfActIns(String aiid,
			Timestamp receivedDate, Timestamp expectedDate, Connection con) throws MFFoundationException;
}
