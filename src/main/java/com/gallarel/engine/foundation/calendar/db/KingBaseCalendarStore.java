/*
 * KingBase store adding nothing; all behavior comes from AbstractCalendarStore.
 */
package com.gallarel.engine.foundation.calendar.db;

public class KingBaseCalendarStore extends AbstractCalendarStore {
    public KingBaseCalendarStore() {
        super();
    }
}
