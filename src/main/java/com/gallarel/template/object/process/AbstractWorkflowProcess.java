/*
 * Holds one workflow process definition in memory. It keeps a required process header, an optional
 * redefinable header, and lists of data fields, applications, activities, activity templates,
 * activity sets, transitions, actual parameters, escalation actions, swimlines and notify infos.
 * It also keeps scalar ids, publish data and flags. Both constructors create every list empty, and
 * most lists share one add, remove-by-id and get-by-id pattern: a null or blank id is ignored, and
 * a lookup scans in list order and returns the first element whose getId() equals the id exactly.
 * Setters store the caller's list or map itself, so later add and remove calls change that object.
 */
package com.gallarel.template.object.process;

import com.gallarel.template.object.BasicRedefinableHeader;
import com.gallarel.template.object.activity.Activity;
import com.gallarel.template.object.activity.ActivitySet;
import com.gallarel.template.object.datafield.ActualParameter;
import com.gallarel.template.object.datafield.ActualParameterType;
import com.gallarel.template.object.datafield.DataField;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.Swimline;
import com.gallarel.template.object.transition.Transition;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Concrete behaviour lives here; BasicWorkflowProcess only adds a constructor on top of it.
 */
public abstract class AbstractWorkflowProcess extends com.gallarel.template.object.AbstractWFElement implements WorkflowProcess, java.io.Serializable {

	/**
	 * Starts as an empty HashMap in both constructors; setUserDefinedExValueMap replaces it as a
	 * whole rather than merging entries.
	 */
	private Map						userDefinedExValueMap;
	/**
	 * Neither constructor sets this map, so getOutDefaultValuesMap returns null until
	 * setOutDefaultValuesMap is called.
	 */
	private HashMap					outDefaultValuesMap;
	/**
	 * The three-argument constructor and setProcessHeader reject null here, but the two-argument
	 * constructor leaves it null, so getProcessHeader can return null on such an instance.
	 */
	private BasicProcessHeader		processHeader;
	/**
	 * May stay null; getRedefinableHeader then hands out a substitute instead of null.
	 */
	private BasicRedefinableHeader	redefinableHeader;
	/**
	 * Like formalParameters, this list has no add or remove method here, so callers change the
	 * list returned by the getter directly.
	 */
	private List					administrators;
	private List					formalParameters;
	private ArrayList				dataFields;
	private List					applications;

	// collections for activities, transitions and actualParameters.
	private ArrayList				activities;
	/**
	 * Kept apart from activities: getActivity never searches this list, and getActivityTemplate
	 * never searches activities.
	 */
	private ArrayList				activityTemplates;
	private ArrayList				activitySets;
	private ArrayList				transitions;
	/**
	 * Read by getEscalationActions, the escalation add, remove and lookup methods, and
	 * getActionsByEventType, which filters it by event type.
	 */
	private List					escalationActions;
	private List					swimlines;
	/**
	 * Read by getNotifysByEventType, which filters it by event type.
	 */
	private List					notifyInfos;
	private DeadLineInfo			deadLineInfo;
	/**
	 * The initial and start activity ids are stored as given; nothing here checks that they name
	 * an element of activities or activityTemplates.
	 */
	private String					initialActivityDID;
	private String					initialActivityTID;
	private String					startActivityDID;
	private String					startActivityTID;
	private String					ptid;
	private String					packageDID;
	private String					packageTID;
	private String					descXpression;
	private String					inputStructDID;
	private String					outputStructDID;
	/**
	 * Input and output actual parameters are held in separate lists; addActualParameter routes by
	 * type and getActualParameters joins them.
	 */
	private ArrayList				inputActualParameters;
	private ArrayList				outputActualParameters;
	/**
	 * Like outDefaultValuesMap, this map and the two actual-parameter maps below are not created
	 * by either constructor and read as null until their setters run.
	 */
	private HashMap					inDefaultValuesMap;
	private HashMap					inActualParametersMap;
	private HashMap					outActualParametersMap;
	private Timestamp				publishDate;
	/**
	 * An int field, so it reads 0 until setPublishVersion is called.
	 */
	private int						publishVersion;
	/**
	 * Package-private, unlike the other fields, so classes in this package can read and write it
	 * without the accessors.
	 */
	String							deadLineId;

