package com.gallarel.engine.foundation.session;

import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionDAO
{
    private final static Log sqlLog = LogFactory.getLog("MatrixSQL");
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

        if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 1)
        {
            clazz = "com.gallarel.engine.foundation.session.OracleSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 2)
        {
            clazz = "com.gallarel.engine.foundation.session.DB2SessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 3)
        {
            clazz = "com.gallarel.engine.foundation.session.SybaseSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 4)
        {
            clazz = "com.gallarel.engine.foundation.session.SQLServerSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 7)
        {
            clazz = "com.gallarel.engine.foundation.session.MySqlSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 5)
        {
            clazz = "com.gallarel.engine.foundation.session.PointBaseSessionStore";
        } else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == 6)
        {
            clazz = "com.gallarel.engine.foundation.session.KingBaseSessionStore";
        }
        try
        {
            // The class must have a public no-argument constructor for newInstance.
            jdbcSessionStore = (SessionStore) Class.forName(clazz).newInstance();
        } catch (Exception e)
        {
            sqlLog.error("Failed to initialize SessionStore (" + clazz + ") ", e);
            throw new IllegalStateException("Failed to initialize SessionStore (" + clazz + ")", e);
        }
        return jdbcSessionStore;
    }
}
