/*
 * Lazily builds one process-wide ActivityInstanceStore. It picks the implementation class name
 * from the configured RDBMS type and instantiates it by reflection. The getter is synchronized, so
 * concurrent first callers cannot create two stores. Once creation succeeds, the same cached
 * instance is returned on every later call.
 */
package com.gallarel.engine.foundation.activityinstance;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityInstanceDAO {
	private final static Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Cached store; stays null until a reflective load succeeds.
	 */
	private static ActivityInstanceStore activityStore=null;
	
	/**
	 * Get the ActivityInstanceStore matching the RDBMS type from the MFSystemProperties.
	 * @return  ActivityInstanceStore
	 */
	public static synchronized ActivityInstanceStore getActivityInstanceStore() {
		if (activityStore == null) {
			String clazz=null;
			// Each branch re-reads the configured type. If no branch matches, clazz stays null.
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.OracleActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.DB2ActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.SybaseActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.SQLServerActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.MysqlActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.PointBaseActivityStore";
			}else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE) {
				clazz="com.gallarel.engine.foundation.activityinstance.KingBaseActivityStore";
			}

			try {
				sqlLog.info("Initializing ActivityInstanceStore: "+clazz);
				// The chosen class needs a public no-argument constructor. If loading fails,
				// including Class.forName throwing on a null name, the error is logged and
				// activityStore stays null. This call then returns null, and the next call tries
				// again.
				activityStore = (ActivityInstanceStore)Class.forName(clazz).newInstance();
			}
			catch (Exception e) {
				sqlLog.error("Failed to initialize ActivityInstanceStore ("+clazz+") ", e);
			}
		}
		
		return activityStore;
	}
}
