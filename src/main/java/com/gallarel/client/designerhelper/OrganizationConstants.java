package com.gallarel.client.designerhelper;

/**
 * Interface fields are implicitly public static final, so every implementing class uses them
 * unqualified. The string value is what appears in the XML, and several values differ from their
 * field names in case or wording, e.g. PARENTORGID is "parentOrgId" and DEPID is "mDepId". Read
 * the value rather than derive it from the name. OrganizationSerializer writes "Id", "Name" and
 * "Process" partly as literals, so changing ID, NAME or PROCESS does not reach every place those
 * names are written.
 */
public interface OrganizationConstants {

	/**
	 * the id attributes name
	 */
	static final String ID         = "Id";
	
	/**
	 * the name attributes name 
	 */
	static final String NAME       = "Name";
	
	/**
	 * the description attributes name
	 */
	static final String DESCRIPTION= "Description";
	
	/**
	 * the email attributes name
	 */
	static final String EMAIL      = "Email";
	
	/**
	 * the address attributes name
	 */
	static final String ADDRESS    = "Address";
	
	/**
	 * the password attributes name
	 */
	static final String PASSWORD   = "Password";
	
	/**
	 * the home number attributes name
	 */
	static final String HOMENUMBER = "HomeNumber";
	
	/**
	 * the office number attributes name
	 */
	static final String OFFICENUMBER = "OfficeNumber";
	
	/**
	 * the handy phone number attributes name
	 */
	static final String HANDPHONENUMBER = "HandPhoneNumber";

	/**
	 * the xpos attributes name
	 */
	static final String XPOS          = "Xpos";
	
	/**
	 * the ypos attributes name
	 */
	static final String YPOS          = "Ypos";
	
	/**
	 * the root xpos attributes name
	 */
	static final String ROOTXPOS          = "RootXpos";
	
	/**
	 * the root ypos attributes name
	 */
	static final String ROOTYPOS          = "RootYpos";
	
	/**
	 * the parent organizationId attributes name
	 */
	static final String PARENTORGID          = "parentOrgId";
	
	/**
	 * the isAbstractOrg attributes name
	 */
	static final String ISABSTRACTORG          = "isAbstractOrg";	
	
	/**
	 * the isConnected attributes name
	 */
	static final String ISCONNECTED          = "isConnected";	
	
	/**
	 * the isRoot attributes name
	 */
	static final String ISROOT          = "isRoot";		
	
	/**
	 * the organizations list element name
	 */
	static final String ORGANIZATIONS = "Organizations";
	
	/**
	 * the organization element name
	 */
	static final String ORGANIZATION  = "Organization";
	
	/**
	 * The list names here pair with a singular item name, such as ORGANIZATIONS and ORGANIZATION,
	 * ROLES and ROLE, USERS and USER, CALENDARS and CALENDAR.
	 */
	static final String SUBORGANIZATIONS  = "SubOrganizations";
	
	/**
	 * the roles list element name
	 */
	static final String ROLES = "Roles";
	
	/**
	 * the role element name
	 */
	static final String ROLE  = "Role";
	
	/**
	 * the users list element name
	 */
	static final String USERS = "Users";
	
	/**
	 * the user element name
	 */
	static final String USER  = "User";
	
	/**
	 * the user attributes name id
	 */
	static final String USERID = "UserId";
	
	/**
	 * The current organization modification activity operate type
	 */
	static final String OPERATETYPE = "OperateType";
	
	/**
	 * The package if checked out to designer client 
	 */
	static final String ISCHECKEDOUT = "isCheckedOut";
	
	/**
	 * check in custom package operation
	 */
	static final String CHECKINCUSTOMPACKAGE = "CheckInCustomPackage";
	
	/**
	 * user id 
	 */
	static final String USER_ID = "userId";
	
	/**
	 * data body
	 */
	static final String DATA_BODY = "DataBody";
	
	/**
	 * session id
	 */
	static final String SESSIONID = "SessionId";
	
	static final String PROCESSROLE = "ProcessRole";
	
	/**
	 * InputDataProcessor.parse reads the text of the root's Command and SessionId children under
	 * these names.
	 */
	static final String COMMAND   = "Command";
	
	static final String ERRORMSG   = "ErrorMsg";
	
	static final String LOGON      = "Logon";
	
	static final String LOGOFF      = "LogOff";
	
	/**
	 * get organization info
	 */
	static final String GETSUBDEPINFOS      = "GetSubDepInfos";
	
	/**
	 * get organization and user info
	 */
	static final String GETSUBDEPANDUSERINFOS = "GetSubDepAndInfos";
	
	/**
	 * get role info
	 */
	static final String GETSUBROLEINFOS = "GetSubRoleInfos";
	
	/**
	 * get process infos
	 */
	static final String GETSUBPROCESSINFOS = "GetSubProcessInfos";
	
	/**
	 * get processes which has the same pdid
	 */
	static final String GETPROCESSINFOSOFSAMEPDID = "GetProcessInfosOfSavePDID";
	
