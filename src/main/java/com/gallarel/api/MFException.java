/*
 * Unchecked exception carrying a numeric status code in rc and a text in messageText, which
 * getMessage and getErrorReason both return instead of Throwable's own message. The constants
 * group codes by area. The constructors take a code and text, copy another MFException, or wrap a
 * remote, naming or general exception with a fixed code. Every constructor calls the no-argument
 * super(), so a wrapped exception lives only in nestedException, and getCause returns null unless
 * initCause is called.
 */
package com.gallarel.api;

public class MFException extends java.lang.RuntimeException implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when built with the no-argument constructor, and no constructor checks it against
	 * the constants below.
	 */
	public int rc;
	public String origin;
	/**
	 * Left null by the code-and-text constructors, set to an empty array by the wrapping ones, and
	 * shared as the same array object by the copying one.
	 */
	public String[] parameters;
	public String messageText;
	public Exception nestedException;

	// MFC Status codes
	// Sucessful
	public static final int WF_SUCESSFUL = 200;
	// input exception
	public static final int WF_INVALID_MODULE = 401;
	public static final int WF_INVALID_SERVICE = 402;
	public static final int WF_INVALID_SESSIONID = 403;
	public static final int WF_ERROR_MISSING_PARAMETER = 404;
	public static final int WF_INVALID_USER = 405;
	public static final int WF_INVALID_INSTANCE_STATUS = 406;
	public static final int WF_INVALID_INSTANCE_PRIORITY = 407;
	public static final int WF_ERROR_LOOKUP_COMPONENT_HOME = 408;
	public static final int WF_INVALID_RESPONSE = 409;
	public static final int WF_FOUNDATION_EXCEPTION = 410;
	public static final int WF_SERVICE_EXCEPTION = 411;
	public static final int WF_ERROR_INTERNAL = 412;
	public static final int WF_ERROR_DBOPERATION = 413;
	public static final int WF_INVALID_PROGRAMTYPE = 414;
	public static final int WF_ERROR_OBJECT_DOESNOTEXIST = 415;
	public static final int WF_EVALUATION_EXPIRED = 416;
	public static final int WF_USER_NOPERMISSION = 417;
	public static final int WF_INVALID_INPUT_DATA = 418;
	public static final int WF_UNALLOWEDOPERATION = 419;
	

	// WorkflowService exception
	public static final int WF_ERROR_TIMEOUT = 501;
	public static final int WF_ERROR_LOGON_FAILED = 502;
	public static final int WF_INVALID_SESSION = 503;

	// ProcessInstance Exception
	public static final int WF_IVALID_INITIATOR = 511;
	public static final int WF_TEMPLATE_NOTEXIST = 512;
	public static final int WF_ERROR_INVALIDPROCESSNAME = 513;
	public static final int WF_ERROR_InvalidStartActivity = 514;
	public static final int WF_ROUTE_START = 515;
	public static final int WF_USED_PKG_TEMPLATE = 516;
	public static final int WF_IVALID_PKG_STATUS = 517;

	// WorkItem exception
	public static final int WF_ERROR_NEWPERFORMEREXISTALREADY = 521;
	public static final int WF_INVALID_ACTIVITYTYPE = 522;
	public static final int WF_INVALID_AUTOMATIONMODE = 523;
	public static final int WF_INVALID_WITHDRAWSTATUS = 524;
	public static final int WF_INVALID_GOBACKSTATUS = 525;

	// Task Exception
	public static final int WF_INVALID_TASKID = 531;
	public static final int WF_INVALID_TASK = 532;
	public static final int WF_ERROR_TRANSFERTOUSEREXISTALREADY = 533;
	public static final int WF_INVALID_TRANSFER_STATUS = 534;
	public static final int WF_INVALID_SUBSTITUTE_STATUS = 535;
	public static final int WF_TASK_CLAIMED_ALREADY = 536;

	// Process Instance Exception
	public static final int WF_PROCESSINSTANCE_NOTEXIST = 541;
	public static final int WF_PROCESSINSNOTEXISTORINVALIDSTATUS = 542;

	// WorflowAdminService
	// WFAuditService
	public static final int WF_ERROR_INVALIDAUDITID = 551;
	public static final int WF_ERROR_INVALIDFROMDATE = 552;
	public static final int WF_ERROR_INVALIDFROMTO = 553;
	public static final int WF_ERROR_INITAILEXECUTIONSERVICE = 554;
	public static final int WF_ERROR_EXEAPPLICATION = 555;
	public static final int WF_ERROR_NULLVARIABLE = 556;

	// WorflowCalendarService
	public static final int WF_ERROR_INVALIDCALENDAR = 561;

	// WFEditorService
	public static final int WF_ERROR_INVALIDORGEDITOR = 571;
	public static final int WF_ERROR_INVALIDPROCESSEDITOR = 572;

	// WFStatisticsService
	public static final int WF_ERROR_INVALIDINDEXNUM = 601;
	public static final int invalidExpression = 602;
	public static final int failValidateStatisticsModel = 603;

    /**
     * 替换审批人时出现重复的授权
     */
    public static final int WF_DUPLICATE_SUBSTITUTE_CONTENT = 701;

	
	
	public MFException() {
		super();
	}

	/**
	 * Only the code is set, so getMessage returns null.
	 */
	public MFException(int errCode) {
		this.rc = errCode;

	}

	public MFException(int rc, String message) {
		this.rc = rc;
		messageText = message;
	}

	/**
	 * The nested exception's text wins over the given one: with message "db failed" and a nested
	 * exception whose message is "timeout", getMessage returns "timeout"; "db failed" is used only
	 * when the nested exception or its message is null.
	 */
	public MFException(int rc, String message, Exception e) {
		this.rc = rc;
		if (e != null && e.getMessage() != null) {
			messageText = e.getMessage();
		} else {
			messageText = message;
		}
		nestedException = e;
	}

	/**
	 * The fields are copied flat, and the source itself becomes nestedException, so its own chain
	 * stays reachable.
	 */
	public MFException(MFException cause) {
		rc = cause.rc;
		origin = cause.origin;
		parameters = cause.parameters;
		messageText = cause.messageText;
		nestedException = cause;
	}

	/**
	 * When detail is an MFException its fields are copied but detail is not kept; any other detail
	 * is kept as nestedException with rc 13 and empty origin, parameters and text.
	 */
	public MFException(java.rmi.RemoteException remoteexception) {
		if (remoteexception.detail != null && remoteexception.detail instanceof MFException) {
			MFException cause = (MFException) remoteexception.detail;
			rc = cause.rc;
			origin = cause.origin;
			parameters = cause.parameters;
			messageText = cause.messageText;
		} else {
			nestedException = (Exception) remoteexception.detail;
			rc = 13;
			origin = "";
			parameters = new String[0];
			messageText = "";
		}
	}

	public MFException(javax.naming.NamingException namingexception) {
		nestedException = namingexception;
		// 0x0000000d equals 13, the same code the remote constructor uses for a detail that is not
		// an MFException.
		rc = 0x0000000d;
		origin = "";
		parameters = new String[0];
		messageText = "";
	}

	/**
	 * e must be non-null because its message is read; the code is fixed at 100, and the text may
	 * still be null if e has none.
	 */
	public MFException(Exception e) {
		nestedException = e;
		rc = 100;
		origin = "";
		parameters = new String[0];
		messageText = e.getMessage();
	}

	public String getErrorReason() {
		return messageText;

	}

	public int getErrorCode() {
		return rc;
	}

	@Override
	public String getMessage() {
		return messageText;
	}
}
