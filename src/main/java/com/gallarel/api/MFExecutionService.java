/*
 * Declares what a client can call on the engine: opening and closing a session, reading, querying
 * and changing process instances, activity instances and tasks by string ids, and reaching the
 * engine's other services. Most operations report failure as MFException. Lists come back as raw
 * List, and paged variants take start and count and return a Page. Many overloads differ only in
 * whether the caller names the following transition (followingTdid or followingAdid) and its
 * owners (PotentialOwners or a Map), or whether a query is limited by isAuthorized.
 */
package com.gallarel.api;

import com.gallarel.api.calendar.MFCalendarService;
import com.gallarel.api.config.MFConfig;
import com.gallarel.api.data.ProcessData;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.diagram.BlockInstanceMonitor;
import com.gallarel.api.diagram.ProcessInstanceMonitor;
import com.gallarel.api.diagram.ProcessStepDiagram;
import com.gallarel.api.identity.MFIdentityService;
import com.gallarel.api.identity.MFUser;
import com.gallarel.api.instance.MFInstanceAssistantService;
import com.gallarel.api.instance.MFInstanceHistoryService;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.process.ProcessInstance;
import com.gallarel.api.instance.task.QueryBizTaskModel;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.scheduler.MFSchedulerService;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.substitute.MFSubstituteService;
import com.gallarel.api.template.MFTemplateService;
import com.gallarel.api.util.Page;
import com.gallarel.engine.foundation.domain.StepInfo;

import java.util.List;
import java.util.Map;

/**
 * The engine's execution service as its clients see it: log on, then work with process
 * instances, activity instances and tasks, and reach the other services of the engine.
 * Obtained from {@link MFExecutionAgent}.
 */
public interface MFExecutionService {

	/**
	 * Password form of the three session openers declared here; signon and restoreLogon are the
	 * other two.
	 */
	void logon(String userId, String password) throws MFException;

	/**
	 * Takes a user id and three raw id lists instead of a password; the signature does not fix the
	 * lists' element type.
	 */
	void signon(String userId, List depIds, List totalDepIds, List roleIds) throws MFException;

	/**
	 * Takes a session id string, the same kind of value getSessionId returns and setSessionId
	 * accepts.
	 */
	void restoreLogon(String sessionId) throws MFException;

	void logoff() throws MFException;

	boolean isValidSession() throws MFException;

	boolean isWithdrawEnable(String taskId) throws MFException;

	boolean isGobackEnable(String taskId) throws MFException;

	ProcessData getProcessInsData(String piid) throws MFException;

	Object getProcessInsVariable(String piid, String variableName) throws MFException;

	/**
	 * The List and Page forms share filter, orderFilter and isAuthorized; the Page form adds start
	 * and count after isAuthorized.
	 */
	List queryProcessInses(String filter, String orderFilter, boolean isAuthorized) throws MFException;

	Page queryProcessInses(String filter, String orderFilter, boolean isAuthorized, int start, int count) throws MFException;

	ProcessInstanceMonitor getProcessInsMonitor(String piid) throws MFException;

	ProcessInstanceMonitor getSubflowInsMonitor(String piid, String ptid) throws MFException;

	BlockInstanceMonitor getBlockInsMonitor(String biid, String btid) throws MFException;

	/**
	 * Writes a whole ProcessData at once, whereas updateProcessInsVariable below sets one named
	 * variable.
	 */
	void updateProcessInsData(ProcessData processData) throws MFException;

	/**
	 * Unlike getProcessInsVariable, which needs only piid, the update also takes ptid.
	 */
	void updateProcessInsVariable(String piid, String ptid, String variableName, Object variableValue) throws MFException;

	ProcessInstance getProcessInsById(String piid) throws MFException;

	/**
	 * adidMap is a raw Map, so the signature does not fix its key and value types.
	 */
	void upgradeProcessTemplate(String oldPtid, String newPtid, Map adidMap) throws MFException;

	void upgradeFormTemplate(String oldFtid, String newFtid) throws MFException;

	void upgradeProcessInstance(String piid, String newPtid) throws MFException;

	/**
	 * Same argument order as queryProcessInses: isAuthorized comes before start and count in the
	 * paged form.
	 */
	List queryActivityInses(String filter, String orderFilter, boolean isAuthorized) throws MFException;

	Page queryActivityInses(String filter, String orderFilter, boolean isAuthorized, int start, int count) throws MFException;

	ActivityInstance getActivityInsById(String aiid) throws MFException;

	/**
	 * Takes a ProcessData, so the result can reflect data that has not been saved through
	 * updateProcessInsData.
	 */
	List getPotentialOwnersOfAct(String piid, String ptid, String adid, ProcessData processData) throws MFException;

