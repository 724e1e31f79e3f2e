/*
 * Carries one process instance's record as a Serializable ProcessInstance bean. It holds ids for
 * the instance and its definition, template and package, plus links to the parent and top-level
 * instances by id and name. It also holds the people involved, priority, status codes, timestamps,
 * work duration and extended attributes. Status is stored as a raw int and turned into a
 * ProcessInsStatus only when getStatus is called. Several getters replace null with "" for
 * display: the two date-string getters and getDesc.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ExAttributes;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.api.instance.process.ProcessInstance;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ProcessInstanceVO implements ProcessInstance, Serializable {
	/**
	 * The fixed serialVersionUID keeps serialized forms readable after compatible field changes;
	 * changing it makes older streams fail to deserialize.
	 */
	private static final long serialVersionUID = 6163550193821699150L;
    private String pdid;
    private String piid;
    private String ptid;
    private String pkgtid;
    private String processName;
    private String desc;
    private String creator;
    private String starter;
    private int priority;
    private int status;
    private String parentPtid;
    private String parentPiid;
    private String parentPName;
    private Timestamp startedDate;
    private Timestamp createdDate;
    private Timestamp completedDate;
	private Timestamp lastModifiedDate;
	private Timestamp expiredDate;
	private int pendingStatus;
    private String topPiid;
    private String topPtid;
    private String topPName;
    private long workDuration;
	/**
	 * Starts as an empty ExAttributesVO, so getExAttributes returns non-null unless
	 * setExAttributes is given null.
	 */
	private ExAttributes exAttributes = new ExAttributesVO();

    public Timestamp getExpiredDate()
	{
		return expiredDate;
	}

	public void setExpiredDate(Timestamp expiredDate)
	{
		this.expiredDate = expiredDate;
	}
		
	public Timestamp getCompletedDate(){
    	return completedDate;
    }
    
    public String getCompletedDateString() {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        // A new SimpleDateFormat on each call avoids sharing one, since SimpleDateFormat is not
        // thread-safe; it uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        if (completedDate != null) {
            // HH is the 24-hour clock, so 3 pm prints as 15, and the Timestamp's fractional
            // seconds are dropped.
            return sdf.format(completedDate);
        } else {
            // A missing completion time yields "" rather than null.
            return "";
        }
    }
    public Timestamp getCreatedDate(){
    	return createdDate;
    }
    public String getCreator(){
    	return creator;
    }
    public String getDesc(){
    	// A null description reads as "", while the field itself keeps null.
    	if(desc!=null)
    		return desc;
    	else return "";
    }
    public String getParentPiid(){
    	return parentPiid;
    }
    public String getParentPName(){
    	return parentPName;
    }
    public String getParentPtid(){
    	return parentPtid;
    }
    /**
     * Kept apart from status and returned as the raw int that was set.
     */
    public int getPendingStatus(){
    	return pendingStatus;
    }
    public String getPiid(){
    	return piid;
    }
    
    public String getPdid(){
    	return pdid;
    }
    
    public String getPkgtid(){
    	return pkgtid;
    }
    public String getProcessName(){
    	return processName;
    }
    public String getPtid(){
    	return ptid;
    }
    public Timestamp getStartedDate(){
    	return startedDate;
    }
    
    public String getStartedDateString() {
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        // Same format and null rule as getCompletedDateString.
        if (startedDate != null) {
            return sdf.format(startedDate);
        } else {
            return "";
        }
    }
    public String getStarter(){
    	return starter;
    }
    public ProcessInsStatus getStatus(){
    	// setStatus stores any int unchecked, and the code is mapped to ProcessInsStatus anew on
    	// each call; getStatusInt returns the raw code without the mapping.
    	return ProcessInsStatus.valueToType(status);
    }
    public int getStatusInt(){
    	return status;
    }
    public String getTopPiid(){
    	return topPiid;
    }
    public String getTopPName(){
    	return topPName;
    }
    public String getTopPtid(){
    	return topPtid;
    }
    public void setCompletedDate(Timestamp date){
    	this.completedDate = date;
    }
    public void setCreatedDate(Timestamp date){
    	this.createdDate = date;
    }
    public void setCreator(String creator){
    	this.creator = creator;
    }
    public void setDesc(String desc){
    	this.desc = desc;
    }
    public void setParentPiid(String id){
    	this.parentPiid = id;
    }
    public void setParentPName(String name){
    	this.parentPName = name;
    }
    public void setParentPtid(String id){
    	this.parentPtid = id;
    }
    public void setPendingStatus(int pendingStatus){
    	this.pendingStatus = pendingStatus;
    }
    public void setPiid(String id){
    	this.piid = id;
    }
    public void setPdid(String id){
    	this.pdid = id;
    }
    public void setPkgtid(String id){
    	this.pkgtid = id;
    }
    public void setProcessName(String name){
    	this.processName = name;
    }
    public void setPtid(String id){
    	this.ptid = id;
    }
    public void setStartedDate(Timestamp date){
    	this.startedDate = date;
    }
    public void setStarter(String starter){
    	this.starter = starter;
    }
    public void setStatus(int status){
    	this.status = status;
    }
    public void setTopPiid(String id){
    	this.topPiid = id;
    }
    public void setTopPName(String name){
    	this.topPName = name;
    }
    public void setTopPtid(String id){
    	this.topPtid = id;
    }
	/**
	 * @return the lastModifiedDate
	 */
	public Timestamp getLastModifiedDate() {
		return lastModifiedDate;
	}
	/**
	 * @param lastModifiedDate the lastModifiedDate to set
	 */
	public void setLastModifiedDate(Timestamp lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	public int getPriority()
	{
		return priority;
	}
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setWorkDuration(long workDuration) {
		this.workDuration = workDuration;
	}

	/**
	 * Stored as given; this class does not derive it from the start or completion dates.
	 */
	public long getWorkDuration() {
		return workDuration;
	}


	public void setExAttributes(ExAttributes exAttributes) {
		// Replaces the default attributes object; passing null makes getExAttributes return null.
		this.exAttributes = exAttributes;
	}


	public ExAttributes getExAttributes() {
		return exAttributes;
	}
}
