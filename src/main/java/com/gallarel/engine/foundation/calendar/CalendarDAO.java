/*
 * Chooses a CalendarStore implementation from the configured RDBMS type, loads it by class name
 * and keeps it in a static field for later calls. It also builds a CalendarMemoryStore by class
 * name. Both loaders log to the MatrixSQL category and return null instead of throwing when
 * loading fails.
 */
package com.gallarel.engine.foundation.calendar;

import com.gallarel.api.config.RDBMSType;
import com.gallarel.engine.foundation.calendar.db.CalendarStore;
import com.gallarel.engine.foundation.calendar.memory.CalendarMemoryStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CalendarDAO {

    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * CalendarStore instance.
     */
    private static CalendarStore calendarStore = null;

    /**
     * Holds the memory store built by the latest successful getCalendarMemoryStore call; a failed
     * call leaves the earlier value in place.
     */
    private static CalendarMemoryStore calendarMemoryStore = null;

    /**
     * Synchronized so that concurrent first callers build a single store. When loading fails the
     * field stays null, null is returned and the next call tries again.
     */
    public static synchronized CalendarStore getCalendarStore() {

        if (calendarStore == null) {
            // Stays null when the type matches none of the seven constants; Class.forName then
            // throws, the catch below logs it and the method returns null.
            String clazz = null;
            //Get RDBMS type
            if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.ORACLE_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.OracleCalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.DB2_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.DB2CalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SYBASE_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.SybaseCalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.SQLSERVER_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.SQLServerCalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.MYSQL_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.MySqlCalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.POINTBASE_TYPE)
                clazz =
                "com.gallarel.engine.foundation.calendar.db.PointBaseCalendarStore";
            else if (MFSystemProperties.getInstance().getRDBMSType().getValue() == RDBMSType.KINGBASE_TYPE)
                clazz = "com.gallarel.engine.foundation.calendar.db.KingBaseCalendarStore";

            try {
                sqlLog.debug("Initializing CalendarStore: " + clazz);
                // newInstance needs a public no-argument constructor, which each shown store
                // subclass declares.
                calendarStore =
                    (CalendarStore)Class.forName(clazz).newInstance();
            } catch (Exception e) {
                sqlLog.error("Failed to initialize CalendarStore (" + clazz +
                             ") ", e);
            }
        }
        return calendarStore;
    }

    /**
     * Neither synchronized nor cached: each call loads the class and creates a fresh instance.
     */
    public static CalendarMemoryStore getCalendarMemoryStore() {

        String clazz =
            "com.gallarel.engine.foundation.calendar.memory.CaledarMemoryStoreImpl";

            try {
                sqlLog.debug("Initializing CalendarMemoryStore: " + clazz);
                calendarMemoryStore = (CalendarMemoryStore) Class.forName(clazz).newInstance();
            } catch (Exception e) {
                sqlLog.error("Failed to initialize CalendarStore (" + clazz + ") ",  e);
            }
        return calendarMemoryStore;
    }
}
