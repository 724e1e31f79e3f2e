/*
 * PointBase store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class PointBaseCalendarStore extends AbstractCalendarStore {
    public PointBaseCalendarStore() {
        super();
    }
}
