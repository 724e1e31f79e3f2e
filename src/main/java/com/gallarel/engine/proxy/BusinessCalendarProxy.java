/*
 * Client-side calendar operations: most methods forward one call to a request-dispatch layer, and
 * a few compute times locally. Each remote method first opens a database connection unless local
 * transactions are on. It then fills a fresh ServiceRequest with the session id, the module
 * BusinessCalendar, a service name and keyed inputs, gets a ServiceManager from getService, and
 * reads typed values back from the response by key. The connection is closed in a finally block,
 * and any failure inside the call reaches the caller wrapped in a new MFException. The getSystem*
 * helpers, and three duration or offset methods when given a blank calendar id, do plain
 * millisecond or lenient date arithmetic with no service call.
 */
package com.gallarel.engine.proxy;

import com.gallarel.api.MFException;
import com.gallarel.api.calendar.BusinessCalendar;
import com.gallarel.api.calendar.BusinessCalendarDate;
import com.gallarel.api.calendar.BusinessDayOfWeek;
import com.gallarel.api.calendar.HolidayRange;
import com.gallarel.api.calendar.MFCalendarService;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.foundation.domain.BusinessCalendarVO;
import com.gallarel.engine.service.ServiceManager;
import com.gallarel.engine.service.ServiceManagerBean;
import com.gallarel.engine.service.ServiceRequest;
import com.gallarel.engine.service.ServiceResponse;
import com.gallarel.extention.DBHelper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * Extends the value object, so the proxy also carries calendar fields such as the name that
 * updateBusinessCalendar(BusinessCalendar) and deleteBusinessCalendar() read from the instance
 * itself.
 */
public class BusinessCalendarProxy extends BusinessCalendarVO implements BusinessCalendar, MFCalendarService, Serializable {

	/**
	 * Copied into every request this proxy builds, and sent as it is, null included, when
	 * setSessionId was never called.
	 */
	private String sessionId;

