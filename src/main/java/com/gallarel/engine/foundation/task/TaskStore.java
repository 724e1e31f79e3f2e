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

/**
 * Task persistence for one database kind. TaskDAO loads the implementation by class name and calls
 * its no-argument constructor, so every implementation needs a public one. Every method takes the
 * Connection from its caller, so the caller decides which connection each call uses.
 */
public interface TaskStore {
	public void createTasksOfActivity(ActivityInstanceVO ai,
			Timestamp createdTime, String procInstanceId,
			String activityTemplateId, AssignType assignType, int loopIter,
			Set performerList, Connection con) throws MFFoundationException;
	
	/**
	 * A missing task surfaces as the checked TaskNotExist, which callers must handle.
	 */
	public Task getTask(String workItemId, String owner ,Connection con) throws TaskNotExist,
			MFFoundationException;
	
	/**
	 * This overload takes no paging arguments. The Page overload below adds pageNo and
	 * lineNumInPage.
	 */
	public List queryTasks(MFUser user, String applicationType, String processType,
			String subject, boolean overdueOnly, Connection con)
			throws MFFoundationException;

	public Page queryTasks(MFUser user, String applicationType, String processType,
			String subject, int pageNo, int lineNumInPage,
			boolean overdueOnly, Connection con) throws MFFoundationException;
	
	public int queryTaskCount(MFUser user, String performerId, Connection con) throws MFFoundationException ;
	
	public int queryBizTaskCount(MFUser user, QueryBizTaskModel model,String performerId, Connection con) throws MFFoundationException ;
	
	public TaskVO fetchTask(MFUser fromUser, String workItemID, String performerId, Connection con) throws MFFoundationException ;
	
	/**
	 * RunTimeException is a boolean flag despite its type-like name. It is not an exception
	 * object.
	 */
	public void checkOutTask(String workItemID, String performerId, MFUser user, Timestamp checkOutTime,boolean RunTimeException, Connection con) throws TaskNotExist, MFFoundationException ;
	
	public void releaseTasksOfActIns(String actID, MFUser user, Timestamp releaseOutTime, Connection con) throws TaskNotExist, MFFoundationException ; 
	
	public void releaseTask(String workItemID, String performerId, Timestamp releaseOutTime, Connection con) throws TaskNotExist, MFFoundationException ; 
	
	/**
	 * Besides the usual failure, this can throw TargetUserExistException, which callers must also
	 * handle.
	 */
	public boolean transferTask(String workItemID, Timestamp transferTime, String targetUserId, Connection con) throws MFFoundationException,TargetUserExistException;
	
	public String getActivityTmplId(String workItemId, Connection con) throws MFFoundationException ;
	
	public List getTasksByActIID(String activityInstanceId, MFUser user, String performerId, Connection con) throws MFFoundationException;
	
	public boolean isAvailablePerformer(String activityInstanceId, String performerId, Connection con) throws MFFoundationException;
	
	public void deleteTask(String workitemid, MFUser user, Connection con) throws TaskNotExist,MFFoundationException;
	
	public String getTaskOwner(String activityInstanceId, Connection con) throws MFFoundationException ;
	public Set getPerformersOfAIID(String aIID,Connection con) throws MFFoundationException;
	/**
	 * Told apart from the eight-argument overload by arity. Here loopIter comes before the
	 * performers and assignType, and the performers must be a HashSet.
	 */
	public void createTasksOfActivity(ActivityInstanceVO ai,
			 Timestamp createdTime, int loopIter,
			HashSet performers, AssignType assignType, Connection con) throws MFFoundationException;
	public String createTask(ActivityInstanceVO ai, ApplicationType app,
			Timestamp createdTime, int loopIter, String procInstId,
			AssignType assignTo, String userId, Connection con) throws MFFoundationException;
	public Task getTaskForQuery(String id, Connection con) throws TaskNotExist,
	MFFoundationException ;
	public String getOwnerOfLestLoad(String activityTemplateId, Set performers, Connection con) throws MFFoundationException;
	public List getTaskStatisticByProcName(MFUser user, String procName, Connection con) throws MFFoundationException;
	public String getATIDByWIID(String wiID,Connection con) throws MFFoundationException ;
	/**
	 * Like checkOutTask, this takes a boolean flag (rte) alongside the connection.
	 */
	public void completeTask(String actInstId, String owner, int loopCounter, Timestamp completedTime, boolean rte, double autoLoadTime, Connection con)
			throws TaskNotExist, MFFoundationException;
	public void deleteUnCompletedTasks(String activityInstanceId, Connection con)
			throws MFFoundationException;
	public boolean isActivityInsCompleted(String actInstId, Connection con)
			throws MFFoundationException;
	public List getTaskOwnersOfActIID(String actInstId,Connection con)
			throws MFFoundationException ;

