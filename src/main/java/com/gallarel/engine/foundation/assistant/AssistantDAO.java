/*
 * Lazily creates one process-wide AssistantStore, picking the implementation class from the
 * configured RDBMS type and loading it by name through reflection. getAssistantStore is
 * synchronized, so callers that arrive together during the first call create it only once, and
 * later callers get the cached instance.
 */
package com.gallarel.engine.foundation.assistant;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssistantDAO {

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * The Assistant Store instane, initialized only the first time it's needed
	 */
	private static AssistantStore assistantStore = null;

	/**
	 * Returns the Assistant Store instance, by dynamically initializing it as needed,
	 * depending on the RDBMS type.
	 * 
	 * @return AssistantStore the instance of the store
	 */
	public static synchronized AssistantStore getAssistantStore() {
		// A failed creation leaves the field null, so the next call tries again.
		if (AssistantDAO.assistantStore == null) {
			String clazz = null;

			// Classes are named as strings, so only the chosen implementation is loaded at
			// runtime.
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.OracleAssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.DB2_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.DB2AssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SYBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.SybaseAssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SQLSERVER_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.SQLServerAssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.MYSQL_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.MySqlAssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.POINTBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.PointBaseAssistantStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.KINGBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.assistant.KingBaseAssistantStore";
			}
			// A type that matches no branch leaves clazz null; Class.forName(null) then throws,
			// and the catch below handles that case.
			try {
				sqlLog.info("Initializing Assistant store: " + clazz);
				// newInstance needs an accessible no-argument constructor. Any failure is logged
				// instead of thrown.
				AssistantDAO.assistantStore = (AssistantStore) Class
						.forName(clazz).newInstance();
			} catch (Exception e) {
				sqlLog.error("Failed to initialize AssistantStore (" + clazz
						+ ") ", e);
			}
		}
		// This can be null when initialization failed, so callers have to allow for a null store.
		return AssistantDAO.assistantStore;
	}
}
