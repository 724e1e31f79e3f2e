/*
 * Defines string constants that name the parts of an XPDL package, such as packages, processes,
 * activities, transitions, participants, data types and many extended attributes. XPDLParser and
 * XPDLSerializer both extend this interface, so their implementations can use each name without
 * qualifying it. The interface has no methods and no state, and every member is a fixed String.
 * Several constants hold the same text, so these constants act as labels for one shared vocabulary
 * rather than as unique keys.
 */
package com.gallarel.template.storage.xml;

/**
 * Every field of an interface is implicitly public, static and final, so the modifiers written on
 * each line change nothing. Each value is a compile-time constant, so javac copies it into every
 * class that uses it. A changed value therefore takes effect only in classes that are recompiled.
 */
public interface XPDLConstants {
	/**
	 * ID, SCHEMA_ID and FUNCTION_ID all hold "Id", so code that sees only the text cannot tell
	 * which of the three constants produced it.
	 */
	public static final String ID = "Id";
	/**
	 * These values are lower-case, unlike most values here. String.equals is case sensitive, so
	 * "did" does not match the "DID" ending of names such as InitialActivityDID, and TID below
	 * follows the same rule.
	 */
	public static final String DID = "did";
	public static final String TID = "tid";
	public static final String NAME = "Name";
	public static final String DEFAULT = "Default";
	/**
	 * FUNCTION_DESCRIPTION further down holds the same "Description" text, so either constant
	 * yields an identical string.
	 */
	public static final String DESCRIPTION = "Description";
	/**
	 * "ExtendedAttribute" is a prefix of "ExtendedAttributes", so a startsWith or contains check
	 * on the singular also accepts the plural. Only a whole-string comparison keeps the two apart,
	 * and the same holds for every plural and singular pair in this interface.
	 */
	public static final String EXTENDED_ATTRIBUTES = "ExtendedAttributes";
	public static final String EXTENDED_ATTRIBUTE = "ExtendedAttribute";
	public static final String VALUE = "Value";
	public static final String DOCUMENTATION = "Documentation";
	public static final String ICON = "Icon";

	// PackageHeader
	public static final String PACKAGE = "Package";
	/**
	 * "PackageHeader" begins with the "Package" text of PACKAGE, as does "PackageTID" further
	 * down, so only exact equality separates them.
	 */
	public static final String PACKAGE_HEADER = "PackageHeader";
	/**
	 * Its text is the bare "Script", with no package prefix despite the constant's name.
	 */
	public static final String PACKAGE_SCRIPT = "Script";
	public static final String REDEFINABLE_HEADER = "RedefinableHeader";
	public static final String CONFORMANCE_CLASS = "ConformanceClass";
	public static final String GRAPH_CONFORMANCE = "GraphConformance";

	// For Applications
	public static final String APPLICATION_TYPE = "Type";
	public static final String APPLICATION_LOCATION = "Location";
	public static final String APPLICATION_FORMNAME = "FormName";
	public static final String IS_SPECIFIED_STRUCT = "IsSpecifiedStruct";
	public static final String APP_QUEUE_TYPE = "AppQueueType";
	public static final String APP_FACTORY = "AppFactory";
	public static final String APP_JNDI = "AppJNDI";
	public static final String APP_MSG_SERVER = "AppMsgServer";

	// For Script
	public static final String SCRIPT_TYPE = "Type";
	/**
	 * SCRIPT_VERSION and VERSION both hold "Version". The prefix in a constant's name leaves no
	 * trace in its text.
	 */
	public static final String SCRIPT_VERSION = "Version";
	public static final String SCRIPT_GRAMMAR = "Grammar";

	// For XMLSchema
	public static final String SCHEMA_KIND = "Kind";
	/**
	 * SCHEMA_BASICTYPE holds "Type", not "BasicType". BASIC_TYPE further down is the constant that
	 * holds "BasicType", and the two are not interchangeable.
	 */
	public static final String SCHEMA_BASICTYPE = "Type";
	public static final String SCHEMA_ID = "Id";
	/**
	 * SCHEMA_LENGTH holds "ArraySize", while LENGTH in the DataFields group holds "Length". Each
	 * must be used where its own text is expected.
	 */
	public static final String SCHEMA_LENGTH = "ArraySize";

