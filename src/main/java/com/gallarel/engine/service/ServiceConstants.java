/*
 * Collects the fixed String identifiers used across the engine: MODULE_ fields hold module names,
 * SERVICE_ fields hold operation names, and a few unprefixed fields stand apart. Every member is a
 * String field set from a literal, so each is a compile-time constant that the Java compiler
 * copies into any class reading it, and an edited value reaches only classes recompiled against
 * it. No field refers to another, so declaration order only groups related names. Values are
 * case-sensitive text that often differs from the field name in wording, letter case or plural
 * form, so the field's value, not its name, gives the exact string.
 */
package com.gallarel.engine.service;

/**
 * As an interface, every field here is implicitly public, static and final even where those
 * modifiers are written out; a class implementing it sees every name unqualified, while other code
 * writes ServiceConstants.NAME.
 */
public  interface ServiceConstants {
	/**
	 * Module values are mixed-case words compared as exact text, so a String.equals check against
	 * "scheduler" would not match MODULE_SCHEDULER.
	 */
	public static final String  	MODULE_SCHEDULER = "Scheduler"; 	
	public static final String  	MODULE_AUTHENTICATION = "Authentication"; 	
	public static final String  	MODULE_PROCESSTMPL = "ProcessTmpl";    
	public static final String  	MODULE_PROCESSINS = "ProcessIns";    
	public static final String  	MODULE_ACTIVITYINS = "ActivityIns";    
	public static final String  	MODULE_TASK = "Task";    
	public static final String  	MODULE_AUDITTRAIL = "AuditTrail"; 	
	/**
	 * The value keeps the capital G of "IdGenerator", matching the field's split into ID and
	 * GENERATOR.
	 */
	public static final String  	MODULE_IDGENERATOR = "IdGenerator"; 
	public static final String      MODULE_SESSION="Session";
	/**
	 * The value "CleanUp" carries a capital U, so it differs from "Cleanup" under any
	 * case-sensitive comparison.
	 */
	public static final String      MODULE_CLEANUP="CleanUp";
	public static final String      MODULE_IORGANIZATION="IOrganization";
	/**
	 * The value is "BusinessCalendar", a longer word than the field's CALENDAR, so text built from
	 * the field name would not reproduce it.
	 */
	public static final String      MODULE_CALENDAR="BusinessCalendar";
	public static final String      MODULE_SUBSTITUTE = "Substitute"; 	
	/**
	 * Declared last among the module names; nothing in this interface depends on that position.
	 */
	public static final String      MODULE_ASSISTANT= "Assistant";    
	
	/**
	 * Stands alone between the module names and the organization lookups, with a value that keeps
	 * the abbreviated SeqNo spelling.
	 */
	public static final String  	SERVICE_GETNEXTSEQNO = "GetNextSeqNo"; 	
	
	/**
	 * Organization lookups start here; each value is the field's words in CamelCase, for example
	 * SERVICE_LOOKUPUSER holds "LookUpUser" with a capital U in Up.
	 */
	public static final String 		SERVICE_RESTOREUSER= "RestoreUser";
	public static final String 		SERVICE_LOOKUPUSER= "LookUpUser";
	public static final String 		SERVICE_GETTITLESFORUSER= "GetTitlesForUser";		
	public static final String 		SERVICE_GETDEPSFORUSER= "GetDepsForUser";
	/**
	 * SERVICE_QUERYROLES and SERVICE_QUERYROLESPAGE are two separate values differing only by the
	 * trailing "Page".
	 */
	public static final String 		SERVICE_QUERYROLES = "QueryRoles";
	public static final String 		SERVICE_QUERYROLESPAGE = "QueryRolesPage";
	public static final String 		SERVICE_GETPARENTDEPIDOFDEP= "GetParentDepIdOfDep";		

	/**
	 * The value is "GetSubDepInfosOfDep", with a plural Infos that the field name lacks; the three
	 * fields below follow the same pattern.
	 */
	public static final String 		SERVICE_GETSUBDEPINFOOFDEP="GetSubDepInfosOfDep";
	public static final String 		SERVICE_GETSUBUSERINFOOFDEP="GetSubUserInfosOfDep";
	public static final String 		SERVICE_GETSUBROLECATALOGINFOOFROLECATALOG="GetSubRoleCatalogInfosOfRoleCatalog";
	public static final String 		SERVICE_GETSUBROLEINFOOFROLECATALOG="GetSubRoleInfosOfRoleCatalog";
	
	public static final String 		SERVICE_GETUSERSINDEP = "GetUsersInDep"	;
	public static final String 		SERVICE_GETUSERSWITHROLE = "GetUsersWithRole";    
	/**
	 * These three map lookups share the "IdNameMap" ending and differ only in the User, Role or
	 * Dep prefix.
	 */
	public static final String 		SERVICE_GETUSERIDNAMEMAP = "GetUserIdNameMap";
	public static final String 		SERVICE_GETROLEIDNAMEMAP = "GetRoleIdNameMap";
	public static final String 		SERVICE_GETDEPIDNAMEMAP = "GetDepIdNameMap";	
	