	/**
	 * Both flags default to false on a new instance.
	 */
	private boolean					isKeepWIsAfterComplete;

	private boolean					isIncludeStartNode;

	/**
	 * Calls setProcessHeader before creating any list, so a null header throws
	 * IllegalArgumentException and no object is returned.
	 */
	public AbstractWorkflowProcess(String id, String name, BasicProcessHeader processHeader) {
		super(id, name);
		setProcessHeader(processHeader);
		formalParameters = new ArrayList();
		dataFields = new ArrayList();
		administrators = new ArrayList();
		activities = new ArrayList();
		activityTemplates = new ArrayList();
		activitySets = new ArrayList();
		transitions = new ArrayList();
		inputActualParameters = new ArrayList();
		outputActualParameters = new ArrayList();
		escalationActions = new ArrayList();
		swimlines = new ArrayList();
		notifyInfos = new ArrayList();
		applications = new ArrayList();
		deadLineInfo = new DeadLineInfo();
		userDefinedExValueMap = new HashMap();
	}

	/**
	 * Builds the same empty collections as the other constructor but assigns no process header.
	 */
	public AbstractWorkflowProcess(String id, String name) {
		super(id, name);
		formalParameters = new ArrayList();
		dataFields = new ArrayList();
		administrators = new ArrayList();
		activities = new ArrayList();
		activityTemplates = new ArrayList();
		activitySets = new ArrayList();
		transitions = new ArrayList();
		inputActualParameters = new ArrayList();
		outputActualParameters = new ArrayList();
		escalationActions = new ArrayList();
		swimlines = new ArrayList();
		notifyInfos = new ArrayList();
		applications = new ArrayList();
		deadLineInfo = new DeadLineInfo();
		userDefinedExValueMap = new HashMap();
	}

	/**
	 * getProcessHeader
	 * @return ProcessHeader
	 */
	public com.gallarel.api.template.process.ProcessHeader getProcessHeader() {
		return this.processHeader;
	}

	/**
	 * setProcessHeader
	 * @param processHeader ProcessHeader
	 */
	public void setProcessHeader(BasicProcessHeader processHeader) {
		if (processHeader == null) {
			throw new java.lang.IllegalArgumentException("ProcessHeader must not be null");
		}
		this.processHeader = processHeader;
	}

	/**
	 * getRedefinableHeader
	 * @return RedefinableHeader
	 */
	public com.gallarel.api.template.process.RedefinableHeader getRedefinableHeader() {
		// While the field is null, each call returns a new empty BasicRedefinableHeader that is
		// not stored, so changes made to it are lost unless it is passed to setRedefinableHeader.
		if (this.redefinableHeader == null)
			return new BasicRedefinableHeader();
		else
		 return this.redefinableHeader;
	}

	/**
	 * setRedefinableHeader
	 * @param redefinableHeader RedefinableHeader
	 */
	public void setRedefinableHeader(BasicRedefinableHeader redefinableHeader) {
		this.redefinableHeader = redefinableHeader;
	}

	/**
	 * There is no add or set method for formal parameters here; the returned list is the live one.
	 */
	public List getFormalParameters() {
		return formalParameters;
	}

	public ArrayList getDataFields() {
		return dataFields;
	}

	/**
	 * Keeps a reference to the caller's list instead of copying it, so edits by either side are
	 * shared.
	 */
	public void setDataFields(ArrayList dataFields) {
		this.dataFields = dataFields;
	}

	/**
	 * Skips null, so the lookup loop never gets a null element from this path. Duplicate ids are
	 * accepted, and getDataField then returns the earliest one.
	 */
	public void addDataField(DataField dataField) {
		if (dataField == null)
			return;
		dataFields.add(dataField);
	}

	/**
	 * Finds the field through getDataField and removes that one object, so only the first element
	 * with a matching id goes. When nothing matches, remove(null) changes nothing unless a null
	 * element came in through setDataFields.
	 */
	public void removeDataField(String dataFielddid) {
		if (dataFielddid == null || dataFielddid.trim().length() == 0)
			return;
		dataFields.remove(getDataField(dataFielddid));
	}