	public static final String SCHEMA = "XMLSchema";
	public static final String SCHEMA_ELEMENT = "Element";
	public static final String SCHEMA_SEQUENCE = "Sequence";
	public static final String SCHEMA_COMPLEXTYPE = "ComplexType";

	public static final String SCHEMA_XMLNS = "Xmlns";
	/**
	 * Unlike every other member, this holds a namespace URI rather than a short name, and it pairs
	 * with SCHEMA_XMLNS above. Namespace names are compared as exact strings, so a change of even
	 * one character gives a different namespace.
	 */
	public static final String SCHEMA_XMLNSURL = "http://www.w3.org/2000/10/XMLSchema";

	public static final String XPDL_VERSION = "XPDLVersion";
	public static final String VENDOR = "Vendor";
	public static final String CREATED = "Created";
	public static final String AUTHOR = "Author";
	public static final String VERSION = "Version";
	/**
	 * The values are "Codepage" and "Countrykey", with a lower-case p and k. Exact matching keeps
	 * them distinct from "CodePage" or "CountryKey".
	 */
	public static final String CODEPAGE = "Codepage";
	public static final String COUNTRYKEY = "Countrykey";
	public static final String PUBLICATION_STATUS = "PublicationStatus";

	public static final String INITIAL_ACTIVITY_DID = "InitialActivityDID";
	public static final String INITIAL_ACTIVITY_TID = "InitialActivityTID";
	public static final String START_ACTIVITY_DID = "StartActivityDID";
	public static final String START_ACTIVITY_TID = "StartActivityTID";

	public static final String DEADLINE = "Deadline";
	/**
	 * DEADLINE_EXECUTION and EXECUTION both hold "Execution".
	 */
	public static final String DEADLINE_EXECUTION = "Execution";
	public static final String DEADLINE_CONDITION = "DeadlineCondition";
	public static final String DEADLINE_FROMCONTAINER = "FromContainer";

	public static final String PARTICIPANTS = "Participants";
	public static final String PARTICIPANT = "Participant";
	public static final String PARTICIPANT_TYPE = "ParticipantType";

	public static final String APPLICATIONS = "Applications";
	public static final String APPLICATION = "Application";

	/**
	 * ESCALATIONATIONS and ESCALATIONATION carry the same texts as ESCALATIONACTION_LIST and
	 * ESCALATIONACTION further down, so each pair of constants yields one string.
	 */
	public static final String ESCALATIONATIONS = "EscalationActions";
	public static final String ESCALATIONATION = "EscalationAction";

	public static final String ASSIGNMENTS = "Assignments";
	public static final String ASSIGNMENT = "Assignment";

	/**
	 * SWIMLINE_LIST further down also holds "Swimlines".
	 */
	public static final String SWIMLINES = "Swimlines";
	public static final String SWIMLINE = "Swimline";

	public static final String CALENDARS = "Calendars";
	public static final String CALENDAR = "Calendar";

	public static final String WORKFLOW_PROCESSES = "WorkflowProcesses";
	public static final String WORKFLOW_PROCESS = "WorkflowProcess";
	public static final String PROCESS_HEADER = "ProcessHeader";
	public static final String PROCESS_TID = "ProcessTID";

	public static final String OWNER = "Owner";

	// for Package
	public static final String EXTERNAL_PACKAGES = "ExternalPackages";
	public static final String EXTERNAL_PACKAGE = "ExternalPackage";
	/**
	 * HREF holds lower-case "href", unlike the capitalised names around it.
	 */
	public static final String HREF = "href";
	
	public static final String CREATE_INS_COMID = "CreateInsComId";

	public static final String IS_SET_ACCEPTOR = "IsSetAcceptor";
	/**
	 * The text of ACCEPTORADAPTOR ends in "Adaptor", while MSG_ACCEPTOR holds "AcceptorAdapter".
	 * That one-letter difference makes them two distinct strings, so neither constant can stand in
	 * for the other.
	 */
	public static final String ACCEPTORADAPTOR = "AcceptorAdaptor";

	/******************* ParticipantType **************************/
	public static final String PRIORITY = "Priority";
	public static final String AUTHITEMID = "AuthItemId";
	public static final String AUTHITEMNAME = "AuthItemName";