	/**
	 * SERVICE_ISVALIDSESSION ("IsValidSession") and SERVICE_CHECK_SESSION ("CheckSession") are
	 * distinct strings, so one cannot be used where the other's value is expected.
	 */
	public static final String 		SERVICE_ISVALIDSESSION= "IsValidSession";
	public static final String 		SERVICE_GETRESOURCETREE = "GetResourceTree";
	
	
	/**
	 * These fields separate words with underscores, but their values do not, so
	 * SERVICE_CREATE_SESSION holds "CreateSession".
	 */
	public static final String 		SERVICE_CREATE_SESSION = "CreateSession";   
	public static final String 		SERVICE_DELETE_SESSION = "DeleteSession";   
	public static final String 		SERVICE_CHECK_SESSION = "CheckSession";   
	public static final String 		SERVICE_CLEANUP_SESSION = "CleanUpSession";   
	/**
	 * The two cleanup values below pair with SERVICE_CLEANUP_SESSION and all share the "CleanUp"
	 * prefix with a capital U.
	 */
	public static final String 		SERVICE_CLEANUP_TEMPLATE = "CleanUpTemplate";   
	public static final String 		SERVICE_CLEANUP_INSTANCE = "CleanUpInstance";   
	
	
	
	/**
	 * Audit operations; the value "CreateAuditInfo" is singular, while the query values below use
	 * the plural "Infos".
	 */
	public static final String 		SERVICE_CREATEAUDITINFO="CreateAuditInfo";					
	public static final String 		SERVICE_GETAUDITINFOSBYPROCINS="GetAuditInfosByProcIns";		
	public static final String 		SERVICE_GETAUDITINFOSBYACTINS="GetAuditInfosByActIns";	       
	public static final String 		SERVICE_GETAUDITINFOSBYPROCINSANDCOUNTS="GetAuditInfosByProcInsAndCounts";	       
	/**
	 * The field is spelled SERVICE_GETAUDITINFOSBYACTINSANDCOUTNS while its value reads
	 * "GetAuditInfosByActInsAndCounts", so code must use the field's spelling as written.
	 */
	public static final String 		SERVICE_GETAUDITINFOSBYACTINSANDCOUTNS="GetAuditInfosByActInsAndCounts";	       
	/**
	 * The field says QUERY but the value begins with "Get", so "GetAuditInfosAndCounts" is the
	 * text any comparison must expect.
	 */
	public static final String 		SERVICE_QUERYAUDITINFOSANDCOUTNS="GetAuditInfosAndCounts";		   
	public static final String 		SERVICE_QUERYAUDITINFOS="GetAuditInfos";			   


	/**
	 * SERVICE_GETAUDITINFO ("GetAuditInfo") differs from SERVICE_QUERYAUDITINFOS ("GetAuditInfos")
	 * by the final s alone.
	 */
	public static final String 		SERVICE_GETAUDITINFO="GetAuditInfo"; 
	/**
	 * Both values below begin with a lowercase "get", unlike most values here, and end with
	 * mixed-case Id and WIID.
	 */
	public static final String      SERVICE_GETAUDITSOFPROCESSBYACTINSID="getAuditsOfProcessByActInsId";
	public static final String      SERVICE_GETAUDITSOFPROCESSBYWIID="getAuditsOfProcessByWIID";

	/**
	 * Comment operations; the ById fields below drop ById from their values, so
	 * SERVICE_GETCOMMENTINFOBYID holds "GetCommentInfo".
	 */
	public static final String      SERVICE_CREATECOMMENTINFO="CreateCommentInfo";
	public static final String 		SERVICE_UPDATECOMMENTINFO="UpdateCommentInfo";           
	public static final String 		SERVICE_DELETECOMMENTINFO="DeleteCommentInfo";               
	public static final String 		SERVICE_GETCOMMENTINFOBYID="GetCommentInfo";                 
	public static final String 		SERVICE_GETHISCOMMENTINFOBYID="GetHisCommentInfo";           
	public static final String 		SERVICE_QUERYCOMMENTINFOS="QueryCommentInfos";               
	/**
	 * The comment and message count values end in singular "AndCount", while many process and task
	 * values end in "AndCounts".
	 */
	public static final String 		SERVICE_QUERYCOMMENTINFOSANDCOUNT="QueryCommentInfosAndCount";
	public static final String 		SERVICE_QUERYMESSAGEINFOS="QueryMessageInfos";
	public static final String 		SERVICE_QUERYMESSAGEINFOSANDCOUNT="QueryMessageInfosAndCount";
	/**
	 * The value spells "History" in full although the field name uses HIS, and it differs from the
	 * urgency counterpart, which keeps "His".
	 */
	public static final String 		SERVICE_QUERYHISCOMMENTINFOSANDCOUNT="QueryHistoryCommentInfosAndCount";

	/**
	 * Urgency operations; SERVICE_UPDATEMESSAGEREADEDFLAG is declared among them but holds a
	 * message value, "UpdateMessageReadedFlag".
	 */
	public static final String 		SERVICE_CREATEURGENCYINFO="CreateUrgencyInfo";
	public static final String 		SERVICE_UPDATEURGENCYINFO="UpdateUrgencyInfo";           
	public static final String 		SERVICE_UPDATEMESSAGEREADEDFLAG="UpdateMessageReadedFlag";           
	public static final String 		SERVICE_DELETEURGENCYINFO="DeleteUrgencyInfo";               