	/**
	 * Compares ids with String.equals, so case and surrounding spaces matter: " a" does not find
	 * "a". A stored field whose getId() returns null would throw NullPointerException here.
	 */
	public DataField getDataField(String dataFielddid) {
		if (dataFielddid == null || dataFielddid.trim().length() == 0)
			return null;
		for (int i = 0; i < dataFields.size(); i++) {
			DataField data = (DataField) dataFields.get(i);
			if (data.getId().equals(dataFielddid))
				return data;
		}
		return null;
	}

	public List getApplications() {
		return applications;
	}

	public void setApplications(List value) {
		this.applications = value;
	}

	/**
	 * Gets the application object defined in this process through the provided parameter id
	 */
	public com.gallarel.template.object.application.Application getApplication(String id) {
		// Uses the same rule as getDataField: a null or blank id yields null; otherwise the first
		// application whose id equals it is returned.
		if (id == null || id.trim().length() == 0)
			return null;
		for (int i = 0; i < applications.size(); i++) {
			com.gallarel.template.object.application.Application app = (com.gallarel.template.object.application.Application) applications.get(i);
			if (app.getId().equals(id))
				return app;
		}
		return null;
	}

	public Map getUserDefinedExValueMap() {
		return this.userDefinedExValueMap;
	}

	public void setUserDefinedExValueMap(Map exValue) {
		this.userDefinedExValueMap = exValue;
	}

	/**
	 * Gets the List of the notify infos related to this process
	 */
	public List getNotifyInfos() {
		return notifyInfos;
	}

	/**
	 * Sets the List of the notify infos related to this process
	 */
	public void setNotifyInfos(List infos) {
		this.notifyInfos = infos;
	}

	/**
	 * Adds a notify info to the notify info collection
	 */
	public void addNotifyInfo(com.gallarel.template.object.resource.NotifyInfo info) {
		if (info == null)
			return;
		notifyInfos.add(info);
	}

	/**
	 * Removes a notify info from this process through the provided parameter id
	 */
	public void removeNotifyInfo(String did) {
		if (did == null || did.trim().length() == 0)
			return;
		// Returns right after the first removal, so the iterator is never advanced after the list
		// changes; any later notify infos with the same id are kept.
		for (java.util.Iterator iter = notifyInfos.iterator(); iter.hasNext();) {
			com.gallarel.template.object.resource.NotifyInfo info = (com.gallarel.template.object.resource.NotifyInfo) iter.next();
			if (info.getId().equals(did)) {
				notifyInfos.remove(info);
				return;
			}
		}
	}

	/**
	 * Gets the notify info
	 */
	public com.gallarel.template.object.resource.NotifyInfo getNotifyInfo(String did) {
		if (did == null || did.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = notifyInfos.iterator(); iter.hasNext();) {
			com.gallarel.template.object.resource.NotifyInfo info = (com.gallarel.template.object.resource.NotifyInfo) iter.next();
			if (info.getId().equals(did))
				return info;
		}
		return null;
	}

	public List getEscalationActions() {
		return escalationActions;
	}

	/**
	 * Sets a collection of deadline escalation actions in this process
	 */
	public void setEscalationActions(List actions) {
		this.escalationActions = actions;
	}

	/**
	 * Adds a escalation action into the escalation action collection
	 */
	public void addEscalationAction(EscalationAction action) {
		if (action == null)
			return;
		escalationActions.add(action);
	}

	/**
	 * Removes a escalation action from this process through the provided parameter id
	 */
	public void removeEscalationAction(String did) {
		if (did == null || did.trim().length() == 0)
			return;
		// Like removeNotifyInfo, this removes only the first escalation action with this id and
		// returns at once.
		for (java.util.Iterator iter = escalationActions.iterator(); iter.hasNext();) {
			EscalationAction action = (EscalationAction) iter.next();
			if (action.getId().equals(did)) {
				escalationActions.remove(action);
				return;
			}
		}
	}

	/**
	 * Gets the escalation action
	 */
	public com.gallarel.template.object.resource.EscalationAction getEscalationAction(String did) {
		if (did == null || did.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = escalationActions.iterator(); iter.hasNext();) {
			EscalationAction action = (EscalationAction) iter.next();
			if (action.getId().equals(did))
				return action;
		}
		return null;
	}

	/**
	 * Replaces a null list, such as one left by setSwimlines(null), with a new empty list and
	 * stores it, so this getter never returns null.
	 */
	public List getSwimlines() {
		if (swimlines == null)
			swimlines = new ArrayList();
		return swimlines;
	}

