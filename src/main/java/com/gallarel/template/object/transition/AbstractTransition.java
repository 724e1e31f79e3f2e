/*
 * Holds the data of one workflow transition: its condition, the did and tid of both ends, drawing
 * points and ports, and a group of flags and numbers. The constructor passes fromdid and todid
 * through their setters, which reject null then and on every later call; all other setters store
 * what they are given without checks. Several booleans have two getters, the is-form that
 * Transition declares and a get-Flag form, both reading the same field.
 */
package com.gallarel.template.object.transition;

import com.gallarel.template.object.AbstractWFElement;
import com.gallarel.template.object.BasicCondition;
import com.gallarel.template.object.Condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no abstract methods itself, so BasicTransition only has to forward the constructor
 * arguments.
 */
public abstract class AbstractTransition extends AbstractWFElement implements Transition, Serializable
{
	/**
	 * Null until setCondition is called; getCondition keeps that null from reaching callers.
	 */
	private Condition condition;
	private String fromtid; 
	private String totid;
	private String fromdid;
	private String todid;
	private String tid;
	private String activitySetDID;
	private List points;
	private int srcPort;
	private int destPort;
	private String processTid;
	
	/**
	 * id and name go to AbstractWFElement, while a null fromdid or todid throws
	 * IllegalArgumentException, so no object is returned.
	 */
	public AbstractTransition(String id, String name, String fromdid, String todid)
	{
		super(id, name);
		setFromDID(fromdid);
		setToDID(todid);
        // Starts empty rather than null, so callers can add to getPoints directly until setPoints
        // swaps in another list.
        this.points = new ArrayList();
	}

	/**
	 * While no condition is set, each call builds a new BasicCondition, so changes made to that
	 * returned object are lost; store one with setCondition.
	 */
	public Condition getCondition()
	{
		if (condition == null)
			return new BasicCondition();

		return condition;
	}

	public void setCondition(Condition condition)
	{
		this.condition = condition;
	}
	
	public String getFromTID()
	{
		return fromtid;
	}

	public String getFromDID()
	{
		return fromdid;
	}
	
	public void setFromTID(String fromtid)
	{
		this.fromtid = fromtid;
	}
	
	public void setFromDID(String fromdid)
	{
        if (fromdid == null)
            throw new IllegalArgumentException("Loop 'fromdid' attribute required");

		this.fromdid = fromdid;
	}

	public String getToTID()
	{
		return totid;
	}
	
	public String getToDID()
	{
		return todid;
	}

	public void setToTID(String totid)
	{
		this.totid = totid;
	}
	
	public void setToDID(String todid)
	{
        if (todid == null)
            throw new IllegalArgumentException("Loop 'todid' attribute required");

		this.todid = todid;
	}
	
	public String getTID()
	{
		return tid;
	}
	
	public void setTID(String tid)
	{
		this.tid = tid;
	}
	
	public String getProcessTid() 
	{
		return processTid;
	}

	public void setProcessTid(String pid) 
	{
		this.processTid = pid;
	}
	
	public String getActivitySetDID()
	{
		return activitySetDID;
	}
	
	public void setActivitySetDID(String activitySetDID)
	{
		this.activitySetDID = activitySetDID;
	}
	
	public List getPoints()
	{
		return points;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes to it show here too.
	 */
	public void setPoints(List points)
	{
		this.points = points;
	}
	
	public int getDestPort()
	{
		return this.destPort;
	}
	
	public int getSrcPort()
	{
		return this.srcPort;
	}
	
	public void setDestPort(int port)
	{
		this.destPort = port;
	}
	
	public void setSrcPort(int port)
	{
		this.srcPort = port;
	}
	
	public boolean getOriginalPFFlag() 
	{
		return isOriginalPF;
	}
	
	public boolean isOriginalPF() 
	{
		return isOriginalPF;
	}
	
	public void setOriginalPF(boolean isOriginalPF) 
	{
		this.isOriginalPF = isOriginalPF;
	}
	
	public boolean getGoBackFlag()
	{
		return this.isGoBack;
	}
	
	public boolean isGoBack()
	{
		return this.isGoBack;
	}

	public void setGoBackFlag(boolean goBack)
	{
		this.isGoBack = goBack;
	}
	
	public boolean isDeadLine()
	{
		return this.isDeadLine;
	}
	
	public boolean getDeadLineFlag()
	{
		return this.isDeadLine;
	}

	public void setDeadLineFlag(boolean deadLine)
	{
		this.isDeadLine = deadLine;
	}
	
	public boolean getIsSetCalendarFlag()
	{
		return this.isSetCalendar;
	}
	
	public boolean isSetCalendar()
	{
		return this.isSetCalendar;
	}

	public void setIsCalendarFlag(boolean setCalendar)
	{
		this.isSetCalendar = setCalendar;
	}
	
	public String getCalendar()
	{
		return calendar;
	}
	
	public void setCalendar(String calendar)
	{
		this.calendar = calendar;
	}

	public int getPriority() 
	{
		return this.priority;
	}

	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

	public int getRouteType() 
	{
		return this.routeType;
	}

	public void setRouteType(int routeType) 
	{
		this.routeType = routeType;
	}

	public int getForceType() 
	{
		return this.forceType;
	}

	public void setForceType(int forceType) 
	{
		this.forceType = forceType;
	}

	public int getIsReadOnly() 
	{
		return isReadOnly;
	}

	public void setIsReadOnly(int isReadOnly) 
	{
		this.isReadOnly = isReadOnly;
	}

	/**
	 * isOriginalPF starts true and forceType starts 1; the other flags start false and the other
	 * ints start 0.
	 */
	private boolean isOriginalPF = true;
	private boolean isGoBack = false;
	private boolean isDeadLine = false;
	private boolean isSetCalendar = false;
	private String calendar;
	private int priority;
	private int routeType = 0;
	private int forceType = 1;
	private int isReadOnly = 0;

}
