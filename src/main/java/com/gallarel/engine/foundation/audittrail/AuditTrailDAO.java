package com.gallarel.engine.foundation.audittrail;

import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditTrailDAO {
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	private static AuditTrailStore auditStore;



    public static synchronized AuditTrailStore getAuditTrailStore() {
    	
        if (auditStore == null) {
            String clazz = null;
            if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 1) {
                clazz = "com.gallarel.engine.foundation.audittrail.OracleAuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 2) {
                clazz = "com.gallarel.engine.foundation.audittrail.DB2AuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == 3) {
                clazz = "com.gallarel.engine.foundation.audittrail.SybaseAuditTrailStore";
            } else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == 4) {
                clazz = "com.gallarel.engine.foundation.audittrail.SQLServerAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == 7) {
                clazz = "com.gallarel.engine.foundation.audittrail.MySqlAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == 5) {
                clazz = "com.gallarel.engine.foundation.audittrail.PointBaseAuditTrailStore";
            }
            else if (MFSystemProperties.getInstance().getRDBMSType()
                    .getValue() == 6) {
                clazz = "com.gallarel.engine.foundation.audittrail.KingBaseAuditTrailStore";
            }
            try {
                if (sqlLog.isDebugEnabled()) {
                    sqlLog.debug("Initializing AuditTrailInstanceStore: "
                            + clazz);
                }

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