	public void setSwimlines(List swimlines) {
		this.swimlines = swimlines;
	}

	public void addSwimline(com.gallarel.template.object.resource.Swimline swimline) {
		if (swimline == null)
			return;
		// Adds to the stored list directly; it does not go through getSwimlines.
		swimlines.add(swimline);
	}

	public void removeSwimline(String did) {
		if (did == null || did.trim().length() == 0)
			return;
		for (java.util.Iterator iter = swimlines.iterator(); iter.hasNext();) {
			com.gallarel.template.object.resource.Swimline swimline = (com.gallarel.template.object.resource.Swimline) iter.next();
			if (swimline.getId().equals(did)) {
				swimlines.remove(swimline);
				return;
			}
		}
	}

	public Swimline getSwimline(String did) {
		if (did == null || did.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = swimlines.iterator(); iter.hasNext();) {
			com.gallarel.template.object.resource.Swimline swimline = (com.gallarel.template.object.resource.Swimline) iter.next();
			if (swimline.getId().equals(did))
				return swimline;
		}
		return null;
	}

	/**
	 * Gets the DeadLineInfo object defined in this process
	 */
	public DeadLineInfo getDeadLineInfo() {
		return deadLineInfo;
	}

	/**
	 * Sets the DeadLineInfo object in this process
	 */
	public void setDeadLineInfo(DeadLineInfo deadLineInfo) {
		this.deadLineInfo = deadLineInfo;
	}

	public ArrayList getActivities() {
		return activities;
	}

	/**
	 * The parameter is named map but holds activities in list order; the list is stored as given.
	 */
	public void setActivities(ArrayList map) {
		this.activities = map;
	}

	public void addActivity(Activity activity) {
		if (activity == null)
			return;
		activities.add(activity);
	}

	/**
	 * Checks for a miss before calling remove, so an unknown id leaves the list untouched.
	 */
	public void removeActivity(String activitydid) {
		if (activitydid == null || activitydid.trim().length() == 0)
			return;
		Activity act;
		act = getActivity(activitydid);
		if (act != null) {
			activities.remove(act);
		}
	}

	/**
	 * Searches only activities; an id that exists only among activityTemplates returns null.
	 */
	public Activity getActivity(String activitydid) {
		if (activitydid == null || activitydid.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = activities.iterator(); iter.hasNext();) {
			Activity act = (Activity) iter.next();
			if (act.getId().equals(activitydid))
				return act;
		}
		return null;
	}

	public ArrayList getActivityTemplates() {
		return activityTemplates;
	}

	public void setActivityTemplates(ArrayList map) {
		this.activityTemplates = map;
	}

	public void addActivityTemplate(Activity activity) {
		if (activity == null)
			return;
		activityTemplates.add(activity);
	}

	public void removeActivityTemplate(String activitydid) {
		if (activitydid == null || activitydid.trim().length() == 0)
			return;
		activityTemplates.remove(getActivityTemplate(activitydid));
	}

	public Activity getActivityTemplate(String activitydid) {
		if (activitydid == null || activitydid.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = activityTemplates.iterator(); iter.hasNext();) {
			Activity act = (Activity) iter.next();
			if (act.getId().equals(activitydid))
				return act;
		}
		return null;
	}

	/**
	*
	* @param activitySetRefId String
	* @return ActivitySet
	*/
	public ActivitySet getActivitySet(String activitySetRefId) {
		// Matches against each ActivitySet's own getId(), so activitySetRefId must equal that id
		// exactly.
		if (activitySetRefId == null || activitySetRefId.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = activitySets.iterator(); iter.hasNext();) {
			ActivitySet actSet = (ActivitySet) iter.next();
			if (actSet.getId().equals(activitySetRefId))
				return actSet;
		}
		return null;
	}

	public ArrayList getActivitySets() {
		return activitySets;
	}

	public void setActivitySets(ArrayList sets) {
		this.activitySets = sets;
	}

	public void addActivitySet(ActivitySet activitySet) {
		if (activitySet == null)
			return;
		activitySets.add(activitySet);
	}

	public void removeActivitySet(String activitySetRefId) {
		if (activitySetRefId == null || activitySetRefId.trim().length() == 0)
			return;
		// Removes the first set whose id matches; with no match, remove(null) leaves the list as
		// is when no null element is present.
		activitySets.remove(getActivitySet(activitySetRefId));
	}