	/**
	 * request of upload package
	 */
	static final String UPLOADPACKAGE = "UploadPackage";
	
	/**
	 * request of get package
	 */
	static final String GETPACKAGE = "GetPackage";
	
	/**
	 * request of get package by name
	 */
	static final String GETPACKAGEBYNAME = "GetPackageByName";
	
	/**
	 * request of check out package
	 */
	static final String CHECKOUTPACKAGE = "CheckOutPackage";
	
	/**
	 * request of check in package
	 */
	static final String CHECKINPACKAGE = "CheckInPackage";
	
	/**
	 * release package
	 */
	static final String RELEASEPACKAGE = "ReleasePackage";
	
	/**
	 * delete package
	 */
	static final String DELETEPACKAGE = "DeletePackage";
	
	/**
	 * get business calendars 
	 */
	static final String GETBUSINESSCALENDARS = "GetBusinessCalendars";
	
	/**
	 * query users by id
	 */
	static final String QUERYUSERSBYID = "QueryUsersById";
	
	/**
	 * queryUsersByName
	 */
	static final String QUERYUSERSBYNAME = "QueryUsersByName";
	
	/**
	 * queryRolesById
	 */
	static final String QUERYROLESBYID = "QueryRolesById";
	
	/**
	 * queryRolesByName
	 */
	static final String QUERYROLESBYNAME = "QueryRolesByName";
	
	/**
	 * get organization instance
	 */
	static final String GETORGANIZATION = "GetOrganization";
	
	/**
	 * get organization tree info
	 */
	static final String GETORGANIZATIONTREE = "GetOrganizationTree";
	
	/**
	 * getResourceTree info
	 */
	static final String GETRESOURCETREE     = "GetResourceTree";
	
	/**
	 * evaluate script
	 */
	static final String EVALUATE         = "Evaluate";
	
	/**
	 * check condition form script
	 */
	static final String CHECKCONDITION   = "CheckCondition";
	
	/**
	 * check rule process script
	 */
	static final String CHECKRULE        = "CheckRule";
	
	/**
	 * the calendars list element name
	 */
	static final String CALENDARS = "Calendars";
	
	/**
	 * the calendar element name
	 */
	static final String CALENDAR  = "Calendar";
	
	/**
	 * organization model
	 */
	static final String ORGMODEL  = "OrgModel";
	
	/**
	 * process model name
	 */
	static final String PROCESSMODEL  = "ProcessModel";		

	/**
	 * This is the root AllPackageInfoSerializer writes. Each PkgKeyInfo becomes one PACKAGE child
	 * of it.
	 */
	static final String PACKAGELIST = "PackageList";
	
	/**
	 * the package tid attributes name
	 */
	static final String PACKAGETID = "PackageTID";
	
	/**
	 * the package did attributes name
	 */
	static final String PACKAGEDID = "PackageDID";
	
	/**
	 * PACKAGENAME, SUBMITTIME, PACKAGEVERSION and AUTHOR are written as children of each Package,
	 * in that order, followed by PROCESSES.
	 */
	static final String PACKAGENAME = "PackageName";
	
	/**
	 * package version
	 */
	static final String PACKAGEVERSION = "PackageVersion";
	
	/**
	 * package's logical status
	 */
	static final String PACKAGESTATUS = "PackageStatus";
	
	/**
	 * package root element name
	 */
	static final String PACKAGE = "Package";
	
	/**
	 * "owner" flag
	 */
	static final String OWNER = "Owner";
	
	/**
	 * "ownerName" flag
	 */
	static final String OWNERNAME = "OwnerName";
	
	/**
	 * "author" flag
	 */
	static final String AUTHOR = "Author";
	
	/**
	 * "authorName" flag
	 */
	static final String AUTHORNAME = "AuthorName";
	
	/**
	 * "submitTime" flag
	 */
	static final String SUBMITTIME = "SubmitTime";
	
	/**
	 * "submitId" flag
	 */
	static final String SUBMITID = "SubmitId";
	
	/**
	 * "submitName" flag
	 */
	static final String SUBMITNAME = "SubmitName";
	
	/**
	 * "Process" flag
	 */
	static final String PROCESS = "Process";
	
	/**
	 * "Processes" flag 
	 */
	static final String PROCESSES = "Processes";
	
	/**
	 * Each Process under Processes in the package list gets a PROCESSNAME child and then a
	 * PROCESSTID child.
	 */
	static final String PROCESSNAME = "ProcessName";
	
	static final String PROCESSTID = "ProcessTid";
	
	/**
	 * manager for
	 */
	static final String MANAGERFORORG = "MgrForOrg";
	
	/**
	 * managers
	 */
	static final String MANAGERS = "Managers";
	
	/***
	 * step
	 */
	static final String GETSTEPINFO = "GetStepInfos";
	/***
	 * DepId
	 */
	static final String DEPID = "mDepId";
	/***
	 * OrgId
	 */
	static final String ORGID = "mOrgId";
	/***
	 * Title
	 */
	static final String TITLE = "mTitle";

	static final String CHECKMODULE = "CheckModule";
}