	public Task getTaskHistoryForQuery(String id, Connection con)
			throws TaskNotExist, MFFoundationException ;
	public List queryTaskHistorys(MFUser user, String applicationType,
			String processType, String subject, boolean overdueOnly, Connection con)
			throws MFFoundationException ;
	public Page queryTaskHistorys(MFUser user, String applicationType,
			String processType, String subject, int pageNo, int lineNumInPage,
			boolean overdueOnly, Connection con) throws MFFoundationException ;
	public List getTaskInfosByProcIID(String procInstId,Connection con)
			throws MFFoundationException;
	public Set getPerformersOfPIID(String processInstanceId, Connection con)
	throws MFFoundationException;
	/**
	 * With an IdentityHashMap, keys match by reference, so two equal but distinct key objects stay
	 * separate entries.
	 */
	public void createSubstitutedTasksOfActivity(ActivityInstanceVO ai,
			Timestamp createdTime, int loopIter, IdentityHashMap substitutions,
			Connection con) throws MFFoundationException;
	public void updateTaskExAttribute(String workitemId, String attribute,
			String value, Connection con) throws MFFoundationException;
	public List getTasksByProcessIID(String procInstId,
			Connection con) throws MFFoundationException  ;
	public boolean updateStarterInfo(String procInstId, String userId,
			Connection con) throws MFFoundationException ;
	public void transferAllTasks(String fromUserId, String targetuserId,
			Connection con) throws MFFoundationException ;
	/**
	 * Can throw the checked InvalidStatusException, as cancelTransferedDynamicTask can.
	 */
	public boolean cancelToTask(String activityInstId, String preActInstId,
			String oldOwner, int loopcounter, Timestamp cancelTime,Connection con) throws MFFoundationException,InvalidStatusException;
	public void createTaskOfActivity2(ActivityInstance ai,
			Timestamp createdTime, int loopIter, TaskType taskType,
			String procInstId, String userId,
			Connection con) throws MFFoundationException;
	public int getAllTaskCountOfActIns(String actInstId, Connection con)
			throws MFFoundationException ;
	public int getCompleteTaskCountOfActIns(String actInstId, Connection con)
			throws MFFoundationException;
	public void createTransferedTask(ActivityInstanceVO ai,
			Timestamp createdTime, String procInstId,  String application, AssignType assignTo, Connection con) throws MFFoundationException;
	public void transferDynamicTask(String activityInstId, String owner,
			String toNewOwner, Timestamp transferTime, Connection con) throws TaskNotExist,
			MFFoundationException;
	public boolean cancelTransferedDynamicTask(String actInstId, String preActInstId,
			String oldOwner, Timestamp cancelTime,Connection con) throws MFFoundationException,InvalidStatusException;
	public List getTaskHisInfosByProcIID(String procInstId, Connection con)
			throws MFFoundationException;
	/**
	 * Same parameters as createSubstitutedTasksOfActivity. Callers must choose by name, since the
	 * signatures cannot tell them apart.
	 */
	public void createSubstitutedTasksOfActivity2(ActivityInstanceVO ai,
			Timestamp createdTime, int loopIter, IdentityHashMap substitutions,
			Connection con) throws MFFoundationException;
	public void deleteUnCompletedTasksOfProcIns(String procInstId,
	Connection con)  throws MFFoundationException ;
	public Task getTaskFromOther(String id, String owner, int type, Connection con) throws TaskNotExist,
	MFFoundationException;
	public void updateOwnerInfoOfOtherTasks(String original_owner,
			String toOwner, String originaltaskid, Connection con) throws MFFoundationException;
	
	/**
	 * These model-based paged forms take useCount where the older overloads take overdueOnly.
	 */
	public Page queryTasks(MFUser user,QueryBizTaskModel model, String applicationType, String processType, 
			String subject,int pageNo, int lineNumInPage,boolean useCount,Connection con) throws MFFoundationException;
	
	public Page queryTaskHistorys(MFUser user,QueryBizTaskModel model, String applicationType, String processType, 
		String subject,int pageNo, int lineNumInPage,boolean useCount,Connection con) throws MFFoundationException;
	
	/**
	 * Unpaged counterpart of the model-based query, keeping overdueOnly.
	 */
	public List queryTasks(MFUser user, QueryBizTaskModel model, String applicationType, String processType,
			String subject, boolean overdueOnly, Connection con)throws MFFoundationException;
	
	public List queryTaskHistorys(MFUser user, QueryBizTaskModel model, String applicationType, String processType,
			String subject, boolean overdueOnly, Connection con) throws MFFoundationException;

	public void updateGoBackTaskDateOfActIns(String updateActIns,
			Timestamp createdDate, Timestamp sendbackdate, Connection con) throws MFFoundationException;
}
