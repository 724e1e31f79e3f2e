/*
 * Answers named calendar service requests. It does working-time arithmetic against a business
 * calendar, passes calendar, weekly-period, dated-period and holiday records through to the
 * database store, and recomputes deadlines after a calendar changes. The arithmetic methods load a
 * BusinessCalendarVO from the in-memory store and walk forward one yyyyMMdd day at a time.
 * Holidays are skipped, dated entries take precedence over the weekly schedule, and each period's
 * HHmm strings are joined to the day and parsed by the helpers near the end.
 * refreshCalendarRequest queues a refresh that refreshCalendar later carries out, reloading the
 * cached calendar before it recomputes any instance.
 */
package com.gallarel.engine.service.calendar;

import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.api.identity.MFUser;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceDAO;
import com.gallarel.engine.foundation.activityinstance.ActivityInstanceStore;
import com.gallarel.engine.foundation.calendar.CalendarDAO;
import com.gallarel.engine.foundation.calendar.CalendarNotExist;
import com.gallarel.engine.foundation.calendar.db.CalendarStore;
import com.gallarel.engine.foundation.calendar.memory.CalendarMemoryStore;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;
import com.gallarel.engine.foundation.domain.DataStruct;
import com.gallarel.engine.foundation.domain.ProcessInstanceVO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceDAO;
import com.gallarel.engine.foundation.processinstance.ProcessInstanceStore;
import com.gallarel.engine.foundation.template.TemplateDAO;
import com.gallarel.engine.foundation.template.db.TemplateDBStore;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.engine.service.MFServiceBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.engine.service.async.AsyncServiceConstants;
import com.gallarel.engine.service.async.AsyncServiceRequest;
import com.gallarel.engine.service.async.MDBMessageSender;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.util.EngineUtil;
import com.gallarel.template.object.activity.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance fields, only the two static loggers and NEXT_TIME, so each request works on
 * its own connection, cloned timestamps and freshly built formatters.
 */
public class BusinessCalendarBean extends MFServiceBean {

	/**
	 * Both loggers use the same MatrixLogic category; eLog carries the step-by-step traces of the
	 * time walks and log carries everything else, so both are switched by one logging setting.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log eLog = LogFactory.getLog("MatrixLogic");
	public String getName() {
		return "ProcessTmpl";
	}

	/**
	 * Dispatches on the exact, case-sensitive service name; a null service name throws at the
	 * first equals call instead of reaching the 402 reply. Several names say Busy while the
	 * methods they reach say Business, so callers must use the strings exactly as matched here.
	 */
	public ServiceResponse handleRequest(ServiceRequest request) {
		String service = request.getService();
		if (service.equals("GetExpiredTimeByTime")) {
			return getExpiredTimeByTime(request);
		} else if (service.equals("GetExpiredTimeByDay")) {
			return getExpiredTimeByDay(request);
		} else if (service.equals("RefreshCalendar")) {
			return refreshCalendar(request);
		} else if (service.equals("RefreshCalendarRequest")) {
			return refreshCalendarRequest(request);
		} else if (service.equals("GetCalendars")) {
			return getCalendars(request);
		} else if (service.equals("CreateCalendar")) {
			return createCalendar(request);
		} else if (service.equals("UpdateCalendar")) {
			return updateCalendar(request);
		} else if (service.equals("DeleteCalendar")) {
			return deleteCalendar(request);
		} else if (service.equals("GetCalendar")) {
			return getCalendarById(request);
		}else if (service.equals("CreateBusyDayOfWeek")) {
			return createBusinessDayOfWeek(request);
		}else if (service.equals("CreateHolidayRange")) {
			return createHolidayRange(request);
		}else if (service.equals("CreateBusyCalendarDate")) {
			return createBusinessCalendarDate(request);
		}else if (service.equals("UpdateBusyDayOfWeek")) {
			return updateBusinessDayOfWeek(request);
		}else if (service.equals("UpdateHolidayRange")) {
			return updateHolidayRange(request);
		}else if (service.equals("UpdateBusyCalendarDate")) {
			return updateBusinessCalendarDate(request);
		}else if (service.equals("DeleteBusyDayOfWeek")) {
			return deleteBusinessDayOfWeek(request);
		}else if (service.equals("DeleteHolidayRange")) {
			return deleteHolidayRange(request);
		}else if (service.equals("DeleteBusyCalendarDate")) {
			return deleteBusinessCalendarDate(request);
		}else if (service.equals("GetBusyDayOfWeek")) {
			return getBusinessDayOfWeek(request);
		}else if (service.equals("GetHolidayRange")) {
			return getHolidayRange(request);
		}else if (service.equals("GetBusyCalendarDate")) {
			return getBusinessCalendarDate(request);
		}
		else if (service.equals("GetWorkingDay")) {
			return getWorkingDay(request);
		}else if (service.equals("GetWorkingTime")) {
			return getWorkingTime(request);
		}else if (service.equals("CheckIsHoliday")) {
			return isHoliday(request);
		}else if (service.equals("CheckIsWorkDay")) {
			return isWorkDay(request);
		}
		// Any name not matched above gets code 402 with the localized invalid-service text
		// followed by the rejected name.
		return new ServiceResponse(402, MFMessage.getInstance().get(
				"Common.InvalidService")
				+ ": " + service);
	}

