/*
 * Lazily picks and creates one shared AuditTrailStore matched to the configured database type, so
 * callers get a store whose SQL fits that database. The first call reads the RDBMS type from
 * MFSystemProperties, maps it to a class name and creates that class by reflection. Later calls
 * return the cached instance.
 */
package com.gallarel.engine.foundation.audittrail;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditTrailDAO {
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Holds the store shared by all callers. It stays null until a reflective creation succeeds,
	 * so a failed attempt is tried again on the next call.
	 */
	private static AuditTrailStore auditStore;



    /**
     * Synchronized on the class so that two threads can't both see a null store and create
     * separate instances.
     */
    public static synchronized AuditTrailStore getAuditTrailStore() {
    	
        if (auditStore == null) {
            String clazz = null;
            if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.OracleAuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.DB2AuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == RDBMSType.SYBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.SybaseAuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == RDBMSType.SQLSERVER_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.SQLServerAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == RDBMSType.MYSQL_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.MySqlAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == RDBMSType.POINTBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.PointBaseAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == RDBMSType.KINGBASE_TYPE) {
                clazz = "com.gallarel.engine.foundation.audittrail.KingBaseAuditTrailStore";
            }
            // If no branch matched, clazz is still null and Class.forName throws. The catch below
            // logs that error and leaves auditStore null, so this call returns null.
            try {
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug("Initializing AuditTrailInstanceStore: "
                            + clazz);
                }

                // The named class must have a public no-argument constructor and implement
                // AuditTrailStore; otherwise creation or the cast fails and ends in the catch
                // block.
                auditStore = (AuditTrailStore) Class.forName(clazz)
                        .newInstance();

            } catch (Exception e) {
                sqlLog.error("Failed to initialize WorkItemInstanceStore ("
                        + clazz + ") ", e);
            }
        }

        return auditStore;
    }
}
