/*
 * Command name strings grouped by area: audit records, logon and session, process templates,
 * process and activity instance operations, work items, calendars, weekday templates, working
 * dates and holiday ranges. As interface fields they are implicitly public, static and final, so
 * code can use them through CommandConstants or by implementing the interface. Several values
 * match Command's command strings, for example CheckOutWorkItem.
 */
package com.gallarel.client;

public interface CommandConstants {
	
	//审计服务
	public static final String CREATEAUDITINFO="CreateAuditInfo";
	
	/**
	 * Each query name has a twin whose value carries an "AndCounts" suffix, and the same pattern
	 * repeats for templates, activity instances and work items.
	 */
	public static final String GETAUDITINFOSBYPROCINS="GetAuditInfosByProcIns";

	public static final String GETAUDITINFOSBYACTINS="GetAuditInfosByActIns";
	
	public static final String GETAUDITINFOSBYPROCINSANDCOUNTS="GetAuditInfosByProcInsAndCounts";
	
	public static final String GETAUDITINFOSBYACTINSANDCOUTNS="GetAuditInfosByActInsAndCounts";

	//登录
	public static final String LOGON="Logon";
	
	public static final String LOGOUT="Logout";

	public static final String CHECK_SESSION = "CheckSession";
	
	/**
	 * VIEWDETAIL and DETAIL below share the value "Detail", so a lookup by value cannot tell them
	 * apart.
	 */
	public static final String VIEWDETAIL="Detail";
	
	public static final String VIEWHISTORY="History";
	
	//启动流程
	public static final String CREATETOPPROCESSINS="CreateTopProcessIns";
	
	public static final String CREATEANDSTARTTOPPROCESSINS="CreateAndStartTopProcessIns";
	
	public static final String GETPROCESSTEMPLATES="GetProcessTemplates";

	public static final String GETPROCESSTEMPLATESANDCOUNTS="GetProcessTemplatesAndCounts";
	
	public static final String QUERYTPROCESSTEMPLATES="QueryProcessTemplates";
	
	public static final String QUERYTPROCTMPLSANDCOUNTS="QueryProcTmplsAndCounts";

	public static final String DELETEPROCESSTEMPLATE="DeleteProcessTemplate";
	
	/**
	 * Template deletion comes in two spellings, DeleteProcessTemplate and
	 * DeleteProcessTmplsOfSameName here and DeleteProcTmpl and DeleteProcTmplsOfSameName below,
	 * and each is a separate value.
	 */
	public static final String DELETEPROCESSTMPLSOFSAMENAME="DeleteProcessTmplsOfSameName";
	
	public static final String GETPROCESSTEMPLATEBYID="GetProcessTemplateById";

	 public static final String GETPROCTMPLSBYPROCNAME="GetProcTmplsByProcName";
	
	 public static final String GETINITIALINCONTAINER="GetInitialInContainer"; 
	
	 public static final String DELETEPROCTMPL = "DeleteProcTmpl";

	 public static final String DELETEPROCTMPLSOFSAMENAME="DeleteProcTmplsOfSameName";	 
	//流程实例操作
	
	 public static final String SUSPEND="Suspend";
	
	 /**
	  * The process instance operations are bare verbs with no object in the value, unlike the work
	  * item constants below.
	  */
	 public static final String RESUME="Resume";
	
	 public static final String TERMINATE="Terminate";
	
	 public static final String RESTART="Restart";
	 
	 public static final String START="Start";
	 
	 public static final String RETRY="Retry";
	 
	
	 
	 //活动实例操作
	 
	 public static final String DETAIL="Detail";
	 
	 public static final String ACTIVITIES="Activities";
	 
	 /**
	  * The only field here named in mixed case; its value is the same as its name.
	  */
	 public static final String ChangePriority="ChangePriority";
	 
	 public static final String RELEASE="Release";
	 
	 public static final String TRANSFER="Transfer";
	 
	 public static final String REASSIGN="Reassign";
	 
	 public static final String EXECUTEAUTOACTIVITY="ExecuteAutoActivity";
	 
	 public static final String GETACTIVITYINSBYID="GetActivityInsById";
	 
	 public static final String GETACTIVITYINSESBYPROCESS="GetActivityInsesByProcess";

	 public static final String GETACTIVITYINSESBYPROCESSANDCOUNTS="GetActivityInsesByProcessAndCounts";
	 
	 public static final String GETACTIVITYINSESBYNAME="GetActivityInsesByName";
	 
