/*
 * Holds the template definition of one workflow activity and its settings. These cover identity
 * and layout, start and finish modes, implementation and routing, permission flags, escalation and
 * notification rules, deadlines, multi-instance data and parameter maps. Most members are plain
 * accessors over private fields. The constructor creates the list and map fields that the add,
 * remove and lookup methods rely on. initActivityTmpl copies a subset of this state onto an
 * ActivityTmplVO. hasTimeoutActionOrNotify scans the escalation actions, notifications and
 * deadline, and cloneActivity builds a copy by writing this object to XPDL and parsing it back.
 */
package com.gallarel.template.object.activity;

import com.gallarel.api.instance.activity.AutomationMode;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.template.process.Duration;
import com.gallarel.engine.foundation.domain.ActivityTmplVO;
import com.gallarel.template.object.AbstractWFElement;
import com.gallarel.template.object.Condition;
import com.gallarel.template.object.ExAttributesEle;
import com.gallarel.template.object.resource.DeadLineInfo;
import com.gallarel.template.object.resource.EscalationAction;
import com.gallarel.template.object.resource.EventType;
import com.gallarel.template.object.resource.NotifyInfo;
import com.gallarel.template.object.resource.TimeOutPolicy;
import com.gallarel.template.object.transition.TransitionRestriction;
import com.gallarel.template.object.util.BasicSimulationInformation;
import com.gallarel.template.storage.xml.BasicXPDLParser;
import com.gallarel.template.storage.xml.BasicXPDLSerializer;
import com.gallarel.template.storage.xml.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Activity 活动对象
 */
public class Activity extends AbstractWFElement implements Serializable {

	private static final long serialVersionUID = -2458728440340915028L;

	/**
	 * Creates the collections that the escalation, notify, multi-instance, worker and
	 * extended-value methods iterate or add to, so they start empty rather than null. The four
	 * parameter maps are not created here and stay null until their setters are called.
	 */
	public Activity(String id, String name) {
		super(id, name);
		transitionRestrictions = new ArrayList();
		escalationActions = new ArrayList();
		multiInsInfos = new ArrayList();
		notifyInfos = new ArrayList();
		assignWorkers = new ArrayList();
		userDefinedExValueMap = new HashMap();
	}

	public Duration getLimit() {
		return limit;
	}

	public void setLimit(Duration limit) {
		this.limit = limit;
	}

	public AbstractImplementation getImplementation() {
		return implementation;
	}

	/**
	 * Derives implementationType from the runtime class of the argument, then stores the argument.
	 * If it is none of NoImplementation, SubFlow or Tool, including null, the previous
	 * implementationType is kept unchanged. Calling setImplementationType afterwards can make the
	 * two fields disagree.
	 */
	public void setImplementation(AbstractImplementation implementation) {
		if (implementation instanceof NoImplementation) {
			implementationType = ImplementationType.NO;
		}
		if (implementation instanceof SubFlow) {
			implementationType = ImplementationType.SUBFLOW;
		}
		if (implementation instanceof Tool) {
			implementationType = ImplementationType.TOOL;
		}
		this.implementation = implementation;
	}

	public ImplementationType getImplementationType() {
		return implementationType;
	}

	public void setImplementationType(ImplementationType implementationType) {
		this.implementationType = implementationType;
	}

	public Route getRoute() {
		return route;
	}

	public void setBlockActivity(BlockActivity blockActivity) {
		this.blockActivity = blockActivity;
	}