	/**
	 * Chooses the dispatcher on each call. With transactionStatus true, the default, it looks up
	 * the bean named matrixService and casts it. After setTransactionStatus(false) it builds a new
	 * ServiceManagerBean every time, and nothing is kept between calls in that branch.
	 */
	private ServiceManager getService() throws MFException {
		if (this.transactionStatus) {
			ServiceManager serviceManager = (ServiceManager) SpringAdapter.getBean("matrixService");
			return serviceManager;
		}

		ServiceManager serviceManager = new ServiceManagerBean();
		return serviceManager;

	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Sends CreateCalendar with three string inputs. Input keys are passed exactly as spelled:
	 * calendarId and name are lower case, while Description is capitalised. Changing the case
	 * changes the request. The overload that takes a BusinessCalendar uses the same service name
	 * but a single object input.
	 */
	public void createBusinessCalendar(String calendarId, String name, String description)
			throws MFException {
		// The connection is opened before the try, and from the try onward the finally block
		// closes it on every exit path.
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		// A new request is built on each call, so no inputs carry over from an earlier call on the
		// same proxy.
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CreateCalendar");
		context.setInputParameter("calendarId", calendarId);
		context.setInputParameter("name", name);
		context.setInputParameter("Description", description);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// A failed response is logged with its error code and reason, and then its exception
			// is thrown. The catch below wraps that exception, so callers get a new MFException
			// built from it, not the original object.
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			// The stack trace is printed only at debug level. The wrapping and rethrow happen
			// either way.
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			// Runs on success and failure alike, so the connection opened above is closed even
			// when the dispatcher throws.
			this.closeConnection();
		}

	}

	
	/**
	 * Returns true only when the response value under isHoliday is exactly the string TRUE. A
	 * missing value, null, or a different case such as true gives false. The calendar key here is
	 * CalendarId, not the calendarId used by the create and update methods.
	 */
	public boolean isHoliday(String calendarId,String dateStr) throws MFException{
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CheckIsHoliday");
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("DateStr", dateStr);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			String isHolidayStr =(String)response.getReturnData("isHoliday");
			// The literal is on the left, so a null return value compares as false instead of
			// throwing.
			return "TRUE".equals(isHolidayStr);
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}
	}
	
	/**
	 * Follows the same steps as isHoliday but calls CheckIsWorkDay. dateStr is passed through
	 * without any parsing or validation on this side.
	 */
	public boolean isWorkDay(String calendarId,String dateStr) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CheckIsWorkDay");
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("DateStr", dateStr);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}
			// As in isHoliday, only the exact text TRUE yields true.
			String isWorkDayStr =(String)response.getReturnData("isWorkDay");
			return "TRUE".equals(isWorkDayStr);
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}
	}

	/**
	 * Passes the whole date object under the single key BusinessCalendarDate. Nothing is validated
	 * on this side before dispatch.
	 */
	public void createBusinessCalendarDate(BusinessCalendarDate busyCalendarDate)
			throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CreateBusyCalendarDate");
		context.setInputParameter("BusinessCalendarDate", busyCalendarDate);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Mirrors the string-based create, with the same three keys and the service UpdateCalendar.
	 */
	public void updateBusinessCalendar(String calendarId, String name, String description)
			throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("UpdateCalendar");
		context.setInputParameter("calendarId", calendarId);
		context.setInputParameter("name", name);
		context.setInputParameter("Description", description);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Identifies the calendar by the calendarId key. The no-argument deleteBusinessCalendar sends
	 * the same service name but puts this proxy's own calendar name under the name key.
	 */
	public void deleteBusinessCalendar(String calendarId) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("DeleteCalendar");
		context.setInputParameter("calendarId", calendarId);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Returns whatever object the response holds under Calendar, cast to BusinessCalendar. A value
	 * of another type raises ClassCastException inside the try, so it reaches the caller as an
	 * MFException.
	 */
	public BusinessCalendar getBusinessCalendar(String calendarId) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("GetCalendar");
		context.setInputParameter("calendarId", calendarId);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			BusinessCalendar calendar = (BusinessCalendar) response.getReturnData("Calendar");
			return calendar;
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Sends no inputs beyond the session, module and service. The List under Calendars is returned
	 * as it is, with no element checks here.
	 */
	public List getBusinessCalendars() throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("GetCalendars");
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			List calendars = (List) response.getReturnData("Calendars");
			return calendars;
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Works like createBusinessCalendarDate, with the same input key, but calls
	 * UpdateBusyCalendarDate.
	 */
	public void updateBusinessCalendarDate(BusinessCalendarDate busyCalendarDate)
			throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("UpdateBusyCalendarDate");
		context.setInputParameter("BusinessCalendarDate", busyCalendarDate);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Identifies the date entry only by the key id.
	 */
	public void deleteBusinessCalendarDate(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("DeleteBusyCalendarDate");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Reads the result back under BusinessCalendarDate, the same key the create and update methods
	 * use for input.
	 */
	public BusinessCalendarDate getBusinessCalendarDate(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("GetBusyCalendarDate");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			BusinessCalendarDate busyCalendarDate = (BusinessCalendarDate) response
					.getReturnData("BusinessCalendarDate");
			return busyCalendarDate;
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Shares the CreateCalendar service name with the string overload. It sends the object under
	 * BusinessCalendar and no separate id, name or description keys.
	 */
	public void createBusinessCalendar(BusinessCalendar businessCalendar) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CreateCalendar");
		context.setInputParameter("BusinessCalendar", businessCalendar);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public void updateBusinessCalendar(BusinessCalendar businessCalendar) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("UpdateCalendar");
		// The name comes from this instance's own inherited fields, not from the businessCalendar
		// argument, and is sent next to that argument.
		context.setInputParameter("name", this.getCalendarName());
		context.setInputParameter("BusinessCalendar", businessCalendar);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Deletes by this instance's calendar name, read from the inherited field, so the proxy's
	 * fields must be filled before the call.
	 */
	public void deleteBusinessCalendar() throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("DeleteCalendar");
		context.setInputParameter("name", this.getCalendarName());
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * The day-of-week, holiday-range and calendar-date methods share one pattern. Objects go in
	 * under their type's name and come back under the same key, and deletes and gets identify the
	 * entry by the key id.
	 */
	public void createBusinessDayOfWeek(BusinessDayOfWeek busyDayOfWeek) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CreateBusyDayOfWeek");
		context.setInputParameter("BusinessDayOfWeek", busyDayOfWeek);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public void updateBusinessDayOfWeek(BusinessDayOfWeek busyDayOfWeek) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("UpdateBusyDayOfWeek");
		context.setInputParameter("BusinessDayOfWeek", busyDayOfWeek);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public void deleteBusinessDayOfWeek(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("DeleteBusyDayOfWeek");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public BusinessDayOfWeek getBusinessDayOfWeek(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("GetBusyDayOfWeek");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			// A null value passes the cast and is returned as null. A value of another type fails
			// the cast and is wrapped below.
			BusinessDayOfWeek busyDayOfWeek = (BusinessDayOfWeek) response
					.getReturnData("BusinessDayOfWeek");
			return busyDayOfWeek;
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * HolidayRange is both the input key here and the result key in getHolidayRange.
	 */
	public void createHolidayRange(HolidayRange holidayRange) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("CreateHolidayRange");
		context.setInputParameter("HolidayRange", holidayRange);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public void updateHolidayRange(HolidayRange holidayRange) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("UpdateHolidayRange");
		context.setInputParameter("HolidayRange", holidayRange);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public void deleteHolidayRange(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("DeleteHolidayRange");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	public HolidayRange getHolidayRange(String id) throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("GetHolidayRange");
		context.setInputParameter("id", id);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

			HolidayRange holidayRange = (HolidayRange) response.getReturnData("HolidayRange");
			return holidayRange;
		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}

	}

	/**
	 * Asks the service to refresh one calendar over a time window. Unlike the other methods, the
	 * id goes under the key Calendar. StartTime is always set, even when it is null.
	 */
	public void refreshCalendar(String calendarId, Timestamp startTime, Timestamp endTime)
			throws MFException {
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setSessionId(this.sessionId);
		context.setModule("BusinessCalendar");
		context.setService("RefreshCalendarRequest");
		context.setInputParameter("Calendar", calendarId);
		context.setInputParameter("StartTime", startTime);
		// EndTime is added only when present, so an open-ended window is sent as a missing key
		// rather than as a null entry.
		if (endTime != null) {
			context.setInputParameter("EndTime", endTime);
		}
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				BusinessCalendarProxy.log.error("MatrixFlow Error: error code:"
						+ response.getWFException().getErrorCode() + ", error reason :"
						+ response.getWFException().getErrorReason());
				throw response.getWFException();
			}

		} catch (Exception e1) {
			if (BusinessCalendarProxy.log.isDebugEnabled()) {
				e1.printStackTrace();
			}
			throw new MFException(e1);
		} finally {
			this.closeConnection();
		}
	}

	/**
	 * Adds length minutes to startTime by clock time alone, with no calendar rules. length must be
	 * at least 1, and zero or negative values are rejected before startTime is examined, so a call
	 * with both values invalid reports the length.
	 */
	public Timestamp getSystemTimeByLength(Timestamp startTime, long length) throws MFException {
		if (length <= 0) {
			log.error("invalid length:" + length);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid length:" + length);
		}
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		// Lenient Date arithmetic rolls overflow into hours and days. For example, 10:50 plus 30
		// gives minute 80, which becomes 11:20. A copy of startTime is changed and returned. The
		// sum is narrowed to int, so a length beyond the int range wraps.
		Timestamp curTime = new Timestamp(startTime.getTime());
		curTime.setMinutes(new Long(curTime.getMinutes() + length).intValue());
		return curTime;
	}
	
	/**
	 * Elapsed whole minutes from startTime to toTime. Integer division truncates toward zero:
	 * 150,000 ms gives 2, and -150,000 ms, when toTime is the earlier time, gives -2. Only
	 * startTime is checked; toTime is read directly.
	 */
	public long getSystemTimeDuration(Timestamp startTime, Timestamp toTime) throws MFException {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		long workingTime = toTime.getTime() - startTime.getTime();
		// 1000*60 is evaluated in int as 60,000, which fits, and is widened for the long division.
		workingTime=workingTime/(1000*60);
		return workingTime;
	}
	/**
	 * Counts elapsed days as fixed spans of 86,400,000 ms, not as calendar dates. 36 hours gives
	 * 1, and 23 hours gives 0 even when a midnight lies between the two times.
	 */
	public long getSystemDayDuration(Timestamp startTime, Timestamp toTime) throws MFException {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		long workingTime=  (toTime.getTime() - startTime.getTime())/(1000*60*60*24);
		return workingTime;
	}
	
	/**
	 * Moves startTime forward by length minutes. With a calendar id, GetExpiredTimeByTime does the
	 * work and the Timestamp under ReturnTime is returned. A blank id takes the local path below.
	 * length and startTime are validated first, in that order, before either path.
	 */
	public Timestamp getTimeByCalendarAndLength(String calendarId, Timestamp startTime, long length)
			throws MFException {
		if (length <= 0) {
			log.error("invalid length:" + length);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid length:" + length);
		}
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}

		// trim() makes an id made only of spaces count as absent, so an id of spaces behaves like
		// null.
		if (calendarId == null || calendarId.trim().length() <= 0) {
			Timestamp curTime = new Timestamp(startTime.getTime());
			// With no calendar, plain minutes are added to a copy of startTime. The same
			// lenient rollover applies, and no connection or service call is made.
			curTime.setMinutes(new Long(curTime.getMinutes() + length).intValue());
			return curTime;
		}
		// call remote service
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetExpiredTimeByTime");
		context.setSessionId(this.sessionId);
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("StartTime", startTime);
		// The length is sent as decimal text, so 90 becomes the string 90, not a Long.
		context.setInputParameter("TimeLength", new Long(length).toString());
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			// Unlike the create, update, delete and get methods, a failure is turned into a new
			// internal-error MFException that carries only the message text. The catch below then
			// wraps that exception again.
			if (response.isFailed()) {
				log.error("getTimeByCalendarAndLength error:"
						+ response.getWFException().getMessage());
				throw new MFException(MFException.WF_ERROR_INTERNAL,
						"getTimeByCalendarAndLength error:" + response.getWFException().getMessage());
			}
			// Null passes the cast and is returned as it is. Any other type throws
			// ClassCastException, which is wrapped below.
			Timestamp returnTime = (Timestamp) response.getReturnData("ReturnTime");
			return returnTime;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			this.closeConnection();
		}
	}
	
	/**
	 * Working minutes between two times. Both ends must be non-null. With a blank calendar id the
	 * result is plain elapsed minutes, truncated toward zero. Otherwise GetWorkingTime is called
	 * and its TimeLength value is converted.
	 */
	public long getWorkTimeDuration(String calendarId, Timestamp startTime, Timestamp toTime) throws MFException {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		if (toTime == null) {
			log.error("invalid toTime:" + toTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid toTime:" + toTime);
		}
		if (calendarId == null || calendarId.trim().length() <= 0) {
			// With no calendar this uses the same arithmetic as getSystemTimeDuration and opens no
			// connection.
			return (toTime.getTime() - startTime.getTime()) / (1000*60);
		}
		// call remote service
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetWorkingTime");
		context.setSessionId(this.sessionId);
		context.setInputParameter("CalendarId", calendarId);
		// The timestamps are sent as objects here, while getTimeByCalendarAndLength sends its
		// length as text.
		context.setInputParameter("StartTime", startTime);
		context.setInputParameter("ToTime", toTime);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("getWorkingTime error:"
						+ response.getWFException().getMessage());
				throw new MFException(MFException.WF_ERROR_INTERNAL,
						"getWorkingTime error:" + response.getWFException().getMessage());
			}
			Long workingTimeL = (Long)response.getReturnData("TimeLength");
			// The service value is treated as milliseconds and cut to whole minutes: 5,400,000
			// becomes 90, and 5,459,999 is still 90. A missing value is a null Long, so the
			// division throws NullPointerException, which the catch turns into an MFException.
			long workingTime = workingTimeL/(1000*60);
			return workingTime;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			this.closeConnection();
		}
	}
	/**
	 * Day counterpart of getWorkTimeDuration. The local path divides elapsed milliseconds by
	 * 86,400,000. The remote GetWorkingDay result under DayLength is returned unchanged, with no
	 * division, unlike TimeLength above.
	 */
	public long getWorkDayDuration(String calendarId, Timestamp startTime, Timestamp toTime) throws MFException {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		if (toTime == null) {
			log.error("invalid toTime:" + toTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid toTime:" + toTime);
		}
		if (calendarId == null || calendarId.trim().length() <= 0) {
			// With no calendar this counts fixed 24-hour spans as getSystemDayDuration does, so 47
			// hours gives 1.
			return (toTime.getTime() - startTime.getTime()) / (1000*60*60*24);
		}
		// call remote service
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetWorkingDay");
		context.setSessionId(this.sessionId);
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("StartTime", startTime);
		context.setInputParameter("ToTime", toTime);
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("getWorkingTime error:"
						+ response.getWFException().getMessage());
				// Here the service's exception is also printed at debug level before a new
				// internal-error exception replaces it.
				if(log.isDebugEnabled()){
					response.getWFException().printStackTrace();
				}
				throw new MFException(MFException.WF_ERROR_INTERNAL,
						"getWorkingTime error:" + response.getWFException().getMessage());
			}
			Long workingTime = (Long)response.getReturnData("DayLength");
			// Unboxing to long means a null DayLength throws NullPointerException, which is caught
			// and wrapped below.
			return workingTime;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			this.closeConnection();
		}
	}

	/**
	 * Returns midnight, local time, of the date that lies days after startTime's date, so the time
	 * of day is dropped. Here startTime is checked before days, the reverse of the order in
	 * getSystemTimeByLength. days must be at least 1.
	 */
	public Timestamp getSystemDayByLength(Timestamp startTime, int days) throws MFException {
		if (startTime == null) {
			log.error("invalid startTime:" + startTime);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid startTime:" + startTime);
		}
		if (days <= 0) {
			log.error("invalid length:" + days);
			throw new MFException(MFException.WF_ERROR_INTERNAL, "invalid length:" + days);
		}
		
		// This step advances a copy of startTime by the given number of days. The string it returns
		// keeps only the date, so the result is midnight local time of that day.
		String expectedDateStr = this.getDayByNumber(new Timestamp(startTime.getTime()), days);
		Date date = null;
		try {
			date = this.convertToDate(expectedDateStr);
		} catch (ParseException e) {

		}
		Timestamp expectedTime = new Timestamp(date.getTime());
		return expectedTime;
	}

	/**
	 * Always calls GetExpiredTimeByDay, with no blank-id fallback and no local checks. The inputs
	 * are sent as given, and the Timestamp under ReturnTime is returned.
	 */
	public Timestamp getDayByCalendarAndLength(String calendarId, Timestamp startTime, int days)
			throws MFException {
		// call remote service
		this.initConnection();
		ServiceRequest context = new ServiceRequest();
		context.setModule("BusinessCalendar");
		context.setService("GetExpiredTimeByDay");
		context.setSessionId(this.sessionId);
		context.setInputParameter("CalendarId", calendarId);
		context.setInputParameter("StartTime", startTime);
		// Concatenating with an empty string turns the int into decimal text, so 7 is sent as the
		// string 7.
		context.setInputParameter("DayLength", days+"");
		try {
			ServiceManager serviceManager = this.getService();
			ServiceResponse response = serviceManager.handleRequest(context);
			if (response.isFailed()) {
				log.error("getTimeByCalendarAndLength error:"
						+ response.getWFException().getMessage());
				throw new MFException(MFException.WF_ERROR_INTERNAL,
						"getTimeByCalendarAndLength error:" + response.getWFException().getMessage());
			}
			Timestamp returnTime = (Timestamp) response.getReturnData("ReturnTime");
			return returnTime;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			throw new MFException(e);
		} finally {
			this.closeConnection();
		}
	}
	/**
	 * Moves curTime by days in place with lenient rollover and returns the new date as eight-digit
	 * yyyyMMdd text in the JVM's default time zone. For example, day 30 plus 5 in a 30-day month
	 * becomes day 5 of the next month. A negative count moves backwards. The caller's Timestamp is
	 * changed.
	 */
	public String getDayByNumber(Timestamp curTime, int days) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");// 设置日期格式
		curTime.setDate(curTime.getDate() + days);
		String nextDateStr = df.format(curTime);
		return nextDateStr;
	}

	/**
	 * Parses yyyyMMdd text to midnight of that day in the default time zone, and throws
	 * ParseException when the text cannot be parsed. A new formatter is made on each call because
	 * SimpleDateFormat is not safe for concurrent use.
	 */
	public Date convertToDate(String dateString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		return sdf.parse(dateString);
	}

	/**
	 * Static, so one logger serves all instances and is not part of the serialized state. Every
	 * logging call in this class goes to it.
	 */
	private static final org.apache.commons.logging.Log log = LogFactory
			.getLog("MatrixLogic");

	/**
	 * Opens a database connection through DBHelper only when local transactions are off, and does
	 * nothing when they are on. Every remote method calls this before it builds its request.
	 */
	private void initConnection() {
		boolean localTx = MFSystemProperties.getInstance().isLocalTX();
		if (!localTx) {
			DBHelper.initConnection();
		}
	}

	/**
	 * Counterpart of initConnection, called from each remote method's finally block. Both methods
	 * read the flag at call time, so an open and its close pair up only if the flag has the same
	 * value at both moments.
	 */
	private void closeConnection() {
		boolean localTx = MFSystemProperties.getInstance().isLocalTX();
		if (!localTx) {
			DBHelper.closeConnection();
		}
	}

	/**
	 * Defaults to true, so getService uses the looked-up bean unless setTransactionStatus(false)
	 * is called. As a non-transient instance field, it is serialized with the proxy.
	 */
	private boolean transactionStatus = true;

	/**
	 * Takes effect on the next service call, because getService reads the field on every call.
	 */
	public void setTransactionStatus(boolean transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
}
