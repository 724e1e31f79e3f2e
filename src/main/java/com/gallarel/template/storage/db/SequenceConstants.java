/*
 * Holds twelve database sequence names as string constants, nine in the uppercase SQ_WF_TMPL_ form
 * and three in lowercase, plus one int constant named length.
 */
package com.gallarel.template.storage.db;

public final class SequenceConstants
{	
	public final static String PACKAGE_TID = "SQ_WF_TMPL_PACKAGE";

	public final static String APPLICATION_TID = "SQ_WF_TMPL_APPLICATION";

	public final static String PROCESS_TID = "SQ_WF_TMPL_PROCESS";

	public final static String ACTIVITY_TID = "SQ_WF_TMPL_ACTIVITY";

	public final static String TRANSITION_TID = "SQ_WF_TMPL_TRANSITION";

	public final static String POINT_TID = "SQ_WF_TMPL_POINTS";

    public final static String BUSYDAY_OF_WEEK = "sq_busydayofweek";

    public final static String HOLIDAY_RANGE = "sq_holidayrange";

    public final static String BUSY_CALENDAR = "sq_busycalendardate";

    public final static String DEADLINE_TID = "SQ_WF_TMPL_DEADLINE";

    public final static String ACTION_TID = "SQ_WF_TMPL_ACTION";

    public final static String NOTIFY_TID = "SQ_WF_TMPL_NOTIFY";
    
    /**
     * A plain int with no stated unit; it is not computed from the sequence names.
     */
    public final static int length = 15;
}
