/*
 * Holds one activity instance as a flat bean for the web-service layer, keeping enum-like values
 * such as activity type, status, route type and start and finish modes as plain ints.
 * WSObjectHelper.convertActivityInsToActivityInsWO fills it with a BeanUtils bulk copy followed by
 * explicit setters. Some string getters turn null into an empty string while others return the raw
 * field. A few readers and writers do not pair up as bean properties, which matters for any copy
 * that works by property name. The constructor starts it with empty extended attributes and an
 * empty task list.
 */
package com.gallarel.api.ws.domain;

import com.gallarel.api.instance.activity.ActivityInsType;
import com.gallarel.engine.foundation.domain.ExAttributesVO;
import com.gallarel.template.object.activity.ImplementationType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityInstanceWO {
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
    private int insideType;
    private int activityType;
    /**
     * Stored as an int and read back as an ImplementationType through valueToType in
     * getImplementationType.
     */
    private int implementationType;
    private int routeType;
    private int priority;
    private String starterId;
    private String executorId;
    private String starterName;
    private String executorName;
    private Date startedDate;
    private Date activedDate;
    private Date executedDate;
    private Date completedDate;
    private Date lastModifiedDate;
    private Date expiredDate;
    private Date containerExpiredDate;
    private int status;
    private int pendingStatus;
    private String errorReason;
    private String subflowTID;
    private String subflowIID;
    private String subflowPTID;
    
    private String parallelID;
    /**
     * Flag kept as an int; isParallelItem() treats only 1 as true, so 0 and any other value read
     * as false.
     */
    private int isParallelItem = 0;
    private int isEndActivity;
    private int startMode;
    private int finishMode;
    private String icon;
    private int xpos;
    private int ypos;
    private long workDuration;
    private String fromTransitionDid;
    /**
     * Starts as an empty ExAttributesVO, but setExAttributes accepts null.
     */
    private ExAttributesVO exAttributes;
    private String fromActInsId;
    private boolean isAssignToAllUser=false;
    private boolean isGoBack;
    /**
     * Raw list: addTaskInfo appends TaskWO objects, while setTaskList stores whatever list it is
     * given.
     */
    private List taskList;
	private boolean isJoinItem;   

    /**
     * Creating the list here lets addTaskInfo append without a null check, as long as setTaskList
     * has not since stored null.
     */
    public ActivityInstanceWO() {
        exAttributes = new ExAttributesVO();
        taskList = new ArrayList();
    }

    public Date getActivedDate() {
		return activedDate;
	}

	public Date getExpiredDate() {
		return expiredDate;
	}

	public Date getContainerExpiredDate() {
		return containerExpiredDate;
	}
	
	public String getFromTransitionDid() {
		return fromTransitionDid;
	}

    public void setFromTransitionDid(String transitionDid) {
    	fromTransitionDid = transitionDid;
    }
    
	public String getActivityName() {
		return activityName;
	}

	public int getActivityType() {
		return activityType;
	}
	/**
	 * Returns the same field as getActivityType.
	 */
	public int getActivityTypeInt() {
		return activityType;
	}

	public String getAiid() {
		return aiid;
	}

	public String getAtid() {
		return atid;
	}

	/**
	 * adid, desc, starterId, starterName, executorId and executorName read as an empty string when
	 * null; the other string getters return null as it is.
	 */
	public String getAdid() {
		return (adid != null)? adid: "";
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

	public Date getCompletedDate() {
		return completedDate;
	}

	public String getDesc() {
		if(desc == null) {
			return "";
		} else {
			return desc;
		}
	}

	public String getErrorReason() {
		return errorReason;
	}

	public int getInsideType() {
		return insideType;
	}

	/**
	 * Exposes the int flag as a boolean. setIsParallelItem writes the int, so as bean properties
	 * the reader and writer have different names and types.
	 */
	public boolean isParallelItem() {
		if(this.isParallelItem == 1){
			return true;
		} else {
			return false;
		}
	}
	
	public String getParallelID() {
		return parallelID;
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

	public Date getStartedDate() { 
		return startedDate;
	}

	/**
	 * Returns starterName without the null-to-empty conversion that getStarterName applies.
	 */
	public String getStarter() {
		return starterName;
	}

	public String getStarterId() {
		if(starterId == null) {
			return "";
		} else {
			return starterId;
		}
	}

	public String getStarterName() {
		if(starterName == null) {
			return "";
		} else {
			return starterName;
		}
	}

	/**
	 * Formats with a 24-hour clock and seconds in the JVM's default time zone, and a null date
	 * gives an empty string. A new SimpleDateFormat per call means no formatter instance is shared
	 * between threads.
	 */
	public String getStartedDateString() {
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(startedDate!=null) {
			return sdf.format(startedDate); 
		} else {
			return "";
		}
	}

	public String getCompletedDateString() {
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(completedDate != null) {
			return sdf.format(completedDate);
		} else {
			return "";
		}
	}

	public int getStatus() {
		return status;
	}
	/**
	 * Returns the same field as getStatus.
	 */
	public int getStatusInt() {
		return status;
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
	public void setSubflowPTID(String sptid) {
		this.subflowPTID = sptid;
	}
	
	public void setActivedDate(Date timestamp) {
		this.activedDate = timestamp;
	}

	public void setExpiredDate(Date timestamp) {
		this.expiredDate = timestamp;
	}

	public void setContainerExpiredDate(Date timestamp) {
		this.containerExpiredDate = timestamp;	
	}
	
	public void setActivityName(String value) {
		this.activityName = value;
	}

	public void setActivityType(int value) {
		this.activityType = value;
	}

	public void setAiid(String value) {
		this.aiid = value;
	}

	public void setAtid(String value) {
		this.atid = value;
	}

	public void setAdid(String value) {
		this.adid = value;
	}
	
	public void setBiid(String value) {
		this.biid = value;
	}

	public void setBlockName(String value) {
		this.blockName = value;
	}

	public void setBtid(String value) {
		this.btid = value;
	}

	public void setCompletedDate(Date timestamp) {
		this.completedDate = timestamp;
	}

	public void setDesc(String value) {
		this.desc = value;
	}

	public void setErrorReason(String value) {
		this.errorReason = value;
	}

	public void setInsideType(int value) {
		this.insideType = value;
	}

	public void setIsParallelItem(int value) {
		this.isParallelItem = value;
	}
	
	public void setParallelID(String parallelID) {
		this.parallelID = parallelID;
	}

	public void setPendingStatus(int value) {
		this.pendingStatus = value;
	}

	public void setPiid(String value) {
		this.piid = value;
	}

	public void setPriority(int value) {
		this.priority = value;
	}

	public void setProcessName(String value) {
		this.processName = value;
	}

	public void setPtid(String value) {
		this.ptid = value;
	}

	public void setStartedDate(Date st) { 
		this.startedDate = st;
	}

	public void setStarterId(String value) {
		this.starterId = value;
	}

	public void setStarterName(String value) {
		this.starterName = value;
	}

	public void setStatus(int value) {
		this.status = value;
	}

	public void setSubflowIID(String id) {
		this.subflowIID = id;
	}
	
	public void setSubflowTID(String id) {
		this.subflowTID = id;
	}
	
	public Date getExecutedDate() {
		return executedDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setExecutedDate(Date timestamp) {
		this.executedDate = timestamp;
	}
	/**
	 * Spelled with a lower-case d, so its bean property name is lastModifieddate and it does not
	 * pair with getLastModifiedDate; WSObjectHelper fills it by calling it directly.
	 */
	public void setLastModifieddate(Date timestamp) {
		this.lastModifiedDate = timestamp;
	}
	/**
	 * The name starts with a capital Is and has no get prefix, so bean introspection does not
	 * treat it as a getter for isEndActivity.
	 */
	public int IsEndActivity() {
		return isEndActivity;
	}

	public void setIsEndActivity(int value) {
		this.isEndActivity = value;
	}

	public int getStartMode() {
		return startMode;
	}
	
	public void setStartMode(int mode) {
		this.startMode = mode;
	}

	public int getFinishMode() {
		return finishMode;
	}

	public void setFinishMode(int value) {
		this.finishMode = value;;
	}

	/**
	 * A non-blank icon wins; otherwise a default name is chosen from the activity type code. For
	 * example, a null icon with activityType equal to ActivityInsType._IMPL_SUBFLOW_TYPE gives
	 * act_subflow. For a type that matches no branch, the stored icon is returned, which may be
	 * null or only whitespace.
	 */
	public String getIcon() {
		if(icon != null && icon.trim().length() > 0) {
			return icon;
		} else {
			// default icon chosen by activity type code
			if(this.activityType == ActivityInsType._BLOCK_TYPE) {
				return "act_block"; 
			} else if(this.activityType == ActivityInsType._IMPL_INTERACTIVE_APP_TYPE) {
				return "act_person";
			} else if(this.activityType == ActivityInsType._IMPL_SUBFLOW_TYPE) {
				return "act_subflow";
			} else if(this.activityType == ActivityInsType._IMPL_NON_INTERACTIVE_APP_TYPE) {
				return "act_automatic";
			} else {
				return icon; 
			}
		}

	}
	
	public int getXpos() {
		return xpos;
	}

	public int getYpos() {
		return ypos;
	}
	
	public void setIcon(String value) {
		this.icon = value;
	}

	public void setXpos(int value) {
		this.xpos = value;
	}

	public void setYpos(int value) {
		this.ypos = value;
	}

	/**
	 * Turns the stored int back into an ImplementationType through valueToType, while
	 * setImplementationType takes the raw int.
	 */
	public ImplementationType getImplementationType() {
		return ImplementationType.valueToType(this.implementationType);
	}

	public void setImplementationType(int value) {
		this.implementationType = value;
	}

	public int getRouteType() {
		return routeType;
	}

	public void setRouteType(int value) {
		this.routeType = value;
	}

    public void setWorkDuration(long duration) {
    	workDuration = duration;
    }
    
    public long getWorkDuration() {
    	return workDuration;
    }
     public ExAttributesVO getExAttributes() {
    	return exAttributes;
    }

    public void setExAttributes(ExAttributesVO exs) {
    	exAttributes = exs;
    }
    
    public String getFromActInsId() {
    	return fromActInsId;
    }
    
    public void setFromActInsId(String actInsId) {
    	this.fromActInsId = actInsId;
    }

	public List getTaskList() {
		return taskList;
	}

	public void setTaskList(List taskList) {
		this.taskList = taskList;
	}
	
	/**
	 * Appends to the current task list, so it throws NullPointerException if setTaskList has
	 * stored null.
	 */
	public void addTaskInfo(TaskWO task) {
		this.taskList.add(task);
	}
	
	/**
	 * Returns executorId as it is, unlike getExecutorId, which turns null into an empty string.
	 */
	public String getExecutor() {
		return executorId;
	}
	
	public String getExecutorId() {
		if(executorId == null) {
			return "";
		} else {
			return executorId;
		}
	}

	public String getExecutorName() {
		if(executorName == null) {
			return "";
		} else {
			return executorName;
		}
	}
	
	public void setExecutorId(String executor) {
		executorId = executor;
	}
	
	public void setExecutorName(String executor) {
		executorName = executor;
	}

	public boolean isAssignToAllUser() {
		return isAssignToAllUser;
	}

	public void setAssignToAllUser(boolean isAssignToAllUser) {
		this.isAssignToAllUser = isAssignToAllUser;
	}

	public String getPdid() {
		return pdid;
	}

	public void setPdid(String pdid) {
		this.pdid = pdid;
	}
	
	public boolean isJoinItem() {
		return isJoinItem;
	}

	/**
	 * Named setJoinItemFlag, so it forms a joinItemFlag bean property separate from the isJoinItem
	 * reader; setGoBackFlag and isGoBack split the same way.
	 */
	public void setJoinItemFlag(boolean flag) {
		this.isJoinItem = flag;
	}

	public boolean isGoBack() {
		return isGoBack;
	}
	
	public void setGoBackFlag(boolean isGoBack) {
		this.isGoBack = isGoBack;
	}
}
