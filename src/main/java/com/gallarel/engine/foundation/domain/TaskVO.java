/*
 * Holds one task instance's data as a plain bean implementing Task, filled through setters and
 * read through getters. Most getters return fields unchanged, but a few turn null into an empty
 * string, convert the stored int status into a TaskStatus, or derive flags and text from the
 * timestamps. The expiry checks and the read flag compare the expiry, received and last-modified
 * timestamps with each other or with the current clock. Their results therefore depend on those
 * fields being set consistently.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.task.AssignType;
import com.gallarel.api.instance.task.CompleteType;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.api.instance.task.TaskType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * A Value Object stored information about a task instance.
 * <p>
 */
public class TaskVO implements Task, Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -2846729374586744219L;
	
	private String aiid;  //任务所依附的节点实例id（activityinsid）
	private String taskId;  //任务id
	private String owner;   
	private String piid;  //任务所依附的流程实例id（processinsid）
	private String ptid;  //任务所依附的流程模板id（processtemplateid）
	private String pdid;  //任务所依附的流程描述id（processdescription）
	private String biid;   //任务所依附的业务实例id（BObjectInsId）
	private String blockName;
	private String processName;  //任务对应的流程名称
	private Timestamp receivedDate;  //任务对应的接收时间
	private Timestamp startedDate;   //任务对应的开始时间
	private Timestamp expiredDate;   //任务对应的过期时间
	private Timestamp containerExpiredDate; 
	private String starterId;
	private String starterName;
	private String activityName;  //任务所属的节点名称
	private String atid;  //任务所属的节点模板id（activitytemplateId）
	private String adid;  //任务所属的节点描述id（activitydescription）
	private int priority;
	private Timestamp lastModifiedDate;  //最近一次修改时间
	private String desc;   
	private Timestamp suspendedDate;
	/**
	 * Raw status code: getStatus maps it through TaskStatus.valueToStatus, while getStatusInt and
	 * both expiry checks use the int directly, comparing it with TaskStatus._SUSPENDED.
	 */
	private int status;
	private ExAttributes exAttributes;
	private AssignType assignType;
	private String fromUserId; //当前执行人对应的ID
	private String fromUserName;  //当前执行人对应的名称
	private String targetUserId;
	private String targetUserName;
	/**
	 * All three app types start at 1, so a task whose app-type setters are never called reports 1
	 * for each render mode.
	 */
	private int exeAppType = 1; //执行链接对应的渲染方式
	private int assistAppType = 1;  //辅助执行链接对应的渲染方式
	private int viewAppType = 1;
	private String exeURL;   //任务执行链接对应的URL
	private String assistURL;
	private String viewURL;   //任务查看链接对应的URL
	private long workDuration;
	private TaskType taskType;  //tasktype
	private String  userId;
	private String  depId;
	private String  roleId;
	private boolean isGoBack;
	private CompleteType completeType;
	private String authItemId; //扩展权限的编号标识
	
	/**
	 * Creates a TaskVO object.
	 */
	public TaskVO() {
		// Every new task starts with an empty ExAttributesVO, so getExAttributes returns a usable
		// object unless setExAttributes later replaces it, possibly with null.
		exAttributes = new ExAttributesVO();
	}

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

	public String getBlockName() {
		return blockName;
	}

	/**
	 * A null description is reported as an empty string, so callers can concatenate or compare it
	 * without a null check.
	 */
	public String getDesc() {
		if (desc != null)
			return desc;
		else
			return "";
	}

	public Timestamp getLastModifiedDate() {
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

	public Timestamp getReceivedDate() {
		return receivedDate;
	}

	public TaskStatus getStatus() {
		// The conversion runs on every call; the field itself keeps only the int passed to
		// setStatus.
		return TaskStatus.valueToStatus(status);
	}

	public Timestamp getSuspendedDate() {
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

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLastModifiedDate(Timestamp lastModifiedDate) {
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

	public void setReceivedDate(Timestamp receivedDate) {
		this.receivedDate = receivedDate;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSuspendedDate(Timestamp suspendedDate) {
		this.suspendedDate = suspendedDate;
	}

	public void setTaskId(String id) {
		this.taskId = id;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Timestamp getStartedDate() {
		return startedDate;
	}

	public void setStartedDate(Timestamp startedDate) {
		this.startedDate = startedDate;
	}

	public ExAttributes getExAttributes() {
		return exAttributes;
	}

	public void setExAttributes(ExAttributes exAttributes) {
		this.exAttributes = exAttributes;
	}

	/**
	 * Both getStarter and getStarterId return the same starterId field, unchanged and possibly
	 * null.
	 */
	public String getStarter() {
		return starterId;
	}

	public String getStarterId() {
		return starterId;
	}

	public void setStarterId(String starterId) {
		this.starterId = starterId;
	}

	public String getStarterName() {
		// Null becomes an empty string here, unlike the two id getters above.
		return starterName == null ? "" : starterName;
	}

	public void setStarterName(String starterName) {
		this.starterName = starterName;
	}

	public Timestamp getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(Timestamp expiredDate) {
		this.expiredDate = expiredDate;
	}
	
	/**
	 * Derives expiry from the timestamps on each call without storing the result; a null
	 * expiredDate means the task is never reported as expired.
	 */
	public boolean isExpired(){
		if(expiredDate == null){
			return false;
		}
		
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		// A suspended task is judged against lastModifiedDate instead of the clock. Expiry at
		// 10:00 with last modification at 10:05 gives true; expiry at 10:05 with modification at
		// 10:00, or with no modification time, gives false however late it is now.
		if(status == TaskStatus._SUSPENDED){ 
			if(lastModifiedDate != null && expiredDate.before(lastModifiedDate)){
				return true;
			}
			return false;
		}else{
			// For any other status the task is expired once the current time is strictly after
			// expiredDate; an exactly equal time counts as not expired.
			return curTime.after(expiredDate);
		}
	}

	/**
	 * Bean-style alias, so readers that look for a get prefix see the same value as isExpired.
	 */
	public boolean getExpiredFlag() {
		return isExpired();
	}

	public Timestamp getContainerExpiredDate() {
		return containerExpiredDate;
	}

	public void setContainerExpiredDate(Timestamp containerExpiredDate) {
		this.containerExpiredDate = containerExpiredDate;
	}
	
	/**
	 * Applies the same rules as isExpired to containerExpiredDate: null means not expired, a
	 * suspended task compares against lastModifiedDate, and every other status compares against
	 * the current clock.
	 */
	public boolean isContainerExpired(){
		if(containerExpiredDate == null){
			return false;
		}
		
		Timestamp curTime = new Timestamp(System.currentTimeMillis());
		if(status == TaskStatus._SUSPENDED){ 
			if(lastModifiedDate != null && containerExpiredDate.before(lastModifiedDate)){
				return true;
			}
			return false;
		}else{
			return curTime.after(containerExpiredDate);
		}
	}

	public boolean getContainerExpiredFlag() {
		return isContainerExpired();
	}

	public AssignType getAssignType() {
		return assignType;
	}

	public void setAssignType(AssignType assignType) {
		this.assignType = assignType;
	}

	public String getFromUserId() {
		return fromUserId;
	}
	
	/**
	 * Returns the same fromUserId as getFromUserId.
	 */
	public String getFromUser() {
		return fromUserId;
	}

	public void setFromUserId(String id) {
		this.fromUserId = id;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String name) {
		this.fromUserName = name;
	}

	public String getAssistURL() {
		return assistURL;
	}

	public void setAssistURL(String assistURL) {
		this.assistURL = assistURL;
	}

	public String getExeURL() {
		return exeURL;
	}

	public void setExeURL(String exeURL) {
		this.exeURL = exeURL;
	}

	public String getViewURL() {
		return viewURL;
	}

	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}

	public String getAdid() {
		// A null activity description id is reported as an empty string.
		return adid != null ? adid : "";
	}

	public void setAdid(String adid) {
		this.adid = adid;
	}
	
	/**
	 * With no lastModifiedDate the task counts as unread. Example: received and last modified both
	 * at 09:00 gives false, and last modified at 09:30 gives true.
	 */
	public boolean getReadedFlag(){
		//判定规则:起始时间与最后更新时间不一致，则表面任务已经阅读过
		boolean flag = false;
		
		if(lastModifiedDate != null){
			// receivedDate is dereferenced on this path, so it must be set whenever
			// lastModifiedDate is set.
			flag = !receivedDate.equals(lastModifiedDate);
		}
		
		return flag;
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
	
	public String getLastModifiedDateString(){
		
		// The pattern gives a zero-padded four-digit year, month and day, then hour on a 24-hour
		// clock, minute and second.
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		
		// A new formatter is built per call because SimpleDateFormat keeps internal state; this
		// way no instance is shared between concurrent callers.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		if(lastModifiedDate != null){
			return sdf.format(lastModifiedDate);
		}else{
			// A missing timestamp yields an empty string rather than null; the received, started
			// and expired variants below follow the same pattern.
			return "";
		}
	}
	
	public String getReceivedDateString(){
		
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		if(receivedDate != null){
			return sdf.format(receivedDate);
		}else{
			return "";
		}
	}
	
	public String getStartedDateString(){
		
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		if(startedDate != null){
			return sdf.format(startedDate);
		}else{
			return "";
		}
	}
	
	public String getExpiredDateString(){
		
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		if(expiredDate != null){
			return sdf.format(expiredDate);
		}else{
			return "";
		}
	}
	
	public int getStatusInt(){
		return status;
	}
	
	public int getAssignTypeInt(){
		// Unlike getTaskTypeInt there is no null guard here, so assignType must be set before this
		// is called.
		return assignType.getValue();
	}
	
	public String getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }
    
    /**
     * The flag is read here but written through setGoBackFlag, not through a setter named after
     * this getter.
     */
    public boolean isGoBack() {
		return isGoBack;
	}

	public void setGoBackFlag(boolean isGoBack) {
		this.isGoBack = isGoBack;
	}

    public TaskType getTaskType() {
		return taskType;
	}
    
	public int getTaskTypeInt() {
		// A task with no type reports 0.
		if(taskType != null){
			return taskType.getValue();
		}
		return 0;
	}
	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public String getDepId() {
		return depId;
	}

	public void setDepId(String depId) {
		this.depId = depId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

    public void setWorkDuration(long duration) {
        this.workDuration=duration;
    }
    
    public long getWorkDuration() {
        return this.workDuration;
    }

    public CompleteType getCompleteType() {
        return completeType;
    }

    public void setCompleteType(CompleteType completeType) {
        this.completeType = completeType;
    }

    public int getAssistAppType() {
        return assistAppType;
    }

    public void setAssistAppType(int assistAppType) {
        this.assistAppType = assistAppType;
    }

    public int getExeAppType() {
        return exeAppType;
    }

    public void setExeAppType(int exeAppType) {
        this.exeAppType = exeAppType;
    }

    public int getViewAppType() {
        return viewAppType;
    }

    public void setViewAppType(int viewAppType) {
        this.viewAppType = viewAppType;
    }

	public String getAuthItemId() {
		return authItemId;
	}

	public void setAuthItemId(String authItemId) {
		this.authItemId = authItemId;
	}
}
