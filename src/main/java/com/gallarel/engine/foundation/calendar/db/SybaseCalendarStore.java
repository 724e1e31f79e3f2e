/*
 * Sybase store that reuses PointBaseCalendarStore unchanged; CalendarDAO selects it for Sybase.
 */
package com.gallarel.engine.foundation.calendar.db;

public class SybaseCalendarStore extends PointBaseCalendarStore {
    public SybaseCalendarStore() {
        super();
    }
}
