/*
 * Log category names shared by the engine; classes pass them to LogFactory.getLog, so every class
 * using the same constant writes to one named log.
 */
package com.gallarel.engine.foundation.log;

public interface LogConstants {
	public static final String ASSIGNMENTLOG = "MatrixAssignment";
	public static final String FLOWLOG = "MatrixLogic";
	public static final String STATISTIC = "MatrixStatistic";
	public static final String SQLLOG = "MatrixSQL";
	public static final String CLIENTLOG = "MatrixClient";
	public static final String EVENTLOG = "MatrixEvent";
}
