/*
 * Chooses and caches the ProcessInstanceStore implementation for the configured database. The
 * first call to getProcessInstanceStore reads the RDBMS type from MFSystemProperties, maps it to a
 * store class name, loads that class by reflection and keeps the instance in a static field that
 * later calls return.
 */
package com.gallarel.engine.foundation.processinstance;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 取得ProcessData对象相关DB操作的对象
 */
public class ProcessInstanceDAO {
	/**
	 * SQL-category logger, used here to trace and report store initialization.
	 */
	private static final Log sqlLog = LogFactory
			.getLog("MatrixSQL");

	/**
	 * Set on the first successful lookup and shared by all callers; it stays null if loading
	 * fails, so the next call tries again.
	 */
	private static ProcessInstanceStore processStore = null;

	/** Creates a new instance of ProcessInstanceDAO */
	public ProcessInstanceDAO() {
	}

	/**
	 * 根据数据库类型得到操作ProcessData对象相关DB操作的接口
	 * 
	 * @return ProcessStore 接口
	 */
	public static ProcessInstanceStore getProcessInstanceStore() {
		// Class selection runs only while no store is cached; the database type is not re-read
		// after that.
		if (processStore == null) {
			String clazz = null;

			// Each supported type maps to a fully qualified class name, for example POINTBASE_TYPE
			// to PointBaseProcessStore; an unlisted type leaves clazz null.
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.OracleProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.DB2_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.DB2ProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SYBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.SybaseProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SQLSERVER_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.SQLServerProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.MYSQL_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.MySqlProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.POINTBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.PointBaseProcessStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.KINGBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.processinstance.KingBaseProcessStore";
			}

			try {
				sqlLog
						.debug("Initializing ProcessInstanceStore: "
								+ clazz);
				// The class needs an accessible no-argument constructor; a null name, a missing
				// class or a failed construction all reach the catch below.
				processStore = (ProcessInstanceStore) Class.forName(clazz)
						.newInstance();
			} catch (Exception e) {
				sqlLog.error("Failed to initialize ProcessInstanceStore"
						+ " (" + clazz + ") ", e);
				// Failures surface as an unchecked IllegalStateException carrying the class name
				// and the cause.
				throw new IllegalStateException(
						"Failed to initialize ProcessInstanceStore (" + clazz
								+ ")", e);
			}
		}

		return processStore;
	}
}
