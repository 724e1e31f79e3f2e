/*
 * Lazily builds one shared TaskStore, picking the implementation class name from the configured
 * RDBMS type and loading it by reflection. getTaskStore is synchronized on the class, so
 * concurrent first calls create only one instance, and later calls return the cached one. If the
 * type matches no branch or loading fails, the error is logged and null is returned. The field
 * then stays null, so the next call tries again.
 */
package com.gallarel.engine.foundation.task;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskDAO {
	
	/**
	 * Logger named "MatrixSQL", the same name TemplateDAO uses, so both stores' startup messages
	 * go to one log.
	 */
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Written only inside the synchronized getTaskStore, which keeps reads and the single
	 * assignment under the class lock.
	 */
	private static TaskStore taskStore = null;

	public TaskDAO() {

	}

	public static synchronized TaskStore getTaskStore() {
		if (taskStore == null) {
			String store = null;
			// Use RDBMS
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
				store = "com.gallarel.engine.foundation.task.OracleTaskStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
				store = "com.gallarel.engine.foundation.task.DB2TaskStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
				store = "com.gallarel.engine.foundation.task.SybaseTaskStore";	
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
				store = "com.gallarel.engine.foundation.task.SQLServerTaskStore";	
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
				store = "com.gallarel.engine.foundation.task.MySqlTaskStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
				store = "com.gallarel.engine.foundation.task.PointBaseTaskStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
				store = "com.gallarel.engine.foundation.task.KingBaseTaskStore";
			try {
				sqlLog.info("Initializing WorkItemInstanceStore: " + store);
				// The named class needs an accessible no-argument constructor and must implement
				// TaskStore. Otherwise the exception, including a ClassCastException, lands in the
				// catch below. With no matching type, store is null and Class.forName fails there
				// as well.
				taskStore = (TaskStore) Class.forName(store).newInstance();
			} catch (Exception ex) {
				sqlLog.error("Failed to initialize WorkItemInstanceStore (" + store + ") ", ex);
			}
		}
		return taskStore;
	}
}
