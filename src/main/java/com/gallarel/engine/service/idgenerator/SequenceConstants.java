package com.gallarel.engine.service.idgenerator;

public final class SequenceConstants {
    
    /**activity instance id**/
    public static final String ACTIVITY_INS_ID = "SQ_WF_INS_ACTIVITY";
    
    /**process instance id**/
    public static final String PROCESS_INS_ID = "SQ_WF_INS_PROCESS";
    
    /**session id*/
    public static final String SESSION_ID = "SQ_WF_SESSION";
    
    /**task instance number*/
    public static final String TASK_IID = "SQ_WF_INS_TASK";
    
    /**audit id**/
    public static final String AUDIT_ID = "SQ_WF_AUDIT_TRAIL";
    
    /**request id**/
    public static final String REQUEST_ID = "SQ_WF_REQUEST";

    
    /**
     * Number of digits getNextSeqNoBySequence pads sequence values to with leading zeros. Longer
     * values are not cut.
     */
    public static final int length = 15;
    
}
