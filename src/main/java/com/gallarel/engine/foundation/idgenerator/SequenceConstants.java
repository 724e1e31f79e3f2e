/*
 * Holds the names of the database sequences the id generator queries, one per kind of record, and
 * the width its ids are zero-padded to.
 */
package com.gallarel.engine.foundation.idgenerator;

/**
 * This class includes all the sequence name as well as their mapped id length.
 * <p>
 */
public final class SequenceConstants {
	public static final String PROCESS_INS_ID = "SQ_WF_INS_PROCESS";

	public static final String ACTIVITY_INS_ID = "SQ_WF_INS_ACTIVITY";
	
	public static final String SESSION_ID = "SQ_WF_SESSION";	

	public static final String TASK_IID = "SQ_WF_INS_TASK";
	
	public static final String AUDIT_ID = "SQ_WF_AUDIT_TRAIL";
	
	public static final String BUSYDAY_OF_WEEK = "sq_busydayofweek"; //序列号
	
	public static final String HOLIDAY_RANGE = "sq_holidayrange"; //假期序列号
	
	public static final String BUSY_CALENDAR = "sq_busycalendardate"; //自定义繁忙周期/排除日期
	
	public static final String SUBSTITUTE = "SQ_WF_SUBSTITUTE";		// 流程定义+流程代理人
	public static final String REQUEST_ID ="SQ_WF_REQUEST";
	public static final String COMMENT_ID ="SQ_WF_COMMENT";
	public static final String MESSAGE_ID = "SQ_WF_MESSAGE";
	public static final String SCHEDULER_ID = "SQ_WF_SCHEDULER";
	
	/**
	 * SequenceIdGenerator left-pads to this width, so 42 becomes thirteen zeros followed by 42; a
	 * value already 15 digits or longer is left as is.
	 */
	public static final int length = 15;
}
