/*
 * Declares the statistics queries. Each one takes a time window from startTime to endTime and a
 * Connection owned by the caller. Each returns a raw List whose element type is left to the
 * implementation.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.engine.foundation.MFFoundationException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

public interface ISortStatisticStore {
	public List getStatusData(String processname, Timestamp startTime, Timestamp endTime, Connection conn)
			throws MFFoundationException;

	public List getAllActInAProInsData(String piid, Timestamp startTime, Timestamp endTime, Connection conn)
			throws MFFoundationException;

	public List getAActInAllProInsData(String processname, Timestamp startTime, Timestamp endTime, Connection conn)
			throws MFFoundationException;

	/**
	 * The two work-item queries narrow the selection to one activity of a process; the others
	 * select by process name or process instance id.
	 */
	public List getAWorkItemCompleteTimesData(String processname, String activityName, Timestamp startTime,
			Timestamp endTime, Connection conn) throws MFFoundationException;

	public List getAVGWorkItemCompleteTimeData(String processname, String activityName, Timestamp startTime,
			Timestamp endTime, Connection conn) throws MFFoundationException;
}