	/******************* Others ***********************************/
	public static final String PRIORITY_UNIT = "PriorityUnit";
	public static final String COST = "Cost";
	public static final String COST_UNIT = "CostUnit";
	/**
	 * RESPONSIBLES and RESPONSIBLE hold the same texts as ACE_RESPONSIBLES and ACE_RESPONSIBLE in
	 * the Abstract and Extended Attributes group.
	 */
	public static final String RESPONSIBLES = "Responsibles";
	public static final String RESPONSIBLE = "Responsible";
	public static final String LIMIT = "Limit";
	public static final String VALID_FROM = "ValidFrom";
	public static final String VALID_TO = "ValidTo";

	public static final String TIME_ESTIMATION = "TimeEstimation";
	public static final String DURATION = "Duration";
	public static final String DURATION_UNIT = "DurationUnit";
	public static final String SIMULATION_INFORMATION = "SimulationInformation";
	public static final String INSTANTIATION_TYPE = "InstantiationType";
	public static final String WAITING_TIME = "WaitingTime";
	public static final String WORKING_TIME = "WorkingTime";

	/********** ActivityTypes **************************************/
	public static final String ACTIVITIES = "Activities";
	public static final String ACTIVITY = "Activity";
	public static final String SUBFLOW = "SubFlow";
	public static final String SUBFLOW_TYPE = "SubFlowType";
	public static final String SUBFLOW_OUT_NAME = "SubFlowOutName";
	/**
	 * These values end in "Did" and "Tid", a third casing beside "did" and "DID". Each one matches
	 * only in its own casing.
	 */
	public static final String SUBFLOW_OUT_DID = "SubFlowOutDid";
	public static final String SUBFLOW_OUT_TID = "SubFlowOutTid";
	public static final String TOOL = "Tool";
	public static final String LOOP = "Loop";
	public static final String NO = "No";
	/**
	 * KIND and SCHEMA_KIND both hold "Kind".
	 */
	public static final String KIND = "Kind";
	public static final String PROGRAM_TYPE = "ProgramType";

	/************* Optionals *************************************/
	public static final String ACTIVITYSETS = "ActivitySets";
	public static final String ACTIVITYSET = "ActivitySet";
	public static final String ACTIVITYSETREF = "ActivitySetRef";

	public static final String MSG_EXECUTION_TYPE = "MsgExecutionType";
	public static final String IS_SET_MSGPROVIDER = "IsSetMsgProvider";
	public static final String IS_SET_MSGACCEPTOR = "IsSetMsgAcceptor";
	/**
	 * MSG_ACCEPTOR and MSG_PROVIDER hold "AcceptorAdapter" and "ProviderAdapter", texts that do
	 * not follow the MSG_ wording of their constant names.
	 */
	public static final String MSG_ACCEPTOR = "AcceptorAdapter";
	public static final String MSG_PROVIDER = "ProviderAdapter";

	public static final String ASSIGN_TYPE = "AssignType";
	public static final String PULL_TYPE = "PullType";
	public static final String PUSH_TYPE = "PushType";

	public static final String PREFUNCTION = "PreFunction";
	public static final String POSTFUNCTION = "PostFunction";
	public static final String TIMEOUTFUNCTION = "TimeOutFunction";
	public static final String FUNCTION = "Function";
	public static final String ESCALATIONACTION = "EscalationAction";
	public static final String FUNCTION_TYPE = "Type";
	public static final String FUNCTION_ID = "Id";
	public static final String FUNCTION_DESCRIPTION = "Description";
	public static final String FUNCTION_LIST = "Functions";
	public static final String FUNCTION_ISFROMRESOURCE = "IsFromResource";
	/**
	 * FUNCTION_PRECONDITION and PRECONDITION both hold "PreCondition", with a capital C in the
	 * middle.
	 */
	public static final String FUNCTION_PRECONDITION = "PreCondition";

	public static final String ESCALATIONACTION_LIST = "EscalationActions";

	public static final String NOTIFYINFOS = "NotifyInfos";
	public static final String NOTIFYINFO = "NotifyInfo";
	public static final String SWIMLINE_LIST = "Swimlines";

