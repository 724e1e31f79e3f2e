/*
 * Contract implemented by CaledarMemoryStoreImpl, which serves BusinessCalendarVO entries from its
 * cache through getBusinessCalendar and rebuilds one on demand through refreshBusinessCalendar,
 * using the caller's connection.
 */
package com.gallarel.engine.foundation.calendar.memory;

import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.calendar.CalendarNotExist;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;

import java.sql.Connection;

public interface CalendarMemoryStore {
    public BusinessCalendarVO getBusinessCalendar(String calendarId, Connection conn) throws CalendarNotExist, MFFoundationException ;
    void refreshBusinessCalendar(String calendarId, Connection conn) throws CalendarNotExist,MFFoundationException;
}
