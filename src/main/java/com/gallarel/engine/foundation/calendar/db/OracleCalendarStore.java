/*
 * Oracle store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class OracleCalendarStore extends AbstractCalendarStore {
    public OracleCalendarStore() {
        super();
    }
}
