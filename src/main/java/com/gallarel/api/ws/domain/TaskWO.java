/*
 * Mutable data holder for one workflow task: the ids of its activity, process, block and template,
 * the people involved, its dates, URLs and priority, and its status as a raw int. Most getters
 * return their field as stored. A few replace null with an empty string, getStatus converts the
 * int to a TaskStatus, and the expiry and read flags are computed from the stored dates each time
 * they are asked for. The date-string getters format the dates for display. The derived values are
 * only correct once the dates and status they read have been set.
 */
package com.gallarel.api.ws.domain;

import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.engine.foundation.domain.ExAttributesVO;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskWO {

	/**
	 * 活动实例ID
	 */
	private String aiid;

	/**
	 * 任务ID号
	 */
	private String taskId;

	/**
	 * 活动实例的所有者的Id
	 */
	private String owner;

	/**
	 * 流程实例ID
	 */
	private String piid;

	/**
	 * 流程模板Id
	 */
	private String ptid;

	/**
	 * 流程定义Id
	 */
	private String pdid;

	
	/**
	 * 区块实例ID
	 */
	private String biid;

	
	/**
	 * 区块名称
	 */
	private String blockName;
	
	
	
	/**
	 * 流程名称
	 */
	private String processName;

	/**
	 * 收到日期
	 */
	private Date receivedDate;

	/**
	 * 开始日期(检出)
	 */
	private Date startedDate;
	
	/**
	 * 过期日期
	 */
	private Date expiredDate;
	
	/**
	 * 区块过期日期
	 */
	private Date containerExpiredDate;
	

	/**
	 * 流程发起人
	 */
	private String starterId;
	
	/**
	 * 流程发起人姓名
	 */
	private String starterName;

	/**
	 * 活动名称
	 */
	private String activityName;

	/**
	 * 活动模板ID
	 */
	private String atid;

	/**
	 * 活动定义ID
	 */
	private String adid;

	/**
	 * 优先级
	 */
	private int priority;

	/**
	 * 最后修改时间
	 */
	private Date lastModifiedDate;

	/**
	 * 描述
	 */
	private String desc;

	/**
	 * 被挂起的日期
	 */
	private Date suspendedDate;
	
	/**
	 * 工作项目状态
	 */
	private int status;

	/**
	 * Starts as an empty ExAttributesVO, so getExAttributes returns a non-null object until
	 * setExAttributes replaces it; the setter stores whatever it is given, including null.
	 */
	private ExAttributesVO exAttributes = new ExAttributesVO();

	/**
	 * 任务分派方式
	 */
	private int assignType;

	/**
	 * 任务来源用户ID
	 */
	private String fromUserId;

	/**
	 * 任务来源用户名
	 */
	private String fromUserName;

	
	/**
	 * 工作流意图操作的目标用户id(返回重做,激活动作时使用)
	 */
	private String targetUserId;

	/**
	 * 工作流意图操作的目标用户名(返回重做,激活动作时使用)
	 */
	private String targetUserName;
	
	
	/**
	 * 执行URL
	 */
	private String exeURL;
	
	/**
	 * 辅助URL
	 */
	private String assistURL;
	
	/**
	 * 查看URL
	 */
	private String viewURL;
	
	
	/**
	 * 工作时长
	 */
	private long workDuration;

	
	/**
	 * 任务类型
	 */
	private int taskType;
	
	/**
	 * 用户ID
	 */
	private String userId;
	
	/**
	 * 部门ID
	 */
	private String depId;

	/**
	 * 角色Id
	 */
	private String roleId;
	
	/**
	 * Read through isGoBack and written through setGoBackFlag; there is no setGoBack method.
	 */
	private boolean isGoBack;

	public String getActivityName() {
		return activityName;
	}

	public String getAiid() {
		return aiid;
	}

	public String getAtid() {
		return atid;
	}

	public String getBiid() {
		return biid;
	}
	
	public String getBlockName()
	{
		return this.blockName;
	}
	
	/**
	 * Returns an empty string in place of null, as getStarterName and getAdid do; the plain field
	 * getters such as getOwner or getPiid pass null through unchanged.
	 */
	public String getDesc() {
		if (desc != null)
			return desc;
		return "";
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getOwner() {
		return owner;
	}

	public String getPiid() {
		return piid;
	}

	public int getPriority() {
		return priority;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	/**
	 * The status is stored as a raw int and converted through TaskStatus.valueToStatus on every
	 * read; setStatus and getStatusInt work on the int directly, and the two expiry checks compare
	 * that int against TaskStatus._SUSPENDED.
	 */
	public com.gallarel.api.instance.task.TaskStatus getStatus() {
		return com.gallarel.api.instance.task.TaskStatus.valueToStatus(status);
	}

	public Date getSuspendedDate() {
		return suspendedDate;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setAiid(String aiid) {
		this.aiid = aiid;
	}

	public void setAtid(String atid) {
		this.atid = atid;
	}

	public void setBiid(String biid) {
		this.biid = biid;
	}

	public void setBlockName(String blockName)
	{
		this.blockName = blockName;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPiid(String piid) {
		this.piid = piid;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * getReadedFlag calls equals on receivedDate whenever lastModifiedDate is set, so the two
	 * dates are expected to be set together.
	 */
	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSuspendedDate(Date suspendedDate) {
		this.suspendedDate = suspendedDate;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * @return Returns the processName.
	 */
	public String getProcessName() {
		return processName;
	}

	/**
	 * @param processName
	 *            The processName to set.
	 */
	public void setProcessName(String processName) {
		this.processName = processName;
	}

	/**
	 * @return Returns the startedDate.
	 */
	public Date getStartedDate() {
		return startedDate;
	}

	/**
	 * @param startedDate
	 *            The startedDate to set.
	 */
	public void setStartedDate(Date startedDate) {
		this.startedDate = startedDate;
	}

	public ExAttributesVO getExAttributes() {
		return exAttributes;
	}

	public void setExAttributes(ExAttributesVO exAttributes) {
		this.exAttributes = exAttributes;
	}

	/**
	 * Same value as getStarterId; both read starterId, and setStarterId is its only writer.
	 */
	public String getStarter() {
		return starterId;
	}
	
	public String getStarterId()
	{
		return starterId;
	}
	
	public void setStarterId(String starterId)
	{
		this.starterId = starterId;
	}


	/**
	 * Null becomes an empty string; getStarterId makes no such substitution.
	 */
	public String getStarterName() {
		return starterName==null?"":starterName;
	}

	public void setStarterName(String starterName) {
		this.starterName = starterName;
	}

	public Date getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(Date expiredDate) {
		this.expiredDate = expiredDate;
	}

	/**
	 * A null expiry date never counts as expired. For status 5 (suspended), the expiry is judged
	 * against lastModifiedDate instead of the current time; without a lastModifiedDate it does not
	 * count as expired.
	 */
	public boolean isExpired() {
		if (expiredDate == null)
			return false;
		// The clock is read before the status check, but a suspended task never uses it.
		Date curTime = new Date(System.currentTimeMillis());

		// 挂起状态
		if (status == TaskStatus._SUSPENDED) {
			// Date.before is strict, so an expiry equal to lastModifiedDate does not count as
			// expired; a suspended task's answer stays the same whatever the current time, as long
			// as the two dates are unchanged.
			if (lastModifiedDate != null && expiredDate.before(lastModifiedDate)) {
				return true;
			} else {
				return false;
			}
		}

		// Also strict: with expiredDate at 10:00:00.000, a call at exactly that millisecond
		// returns false and a call one millisecond later returns true.
		return curTime.after(expiredDate);
	}

	/**
	 * Recomputed on each call from the current clock, so two calls can give different results for
	 * a task that is not suspended.
	 */
	public boolean getExpiredFlag() {
		return isExpired();
	}
	
	
	
	
	
	
	public Date getContainerExpiredDate() {
		return containerExpiredDate;
	}

	public void setContainerExpiredDate(Date containerExpiredDate) {
		this.containerExpiredDate = containerExpiredDate;
	}
	
	
	
	/**
	 * Applies the same rules as isExpired to containerExpiredDate: null means not expired, a
	 * suspended task compares against lastModifiedDate, any other status compares against the
	 * current time, and both before and after are strict tests.
	 */
	public boolean isContainerExpired() {
		if (containerExpiredDate == null)
			return false;
		Date curTime = new Date(System.currentTimeMillis());

		// 挂起状态
		if (status == TaskStatus._SUSPENDED) {
			if (lastModifiedDate != null && containerExpiredDate.before(lastModifiedDate)) {
				return true;
			} else {
				return false;
			}
		}

		return curTime.after(containerExpiredDate);
	}

	public boolean getContainerExpiredFlag() {
		return isContainerExpired();
	}
	
	

	public int getAssignType() {
		return assignType;
	}

	public void setAssignType(int assignType) {
		this.assignType = assignType;
	}

	public String getFromUserId() {
		return fromUserId;
	}
	
	/**
	 * Returns the same field as getFromUserId.
	 */
	public String getFromUser()
	{
		return fromUserId;
	}
	
	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getAdid() {
		return adid != null ? adid : "";
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}

	/**
	 * @return true if the task was modified after it was received, otherwise false
	 */
	public boolean getReadedFlag() {
		// Uses Date.equals, which compares millisecond values, so any difference between the two
		// dates returns true, not only a later lastModifiedDate; a null lastModifiedDate returns
		// false.
		if (lastModifiedDate != null)
			return !receivedDate.equals(lastModifiedDate);
		return false;
	}

	public String getPdid() {
		return pdid;
	}

	public void setPdid(String pdid) {
		this.pdid = pdid;
	}

	public String getPtid() {
		return ptid;
	}

	public void setPtid(String ptid) {
		this.ptid = ptid;
	}

	
	/**
	 * A new SimpleDateFormat is built on every call, so no formatter instance is shared between
	 * threads, which that class does not support. It formats in the JVM default time zone with a
	 * 24-hour HH, and a null date gives an empty string. The other three DateString methods follow
	 * the same pattern for their own fields.
	 */
	public String getLastModifiedDateString()
	{
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);  

		if(lastModifiedDate!=null)
			return sdf.format(lastModifiedDate) ;
		else
			return "";
		
	}
	
	public String getReceivedDateString()
	{
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);  

		if(receivedDate!=null)
			return sdf.format(receivedDate) ;
		else
			return "";

	}
	
	public String getStartedDateString()
	{
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);  

		if(startedDate!=null)
			return sdf.format(startedDate) ;
		else
			return "";
		
	}
	
	public String getExpiredDateString()
	{
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);  

		if(expiredDate!=null)
			return sdf.format(expiredDate) ;
		else
			return "";
	}
	
	/**
	 * The raw stored status, without the TaskStatus conversion that getStatus applies.
	 */
	public int getStatusInt()
	{
		return status;
	}
	
	public String getTargetUserId()
	{
		return targetUserId;
	}
	
	public void setTargetUserId(String targetUserId)
	{
		this.targetUserId = targetUserId;
	}
	
	public String getTargetUserName()
	{
		return targetUserName;
	}
	
	public void setTargetUserName(String targetUserName)
	{
		this.targetUserName = targetUserName;
	}
	
	public boolean isGoBack() {
		return isGoBack;
	}

	public void setGoBackFlag(boolean isGoBack) {
		this.isGoBack = isGoBack;
	}
	
	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}
	
	
	public String getDepId()
	{
		return depId;
	}
	
	public void setDepId(String depId)
	{
		this.depId = depId;
	}

	
	public String getRoleId()
	{
		return roleId;
	}
	
	public void setRoleId(String roleId)
	{
		this.roleId = roleId;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setWorkDuration(long workDuration)
	{
		this.workDuration = workDuration;
	}
	
	public long getWorkDuration()
	{
		return this.workDuration;
	}

	public String getExeURL() {
		return exeURL;
	}

	public void setExeURL(String exeURL) {
		this.exeURL = exeURL;
	}

	public String getAssistURL() {
		return assistURL;
	}

	public void setAssistURL(String assistURL) {
		this.assistURL = assistURL;
	}

	public String getViewURL() {
		return viewURL;
	}

	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}
		

}