	 public static final String GETACTIVITYINSESBYNAMEANDCOUNTS="GetActivityInsesByNameAndCounts";
	 
	 public static final String QUERYACTIVITYINSES="QueryActivityInses";
	 
	 public static final String QUERYACTIVITYINSESANDCOUNTS="QueryActivityInsesAndCounts";
	 
	 public static final String TRANSITACTIVITYINS="TransitActivityIns";
	 
	 /**
	  * The forced operations shorten the object to ActIns in their values, so they differ from
	  * Command's ForceRestartWorkItem and ForceFinishWorkItem strings.
	  */
	 public static final String FORCERESTARTACTIVITYINS="ForceRestartActIns";
	 
	 public static final String FORCEFINISHACTIVITYINS="ForceFinishActIns";
	 
	 public static final String UPDATEACTIVITYINSPRIORITY="UpdateActInsPriority";
	 
	 public static final String GETOUTCONTAINEROFACTINS="GetOutContainerOfActIns";
	 
	 //工作实例操作
	 public static final String CHECKOUTWORKITEM="CheckOutWorkItem";
	 
	 /**
	  * This and the checkout constant above hold the same strings as Command.WI_CHECKIN and
	  * WI_CHECKOUT, so they compare equal to those commands' getCommand results.
	  */
	 public static final String CHECKINWORKITEM="CheckInWorkItem";

	 public static final String RELEASEWORKITEM="ReleaseWorkItem";
	 
	 public static final String GETOUTCONTAINER="GetOutContainer";
	 
	 public static final String GETWORKITEMBYID="GetWorkItemById";
	 
	 public static final String GETWORKITEMSBYACTIID="GetWorkItemByActIID";
 
	 public static final String GETWORKITEMSBYNAME="GetWorkItemsByName";

	 public static final String GETWORKITEMSBYNAMEANDCOUNTS="GetWorkItemsByNameAndCounts";
	 
	 public static final String QUERYWORKITEMS="QueryWorkItems";
	 
	 public static final String QUERYWORKITEMSANDCOUNTS="QueryWorkItemsAndCounts";
	 
	 public static final String FETCHWORKITEM="FetchWorkItem";
	 
	 public static final String TRANSFERWORKITEM="TransferWorkItem";
	 
	 /**
	  * Written ReAssignWorkItem with a capital A, while REASSIGN is Reassign; equals is
	  * case-sensitive, so matching must use the exact casing.
	  */
	 public static final String REASSIGNWORKITEM="ReAssignWorkItem";
	 
	 public static final String DELETEWORKITEM="DeleteWorkItem";
	 
     public static final String GETOUTCONTAINEROFWI = "GetOutContainerOfWI";
     
     /**
      * A bare Delete with no object, separate from the specific delete names.
      */
     public static final String DELETE = "Delete";
     
     //日历
     public static final String REFRESHCALENDAR = "RefreshCalendar";
     /**
      * This group and the three after it each put Create, Update, Delete and Get in front of one
      * noun; calendars also have a refresh and a plural get.
      */
     public static final String CREATECALENDAR = "CreateCalendar";
     public static final String UPDATECALENDAR = "UpdateCalendar";
     public static final String DELETECALENDAR = "DeleteCalendar";
     public static final String GETCALENDARS = "GetCalendars";
     public static final String GETCALENDAR = "GetCalendar";
     
     //星期模板
     public static final String CREATEBUSYDAYOFWEEK = "CreateBusyDayOfWeek";
     public static final String UPDATEBUSYDAYOFWEEK = "UpdateBusyDayOfWeek";
     public static final String DELETEBUSYDAYOFWEEK = "DeleteBusyDayOfWeek";
     public static final String GETBUSYDAYOFWEEK = "GetBusyDayOfWeek";
     
     //日历日期(工作日)
     public static final String CREATEBUSYCALENDARDATE = "CreateBusyCalendarDate";
     public static final String UPDATEBUSYCALENDARDATE = "UpdateBusyCalendarDate";
     public static final String DELETEBUSYCALENDARDATE = "DeleteBusyCalendarDate";
     public static final String GETBUSYCALENDARDATE = "GetBusyCalendarDate";
     
     //日期区间（工作段=休息段）
     public static final String CREATEHOLIDAYRANGE = "CreateHolidayRange";
     public static final String UPDATEHOLIDAYRANGE = "UpdateHolidayRange";
     public static final String DELETEHOLIDAYRANGE = "DeleteHolidayRange";
     public static final String GETHOLIDAYRANGE = "GetHolidayRange";
}
