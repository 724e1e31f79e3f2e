/*
 * DB2 store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class DB2CalendarStore extends AbstractCalendarStore {
    public DB2CalendarStore() {
        super();
    }
}