	public ArrayList getTransitions() {
		return transitions;
	}

	public void setTransitions(ArrayList transitions) {
		this.transitions = transitions;
	}

	public void addTransition(Transition transition) {
		if (transition == null)
			return;
		transitions.add(transition);
	}

	public void removeTransition(String transitiondid) {
		if (transitiondid == null || transitiondid.trim().length() == 0)
			return;
		// Uses the same first-match removal as removeActivitySet, through getTransition.
		transitions.remove(getTransition(transitiondid));
	}

	public Transition getTransition(String transitiondid) {
		if (transitiondid == null || transitiondid.trim().length() == 0)
			return null;
		for (java.util.Iterator iter = transitions.iterator(); iter.hasNext();) {
			Transition transition = (Transition) iter.next();
			if (transition.getId().equals(transitiondid))
				return transition;
		}
		return null;
	}

	public String getInitialActivityDID() {
		return initialActivityDID;
	}

	public void setInitialActivityDID(String initialActivityDID) {
		this.initialActivityDID = initialActivityDID;
	}

	public String getInitialActivityTID() {
		return initialActivityTID;
	}

	public void setInitialActivityTID(String initialActivityTID) {
		this.initialActivityTID = initialActivityTID;
	}

	public void setStartActivityTID(String startActivityTID) {
		this.startActivityTID = startActivityTID;
	}

	public String getStartActivityDID() {
		return this.startActivityDID;
	}

	public void setStartActivityDID(String startActivityDID) {
		this.startActivityDID = startActivityDID;
	}

	public String getStartActivityTID() {
		return this.startActivityTID;
	}

	/**
	 * PTID is stored and returned unchanged; nothing here validates or derives it.
	 */
	public String getPTID() {
		return this.ptid;
	}

	public void setPTID(String ptid) {
		this.ptid = ptid;
	}

	public String getPackageDID() {
		return this.packageDID;
	}

	public void setPackageDID(String packageDID) {
		this.packageDID = packageDID;
	}

	public String getPackageTID() {
		return this.packageTID;
	}

	public void setPackageTID(String packageTID) {
		this.packageTID = packageTID;
	}

	public String getInputStructDID() {
		return this.inputStructDID;
	}

	public void setInputStructDID(String inputStructDID) {
		this.inputStructDID = inputStructDID;
	}

	public String getOutputStructDID() {
		return this.outputStructDID;
	}

	public void setOutputStructDID(String outputStructDID) {
		this.outputStructDID = outputStructDID;
	}

	/**
	 * @return List
	 */
	public List getActualParameters() {
		// Builds a new list that holds every input parameter followed by every output parameter.
		// For example, inputs [a, b] and outputs [c] give [a, b, c]. Adding to or removing from
		// the result does not change the process, but the parameter objects themselves are shared.
		List actualParameters = new ArrayList();
		for (Iterator iter = inputActualParameters.iterator(); iter.hasNext();) {
			ActualParameter parameter = (ActualParameter) iter.next();
			actualParameters.add(parameter);
		}
		for (Iterator iter = outputActualParameters.iterator(); iter.hasNext();) {
			ActualParameter parameter = (ActualParameter) iter.next();
			actualParameters.add(parameter);
		}
		return actualParameters;
	}

	/**
	 * Returns the live input list, so adding to it directly skips the null and blank checks in
	 * addActualParameter.
	 */
	public ArrayList getInputActualParamers() {
		return this.inputActualParameters;
	}

	public ArrayList getOutputActualParamers() {
		return this.outputActualParameters;
	}

	public void setInputActualParamers(ArrayList map) {
		this.inputActualParameters = map;
	}

	public void setOutputActualParamers(ArrayList map) {
		this.outputActualParameters = map;
	}

	/**
	 * Removes every input parameter with this struct id, not only the first. Parameters whose
	 * struct id is null never match, because equals is called on StructId.
	 */
	public void removeInActualParameter(String StructId) {
		if (StructId == null || StructId.trim().length() == 0)
			return;
		inputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
	}

	/**
	 * Uses the same rule as removeInActualParameter, applied to the output list.
	 */
	public void removeOutActualParameter(String StructId) {
		if (StructId == null || StructId.trim().length() == 0)
			return;
		outputActualParameters.removeIf(p -> StructId.equals(((ActualParameter) p).getStructId()));
	}