	/**
	 * Message create and delete; the message reads and counts follow two groups below.
	 */
	public static final String 		SERVICE_CREATEMESSAGEINFO="CreateMessageInfo";               
	public static final String 		SERVICE_DELETEMESSAGEINFO="DeleteMessageInfo";               

	/**
	 * As with comments, the ById fields drop ById from their values, giving "GetUrgencyInfo" and
	 * "GetMessageInfo".
	 */
	public static final String 		SERVICE_GETURGENCYINFOBYID="GetUrgencyInfo";                 
	public static final String 		SERVICE_GETMESSAGEINFOBYID="GetMessageInfo";                 
	public static final String 		SERVICE_GETMESSAGEINFOCOUNT="GetMessageInfoCount";                 
	public static final String 		SERVICE_GETHISURGENCYINFOBYID="GetHisUrgencyInfo";                 
	
	
	/**
	 * Urgency queries; the history variant two fields below keeps "His" in its value.
	 */
	public static final String 		SERVICE_QUERYURGENCYINFOS="QueryUrgencyInfos";               
	public static final String 		SERVICE_QUERYURGENCYINFOSANDCOUNT="QueryUrgencyInfosAndCount";  
	
	public static final String 		SERVICE_QUERYHISURGENCYINFOSANDCOUNT="QueryHisUrgencyInfosAndCount"; 
		
	/**
	 * SERVICE_LOGON ("Logon") and SERVICE_SIGNON ("Signon") are separate values; neither matches
	 * the other under String.equals.
	 */
	public static final String 		SERVICE_LOGON = "Logon";
    public static final String      SERVICE_SIGNON= "Signon";
	public static final String 		SERVICE_LOGOUT = "Logout";
	public static final String 		SERVICE_RESTORELOGON = "RestoreLogon";
	/**
	 * The field says TOP but the value "CreateProcessIns" does not, whereas
	 * SERVICE_STARTTOPPROCESSINS keeps "Top" in its value.
	 */
	public static final String 		SERVICE_CREATETOPPROCESSINS = "CreateProcessIns";
	public static final String 		SERVICE_CREATEANDSTARTTOPPROCESSINS = "CreateAndStartProcessIns";
	public static final String 		SERVICE_GETPROCESSTEMPLATES = "GetProcessTemplates";
	/**
	 * The value adds "ById" that the field lacks; the next field ends with ATID in both name and
	 * value.
	 */
	public static final String 		SERVICE_GETACTIVITYTEMPLATE = "GetActivityTemplateById";
	public static final String 		SERVICE_GETACTIVITYTEMPLATEBYATID = "GetActivityTemplateByATID";
	public static final String 		SERVICE_GETPROCESSTEMPLATESANDCOUNTS = "GetProcessTemplatesAndCounts";
    /**
     * The field carries an extra T after QUERY that its value "QueryPackageListAndCounts" lacks;
     * SERVICE_QUERYTPROCESSTEMPLATES does the same.
     */
    public static final String 		SERVICE_QUERYTPACKAGELISTANDCOUNTS = "QueryPackageListAndCounts";
	public static final String 		SERVICE_QUERYTPACKAGELIST = "QueryPackageList";
	public static final String 		SERVICE_QUERYPROCESSCATALOGS = "QueryProcessCatalogs";
	public static final String 		SERVICE_QUERYPROCESSCATALOGSANDCOUNT = "QueryProcessCatalogsAndCount";
	public static final String 		SERVICE_QUERYTPROCESSTEMPLATES = "QueryProcessTemplates";
	public static final String 		SERVICE_QUERYTPROCESSTEMPLATESANDCOUNTS = "QueryProcessTemplatesAndCounts";
	/**
	 * The value uses plural "Templates" though the field name is singular, and it differs from
	 * "DeleteProcessTemplate" only in that word and the "OfSamePDID" suffix.
	 */
	public static final String 		SERVICE_DELETEPROCESSTEMPLATEOFSAMEPDID = "DeleteProcessTemplatesOfSamePDID";
	public static final String 		SERVICE_DELETEPROCESSTEMPLATE = "DeleteProcessTemplate";
	public static final String 		SERVICE_CLEANUPPACKAGE = "CleanUpPackage";
	/**
	 * The field ends in PGK while the value ends in "Pkg".
	 */
	public static final String      SERVICE_CANCELPUBLISHEDPGK="CancelPublishedPkg";
	
	public static final String 		SERVICE_GETPROCESSTEMPLATEBYID = "GetProcessTemplateById";
	public static final String 		SERVICE_GETLATESTPROCESSTEMPLATEBYPDID = "GetLatestProcessTemplateByPDID";
	/**
	 * The field says INITIAL but the value is "GetProcessInContainer", so the two cannot be
	 * derived from each other.
	 */
	public static final String 		SERVICE_GETINITIALINCONTAINER = "GetProcessInContainer";
	public static final String 		SERVICE_GETACTIVITYACEMEMBERS = "GetActivityACEMembers";
	public static final String 		SERVICE_GETASSIGNEDUSERIDS = "GetAssignedUserIds";
	public static final String 		SERVICE_GETPROCESSTMPLDIAGRAM = "GetProcessTmplDiagram";
	public static final String 		SERVICE_GETBLOCKTMPLDIAGRAM = "GetBlockTmplDiagram";
	