	/**
	 * "PreCondition" is a prefix of "PreConditionType", and the same is true of the PostCondition
	 * and TerminateMultiCondition pairs below, so matching must compare whole strings.
	 */
	public static final String PRECONDITION = "PreCondition";
	public static final String PRECONDITIONTYPE = "PreConditionType";
	public static final String POSTCONDITION = "PostCondition";
	public static final String POSTCONDITIONTYPE = "PostConditionType";
	public static final String TERMINATEMULTICONDITION = "TerminateMultiCondition";
	public static final String TERMINATEMULTICONDITIONTYPE = "TerminateMultiConditionType";

	/************* Graphic Information *****************************/
	public static final String ACTIVITY_ISSTART = "IsStart";
	/**
	 * ACTIVITY_ISSTART and ACTIVITY_ISEND hold "IsStart" and "IsEnd", without the Activity prefix
	 * of their constant names.
	 */
	public static final String ACTIVITY_ISEND = "IsEnd";
	public static final String XPOS = "Xpos";
	public static final String YPOS = "Ypos";
	public static final String WIDTH = "Width";
	public static final String HEIGHT = "Height";
	public static final String DESC_XPRESSION = "DescXpression";

	/**
	 * ASSIGNWORKER_TYPE, ASSIGN_ID and ASSIGN_VALUE share their texts with ACT_ASSIGN_WORKER_TYPE,
	 * ACT_ASSIGN_ID and ACT_ASSIGN_VALUE in the last group, so either set yields the same strings.
	 */
	public static final String ASSIGNWORKER_TYPE = "AssignWorkerType";
	public static final String ASSIGN_ID = "AssignId";
	public static final String ASSIGN_VALUE = "AssignValue";

	public static final String EXECUTION = "Execution";

	/************* FormalParameters ********************************/
	public static final String FORMAL_PARAMETERS = "FormalParameters";
	public static final String FORMAL_PARAMETER = "FormalParameter";
	public static final String INDEX = "Index";
	public static final String MODE = "Mode";

	/************* ActualParameters ******************************/
	public static final String ACTUAL_PARAMETERS = "ActualParameters";
	public static final String ACTUAL_PARAMETER = "ActualParameter";

	/************* DataFields *************************************/

	public static final String DATA_FIELDS = "DataFields";
	public static final String DATA_FIELD = "DataField";
	public static final String INITIAL_VALUE = "InitialValue";
	public static final String IS_ARRAY = "IsArray";
	public static final String LENGTH = "Length";

	/************* Route ******************************************/

	public static final String ROUTE = "Route";

	public static final String IMPLEMENTATION = "Implementation";
	public static final String BLOCKACTIVITY = "BlockActivity";

	/********************* Performers *****************************/
	public static final String PERFORMERS = "Performers";
	public static final String PERFORMER = "Performer";
	public static final String START_MODE = "StartMode";
	public static final String FINISH_MODE = "FinishMode";
	public static final String KEEP_WORKITEMS = "KeepWorkItems";
	public static final String SINGLEAVAILABLEACTINS = "SingleAvailableActIns";
	/**
	 * The text is the abbreviated "IsReleContainerDL", not a spelled-out form of the constant
	 * name.
	 */
	public static final String IS_RELE_CONTAINER_DEADLINE = "IsReleContainerDL";

	/************* Transition Restrictions *************************/
	public static final String PARALLELACTINSES = "ParallelActInses";
	public static final String TRANSITION_RESTRICTIONS = "TransitionRestrictions";
	public static final String TRANSITION_RESTRICTION = "TransitionRestriction";

	/************* Transitions *************************************/
	public static final String TRANSITION_PRIORITY = "RFPriority";
	/**
	 * TRANSITION_ROUTETYPE and TRANSITION_FORCETYPE start with a lower-case letter. "routeType"
	 * differs from the "RouteType" of ROUTE_TYPE only in its first letter, and String.equals
	 * treats them as different names. TRANSITION_PRIORITY holds "RFPriority" rather than
	 * "Priority".
	 */
	public static final String TRANSITION_ROUTETYPE = "routeType";
	public static final String TRANSITION_FORCETYPE = "forceType";
	public static final String TRANSITION_READONLY = "ReadOnly";