	/**
	 *
	 * @param StructId String
	 * @param structMemberName String
	 * @param name String
	 * @param type ActualParameterType
	 */
	public void addActualParameter(String StructId, String structMemberName, String name, ActualParameterType type) {
		// A null or blank StructId or name adds nothing. type must be non-null because getValue()
		// is called on it, and a type equal to neither constant adds nothing.
		if (StructId == null || StructId.trim().length() == 0)
			return;
		if (name == null || name.trim().length() == 0)
			return;

		// 1 marks an input parameter, 2 an output parameter
		if (type.getValue() == ActualParameterType.IN_TYPE)
			inputActualParameters.add(new ActualParameter(StructId, name, type));
		if (type.getValue() == ActualParameterType.OUT_TYPE)
			outputActualParameters.add(new ActualParameter(StructId, name, type));
	}

	public List getAdministrators() {
		return administrators;
	}

	public void setAdministrators(List admins) {
		this.administrators = admins;
	}

	public HashMap getInActualParametersMap() {
		return this.inActualParametersMap;
	}

	public synchronized void setInActualParametersMap(HashMap actualParametersMap) {
		this.inActualParametersMap = actualParametersMap;
	}

	public HashMap getOutActualParametersMap() {
		return this.outActualParametersMap;
	}

	public synchronized void setOutActualParametersMap(HashMap actualParametersMap) {
		this.outActualParametersMap = actualParametersMap;
	}

	/**
	 * Gets the timestamp represents the date when this process was published
	 */
	public Timestamp getPublishDate() {
		return this.publishDate;
	}

	/**
	 * Gets the publish version of this process
	 */
	public int getPublishVersion() {
		return this.publishVersion;
	}

	/**
	 * Sets the timestamp represents the date when this process will be published
	 */
	public void setPublishDate(Timestamp publishDate) {
		this.publishDate = publishDate;
	}

	public void setDescXpression(String descXpression) {
		this.descXpression = descXpression;
	}

	public String getDescXpression() {
		return this.descXpression;
	}

	/**
	 * Sets the publish version for this process
	 */
	public void setPublishVersion(int publishVersion) {
		this.publishVersion = publishVersion;
	}

	/**
	 * Returns string value of this process which is represented by the process name
	 */
	public String toString() {
		// Prints only the name from the superclass, so two processes with the same name give the
		// same string.
		return super.getName();
	}

	/**
	 * Gets the default values of the in parameters for this process
	 */
	public HashMap getInDefaultValuesMap() {
		return this.inDefaultValuesMap;
	}

	/**
	 * Sets the default values of the in parameters for the process
	 */
	public synchronized void setInDefaultValuesMap(HashMap defalultValuesMap) {
		this.inDefaultValuesMap = defalultValuesMap;
	}

	/**
	 * Gets the default values of the out parameters for this process
	 */
	public HashMap getOutDefaultValuesMap() {
		return this.outDefaultValuesMap;
	}

	/**
	 * Sets the default values of the out parameters for the process
	 */
	public synchronized void setOutDefaultValuesMap(HashMap defalultValuesMap) {
		this.outDefaultValuesMap = defalultValuesMap;
	}

	/**
	 * Identifies whether the workflow instance needs to be kept after it completes
	 */
	public boolean isKeepWIsAfterComplete() {
		return this.isKeepWIsAfterComplete;
	}

	/**
	 * Sets the flag indicates whether the workflow instance needs to be kept after it completes
	 */
	public void setKeepWIsAfterComplete(boolean b) {
		this.isKeepWIsAfterComplete = b;
	}

	/**
	 * Identifies whether the start node is included
	 */
	public boolean isIncludeStartNode() {
		return this.isIncludeStartNode;
	}

	/**
	 * Sets the flag indicates whether the start node is included
	 */
	public void setIncludeStartNode(boolean isIncludeStartNode) {
		this.isIncludeStartNode = isIncludeStartNode;
	}

	/**
	 * Initialised at its declaration, so every instance starts with its own ExAttributesEle;
	 * getExAttrDefaultValues depends on it being non-null.
	 */
	private com.gallarel.template.object.ExAttributesEle	exAttributesEle		= new com.gallarel.template.object.ExAttributesEle();
	private boolean										isTemplate;

