/*
 * MySQL store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class MySqlCalendarStore extends AbstractCalendarStore {
    public MySqlCalendarStore() {
        super();
    }
}