	/************* Block *******************************************/
	public static final String INLINE_BLOCK = "InlineBlock";
	public static final String JOIN = "Join";
	public static final String SPLIT = "Split";
	public static final String BLOCK_NAME = "BlockName";
	public static final String BEGIN = "Begin";
	public static final String END = "End";
	public static final String TRANSITIONS = "Transitions";
	public static final String TRANSITION = "Transition";
	/**
	 * FROM and ACE_FROM both hold "From".
	 */
	public static final String FROM = "From";
	public static final String TO = "To";

	/************* Transition Refs *********************************/
	public static final String TRANSITION_REFERENCES = "TransitionRefs";
	public static final String TRANSITION_REFERENCE = "TransitionRef";

	/************* Conditions **************************************/
	public static final String CONDITION = "Condition";
	public static final String XPRESSION = "Xpression";

	/************* TypeDeclarations ********************************/
	public static final String TYPE_DECLARATIONS = "TypeDeclarations";
	public static final String TYPE_DECLARATION = "TypeDeclaration";
	/**
	 * Six constants hold exactly "Type": TYPE, APPLICATION_TYPE, SCRIPT_TYPE, SCHEMA_BASICTYPE,
	 * FUNCTION_TYPE and ACE_TYPE. Names that merely end in TYPE, such as PARTICIPANT_TYPE with
	 * "ParticipantType" or ASSIGN_TYPE with "AssignType", hold longer texts.
	 */
	public static final String TYPE = "Type";
	public static final String MEMBER = "Member";

	/************* DataTypes ************************************/
	public static final String DATA_TYPE = "DataType";
	public static final String PLAIN_TYPE = "PlainType";
	public static final String SCHEMA_TYPE = "SchemaType";
	public static final String BASIC_TYPE = "BasicType";
	public static final String RECORD_TYPE = "RecordType";
	public static final String UNION_TYPE = "UnionType";
	public static final String ENUMERATION_TYPE = "EnumerationType";
	public static final String ENUMERATION_VALUE = "EnumerationValue";
	public static final String ARRAY_TYPE = "ArrayType";
	/**
	 * LOWER_INDEX and UPPER_INDEX hold texts separate from INDEX, which is "Index" alone.
	 */
	public static final String LOWER_INDEX = "LowerIndex";
	public static final String UPPER_INDEX = "UpperIndex";
	public static final String LIST_TYPE = "ListType";
	public static final String DECLARED_TYPE = "DeclaredType";

	/************* InputOutputBindings ************************************/
	public static final String INPUT_STRUCT_ID = "InputStructId";
	public static final String OUTPUT_STRUCT_ID = "OutputStructId";

	/************* Abstract and Extended Attributes **************************/
	public static final String ACE_ADMINISTRATORS = "Administrators";
	public static final String ACE_ADMINISTRATOR = "Administrator";

	public static final String ACE_INITIATORS = "Initiators";
	public static final String ACE_INITIATOR = "Initiator";

	public static final String ACE_RESPONSIBLES = "Responsibles";
	public static final String ACE_RESPONSIBLE = "Responsible";

	public static final String ACE_FROM = "From";
	public static final String ACE_TYPE = "Type";

	/************* Other Extended Attributes **********************************/
	public static final String ROUTE_TYPE = "RouteType";
	/**
	 * LINE_POINT_X and LINE_POINT_Y are the single letters "X" and "Y", distinct from the "Xpos"
	 * and "Ypos" texts of XPOS and YPOS.
	 */
	public static final String LINE_POINTS = "Points";
	public static final String LINE_POINT = "Point";
	public static final String LINE_POINT_X = "X";
	public static final String LINE_POINT_Y = "Y";
	
	/**
	 * The texts keep the upper-case SRC and DEST prefixes, so exact matching rejects forms such as
	 * "SrcPortIndex".
	 */
	public static final String TRANSITION_SRCPORT = "SRCPortIndex";
	public static final String TRANSITION_DESTPORT = "DESTPortIndex";
	public static final String TRANSITION_GOBACK = "IsGoBack";
	public static final String TRANSITION_ORIGINALPF = "OriginalPF";
	public static final String TRANSITION_DEADLINE = "IsDeadLine";

