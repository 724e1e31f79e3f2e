/*
 * Holds the string keys for the parts of process data. ProcessData splits into a ProcessInfo and
 * an ActivityInfo section. Each section has its own labels: name, people, id and expected time for
 * the process, and name, starter, ids and times for the activity.
 */
package com.gallarel.engine.foundation;

public interface FoundationConstants {
	public static final String PROCESS_DATA = "ProcessData";
	
	//the label part of ProcessData	
	public static final String PROCESS_INFO = "ProcessInfo";
	public static final String ACTIVITY_INFO = "ActivityInfo";
	
	//the label part of ProcessInfo
	public static final String PROC_INFO_PROCESS_NAME = "ProcessName";
	/**
	 * The process Creator and the activity Starter keys differ, but both sections use the same
	 * literal "Starter". Code can only tell the two starters apart by which section it reads.
	 */
	public static final String PROC_INFO_CREATOR = "Creator";
	public static final String PROC_INFO_STARTER = "Starter";
	public static final String PROC_INFO_PIID = "PIID";
	public static final String PROC_INFO_EXPECTED_TIME = "ProcExpectedTime";
	
	//the label part of ActivityInfo
	public static final String ACT_INFO_ACTIVITY_NAME = "ActivityName";
	public static final String ACT_INFO_STARTER = "Starter";
	public static final String ACT_INFO_AIID = "AIID";
	public static final String ACT_INFO_ATID = "ATID";
	public static final String ACT_INFO_ADID = "ADID";
	public static final String ACT_INFO_START_TIME = "StartTime";
	public static final String ACT_INFO_EXPECTED_TIME = "ActExpectedTime";
	
}
