/*
 * Contract for a workflow transition, implemented by AbstractTransition: a condition, the did and
 * tid of both ends, an activity set did, drawing points and ports, and a group of flags, a
 * calendar string and int settings.
 */
package com.gallarel.template.object.transition;

import com.gallarel.template.object.Condition;
import com.gallarel.template.object.WFElement;

import java.io.Serializable;
import java.util.List;

public interface Transition extends WFElement, Serializable
{
	/**
	 * AbstractTransition never returns null here, giving a fresh BasicCondition when none is set.
	 */
	public Condition getCondition();
	public void setCondition(Condition condition); 
	
	/**
	 * In AbstractTransition the DID setters reject null with IllegalArgumentException, while the
	 * TID setters accept it.
	 */
	public String getFromDID();    
	public void setFromDID(String did);  
	
	public String getToDID();
	public void setToDID(String did);
	
	public String getFromTID();    
	public void setFromTID(String tid);  
	
	public String getToTID();
	public void setToTID(String tid);
	
	public String getTID();
	public void setTID(String tid);
	
	public String getActivitySetDID();
	public void setActivitySetDID(String setDID);
	
	public List getPoints();
	public void setPoints(List points);
	
	/**
	 * get transition's destination port
	 */
	public int getDestPort();
	
	public int getSrcPort();
	
	public void setDestPort(int port);
	
	public void setSrcPort(int port);
	
	public String getProcessTid();

	/**
	 * Sets ProcessTid
	 * @param number
	 */
	public void setProcessTid(String number);
	
	/**
	 * Only is-form getters are declared here; the get-Flag forms in AbstractTransition are not
	 * reachable through this interface.
	 */
	public boolean isOriginalPF();
	
	public void setOriginalPF(boolean isOriginalPF);
	
	public boolean isGoBack();
	
	public void setGoBackFlag(boolean goBack);
	
	public boolean isDeadLine();
	
	public void setDeadLineFlag(boolean deadLine);
	
	public boolean isSetCalendar();
	
	public void setIsCalendarFlag(boolean setCalendar);
	
	public String getCalendar();
	
	public void setCalendar(String calendar);
	
	public int getPriority();
	
	public void setPriority(int priority);

	public int getRouteType();
	
	public int getForceType();
	
	public void setRouteType(int routeType);
	
	public void setForceType(int forceType);
	
	public int getIsReadOnly();
	
	public void setIsReadOnly(int isReadOnly);

}