	/************* Extended Attributes **********************************/
	public static final String NOTIFICATION_ISEMAILNOTIFY = "NFIsEmail";
	/**
	 * Each of the three notice cases, First, Alert and TimeOut, has one "NFIs" flag and its own
	 * title and content pair, which gives six NF text keys. The email and SMS flags stand beside
	 * that triple.
	 */
	public static final String NOTIFICATION_ISSMSNOTIFY = "NFIsSMS";
	public static final String NOTIFICATION_ISNOTIFY_FIRST = "NFIsFirst";
	public static final String NOTIFICATION_ISNOTIFY_ALERT = "NFIsAlert";
	public static final String NOTIFICATION_ISNOTIFY_TIMEOUT = "NFIsTimeOut";
	public static final String NF_FIRST_TITLE = "NFFirstTitle";
	public static final String NF_FIRST_CONTENT = "NFFirstContent";
	public static final String NF_ALERT_TITLE = "NFAlertTitle";
	public static final String NF_ALERT_CONTENT = "NFAlertContent";
	public static final String NF_TIMEOUT_TITLE = "NFTimeOutTitle";
	public static final String NF_TIMEOUT_CONTENT = "NFTimeOutContent";

	public static final String IS_SET_CALENDAR = "IsSetCalendar";
	public static final String BUSINESS_CALENDAR = "BusinessCalendar";
	/**
	 * Working time and alert time mirror each other. Each side has an IsSet flag, a static day and
	 * time, a dynamic day and time, and a type key, which makes six keys per side.
	 */
	public static final String WT_IS_SET_WORKING_TIME = "IsSetWorkingTime";
	public static final String WT_WORK_STATIC_DAY = "WorkingStaticDay";
	public static final String WT_WORK_STATIC_TIME = "WorkingStaticTime";
	public static final String WT_WORK_DYNAMIC_DAY = "WorkingDynamicDay";
	public static final String WT_WORK_DYNAMIC_TIME = "WorkingDynamicTime";
	public static final String WT_WORK_TIME_TYPE = "WorkTimeType";
	public static final String WT_IS_SET_ALERT_TIME = "IsSetAlertTime";
	public static final String WT_ALERT_STATIC_DAY = "AlertStaticDay";
	public static final String WT_ALERT_STATIC_TIME = "AlertStaticTime";
	public static final String WT_ALERT_DYNAMIC_DAY = "AlertDynamicDay";
	public static final String WT_ALERT_DYNAMIC_TIME = "AlertDynamicTime";
	public static final String WT_ALERT_TIME_TYPE = "AlertTimeType";

	/************* Process Instance ********************************/
	public static final String IS_KEEP_WIS_AFTER_COMPLETED = "isKeepWIsAfterCompleted";

	/******************** Approval Option **************************/

	public static final String IS_SUBSTITUTE_ENABLE = "isSubstituteEnable";
	/**
	 * The approval options use lower-camel texts that begin with "is", unlike the capitalised "Is"
	 * flags elsewhere, so "isJumpEnable" and "IsJumpEnable" would be different keys.
	 */
	public static final String IS_TRANSFER_ENABLE = "isTransferEnable";
	public static final String IS_JUMP_ENABLE = "isJumpEnable";
	public static final String IS_ASSIST_ENABLE = "isAssistEnable";
	public static final String IS_VIEW_ENABLE = "isViewEnable";
	public static final String IS_WITHDRAW_ENABLE = "isWithdrawEnable";
	public static final String IS_GOBACK_ENABLE = "isGobackEnable";
	/**
	 * IS_KEEPTASK_ENABLE holds "isKeepTaskFlag", not an "Enable" text like its neighbours.
	 */
	public static final String IS_KEEPTASK_ENABLE = "isKeepTaskFlag";

	/********************** Org Extended Attribute *****************/
	public static final String RULE_VALUE = "RuleValue";

	public static final String IS_START_BY_CREATOR = "isStartByCreator";

	/******************** Graphic ************************/
	public static final String BG_Color = "BGColor";

	/******************** new xpdl ************************/
	public static final String SESSIONID = "SessionId";
	public static final String ROLE = "Role";
	public static final String IS_INITIATOR_FORALL = "IsInitiatorForAll";
	public static final String PACKAGE_TID = "PackageTID";