	List getPotentialOwnersOfStartProc(String pdid, String adid, ProcessData processData) throws MFException;

	/**
	 * The "Available" variants take ProcessData and the "All" variants take none, so only the
	 * former can depend on instance data; getAvailableTransitionsOfStartProc also has a no-data
	 * overload near the end.
	 */
	List getAvailableTransitionsOfAct(String piid, String ptid, String adid, ProcessData processData) throws MFException;

	List getAllTransitionsOfAct(String piid, String ptid, String adid) throws MFException;

	List getAvailableTransitionsOfStartProc(String pdid, ProcessData processData) throws MFException;

	List getAllTransitionsOfStartProc(String pdid) throws MFException;

	List getTasksByProcessInsId(String piid) throws MFException;

	List getTaskStatisticByProcess(String filter) throws MFException;

	/**
	 * The only queryTasks overload that declares no MFException.
	 */
	List queryTasks(String filter, String orderFilter);

	List queryTasks(String filter, String orderFilter, boolean isAuthorized) throws MFException;

	int queryTaskCount(String filter) throws MFException;

	/**
	 * The Biz variants add a QueryBizTaskModel ahead of the usual filter and order arguments.
	 */
	int queryBizTaskCount(QueryBizTaskModel queryModel, String filter) throws MFException;