	/**
	 * The field ends in PROCESSID while the value ends in "PTID"; the next value starts with a
	 * lowercase "get".
	 */
	public static final String 		SERVICE_GETACTIVITYTMPLSBYPROCESSID = "GetActivityTmplsByPTID";
	public static final String	    SERVICE_GETACTTMPLINPUTDATA = "getActTmplInputData";
	
	public static final String 		SERVICE_GETACTIVITYTMPLSBYPDID = "GetActivityTmplsByPDID";
	public static final String 		SERVICE_GETCREATEINSPROGRAMURL = "GetCreateInsProgramURL";
	public static final String 		SERVICE_UPLOADPACKAGE = "UploadPackage";
	public static final String 		SERVICE_CHECKOUTPACKAGE = "CheckOutPackage";
	public static final String 		SERVICE_GETPACKAGE = "GetPackage";
	public static final String 		SERVICE_GETRELEASEDPACKAGELIST = "GetReleasedPackageList";
	public static final String 		SERVICE_GETBUSINESSPACKAGELIST = "GetBusinessPackageList";
	public static final String 		SERVICE_GETPACKAGELIST = "GetPackageList";
	public static final String 		SERVICE_RELEASEPACKAGE = "ReleasePackage";
	public static final String 		SERVICE_DELETEPACKAGE = "DeletePackage";
	/**
	 * These two values differ only by a final s, "DeletePackagesOfSameDID" against
	 * "DeletePackagesOfSameDIDs", so a comparison must match that letter.
	 */
	public static final String      SERVICE_DELETEPACKAGESOFSAMEDID="DeletePackagesOfSameDID";
	public static final String		SERVICE_DELETEPACKAGESOFSAMEDIDS="DeletePackagesOfSameDIDs";
	public static final String 		SERVICE_CHANGEPKGTORELEASED = "ChangePkgToReleased";         	                   
	/**
	 * Process instance summaries and queries, each paired with an "AndCounts" variant.
	 */
	public static final String		SERVICE_GETPROCESSINSSUMMARIES = "GetProcessInsSummaries";   
    public static final String 		SERVICE_GETPROCESSINSSUMMARIESANDCOUNTS = "GetProcessInsSummariesAndCounts";
	public static final String 		SERVICE_QUERYPROCESSINSSUMMARIES = "QueryProcessInsSummaries";
	public static final String 		SERVICE_QUERYPROCESSINSSUMMARIESANDCOUNTS = "QueryProcessInsSummariesAndCounts";
	/**
	 * Two start values; the second adds "WithPerformers" to the first, keeping both distinct.
	 */
	public static final String 		SERVICE_STARTTOPPROCESSINS = "StartTopProcessIns";
	public static final String 		SERVICE_STARTTOPPROCESSINSWITHPERFORMERS = "StartTopProcessInsWithPerformers";
	/**
	 * Process instance reads and updates; the Data and Variable values name separate operations
	 * from the plain "GetProcessIns".
	 */
	public static final String 		SERVICE_GETPROCESSINS="GetProcessIns";
	public static final String 		SERVICE_GETPROCESSINSDATA = "GetProcessInsData";
	public static final String 		SERVICE_GETPROCESSINSVARIABLE = "GetProcessInsVariable";
	public static final String 		SERVICE_UPDATEPROCESSINSDATA  = "UpdateProcessInsData";
	public static final String 		SERVICE_GETPROCESSINITIALDATA  = "GetProcessInitialData";
	/**
	 * Lifecycle values, including "ReStartProcessIns" with a capital S inside Restart.
	 */
	public static final String 		SERVICE_DELETEPROCESSINS  = "DeleteProcessIns";
	public static final String 		SERVICE_QUERYPROCESSINSES  = "QueryProcessInses";
	public static final String 		SERVICE_QUERYPROCESSINSESANDCOUNTS  = "QueryProcessInsesAndCounts";	
	public static final String 		SERVICE_SUSPENDPROCESSINS  = "SuspendProcessIns";
	public static final String 		SERVICE_RESUMEPROCESSINS  = "ResumeProcessIns";
	public static final String 		SERVICE_TERMINATEPROCESSINS  = "TerminateProcessIns";
	public static final String 		SERVICE_RESTARTPROCESSINS  = "ReStartProcessIns";
	
	/**
	 * These values abbreviate to "ProcIns", unlike the field names' PROCESSINS.
	 */
	public static final String 		SERVICE_UPDATEPROCESSINSPRIORITY  = "UpdateProcInsPriority";
	public static final String 		SERVICE_UPDATEPROCESSINSVARIABLE  = "UpdateProcInsVariable";
		
	/**
	 * Monitor values come in instance (Ins) and history (His) pairs, each for process and block.
	 */
	public static final String 		SERVICE_GETPROCESSINSMONITOR = "GetProcessInsMonitor";
	public static final String 		SERVICE_GETBLOCKINSMONITOR = "GetBlockInsMonitor";
		