	/**
	 * Returns, as ReturnTime, the instant at which TimeLength minutes of working time have passed
	 * after StartTime, counting only time inside the calendar's periods and skipping holidays. It
	 * replies 404 for missing input, 415 when the calendar id is unknown to the memory store, 561
	 * when the calendar has no working days, and 412 for any other exception.
	 */
	private ServiceResponse getExpiredTimeByTime(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get expired time been called ");
		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or invalid calendar Id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			String timeLengthStr = request.getInputParameterStr("TimeLength");
			if (timeLengthStr == null || timeLengthStr.trim().length() == 0) {
				log.error(" missing or invalid time length");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			Object startTimeObj = request.getInputParameterObj("StartTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			// A StartTime that is not a Timestamp throws ClassCastException here, which the outer
			// catch turns into a 412 reply.
			Timestamp startTime = (Timestamp)startTimeObj;
			log.debug("the input parameters, calendarId:" + calendarId + ",start time:" + startTime + ", time length:" + timeLengthStr);
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				// A non-numeric TimeLength throws NumberFormatException inside the inner try; only
				// CalendarNotExist is caught there, so the finally block closes the connection and
				// the outer catch replies 412.
				long timeLength = Long.valueOf(timeLengthStr).longValue();
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				// calendarDates maps a yyyyMMdd day string to the List of BusinessCalendarDate
				// periods defined for that specific day, and calendarLongs maps the same keys to a
				// Long day total that is compared directly with the millisecond budget below.
				HashMap calendarDates = calendarVO.getBusinessCalendarDates();
				log.debug("the special work days:" + calendarDates.keySet());
				HashMap calendarLongs = calendarVO.getBusinessCalendarLongs();
				// dayOfWeeks maps an Integer Calendar.DAY_OF_WEEK value to the List of
				// BusinessDayOfWeek periods for that weekday, and dayOfWeekLongs holds each
				// weekday's Long total in the same milliseconds; holidays is a Set of yyyyMMdd
				// strings.
				HashMap dayOfWeeks = calendarVO.getBusinessDayOfWeeks();
				log.debug("the week work days:" + dayOfWeeks.keySet());
				HashMap dayOfWeekLongs = calendarVO.getBusinessDayOfWeekLongs();
				Set holidays = calendarVO.getHolidays();
				log.debug("the holiday:" + holidays);
				// The walk starts from a clone because getNextDay moves the Timestamp it is given
				// forward in place, which would otherwise change the caller's StartTime object.
				Timestamp currentTime = (Timestamp)startTime.clone();
				// Converts minutes into the milliseconds that every period length below is
				// measured in; for example a TimeLength of 90 gives 90 × 60 × 1000 = 5,400,000.
				long agreementValue = (timeLength * 60L * 1000L);
				
				// False only while the start day is being handled, when just the part of each
				// period after currentTime may count. Once true, whole-day totals from the Long
				// maps can be used. It is set only after a day goes through the weekly branch;
				// holidays and dated days leave it as it is.
				boolean isNewDay = false;
				// With neither weekly nor dated periods, no day could ever consume any of the
				// budget, and the loop below would keep stepping to the next day without end, so
				// such a calendar is rejected with 561 up front. A zero or negative TimeLength
				// skips this check and returns StartTime unchanged.
				if(agreementValue > 0 && dayOfWeeks.isEmpty() && calendarDates.isEmpty()) {
					log.error("the calendar:" + calendarId + " has no work days");
					return new ServiceResponse(561,
							MFMessage.getInstance().get("Calendar.InvalidCalendar"));
				}
				// Each pass handles the day that currentTime falls on and either uses up the
				// budget inside that day or moves currentTime to 00:01 of the next day.
				while(agreementValue > 0) {
					String currentDay = getTimestampInYYYYMMDD(currentTime);
					eLog.debug("handle currentTime:" + currentTime + ", the remaining time is:" + agreementValue);
					// A holiday counts no time even if the day also has weekly or dated periods,
					// because this test comes first; the walk jumps to NEXT_TIME (00:01) of the
					// following day.
					if(holidays.contains(currentDay)) {
						eLog.debug("the current day is holiday");
						String nextDay = getNextDay(currentTime);
						currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
						continue;
					}
					// Weekly periods apply only to days that have no dated entry, since a dated
					// entry for the day replaces the weekly schedule entirely.
					if(!calendarDates.containsKey(currentDay)) {
						eLog.debug("the current day is week work day..");
						Calendar curCalendar = convertToCalendar(currentDay, "yyyyMMdd");
						// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so weekly entries must
						// be keyed by Integers in that range to be found.
						Integer weekDay = new Integer(curCalendar.get(Calendar.DAY_OF_WEEK));
						log.debug("the flag of busyDayOfWeeks.containsKey(weekDay) is:" + dayOfWeeks.containsKey(weekDay));
						if(dayOfWeeks.containsKey(weekDay)) {
							// On the start day each period is clipped to the part after
							// currentTime. Periods are walked in list order, so the list is
							// expected to be sorted by start time without overlaps.
							if(!isNewDay) {
								List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
								Iterator iter1 = dayOfWeeks2.iterator();
								while(iter1.hasNext()) {
									BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
									String fromTimeStr = busyDayOfWeek.getFromTime();
									String toTimeStr = busyDayOfWeek.getToTime();
									// Joins the day string and an HHmm value into yyyyMMddHHmm,
									// for example a from time of 0900 gives 09:00 on that day; the
									// strict parse throws on a malformed time, which ends in 412.
									Timestamp fromDate = convertToTTimestamp(currentDay + fromTimeStr.trim());
									Timestamp toDate = convertToTTimestamp(currentDay + toTimeStr.trim());
									
									log.debug("the from time:" + fromDate + ",the to time:" + toDate);
									long length = 0;
									// A period that has already ended at currentTime contributes
									// nothing; only periods that end later reach the branches
									// below.
									if(currentTime.before(toDate)) {		
										if(currentTime.after(fromDate)) {
											//only the part of this period after the current time counts
											length = toDate.getTime() - currentTime.getTime();
											// The remaining budget fits before the period ends:
											// for example at 10:00 in a 0900–1200 period with
											// 5,400,000 ms left, the available 7,200,000 ms
											// suffices and the result is 11:30.
											if(agreementValue <= length) {
												currentTime = new Timestamp(currentTime.getTime() + agreementValue);
												agreementValue = 0;
												eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
												break;
											}else {
												currentTime = new Timestamp(currentTime.getTime() + length);
												agreementValue = agreementValue - length;
												eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
											}
										}else {
											// currentTime lies before this period, so the period
											// counts in full from fromDate. Example: start 11:00,
											// budget 180 minutes, periods 0900–1200 and 1300–1800.
											// The first period uses 3,600,000 ms and leaves
											// 7,200,000, and the second starts at 13:00 and ends
											// the walk at 15:00.
											length = toDate.getTime() - fromDate.getTime();
											if(agreementValue <= length) {
												currentTime = new Timestamp(fromDate.getTime() + agreementValue);
												agreementValue = 0;
												eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
												break;
											}else {
												currentTime = new Timestamp(fromDate.getTime() + length);
												agreementValue = agreementValue - length;
												eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
											}									
										}									
									}
																		
									// Only after the last period of the day, and only with budget
									// left, does the walk move to 00:01 of the next day; breaking
									// out earlier leaves the budget at zero so the outer loop
									// stops.
									if(agreementValue > 0 && !iter1.hasNext()) {
										String nextDay = getNextDay(currentTime);
										currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
									}									
								}
							}else {
								// On later days the precomputed weekday total lets a whole day be
								// consumed in one subtraction instead of walking its periods.
								long workLength = ((Long)dayOfWeekLongs.get(weekDay)).longValue();	
								
								log.debug("the new week work day, the workLength is:" + workLength);								
								if(agreementValue >= workLength) {
									agreementValue = agreementValue - workLength;
									
									eLog.debug("222the work time length is:" + workLength + ", the remaining time length is:" + agreementValue);
									
									// When the budget is used up exactly by this day, the result
									// is the latest end time among the day's periods, found by
									// comparison, so list order does not matter here.
									if(agreementValue <= 0) {
										List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
										Iterator iter1 = dayOfWeeks2.iterator();
										Timestamp toDate = null;
										while(iter1.hasNext()) {
											BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
											String toTimeStr = busyDayOfWeek.getToTime();										
											Timestamp toDate2 = convertToTTimestamp(currentDay + toTimeStr.trim());
											
											if(toDate == null || toDate2.after(toDate)) {
												toDate = toDate2;
											}										
										}
										currentTime = toDate;
										break;
									}else {
										// Budget remains after a full day, so the walk continues
										// at 00:01 of the next day without walking this day's
										// periods.
										String nextDay = getNextDay(currentTime);
										currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
										continue;
									}
								}else {
									// The budget is smaller than the whole day, so periods are
									// walked from their start times; gaps between periods are not
									// counted, and the answer lands inside the period where the
									// budget runs out.
									List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
									Iterator iter1 = dayOfWeeks2.iterator();
									while(iter1.hasNext()) {
										BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
										String fromTimeStr = busyDayOfWeek.getFromTime();
										String toTimeStr = busyDayOfWeek.getToTime();
										
										Timestamp fromDate = convertToTTimestamp(currentDay + fromTimeStr.trim());
										Timestamp toDate = convertToTTimestamp(currentDay + toTimeStr.trim());
										
										log.debug("the from time:" + fromDate + ",the to time:" + toDate);
										long length = 0;					
		
										length = toDate.getTime() - fromDate.getTime();
										if(agreementValue <= length) {
											currentTime = new Timestamp(fromDate.getTime() + agreementValue);
											agreementValue = 0;
											eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
											break;
										}else {
											currentTime = toDate;
											agreementValue = agreementValue - length;
											eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
										}
										
										if(agreementValue > 0 && !iter1.hasNext()) {
											String nextDay = getNextDay(currentTime);
											currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
										}									
									}
								}
							}
						}else {
							// A weekday with no weekly entry contributes nothing and the walk
							// moves to the next day.
							log.debug("the current day is week work day, but still is special work day");
							String nextDay = getNextDay(currentTime);
							currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
						}
						// Marks that the start day has been passed, so later weekly days use the
						// whole-day totals.
						isNewDay = true;
						
					}else {
						// A dated day is handled like a weekly day, except that timestamps are
						// built from each entry's own getDate() value instead of from currentDay.
						eLog.debug("the current day is special work day");
						// On the start day the dated periods are clipped to the part after
						// currentTime, in the same way as the weekly branch above.
						if(!isNewDay) {
							List calendarDates2 = (List)calendarDates.get(currentDay);
							Iterator iter = calendarDates2.iterator();
							while(iter.hasNext()) {
								BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();
								String fromTimeStr = busyCalendarDate.getFromTime();
								String toTimeStr = busyCalendarDate.getToTime();
								
								Timestamp fromDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + fromTimeStr.trim());
								Timestamp toDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + toTimeStr.trim());
								
								log.debug("the from time:" + fromDate + ",the to time:" + toDate);
								long length = 0;
								if(currentTime.before(toDate)) {		
									if(currentTime.after(fromDate)) {
										//only the part of this period after the current time counts
										length = toDate.getTime() - currentTime.getTime();
										if(agreementValue <= length) {
											currentTime = new Timestamp(currentTime.getTime() + agreementValue);
											agreementValue = 0;
											eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
											break;
										}else {
											currentTime = new Timestamp(currentTime.getTime() + length);
											agreementValue = agreementValue - length;
											eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
										}
									}else {
										length = toDate.getTime() - fromDate.getTime();
										if(agreementValue <= length) {
											currentTime = new Timestamp(fromDate.getTime() + agreementValue);
											agreementValue = 0;
											eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
											break;
										}else {
											currentTime = new Timestamp(fromDate.getTime() + length);
											agreementValue = agreementValue - length;
											eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
										}									
									}									
								}
								
																													
								if(agreementValue > 0 && !iter.hasNext()) {
									String nextDay = getNextDay(currentTime);
									currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
								}									
							}
						}else {													
							// calendarLongs must hold a total for every day present in
							// calendarDates; a missing key gives a null here and a
							// NullPointerException that ends in 412.
							long workLength = ((Long)calendarLongs.get(currentDay)).longValue();	
							// Unlike the weekly branch, an exact match with the day total is
							// walked period by period, which ends at fromDate + length of the last
							// period, that is its end time.
							if(agreementValue <= workLength) {
								List calendarDates2 = (List)calendarDates.get(currentDay);
								Iterator iter = calendarDates2.iterator();
								while(iter.hasNext()) {
									BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();
									String fromTimeStr = busyCalendarDate.getFromTime();
									String toTimeStr = busyCalendarDate.getToTime();
									
									Timestamp fromDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + fromTimeStr.trim());
									Timestamp toDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + toTimeStr.trim());
									
									log.debug("the from time:" + fromDate + ",the to time:" + toDate);
									long length = 0;
		
									length = toDate.getTime() - fromDate.getTime();
									if(agreementValue <= length) {
										currentTime = new Timestamp(fromDate.getTime() + agreementValue);
										agreementValue = 0;
										eLog.debug("the work time length is:" + length + ", the remaining time length is 0");
										break;
									}else {
										currentTime = toDate;
										agreementValue = agreementValue - length;
										eLog.debug("the work time length is:" + length + ", the remaining time length is:" + agreementValue);
									}									
																			
									if(agreementValue > 0 && !iter.hasNext()) {
										String nextDay = getNextDay(currentTime);
										currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
									}									
								}
							}else {
								// The budget exceeds the whole day's total, so the day is consumed
								// in one step and the walk continues at 00:01 of the next day.
								agreementValue = agreementValue - workLength;
								if(agreementValue > 0) {
									String nextDay = getNextDay(currentTime);
									currentTime = convertToTTimestamp(nextDay.trim() + this.NEXT_TIME);
									
									eLog.debug("the work time length is:" + workLength + ", the remaining time length is:" + agreementValue);
									continue;
								}								
							} 
						}						
					}
				}			
				eLog.debug("the expired time is:" + currentTime);
				// The result is returned under the key ReturnTime; on a 561, 415 or 412 reply no
				// time is set.
				response.setReturnData("ReturnTime", currentTime);
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get Process Instance by process instance id",
						wfe);
				return new ServiceResponse(
						415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				// The connection is closed here only when EngineUtil.isGetConnByRequest() is
				// false; when it is true, the connection is left open after the request.
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * An HHmm suffix that, appended to a yyyyMMdd day string, gives 00:01 of that day; the day
	 * walks use it as the point where a new day starts.
	 */
	private static String NEXT_TIME = "0001";
	/**
	 * Replies isWorkDay as the string TRUE or FALSE for a DateStr given as yyyyMMdd, with the same
	 * 404, 415 and 412 codes as the time methods.
	 */
	private ServiceResponse isWorkDay(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" check whether work day been called");
		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or calendar id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			String dateStr = request.getInputParameterStr("DateStr");
			if (dateStr == null || dateStr.trim().length() == 0) {
				log.error(" missing or date str");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				HashMap calendarDates = calendarVO.getBusinessCalendarDates();
				HashMap dayOfWeeks = calendarVO.getBusinessDayOfWeeks();
				Set holidays = calendarVO.getHolidays();
				//get the calendar of current day
				Calendar curCalendar = convertToCalendar(dateStr, "yyyyMMdd");
				Integer weekDay = new Integer(curCalendar.get(Calendar.DAY_OF_WEEK));
				
				boolean isWorkDay = false;					
				// Precedence is holiday first, then the weekly schedule; a dated entry is looked
				// at only when the weekday has no weekly periods.
				if(holidays.contains(dateStr)) {				
					isWorkDay = false;						
				} else if(dayOfWeeks.containsKey(weekDay)){
					isWorkDay = true;
				}else {	
					// Rebuilding the day at 23:59 and formatting it back yields the normalized
					// yyyyMMdd key; this strict parse throws for an invalid date, which ends in
					// 412.
					Timestamp currentTime = convertToTTimestamp(dateStr.trim() + "2359");
					String currentDay = getTimestampInYYYYMMDD(currentTime);					
					// Dated entries are keyed by yyyyMMdd, so a dated day on an otherwise
					// unscheduled weekday is reported as a work day.
					if(dayOfWeeks.containsKey(currentDay) || calendarDates.containsKey(currentDay)) {						
						isWorkDay = true;
					}else {
						isWorkDay = false;
					}	
				}
				// The answer is returned as the strings TRUE and FALSE, not as a Boolean.
				response.setReturnData("isWorkDay", isWorkDay?"TRUE":"FALSE");
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get business calendar by id",
						wfe);
				return new ServiceResponse(
						415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * Replies isHoliday as TRUE or FALSE by an exact match of DateStr against the holiday keys.
	 * DateStr is not trimmed or parsed, so it must already be in the yyyyMMdd form the set uses.
	 * The calendar must exist, or the reply is 415.
	 */
	private ServiceResponse isHoliday(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" check whether is holiday been called");
		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or calendar id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			String dateStr = request.getInputParameterStr("DateStr");
			if (dateStr == null || dateStr.trim().length() == 0) {
				log.error(" missing or date str");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				Set holidays = calendarVO.getHolidays();
				
				boolean isHoliday = false;					
				if(holidays.contains(dateStr)) {				
					isHoliday = true;						
				}
				response.setReturnData("isHoliday", isHoliday?"TRUE":"FALSE");
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get  business calendar by calendar id",
						wfe);
				return new ServiceResponse(
						415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	
	/**
	 * Returns, as TimeLength, the milliseconds of working time between StartTime and ToTime. It
	 * walks a cursor forward from StartTime, one day at a time, until it passes ToTime, adding the
	 * overlap of each period with the interval.
	 */
	private ServiceResponse getWorkingTime(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get working time been called");
		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or invalid calendar Id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			Object startTimeObj = request.getInputParameterObj("StartTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			} 
			// The cursor is a clone because getNextDay moves its argument forward in place, which
			// would otherwise change the caller's StartTime.
			Timestamp startTime = (Timestamp)((Timestamp)startTimeObj).clone();
			
			Object toTimeObj = request.getInputParameterObj("ToTime");
			if (toTimeObj == null) {
				log.error(" missing or invalid to time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			} 
			Timestamp toTime = (Timestamp)toTimeObj;						
			
			ServiceResponse response = new ServiceResponse(200);
			
			// Equal bounds reply 0 at once without opening a connection; Timestamp.equals also
			// compares nanoseconds, so bounds that differ only there still go through the walk.
			if(toTime.equals(startTime)) {
				response.setReturnData("TimeLength", new Long(0));
				return response;
			}
			
			Connection conn = null;
			try {
				conn = this.getConnection();
				long timeLength = 0;
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				HashMap calendarDates = calendarVO.getBusinessCalendarDates();
				calendarVO.getBusinessCalendarLongs();
				HashMap dayOfWeeks = calendarVO.getBusinessDayOfWeeks();	
				calendarVO.getBusinessDayOfWeekLongs();
				Set holidays = calendarVO.getHolidays();
				
				//start from the to time
				Timestamp currentTime = toTime;
				
				boolean isNewDay = false;
					
				// The cursor startTime moves forward while currentTime (the fixed ToTime) stays
				// put, and the walk ends once the cursor is past ToTime. A ToTime earlier than
				// StartTime skips the loop and yields 0.
				while(currentTime.after(startTime) || currentTime.equals(startTime)) {
					String startDay = getTimestampInYYYYMMDD(startTime);
					// A holiday adds nothing even if it has periods, and the cursor moves to 00:01
					// of the next day.
					if(holidays.contains(startDay)) {						
						String nextDay = getNextDay(startTime);
						startTime = convertToTTimestamp(nextDay.trim() + NEXT_TIME);
						continue;
					}else {
						// A dated day uses only its own entries; the weekly schedule is not
						// consulted for that day.
						if(calendarDates.containsKey(startDay)) {
							List calendarDates2 = (List)calendarDates.get(startDay);
							Iterator iter = calendarDates2.iterator();
							while(iter.hasNext()) {
								BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();
								String fromTimeStr = busyCalendarDate.getFromTime();
								String toTimeStr = busyCalendarDate.getToTime();
								
								Timestamp fromDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + fromTimeStr.trim());
								Timestamp toDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + toTimeStr.trim());
								// Skips periods that end at or before the cursor, which on the
								// start day excludes time already past.
								if(!startTime.before(toDate))
									continue;
								// Skips periods that start at or after ToTime, since nothing of
								// them lies inside the interval.
								if(!toTime.after(fromDate))
									continue;
								//the to time lies inside this period: count up to it and stop
								else if((startTime.after(fromDate) || startTime.equals(fromDate))&& currentTime.before(toDate)){
									timeLength = timeLength + (currentTime.getTime() - startTime.getTime());
									break;
								}else if(startTime.before(fromDate) && currentTime.before(toDate)){
									timeLength = timeLength + (currentTime.getTime() - fromDate.getTime());
									break;
								}
								
								else if(startTime.before(fromDate) && (currentTime.after(toDate) || currentTime.equals(toDate))){
									timeLength = timeLength + (toDate.getTime() - fromDate.getTime());
								}else if((startTime.after(fromDate) || startTime.equals(fromDate)) && (currentTime.after(toDate) || currentTime.equals(toDate))){
									timeLength = timeLength + (toDate.getTime() - startTime.getTime());
								}
								
								// Moving the cursor to the period's end makes the next period
								// compare against the time already counted, so periods must be
								// listed in start order.
								startTime = toDate;
							}
							// After the day's periods, or after a break, the cursor jumps to 00:01
							// of the next day; when ToTime lies on this day, the jump carries the
							// cursor past it and the loop ends.
							String nextDay = getNextDay(startTime);
							startTime = convertToTTimestamp(nextDay.trim() + NEXT_TIME);								
						}else {
							Calendar curCalendar = convertToCalendar(startDay, "yyyyMMdd");
							Integer weekDay = new Integer(curCalendar.get(Calendar.DAY_OF_WEEK));
							// Example with weekly periods 0900–1200 and 1300–1800, from 10:00 to
							// 14:00 on the same day. The first period adds its tail of 7,200,000
							// ms and the second adds 13:00–14:00, giving 10,800,000 ms.
							if(dayOfWeeks.containsKey(weekDay)) {
								List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
								Iterator iter1 = dayOfWeeks2.iterator();
								while(iter1.hasNext()) {
									BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
									String fromTimeStr = busyDayOfWeek.getFromTime();
									String toTimeStr = busyDayOfWeek.getToTime();
									
									Timestamp fromDate = convertToTTimestamp(startDay + fromTimeStr.trim());
									Timestamp toDate = convertToTTimestamp(startDay + toTimeStr.trim());
									
									// Periods already over at the cursor are skipped; there is no
									// separate start-after-ToTime test here, since the case tests
									// below already cover it.
									if(!startTime.before(toDate))
										continue;
									//the to time lies inside this period: count up to it and stop
									if((startTime.after(fromDate) || startTime.equals(fromDate)) && currentTime.before(toDate)){
										timeLength = timeLength + (currentTime.getTime() - startTime.getTime());
										break;
									}else if(startTime.before(fromDate) && currentTime.before(toDate) && currentTime.after(fromDate)){
										timeLength = timeLength + (currentTime.getTime() - fromDate.getTime());
										break;
									}
									
									else if(startTime.before(fromDate) && (currentTime.after(toDate) || currentTime.equals(toDate))){
										timeLength = timeLength + (toDate.getTime() - fromDate.getTime());
									}else if((startTime.after(fromDate) || startTime.equals(fromDate)) && (currentTime.after(toDate) || currentTime.equals(toDate))){
										timeLength = timeLength + (toDate.getTime() - startTime.getTime());
									}
									
									startTime = toDate;											
								}
								String nextDay = getNextDay(startTime);
								startTime = convertToTTimestamp(nextDay.trim() + NEXT_TIME);	
							}else {
								String nextDay = getNextDay(startTime);
								startTime = convertToTTimestamp(nextDay.trim() + NEXT_TIME);	
							}							
						}						
						isNewDay = true;
					}
				}			
				// The total is returned as a Long in milliseconds under TimeLength.
				response.setReturnData("TimeLength", new Long(timeLength));
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get work time",	wfe);
				return new ServiceResponse( 415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	/**
	 * Returns, as DayLength, the number of working days from the day of StartTime through the day
	 * of ToTime. The start day counts only when StartTime is before the end of that day's last
	 * listed period, and later days count whole.
	 */
	private ServiceResponse getWorkingDay(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get working day been called");
		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or invalid calendar Id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			
			Object startTimeObj = request.getInputParameterObj("StartTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			} 
			Timestamp startTime = (Timestamp)((Timestamp)startTimeObj).clone();
			
			Object toTimeObj = request.getInputParameterObj("ToTime");
			if (toTimeObj == null) {
				log.error(" missing or invalid to time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			} 
			Timestamp toTime = (Timestamp)toTimeObj;						
			
			ServiceResponse response = new ServiceResponse(200);
			
			// Equal bounds reply a DayLength of 0 without opening a connection.
			if(toTime.equals(startTime)) {
				response.setReturnData("DayLength", new Long(0));
				return response;
			}
			
			Connection conn = null;
			try {
				conn = this.getConnection();
				int dayLength = 0;
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				HashMap calendarDates = calendarVO.getBusinessCalendarDates();
				calendarVO.getBusinessCalendarLongs();
				HashMap dayOfWeeks = calendarVO.getBusinessDayOfWeeks();	
				calendarVO.getBusinessDayOfWeekLongs();
				Set holidays = calendarVO.getHolidays();
				
				boolean isFirstDay = true;
				
				//at last day
				Timestamp currentTime = toTime;
				
				// Compares days as the integers of their yyyyMMdd strings, which order the same
				// way as the calendar days and fit in an int; the day of ToTime itself is
				// included.
				while(Integer.parseInt(getTimestampInYYYYMMDD(currentTime)) >= Integer.parseInt(getTimestampInYYYYMMDD(startTime))) {
					String startDay = getTimestampInYYYYMMDD(startTime);
					if(holidays.contains(startDay)) {						
						String nextDay = getNextDay(startTime);
						// After the first day only the day part of the cursor is read, so any time
						// of day would do; 23:59 keeps the day unchanged.
						startTime = convertToTTimestamp(nextDay.trim() + "2359");
						isFirstDay = false;
						continue;
					}else {
						if(calendarDates.containsKey(startDay)) {
							// Only the start day looks at the clock; the last entry in list order
							// decides, and if StartTime is at or after that entry's end the day is
							// not counted.
							if(isFirstDay) {
								List calendarDates2 = (List)calendarDates.get(startDay);
								Iterator iter = calendarDates2.iterator();
								//the end time of the last entry decides whether the first day still counts
								Timestamp toDate = null;
								while(iter.hasNext()) {
									BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();
									String fromTimeStr = busyCalendarDate.getFromTime();
									String toTimeStr = busyCalendarDate.getToTime();
									
									Timestamp fromDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + fromTimeStr.trim());
									toDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + toTimeStr.trim());
								}
								if(toDate != null  && startTime.before(toDate))
									dayLength++;
								String nextDay = getNextDay(startTime);
								startTime = convertToTTimestamp(nextDay.trim() + "2359");
								isFirstDay = false;	
								continue;
							}else {
								// Every later dated day counts as one whole day, including the day
								// of ToTime whatever time of day ToTime has.
								dayLength++;
								String nextDay = getNextDay(startTime);
								startTime = convertToTTimestamp(nextDay.trim() + "2359");
								continue;
							}													
						}else {
							Calendar curCalendar = convertToCalendar(startDay, "yyyyMMdd");
							Integer weekDay = new Integer(curCalendar.get(Calendar.DAY_OF_WEEK));
							if(dayOfWeeks.containsKey(weekDay)) {
								// The weekly branch applies the same first-day rule using the to
								// time of the last weekly period in list order.
								if(isFirstDay) {
									List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
									Iterator iter1 = dayOfWeeks2.iterator();
									Timestamp toDate = null;
									while(iter1.hasNext()) {
										BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
										String toTimeStr = busyDayOfWeek.getToTime();
										
										toDate = convertToTTimestamp(startDay + toTimeStr.trim());										
									}
									if(toDate != null  && startTime.before(toDate))
										dayLength++;
									String nextDay = getNextDay(startTime);
									startTime = convertToTTimestamp(nextDay.trim() + "2359");
									isFirstDay = false;
									continue;
								}else {
									dayLength++;
									String nextDay = getNextDay(startTime);
									startTime = convertToTTimestamp(nextDay.trim() + "2359");
									continue;
								}
							}else {
								// A weekday with no weekly periods counts nothing, and the
								// first-day rule no longer applies to any later day.
								String nextDay = getNextDay(startTime);
								startTime = convertToTTimestamp(nextDay.trim() + "2359");
								isFirstDay = false;
								continue;
							}							
						}						
					}
				}			
				// Example with weekly periods ending at 18:00: StartTime Monday 17:00 to ToTime
				// Wednesday gives 3, while StartTime Monday 19:00 gives 2, because Monday has
				// ended by then.
				response.setReturnData("DayLength", new Long(dayLength));
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get work time",	wfe);
				return new ServiceResponse( 415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}
	
	
	/**
	 * Computes the time that lies the given number of working days after the start time.
	 * @param request
	 * @return
	 */
	private ServiceResponse getExpiredTimeByDay(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get expired time by day");

		try {
			String calendarId = request.getInputParameterStr("CalendarId");
			if (calendarId == null || calendarId.trim().length() == 0) {
				log.error(" missing or invalid calendar id");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			// DayLength is read here but checked only after StartTime, so a request missing both
			// is rejected for the start time first; both give the same 404.
			String dayLengthStr = request.getInputParameterStr("DayLength");			
			Object startTimeObj = request.getInputParameterObj("StartTime");
			if (startTimeObj == null) {
				log.error(" missing or invalid start time ");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			Timestamp startTime = (Timestamp)startTimeObj;
			// initTime keeps the untouched start, because currentTime below is moved forward in
			// place by getNextDay.
			Timestamp initTime = (Timestamp)startTime.clone();
			
			if (dayLengthStr == null || dayLengthStr.trim().length() == 0) {
				log.error(" missing or invalid day length");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
			//create the response
			ServiceResponse response = new ServiceResponse(200);
			Connection conn = null;
			try {
				conn = this.getConnection();
				// The day count is parsed as an int; a non-numeric value throws and ends in 412.
				int agreementValue = Integer.valueOf(dayLengthStr).intValue();				
				CalendarMemoryStore calendarMemoryStor = CalendarDAO.getCalendarMemoryStore();
				BusinessCalendarVO calendarVO = calendarMemoryStor.getBusinessCalendar(calendarId, conn);
				HashMap calendarDates = calendarVO.getBusinessCalendarDates();
				log.debug("the special work days:" + calendarDates.keySet());
				HashMap dayOfWeeks = calendarVO.getBusinessDayOfWeeks();
				log.debug("the week work days:" + dayOfWeeks.keySet());
				Set holidays = calendarVO.getHolidays();
				log.debug("the holidays is:" + holidays);
				Timestamp currentTime = (Timestamp)startTime.clone();
								
				// The start's clock time as HHmm is compared with period end strings; the
				// zero-padded 24-hour form makes string order match time order.
				String curTimeStr = getTime(currentTime);
				boolean isFirstDay = true;
				String initDay = getTimestampInYYYYMMDD(initTime);
				// A calendar with no weekly and no dated periods could never count a day, so a
				// positive DayLength is rejected with 561 before the loop.
				if(agreementValue > 0 && dayOfWeeks.isEmpty() && calendarDates.isEmpty()) {
					log.error("the calendar:" + calendarId + " has no work days");
					return new ServiceResponse(561,
							MFMessage.getInstance().get("Calendar.InvalidCalendar"));
				}
				String currentDay = getTimestampInYYYYMMDD(currentTime);
				// If the start day is not a holiday and still has a period ending after the start
				// time, the loop below will count that day too. Adding one here offsets it, so the
				// result is always the end of the Nth working day after the start day.
				if(!holidays.contains(currentDay)) {
					boolean initIsBusyDay = false;
					if(calendarDates.containsKey(initDay)) {
						List calendarDates2 = (List)calendarDates.get(initDay);
						Iterator iter = calendarDates2.iterator();
						while(iter.hasNext()) {
							BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();							
							String toTime = busyCalendarDate.getToTime();
							// Any one period ending after the start time is enough; the start time
							// need not lie inside it.
							if(toTime != null && curTimeStr.compareTo(toTime) < 0) {
								initIsBusyDay = true;
							}
						}
					}
					boolean initIsWeekDay = false;
					// The weekly schedule is checked for the start day only when no dated period
					// qualified.
					if(!initIsBusyDay) {
						//get the calendar of current day
						Calendar calendar = convertToCalendar(initDay, "yyyyMMdd");
						Integer weekDay = new Integer(calendar.get(Calendar.DAY_OF_WEEK));
						if(dayOfWeeks.containsKey(weekDay)) {
							List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
							Iterator iter1 = dayOfWeeks2.iterator();
							while(iter1.hasNext()) {
								BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
								String toTime = busyDayOfWeek.getToTime();
								if(toTime != null && curTimeStr.compareTo(toTime) < 0) {
									initIsWeekDay = true;
								}
							}
						}
					}
					// Example with weekly periods 0900–1800 and DayLength 2: a Monday 10:00 start
					// raises the count to 3. Monday, Tuesday and Wednesday are counted, giving
					// Wednesday 18:00, the same result as for a Monday 19:00 start that gets no
					// increment.
					if(initIsBusyDay || initIsWeekDay)
						agreementValue = agreementValue + 1;
				}
				
				// Each pass looks at the day of currentTime, takes one off the count if it is a
				// working day, and on reaching zero sets the result to that day's closing time.
				while(agreementValue > 0) {					
					//get the current day
					currentDay = getTimestampInYYYYMMDD(currentTime);
					log.debug("the current day is:" + currentDay);
					
					//check whether current date is holiday					
					if(holidays.contains(currentDay)) {
						log.debug("current day is holiday");
						String nextDay = getNextDay(currentTime);
						// Holidays never count, and any later day is counted whole, so the 23:59
						// time of day is never read again.
						currentTime = convertToTTimestamp(nextDay.trim() + "2359");
						isFirstDay = false;
						continue;	
					}
					boolean isInBusyCalendarDates = false;
					//check whether it is a busy day
					if(calendarDates.containsKey(currentDay)) {
						// On the first day a dated entry counts only if one of its periods ends
						// after the start time; on later days the key alone is enough.
						if(isFirstDay) {
							List calendarDates2 = (List)calendarDates.get(currentDay);
							Iterator iter = calendarDates2.iterator();
							while(iter.hasNext()) {
								BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();							
								String toTime = busyCalendarDate.getToTime();
								if(toTime != null && curTimeStr.compareTo(toTime) < 0) {
									isInBusyCalendarDates = true;
								}
							}
						}else {
							isInBusyCalendarDates = true;
						}						
					}
					// When the count reaches zero on a dated day, the result is the end of the
					// entry that comes last in list order, on that entry's own date.
					if(isInBusyCalendarDates){					
						agreementValue--;
						log.debug("current day is special day, the agreementValue is:" + agreementValue);
						if(agreementValue == 0) {
							List calendarDates2 = (List)calendarDates.get(currentDay);
							Iterator iter = calendarDates2.iterator();
							while(iter.hasNext()) {
								BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)iter.next();							
								if(!iter.hasNext()) {
									String toTimeStr = busyCalendarDate.getToTime();
									Timestamp toDate = convertToTTimestamp(busyCalendarDate.getDate().trim() + toTimeStr.trim());
									currentTime = toDate;
								}					
							}
						}
						isFirstDay = false;
					}else {		
						boolean isInBusyDayOfWeek = false;
						//get the calendar of current day
						Calendar curCalendar = convertToCalendar(currentDay, "yyyyMMdd");
						Integer weekDay = new Integer(curCalendar.get(Calendar.DAY_OF_WEEK));
						//check whether it is busy day of week
						if(dayOfWeeks.containsKey(weekDay)) {
							if(isFirstDay) {
								List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
								Iterator iter1 = dayOfWeeks2.iterator();
								while(iter1.hasNext()) {
									BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
									String toTime = busyDayOfWeek.getToTime();
									if(toTime != null && curTimeStr.compareTo(toTime) < 0) {
										isInBusyDayOfWeek = true;
									}
								}
							}else {
								isInBusyDayOfWeek = true;
							}
							
						}
						if(isInBusyDayOfWeek) {
							agreementValue--;
							log.debug("current day is week work day, the agreementValue is:" + agreementValue);
							// The end of the last weekly period in list order becomes the result,
							// so the weekday list is expected in start order.
							if(agreementValue == 0) {
								List dayOfWeeks2 = (List)dayOfWeeks.get(weekDay);
								Iterator iter1 = dayOfWeeks2.iterator();
								while(iter1.hasNext()) {
									BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)iter1.next();
									String toTimeStr = busyDayOfWeek.getToTime();
									if(!iter1.hasNext()) {
										Timestamp toDate = convertToTTimestamp(currentDay + toTimeStr.trim());
										currentTime = toDate;
									}									
								}
							}
							isFirstDay = false;
						}
					}
					// While days remain, the walk moves to 23:59 of the next day; when the count
					// has just reached zero, currentTime already holds the answer.
					if(agreementValue != 0) {
						isFirstDay = false;
						String nextDay = getNextDay(currentTime);
						currentTime = convertToTTimestamp(nextDay.trim() + "2359");
					}								
				}
				// A DayLength of 0 returns StartTime unchanged, unless the start day still has a
				// period ahead, in which case the increment above makes it return the end of that
				// day.
				response.setReturnData("ReturnTime", currentTime);	
			} catch (CalendarNotExist wfe) {
				log.fatal("Unable to get Process Instance by process instance id",
						wfe);
				return new ServiceResponse(
						415,
						MFMessage.getInstance().get("Common.ObjectDoesnotExist"),
						wfe);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}
			return response;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}
	}

	/**
	 * Formats the instant in the default time zone as an eight-digit yyyyMMdd string, the key
	 * format used by the holiday set and the dated-period map.
	 */
	public String getTimestampInYYYYMMDD(Timestamp timestamp) {
		SimpleDateFormat lformatDay = getDateFormate();
		java.util.Date date = new java.util.Date(timestamp.getTime());
		String dateInYYYYMMDD = lformatDay.format(date);
		return dateInYYYYMMDD;
	}
	
	/**
	 * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between
	 * requests.
	 */
	private synchronized SimpleDateFormat getDateFormate(){
		return new SimpleDateFormat("yyyyMMdd");
	}
	
	/**
	 * get time of "HHmm" form in a timestamp
	 * @param timestamp
	 * @return
	 */
	public String getTime(Timestamp timestamp) {
		// Gives the zero-padded 24-hour HHmm of the instant in the default time zone; for example
		// 09:05 becomes 0905, which compares correctly as a string.
		SimpleDateFormat lformatMinute = new SimpleDateFormat("HHmm");
		java.util.Date date = new java.util.Date(timestamp.getTime());
		String dateInYYYYMMDD = lformatMinute.format(date);
		return dateInYYYYMMDD;
	}
	
	/**
	 * get the day of week number
	 * @param timestamp
	 * @return
	 */
	public int getDayOfWeek(Timestamp timestamp) {
		// Returns java.util.Calendar's DAY_OF_WEEK for the instant in the default time zone, 1 for
		// Sunday through 7 for Saturday, matching the keys of the weekly period map.
		java.util.Date date = new java.util.Date(timestamp.getTime());
		Calendar cal = new java.util.GregorianCalendar();
		cal.setTime(date); 
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek;
	}
	
	/**
	 * convert yyyyMMddHHmm string to timestamp format
	 * @param dateString
	 * @return
	 * @throws ParseException
	 */
	private Timestamp convertToTTimestamp(String dateString) throws ParseException {
		SimpleDateFormat dfTime = new SimpleDateFormat("yyyyMMddHHmm");
		// Strict parsing makes out-of-range fields such as minute 60 or a thirteenth month throw
		// ParseException instead of rolling over into another time.
		dfTime.setLenient(false);
		return new Timestamp(dfTime.parse(dateString).getTime());
	}
	
	/**
	 * convert date string of "fmt" format to calendar format
	 * @param dateString
	 * @param fmt
	 * @return
	 * @throws ParseException
	 */

	public Calendar convertToCalendar(String dateString, String fmt)
	throws ParseException {
		// The calendar uses the default time zone and locale, the same ones the string helpers
		// format with.
		Calendar cal = Calendar.getInstance();
		Date sdfDate=convertToDate(dateString,fmt);
		cal.setTime(sdfDate);
		return cal;
	}

	/**
	 * convert date string of "fmt" format to date format
	 * @param dateString
	 * @param fmt
	 * @return
	 * @throws ParseException
	 */
	public Date convertToDate(String dateString, String fmt) throws ParseException {
		// This formatter stays lenient, so an out-of-range date rolls over instead of throwing,
		// unlike convertToTTimestamp.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.parse(dateString);
	}
	
	/**
	 * get next day; curTime itself is moved forward by one day
	 * @param curTime
	 * @return
	 */
	public String getNextDay(Timestamp curTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		
		// Moves the given Timestamp itself forward one day, carrying over month and year ends, and
		// returns the new day as yyyyMMdd. Callers must pass an object they own and then rebuild
		// the time from the string.
		curTime.setDate(curTime.getDate() + 1);
		String nextDateStr = df.format(curTime);
		return nextDateStr;	
	}
	
	/**
	 * Checks that the calendar exists in the database store and queues a RefreshCalendar request
	 * on the timer queue; this class's dispatcher routes that service to refreshCalendar. The 200
	 * reply means only that the request was queued, not that any deadline was recomputed.
	 */
	private ServiceResponse refreshCalendarRequest(ServiceRequest request){
		if (log.isDebugEnabled())
			log.debug(" refresh calendar been called");
		MFUser user = request.getWFUser();
		Connection conn = null;
		try {
			
			String calendar = request.getInputParameterStr("Calendar");
			if (calendar == null || calendar.trim().length() == 0) {
				log.error(" missing or invalid calendar");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}
		
			Object startTimeObj = request.getInputParameterObj("StartTime");
			Timestamp startTime = null;
			try {
				// Only a non-Timestamp value fails this cast; a missing StartTime stays null and
				// is still queued.
				startTime = (Timestamp)startTimeObj;
			}
			catch (Exception ee) {
				log.error(" missing or invalid timestamp");
				return new ServiceResponse(404,
						MFMessage.getInstance().get("Common.InvalidInputData"));
			}

			conn = this.getConnection();
			CalendarStore calendarStore = CalendarDAO.getCalendarStore();
			// Existence is checked against the database store rather than the memory store that
			// refreshCalendar later reloads, and an unknown calendar is answered with 561.
			boolean isExist = calendarStore.checkCalendarIsExist(calendar, conn);
			if(!isExist) {
				log.fatal("calendar:" + calendar + " doesn't exist");
				return new ServiceResponse(561,
						MFMessage.getInstance().get("Calendar.InvalidCalendar"));
			}
			
			AsyncServiceRequest newRequest = new AsyncServiceRequest();
			newRequest.setQueueType(AsyncServiceConstants.QUEUE_TIMERQUEUE);

			newRequest.setModule("BusinessCalendar");
			newRequest.setService("RefreshCalendar");
			newRequest.setWFUser(user);
			newRequest.setInputParameter("Calendar", calendar);
			// StartTime travels as the text of Timestamp.toString, the form that Timestamp.valueOf
			// in refreshCalendar parses back; a null start becomes the text null.
			newRequest.setInputParameter("StartTime", startTime + "");
			MDBMessageSender.send(newRequest);

		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		}finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		
		return new ServiceResponse(200);
	}
	
	/**
	 * Reloads one calendar into the memory store and recomputes timers and expiry times for the
	 * process and activity instances the stores return for it. Every path, including bad input and
	 * failures, replies 200, so problems show up only in the log.
	 */
	private ServiceResponse refreshCalendar(ServiceRequest request){
		if (log.isDebugEnabled())
			log.debug(" refresh business calendar been called");
		Connection conn = null;
		try {
			
			final String calendar = request.getInputParameterStr("Calendar");
			if (calendar == null || calendar.trim().length() == 0) {
				log.error(" missing or invalid calendar");
				return new ServiceResponse(200);
			}
			
			Object startTimeObj = request.getInputParameterObj("StartTime");
			Timestamp startTimeTmp = null;
			if (startTimeObj == null) {
				log.error(" missing or invalid startTime");
				return new ServiceResponse(200);
			} else {
				try {
					// StartTime arrives as text from refreshCalendarRequest; any value that
					// Timestamp.valueOf cannot read ends the refresh early with a logged error.
					startTimeTmp = Timestamp.valueOf(startTimeObj + "");
				}catch (Exception ee) {
					log.error(" missing or invalid start timestamp:" + startTimeObj);
					return new ServiceResponse(200);
				}
			}
			// EndTime is optional and is passed to the process query as null when absent; the
			// activity query takes only the start time.
			Object endTimeObj = request.getInputParameterObj("EndTime");
			Timestamp endTimeTmp = null;
			if (endTimeObj != null)
				try {
					endTimeTmp = Timestamp.valueOf(endTimeObj + "");
				}catch (Exception ee) {
					log.error(" missing or invalid end timestamp:" + endTimeObj);
					return new ServiceResponse(200);
				}
			
			final Timestamp startTime = startTimeTmp;
			final Timestamp endTime = endTimeTmp;
			log.debug("the calendar is:" + calendar + ", the startTime is:" + startTime
					 + ", the endTime is:" + endTime);
			MFUser user =  request.getWFUser();
			try {
				conn = this.getConnection();
				CalendarMemoryStore memoryStore = CalendarDAO.getCalendarMemoryStore();
				// The cached calendar is reloaded first, before any instance is recomputed by
				// CalendarHelper below.
				memoryStore.refreshBusinessCalendar(calendar, conn);
				
				SchedulerFactory schedFact = new StdSchedulerFactory();
				Scheduler sched = null;
				
				// One scheduler from StdSchedulerFactory is shared by every CalendarHelper call in
				// this refresh.
				sched = schedFact.getScheduler();
				
		    	TemplateDBStore templateStore = TemplateDAO.getTemplateStore();
				ProcessInstanceStore processStore = ProcessInstanceDAO.getProcessInstanceStore();
				
				// Process instances are refreshed first; an exception in this loop skips the whole
				// activity pass and falls through to the outer catch.
				List processes = processStore.getRunningProcessInsesAfterStartTime(calendar, startTime, endTime, conn);
				
				Iterator iter = processes.iterator();
				while(iter.hasNext()) {
					final ProcessInstanceVO processIns = (ProcessInstanceVO)iter.next();
					CalendarHelper.refreshCalendarOfProcess(processIns, sched, conn);
				}
				
				log.debug("refresh activity instances been called");
				// The activity pass has its own catch, so a failure in its query is logged without
				// affecting the process updates already made.
				try {
					ActivityInstanceStore activityStore = ActivityInstanceDAO.getActivityInstanceStore();
					List activityInses = activityStore.getRunningActInsesByCalendarIdAfterStartTime(calendar, startTime, conn);
					Iterator iter1 = activityInses.iterator();
					
					while(iter1.hasNext()) {
						ActivityInstanceVO activityIns = (ActivityInstanceVO)iter1.next();
						// Each activity is refreshed in its own try, so one failing instance is
						// logged by its id and the rest still go ahead.
						try{
							//2 marks a block activity
							if(activityIns.getActivityTypeInt() == 2) {
								// For block activities the new expiry time from
								// refreshCalendarOfActIns is passed on to the activity instances
								// inside the block; a null result leaves them untouched.
								Timestamp expiredTime = CalendarHelper.refreshCalendarOfActIns(activityIns, sched, conn);
								if(expiredTime != null) {
									// Builds the query filter as text around the block instance
									// id, selecting every activity instance whose BLOCK_INS_ID
									// equals it.
									String filter = " BLOCK_INS_ID = " + activityIns.getBiid();
									List subActInses = activityStore.queryActivityInses(filter, null, false, null, user, conn);
									Iterator iter2 = subActInses.iterator();
									while(iter2.hasNext()) {
										ActivityInstanceVO subActIns = (ActivityInstanceVO)iter2.next();
										Activity activity = templateStore.getActivityTempl(subActIns.getAtid(), conn);
										// A sub-activity receives the block's expiry time only
										// when its template has deadline info, that deadline is
										// enabled and isReleContainerDeadline() is true.
										if(activity.getDeadLineInfo() != null && activity.getDeadLineInfo().getIsSetDeadLine() && activity.isReleContainerDeadline()){
											activityStore.updateActivityInsContainerTime(subActIns.getAiid(), expiredTime, conn);			
										}
									}								
								}
							}else {
								CalendarHelper.refreshCalendarOfActIns(activityIns, sched, conn);
							}
						}catch(Exception ee) {
							if(log.isDebugEnabled())
								ee.printStackTrace();
							log.error(" refresh the calendar of activity instance #" + activityIns.getAiid() + " error:" + ee.getMessage());
						}
					}
				}catch(Exception ee) {
					if(log.isDebugEnabled())
						ee.printStackTrace();
					log.error(" refresh the calendar of activity instances error:" + ee.getMessage());
				}
				
			} catch (CalendarNotExist ex) {
				// An unknown calendar is logged as fatal but still answered with 200, like every
				// other outcome of this method.
				log.fatal("calendar doesn't exist", ex);
				return new ServiceResponse(200);
			} finally {
				if(!EngineUtil.isGetConnByRequest() && conn != null){
					try {
						conn.close();
					} catch (SQLException e1) {
						log.fatal("unable to close connection", e1);
					}
				}		
			}	
		}catch (Exception e) {
			log.error("refresh calendar error: " + e.getMessage());
			return new ServiceResponse(200);
		}
		return new ServiceResponse(200);
	}
	
	/**
	 * Copies process and activity fields into the given DataStruct under ProcessInfo.* and
	 * ActivityInfo.* names. ActivityInfo.ActExpectedTime is filled from getExecutedDate() and only
	 * when the activity has an expired date.
	 */
	private void initWFData(DataStruct container, ProcessInstanceVO processIns, ActivityInstanceVO activityIns)
	throws MFFoundationException {	
		container.setInitialString("ProcessInfo.ProcessName", processIns.getProcessName());	
		container.setInitialString("ProcessInfo.Creator", processIns.getCreator());
		container.setInitialString("ProcessInfo.Starter", processIns.getStarter());
		container.setInitialString("ProcessInfo.PIID", processIns.getPiid());
		container.setInitialString("ActivityInfo.ActivityName", activityIns.getActivityName());	
		container.setInitialString("ActivityInfo.Starter", activityIns.getStarterId());
		container.setInitialString("ActivityInfo.AIID", activityIns.getAiid());
		container.setInitialDate("ActivityInfo.StartTime", activityIns.getStartedDate());
		if(activityIns.getExpiredDate() != null)
			container.setInitialDate("ActivityInfo.ActExpectedTime", activityIns.getExecutedDate());
	}
	
	/**
	 * Returns the list of calendars that the store gives for the request's session id, under the
	 * key Calendars.
	 */
	private ServiceResponse getCalendars(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get calendars been called");

		ServiceResponse response = new ServiceResponse(200);
		Connection conn = null;
		try {
			conn = this.getConnection();
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			List calendars = calendarStor.getCalendars(request.getSessionId(), conn);
			response.setReturnData("Calendars", calendars);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	private ServiceResponse getCalendarById(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get calendar by id been called");
		ServiceResponse response = new ServiceResponse(200);
		// Reads the lower-case key calendarId, unlike the arithmetic services, which read
		// CalendarId.
		String calendarId = request.getInputParameterStr("calendarId");
		if (calendarId == null || calendarId.trim().length() == 0) {
			log.error(" missing or invalid calendar id");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		Connection conn = null;
		try {
			conn = this.getConnection();
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			// The store lookup also takes the session id; any store exception, including an
			// unknown id, is answered with 412.
			BusinessCalendar calendar = calendarStor.getCalendar(calendarId, request.getSessionId(), conn);
			response.setReturnData("Calendar", calendar);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}

	/**
	 * Builds a BusinessCalendarVO from id, name and an optional description and hands it to the
	 * store; any store failure, such as a duplicate id, comes back as 412.
	 */
	private ServiceResponse createCalendar(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create calendar been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		// The id and name are cast from the raw parameter objects before the try block, so they
		// must be passed as Strings.
		String calendarId = (String)request.getInputParameterObj("calendarId");
		if (calendarId == null || calendarId.trim().length() == 0) {
			log.error(" missing or invalid business calendar id");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		String name = (String)request.getInputParameterObj("name");
		if (name == null || name.trim().length() == 0) {
			log.error(" missing or invalid business calendar name");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		// Description is optional and may be stored as null.
		String description = request.getInputParameterStr("Description");
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			BusinessCalendarVO calendar = new BusinessCalendarVO();
			calendar.setCalendarId(calendarId);
			calendar.setCalendarName(name);
			calendar.setDescription(description);
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.createCalendar(calendar, conn);
			
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Sends a BusinessCalendarVO with the same three fields to the store's update; only the
	 * database record changes here, and the memory store is reloaded only by refreshCalendar.
	 */
	private ServiceResponse updateCalendar(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update calendar been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String calendarId = (String)request.getInputParameterObj("calendarId");
		if (calendarId == null || calendarId.trim().length() == 0) {
			log.error(" missing or invalid business calendar id");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		String name = (String)request.getInputParameterObj("name");
		if (name == null || name.trim().length() == 0) {
			log.error(" missing or invalid business calendar name");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		String description = request.getInputParameterStr("Description");
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			BusinessCalendarVO calendar = new BusinessCalendarVO();
			calendar.setCalendarId(calendarId);
			calendar.setCalendarName(name);
			calendar.setDescription(description);
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.updateCalendar(calendar, conn);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Deletes the calendar by its string id through the store; what happens to its periods and
	 * holidays is left to the store.
	 */
	private ServiceResponse deleteCalendar(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete calendar been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String calendarId = request.getInputParameterStr("calendarId");
		if (calendarId == null || calendarId.trim().length() == 0) {
			log.error(" missing or invalid calendar id");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.deleteCalendar(calendarId, conn);
		
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;	
	}
	
	/**
	 * Stores a BusinessDayOfWeek object passed whole in the request; its fields are not checked
	 * here, and day-of-week values only match a day if they follow java.util.Calendar's 1 to 7
	 * numbering.
	 */
	private ServiceResponse createBusinessDayOfWeek(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create busy Day of week been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)request.getInputParameterObj("BusinessDayOfWeek");
		if (busyDayOfWeek == null) {
			log.error(" missing or invalid busy day of week");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();

			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.createBusinessDayOfWeek(busyDayOfWeek, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Stores a dated BusinessCalendarDate passed whole in the request; the arithmetic methods
	 * later build timestamps from its date plus its HHmm times.
	 */
	private ServiceResponse createBusinessCalendarDate(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create busy Calendar Date been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)request.getInputParameterObj("BusinessCalendarDate");
		if (busyCalendarDate == null) {
			log.error(" missing or invalid busyCalendarDate");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.createBusinessCalendarDate(busyCalendarDate, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Updates a dated period with the object from the request; the in-memory copy used by the
	 * arithmetic is not reloaded here.
	 */
	private ServiceResponse updateBusinessCalendarDate(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update busy Calendar Date been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate)request.getInputParameterObj("BusinessCalendarDate");
		if (busyCalendarDate == null) {
			log.error(" missing or invalid busyCalendarDate");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();			
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.updateBusinessCalendarDate(busyCalendarDate, conn);
			
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Stores a HolidayRange passed whole in the request; the arithmetic methods see holidays as a
	 * set of yyyyMMdd strings in the memory store.
	 */
	private ServiceResponse createHolidayRange(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" create holiday range been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		HolidayRange holidayRange = (HolidayRange)request.getInputParameterObj("HolidayRange");
		if (holidayRange == null) {
			log.error(" missing or invalid holiday calendar");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();			
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.createHolidayRange(holidayRange, conn);
			
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Updates a holiday range in the database only; refreshCalendar is what reloads the memory
	 * store.
	 */
	private ServiceResponse updateHolidayRange(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update holiday range been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		HolidayRange holidayRange = (HolidayRange)request.getInputParameterObj("HolidayRange");
		if (holidayRange == null) {
			log.error(" missing or invalid holiday calendar");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();			
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.updateHolidayRange(holidayRange, conn);
			
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Updates a weekly period with the object from the request, with no field checks here.
	 */
	private ServiceResponse updateBusinessDayOfWeek(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" update busy Day of week been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek)request.getInputParameterObj("BusinessDayOfWeek");
		if (busyDayOfWeek == null) {
			log.error(" missing or invalid busy day of week");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.updateBusinessDayOfWeek(busyDayOfWeek, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Deletes a weekly period by the string id from the id parameter.
	 */
	private ServiceResponse deleteBusinessDayOfWeek(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete busy Day of week been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'Day Of Week'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.deleteBusinessDayOfWeek(idStr, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Fetches one weekly period by string id and returns it under BusinessDayOfWeek.
	 */
	private ServiceResponse getBusinessDayOfWeek(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get busy Day of week been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'Day Of Week'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			BusinessDayOfWeek busyDayOfWeek = calendarStor.getBusinessDayOfWeek(idStr, conn);
			response.setReturnData("BusinessDayOfWeek", busyDayOfWeek);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Deletes a holiday range by the string id from the id parameter.
	 */
	private ServiceResponse deleteHolidayRange(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete holiday range been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'holiday range'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.deleteHolidayRange(idStr, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Fetches one holiday range by string id and returns it under HolidayRange.
	 */
	private ServiceResponse getHolidayRange(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get holiday range been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'holiday range'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			HolidayRange holidayRange = calendarStor.getHolidayRange(idStr, conn);
			response.setReturnData("HolidayRange", holidayRange);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Deletes a dated period by the string id from the id parameter.
	 */
	private ServiceResponse deleteBusinessCalendarDate(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" delete holiday range been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'business calendar date'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			calendarStor.deleteBusinessCalendarDate(idStr, conn);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Fetches one dated period by string id and returns it under BusinessCalendarDate.
	 */
	private ServiceResponse getBusinessCalendarDate(ServiceRequest request) {
		if (log.isDebugEnabled())
			log.debug(" get busy calendar date been called");
		
		ServiceResponse response = new ServiceResponse(
				200);
		String idStr = request.getInputParameterStr("id");
		if (idStr == null || idStr.trim().length() == 0) {
			log.error(" missing or invalid id of 'business calendar date'");
			return new ServiceResponse(404,
					MFMessage.getInstance().get("Common.InvalidInputData"));
		}
		
		Connection conn = null;
		try {
			conn = this.getConnection();
			
			CalendarStore calendarStor = CalendarDAO.getCalendarStore();
			BusinessCalendarDate busyCalendarDate = calendarStor.getBusinessCalendarDate(idStr, conn);
			response.setReturnData("BusinessCalendarDate", busyCalendarDate);
						
		} catch (Exception e) {
			if (log.isDebugEnabled())
				e.printStackTrace();
			return new ServiceResponse(412,
					MFMessage.getInstance().get("Common.InternalError"), e);
		} finally {
			if(!EngineUtil.isGetConnByRequest() && conn != null){
				try {
					conn.close();
				} catch (SQLException e1) {
					log.fatal("unable to close connection", e1);
				}
			}		
		}
		return response;
	}
	
	/**
	 * Returns true as soon as one of the user's role ids equals the configured system admin id; an
	 * empty role list returns false, and every role id must be a String for the cast.
	 */
	public boolean isAdminRole(MFUser user) {
		String sysAdminId = MFSystemProperties.getInstance().getSystemAdmin();
		List titles = user.getRoleIds();

		Iterator iter = titles.iterator();
		
		while(iter.hasNext()) {
			String roleId = (String) iter.next();
			if(roleId.equals(sysAdminId)) {
				return true;
			}
		}
		return false;
    }
	
}
