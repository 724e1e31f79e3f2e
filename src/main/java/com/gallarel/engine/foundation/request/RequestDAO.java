/*
 * Chooses and caches the request store implementation for the database type configured in
 * MFSystemProperties. On the first call it maps the configured RDBMS type to a store class name,
 * loads that class by reflection and keeps the instance in a static field. Later calls return the
 * same instance without reading the configuration again. A failure to create the store is logged
 * and raised as IllegalStateException.
 */
package com.gallarel.engine.foundation.request;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestDAO {

	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");
	/**
	 * Holds the one store instance after it is created; stays null until the first successful
	 * call.
	 */
	private static RequestStore requestStore;

	public static RequestStore getRequestInstanceStore() {

		if (requestStore == null) {
			String clazz = null;
			// Each branch reads the configured type again; a type matching none of these branches
			// leaves clazz null.
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.OracleRequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.DB2_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.DB2RequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SYBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.SybaseRequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.SQLSERVER_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.SQLServerRequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.MYSQL_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.MySqlRequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.POINTBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.PointBaseRequestStore";
			} else if (MFSystemProperties.getInstance().getRDBMSType()
					.getValue() == RDBMSType.KINGBASE_TYPE) {
				clazz = "com.gallarel.engine.foundation.request.KingBaseRequestStore";
			}
			try {
				sqlLog.debug("Initializing SubstituteStore: " + clazz);
				// Class.forName throws on a null name, so an unmatched type also ends in the
				// IllegalStateException below; the loaded class needs a public no-argument
				// constructor.
				requestStore = (RequestStore) Class.forName(clazz)
						.newInstance();
			} catch (Exception e) {
				sqlLog.error("Initializing SubstituteStore error: "
						+ e.toString());
				throw new IllegalStateException(
						"Initializing SubstituteStore error: " + clazz, e);
			}
		}

		return requestStore;
	}

}
