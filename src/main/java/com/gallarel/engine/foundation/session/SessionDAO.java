/*
 * Picks the JDBC session store class from the configured database type and builds it by
 * reflection. The result is also kept in a static field.
 */
package com.gallarel.engine.foundation.session;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionDAO
{
    private final static Log sqlLog = LogFactory.getLog("MatrixSQL");
    /**
     * Holds the store built by the most recent getSessionStore call.
     */
    private static SessionStore jdbcSessionStore;

    private static SessionStore memorySessionStore;

    /**
     * Maps the RDBMS type code to a store class and builds a new instance on every call,
     * overwriting the static field. If loading fails, the error is logged and an
     * IllegalStateException is thrown. An unknown code leaves the name null and fails the same way.
     */
    public static SessionStore getSessionStore()
    {
        String clazz = null;

        // Each branch rereads the type from the system properties, and the first matching code
        // picks the class name.
        if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.OracleSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.DB2SessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.SybaseSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.SQLServerSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.MySqlSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.PointBaseSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
        {
            clazz = "com.gallarel.engine.foundation.session.KingBaseSessionStore";
        }
        try
        {
            // The named class needs a public no-argument constructor and must implement
            // SessionStore. A failed cast is a ClassCastException and lands in the same catch.
            jdbcSessionStore = (SessionStore) Class.forName(clazz).newInstance();
        } catch (Exception e)
        {
            sqlLog.error("Failed to initialize SessionStore (" + clazz + ") ", e);
            // The original exception travels as the cause, so the stack trace shows why loading
            // failed.
            throw new IllegalStateException("Failed to initialize SessionStore (" + clazz + ")", e);
        }
        return jdbcSessionStore;
    }
}
