/*
 * Carries the state of one activity instance as a serializable value: ids linking it to its
 * template, process and block, timestamps, people, layout data and status codes. Kinds, modes and
 * statuses are kept as int codes and turned into API types only when read, and some of them also
 * have raw-int getters. Several string getters turn null into an empty string, while others return
 * the field as set. The constructor creates the extended attributes and the task list, so both can
 * be used before any setter runs.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.activity.ActivityInsStatus;
import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.api.instance.activity.ActivityInstance;
import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.template.object.activity.ImplementationType;
import com.gallarel.template.object.activity.RouteType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityInstanceVO implements ActivityInstance,Serializable{
	private String aiid;
	private String adid;
	private String atid;
	private String pdid;
	private String piid;
	private String ptid;
	private String processName;
	private String btid;
	private String biid;
	private String blockName;
	private String activityName;
	private String desc;
	/**
	 * insideType is returned as a raw int. activityType, implementationType and routeType are
	 * stored as codes and mapped to API types only in their getters, through the matching
	 * valueToType call.
	 */
	private int insideType;
	private int activityType;
	private int implementationType;
	private int routeType;
	private int priority;
	private String starterId;
	private String executorId;
	private String starterName;
	private String executorName;
	private Timestamp startedDate;
	private Timestamp activedDate;
	private Timestamp executedDate;
	private Timestamp completedDate;
	private Timestamp lastModifiedDate;
	private Timestamp expiredDate;
	private Timestamp containerExpiredDate;
	private int status;
	private int pendingStatus;
	private String errorReason;
	private String subflowTID;
	private String subflowIID;
	private String subflowPTID;
	private String parallelID;
	/**
	 * Stored as an int flag. isParallelItem reports true only for exactly 1, so 0, 2 or -1 all
	 * read as false.
	 */
	private int isParallelItem=0;
	/**
	 * Kept as a raw int and returned as is by IsEndActivity, with no mapping to boolean.
	 */
	private int isEndActivity;

	/**
	 * Both modes are int codes passed to AutomationMode.valueToType on every read.
	 */
	private int startMode;
	private int finishMode;
	private String icon;
	private int xpos;
	private int ypos;
	private long workDuration;
	private String fromTransitionDid;
	private ExAttributes exAttributes;
	private String fromActInsId;
	private boolean isAssignToAllUser=false;
	private boolean isGoBack;
	/**
	 * Holds the task entries added through addTaskInfo. The list is not copied on get or set.
	 */
	private List taskList;
	/**
	 * Creates the extended attributes and an empty task list up front, so getExAttributes and
	 * addTaskInfo work on a fresh instance without any setter call.
	 */
	public ActivityInstanceVO(){
		this.exAttributes=new ExAttributesVO();
		this.taskList=new ArrayList();
	}
	public Timestamp getActivedDate() {
		return this.activedDate;
	}
	public Timestamp getExpiredDate() {
		return this.expiredDate;
	}
	public Timestamp getContainerExpiredDate() {
		return this.containerExpiredDate;
	}
	public String getFromTransitionDid() {
		return this.fromTransitionDid;
	}
	public void setFromTransitionDid(String transitionDid) {
		this.fromTransitionDid=transitionDid;
	}
	public String getActivityName() {
		return activityName;
	}
	public ActivityInsType getActivityType() {
		return ActivityInsType.valueToType(this.activityType);
	}
	/**
	 * Raw code behind getActivityType, for callers that need the int rather than the
	 * ActivityInsType.
	 */
	public int getActivityTypeInt() {
		return this.activityType;
	}
	public String getAiid() {
		return aiid;
	}
	public String getAtid() {
		return atid;
	}
	/**
	 * A null adid comes back as an empty string, so callers can compare or concatenate without a
	 * null check.
	 */
	public String getAdid() {
		return this.adid!=null?this.adid:"";
	}
	public String getBiid() {
		return biid;
	}
	public String getBlockName() {
		return blockName;
	}
	public String getBtid() {
		return btid;
	}
	public Timestamp getCompletedDate() {
		return completedDate;
	}
	/**
	 * A null description is returned as an empty string.
	 */
	public String getDesc() {
		if(desc==null){
			return "";
		}
		return desc;
	}
	public String getErrorReason() {
		return errorReason;
	}
	public int getInsideType() {
		return insideType;
	}
	public boolean isParallelItem() {
		if(this.isParallelItem==1){
			return true;
		}
		return false;
	}
	public String getParallelID() {
		return this.parallelID;
	}
	public int getPendingStatus() {
		return pendingStatus;
	}
	public String getPiid() {
		return piid;
	}
	public int getPriority() {
		return priority;
	}
	public String getProcessName() {
		return processName;
	}
	public String getPtid() {
		return ptid;
	}
	public Timestamp getStartedDate() {
		return startedDate;
	}
	/**
	 * Returns starterName as stored, so the result can be null, unlike getStarterName, which maps
	 * null to an empty string.
	 */
	public String getStarter(){
		return this.starterName;
	}
	/**
	 * The getters for starterId, starterName, executorId and executorName each map null to an
	 * empty string.
	 */
	public String getStarterId() {
		if(this.starterId==null){
			return "";
		}
		return starterId;
	}
	public String getStarterName() {
		if(this.starterName==null){
			return "";
		}
		return starterName;
	}
	/**
	 * A new SimpleDateFormat is built per call, so no formatter is shared between threads. The
	 * pattern gives a 19-character, zero-padded, 24-hour string in the JVM's default time zone,
	 * and a null date gives an empty string.
	 */
	public String getStartedDateString(){
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(this.startedDate!=null){
			return sdf.format(this.startedDate);
		}
		return "";
	}
	/**
	 * Same formatting and null handling as getStartedDateString, applied to completedDate.
	 */
	public String getCompletedDateString(){
		String dateFormat="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(this.completedDate!=null){
			return sdf.format(this.completedDate);
		}
		return "";
	}
	/**
	 * Maps the stored int code through ActivityInsStatus on each call. getStatusInt returns the
	 * raw code instead.
	 */
	public ActivityInsStatus getStatus() {
		return ActivityInsStatus.valueToStaus(status);
	}
	public int getStatusInt() {
		return this.status;
	}
	public String getSubflowIID() {
		return subflowIID;
	}
	public String getSubflowTID() {
		return subflowTID;
	}
	public String getSubflowPTID() {
		return this.subflowPTID;
	}
	public void setSubflowPTID(String sptid){
		this.subflowPTID=sptid;
	}
	public void setActivedDate(Timestamp timestamp) {
		this.activedDate=timestamp;
	}
	public void setExpiredDate(Timestamp timestamp) {
		this.expiredDate=timestamp;
	}
	public void setContainerExpiredDate(Timestamp timestamp) {
		this.containerExpiredDate=timestamp;
	}
	public void setActivityName(String name) {
		this.activityName=name;
	}
	public void setActivityType(int type) {
		this.activityType=type;
	}
	public void setAiid(String id) {
		this.aiid=id;
	}
	public void setAtid(String id) {
		this.atid=id;
	}
	public void setAdid(String id) {
		this.adid=id;
	}
	public void setBiid(String id) {
		this.biid=id;
	}
	public void setBlockName(String name) {
		this.blockName=name;
	}
	public void setBtid(String id) {
		this.btid=id;
	}
	public void setCompletedDate(Timestamp timestamp) {
		this.completedDate=timestamp;
	}
	public void setDesc(String desc) {
		this.desc=desc;
	}
	public void setErrorReason(String reason) {
		this.errorReason=reason;
	}
	public void setInsideType(int type) {
		this.insideType=type;
	}
	public void setIsParallelItem(int value) {
		this.isParallelItem=value;
	}
	public void setParallelID(String parallelID) {
		this.parallelID=parallelID;
	}
	public void setPendingStatus(int value) {
		this.pendingStatus=value;
	}
	public void setPiid(String id) {
		this.piid=id;
	}
	public void setPriority(int value) {
		this.priority=value;
	}
	public void setProcessName(String name) {
		this.processName=name;
	}
	public void setPtid(String id) {
		this.ptid=id;
	}
	public void setStartedDate(Timestamp st) {
		this.startedDate=st;
	}
	public void setStarterId(String starterId) {
		this.starterId=starterId;
	}
	public void setStarterName(String starterName) {
		this.starterName=starterName;
	}
	public void setStatus(int value) {
		this.status=value;
	}
	public void setSubflowIID(String id) {
		this.subflowIID=id;
	}
	public void setSubflowTID(String id) {
		this.subflowTID=id;
	}
	public Timestamp getExecutedDate() {
		return this.executedDate;
	}
	public Timestamp getLastModifiedDate() {
		return this.lastModifiedDate;
	}
	public void setExecutedDate(Timestamp timestamp) {
		this.executedDate=timestamp;
	}
	public void setLastModifieddate(Timestamp timestamp) {
		this.lastModifiedDate=timestamp;
	}
	public int IsEndActivity() {
		return this.isEndActivity;
	}
	public void setIsEndActivity(int value) {
		this.isEndActivity=value;
	}
	public AutomationMode getStartMode() {
		return AutomationMode.valueToType(this.startMode);
	}
	public void setStartMode(int mode) {
		this.startMode=mode;
	}
	public AutomationMode getFinishMode() {
		return AutomationMode.valueToType(this.finishMode);
	}
	public void setFinishMode(int mode) {
		this.finishMode=mode;
	}
	public String getIcon() {
		// A stored icon is used only when it has non-whitespace text. A null, empty or blank value
		// drops to the type-based defaults below; for example, a blank icon on a block-type
		// activity gives act_block.
		if(icon!=null&&icon.trim().length()>0){
			return icon;
		}
		// default icon chosen by activity type code
		if(activityType==ActivityInsType._BLOCK_TYPE){
			return "act_block";
		}else if(activityType==ActivityInsType._IMPL_INTERACTIVE_APP_TYPE){
			return "act_person";
		}else if(activityType==ActivityInsType._IMPL_SUBFLOW_TYPE){
			return "act_subflow";
		}else if(activityType==ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE){
			return "act_automatic";
		}else{
			// Types outside the four listed return the stored value unchanged.
			return icon;
		}
	}
	public int getXpos() {
		return this.xpos;
	}
	public int getYpos() {
		return this.ypos;
	}
	public void setIcon(String icon) {
		this.icon=icon;
	}
	public void setXpos(int pos) {
		this.xpos=pos;
	}
	public void setYpos(int pos) {
		this.ypos=pos;
	}
	
	public ImplementationType getImplementationType() {
		return ImplementationType.valueToType(this.implementationType);
	}
	public void setImplementationType(int type) {
		this.implementationType=type;
	}
	public RouteType getRouteType() {
		return RouteType.valueToType(this.routeType);
	}
	public void setRouteType(int type) {
		this.routeType=type;
	}
	public void setWorkDuration(long duration){
		this.workDuration=duration;
	}
	public long getWorkDuration(){
		return this.workDuration;
	}
	public ExAttributes getExAttributes() {
		return this.exAttributes;
	}
	public void setExAttributes(ExAttributes exs) {
		this.exAttributes=exs;
	}
	public String getFromActInsId() {
		return this.fromActInsId;
	}
	public void setFromActInsId(String actInsId) {
		this.fromActInsId=actInsId;
	}
	/**
	 * Returns the live list, so callers that add to it change this instance's tasks.
	 */
	public List getTaskList() {
		return taskList;
	}
	/**
	 * Replaces the list reference. Passing null makes any later addTaskInfo throw
	 * NullPointerException.
	 */
	public void setTaskList(List taskList) {
		this.taskList = taskList;
	}
	/**
	 * Appends to the current list, which is the one the constructor created unless setTaskList
	 * replaced it.
	 */
	public void addTaskInfo(TaskViewVO task){
		this.taskList.add(task);
	}

	/**
	 * Returns executorId as stored, possibly null, while getExecutorId maps null to an empty
	 * string.
	 */
	public String getExecutor() {
		return executorId;
	}
	@Override
	public String getExecutorId() {
		if(executorId==null){
			return "";
		}
		return executorId;
	}
	@Override
	public String getExecutorName() {
		if(this.executorName==null){
			return "";
		}
		return executorName;
	}
	public void setExecutorId(String executor) {
		this.executorId = executor;
	}
	public void setExecutorName(String executor){
		this.executorName=executor;
	}
	public boolean isAssignToAllUser() {
		return this.isAssignToAllUser;
	}
	public void setAssignToAllUser(boolean isAssignToAllUser) {
		this.isAssignToAllUser = isAssignToAllUser;
	}
	@Override
	public String getPdid() {
		return pdid;
	}
	public void setPdid(String pdid) {
		this.pdid = pdid;
	}
	public boolean isJoinItem() {
		return this.isJoinItem;
	}
	public void setJoinItemFlag(boolean flag) {
		this.isJoinItem=flag;
	}
	@Override
	public boolean isGoBack() {
		return isGoBack;
	}
	public void setGoBackFlag(boolean isGoBack) {
		this.isGoBack = isGoBack;
	}
	/**
	 * Backs isJoinItem and setJoinItemFlag, and is false until setJoinItemFlag runs.
	 */
	private boolean isJoinItem;
}
