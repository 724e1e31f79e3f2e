/*
 * Reads and writes business calendars and their three kinds of child rows (busy calendar dates,
 * busy days of week and holiday ranges) through plain JDBC on a connection the caller passes in.
 * Each query or write method builds its SQL with the getSchema() prefix, binds its parameters, and
 * turns any failure into an MFFoundationException after a fatal log entry. Reads map rows onto
 * BusinessCalendarVO, BusinessCalendarDate, BusinessDayOfWeek or HolidayRange objects, and
 * getCalendar assembles a whole calendar by calling the three per-calendar list readers. Each
 * create, update or delete of a child row ends by calling updateCalendarUpdateDate, which stamps
 * the owning calendar's LAST_UPDATE_DATE with the current time in milliseconds. No method commits,
 * rolls back or closes the connection, so grouping several writes into one transaction is left to
 * the caller.
 */
package com.gallarel.engine.foundation.calendar.db;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.calendar.CalendarNotExist;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;
import com.gallarel.engine.service.idgenerator.IDGeneratorHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state: its only fields are the two static loggers, and each call opens and
 * closes its own statements on the connection it is handed.
 */
public class AbstractCalendarStore implements CalendarStore {

    /**
     * Logger for the store's own messages; the fatal entries written in every catch block carry
     * the original exception, while the MFFoundationException thrown afterwards is built from the
     * message text alone.
     */
    private static final Log log = LogFactory.getLog("MatrixLogic");

    /**
     * Separate logger for the SQL text, so statements can be traced at debug level independently
     * of the general debug messages.
     */
    private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

    /**
     * Returns the configured schema name followed by a dot, meant to be glued directly in front of
     * a table name, or an empty string when no schema is set. The trim only decides emptiness: a
     * schema of three spaces gives "", while a non-blank value is appended untrimmed, so "WF"
     * gives "WF." and the query reads WF.WF_CALENDAR. The value is read from MFSystemProperties
     * again on every call.
     */
    protected String getSchema() {
        String schema = MFSystemProperties.getInstance().getSchema();
        if (schema != null && schema.trim().length() > 0)
            return schema + ".";
        else
            return "";
    }