	/******************** user define attribute ************************/
	public static final String EX_ATTR_NAME_A = "ExAttrNameA";
	/**
	 * Eight slots, A to H, each get three keys: a name here, an attribute below and a default
	 * after that. For example, slot C uses "ExAttrNameC", "ExAttributeC" and "ExAttrDefaultC".
	 */
	public static final String EX_ATTR_NAME_B = "ExAttrNameB";
	public static final String EX_ATTR_NAME_C = "ExAttrNameC";
	public static final String EX_ATTR_NAME_D = "ExAttrNameD";
	public static final String EX_ATTR_NAME_E = "ExAttrNameE";
	public static final String EX_ATTR_NAME_F = "ExAttrNameF";
	public static final String EX_ATTR_NAME_G = "ExAttrNameG";
	public static final String EX_ATTR_NAME_H = "ExAttrNameH";
	
	public static final String EX_ATTRIBUTE_A = "ExAttributeA";
	public static final String EX_ATTRIBUTE_B = "ExAttributeB";
	public static final String EX_ATTRIBUTE_C = "ExAttributeC";
	public static final String EX_ATTRIBUTE_D = "ExAttributeD";
	public static final String EX_ATTRIBUTE_E = "ExAttributeE";
	public static final String EX_ATTRIBUTE_F = "ExAttributeF";
	public static final String EX_ATTRIBUTE_G = "ExAttributeG";
	public static final String EX_ATTRIBUTE_H = "ExAttributeH";
	
	public static final String EX_ATTRDEFAULT_A = "ExAttrDefaultA";
	public static final String EX_ATTRDEFAULT_B = "ExAttrDefaultB";
	public static final String EX_ATTRDEFAULT_C = "ExAttrDefaultC";
	public static final String EX_ATTRDEFAULT_D = "ExAttrDefaultD";
	public static final String EX_ATTRDEFAULT_E = "ExAttrDefaultE";
	public static final String EX_ATTRDEFAULT_F = "ExAttrDefaultF";
	public static final String EX_ATTRDEFAULT_G = "ExAttrDefaultG";
	public static final String EX_ATTRDEFAULT_H = "ExAttrDefaultH";

	/****************** Nesting Organization Flag ************************/
	public static final String NESTINGORGFLAG = "NestingOrgFlag";
	
	/******************** Template ************************/
	public static final String IS_TEMPLATE = "IsBusinessTmplPkg";

	/****************** Is Include Start Node ************************/
	public static final String IS_INCLUDE_STARTNODE = "IsIncludeStartNode";
	
	/****************** Acitivity Assign Worker Info************************/
	public static final String ACT_ASSIGN_WORKER_TYPE = "AssignWorkerType";
	public static final String ACT_ASSIGN_ID = "AssignId";
	public static final String ACT_ASSIGN_VALUE = "AssignValue";		
	public static final String ACT_ISSETRSOFUSER = "IsSetRSOfUser";
	public static final String ACT_WORKERRSTYPE = "WorkerRSType";
	/**
	 * The BASIC keys hold texts prefixed with "Basic", while ACT_FromType to ACT_ToValue below
	 * hold the bare "FromType", "ToType", "FromValue" and "ToValue". The two groups therefore
	 * never collide, and neither collides with the plain "From" of FROM.
	 */
	public static final String ACT_BASIC_FROMTYPE = "BasicFromType";
	public static final String ACT_BASIC_TOTYPE = "BasicToType";
	public static final String ACT_BASIC_FROMVALUE = "BasicFromValue";
	public static final String ACT_BASIC_TOVALUE = "BasicToValue";
	public static final String ACT_IS_SET_USERDEFINED = "IsSetUserDefined";
	public static final String ACT_IS_SELECTROLE = "IsSelectRole";
	/**
	 * "RoleFromType" and "RoleValue" both begin with the "Role" text of ROLE, so a prefix check on
	 * ROLE would match all three.
	 */
	public static final String ACT_ROLEFROMTYPE = "RoleFromType";
	public static final String ACT_ROLEVALUE = "RoleValue";
	public static final String ACT_ISSELECTORG = "IsSelectOrg";
	public static final String ACT_ORGFROMTYPE = "OrgFromType";
	public static final String ACT_ORGVALUE = "OrgValue";
	public static final String ACT_ORGIncludeType = "OrgIncludeType";
	public static final String ACT_IsSelectLevel = "IsSelectLevel";
	public static final String ACT_FromType = "FromType";
	public static final String ACT_ToType = "ToType";
	public static final String ACT_FromValue = "FromValue";
	public static final String ACT_ToValue = "ToValue";
	
}
