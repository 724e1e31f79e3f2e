/*
 * Builds an office calendar with 9:00 to 17:00 hours on the five weekdays, one Monday holiday and
 * a Saturday special work day from 9:00 to 12:00. It then checks day classification and
 * working-time arithmetic, with lengths given in minutes. Starting on the Friday before that
 * Saturday at 16:00, 240 minutes take one hour on the Friday and three on the special Saturday,
 * ending at its 12:00 close. The second test covers the empty calendar id and the system-time
 * helpers, which count plain elapsed time.
 */
package com.gallarel.engine.service.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.api.calendar.MFCalendarService;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Working-time arithmetic of a Monday-to-Friday 9:00-17:00 calendar over a weekend and a holiday. */
class BusinessCalendarBeanTest {

    @Test
    void workingTimeSkipsWeekendAndHoliday() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        MFCalendarService calendars = admin.getCalendarService();
        calendars.createBusinessCalendar("office", "office", "Monday to Friday, 9 to 17");
        // Calendar.MONDAY to Calendar.FRIDAY are consecutive constants, so the loop creates five
        // weekday rows.
        for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++) {
            BusinessDayOfWeek hours = new BusinessDayOfWeek();
            hours.setCalendarId("office");
            hours.setDayOfWeek(day);
            hours.setFromTime("0900");
            hours.setToTime("1700");
            calendars.createBusinessDayOfWeek(hours);
        }
        // Monday 2026-12-21 is a holiday
        HolidayRange holiday = new HolidayRange();
        holiday.setCalendarId("office");
        // A single-day range has equal from and to dates, written as yyyyMMdd strings.
        holiday.setFromDate("20261221");
        holiday.setToDate("20261221");
        calendars.createHolidayRange(holiday);
        // Saturday 2026-12-26 is a special work day, 9 to 12
        BusinessCalendarDate saturday = new BusinessCalendarDate();
        saturday.setCalendarId("office");
        saturday.setDate("20261226");
        saturday.setFromTime("0900");
        saturday.setToTime("1200");
        calendars.createBusinessCalendarDate(saturday);

        // The Friday has weekday hours, and the Saturday after it has neither weekday hours nor a
        // special date.
        assertTrue(calendars.isWorkDay("office", "20261218"));
        assertFalse(calendars.isWorkDay("office", "20261219"));
        assertTrue(calendars.isHoliday("office", "20261221"));

        // two working hours from Friday 16:00: one on Friday, the next on Tuesday
        Timestamp friday = Timestamp.valueOf("2026-12-18 16:00:00");
        Timestamp tuesday = Timestamp.valueOf("2026-12-22 10:00:00");
        // Friday 16:00 plus 120 minutes: 60 run until 17:00, the weekend and the holiday Monday
        // add nothing, and the other 60 run from 9:00 to 10:00 on Tuesday; measured back between
        // the two times, that is 120 working minutes.
        assertEquals(tuesday, calendars.getTimeByCalendarAndLength("office", friday, 120));
        assertEquals(120, calendars.getWorkTimeDuration("office", friday, tuesday));

        // from Sunday over the holiday; the caller's start time stays as it was
        Timestamp sunday = Timestamp.valueOf("2026-12-20 10:00:00");
        // From Sunday 10:00, Sunday and the holiday Monday are skipped, and 60 minutes from
        // Tuesday 9:00 end at 10:00.
        assertEquals(Timestamp.valueOf("2026-12-22 10:00:00"), calendars.getTimeByCalendarAndLength("office", sunday, 60));
        assertEquals(Timestamp.valueOf("2026-12-20 10:00:00"), sunday);

        // the special work day takes the last three hours whole
        assertEquals(Timestamp.valueOf("2026-12-26 12:00:00"),
                calendars.getTimeByCalendarAndLength("office", Timestamp.valueOf("2026-12-25 16:00:00"), 240));

        // a calendar without work days has no expiry, and says so at once
        calendars.createBusinessCalendar("idle", "idle", "no work days yet");
        // The idle calendar has no weekday rows. assertTimeoutPreemptively runs the call on its
        // own thread and fails after five seconds, so an endless search for a work day fails
        // instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(MFException.class,
                () -> calendars.getTimeByCalendarAndLength("idle", friday, 60)));
    }

    @Test
    void withoutCalendarCountsFromTheStartAndLeavesItAlone() throws Exception {
        MFCalendarService calendars = ServiceProcesses.logon("admin").getCalendarService();
        Timestamp start = Timestamp.valueOf("2026-12-18 16:00:00");
        // With an empty calendar id, the 30 minutes are added as plain clock time: 16:00 becomes
        // 16:30.
        assertEquals(Timestamp.valueOf("2026-12-18 16:30:00"), calendars.getTimeByCalendarAndLength("", start, 30));
        assertEquals(Timestamp.valueOf("2026-12-18 16:30:00"), calendars.getSystemTimeByLength(start, 30));
        // Two days on from the Friday afternoon gives midnight at the start of the Sunday, not
        // 16:00.
        assertEquals(Timestamp.valueOf("2026-12-20 00:00:00"), calendars.getSystemDayByLength(start, 2));
        assertEquals(Timestamp.valueOf("2026-12-18 16:00:00"), start);
    }
}
