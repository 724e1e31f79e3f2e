/*
 * Supplies one shared SchedulerStore, created lazily by reflection from a class name chosen by the
 * configured database type. The synchronized getter ensures concurrent first calls create a single
 * instance.
 */
package com.gallarel.engine.foundation.scheduler;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchedulerDAO
{
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Cached after the first successful creation; if creation fails it stays null, so each later
     * call tries again.
     */
    private static SchedulerStore schedulerStore;

    public static synchronized SchedulerStore getSchedulerStore() {
        if (schedulerStore == null) {
            String clazz = null;

            // pick the store implementation matching the configured database type code
            if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.OracleSchedulerStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.DB2SchedulerStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.SybaseSchedulerStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.SQLServerSchedulerStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.MySqlSchedulerStore";
            }else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.PointBaseSchedulerStore";
            }else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.scheduler.KingBaseSchedulerStore";
            }

            // An unmatched database type leaves clazz null, so Class.forName throws; the error is
            // logged and null is returned to the caller.
            try {
                sqlLog.debug("Initializing Scheduler Store: " + clazz);
                // The chosen class needs a public no-argument constructor for newInstance to
                // succeed.
                schedulerStore = (SchedulerStore) Class.forName(clazz).newInstance();
            }
            catch (Exception e) {
                sqlLog.error("Failed to initialize SchedulerStore (" + clazz + ") ", e);
            }
        }

        return schedulerStore;

    }
	

}