	public static final String 		SERVICE_GETPROCESSHISMONITOR = "GetProcessHisMonitor";
	public static final String 		SERVICE_GETBLOCKHISMONITOR = "GetBlockHisMonitor";
	
	/**
	 * The value starts with a lowercase "get", unlike the monitor values above it.
	 */
	public static final String      SERVICE_GETPROCINSBUSINESSMONITOR = "getProcInsBusinessMonitor";
	
	/**
	 * History values use the plural spelling "Historys" as written.
	 */
	public static final String 		SERVICE_GETPROCESSINSHISTORY  = "GetProcessInsHistory";
	public static final String 		SERVICE_GETPROCESSINSHISTORYDATA  = "GetProcessInsHistoryData";
	public static final String 		SERVICE_QUERYPROCESSINSHISTORYS  = "QueryProcessInsHistorys";
	public static final String 		SERVICE_QUERYPROCESSINSHISTORYSANDCOUNTS = "QueryProcessInsHistorysAndCounts";
	public static final String 		SERVICE_GETPROCESSINSSTEPDIAGRAM = "GetProcessInsStepDiagram";
	public static final String 		SERVICE_GETPROCESSHISSTEPDIAGRAM = "GetProcessHisStepDiagram";
	/**
	 * The value starts with a lowercase letter and ends in "Notifys" as written.
	 */
	public static final String 		SERVICE_REFRESHTIMEOUTACTIONANDNOTIFYS  = "refreshTimeOutActionAndNotifys";

	/**
	 * These four values all begin with a lowercase letter.
	 */
	public static final String 		SERVICE_UPGRADEPROCESSTEMPLATE  = "upgradeProcessTemplate";
	public static final String 		SERVICE_UPGRADEFORMTEMPLATE  = "upgradeFormTemplate";
	public static final String 		SERVICE_UPGRADEPROCESSINSTANCE  = "upgradeProcessInstance";
	public static final String 		SERVICE_TRANSFERPERSONALTASKS  = "transferPersonalTasks";
	
	public static final String 		SERVICE_GETPROCESSINSSTEPINFO = "GetProcessInsStepInfo";	 
	
	/**
	 * Process and activity instance timeout values differ in the "ProcIns" or "ActIns" part and
	 * use the short "Exe", unlike "ExecuteTimeOutPolicy" further down.
	 */
	public static final String 		SERVICE_EXEPROCINSTIMEOUTPOLICY = "ExeProcInsTimeOutPolicy";
	public static final String 		SERVICE_EXECUTESERVERACTIVITY = "ExecuteServerActivity";
	public static final String 		SERVICE_GETACTIVITYINSBYID = "GetActivityInsById";
	/**
	 * The value "GetActInsesByPIID" names the process by PIID, while the field says PROCESS; its
	 * AndCounts variant follows the same form.
	 */
	public static final String 		SERVICE_GETACTIVITYINSESBYPROCESS = "GetActInsesByPIID";
	public static final String 		SERVICE_GETACTIVITYINSESBYPROCESSANDCOUNTS = "GetActInsesByPIIDAndCounts";

	/**
	 * Activity instance controls; most values abbreviate to "ActIns" while the field names spell
	 * ACTIVITYINS.
	 */
	public static final String 		SERVICE_DELETEACTIVITYINS = "DeleteActivityIns";
	public static final String		SERVICE_QUERYACTIVITYINSES = "QueryActivityInses";
	public static final String		SERVICE_QUERYACTIVITYINSESANDCOUNTS = "QueryActivityInsesAndCounts";	
	public static final String 		SERVICE_TRANSITACTIVITYINS = "TransitActivityIns";	
	public static final String 		SERVICE_TERMINATEACTIVITYINS = "TerminateActivityIns";	
	public static final String 		SERVICE_EXEACTINSTIMEOUTPOLICY = "ExeActInsTimeOutPolicy";
	public static final String 		SERVICE_SUSPENDACTIVITYINS = "SuspendActivityIns";	
	public static final String 		SERVICE_RESUMEACTIVITYINS = "ResumeActivityIns";
	/**
	 * The value writes "Restart" with a lowercase r, while the process value above uses "ReStart".
	 */
	public static final String 		SERVICE_FORCERESTARTACTIVITYINS = "ForceRestartActIns";	
	public static final String 		SERVICE_FORCEFINISHACTIVITYINS = "ForceFinishActIns";	
	public static final String 		SERVICE_UPDATEACTIVITYINSPRIORITY =  "UpdateActInsPriority";
	public static final String 		SERVICE_UPDATEACTIVITYINSDESC =  "UpdateActInsDesc";	
	
	/**
	 * Out and In container values differ only in that word; the FromPD variant below is a third,
	 * separate value.
	 */
	public static final String 		SERVICE_GETACTOUTCONTAINER = "GetActOutContainer";
	public static final String 		SERVICE_GETACTINCONTAINER = "GetActInContainer";
	
	public static final String 		SERVICE_GETACTINCONTAINERFROMPD = "GetActInContainerFromPD";
	