	public BlockActivity getBlockActivity() {
		return blockActivity;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public AutomationMode getStartMode() {
		return startMode;
	}

	/**
	 * A null argument is replaced by DEFAULT_START_MODE (automatic), so the field never becomes
	 * null through this setter.
	 */
	public void setStartMode(AutomationMode startMode) {
		if (startMode == null) {
			startMode = DEFAULT_START_MODE;
		}
		this.startMode = startMode;
	}

	public AutomationMode getFinishMode() {
		return finishMode;
	}

	/**
	 * Same rule as setStartMode: null falls back to DEFAULT_FINISH_MODE, so getFinishMode never
	 * returns null after this setter.
	 */
	public void setFinishMode(AutomationMode finishMode) {
		if (finishMode == null) {
			finishMode = DEFAULT_FINISH_MODE;
		}
		this.finishMode = finishMode;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public BasicSimulationInformation getSimulationInformation() {
		return simulationInformation;
	}

	public void setSimulationInformation(
			BasicSimulationInformation simulationInformation) {
		this.simulationInformation = simulationInformation;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List getTransitionRestrictions() {
		return transitionRestrictions;
	}

	/**
	 * Returns the first stored restriction, or a fresh TransitionRestriction when the list is null
	 * or empty. That fresh object is not stored, so changes made to it are lost unless it is
	 * passed to setTransitionRestriction.
	 */
	public TransitionRestriction getTransitionRestriction() {
		if ((transitionRestrictions != null)
				&& (transitionRestrictions.size() != 0)) {
			return (TransitionRestriction) transitionRestrictions.get(0);
		}
		return new TransitionRestriction();
	}

	/**
	 * Replaces the whole list with a new one-element list, dropping any earlier restrictions. A
	 * null argument is stored as that single element, and getTransitionRestriction then returns
	 * null instead of a fresh object.
	 */
	public void setTransitionRestriction(
			TransitionRestriction transitionRestriction) {
		transitionRestrictions = new ArrayList();
		transitionRestrictions.add(transitionRestriction);
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStartFlag(boolean isStart) {
		this.isStart = isStart;
	}

	public boolean isStartByCreator() {
		return isStartByCreator;
	}

	public void setStartByCreatorFlag(boolean flag) {
		this.isStartByCreator = flag;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEndFlag(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public int getXPOS() {
		return xpos;
	}

	public int getYPOS() {
		return ypos;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setXPOS(int xpos) {
		this.xpos = xpos;
	}

	public void setYPOS(int ypos) {
		this.ypos = ypos;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public String getInputStructDID() {
		return inputStructDID;
	}

	public void setInputStructDID(String inputStructDID) {
		this.inputStructDID = inputStructDID;
	}

	public String getOutputStructDID() {
		return outputStructDID;
	}

	public void setOutputStructDID(String outputStructDID) {
		this.outputStructDID = outputStructDID;
	}

	public String getATID() {
		return atid;
	}

	public void setATID(String atid) {
		this.atid = atid;
	}

	public String getPKGTID() {
		return pkgtid;
	}

	public void setPKGTID(String pkgtid) {
		this.pkgtid = pkgtid;
	}

	public String getPTID() {
		return ptid;
	}

	public void setPTID(String ptid) {
		this.ptid = ptid;
	}

	public String getBTID() {
		return btid;
	}

	public void setBTID(String btid) {
		this.btid = btid;
	}

	public String getBDID() {
		return bdid;
	}

	public void setBDID(String bdid) {
		this.bdid = bdid;
	}

	public String getInsideBlockTID() {
		return insideBlockTID;
	}

	public void setInsideBlockTID(String insideBlockTID) {
		this.insideBlockTID = insideBlockTID;
	}

	public String getInsideBlockDID() {
		return insideBlockDID;
	}

	public void setInsideBlockDID(String insideBlockDID) {
		this.insideBlockDID = insideBlockDID;
	}

	public boolean isInsideBlock() {
		return isInsideBlock;
	}

	public void setInsideBlockFlag(boolean isInsideBlock) {
		this.isInsideBlock = isInsideBlock;
	}

	/**
	 * Returns the live map, or null if no map was ever set, since the constructor does not create
	 * it. The same holds for the other three parameter-map getters.
	 */
	public HashMap getInActualParametersMap() {
		return inActualParametersMap;
	}

	public synchronized void setInActualParametersMap(HashMap actualParametersMap) {
		this.inActualParametersMap = actualParametersMap;
	}

	public HashMap getInDefaultValuesMap() {
		return inDefaultValuesMap;
	}

	public synchronized void setInDefaultValuesMap(HashMap defalultValuesMap) {
		this.inDefaultValuesMap = defalultValuesMap;
	}

	public HashMap getOutDefaultValuesMap() {
		return outDefaultValuesMap;
	}

	public synchronized void setOutDefaultValuesMap(HashMap defalultValuesMap) {
		this.outDefaultValuesMap = defalultValuesMap;
	}

	public HashMap getOutActualParametersMap() {
		return outActualParametersMap;
	}

	public synchronized void setOutActualParametersMap(
			HashMap actualParametersMap) {
		this.outActualParametersMap = actualParametersMap;
	}

	public void setDescXpression(String descXpression) {
		this.descXpression = descXpression;
	}

	public String getDescXpression() {
		return descXpression;
	}

	/**
	 * Returns only the name from the superclass, so two activities with the same name print
	 * identically even if their ids differ.
	 */
	@Override
	public String toString() {
		return super.getName();
	}

	public RouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(RouteType type) {
		this.routeType = type;
	}

	public void setComponentType(ComponentType type) {
		this.componentType = type;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	/**
	 * Writes the same isKeepTasks field as setKeepTasks, so either pair of accessors sees changes
	 * made through the other.
	 */
	public void setKeepTasksFlag(boolean b) {
		this.isKeepTasks = b;
	}

	public boolean getKeepTasksFlag() {
		return isKeepTasks;
	}

	public void setSingleAvailableActInsFlag(boolean b) {
		this.isSingleAvailableActIns = b;
	}

	public boolean getSingleAvailableActInsFlag() {
		return isSingleAvailableActIns;
	}

	/**
	 * Defaults used both as field initial values and as the fallback for null in setStartMode and
	 * setFinishMode.
	 */
	public static final AutomationMode DEFAULT_START_MODE = AutomationMode.AUTOMATIC;

	public static final AutomationMode DEFAULT_FINISH_MODE = AutomationMode.AUTOMATIC;

	private Duration limit;

	private AbstractImplementation implementation;

	private ImplementationType implementationType;

	private Route route;

	private BlockActivity blockActivity;

	private AutomationMode startMode = DEFAULT_START_MODE;

	private AutomationMode finishMode = DEFAULT_FINISH_MODE;

	private int priority;

	private BasicSimulationInformation simulationInformation;

	private String documentation;

	private String icon;

	private List transitionRestrictions;

	private boolean isStart = false;

	private boolean isStartByCreator = false;

	private boolean isEnd = false;

	private int xpos;
	private int ypos;
	private int height;
	private int width;

	/**
	 * A new activity is a route activity until setActivityType changes it. initActivityTmpl relies
	 * on this type to decide whether the deadline and task-assignment settings are copied.
	 */
	private ActivityType activityType = ActivityType.ROUTE;

	private String inputStructDID;

	private String outputStructDID;

	private String atid;

	private String pkgtid;

	private String ptid;

	private String btid;

	private String bdid;

	private boolean isInsideBlock;

	private String insideBlockDID;

	private String insideBlockTID;

	private String descXpression;

	private RouteType routeType;

	/**
	 * In and out maps for actual parameters and default values, each replaced wholesale by its
	 * synchronized setter.
	 */
	private HashMap inActualParametersMap; // 处理数据默认值和数据参数字段

	private HashMap outActualParametersMap;

	private HashMap inDefaultValuesMap;

	private HashMap outDefaultValuesMap;

	private boolean isKeepTasks;

	private boolean isSubstituteEnable;

	private boolean isTransferEnable;

	private boolean isJumpEnable;

	private boolean isAssistEnable;

	private boolean isViewEnable;

	private boolean isWithdrawEnable;

	private boolean isGobackEnable;
	private boolean isProcessPass;

	// 归档标记
	private boolean isArchiveFlag;

	// 本活动模板是否只读的标记
	private boolean isReadOnly;

	/**
	 * Initial values of the component type and, further down, of the task-creation, pull and push
	 * types apply until the matching setters change them.
	 */
	private ComponentType componentType = ComponentType.INTERACTIVE_VALUE;

	private Condition preCondition;

	private Condition postCondition;

	private ArrayList escalationActions;

	private ArrayList notifyInfos;

	private DeadLineInfo deadLineInfo;

	private ExAttributesEle exAttribute;

	private List multiInsInfos;

	private boolean isRepeatedlyComplete;

	private Condition terminateMultiCondition;

	private boolean isReleContainerDeadline;

	public boolean isReleContainerDeadline() {
		return isReleContainerDeadline;
	}

	public void setReleContainerDeadlineFlag(boolean b) {
		this.isReleContainerDeadline = b;
	}

	public Condition getTerminateMultiCondition() {
		return terminateMultiCondition;
	}

	public void setTerminateMultiCondition(Condition value) {
		this.terminateMultiCondition = value;
	}

	public ExAttributesEle getExAttributesEle() {
		return exAttribute;
	}

	public void setExAttributesEle(ExAttributesEle ele) {
		this.exAttribute = ele;
	}

	/**
	 * Task creation defaults to PULL. The pull and push subtypes below keep their own defaults
	 * whichever creation type is chosen.
	 */
	private TaskCreationType taskCreationType = TaskCreationType.PULL;

	private PullTaskType pullTaskType = PullTaskType.STATIC;

	private PushTaskType pushTaskType = PushTaskType.CYCLE;

	private boolean isSetUserDefined;

	private String deadLineId;

	private String assistAppDID;

	private String viewAppDID;

	private String authItemId;
	private String authItemName;

	public TaskCreationType getTaskCreationType() {
		return taskCreationType;
	}

	public void setTaskCreationType(TaskCreationType type) {
		this.taskCreationType = type;
	}

	public PullTaskType getPullTaskType() {
		return pullTaskType;
	}

	public void setPullTaskType(PullTaskType type) {
		this.pullTaskType = type;
	}

	public PushTaskType getPushTaskType() {
		return pushTaskType;
	}

	public void setPushTaskType(PushTaskType type) {
		this.pushTaskType = type;
	}

	public boolean getUserDefinedFlag() {
		return isSetUserDefined;
	}

	public void setUserDefinedFlag(boolean b) {
		this.isSetUserDefined = b;
	}

	public boolean getRepeatedlyCompletedFlag() {
		return isRepeatedlyComplete;
	}

	public void setRepeatedlyCompleteFlag(boolean b) {
		this.isRepeatedlyComplete = b;
	}

	/**
	 * Lazily replaces a null list with an empty one, for example after setMultiInsInfos(null), so
	 * callers can always iterate the result.
	 */
	public List getMultiInsInfos() {
		if (multiInsInfos == null) {
			multiInsInfos = new ArrayList();
		}
		return multiInsInfos;
	}

	public void setMultiInsInfos(List infos) {
		this.multiInsInfos = infos;
	}

	public String getDeadLineId() {
		return deadLineId;
	}

	public void setDeadLineId(String value) {
		this.deadLineId = value;

	}

	/**
	 * preExecutor holds a single user id. preExecutorOfRules maps each PotentialOwners key to a
	 * user id.
	 */
	String preExecutor;
	/**
	 * Hashtable rejects null keys and values, so setPreExeCutorOfRules with a null member or user
	 * id, or getPreExeCutorOfRules with a null member, throws NullPointerException.
	 */
	Hashtable preExecutorOfRules = new Hashtable();

	public String getPreExeCutorOfRules(PotentialOwners aceMember) {
		return (String) preExecutorOfRules.get(aceMember);
	}

	/**
	 * Overwrites any user id already stored for the same PotentialOwners key, keeping one id per
	 * key.
	 */
	public void setPreExeCutorOfRules(PotentialOwners aceMember, String userId) {
		preExecutorOfRules.put(aceMember, userId);
	}

	public String getPreExeCutor() {
		return preExecutor;
	}

	public synchronized void setPreExeCutor(String userId) {
		this.preExecutor = userId;
	}

	/**
	 * Public and also exposed through setRuleEnabled and isRuleEnabled. Direct writes and accessor
	 * writes change the same value.
	 */
	public boolean isRuleEnabled = false;

	private boolean isSingleAvailableActIns;

	private Map userDefinedExValueMap;
	private List assignWorkers;

	private int rowNumber;

	private Activity parentActivity;

	private int curBranchIndex;

	private int maxBranchXValue;

	private String cusActId;

	public void setRuleEnabled(boolean b) {
		isRuleEnabled = b;
	}

	public boolean isRuleEnabled() {
		return isRuleEnabled;
	}

	public Map getUserDefinedExValueMap() {
		return userDefinedExValueMap;
	}

	public void setUserDefinedExValueMap(Map exValue) {
		this.userDefinedExValueMap = exValue;
	}

	public List getAssignWorkers() {
		return assignWorkers;
	}

	public void setAssignWorkers(List assignInfo) {
		this.assignWorkers = assignInfo;
	}

	public String getAssistAppDID() {
		return assistAppDID;
	}

	public void setAssistAppDID(String assistAppId) {
		this.assistAppDID = assistAppId;

	}

	public String getViewAppDID() {
		return viewAppDID;
	}

	public void setViewAppDID(String viewAppId) {
		this.viewAppDID = viewAppId;

	}

	/**
	 * Returns the live list rather than a copy, so callers that modify it change this activity's
	 * escalation actions directly.
	 */
	public ArrayList getEscalationActions() {
		return escalationActions;
	}

	/**
	 * Null actions are ignored, so the list never gains null entries through this method.
	 * Duplicates are not checked, so the same id can be added twice.
	 */
	public void addEscalationAction(EscalationAction action) {
		if (action == null) {
			return;
		}
		this.escalationActions.add(action);
	}

	/**
	 * A null or whitespace-only id is a no-op. Otherwise only the first action whose id equals did
	 * is removed, and the method returns at once. Returning straight after the list removal ends
	 * the iteration, so the iterator is never advanced over the changed list.
	 */
	public void removeEscalationAction(String did) {
		if ((did == null) || (did.trim().length() == 0)) {
			return;
		}

		Iterator iter = escalationActions.iterator();
		while (iter.hasNext()) {
			EscalationAction action = (EscalationAction) iter.next();
			if (action.getId().equals(did)) {
				escalationActions.remove(action);
				return;
			}
		}
	}

	/**
	 * Linear search by id. It returns null for a blank or null id and when nothing matches. With
	 * duplicate ids, the earliest added action wins.
	 */
	public EscalationAction getEscalationAction(String did) {
		if ((did == null) || (did.trim().length() == 0)) {
			return null;
		}

		Iterator iter = escalationActions.iterator();
		while (iter.hasNext()) {
			EscalationAction action = (EscalationAction) iter.next();
			if (action.getId().equals(did)) {
				return action;
			}
		}
		return null;
	}

	public ArrayList getNotifyInfos() {
		return notifyInfos;
	}

	/**
	 * Mirrors addEscalationAction: null is skipped, and duplicates are allowed.
	 */
	public void addNotifyInfo(NotifyInfo info) {
		if (info == null) {
			return;
		}
		this.notifyInfos.add(info);
	}

	/**
	 * Same rules as removeEscalationAction: blank ids are ignored, and only the first matching
	 * notification is removed before returning.
	 */
	public void removeNotifyInfo(String did) {
		if ((did == null) || (did.trim().length() == 0)) {
			return;
		}

		Iterator iter = notifyInfos.iterator();
		while (iter.hasNext()) {
			NotifyInfo info = (NotifyInfo) iter.next();
			if (info.getId().equals(did)) {
				notifyInfos.remove(info);
				return;
			}
		}
	}

	/**
	 * Returns the first notification whose id equals did, or null for a blank id or no match.
	 */
	public NotifyInfo getNotifyInfo(String did) {
		if ((did == null) || (did.trim().length() == 0)) {
			return null;
		}

		Iterator iter = notifyInfos.iterator();
		while (iter.hasNext()) {
			NotifyInfo info = (NotifyInfo) iter.next();
			if (info.getId().equals(did)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Builds a new list of actions whose event type has the same integer value as type, so
	 * distinct EventType objects with equal values match. The result is empty when none match. A
	 * null type throws NullPointerException at the first element, but not when the list is empty.
	 */
	public List getActionsByEventType(EventType type) {
		List actions = new ArrayList();
		Iterator iter = escalationActions.iterator();
		while (iter.hasNext()) {
			EscalationAction action = (EscalationAction) iter.next();
			if (type.getValue() == action.getEventType().getValue()) {
				actions.add(action);
			}
		}
		return actions;
	}

	/**
	 * Same filtering as getActionsByEventType, applied to notifications. It always returns a new
	 * list that callers may modify freely.
	 */
	public List getNotifysByEventType(EventType type) {
		List notifys = new ArrayList();
		Iterator iter = notifyInfos.iterator();
		while (iter.hasNext()) {
			NotifyInfo notifyInfo = (NotifyInfo) iter.next();
			if (type.getValue() == notifyInfo.getEventType().getValue()) {
				notifys.add(notifyInfo);
			}
		}
		return notifys;
	}

	public DeadLineInfo getDeadLineInfo() {
		return deadLineInfo;
	}

	public void setDeadLineInfo(DeadLineInfo deadLineInfo) {
		this.deadLineInfo = deadLineInfo;
	}

	public Condition getPostCondition() {
		return postCondition;
	}

	public void setPostCondition(Condition postCondition) {
		this.postCondition = postCondition;
	}

	public Condition getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(Condition preCondition) {
		this.preCondition = preCondition;
	}

	public boolean isAssistEnable() {
		return isAssistEnable;
	}

	public void setAssistEnable(boolean isAssistEnable) {
		this.isAssistEnable = isAssistEnable;
	}

	public boolean isGobackEnable() {
		return isGobackEnable;
	}

	public void setGobackEnable(boolean isGobackEnable) {
		this.isGobackEnable = isGobackEnable;
	}

	public boolean isJumpEnable() {
		return isJumpEnable;
	}

	public void setJumpEnable(boolean isJumpEnable) {
		this.isJumpEnable = isJumpEnable;
	}

	public boolean isKeepTasks() {
		return isKeepTasks;
	}

	public void setKeepTasks(boolean isKeepTasks) {
		this.isKeepTasks = isKeepTasks;
	}

	public boolean isSubstituteEnable() {
		return isSubstituteEnable;
	}

	public void setSubstituteEnable(boolean isSubstituteEnable) {
		this.isSubstituteEnable = isSubstituteEnable;
	}

	public boolean isTransferEnable() {
		return isTransferEnable;
	}

	public void setTransferEnable(boolean isTransferEnable) {
		this.isTransferEnable = isTransferEnable;
	}

	public boolean isViewEnable() {
		return isViewEnable;
	}

	public void setViewEnable(boolean isViewEnable) {
		this.isViewEnable = isViewEnable;
	}

	public boolean isWithdrawEnable() {
		return isWithdrawEnable;
	}

	public void setWithdrawEnable(boolean isWithdrawEnable) {
		this.isWithdrawEnable = isWithdrawEnable;
	}

	/**
	 * Copies permission flags, layout, identity, priority and type values onto the given VO.
	 * Activity and implementation types are copied as integer values and only when non-null, so a
	 * null type leaves the VO's previous value in place. The steps after the implementation check
	 * depend on the VO's activity type as set just above.
	 */
	public void initActivityTmpl(ActivityTmplVO actTmpl) {
		actTmpl.setSubstituteEnable(this.isSubstituteEnable);
		actTmpl.setTransferEnable(this.isTransferEnable);
		actTmpl.setKeepTasks(this.isKeepTasks);
		actTmpl.setJumpEnable(this.isJumpEnable);
		actTmpl.setGobackEnable(this.isGobackEnable);
		actTmpl.setWithdrawEnable(this.isWithdrawEnable);
		actTmpl.setAssistEnable(this.isAssistEnable);
		actTmpl.setViewEnable(this.isViewEnable);
		actTmpl.setUserDefinedExValueMap(this.getUserDefinedExValueMap());
		actTmpl.setAuthItemId(this.getAuthItemId());
		if (this.getActivityType() != null) {
			actTmpl.setActivityType(this.getActivityType().getValue());
		}
		actTmpl.setDescription(this.getDescription());
		actTmpl.setHeight(this.getHeight());
		actTmpl.setIcon(this.getIcon());
		actTmpl.setAdid(this.getId());
		if (this.getImplementationType() != null) {
			actTmpl.setImplementationType(this.getImplementationType().getValue());
		}
		actTmpl.setName(this.getName());
		actTmpl.setPriority(this.getPriority());
		actTmpl.setAtid(this.getATID());
		actTmpl.setWidth(this.getWidth());
		actTmpl.setXPOS(this.getXPOS());
		actTmpl.setYPOS(this.getYPOS());
		actTmpl.setUserDefinedExValueMap(this.getUserDefinedExValueMap());
		// Reads the type back from the VO rather than from this object. When this activity's type
		// was null, the VO's earlier type decides whether this block runs.
		if (actTmpl.getActivityType().getValue() == ActivityType.IMPLEMENTATION_TYPE) {
			if (this.getDeadLineInfo() != null) {
				actTmpl.setCalendarId(this.getDeadLineInfo().getCalendarId());
				actTmpl.setDurationUnitType(this.getDeadLineInfo().getUnitType());
			}
			// The constructor creates assignWorkers, so this check passes unless
			// setAssignWorkers(null) was called. In that case the VO keeps its earlier
			// potential-owners flag.
			if (this.getAssignWorkers() != null) {
				actTmpl.setSetPotentialOwnersByUser(this.getUserDefinedFlag());
			}
			if (this.getTaskCreationType() != null) {
				int assignType = this.getTaskCreationType().getValue();
				// Only the two push-all assignment types mark the VO as having multiple potential
				// owners. Other types leave the VO's flag as it was and do not reset it to false.
				if (assignType == TaskCreationType.PUSH_ALL_PARALLEL_TYPE || assignType == TaskCreationType.PUSH_ALL_SEQUENCE_TYPE) {
					actTmpl.setMultiPotentialOwners(true);
				}
			}
		}
	}

	/**
	 * 判断活动上是否触发过程逾期
	 * 
	 * @return boolean
	 */
	public boolean hasTimeoutActionOrNotify() {
		List expiredActions = this.getActionsByEventType(EventType._EXPIRED);
		if (expiredActions.size() > 0) {
			return true;
		}

		List definedActions = this.getActionsByEventType(EventType._USERDEFINED);
		if (definedActions.size() > 0) {
			return true;
		}

		List expiredNotifys = this.getNotifysByEventType(EventType._EXPIRED);
		if (expiredNotifys.size() > 0) {
			return true;
		}

		List definedNotifys = this.getNotifysByEventType(EventType._USERDEFINED);
		if (definedNotifys.size() > 0) {
			return true;
		}

		// A DeadLineInfo alone does not count: it needs a non-null timeout policy to return true.
		DeadLineInfo deadLineInfo = this.getDeadLineInfo();
		if (deadLineInfo != null) {
			TimeOutPolicy timeOutPolicy = deadLineInfo.getTimeoutPolicy();
			if (timeOutPolicy != null) {
				return true;
			}
		}
		return false;
	}

	public String getAuthItemId() {
		return authItemId;
	}

	public void setAuthItemId(String authItemId) {
		this.authItemId = authItemId;
	}

	public String getAuthItemName() {
		return authItemName;
	}

	public void setAuthItemName(String authItemName) {
		this.authItemName = authItemName;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public Activity getParentActivity() {
		return parentActivity;
	}

	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public int getCurBranchIndex() {
		return curBranchIndex;
	}

	public void setCurBranchIndex(int curBranchIndex) {
		this.curBranchIndex = curBranchIndex;
	}

	/**
	 * Resets the branch index and the maximum branch X value to 0, leaving every other field
	 * untouched.
	 */
	public void clearStatus() {
		this.curBranchIndex = 0;
		this.maxBranchXValue = 0;
	}

	public int getMaxBranchXValue() {
		return maxBranchXValue;
	}

	public void setMaxBranchXValue(int maxBranchXValue) {
		this.maxBranchXValue = maxBranchXValue;
	}

	public String getCusActId() {
		return cusActId;
	}

	public void setCusActId(String cusActId) {
		this.cusActId = cusActId;
	}

	/**
	 * Produces a separate Activity by serializing this one into a temporary root element with the
	 * XPDL serializer, then parsing its Activity child back. The copy carries only what that round
	 * trip writes and reads. If writing or parsing throws, the stack trace is printed and null is
	 * returned, so callers must check for null.
	 */
	public Activity cloneActivity() {
		// Read before serializing and set on the copy afterwards, so the copy takes this object's
		// user-defined flag rather than whatever the parser produced.
		boolean userDefinedFlag = this.getUserDefinedFlag();
		BasicXPDLParser parser = new BasicXPDLParser();
		BasicXPDLSerializer serializer = new BasicXPDLSerializer();
		DocumentFactory factory = DocumentFactory.getInstance();
		// The detached root element exists only to hold the serialized activity during the copy
		// and is discarded afterwards.
		Element root = factory.createElement("root");

		Activity act2 = null;
		try {
			serializer.writeActivity(this, root);
			Element actEle = Util.child(root, "Activity");
			act2 = parser.createActivity(actEle);
			act2.setUserDefinedFlag(userDefinedFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return act2;
	}

	public boolean isProcessPass() {
		return isProcessPass;
	}

	public void setProcessPass(boolean isProcessPass) {
		this.isProcessPass = isProcessPass;
	}

	public boolean isArchiveFlag() {
		return isArchiveFlag;
	}

	public void setArchiveFlag(boolean isArchiveFlag) {
		this.isArchiveFlag = isArchiveFlag;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

}