	List queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter) throws MFException;

	List queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, boolean isAuthorized) throws MFException;

	/**
	 * Here isAuthorized comes after start and count, the reverse of the paged process and activity
	 * queries; swapping the ints with the flag is a compile error, but getting start and count in
	 * the wrong order is not.
	 */
	Page queryTasks(String filter, String orderFilter, int start, int count) throws MFException;

	Page queryTasks(String filter, String orderFilter, int start, int count, boolean isAuthorized) throws MFException;

	Page queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, int start, int count) throws MFException;

	Page queryBizTasks(QueryBizTaskModel queryModel, String filter, String orderFilter, int start, int count, boolean isAuthorized) throws MFException;

	List getTasksByActInsId(String aiid) throws MFException;

	Task getTaskById(String taskId) throws MFException;

	/**
	 * Returns a single Task chosen by filter and order, not a list.
	 */
	Task fetchTask(String filter, String orderFilter) throws MFException;

	ReadWriteContainer getProcessInContainer(String pdid) throws MFException;

	ProcessData getProcessInitialData(String pdid) throws MFException;

	String getSessionId();

	MFUser getMFUser();

	boolean isLoggedOn();

	/**
	 * Creation without starting; startProcessIns and startProcessInsWithPerformers take the piid
	 * of such an instance.
	 */
	String createProcessInstance(String pdid, ReadWriteContainer inContainer) throws MFException;

	/**
	 * The createAndStart overloads add, in turn, a ptid, owners, a followingTdid, or both
	 * followingTdid and owners.
	 */
	String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer) throws MFException;

	String createAndStartProcessInstance(String pdid, String ptid, ReadWriteContainer inContainer) throws MFException;

	String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, PotentialOwners members) throws MFException;

	String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, String followingTdid, PotentialOwners members) throws MFException;

	String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, String followingTdid) throws MFException;

	/**
	 * Process suspend and resume take isDeep; the activity versions take only aiid.
	 */
	void suspendProcessIns(String piid, boolean isDeep) throws MFException;

	void terminateProcessIns(String piid) throws MFException;

	void terminateActivityIns(String aiid) throws MFException;

	void suspendActivityIns(String aiid) throws MFException;

	void resumeActivityIns(String aiid) throws MFException;

	void resumeProcessIns(String piid, boolean isDeep) throws MFException;

	void deleteProcessInstance(String piid) throws MFException;

	void deleteActivityInstance(String aiid) throws MFException;

	void refreshTimeOutActionsAndNotifysOfProcess(String piid) throws MFException;

	void refreshTimeOutActionsAndNotifysOfActivity(String aiid) throws MFException;

	void startProcessIns(String piid) throws MFException;

	void updateProcessInsPriority(String piid, int newPriority) throws MFException;

	void forceRestartActIns(String aiid) throws MFException;

	/**
	 * The long form names the following transition, the following activity and its owners; the
	 * short form below takes only aiid.
	 */
	void forceFinishActIns(String aiid, String followingTdid, String followingAdid, PotentialOwners members) throws MFException;

	void forceFinishActIns(String aiid) throws MFException;

	/**
	 * Without adid the target is left to the engine; the overload below names it.
	 */
	void gobackActIns(String aiid) throws MFException;

	void gobackActIns(String aiid, String adid) throws MFException;

	void withdrawTask(String taskId) throws MFException;

	void gobackTask(String taskId) throws MFException;

	void gobackTask(String taskId, String adid) throws MFException;

	void gobackToStarter(String taskId) throws MFException;

	void updateActInsPriority(String aiid, int newPriority) throws MFException;

	void updateActInsDesc(String aiid, String newDesc) throws MFException;

	/**
	 * Each of the four create…Task calls takes the activity's aiid and a newOwner string.
	 */
	void createNewTask(String aiid, String newOwner) throws MFException;

	void createNewSequenceTask(String aiid, String newOwner) throws MFException;

	void createViewTask(String aiid, String newOwner) throws MFException;

	void createAssistTask(String aiid, String newOwner) throws MFException;

	void claimTask(String taskId) throws MFException;

	void completeTask(String taskId) throws MFException;

	/**
	 * Named completeTask2 because its parameter types (String, String, PotentialOwners) match the
	 * completeTask below, and Java cannot overload on parameter names; this one takes
	 * followingAdid, that one followingTdid.
	 */
	void completeTask2(String taskId, String followingAdid, PotentialOwners members) throws MFException;

	void completeTask(String taskId, String followingTdid, PotentialOwners members) throws MFException;

	/**
	 * Raw Map of members; the form at the end takes a transition-to-owners map without
	 * followingTdid.
	 */
	void completeTask(String taskId, String followingTdid, Map membersMap) throws MFException;

	void releaseTask(String taskId) throws MFException;

	void updateTaskExAttribute(String taskId, String extendAttributeName, String value) throws MFException;

	void updateActivityInsExAttribute(String aiid, String exAttributeName, String value) throws MFException;

	void updateProcessInsExAttribute(String piid, String exAttributeName, String value) throws MFException;

	void deleteTask(String taskId) throws MFException;

	String getProgramURLOfTask(String taskId) throws MFException;

	String getProgramURLOfActivity(String ptid, String adid) throws MFException;

	/**
	 * transferTask moves one task; transferAllTasks below takes two user ids instead of a task id.
	 */
	void transferTask(String taskId, String newOwner) throws MFException;

	void cancelTransferedTask(String taskId) throws MFException;

	void cancelSubstitutedTask(String taskId) throws MFException;

	void transferAllTasks(String fromUserId, String toUserId) throws MFException;

	/**
	 * The service getters declare no MFException.
	 */
	MFCalendarService getCalendarService();

	MFIdentityService getIdentityService();

	MFSchedulerService getSchedulerService();

	MFInstanceHistoryService getInstanceHistoryService();

	MFInstanceAssistantService getInstanceAssistantService();

	MFSubstituteService getSubstituteService();

	MFTemplateService getTemplateService();

	/**
	 * closeTransaction and openTransaction declare no exception and take no arguments.
	 */
	void closeTransaction();

	void openTransaction();

	List getActivityInsesByProcInsId(String piid) throws MFException;

	MFConfig getMFConfig();

	ProcessStepDiagram getProcessInsStepDiagram(String piid) throws MFException;

	/**
	 * ByVersion forms take both pdid and ptid, plus either followingTdid and owners or a
	 * transition-to-owners map.
	 */
	String createAndStartProcessInstanceByVersion(String pdid, String ptid, ReadWriteContainer inContainer, String followingTdid, PotentialOwners owners) throws MFException;

	String createAndStartProcessInstance(String pdid, ReadWriteContainer inContainer, Map tranIdAndOwnersMap) throws MFException;

	void completeTask(String taskId, Map tranIdAndOwnersMap) throws MFException;

	String createAndStartProcessInstanceByVersion(String pdid, String ptid, ReadWriteContainer inContainer, Map tranIdAndOwnersMap) throws MFException;

	List getAvailableTransitionsOfStartProc(String pdid) throws MFException;

	/**
	 * Counterpart of getSessionId; restoreLogon also takes a session id.
	 */
	void setSessionId(String string);

	void startProcessInsWithPerformers(String piid, PotentialOwners members) throws MFException;

	StepInfo getProcessInsStepInfo(String piid) throws MFException;

	/**
	 * Both statistics take a process name and a start and end java.sql.Timestamp.
	 */
	List getProcInsStatusNumStatistic(String processName, java.sql.Timestamp startTime, java.sql.Timestamp endTime) throws MFException;

	List getAllActInsAvgWTStatistic(String processName, java.sql.Timestamp startTime, java.sql.Timestamp endTime) throws MFException;
}
