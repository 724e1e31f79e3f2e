/*
 * SQL Server store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class SQLServerCalendarStore extends AbstractCalendarStore {
    public SQLServerCalendarStore() {
        super();
    }
}