	/**
	 * Four transition values: available or all transitions, for an activity or for the process
	 * start.
	 */
	public static final String 		SERVICE_GETAVAILABLETRANSITIONSOFACT = "GetAvailableTransitionsOfAct";
	public static final String 		SERVICE_GETALLTRANSITIONSOFACT = "GetAllTransitionsOfAct";
	public static final String 		SERVICE_GETAVAILABLETRANSITIONSOFSTARTPROC = "GetAvailableTransitionsOfStartProc";
	public static final String 		SERVICE_GETALLTRANSITIONSOFSTARTPROC = "GetAllTransitionsOfStartProc";
	
	/**
	 * The value "ExecuteTimeOutActions" spells Execute in full though the field uses EXE.
	 */
	public static final String 		SERVICE_GETPOTENTIALOWNERSOFACT = "GetPotentialOwnersOfAct";
	public static final String 		SERVICE_SENDNOTIFICATION = "SendNotification";
	public static final String 		SERVICE_EXETIMEOUTACTIONS = "ExecuteTimeOutActions";
	public static final String 		SERVICE_EXETIMEOUTPOLICY = "ExecuteTimeOutPolicy";
	
	/**
	 * Activity instance withdraw and go back values; the task-level counterparts appear further
	 * down.
	 */
	public static final String 		SERVICE_WITHDRAWACTINS = "WithdrawActIns";
	public static final String 		SERVICE_GOBACKACTINS = "GoBackActIns";
	
		
	/**
	 * Activity history values share the plural "Historys" spelling with the process history
	 * values.
	 */
	public static final String 		SERVICE_GETACTIVITYINSHISTORYBYID = "GetActivityInsHistoryById";
	public static final String 		SERVICE_QUERYACTIVITYINSHISTORYS = "QueryActivityInsHistorys";		
	public static final String 		SERVICE_QUERYACTIVITYINSHISTORYSANDCOUNTS = "QueryActivityInsHistorysAndCounts";
	public static final String 		SERVICE_GETACTHISTORYINCONTAINER = "GetActHistoryInContainer";
	
	
	/**
	 * Task operations start here; most values match the field's words in CamelCase.
	 */
	public static final String 		SERVICE_CLAIMTASK = "ClaimTask";	 
	public static final String 		SERVICE_COMPLETETASK = "CompleteTask";
	public static final String 		SERVICE_GETPROGRAMURL = "GetProgramURL";
	public static final String 		SERVICE_RELEASETASK = "ReleaseTask";
	public static final String 		SERVICE_GETTASKBYID = "GetTaskById";
	public static final String 		SERVICE_GETACTIVITYINSBYTASKID = "GetActivityInsByTaskId";
	
	/**
	 * The value ends in "ActIID", mixing case differently from the field's ACTIID.
	 */
	public static final String		SERVICE_GETTASKSBYACTIID =  "GetTasksByActIID";
	public static final String 		SERVICE_GETTASKSBYPROCESSIID =  "GetTasksByProcessIID";
	public static final String		SERVICE_GETTASKSBYACTNAME =  "GetTasksByActName";
	public static final String		SERVICE_GETTASKSBYACTNAMEANDCOUNTS =  "GetTasksByActNameAndCounts";
	public static final String 		SERVICE_GETTASKSBYBLOCKNAME =  "GetTasksByBlockName";
	/**
	 * Tasks grouped by activity, block or process name, each paired with an "AndCounts" value.
	 */
	public static final String  	SERVICE_GETTASKSBYBLOCKNAMEANDCOUNTS = "GetTasksByBlockNameAndCounts";
	public static final String 		SERVICE_GETTASKSBYPROCESSNAME =  "GetTasksByProcessName";
	public static final String 		SERVICE_GETTASKSBYPROCESSNAMEANDCOUNTS =  "GetTasksByProcessNameAndCounts";
	public static final String		SERVICE_QUERYTASKS = "QueryTasks";
	public static final String		SERVICE_QUERYTASKSANDCOUNTS = "QueryTasksAndCounts";
	/**
	 * Plain task count and its business counterpart are separate values.
	 */
	public static final String 		SERVICE_QUERYTASKCOUNT = "QueryTaskCount";
	public static final String 		SERVICE_QUERYBIZTASKCOUNT = "QueryBizTaskCount";
	public static final String 		SERVICE_QUERYBIZTASKS = "QueryBizTasks";
	public static final String 		SERVICE_QUERYBIZTASKSANDCOUNTS = "QueryBizTasksAndCounts";
	
	/**
	 * Fetch, transfer and cancellation of transferred or substituted tasks; "Transfered" is
	 * spelled as written.
	 */
	public static final String 		SERVICE_FETCHTASK = "FetchTask";	
	public static final String 		SERVICE_TRANSFERTASK = "TransferTask";	
	public static final String 		SERVICE_CANCELTRANSFEREDTASK = "CancelTransferedTask";	
	public static final String 		SERVICE_CANCELSUBSTITUTEDTASK = "CancelSubstitutedTask";	
	
