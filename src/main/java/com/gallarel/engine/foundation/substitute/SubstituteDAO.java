/*
 * Supplies one shared substitute store chosen by the configured database type. getSubstituteStore
 * reads the RDBMS type from MFSystemProperties and picks the matching class name. It instantiates
 * that class by reflection on the first call and caches it in a static field, so every later call
 * returns the same object.
 */
package com.gallarel.engine.foundation.substitute;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubstituteDAO {
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/**
	 * Cached store. It stays null until a reflective load succeeds, so a failed load is retried on
	 * the next call.
	 */
	private static SubstituteStore substituteStore = null;

	/**
	 * Synchronized so that simultaneous first calls build only one instance.
	 */
	public static synchronized SubstituteStore getSubstituteStore() {

		if (substituteStore == null) {
			String clazz = null;
			// pick the store implementation for the configured database type
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.OracleSubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.DB2SubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.SybaseSubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.SQLServerSubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.MySqlSubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.PointBaseSubstituteStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.substitute.KingBaseSubstituteStore";
			// If the configured type matches none of the branches, clazz stays null and
			// Class.forName fails. That exception is only logged, not rethrown.
			try {

				sqlLog.debug("Initializing SubstituteStore: " + clazz);
				substituteStore = (SubstituteStore) Class.forName(clazz).newInstance();
			} catch (Exception e) {
				sqlLog.error("Failed to initialize SubstituteStore (" + clazz + ") ", e);
			}
		}
		// Returns null after a failed load; callers must handle that.
		return substituteStore;
	}
}
