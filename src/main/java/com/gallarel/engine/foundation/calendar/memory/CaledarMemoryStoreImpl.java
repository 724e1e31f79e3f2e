/*
 * Caches business calendars in memory, keyed by calendar id. Each entry is flattened into a
 * BusinessCalendarVO holding holiday days, weekday business slots and dated business slots, with
 * per-day totals in milliseconds. getBusinessCalendar builds an entry on a miss. Once an entry is
 * more than five seconds old, it rebuilds the entry when the store reports a different last update
 * date, while refreshBusinessCalendar rebuilds unconditionally. Both build through
 * getBusinessCalendarFromDB, using the CalendarStore from CalendarDAO and the caller's connection.
 * The cache and the two date formats are static, so all instances share them.
 */
package com.gallarel.engine.foundation.calendar.memory;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.calendar.CalendarDAO;
import com.gallarel.engine.foundation.calendar.CalendarNotExist;
import com.gallarel.engine.foundation.calendar.db.CalendarStore;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaledarMemoryStoreImpl implements CalendarMemoryStore {
    /**
     * Logger for application specific logic messages.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Shared by every instance; maps each calendar id to the BusinessCalendarVO last built for it.
     */
    private static final Hashtable calendars =
        new Hashtable();
    /**
     * SimpleDateFormat keeps mutable state, so every use of df and dfTime here sits inside a block
     * synchronized on that same object.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat dfTime =
        new SimpleDateFormat("yyyyMMddHHmm");

    public CaledarMemoryStoreImpl() {
    }

    /**
     * Returns the cached entry, building it on a miss or checking it when stale. The query time is
     * reset only when an entry is rebuilt, so an unchanged entry older than five seconds costs a
     * getCalendarBasicInfo call on every later lookup.
     */
    public BusinessCalendarVO getBusinessCalendar(String calendarId,
                                                  Connection conn) throws CalendarNotExist,
                                                  MFFoundationException {
        BusinessCalendarVO calendarVO = null;
        try {
            if (calendars.get(calendarId) == null) {
                calendarVO = getBusinessCalendarFromDB(calendarId, conn);

                calendars.put(calendarId, calendarVO);
            } else {
                calendarVO =
                        (BusinessCalendarVO) calendars.get(calendarId);
                // Cached entries older than five seconds are checked against the store
                if (System.currentTimeMillis() -
                    calendarVO.getQueryTime().getTime() > 5000) {
                    
                    // Only basic info is read for the check; the full rebuild happens just when
                    // the dates differ.
                    CalendarStore calendarStore = CalendarDAO.getCalendarStore();
                    BusinessCalendar calendar =
                        calendarStore.getCalendarBasicInfo(calendarId, conn);
                    if (calendarVO.getLastUpdateDate() !=
                        calendar.getLastUpdateDate()) {
                        calendarVO =
                                getBusinessCalendarFromDB(calendarId,
                                                          conn);
                        // getBusinessCalendarFromDB leaves the last update date unset, so it is
                        // copied from the basic info for the next comparison.
                        calendarVO.setLastUpdateDate(calendar.getLastUpdateDate());
                        calendars.put(calendarId, calendarVO);
                    }
                }
            }
        } catch (Exception ee) {
            // The catch also takes CalendarNotExist, so callers receive every failure, an unknown
            // id included, as MFFoundationException.
            ee.printStackTrace();
            throw new MFFoundationException(ee);
        }
        return calendarVO;
    }

    /**
     * Rebuilds and replaces the entry whatever its age, with the same exception wrapping as
     * getBusinessCalendar.
     */
    public void refreshBusinessCalendar(String calendarId,
                                        Connection conn) throws CalendarNotExist,
                                                                MFFoundationException {
        BusinessCalendarVO calendarVO = null;
        try {
            calendarVO = getBusinessCalendarFromDB(calendarId, conn);
            calendars.put(calendarId, calendarVO);
        } catch (Exception ee) {
            ee.printStackTrace();
            throw new MFFoundationException(ee);
        }
    }

    /**
     * Builds a new VO from four store reads: the calendar itself, then its holiday ranges, weekday
     * slots and dated slots. The query time is stamped last, after all the reads succeed.
     */
    private BusinessCalendarVO getBusinessCalendarFromDB(String calendarId,
                                 Connection conn) throws MFFoundationException,
                                                         CalendarNotExist,
                                                         ParseException {
        CalendarStore calendarStore =
            CalendarDAO.getCalendarStore();
        BusinessCalendar calendar =
            calendarStore.getCalendar(calendarId, "", conn);
        BusinessCalendarVO calendarVO = new BusinessCalendarVO();
        calendarVO.setCalendarId(calendarId);
        calendarVO.setDescription(calendar.getDescription());
        calendarVO.setCalendarName(calendar.getCalendarName());

        List holidayRanges =
            calendarStore.getHolidayRangesOfCalendar(calendarId, conn);
        // Holds one yyyyMMdd string per holiday day; the set collapses days shared by overlapping
        // ranges.
        HashSet holidaySets = new HashSet();
        for (Iterator iter1 = holidayRanges.iterator(); iter1.hasNext(); ) {
            HolidayRange holidayRange = (HolidayRange)iter1.next();
            // Adds the start day; the loop below adds each following day up to and including the
            // end day. For a range from day D to day D+2, the set gains D, D+1 and D+2.
            holidaySets.add(holidayRange.getFromDate());
            Timestamp fromDate =
                convertToDTimestamp(holidayRange.getFromDate());
            Timestamp toDate = convertToDTimestamp(holidayRange.getToDate());
            synchronized (df) {
                // Stops when the formatted day reaches the end day or the date passes it; an end
                // before the start adds nothing past the start day.
                while (!df.format(fromDate).equals(df.format(toDate)) &&
                       fromDate.before(toDate)) {
                    // Date normalizes an out-of-range day, so adding one on a month's last day
                    // moves to the next month's first day.
                    fromDate.setDate(fromDate.getDate() + 1);

                    String curDate = df.format(fromDate);
                    holidaySets.add(curDate);
                }
            }
        }
        calendarVO.setHolidays(holidaySets);


        List busyDayOfWeeks =
            calendarStore.getBusinessDayOfWeeksOfCalendar(calendarId, conn);
        HashMap busyDayOfWeekMaps = new HashMap();
        HashMap busyDayOfWeekLongMaps = new HashMap();
        for (Iterator iter2 = busyDayOfWeeks.iterator(); iter2.hasNext(); ) {
            BusinessDayOfWeek busyDayOfWeek =
                (BusinessDayOfWeek)iter2.next();
            // A fixed day prefix lets the HHmm times parse with the yyyyMMddHHmm format, and only
            // their difference is kept. A slot from 0900 to 1200 gives 10,800,000 ms.
            Timestamp fromTime =
                convertToTTimestamp("19980808" + busyDayOfWeek.getFromTime());
            Timestamp toTime =
                convertToTTimestamp("19980808" + busyDayOfWeek.getToTime());
            long timeLength = toTime.getTime() - fromTime.getTime();
            // Per weekday, one map collects the slot records and the other sums their lengths:
            // slots 0900-1200 and 1300-1700 total 25,200,000 ms.
            if (busyDayOfWeekLongMaps.containsKey(new Integer(busyDayOfWeek.getDayOfWeek()))) {
                Long length =
                    (Long)busyDayOfWeekLongMaps.get(new Integer(busyDayOfWeek.getDayOfWeek()));
                timeLength += length.longValue();
                busyDayOfWeekLongMaps.put(new Integer(busyDayOfWeek.getDayOfWeek()), new Long(timeLength));
                List dayOfWeeks =
                    (List)busyDayOfWeekMaps.get(new Integer(busyDayOfWeek.getDayOfWeek()));
                dayOfWeeks.add(busyDayOfWeek);
                busyDayOfWeekMaps.put(new Integer(busyDayOfWeek.getDayOfWeek()),
                                      dayOfWeeks);
            } else {
                busyDayOfWeekLongMaps.put(new Integer(busyDayOfWeek.getDayOfWeek()), new Long(timeLength));
                List dayOfWeeks = new ArrayList();
                dayOfWeeks.add(busyDayOfWeek);
                busyDayOfWeekMaps.put(new Integer(busyDayOfWeek.getDayOfWeek()),
                                      dayOfWeeks);
            }
        }
        calendarVO.setBusinessDayOfWeeks(busyDayOfWeekMaps);
        calendarVO.setBusinessDayOfWeekLongs(busyDayOfWeekLongMaps);


        // Dated slots follow the same scheme, keyed by the date string, which must form
        // yyyyMMddHHmm when joined with each time.
        List busyCalendarDates =
            calendarStore.getBusinessCalendarDates(calendarId, conn);
        HashMap busyCalendarMaps = new HashMap();
        HashMap busyCalendarLongMaps = new HashMap();
        for (Iterator iter3 = busyCalendarDates.iterator(); iter3.hasNext(); ) {
            BusinessCalendarDate busyCalendarDate =
                (BusinessCalendarDate)iter3.next();
            Timestamp fromTime =
                convertToTTimestamp(busyCalendarDate.getDate() +
                                    busyCalendarDate.getFromTime());
            Timestamp toTime =
                convertToTTimestamp(busyCalendarDate.getDate() +
                                    busyCalendarDate.getToTime());
            if (busyCalendarMaps.containsKey(busyCalendarDate.getDate())) {
                List timeDurations =
                    (List)busyCalendarMaps.get(busyCalendarDate.getDate());
                timeDurations.add(busyCalendarDate);

                Long timeLength =
                    (Long)busyCalendarLongMaps.get(busyCalendarDate.getDate());
                timeLength =
                        new Long(timeLength.longValue() + toTime.getTime() - fromTime.getTime());
                busyCalendarLongMaps.put(busyCalendarDate.getDate(),
                                         timeLength);
            } else {
                List timeDurations = new ArrayList();
                timeDurations.add(busyCalendarDate);
                busyCalendarMaps.put(busyCalendarDate.getDate(),
                                     timeDurations);
                Long timeLength =
                    new Long(toTime.getTime() - fromTime.getTime());
                busyCalendarLongMaps.put(busyCalendarDate.getDate(),
                                         timeLength);
            }
        }
        calendarVO.setBusinessCalendarDates(busyCalendarMaps);
        calendarVO.setBusinessCalendarLongs(busyCalendarLongMaps);
        // getBusinessCalendar measures its five-second staleness window from this stamp.
        calendarVO.setQueryTime(new Timestamp(System.currentTimeMillis()));

        return calendarVO;
    }

    private static void prt(String s) {
        System.out.println(s);
    }

    /**
     * Parses yyyyMMddHHmm strictly: a month of 13 or a minute of 60 throws ParseException instead
     * of rolling over.
     */
    public Timestamp convertToTTimestamp(String dateString) throws
        ParseException {
        synchronized (dfTime) {
            dfTime.setLenient(false);
            return new Timestamp(dfTime.parse(dateString).getTime());
        }
    }

    /**
     * Strict yyyyMMdd parse under the shared df lock, giving midnight of that day in the default
     * time zone.
     */
    public Timestamp convertToDTimestamp(String dateString) throws
        ParseException {
        synchronized (df) {
            df.setLenient(false);
            return new Timestamp(df.parse(dateString).getTime());
        }
    }

    /**
     * Wraps convertToDate in a Calendar that uses the default time zone and locale.
     */
    public Calendar convertToCalendar(String dateString, String fmt) throws
        ParseException {
        Calendar cal = Calendar.getInstance();
        Date sdfDate = convertToDate(dateString, fmt);
        cal.setTime(sdfDate);
        return cal;
    }

    /**
     * Creates its own format on each call, so it needs no lock; it parses leniently because
     * leniency is never turned off.
     */
    public Date convertToDate(String dateString, String fmt) throws
            ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.parse(dateString);
    }


}