	/**
	 * The field says REASSIGNTASK but its value is "CreateTask", so a lookup on "ReassignTask"
	 * would not match it.
	 */
	public static final String 		SERVICE_REASSIGNTASK = "CreateTask";	
	public static final String 		SERVICE_CREATESEQUENCETASK = "CreateSequenceTask";	
	public static final String 		SERVICE_CREATEVIEWTASK = "CreateViewTask";
	public static final String 		SERVICE_CREATEASSISTTASK = "CreateAssistTask";
	public static final String 		SERVICE_DELETETASK = "DeleteTask";	
	public static final String 		SERVICE_GETTASKS = "GetTasks";
	public static final String 		SERVICE_GETTASKSANDCOUNTS = "GetTasksAndCounts";	
	/**
	 * The two statistics values differ only in the "ByProcess" or "ByBlockName" ending.
	 */
	public static final String 		SERVICE_GETWISTATISTICBYPROCESS = "GetWIStatisticByProcess";
	
	public static final String 		SERVICE_GETWISTATISTICBYBLOCKNAME = "GetWIStatisticByBlockName";
	
	public static final String 		SERVICE_WITHDRAWTASK = "WithdrawTask";		
	public static final String 		SERVICE_GOBACKTASK = "GoBackTask";	
	/**
	 * The value "GoBackTaskToStarter" inserts Task, which the field name omits.
	 */
	public static final String 		SERVICE_GOBACKTOSTARTER = "GoBackTaskToStarter";	
	public static final String 		SERVICE_GETTASKHISTORYBYID = "GetTaskHistoryById";
	public static final String 		SERVICE_QUERYTASKHISTORYS = "QueryTaskHistorys";
	public static final String 		SERVICE_QUERYTASKHISTORYSANDCOUNTS = "QueryTaskHistorysAndCounts";
	
	/**
	 * Work item history containers, paired as Out and In.
	 */
	public static final String 		SERVICE_GETWIHISTORYOUTCONTAINER = "GetWIHistoryOutContainer";
	public static final String 		SERVICE_GETWIHISTORYINCONTAINER = "GetWIHistoryInContainer";
	
	/**
	 * "IsGobackEnable" writes back in lowercase, while "GoBackTask" capitalizes it.
	 */
	public static final String 		SERVICE_ISWITHDRAWENABLE = "IsWithdrawEnable";
	public static final String 		SERVICE_ISGOBACKENABLE = "IsGobackEnable";
	
	
	/**
	 * Calendar operations; the two expiry values differ only in the "ByTime" or "ByDay" ending.
	 */
	public static final String 		SERVICE_GETCALENDARS = "GetCalendars";
	public static final String 		SERVICE_GETEXPIREDTIMEBYTIME = "GetExpiredTimeByTime";
	public static final String 		SERVICE_GETEXPIREDTIMEBYDAY = "GetExpiredTimeByDay";

	/**
	 * "RefreshCalendarRequest" and "RefreshCalendar" are separate values differing by one word.
	 */
	public static final String 		SERVICE_REFRESHCALENDARREQUEST = "RefreshCalendarRequest";
	public static final String 		SERVICE_REFRESHCALENDAR = "RefreshCalendar";
	public static final String 		SERVICE_CREATECALENDAR = "CreateCalendar";	
	public static final String 		SERVICE_UPDATECALENDAR = "UpdateCalendar";	
	public static final String 		SERVICE_DELETECALENDAR = "DeleteCalendar";	
	public static final String 		SERVICE_GETCALENDAR = "GetCalendar";
	
	/**
	 * Three kinds of calendar entry, busy day of week, holiday range and busy calendar date, each
	 * get Create, Update, Delete and Get values across this group and the next three.
	 */
	public static final String 		SERVICE_CREATEBUSYDAYOFWEEK = "CreateBusyDayOfWeek";	
	public static final String 		SERVICE_CREATEHOLIDAYRANGE = "CreateHolidayRange";	
	public static final String 		SERVICE_CREATEBUSYCALENDARDATE = "CreateBusyCalendarDate";
	
	public static final String 		SERVICE_UPDATEBUSYDAYOFWEEK = "UpdateBusyDayOfWeek";	
	public static final String 		SERVICE_UPDATEHOLIDAYRANGE = "UpdateHolidayRange";	
	public static final String 		SERVICE_UPDATEBUSYCALENDARDATE = "UpdateBusyCalendarDate";		
	
	public static final String 		SERVICE_DELETEBUSYDAYOFWEEK = "DeleteBusyDayOfWeek";	
	public static final String 		SERVICE_DELETEHOLIDAYRANGE = "DeleteHolidayRange";	
	public static final String 		SERVICE_DELETEBUSYCALENDARDATE = "DeleteBusyCalendarDate";
	
	
	public static final String 		SERVICE_GETBUSYDAYOFWEEK = "GetBusyDayOfWeek";	
	public static final String 		SERVICE_GETHOLIDAYRANGE = "GetHolidayRange";	
	public static final String 		SERVICE_GETBUSYCALENDARDATE = "GetBusyCalendarDate";
	/**
	 * Working time and working day values differ only in that last word.
	 */
	public static final String 		SERVICE_GETWORKINGTIME = "GetWorkingTime";
	public static final String 		SERVICE_GETWORKINGDAY = "GetWorkingDay";
	