    /**
     * Retrieve a list of all the business calendars.
     *
     * @param sessionId The session id
     * @return List a List of BusinessCalendar objects defined in the system
     * @throws MFFoundationException On unexpected error condition
     */
    public List getCalendars(String sessionId, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get business calendar list");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            // Selects every calendar with neither a WHERE nor an ORDER BY clause, so the list
            // order is whatever the database returns; an empty table yields an empty list, not
            // null.
            StringBuilder sql = new StringBuilder(" SELECT CALENDAR_ID,NAME,DESCRIPTION FROM  ")
                    .append(getSchema()).append("WF_CALENDAR ");
            stmt = conn.prepareStatement(sql.toString());
            // The SQL is logged after the statement is prepared and before it runs, so a failure
            // during prepareStatement leaves only the fatal entry and no SQL log line.
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            rset = stmt.executeQuery();
            //Read calendars from result set
            List businessCalendars = new ArrayList();

            BusinessCalendarVO businessCalendar = null;

            // Each row gets a fresh VO holding only id, name and description; LAST_UPDATE_DATE and
            // the child lists are not loaded here, so callers needing them go through
            // getCalendarBasicInfo or getCalendar.
            while (rset.next()) {
                businessCalendar = new BusinessCalendarVO();
                businessCalendar.setCalendarId(rset.getString(1));
                businessCalendar.setCalendarName(rset.getString(2));
                businessCalendar.setDescription(rset.getString(3));
                businessCalendars.add(businessCalendar);
            }

            return businessCalendars;

        } catch (SQLException e) {
            log.fatal("Unable to get business calendars ", e);
            throw new MFFoundationException("Unable to get business calendars ");

        } catch (Exception ee) {
            log.fatal("Unable to get business calendars ", ee);
            throw new MFFoundationException("Unable to get business calendars ");

        } finally {
            // The result set is closed before its statement; an error while closing is printed to
            // standard error and swallowed, so it never replaces the value already returned or the
            // exception already thrown. The same pattern closes resources in each method below.
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Looks up one calendar by id and fills id, name, description and LAST_UPDATE_DATE, but no
     * child lists. A VO is returned even when no row matches, untouched by any setter, so a miss
     * is signalled neither by null nor by an exception.
     */
    public BusinessCalendarVO getCalendarBasicInfo(String calendarId, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get business calendar by id#" + calendarId);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT NAME,DESCRIPTION,LAST_UPDATE_DATE FROM  ")
                    .append(getSchema()).append("WF_CALENDAR WHERE CALENDAR_ID =? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // The id is bound as a parameter rather than concatenated into the SQL, so its value
            // never changes the statement text.
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();
            //Read calendars from result set
            BusinessCalendarVO businessCalendar = new BusinessCalendarVO();

            // The single VO is reused across iterations, so if several rows shared the id the last
            // row's values would stand; the id it carries comes from the argument, not from the
            // row.
            while (rset.next()) {
                businessCalendar.setCalendarId(calendarId);
                businessCalendar.setCalendarName(rset.getString(1));
                businessCalendar.setDescription(rset.getString(2));
                // Under JDBC, getLong returns 0 when LAST_UPDATE_DATE is SQL NULL.
                businessCalendar.setLastUpdateDate(rset.getLong(3));
            }

            return businessCalendar;

        } catch (SQLException e) {
            log.fatal("Unable to  get business calendar by id#" + calendarId, e);
            throw new MFFoundationException("Unable to  get business calendar by id#" + calendarId);
        } catch (Exception ee) {
            log.fatal("Unable to  get business calendar by id#" + calendarId, ee);
            throw new MFFoundationException("Unable to  get business calendar by id#" + calendarId);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same lookup keyed on NAME instead of CALENDAR_ID; the name comes from the argument and the
     * id from the row. Nothing in this method requires NAME to be unique: if several rows match,
     * the VO ends up with the values of the last row returned, and with no match it comes back
     * unfilled.
     */
    public BusinessCalendarVO getCalendarBasicInfoByName(String calendarName, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get business calendar by name#" + calendarName);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT CALENDAR_ID,DESCRIPTION,LAST_UPDATE_DATE FROM  ")
                    .append(getSchema()).append("WF_CALENDAR WHERE NAME =? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarName);
            rset = stmt.executeQuery();
            //Read calendars from result set
            BusinessCalendarVO businessCalendar = new BusinessCalendarVO();

            while (rset.next()) {
                businessCalendar.setCalendarId(rset.getString(1));
                businessCalendar.setCalendarName(calendarName);
                businessCalendar.setDescription(rset.getString(2));
                businessCalendar.setLastUpdateDate(rset.getLong(3));
            }

            return businessCalendar;

        } catch (SQLException e) {
            log.fatal("Unable to  get business calendar by name#" + calendarName, e);
            throw new MFFoundationException("Unable to  get business calendar by name#" + calendarName);
        } catch (Exception ee) {
            log.fatal("Unable to  get business calendar by name#" + calendarName, ee);
            throw new MFFoundationException("Unable to  get business calendar by name#" + calendarName);
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Builds a complete calendar: the header row first, then busy dates, days of week and holiday
     * ranges, each read by its own method on its own statement while this method's result set is
     * still open. Unlike getCalendarBasicInfo, a missing id raises CalendarNotExist, and
     * LAST_UPDATE_DATE is not loaded.
     */
    public BusinessCalendar getCalendar(String calendarId, String sessionId, Connection conn)
            throws CalendarNotExist, MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("try to get business calendar list by calendarId is:" + calendarId);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT NAME,DESCRIPTION FROM  ")
                    .append(getSchema()).append("WF_CALENDAR WHERE CALENDAR_ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();
            //Read calendars from result set
            List businessCalendars = new ArrayList();

            BusinessCalendarVO businessCalendar = null;
            // A new VO is created for each row, so businessCalendar stays null only when no row
            // matched, which is exactly what the test below relies on.
            while (rset.next()) {
                businessCalendar = new BusinessCalendarVO();
                businessCalendar.setCalendarName(rset.getString(1));
                businessCalendar.setDescription(rset.getString(2));
                businessCalendar.setCalendarId(calendarId);

            }
            // Thrown before any child table is queried, so a missing calendar costs a single
            // query.
            if (businessCalendar == null) {
                throw new CalendarNotExist("Calendar:" + calendarId + " doesn't exist");
            }

            // Each list reader may throw MFFoundationException; that falls into the generic catch
            // below and is logged again, then rewrapped with this method's message, so the child
            // reader's own message survives only in the log.
            List busyCalendarDates = getBusinessCalendarDates(calendarId, conn);
            List busyDayOfWeeks = getBusinessDayOfWeeksOfCalendar(calendarId, conn);
            List holidayRanges = getHolidayRangesOfCalendar(calendarId, conn);

            // The three lists come straight from the readers, so their items are ordered as those
            // queries order them and carry no calendar id of their own.
            businessCalendar.setBusinessCalendarDateList(busyCalendarDates);
            businessCalendar.setBusinessDayOfWeekList(busyDayOfWeeks);
            businessCalendar.setHolidayRangeList(holidayRanges);

            return businessCalendar;

        } catch (CalendarNotExist e) {
            throw e;
        } catch (SQLException e) {
            log.fatal("Unable to get business calendars ", e);
            throw new MFFoundationException("Unable to get business calendars ");

        } catch (Exception ee) {
            log.fatal("Unable to get business calendars ", ee);
            throw new MFFoundationException("Unable to get business calendars ");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    
    /**
     * Counts matching rows instead of fetching them: returns false for a count of 0 and true for
     * any count of one or more, so a count of 2 also gives true.
     */
    public boolean checkCalendarIsExist(String calendarId, Connection conn)
    throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("try to theck the business calendar exist or not ");
        }
        
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT count(*) FROM  ")
            .append(getSchema()).append(
                    "WF_CALENDAR WHERE CALENDAR_ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();

            // count(*) without GROUP BY always yields exactly one row, so this single next() is
            // not checked before reading column 1.
            rset.next();
            int result = rset.getInt(1);
            if (result < 1) {
                return false;
            }
        } catch (SQLException e) {
            log.fatal("Unable to get business calendars ", e);
            throw new MFFoundationException("Unable to get business calendars ");
            
        } catch (Exception ee) {
            log.fatal("Unable to get business calendars ", ee);
            throw new MFFoundationException("Unable to get business calendars ");
            
        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when the count was at least one; the false case returns from inside the
        // try, and the finally block closes the result set and statement on both paths.
        return true;
        
    }

    /**
     * Retrieve a list of all the days of week applicable to the business
     * calendar, sorted by day of week and start time.
     *
     * @return List a List of BusinessDayOfWeek objects defined to this calendar
     * @throws MFFoundationException On unexpected error condition
     */
    public List getBusinessDayOfWeeksOfCalendar(String calendarId, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Business Day Of Week list");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            // Ordering is done by the database on DAY_OF_WEEK and then START_TIME; this method
            // only copies rows in the order they arrive.
            StringBuilder sql =
                    new StringBuilder(" SELECT DAY_OF_WEEK, START_TIME,END_TIME,ID FROM  ")
                            .append(getSchema())
                            .append("WF_BUSYDAYOFWEEK WHERE CALENDAR_ID =? ORDER BY DAY_OF_WEEK,START_TIME ASC");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();
            //Read calendar days of week from result set
            List busyDayOfWeeks = new ArrayList();

            BusinessDayOfWeek busyDayOfWeek = null;

            // Items built from this per-calendar query carry id, day and times but no calendar id.
            // Before such an item goes to updateBusinessDayOfWeek its calendar id must be set,
            // because that method stamps the calendar named on the object.
            while (rset.next()) {
                busyDayOfWeek = new BusinessDayOfWeek();
                busyDayOfWeek.setDayOfWeek(rset.getInt(1));
                busyDayOfWeek.setFromTime(rset.getString(2));
                busyDayOfWeek.setToTime(rset.getString(3));
                busyDayOfWeek.setId(rset.getString(4));
                busyDayOfWeeks.add(busyDayOfWeek);
            }

            return busyDayOfWeeks;

        } catch (SQLException e) {
            log.fatal("Unable to getBusiness Day Of Week s ", e);
            throw new MFFoundationException("Unable to get Business Day Of Week s ");

        } catch (Exception ee) {
            log.fatal("Unable to get Business Day Of Week s ", ee);
            throw new MFFoundationException("Unable to getBusiness Day Of Week s ");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches one day-of-week row by its own ID and returns null when none matches. Unlike the
     * list reader it fills the calendar id from the row, which deleteBusinessDayOfWeek relies on
     * to know which calendar to stamp.
     */
    public BusinessDayOfWeek getBusinessDayOfWeek(String id, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Business Day Of Week by #" + id);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql =
                    new StringBuilder(" SELECT DAY_OF_WEEK, START_TIME,END_TIME,CALENDAR_ID FROM  ")
                            .append(getSchema()).append("WF_BUSYDAYOFWEEK WHERE ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, id);
            rset = stmt.executeQuery();
            //Read calendar day of week from result set
            List busyDayOfWeeks = new ArrayList();

            BusinessDayOfWeek busyDayOfWeek = null;

            // A fresh object per row, so the last matching row wins; with no row busyDayOfWeek
            // stays null and null is what the method returns.
            while (rset.next()) {
                busyDayOfWeek = new BusinessDayOfWeek();
                busyDayOfWeek.setDayOfWeek(rset.getInt(1));
                busyDayOfWeek.setFromTime(rset.getString(2));
                busyDayOfWeek.setToTime(rset.getString(3));
                busyDayOfWeek.setCalendarId(rset.getString(4));
                busyDayOfWeek.setId(id);
            }

            return busyDayOfWeek;

        } catch (SQLException e) {
            log.fatal("Unable to getBusiness Day Of Week by #" + id, e);
            throw new MFFoundationException("Unable to get Business Day Of Week by #" + id);

        } catch (Exception ee) {
            log.fatal("Unable to get Business Day Of Week by #" + id, ee);
            throw new MFFoundationException("Unable to getBusiness Day Of Week by #" + id);

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Retrieve a list of all the busy dates applicable to the calendar, sorted
     * by busy date and start time.
     *
     * @return List a List of BusinessCalendarDate objects defined to this
     *         calendar
     * @throws MFFoundationException On unexpected error condition
     */
    public List getBusinessCalendarDates(String calendarId, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Business Calendar Dates");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            // The WHERE clause pins a single calendar, so the leading CALENDAR_ID sort key has no
            // effect and the rows come back ordered by BUSYDATE and then START_TIME.
            StringBuilder sql =
                    new StringBuilder(" SELECT BUSYDATE, START_TIME,END_TIME,ID FROM  ")
                            .append(getSchema())
                            .append(
                                    "WF_BUSYCALENDARDATE  WHERE CALENDAR_ID =?  ORDER BY CALENDAR_ID,BUSYDATE,START_TIME ASC");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();
            //Read calendar dates from result set
            List busyCalendarDates = new ArrayList();

            BusinessCalendarDate busyCalendarDate = null;

            // As with days of week, these list items get no calendar id; only
            // getBusinessCalendarDate fills it from the row.
            while (rset.next()) {
                busyCalendarDate = new BusinessCalendarDate();
                busyCalendarDate.setDate(rset.getString(1));
                busyCalendarDate.setFromTime(rset.getString(2));
                busyCalendarDate.setToTime(rset.getString(3));
                busyCalendarDate.setId(rset.getString(4));
                busyCalendarDates.add(busyCalendarDate);
            }

            return busyCalendarDates;

        } catch (SQLException e) {
            log.fatal("Unable to get Business Calendar Dates", e);
            throw new MFFoundationException("Unable to get Business Calendar Dates");

        } catch (Exception ee) {
            log.fatal("Unable to get Business Calendar Dates  ", ee);
            throw new MFFoundationException("Unable to get Business Calendar Dates");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches one busy date by its ID, or returns null when none exists; it sets the calendar id
     * from the row so deleteBusinessCalendarDate can stamp the right calendar before the row
     * disappears.
     */
    public BusinessCalendarDate getBusinessCalendarDate(String id, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Business Calendar Date by #" + id);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(
                    " SELECT BUSYDATE, START_TIME,END_TIME,CALENDAR_ID FROM  ").append(getSchema()).append(
                    "WF_BUSYCALENDARDATE  WHERE ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, id);
            rset = stmt.executeQuery();
            //Read calendar date from result set
            List busyCalendarDates = new ArrayList();

            BusinessCalendarDate busyCalendarDate = null;

            while (rset.next()) {
                busyCalendarDate = new BusinessCalendarDate();
                busyCalendarDate.setDate(rset.getString(1));
                busyCalendarDate.setFromTime(rset.getString(2));
                busyCalendarDate.setToTime(rset.getString(3));
                busyCalendarDate.setCalendarId(rset.getString(4));
                busyCalendarDate.setId(id);
            }

            return busyCalendarDate;

        } catch (SQLException e) {
            log.fatal("Unable to get Business Calendar Date by #" + id, e);
            throw new MFFoundationException("Unable to get Business Calendar Date by #" + id);

        } catch (Exception ee) {
            log.fatal("Unable to get Business Calendar Date by #" + id, ee);
            throw new MFFoundationException("Unable to get Business Calendar Date by #" + id);

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lists a calendar's holiday ranges in FROM_DATE order; each range carries from date, to date
     * and id but no calendar id, and an unknown calendar yields an empty list rather than an
     * error.
     */
    public List getHolidayRangesOfCalendar(String calendarId, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Holiday Range Of Calendars");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT FROM_DATE, TO_DATE,ID FROM  ").append(
                    getSchema()).append(
                    "WF_HOLIDAY_RANGE  WHERE CALENDAR_ID =? ORDER BY CALENDAR_ID,FROM_DATE ASC");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            rset = stmt.executeQuery();
            //Read holiday ranges from result set
            List holidayRanges = new ArrayList();

            HolidayRange holidayRange = null;

            // One HolidayRange per row, appended in query order; the dates are copied as strings
            // with no parsing or validation.
            while (rset.next()) {
                holidayRange = new HolidayRange();
                holidayRange.setFromDate(rset.getString(1));
                holidayRange.setToDate(rset.getString(2));
                holidayRange.setId(rset.getString(3));
                holidayRanges.add(holidayRange);
            }

            return holidayRanges;

        } catch (SQLException e) {
            log.fatal("Unable to get  Holiday Range Of Calendars", e);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendars");

        } catch (Exception ee) {
            log.fatal("Unable to get B Holiday Range Of Calendars", ee);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendars");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches one holiday range by ID together with its calendar id, or returns null when absent;
     * deleteHolidayRange reads it first for that calendar id.
     */
    public HolidayRange getHolidayRange(String id, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Holiday Range Of Calendar by #" + id);
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT FROM_DATE, TO_DATE,CALENDAR_ID FROM  ")
                    .append(getSchema()).append("WF_HOLIDAY_RANGE WHERE ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, id);
            rset = stmt.executeQuery();
            //Read holiday range from result set
            List holidayRanges = new ArrayList();

            HolidayRange holidayRange = null;

            while (rset.next()) {
                holidayRange = new HolidayRange();
                holidayRange.setFromDate(rset.getString(1));
                holidayRange.setToDate(rset.getString(2));
                holidayRange.setCalendarId(rset.getString(3));
                holidayRange.setId(id);
            }

            return holidayRange;

        } catch (SQLException e) {
            log.fatal("Unable to get  Holiday Range Of Calendar by #" + id, e);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendar by #" + id);

        } catch (Exception ee) {
            log.fatal("Unable to get B Holiday Range Of Calendar by #" + id, ee);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendar  by #" + id);

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Create a calendar in the store with the given parameters.
     *
     * @param busiCalendar The calendar to create
     * @param conn The database connection
     * @throws MFFoundationException On unexpected error condition
     */
    public void createCalendar(BusinessCalendarVO busiCalendar, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("create new business calendar #" + busiCalendar.getCalendarName());
        }

        // The caller supplies CALENDAR_ID and LAST_UPDATE_DATE; unlike the child rows, no sequence
        // number is drawn here, so the id's uniqueness rests on the caller and on the table
        // definition. A rejected insert surfaces as MFFoundationException.
        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  ").append(getSchema()).append("WF_CALENDAR(");
            sql.append(" CALENDAR_ID,NAME,DESCRIPTION,LAST_UPDATE_DATE)");
            sql.append(" VALUES(?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, busiCalendar.getCalendarId());
            stmt.setString(2, busiCalendar.getCalendarName());
            stmt.setString(3, busiCalendar.getDescription());
            stmt.setLong(4, busiCalendar.getLastUpdateDate());
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to create new business calendar #" + busiCalendar.getCalendarName(), e);
            throw new MFFoundationException("Unable to create new business calendar #"
                    + busiCalendar.getCalendarName());
        } catch (Exception ee) {
            log.fatal("Unable to create new business calendar #" + busiCalendar.getCalendarName(), ee);
            throw new MFFoundationException("Unable to create new business calendar #"
                    + busiCalendar.getCalendarName());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Overwrites name, description and LAST_UPDATE_DATE of the row whose id matches the VO. The
     * update count is not examined, so an unknown id changes nothing and raises no error. The
     * timestamp comes from the VO, not from the clock as it does in the child-row writers.
     */
    public void updateCalendar(BusinessCalendarVO busiCalendar, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("update business calendar #" + busiCalendar.getCalendarName());
        }

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE  ").append(getSchema()).append("WF_CALENDAR SET ");
            sql.append(" NAME=?,DESCRIPTION=?,LAST_UPDATE_DATE=? WHERE CALENDAR_ID =? ");

            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, busiCalendar.getCalendarName());
            stmt.setString(2, busiCalendar.getDescription());
            stmt.setLong(3, busiCalendar.getLastUpdateDate());
            stmt.setString(4, busiCalendar.getCalendarId());
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to update business calendar #" + busiCalendar.getCalendarName(), e);
            throw new MFFoundationException("Unable to update business calendar #"
                    + busiCalendar.getCalendarName());
        } catch (Exception ee) {
            log.fatal("Unable to update business calendar #" + busiCalendar.getCalendarName(), ee);
            throw new MFFoundationException("Unable to update business calendar #"
                    + busiCalendar.getCalendarName());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets only LAST_UPDATE_DATE. Every child-row writer in this class calls it with
     * System.currentTimeMillis(), so the column then holds milliseconds since the epoch. A null
     * calendarId matches no row, since an SQL comparison with NULL is never true, and the call
     * completes without error. It writes nothing to the SQL log.
     */
    public void updateCalendarUpdateDate(String calendarId, long updateDate, Connection conn) throws MFFoundationException {

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE  ").append(getSchema()).append("WF_CALENDAR SET ");
            sql.append(" LAST_UPDATE_DATE=? WHERE CALENDAR_ID =? ");

            stmt = conn.prepareStatement(sql.toString());
            stmt.setLong(1, updateDate);
            stmt.setString(2, calendarId);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to update business calendar last update date", e);
            throw new MFFoundationException("Unable to update business calendar last update date");
        } catch (Exception ee) {
            log.fatal("Unable to update business calendar last update date", ee);
            throw new MFFoundationException("Unable to update business calendar last update date");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Delete a calendar from the system.
     *
     * @param calendarId The calendar to delete
     * @param conn The database connection
     * @throws MFFoundationException On unexpected error condition
     */
    public void deleteCalendar(String calendarId, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete business calendar #" + calendarId);
        }

        PreparedStatement stmt = null;
        try {
            // Deletes the calendar row first and then its busy dates, holiday ranges and days of
            // week: four statements, in that order, on the same connection. An unknown id makes
            // all four delete nothing without error. If a later delete fails, the earlier ones
            // have already run, and whether they persist depends on the caller's transaction.
            String sql = new StringBuilder(" DELETE FROM  ").append(getSchema()).append(
                    "WF_CALENDAR WHERE CALENDAR_ID=? ").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            stmt.executeUpdate();

            // Each statement is closed before the variable is reused for the next one, because the
            // finally block can only see and close the last statement assigned.
            stmt.close();
            sql = new StringBuilder(" DELETE FROM ").append(getSchema()).append(
                    "WF_BUSYCALENDARDATE  WHERE CALENDAR_ID=?").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            stmt.executeUpdate();

            stmt.close();
            sql = new StringBuilder(" DELETE FROM ").append(getSchema()).append(
                    "WF_HOLIDAY_RANGE WHERE CALENDAR_ID=? ").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            stmt.executeUpdate();

            stmt.close();
            sql = new StringBuilder(" DELETE FROM  ").append(getSchema()).append(
                    "WF_BUSYDAYOFWEEK WHERE CALENDAR_ID=? ").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            stmt.executeUpdate();

        } catch (SQLException e) {
            log.fatal("Unable to delete business calendar #" + calendarId, e);
            throw new MFFoundationException("Unable to update business calendar #" + calendarId);
        } catch (Exception ee) {
            log.fatal("Unable to delete business calendar #" + calendarId, ee);
            throw new MFFoundationException("Unable to delete business calendar #" + calendarId);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Create a business calendar date in the store with the given parameters.
     *
     * @param busyCalendarDate The calendar date to create
     * @throws MFFoundationException On unexpected error condition
     */
    public void createBusinessCalendarDate(BusinessCalendarDate busyCalendarDate, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("create new Business Calendar Date #" + busyCalendarDate.getDate());
        }

        PreparedStatement stmt = null;
        try {
            // The new ID is drawn from the sq_busycalendardate sequence on the same connection
            // before the insert is prepared; any ID already on the argument is ignored, while the
            // calendar id, date and times are taken from it as given.
            String newID = IDGeneratorHelper.getNextSeqNo("sq_busycalendardate", conn);

            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  ").append(getSchema()).append("WF_BUSYCALENDARDATE(");
            sql.append(" CALENDAR_ID,BUSYDATE, START_TIME,END_TIME,ID)");
            sql.append(" VALUES(?,?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, busyCalendarDate.getCalendarId());
            stmt.setString(2, busyCalendarDate.getDate());
            stmt.setString(3, busyCalendarDate.getFromTime());
            stmt.setString(4, busyCalendarDate.getToTime());
            stmt.setString(5, newID);
            stmt.executeUpdate();
            
            // Stamps the owning calendar only after the insert has succeeded; if the insert
            // throws, the stamp is skipped. A failure inside the stamp arrives as
            // MFFoundationException, which the generic catch below logs again and replaces with
            // this method's message.
            this.updateCalendarUpdateDate(busyCalendarDate.getCalendarId(), System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to create new Business Calendar Date #" + busyCalendarDate.getDate(), e);
            throw new MFFoundationException("Unable to create new Business Calendar Date #" + busyCalendarDate.getDate());
        } catch (Exception ee) {
            log.fatal("Unable to create new Business Calendar Date #" + busyCalendarDate.getDate(), ee);
            throw new MFFoundationException("Unable to create new Business Calendar Date #" + busyCalendarDate.getDate());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Updates date and times of the row with this ID and never changes its CALENDAR_ID, yet the
     * calendar stamped afterwards is the one named on the argument. Callers must therefore set it
     * to the row's own calendar; an object taken from getBusinessCalendarDates lacks it, and then
     * no calendar is stamped.
     */
    public void updateBusinessCalendarDate(BusinessCalendarDate busyCalendarDate, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("update Business Calendar Date #");
        }

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE ").append(getSchema()).append("WF_BUSYCALENDARDATE SET ");
            sql.append(" BUSYDATE=?, START_TIME=?,END_TIME=? WHERE ID=?");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, busyCalendarDate.getDate());
            stmt.setString(2, busyCalendarDate.getFromTime());
            stmt.setString(3, busyCalendarDate.getToTime());
            stmt.setString(4, busyCalendarDate.getId());
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(busyCalendarDate.getCalendarId(), System.currentTimeMillis(), conn);


        } catch (SQLException e) {
            log.fatal("Unable to update Business Calendar Date #", e);
            throw new MFFoundationException("Unable to create new Business Calendar Date #");
        } catch (Exception ee) {
            log.fatal("Unable to update Business Calendar Date #", ee);
            throw new MFFoundationException("Unable to update Business Calendar Date #");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void deleteBusinessCalendarDate(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete Business Calendar Date #");
        }

        PreparedStatement stmt = null;
        try {
            // The row is read before the delete because once it is gone its calendar id can no
            // longer be found. If no row has this id, calendarId stays null, the delete removes
            // nothing, and the stamp matches no row.
            BusinessCalendarDate obj = getBusinessCalendarDate(id, conn);
            String calendarId = null;
            if(obj != null) {
                calendarId = obj.getCalendarId();
            }
            
            String sql = new StringBuilder(" DELETE FROM ").append(getSchema()).append(
                    "WF_BUSYCALENDARDATE  WHERE ID=?").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, id);
            stmt.executeUpdate();
            
            // Runs after the delete has succeeded, so the calendar's LAST_UPDATE_DATE moves only
            // when the delete statement itself did not fail.
            this.updateCalendarUpdateDate(calendarId, System.currentTimeMillis(), conn);
        } catch (SQLException e) {
            log.fatal("Unable to delete Business Calendar Date #", e);
            throw new MFFoundationException("Unable to delete new Business Calendar Date #");
        } catch (Exception ee) {
            log.fatal("Unable to delete Business Calendar Date #", ee);
            throw new MFFoundationException("Unable to delete Business Calendar Date #");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void createBusinessDayOfWeek(BusinessDayOfWeek busyDayOfWeek, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("create new day of week #" + busyDayOfWeek.getDayOfWeek());
        }

        PreparedStatement stmt = null;
        try {
            // The ID comes from the sq_busydayofweek sequence. DAY_OF_WEEK is written with setInt
            // exactly as given, and no range check is applied here.
            String newID = IDGeneratorHelper.getNextSeqNo("sq_busydayofweek", conn);

            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  ").append(getSchema()).append("WF_BUSYDAYOFWEEK(");
            sql.append(" CALENDAR_ID,DAY_OF_WEEK, START_TIME,END_TIME,ID)");
            sql.append(" VALUES(?,?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, busyDayOfWeek.getCalendarId());
            stmt.setInt(2, busyDayOfWeek.getDayOfWeek());
            stmt.setString(3, busyDayOfWeek.getFromTime());
            stmt.setString(4, busyDayOfWeek.getToTime());
            stmt.setString(5, newID);
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(busyDayOfWeek.getCalendarId(), System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            // When debug logging is on, the stack trace is also printed to standard error in
            // addition to the fatal log entry.
            if (log.isDebugEnabled())
                e.printStackTrace();
            log.fatal("Unable to create new day of week #" + busyDayOfWeek.getDayOfWeek(), e);
            throw new MFFoundationException("Unable to create new day of week #"
                    + busyDayOfWeek.getDayOfWeek());
        } catch (Exception ee) {
            if (log.isDebugEnabled())
                ee.printStackTrace();
            log.fatal("Unable to create new day of week #" + busyDayOfWeek.getDayOfWeek(), ee);
            throw new MFFoundationException("Unable to create new day of week #"
                    + busyDayOfWeek.getDayOfWeek());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Updates day, start time and end time of the row with this ID. As with the busy-date update,
     * the calendar stamped is the one set on the argument, which objects from
     * getBusinessDayOfWeeksOfCalendar do not carry.
     */
    public void updateBusinessDayOfWeek(BusinessDayOfWeek busyDayOfWeek, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("update day of week #");
        }

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE  ").append(getSchema()).append("WF_BUSYDAYOFWEEK SET ");
            sql.append(" DAY_OF_WEEK=?, START_TIME=?,END_TIME=? WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setInt(1, busyDayOfWeek.getDayOfWeek());
            stmt.setString(2, busyDayOfWeek.getFromTime());
            stmt.setString(3, busyDayOfWeek.getToTime());
            stmt.setString(4, busyDayOfWeek.getId());
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(busyDayOfWeek.getCalendarId(), System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to update day of week #", e);
            throw new MFFoundationException("Unable to update day of week #");
        } catch (Exception ee) {
            log.fatal("Unable to update day of week #", ee);
            throw new MFFoundationException("Unable to update day of week #");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void deleteBusinessDayOfWeek(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete day of week #" + id);
        }

        PreparedStatement stmt = null;
        try {
            // Looks the row up first so its calendar id survives the delete and can be stamped; an
            // unknown id leads to an empty delete and a stamp that matches nothing.
            BusinessDayOfWeek obj = getBusinessDayOfWeek(id, conn);
            String calendarId = null;
            if(obj != null) {
                calendarId = obj.getCalendarId();
            }
            String sql = new StringBuilder(" DELETE FROM  ").append(getSchema()).append(
                    "WF_BUSYDAYOFWEEK WHERE ID=? ").toString();
            stmt = conn.prepareStatement(sql);
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, id);
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(calendarId, System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to delete day of week #" + id, e);
            throw new MFFoundationException("Unable to delete day of week #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to delete day of week #" + id, ee);
            throw new MFFoundationException("Unable to delete day of week #" + id);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Create a holiday range in the store with the given parameters.
     *
     * @param holidayRange The holiday range to create
     * @throws MFFoundationException On unexpected error condition
     */
    public void createHolidayRange(HolidayRange holidayRange, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("create new holiday Range #" + holidayRange.getFromDate() + " to "
                    + holidayRange.getToDate());
        }

        PreparedStatement stmt = null;
        try {
            // The ID comes from the sq_holidayrange sequence. From and to dates are stored as the
            // strings given, and nothing here checks that the from date precedes the to date.
            String newID = IDGeneratorHelper.getNextSeqNo("sq_holidayrange", conn);

            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO  ").append(getSchema()).append("WF_HOLIDAY_RANGE(");
            sql.append(" CALENDAR_ID,FROM_DATE,TO_DATE,ID)");
            sql.append(" VALUES(?,?,?,?)");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, holidayRange.getCalendarId());
            stmt.setString(2, holidayRange.getFromDate());
            stmt.setString(3, holidayRange.getToDate());
            stmt.setString(4, newID);
            stmt.executeUpdate();
            
            // Stamps the calendar named on the range after the insert; a range with no calendar id
            // is still inserted, and the stamp then touches no row.
            this.updateCalendarUpdateDate(holidayRange.getCalendarId(), System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to create new day of week #" + holidayRange.getFromDate() + " to "
                    + holidayRange.getToDate(), e);
            throw new MFFoundationException("Unable to create new day of week #"
                    + holidayRange.getFromDate() + " to " + holidayRange.getToDate());
        } catch (Exception ee) {
            log.fatal("Unable to create new day of week #" + holidayRange.getFromDate() + " to "
                    + holidayRange.getToDate(), ee);
            throw new MFFoundationException("Unable to create new day of week #"
                    + holidayRange.getFromDate() + " to " + holidayRange.getToDate());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Changes only the two dates of the row with this ID; the calendar id on the argument decides
     * which calendar gets stamped, since the row's own CALENDAR_ID is neither read nor changed.
     */
    public void updateHolidayRange(HolidayRange holidayRange, Connection conn) throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("update holiday Range #");
        }

        PreparedStatement stmt = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(" UPDATE ").append(getSchema()).append("WF_HOLIDAY_RANGE SET ");
            sql.append(" FROM_DATE=?,TO_DATE=? WHERE ID=? ");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, holidayRange.getFromDate());
            stmt.setString(2, holidayRange.getToDate());
            stmt.setString(3, holidayRange.getId());
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(holidayRange.getCalendarId(), System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to update day of week #", e);
            throw new MFFoundationException("Unable to update day of week #");
        } catch (Exception ee) {
            log.fatal("Unable to update day of week #", ee);
            throw new MFFoundationException("Unable to update day of week #");
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void deleteHolidayRange(String id, Connection conn) throws MFFoundationException {
        if (log.isDebugEnabled()) {
            log.debug("delete holiday Range #" + id);
        }

        PreparedStatement stmt = null;
        try {
            // Reads the range before deleting it to learn its calendar id, which the later stamp
            // needs; a missing range leaves calendarId null, so both the delete and the stamp
            // affect nothing.
            HolidayRange obj = getHolidayRange(id, conn);
            String calendarId = null;
            if(obj != null) {
                calendarId = obj.getCalendarId();
            }
            String sql = new StringBuilder(" DELETE FROM ").append(getSchema()).append(
                    "WF_HOLIDAY_RANGE WHERE ID=? ").toString();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, id);
            stmt.executeUpdate();
            
            this.updateCalendarUpdateDate(calendarId, System.currentTimeMillis(), conn);

        } catch (SQLException e) {
            log.fatal("Unable to delete day of week #" + id, e);
            throw new MFFoundationException("Unable to delete day of week #" + id);
        } catch (Exception ee) {
            log.fatal("Unable to delete day of week #" + id, ee);
            throw new MFFoundationException("Unable to delete day of week #" + id);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns a calendar's busy dates whose BUSYDATE falls in the half-open window from startTime
     * (included) to endTime (excluded). Both bounds are bound as strings, so the comparison
     * follows the column's own ordering. For a window start S and end E, a date equal to S is
     * returned and one equal to E is not, so two windows sharing a boundary never both report that
     * date.
     */
    public List getBusinessCalendarDatesByTime(String calendarId, String startTime, String endTime, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Business Calendar Dates by Time");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql =
                    new StringBuilder(" SELECT BUSYDATE, START_TIME,END_TIME,ID FROM  ")
                            .append(getSchema())
                            .append(
                                    "WF_BUSYCALENDARDATE  WHERE CALENDAR_ID=? AND BUSYDATE>=? AND BUSYDATE<?  ORDER BY CALENDAR_ID,BUSYDATE,START_TIME ASC");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            stmt.setString(1, calendarId);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            rset = stmt.executeQuery();
            //Read calendar dates from result set
            List busyCalendarDates = new ArrayList();

            BusinessCalendarDate busyCalendarDate = null;

            // These items, like those from the unfiltered list reader, carry no calendar id.
            while (rset.next()) {
                busyCalendarDate = new BusinessCalendarDate();
                busyCalendarDate.setDate(rset.getString(1));
                busyCalendarDate.setFromTime(rset.getString(2));
                busyCalendarDate.setToTime(rset.getString(3));
                busyCalendarDate.setId(rset.getString(4));
                busyCalendarDates.add(busyCalendarDate);
            }

            return busyCalendarDates;

        } catch (SQLException e) {
            log.fatal("Unable to get Business Calendar Dates By Time", e);
            throw new MFFoundationException("Unable to get Business Calendar Dates By Time");

        } catch (Exception ee) {
            log.fatal("Unable to get Business Calendar Dates By Time", ee);
            throw new MFFoundationException("Unable to get Business Calendar Dates By Time");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Selects holiday ranges that overlap the half-open window: a range qualifies when it ends on
     * or after startTime and begins before endTime. With window start S and end E, a range ending
     * exactly at S is included, a range starting exactly at E is not, and a range running from
     * before S to after E qualifies because both tests hold.
     */
    public List getHolidayRangesByTime(String calendarId, String startTime, String endTime, Connection conn)
            throws MFFoundationException {

        if (log.isDebugEnabled()) {
            log.debug("try to get Holiday Range Of Calendars By Time");
        }

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            StringBuilder sql = new StringBuilder(" SELECT FROM_DATE, TO_DATE,ID FROM  ").append(
                    getSchema()).append(
                    "WF_HOLIDAY_RANGE  WHERE CALENDAR_ID =? AND (TO_DATE>=? AND FROM_DATE<?) ORDER BY CALENDAR_ID,FROM_DATE ASC");
            stmt = conn.prepareStatement(sql.toString());
            if (sqlLog.isDebugEnabled()) {
                sqlLog.debug(sql.toString());
            }
            // startTime binds to the TO_DATE test and endTime to the FROM_DATE test, in that
            // order.
            stmt.setString(1, calendarId);
            stmt.setString(2, startTime);
            stmt.setString(3, endTime);
            rset = stmt.executeQuery();
            //Read holiday ranges from result set
            List holidayRanges = new ArrayList();

            HolidayRange holidayRange = null;

            // Each overlapping range is returned whole, with its stored from and to dates, not
            // clipped to the window.
            while (rset.next()) {
                holidayRange = new HolidayRange();
                holidayRange.setFromDate(rset.getString(1));
                holidayRange.setToDate(rset.getString(2));
                holidayRange.setId(rset.getString(3));
                holidayRanges.add(holidayRange);
            }

            return holidayRanges;

        } catch (SQLException e) {
            log.fatal("Unable to get  Holiday Range Of Calendars By Time", e);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendars By Time");

        } catch (Exception ee) {
            log.fatal("Unable to get B Holiday Range Of Calendars By Time", ee);
            throw new MFFoundationException("Unable to get  Holiday Range Of Calendars By Time");

        } finally {
            try {
                if (rset != null) {
                    rset.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
