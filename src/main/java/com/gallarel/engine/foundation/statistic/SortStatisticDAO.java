/*
 * Supplies one shared statistics store chosen by the configured database type.
 * getSortStatisticStore maps the RDBMS type from MFSystemProperties to a class name. It loads that
 * class by reflection on the first call and caches the instance in a static field, so later calls
 * return the same object.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortStatisticDAO {
	private static final Log log = LogFactory.getLog("MatrixSQL");
	/**
	 * Cached store. It stays null until a load succeeds, so a failed load is tried again on the
	 * next call.
	 */
	private static ISortStatisticStore sort_statistic_store = null;

	/**
	 * Synchronized on the class so that concurrent first calls create only one instance.
	 */
	public static synchronized ISortStatisticStore getSortStatisticStore() {
		if (sort_statistic_store == null) {
			String clazz = null;
			// pick the store implementation for the configured database type
			if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.OracleSortStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.DB2SortStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.SybaseSortStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.SQLServerSortStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.MySqlStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.PointBaseSortStatisticStore";
			else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
				clazz = "com.gallarel.engine.foundation.statistic.KingBaseSortStatisticStore";
			// A type that matches no branch leaves clazz null. Class.forName then throws, the
			// exception is logged and printed, and the field stays null.
			try {
				SortStatisticDAO.log.info("Initializing SortStatisticInstanceStore: " + clazz);
				sort_statistic_store = (ISortStatisticStore) Class.forName(clazz).newInstance();
			} catch (Exception e) {
				SortStatisticDAO.log.error("Failed to initialize SortStatisticInstanceStore (" + clazz + ") ", e);
				e.printStackTrace();
			}
		}
		// Returns null whenever no store could be created, so callers must check for it.
		return sort_statistic_store;
	}
}