	/**
	 * These two fields carry no SERVICE_ prefix, and their values, "CheckIsHoliday" and
	 * "CheckIsWorkDay", capitalize Day differently.
	 */
	public static final String 		CHECK_IS_HOLIDAY = "CheckIsHoliday";
	public static final String 		CHECK_IS_WORKDAY = "CheckIsWorkDay";		
	
	
	/**
	 * Substitute operations use underscores in field names but none in values.
	 */
	public static final String 		SERVICE_CREATE_SUBSTITUTE = "CreateSubstitute";	
	public static final String 		SERVICE_QUERY_SUBSTITUTES = "QuerySubstitutes";
	
	
	/**
	 * Singular and plural delete values differ only in the final s.
	 */
	public static final String 		SERVICE_DELETE_SUBSTITUTE = "DeleteSubstitute";	
	public static final String 		SERVICE_DELETE_SUBSTITUTES = "DeleteSubstitutes";	
	/**
	 * "UpdateSubstituteInfo" and "UpdateSubstitute" are separate values.
	 */
	public static final String 		SERVICE_UPDATE_SUBSTITUTEINFO = "UpdateSubstituteInfo";	
	public static final String 		SERVICE_UPDATE_SUBSTITUTE = "UpdateSubstitute";	
	
	/**
	 * Each value begins with "Get" even though the fields write GET_ with an underscore.
	 */
	public static final String 		SERVICE_GET_SUBSTITUTESOFACTIVITY = "GetSubstitutesOfActivity";	
	public static final String 		SERVICE_GET_SUBSTITUTEITEM = "GetSubstituteItem";
	
	/**
	 * Two password values, the second adding "Personal".
	 */
	public static final String 		SERVICE_UPDATE_PASSWORD = "UpdatePassword";	
	public static final String		SERVICE_UPDATE_PERSONAL_PASSWORD = "UpdatePersonalPassword";
	
	/**
	 * These two fields carry neither a MODULE_ nor a SERVICE_ prefix; the second value is all
	 * upper case and shorter than its field name.
	 */
	public static final String      MATRIXFLOW="MatrixFlow";
	public static final String      MATRIXALLUSER="MFALLUSER";
	
	/**
	 * Held as a String of digits rather than a numeric type, so it compares as text and keeps
	 * every digit exactly as written.
	 */
	public static final String  	INTERNALSESSIONID = "88888888888888888";
	
	/**
	 * The statistics fields end in STATIC or STATISTIC while their values end in "Statistic", and
	 * each value begins with a lowercase letter.
	 */
	public static final String     SERVICE_GETALLACTINSAVGWTSTATIC="getAllActInsAvgWTStatistic";
	public static final String      SERVICE_GETAVGWTOFDIFFWORKERSTATIC="getAvgWTOfDiffWorkerStatistic";
	public static final String      SERVICE_GETTASKNUMSTATISTIC="getTaskNumStatistic";
	public static final String      SERVICE_GETPROCINSSTATUSNUMSTATISTIC="getProcInsStatusNumStatistic";
	public static final String      SERVICE_GETAIWTOFPROCINSSTATISTIC="getAIWTOfProcInsStatistic";
	/**
	 * The two extend-attribute values expand the field names, so SERVICE_UPDATEACTEXTENDATTRIBUTE
	 * holds "UpdateActivityInsExAttribute".
	 */
	public static final String      SERVICE_UPDATETASKATTRIBUTE="UpdateTaskAttribute";
	public static final String      SERVICE_UPDATEACTEXTENDATTRIBUTE="UpdateActivityInsExAttribute";
	public static final String      SERVICE_UPDATEPROCESSEXTENDATTRIBUTE="UpdateProcessInsExAttribute";
	
	/**
	 * Job operations; the count variant ends in singular "AndCount".
	 */
	public static final String      SERVICE_GETJOB = "GetJob";
	public static final String      SERVICE_CREATEJOB = "CreateJob";
	public static final String      SERVICE_SUSPENDJOB = "SuspendJob";
	public static final String      SERVICE_RESUMEJOB = "ResumeJob";
	public static final String      SERVICE_DELETEJOB = "DeleteJob";
	public static final String      SERVICE_QUERYJOBS = "QueryJobs";
	public static final String      SERVICE_QUERYJOBSANDCOUNT = "QueryJobsAndCount";
	
	/**
	 * Scheduled process operations mirror the job group one for one, with create, suspend, get,
	 * resume, delete and two query values.
	 */
	public static final String      SERVICE_CREATESCHEDULEDPROCESS = "CreateScheduledProcess";
	public static final String      SERVICE_SUSPENDSCHEDULEDPROCESS = "SuspendScheduledProcess";
	public static final String      SERVICE_GETSCHEDULEDPROCESS = "GetScheduledProcess";
	public static final String      SERVICE_RESUMESCHEDULEDPROCESS = "ResumeScheduledProcess";
	public static final String      SERVICE_DELETESCHEDULEDPROCESS = "DeleteScheduledProcess";
	public static final String      SERVICE_QUERYSCHEDULEDPROCESSES = "QueryScheduledProcesses";
	public static final String      SERVICE_QUERYSCHEDULEDPROCESSESANDCOUNT = "QueryScheduledProcessesAndCount";
}
