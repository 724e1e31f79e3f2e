/*
 * Declares the contract of a workflow process definition: header data, data fields, swimlines,
 * escalation actions, notify infos, applications, activities, activity templates, activity sets
 * and transitions, plus identifiers, parameter maps and flags. Most child collections share one
 * pattern: a raw List getter, a bulk setter, an add method, and remove and lookup methods keyed by
 * a String. Escalation actions and notify infos can also be fetched per EventType, the same type
 * each EscalationAction and NotifyInfo carries. The interface holds no state itself, so storage
 * and ordering rules come from the implementing class.
 */
package com.gallarel.template.object.process;

import com.gallarel.api.template.process.ProcessHeader;
import com.gallarel.api.template.process.RedefinableHeader;
import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.WFElement;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.application.Application;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extending WFElement lets a process be handled wherever a WFElement is expected.
 */
public interface WorkflowProcess extends WFElement {

  public ProcessHeader getProcessHeader();

  /**
   * The getter returns the ProcessHeader interface but the setter demands the concrete
   * BasicProcessHeader, so a value read back needs a cast before it can be passed in again.
   */
  public void setProcessHeader(BasicProcessHeader header);

  public RedefinableHeader getRedefinableHeader();

  /**
   * The redefinable header has the same split: an interface on read, BasicRedefinableHeader on
   * write.
   */
  public void setRedefinableHeader(BasicRedefinableHeader redefinableHeader);

  public List getFormalParameters();

  public List getDataFields();

  /**
   * The bulk setters for data fields, activities, templates, sets, transitions and actual
   * parameters take ArrayList. The setters for swimlines, escalation actions, notify infos,
   * applications and administrators accept any List.
   */
  public void setDataFields(ArrayList dataFields);

  public void addDataField(DataField dataField);

  public void removeDataField(String dataFieldId);

  public DataField getDataField(String dataFieldName);

  /**
   * A fresh DeadLineInfo is a STATIC value in DAY units with no timeout policy.
   */
  public DeadLineInfo getDeadLineInfo();

  public void setDeadLineInfo(DeadLineInfo deadLineInfo);

  public List getSwimlines();

  public void setSwimlines(List participants);

  public void addSwimline(Swimline participant);

  public void removeSwimline(String participantId);

  public Swimline getSwimline(String participantId);

  public List getEscalationActions();

  public void setEscalationActions(List escalationActions);

  public void addEscalationAction(EscalationAction escalationAction);

  public void removeEscalationAction(String escalationActionId);

  public EscalationAction getEscalationAction(String escalationActionId);

  public List getNotifyInfos();

  public void setNotifyInfos(List notifyInfos);

  public void addNotifyInfo(NotifyInfo notifyInfo);

  public void removeNotifyInfo(String notifyInfoName);

  public NotifyInfo getNotifyInfo(String notifyInfoId);

  public List getApplications();

  public void setApplications(List tools);

  public Application getApplication(String toolId);

  public List getActivities();

  public void setActivities(ArrayList activities);
  
  public void addActivity(Activity activity);

  public void removeActivity(String activityId);

  public Activity getActivity(String activityId);
  
  /**
   * Activity templates are Activity objects kept apart from getActivities, with their own add,
   * remove and lookup methods.
   */
  public List getActivityTemplates();
  
  public void setActivityTemplates(ArrayList activityTemplates);
  
  public void addActivityTemplate(Activity activityTemp);
  
  public void removeActivityTemplate(String activityTempId);
  
  public Activity getActivityTemplate(String activityTempId);
  
  public List getActivitySets();
  
  public void setActivitySets(ArrayList activitySets);
  
  public void addActivitySet(ActivitySet actSet);
  
  public void removeActivitySet(String actSetId);
  
  public ActivitySet getActivitySet(String actSetId);

  public List getTransitions();
  
  public void addTransition(Transition transition);
  
  public void removeTransition(String transitionId);
  
  public Transition getTransition(String transitionId);

  public String getPackageTID();

  public void setPackageTID(String packageTID);

  /**
   * The initial and start activities are each addressed by a DID string and a TID string through
   * separate accessors, and nothing here ties a pair together.
   */
  public String getInitialActivityDID();

  public String getInitialActivityTID();

  public void setInitialActivityDID(String initActDID);

  public void setInitialActivityTID(String initActTID);

  public String getStartActivityDID();

  public String getStartActivityTID();

  public void setStartActivityDID(String startActDID);

  public void setStartActivityTID(String startActTID);

  public String getInputStructDID();

  public void setInputStructDID(String inputStructureDID);

  public String getOutputStructDID();

  public void setOutputStructDID(String outputStructureDID);

  public List getActualParameters();
  
  public List getInputActualParamers();

  public List getOutputActualParamers();
  
  public void setInputActualParamers(ArrayList inActualParams);

  public void setOutputActualParamers(ArrayList outActualParams);

  public String getPTID();

  public void setPTID(String ptid);

  public List getAdministrators();

  /**
   * Input and output actual parameters come both as lists and as raw HashMaps. Default values for
   * each side come only as HashMaps.
   */
  public HashMap getInActualParametersMap();

  public void setInActualParametersMap(HashMap inActualParametersMap);

  public HashMap getOutActualParametersMap();

  public void setOutActualParametersMap(HashMap outActualParametersMap);

  public void setDescXpression(String descXpression);

  public String getDescXpression();

  /**
   * java.sql.Timestamp is a java.util.Date subclass that also carries nanoseconds.
   */
  public void setPublishDate(java.sql.Timestamp publishDate);

  public java.sql.Timestamp getPublishDate();

  public void setTransitions(ArrayList transitions);

  public void setAdministrators(List administrators);

  public HashMap getInDefaultValuesMap();

  public void setInDefaultValuesMap(HashMap inDefaultValues);

  public boolean isKeepWIsAfterComplete();

  public void setKeepWIsAfterComplete(boolean b);

  public HashMap getOutDefaultValuesMap();

  public void setOutDefaultValuesMap(HashMap outDefaultValues);

  public HashMap getExAttrDefaultValues();

  public  boolean isTemplate();

  /**
   * The flag is read through isTemplate but written through setIsTemplateFlag, so JavaBeans
   * introspection does not pair them as one property.
   */
  public   void   setIsTemplateFlag(   boolean   flag   );

  public boolean isIncludeStartNode();
  public void setIncludeStartNode(boolean isIncludeStartNode);
  
  public ExAttributesEle getExAttributesEle();
  
  public void setExAttributesEle(ExAttributesEle exAttrs);

  public void setDeadLineId(String deadLineId);
  
  public String getDeadLineId();
  
  /**
   * Both event filters take an EventType. EscalationAction and NotifyInfo each default their
   * eventType to EventType._CREATED.
   */
  public List getActionsByEventType(EventType type);
  
  public List getNotifysByEventType(EventType type);
  
  public Map getUserDefinedExValueMap();
  
  public void setUserDefinedExValueMap(Map userDefinedExValueMap);
}
