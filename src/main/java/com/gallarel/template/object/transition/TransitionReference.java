/*
 * Refers to one transition by its did, with an optional tid and atid and an int priority that
 * starts at 0.
 */
package com.gallarel.template.object.transition;

import java.io.Serializable;

public class TransitionReference implements Serializable
{
	private String did;
	private String tid;
	private String atid;
	private int priority;
	
    /**
     * Goes through setDID, so a null did throws IllegalArgumentException here, and later setDID
     * calls keep that rule.
     */
    public TransitionReference(String did)
	{
        setDID(did);
	}
    
    public String getDID()
	{
		return did;
	}

	public void setDID(String did)
	{
		if (did == null)
			throw new IllegalArgumentException("Transition ID must not be null");

		this.did = did;
	}
	
	public String getTID()
	{
		return tid;
	}

	public void setTID(String tid)
	{
		this.tid = tid;
	}
	
	public String getATID()
	{
		return atid;
	}

	public void setATID(String atid)
	{
		this.atid = atid;
	}
	
	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int p)
	{
		this.priority = p;
	}
}
