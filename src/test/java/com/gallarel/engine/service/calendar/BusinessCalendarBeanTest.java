package com.gallarel.engine.service.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.api.calendar.MFCalendarService;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** Working-time arithmetic of a Monday-to-Friday 9:00-17:00 calendar over a weekend and a holiday. */
class BusinessCalendarBeanTest {

    @Test
    void workingTimeSkipsWeekendAndHoliday() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        MFCalendarService calendars = admin.getCalendarService();
        calendars.createBusinessCalendar("office", "office", "Monday to Friday, 9 to 17");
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
        holiday.setFromDate("20261221");
        holiday.setToDate("20261221");
        calendars.createHolidayRange(holiday);

        assertTrue(calendars.isWorkDay("office", "20261218"));
        assertFalse(calendars.isWorkDay("office", "20261219"));
        assertTrue(calendars.isHoliday("office", "20261221"));

        // two working hours from Friday 16:00: one on Friday, the next on Tuesday
        Timestamp friday = Timestamp.valueOf("2026-12-18 16:00:00");
        Timestamp tuesday = Timestamp.valueOf("2026-12-22 10:00:00");
        assertEquals(tuesday, calendars.getTimeByCalendarAndLength("office", friday, 120));
        assertEquals(120, calendars.getWorkTimeDuration("office", friday, tuesday));
    }
}
