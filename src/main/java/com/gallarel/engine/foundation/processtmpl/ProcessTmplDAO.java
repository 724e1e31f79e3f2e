/*
 * Maps the configured RDBMS type to a template store class name, then instantiates that class by
 * reflection.
 */
package com.gallarel.engine.foundation.processtmpl;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO for process template
 */
public class ProcessTmplDAO {

	/**
	 * Logs to the MatrixSQL channel, not MatrixLogic, so store selection appears with the SQL
	 * output.
	 */
	private static final Log log = LogFactory.getLog("MatrixSQL");

	/**
	 * Holds the instance built by the latest getIProcessTmplStore call; each call replaces it.
	 */
	private static IProcessTmplStore store;

	/**
	 * Builds a new store by reflection on every call and overwrites the shared static field. An
	 * unlisted RDBMS type leaves clazz empty, so loading fails; the failure is logged and an
	 * IllegalStateException is thrown.
	 */
	public static IProcessTmplStore getIProcessTmplStore() {
		String clazz = "";
		// The configuration singleton is read again in each branch, and the first matching type
		// decides the class.
		if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.OracleProcessTmplStore";
		} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.DB2ProcessTmplStore";
		} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.SQLServerProcessTmplStore";
		} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.MySqlProcessTmplStore";
		} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.PointBaseProcessTmplStore";
		} else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE) {
			clazz = "com.gallarel.engine.foundation.processtmpl.SybaseProcessTmplStore";
		}

		try {
			log.info("Initializing ProcessTmplStore: " + clazz);

			// newInstance needs a public no-argument constructor; the store classes shown declare
			// none, so each gets the default one.
			store = (IProcessTmplStore) Class.forName(clazz).newInstance();
		} catch (Exception e) {
			log.error("*******Failed to initialize ProcessTmplStore (" + clazz
					+ ") ", e);
			throw new IllegalStateException("Failed to initialize ProcessTmplStore (" + clazz + ")", e);
		}
		return store;
	}
}
