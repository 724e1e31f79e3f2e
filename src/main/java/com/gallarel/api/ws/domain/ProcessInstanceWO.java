/*
 * Mutable record of one process instance: its ids, parent and top ids and names, creator and
 * starter, priority, an int status and pending status, five timestamps, a work duration and an
 * extended-attributes object. Besides plain accessors, a few getters shape values for display. Two
 * dates come back as formatted strings, the description never comes back null, and the status is
 * converted to a ProcessInsStatus.
 */
package com.gallarel.api.ws.domain;

import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.engine.foundation.domain.ExAttributesVO;

import java.text.SimpleDateFormat;
import java.util.Date;

public class   ProcessInstanceWO
{
    private String pdid;

    private String piid;

    private String ptid;

    private String pkgtid;

    private String processName;

    private String desc;

    private String creator;

    private String starter;

    private int priority;

	/**
	 * Kept as a raw int. getStatus converts it with ProcessInsStatus.valueToType on each call,
	 * while getStatusInt and setStatus work on the int directly.
	 */
	private int status;

    private String parentPtid;

    private String parentPiid;

    private String parentPName;

    private Date startedDate;;

    private Date createdDate;

    private Date completedDate;

    private Date lastModifiedDate;

    private Date expiredDate;

    private int pendingStatus;

    private String topPiid;

    private String topPtid;

    private String topPName;
    
    private long workDuration;

	private ExAttributesVO exAttributes;// extended attributes to handle extra needs;
	
	/**
	 * The constructor creates the ExAttributesVO, so getExAttributes is not null on a new object.
	 * Only setExAttributes(null) can make it null.
	 */
	public ProcessInstanceWO()
	{
		exAttributes = new ExAttributesVO();
	}
    
	public Date getExpiredDate()
	{
		return expiredDate;
	}

	public void setExpiredDate(Date timestamp)
	{
		expiredDate = timestamp;
	}

	public Date getCompletedDate()
	{
		return completedDate;
	}

	/**
	 * Formats as year-month-day then 24-hour time to the second, in the default time zone, and
	 * returns an empty string when the date is unset. A new SimpleDateFormat is made per call
	 * because that class must not be shared between threads.
	 */
	public String getCompletedDateString()
    {
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(completedDate!=null)
			return sdf.format(completedDate);
		return "";
    }
	public Date getCreatedDate()
	{
		return createdDate;
	}

	public String getCreator()
	{
		return creator;
	}

	/**
	 * Turns a null description into an empty string so callers never get null, though
	 * setDesc(null) still stores null.
	 */
	public String getDesc()
	{
    	if(desc!=null)
    		return desc;
    	return "";
	}

	public String getParentPiid()
	{
		return parentPiid;
	}

	public String getParentPName()
	{
		return parentPName;
	}

	public String getParentPtid()
	{
		return parentPtid;
	}

	public int getPendingStatus()
	{
		return pendingStatus;
	}

	public String getPiid()
	{
		return piid;
	}

	public String getPdid()
	{
		return pdid;
	}
	
	public String getPkgtid()
	{
		return this.pkgtid;
	}

	public String getProcessName()
	{
		return processName;
	}

	public String getPtid()
	{
		return ptid;
	}

	public Date getStartedDate()
	{
		return startedDate;
	}

	/**
	 * Applies the same pattern and empty-string rule as getCompletedDateString, but to
	 * startedDate.
	 */
	public String getStartedDateString()
    {
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		if(startedDate!=null)
			return sdf.format(startedDate);
		return "";
    }
	
	public String getStarter()
	{
		return starter;
	}

	public ProcessInsStatus getStatus()
	{
		return ProcessInsStatus.valueToType(status);
	}

	public int getStatusInt()
	{
		return status;
	}

	public String getTopPiid()
	{
		return topPiid;
	}

	public String getTopPName()
	{
		return topPName;
	}

	public String getTopPtid()
	{
		return topPtid;
	}

	
	public void setCompletedDate(Date date)
	{
		completedDate = date;
	}

	
	public void setCreatedDate(Date date)
	{
		createdDate = date;
	}

	
	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	
	public void setParentPiid(String parentPiid)
	{
		this.parentPiid = parentPiid;
	}

	
	public void setParentPName(String parentPName)
	{
		this.parentPName = parentPName;
	}

	
	public void setParentPtid(String parentPtid)
	{
		this.parentPtid = parentPtid;
	}

	
	public void setPendingStatus(int pendingStatus)
	{
		this.pendingStatus = pendingStatus;
	}

	
	public void setPiid(String piid)
	{
		this.piid = piid;
	}

	public void setPdid(String pdid)
	{
		this.pdid = pdid;
	}
	
	public void setPkgtid(String pkgtid)
	{
		this.pkgtid = pkgtid;
	}
	
	
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	
	public void setPtid(String ptid)
	{
		this.ptid = ptid;
	}

	
	public void setStartedDate(Date date)
	{
		startedDate = date;
	}

	
	public void setStarter(String starter)
	{
		this.starter = starter;
	}

	
	public void setStatus(int status)
	{
		this.status = status;
	}

	
	public void setTopPiid(String topPiid)
	{
		this.topPiid = topPiid;
	}

	
	public void setTopPName(String topPName)
	{
		this.topPName = topPName;
	}

	
	public void setTopPtid(String topPtid)
	{
		this.topPtid = topPtid;
	}

	
	public Date getLastModifiedDate()
	{
		return lastModifiedDate;
	}
	
	public void setLastModifiedDate(Date timestamp)
	{
		lastModifiedDate = timestamp;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	
	/**
	 * The duration is stored as given, with no unit or range applied here.
	 */
	public void setWorkDuration(long duration)
	{
		workDuration = duration;
	}
	
	public long getWorkDuration()
	{
		return workDuration;
	}

	/**
	 * Stores the reference as given, replacing the object made in the constructor. Later changes
	 * made through either reference are seen by both.
	 */
	public void setExAttributes(ExAttributesVO exAttributes) {
		this.exAttributes = exAttributes;
	}
	public ExAttributesVO getExAttributes() {
		return exAttributes;
	}
}
