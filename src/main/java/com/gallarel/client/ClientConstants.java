/*
 * Shared string keys, name prefixes and fixed settings for the client layer: attribute names for
 * services and errors, the wf_data_ and wf_type_ prefixes for form inputs, paging keys with a
 * count of 10, and the GBK encoding name.
 */
package com.gallarel.client;

public final class ClientConstants {

	public static final String EXECUTION_SERVICE = "ExecutionService";

	public static final String EXCEPTION_INFO = "ExceptionInfo";

	public static final String ACTION_ERROR = "ActionError";
	
	public static final String ERROR_INFO = "ErrorInfo";
	
	public static final String PRE_INPUT_VALUE="wf_data_";
	
	public static final String PRE_INPUT_TYPE="wf_type_";
	
	public static final String PAGE="page";
	
	public static final String LIST="list";
	
	public static final int COUNT=10;
	
	public static final String PROCESSNAME="ProcessName";
	
	public static final String ACTIVITYNAME="ActivityNameName";
	
	public static final String SEARCH="Search";
	
	public static final String EncodingCode="GBK";
	
	

}