	public com.gallarel.template.object.ExAttributesEle getExAttributesEle() {
		return exAttributesEle;
	}

	public void setExAttributesEle(com.gallarel.template.object.ExAttributesEle value) {
		this.exAttributesEle = value;
	}

	/**
	 * Sets the id of DeadLine
	 */
	public void setDeadLineId(String id) {
		this.deadLineId = id;
	}

	/**
	 * Gets the id of DeadLine
	 */
	public String getDeadLineId() {
		return this.deadLineId;
	}

	/**
	 * Gets the actions of the provided event type
	 */
	public List getActionsByEventType(com.gallarel.template.object.resource.EventType type) {
		// Builds a new list of escalation actions whose event type value equals that of type, in
		// list order. With no match the list is empty; a null type throws NullPointerException.
		List actions = new ArrayList();
		for (Iterator iter = this.escalationActions.iterator(); iter.hasNext();) {
			EscalationAction action = (EscalationAction) iter.next();
			if (type.getValue() == action.getEventType().getValue())
				actions.add(action);
		}
		return actions;
	}

	/**
	 * Gets all the notifys for the event type
	 */
	public List getNotifysByEventType(com.gallarel.template.object.resource.EventType type) {
		// Follows the same filtering as getActionsByEventType over notifyInfos, returning a fresh
		// list that may be empty.
		List notifys = new ArrayList();
		for (Iterator iter = this.notifyInfos.iterator(); iter.hasNext();) {
			NotifyInfo notifyInfo = (NotifyInfo) iter.next();
			if (type.getValue() == notifyInfo.getEventType().getValue())
				notifys.add(notifyInfo);
		}
		return notifys;
	}

	/**
	 * Gets the default values of the extened attributes for this process
	 */
	public HashMap getExAttrDefaultValues() {
		// Returns a new map with eight keys, ExAttribute1 to ExAttribute8, taken in order from the
		// A to H default values, with each null turned into an empty string. For example, A null
		// and B "x" give ExAttribute1 "" and ExAttribute2 "x".
		HashMap exAttrDefaultValues = new HashMap();
		String exAttrADefaultValue = this.exAttributesEle.getExAttrADefaultValue();
		String exAttrBDefaultValue = this.exAttributesEle.getExAttrBDefaultValue();
		String exAttrCDefaultValue = this.exAttributesEle.getExAttrCDefaultValue();
		String exAttrDDefaultValue = this.exAttributesEle.getExAttrDDefaultValue();
		String exAttrEDefaultValue = this.exAttributesEle.getExAttrEDefaultValue();
		String exAttrFDefaultValue = this.exAttributesEle.getExAttrFDefaultValue();
		String exAttrGDefaultValue = this.exAttributesEle.getExAttrGDefaultValue();
		String exAttrHDefaultValue = this.exAttributesEle.getExAttrHDefaultValue();

		exAttrDefaultValues.put("ExAttribute1", ((exAttrADefaultValue == null) ? "" : exAttrADefaultValue));
		exAttrDefaultValues.put("ExAttribute2", ((exAttrBDefaultValue == null) ? "" : exAttrBDefaultValue));
		exAttrDefaultValues.put("ExAttribute3", ((exAttrCDefaultValue == null) ? "" : exAttrCDefaultValue));
		exAttrDefaultValues.put("ExAttribute4", ((exAttrDDefaultValue == null) ? "" : exAttrDDefaultValue));
		exAttrDefaultValues.put("ExAttribute5", ((exAttrEDefaultValue == null) ? "" : exAttrEDefaultValue));
		exAttrDefaultValues.put("ExAttribute6", ((exAttrFDefaultValue == null) ? "" : exAttrFDefaultValue));
		exAttrDefaultValues.put("ExAttribute7", ((exAttrGDefaultValue == null) ? "" : exAttrGDefaultValue));
		exAttrDefaultValues.put("ExAttribute8", ((exAttrHDefaultValue == null) ? "" : exAttrHDefaultValue));
		return exAttrDefaultValues;
	}

	public boolean isTemplate() {
		return this.isTemplate;
	}

	/**
	 * This is the only setter for isTemplate; the flag stays false until it is called.
	 */
	public void setIsTemplateFlag(boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

}
