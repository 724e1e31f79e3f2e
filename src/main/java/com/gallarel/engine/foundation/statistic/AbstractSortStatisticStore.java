/*
 * Builds chart statistics for workflow processes and activities by running JDBC queries against
 * the WF_INS_PROCESS, WF_INS_ACTIVITY and WF_TMPL_ACTIVITY tables, each table name prefixed
 * through getSchema. Each public method takes a Connection from the caller, which it never closes,
 * and selects process instances whose start time falls strictly inside the given window. Each
 * method returns a list of StatisticItem, each holding a label, a value as a string and a unit.
 * Three of the methods first build items from a query and remember them by activity template id.
 * They then run a second query on WF_TMPL_ACTIVITY, with one OR'd placeholder per item, to pick
 * each item's unit. SQL failures are logged and rethrown as MFFoundationException, and statements
 * and result sets are closed in finally blocks.
 */
package com.gallarel.engine.foundation.statistic;

import com.gallarel.api.statistic.StatisticItem;
import com.gallarel.engine.foundation.MFFoundationException;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.message.MFMessage;
import com.gallarel.template.object.activity.WorkTimeType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance fields; the only shared state is the two static loggers, so calls on one
 * instance do not share mutable data.
 */
public class AbstractSortStatisticStore implements ISortStatisticStore {

	/**
	 * log receives parameter traces and SQL failures; sqlLog receives the generated SQL text,
	 * written only when its debug level is enabled.
	 */
	private static final Log log = LogFactory.getLog("MatrixLogic");
	private static final Log sqlLog = LogFactory.getLog("MatrixSQL");

	/**
	 * Returns the configured schema plus a dot, e.g. schema WF gives "WF." so tables read as
	 * WF.WF_INS_PROCESS; a null or blank schema gives an empty prefix and leaves table names
	 * unqualified. It is protected, so subclasses can replace it.
	 */
	protected String getSchema() {
		// Read from MFSystemProperties on each call rather than cached, so every query built here
		// uses the current setting.
		String schema = MFSystemProperties.getInstance().getSchema();
		if (schema != null && schema.trim().length() > 0)
			return schema + ".";
		else
			return "";
	}

	public List getStatusData(String processname, Timestamp starter_time,
			Timestamp end_time, Connection conn)
			throws MFFoundationException {

		// One counter per status value 0 through 8; all nine become items in this fixed order even
		// when no row matched, so an empty window yields nine zero items plus the overtime item.
		int UNDEFINED = 0;
		int READY = 0;
		int RUNNING = 0;
		int COMPLETED = 0;
		int TERMINATED = 0;
		int SUSPENDED = 0;
		int INERROR = 0;
		int DELETED = 0;
		int ABORTED = 0;
		ArrayList datalist = new ArrayList();
		log.debug("getStatusData, input parameters  processname: "
				+ processname + " starter_time: " + starter_time + " end_time: "
				+ end_time);
		PreparedStatement pstatement = null;
		ResultSet result = null;
		
		PreparedStatement pstatement_overtime = null;
        ResultSet result_overtime = null;
		
			
		StringBuffer querySQL = new StringBuffer();
		// Both window bounds are strict, so a process started exactly at starter_time or end_time
		// is not counted.
		querySQL.append("SELECT STATUS FROM ")
		        .append(getSchema())
				.append("WF_INS_PROCESS WHERE PROCESS_NAME=? AND STARTED_DATE > ? AND STARTED_DATE < ? ");

		if (sqlLog.isDebugEnabled())
			sqlLog.debug(querySQL.toString());

		try {
			pstatement = conn.prepareStatement(querySQL.toString());
			pstatement.setString(1, processname);
			pstatement.setTimestamp(2, starter_time);
			pstatement.setTimestamp(3, end_time);

			result = pstatement.executeQuery();

			while (result.next()) {
				int i = result.getInt(1);
				// Status values outside 0..8 match no case and are not counted, so the nine totals
				// can add up to fewer than the rows returned.
				switch (i) {
				case 0:
					UNDEFINED++;
					break;
				case 1:
					READY++;
					break;
				case 2:
					RUNNING++;
					break;
				case 3:
					COMPLETED++;
					break;
				case 4:
					TERMINATED++;
					break;
				case 5:
					SUSPENDED++;
					break;
				case 6:
					INERROR++;
					break;
				case 7:
					DELETED++;
					break;
				case 8:
					ABORTED++;
					break;
				}
			}

			// Labels come from message bundle keys per status, and every item uses the
			// ChartStatistic.times unit; values are decimal strings, e.g. 12 matching rows give
			// "12".
			StatisticItem dataitem_undefined = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.UNDEFINED"), String
					.valueOf(UNDEFINED), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_ready = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.READY"), String
					.valueOf(READY), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_running = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.RUNNING"), String
					.valueOf(RUNNING), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_completed = new StatisticItem(
					MFMessage.getInstance().get("ChartStatistic.COMPLETED"),
					String.valueOf(COMPLETED), MFMessage.getInstance().get(
							"ChartStatistic.times"));
			StatisticItem dataitem_terminated = new StatisticItem(
					MFMessage.getInstance().get("ChartStatistic.TERMINATED"),
					String.valueOf(TERMINATED), MFMessage.getInstance().get(
							"ChartStatistic.times"));
			StatisticItem dataitem_suspended = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.SUSPENDED"), String
					.valueOf(SUSPENDED), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_inerror = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.INERROR"), String
					.valueOf(INERROR), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_deleted = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.DELETED"), String
					.valueOf(DELETED), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			StatisticItem dataitem_aborted = new StatisticItem(MFMessage
					.getInstance().get("ChartStatistic.ABORTED"), String
					.valueOf(ABORTED), MFMessage.getInstance().get(
					"ChartStatistic.times"));
			
			

			// This order fixes the chart order: the nine status items come first, followed by the
			// overtime item appended below.
			datalist.add(dataitem_undefined);
			datalist.add(dataitem_ready);
			datalist.add(dataitem_running);
			datalist.add(dataitem_completed);
			datalist.add(dataitem_terminated);
			datalist.add(dataitem_suspended);
			datalist.add(dataitem_inerror);
			datalist.add(dataitem_deleted);
			datalist.add(dataitem_aborted);
			
			
		

			StringBuffer querySQL_overtime = new StringBuffer();

			// Counts overdue instances in the same window: status 3 rows whose COMPLETED_DATE is
			// after a non-null EXPIRED_DATE, plus status 2 rows whose EXPIRED_DATE is before the
			// time bound to the fourth parameter.
			querySQL_overtime.append( " SELECT COUNT(PROCESS_INS_ID) AS NUM FROM ")
			 .append(getSchema())
			 .append("WF_INS_PROCESS  ");
			querySQL_overtime
				.append(" WHERE (PROCESS_NAME=? AND STARTED_DATE > ? AND STARTED_DATE < ?) ");
			querySQL_overtime.append(" AND ");
			querySQL_overtime.append(" (");
			querySQL_overtime
					.append(" (STATUS= 3  AND  EXPIRED_DATE IS NOT NULL  AND COMPLETED_DATE>EXPIRED_DATE)");
			querySQL_overtime.append(" OR ");
			querySQL_overtime
					.append(" (STATUS= 2  AND EXPIRED_DATE IS NOT NULL AND ?>EXPIRED_DATE)");
			querySQL_overtime.append(" ) ");
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(querySQL_overtime.toString());
			
			pstatement_overtime = conn.prepareStatement(querySQL_overtime.toString());
			pstatement_overtime.setString(1, processname);
			pstatement_overtime.setTimestamp(2, starter_time);
			pstatement_overtime.setTimestamp(3, end_time);
			// The current time comes from the application clock, not the database clock, and is
			// compared with EXPIRED_DATE.
			Timestamp curr_time = new Timestamp(System.currentTimeMillis());
			pstatement_overtime.setTimestamp(4, curr_time);

			result_overtime = pstatement_overtime.executeQuery();
			// COUNT without GROUP BY returns exactly one row, so exactly one overtime item is
			// appended, with value "0" when nothing is overdue.
			while (result_overtime.next()) {
				int pins_overtimeTimes = result_overtime.getInt(1);
				StatisticItem dataitem_pins_overtimeTimes = new StatisticItem(
						MFMessage.getInstance().get(
								"ChartStatistic.pins_overtimeTimes"),
						String.valueOf(pins_overtimeTimes), MFMessage
								.getInstance().get("ChartStatistic.times"));
				datalist.add(dataitem_pins_overtimeTimes);
			}
			
			
			
			
		} catch (SQLException ex) {
			// The stack trace goes to stderr only at debug level. The fatal log always records the
			// SQL state, message and vendor code. The thrown exception is built from a fixed
			// message alone, so the SQLException details appear only in the log.
			if (log.isDebugEnabled())
				ex.printStackTrace();

			log.fatal("SQLState:" + ex.getSQLState() + " " + "Message :"
					+ ex.getMessage() + " " + "Vendor  :" + ex.getErrorCode(), ex);
			throw new MFFoundationException("Unable to get datalist ");
		} finally {
			// Close errors are printed and swallowed, so they cannot replace a thrown exception or
			// the returned list. Each result set is closed before its statement.
			try {
				if (result != null)
					result.close();
				if (pstatement != null)
					pstatement.close();
				if (result_overtime != null)
					result_overtime.close();
				if (pstatement_overtime != null)
					pstatement_overtime.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	

		
		return datalist;

	}

	

	/**
	 * Lists each matching activity instance of one process instance with its WORK_DURATION, then
	 * sets each item's unit from its activity template. If the instance started outside the
	 * window, the subquery yields no row and the list comes back empty.
	 */
	public List getAllActInAProInsData(String piid, Timestamp starter_time,
			Timestamp end_time, Connection conn)
			throws MFFoundationException {

		log.debug("getAllActInAProInsData  input parameters:   piid: "
				+ piid + " starter_time: " + starter_time + " end_time: " + end_time);

		// Maps template id to item so the template query's rows can find the item to update; put
		// replaces any earlier item stored under the same id.
		LinkedHashMap map_temp = new LinkedHashMap();
		ArrayList datalist = new ArrayList();
		PreparedStatement pstatement = null;
		ResultSet result = null;
		StringBuffer querySQL = new StringBuffer();

		PreparedStatement pstatement_tmpl = null;
		ResultSet result_tmpl = null;
		StringBuffer querySQL_tmpl = new StringBuffer();
		List tmpl_ids = new ArrayList();
		// The WHERE clause is finished in the loop below with one ACTIVITY_TID = ? term per row.
		// The query runs only when at least one row was found, because otherwise it would end at
		// WHERE with no condition.
		querySQL_tmpl.append( " SELECT IS_SET_WORK_TIME,WT_TYPE,ACTIVITY_TID,IS_SET_CALENDAR,BUSINESS_CALENDAR  FROM ")
		    .append(getSchema())
		    .append("WF_TMPL_ACTIVITY WHERE ");

		querySQL
				.append(" SELECT ACTIVITY_NAME,WORK_DURATION,ACTIVITY_TMPL_ID ");
		querySQL.append(" FROM  ")
		        .append(getSchema())
		        .append("WF_INS_ACTIVITY  ");
		querySQL
				.append(" WHERE (ACTIVITY_TYPE=4 OR ACTIVITY_TYPE=5) AND STATUS=3 AND  PROCESS_INS_ID =  ");
		// Parameter 1 binds piid to the subquery; parameters 2 and 3 bind the exclusive start
		// window.
		querySQL.append( " ( SELECT PROCESS_INS_ID  FROM  ")
				.append(getSchema())
				.append("WF_INS_PROCESS WHERE PROCESS_INS_ID =? AND STARTED_DATE > ?  AND STARTED_DATE  < ? ) ");

		if (sqlLog.isDebugEnabled())
			sqlLog.debug(querySQL.toString());

		try {
			pstatement = conn.prepareStatement(querySQL.toString());
			pstatement.setString(1, piid);
			pstatement.setTimestamp(2, starter_time);
			pstatement.setTimestamp(3, end_time);
			result = pstatement.executeQuery();
			boolean is_first_rec = true;
			boolean is_has_record = false;
			while (result.next()) {

				String activity_name = result.getString(1);
				Integer expend = new Integer(result.getInt(2));
				String activity_tmpl_id = result.getString(3);
				// The first row adds " ACTIVITY_TID = ?" and each later row prepends OR, e.g.
				// three rows give three OR'd terms. tmpl_ids keeps the ids in the same order, so
				// placeholder n binds tmpl_ids element n-1.
				if (is_first_rec) {
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				} else {
					querySQL_tmpl.append(" OR ");
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				}
				tmpl_ids.add(activity_tmpl_id);
				is_first_rec = false;

				// getInt turns a NULL duration into 0. The value is shown as a float string, e.g.
				// 45 becomes "45.0". The unit stays null until the template pass sets it.
				float expend_time = (expend.floatValue());
				StatisticItem dataitem = new StatisticItem(activity_name,
						String.valueOf(expend_time), null);
				datalist.add(dataitem);
				map_temp.put(activity_tmpl_id, dataitem);
				is_has_record = true;
			}

			if (is_has_record) {
				is_has_record = false;

				if (sqlLog.isDebugEnabled())
					sqlLog.debug(querySQL_tmpl.toString());
				pstatement_tmpl = conn
						.prepareStatement(querySQL_tmpl.toString());
				// JDBC placeholders are numbered from 1, hence index + 1.
				for (int index = 0; index < tmpl_ids.size(); index++)
					pstatement_tmpl.setString(index + 1, (String) tmpl_ids.get(index));
				result_tmpl = pstatement_tmpl.executeQuery();

				while (result_tmpl.next()) {
					int is_set_work_time = result_tmpl.getInt(1);

					int wt_type = result_tmpl.getInt(2);

					String activity_tid = result_tmpl.getString(3);
					int is_set_calendar = result_tmpl.getInt(4);
					String business_calendar = result_tmpl.getString(5);
					String unit = "";
					// The unit depends on three settings. IS_SET_WORK_TIME 0 gives minute.
					// Otherwise STATICDAY and DYNAMICDAY types give day and other types give
					// minute. The working variants (workingday, workingminute) apply only when
					// IS_SET_CALENDAR is 1 and BUSINESS_CALENDAR is non-empty. E.g. work time set,
					// STATICDAY type, calendar flag 1 and a named calendar give
					// ChartStatistic.workingday.
					if (is_set_work_time == 0) {

						unit = MFMessage.getInstance().get(
								"ChartStatistic.minute");

					} else {

						if (is_set_calendar != 1 || business_calendar == null
								|| business_calendar.equals("")) {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.day");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.minute");
							}
						} else {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingday");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingminute");

							}
						}

					}

					// Looks up the item by the template row's ACTIVITY_TID; the OR predicate
					// matches each template row once, even when an id was bound more than once.
					StatisticItem dataitem = (StatisticItem) map_temp
							.get(activity_tid);
					dataitem.setUnit(unit);

				}

			}
		} catch (SQLException ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();

			log.fatal("SQLState:" + ex.getSQLState() + " " + "Message :"
					+ ex.getMessage() + " " + "Vendor  :" + ex.getErrorCode(), ex);
			throw new MFFoundationException(
					"Unable to get datalist");
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstatement != null)
					pstatement.close();
				if (result_tmpl != null)
					result_tmpl.close();
				if (pstatement_tmpl != null)
					pstatement_tmpl.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return datalist;
	}

	/**
	 * Averages WORK_DURATION per activity name across all instances of the named process started
	 * in the window, then attaches units through the same template pass as getAllActInAProInsData.
	 */
	public List getAActInAllProInsData(String processname,
			Timestamp starter_time, Timestamp end_time, Connection conn)
			throws MFFoundationException {

		log.debug("getAActInAllProInsData  input parameters:  processname: "
				+ processname + " starter_time: " + starter_time + " end_time: "
				+ end_time);
		LinkedHashMap map_temp = new LinkedHashMap();
		ArrayList datalist = new ArrayList();
		PreparedStatement pstatement = null;
		ResultSet result = null;
		StringBuffer querySQL = new StringBuffer();

		PreparedStatement pstatement_tmpl = null;
		ResultSet result_tmpl = null;
		StringBuffer querySQL_tmpl = new StringBuffer();
		List tmpl_ids = new ArrayList();
		querySQL_tmpl.append(" SELECT IS_SET_WORK_TIME,WT_TYPE,ACTIVITY_TID,IS_SET_CALENDAR,BUSINESS_CALENDAR  FROM ")
		    .append(getSchema())
		 			.append("WF_TMPL_ACTIVITY WHERE ");
		// AVG_EXPEND holds a SUM; the average is computed below by dividing by
		// COUNT(WORK_DURATION). Both ignore NULL durations. MAX(ACTIVITY_TMPL_ID) picks one
		// template id per activity name.
		querySQL
				.append(" SELECT ACTIVITY_NAME,SUM(WORK_DURATION) AS AVG_EXPEND,MAX(ACTIVITY_TMPL_ID) AS MAX_ACTIVITY_TMPL_ID,COUNT(WORK_DURATION)");
		querySQL.append(" FROM ")
			.append(getSchema())
						.append("WF_INS_ACTIVITY  ");
		querySQL
				.append(" WHERE  STATUS=3 AND ( ACTIVITY_TYPE=4 OR ACTIVITY_TYPE=5)  AND PROCESS_INS_ID ");
		querySQL.append(" IN  (SELECT PROCESS_INS_ID FROM ")
		    .append(getSchema())
				.append("WF_INS_PROCESS  WHERE PROCESS_NAME = ? AND STARTED_DATE > ?  AND STARTED_DATE < ?  ) ");
		querySQL.append(" GROUP BY ACTIVITY_NAME ");

		if (sqlLog.isDebugEnabled())
			sqlLog.debug(querySQL.toString());

		try {
			pstatement = conn.prepareStatement(querySQL.toString());
			pstatement.setString(1, processname);
			pstatement.setTimestamp(2, starter_time);
			pstatement.setTimestamp(3, end_time);
			result = pstatement.executeQuery();
			boolean is_first_rec = true;
			boolean is_has_record = false;
			while (result.next()) {
				is_has_record = true;
				String activity_name = result.getString(1);
				Integer expend = new Integer(result.getInt(2));
				String activity_tmpl_id = result.getString(3);

				Integer workingitemcount = new Integer(result.getInt(4));

				if (is_first_rec) {
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				} else {
					querySQL_tmpl.append(" OR ");
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				}
				tmpl_ids.add(activity_tmpl_id);
				is_first_rec = false;
				float sum_expend_time = (expend.floatValue());

				float countnum = workingitemcount.floatValue();
				// Float division, e.g. durations 30, 50 and 70 give 150 / 3 = "50.0". If every
				// duration in a group is NULL, the sum reads as 0 and the count is 0, so 0/0 gives
				// "NaN".
				float expend_time = sum_expend_time / countnum;
				StatisticItem dataitem = new StatisticItem(activity_name,
						String.valueOf(expend_time), null);
				datalist.add(dataitem);
				map_temp.put(activity_tmpl_id, dataitem);

			}

			// Same template pass as in getAllActInAProInsData. Here the SQL text is logged after
			// the query has already run.
			if (is_has_record) {
				is_has_record = false;
				pstatement_tmpl = conn
						.prepareStatement(querySQL_tmpl.toString());
				for (int index = 0; index < tmpl_ids.size(); index++)
					pstatement_tmpl.setString(index + 1, (String) tmpl_ids.get(index));
				result_tmpl = pstatement_tmpl.executeQuery();
				if (sqlLog.isDebugEnabled())
					sqlLog.debug(querySQL_tmpl.toString());
				while (result_tmpl.next()) {
					int is_set_work_time = result_tmpl.getInt(1);

					int wt_type = result_tmpl.getInt(2);

					String activity_tid = result_tmpl.getString(3);
					int is_set_calendar = result_tmpl.getInt(4);
					String business_calendar = result_tmpl.getString(5);
					String unit = "";

					if (is_set_work_time == 0) {

						unit = MFMessage.getInstance().get(
								"ChartStatistic.minute");

					} else {

						if (is_set_calendar != 1 || business_calendar == null
								|| business_calendar.equals("")) {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.day");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.minute");
							}
						} else {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingday");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingminute");

							}
						}

					}

					StatisticItem dataitem = (StatisticItem) map_temp
							.get(activity_tid);
					dataitem.setUnit(unit);

				}

			}
		} catch (SQLException ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();

			log.fatal("SQLState:" + ex.getSQLState() + " " + "Message :"
					+ ex.getMessage() + " " + "Vendor  :" + ex.getErrorCode(), ex);
			throw new MFFoundationException(
					"Unable to get datalist");
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstatement != null)
					pstatement.close();
				if (result_tmpl != null)
					result_tmpl.close();
				if (pstatement_tmpl != null)
					pstatement_tmpl.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return datalist;
	}

	
	/**
	 * Counts completions per executor for one activity of the named process within the window. It
	 * then appends a second series of overdue completions per executor, each labelled with the
	 * executor name plus "_overtime".
	 */
	public List getAWorkItemCompleteTimesData(String processname,
			String activityname, Timestamp starter_time, Timestamp end_time,
			Connection conn) 
			throws MFFoundationException {

		log.debug("getAWorkItemCompleteTimesData input parameters:  processname: " + processname + " activityname: " + activityname + " starter_time: " + starter_time + " end_time: " + end_time);
		
		ArrayList datalist = new ArrayList();
		PreparedStatement pstatement = null;
		ResultSet result = null;
		PreparedStatement pstatement_overtime = null;
        ResultSet result_overtime = null;
		StringBuffer querySQL = new StringBuffer();
		// COUNT(EXECUTOR) counts only non-null executors; rows with a null or blank executor are
		// dropped in the loop anyway.
		querySQL.append(" SELECT EXECUTOR, COUNT(EXECUTOR) AS TIMES FROM ").append(getSchema()).append("WF_INS_ACTIVITY ");
		querySQL.append(" WHERE STATUS=3 AND (ACTIVITY_TYPE=4 OR ACTIVITY_TYPE=5) AND ACTIVITY_NAME = ? AND PROCESS_INS_ID IN ");
		querySQL.append(" ( ");
		querySQL.append( " SELECT PROCESS_INS_ID   FROM ")
		 	.append(getSchema())
		 	.append("WF_INS_PROCESS   WHERE PROCESS_NAME = ? AND STARTED_DATE > ?  AND STARTED_DATE < ? ");
		querySQL.append(" ) ");
		querySQL.append("  GROUP BY EXECUTOR  ");
 
		if (sqlLog.isDebugEnabled())
			sqlLog.debug(querySQL.toString());

		
		StringBuffer querySQL_overtime = new StringBuffer();
		querySQL_overtime.append(" SELECT EXECUTOR, COUNT(EXECUTOR) AS TIMES FROM ").append(getSchema()).append("WF_INS_ACTIVITY ");
		querySQL_overtime.append("  WHERE STATUS=3 AND (ACTIVITY_TYPE=4 OR ACTIVITY_TYPE=5) AND ACTIVITY_NAME = ? ");
		// Overdue here means COMPLETED_DATE after a non-null EXPIRED_DATE; unlike getStatusData,
		// no current-time bound is used.
		querySQL_overtime.append(" AND COMPLETED_DATE>EXPIRED_DATE AND EXPIRED_DATE IS NOT NULL AND PROCESS_INS_ID IN ");
		querySQL_overtime.append(" ( ");
		querySQL_overtime.append(" SELECT PROCESS_INS_ID   FROM ").append(getSchema()).append("WF_INS_PROCESS   WHERE PROCESS_NAME = ? AND STARTED_DATE > ? AND STARTED_DATE < ? ");
		querySQL_overtime.append(" )");
		querySQL_overtime.append(" GROUP BY EXECUTOR ");
		
	
		try {
			pstatement = conn.prepareStatement(querySQL.toString());
			// Bindings follow the SQL text: activity name first, then process name, then the two
			// window bounds.
			pstatement.setString(1, activityname);
			pstatement.setString(2, processname);
			pstatement.setTimestamp(3, starter_time);
			pstatement.setTimestamp(4, end_time);			
			result = pstatement.executeQuery();
			while (result.next()) {

				String owner_name = result.getString(1);
				// Rows whose executor is null or whitespace-only produce no item.
				if(owner_name!=null&&owner_name.trim().length()>0){
				int completeTimes = result.getInt(2);

				StatisticItem dataitem = new StatisticItem(owner_name,
						String.valueOf(completeTimes), MFMessage.getInstance()
								.get("ChartStatistic.times"));
				datalist.add(dataitem);
			   }
			}
			
			
			
			
			
			
			if (sqlLog.isDebugEnabled())
				sqlLog.debug(querySQL_overtime.toString());
			
			pstatement_overtime = conn.prepareStatement(querySQL_overtime.toString());
			pstatement_overtime.setString(1, activityname);
			pstatement_overtime.setString(2, processname);
			pstatement_overtime.setTimestamp(3, starter_time);
			pstatement_overtime.setTimestamp(4, end_time);
			
			result_overtime = pstatement_overtime.executeQuery();
			
			
			while (result_overtime.next()) {

				// Overtime items follow all plain items. E.g. executor u1 with 4 completions, 1 of
				// them late, gives ("u1", "4") and later ("u1_overtime", "1"). Executors with no
				// late completions get no overtime item.
				if(result_overtime.getString(1)!=null&& result_overtime.getString(1).trim().length()!=0){
					String owner_name_overtime = result_overtime.getString(1) +"_overtime";
					int overtimeTimes = result_overtime.getInt(2);
					StatisticItem dataitem = new StatisticItem(owner_name_overtime,
					String.valueOf(overtimeTimes), MFMessage.getInstance()
							.get("ChartStatistic.times"));
					datalist.add(dataitem);
				}
			}
			
		} catch (SQLException ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();

			log.fatal("SQLState:" + ex.getSQLState() + " " + "Message :"
					+ ex.getMessage() + " " + "Vendor  :" + ex.getErrorCode(), ex);
			throw new MFFoundationException("Unable to get datalist");
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstatement != null)
					pstatement.close();
				if (result_overtime != null)
					result_overtime.close();
				if (pstatement_overtime != null)
					pstatement_overtime.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datalist;
	}

	/**
	 * Averages WORK_DURATION per executor for one activity name across the named process's
	 * instances started in the window, then sets units from activity templates. Rows with a null
	 * or blank executor are skipped.
	 */
	public List getAVGWorkItemCompleteTimeData(String processname,
			String activityname, Timestamp starter_time, Timestamp end_time,
			Connection conn) throws MFFoundationException {

		log.debug("getAVGWorkItemCompleteTimeData input parameters:  processname: " + processname + " activityname: " + activityname + " starter_time: " + starter_time  + " end_time: " + end_time);
		
		LinkedHashMap map_temp = new LinkedHashMap();
		ArrayList datalist = new ArrayList();
		PreparedStatement pstatement = null;
		ResultSet result = null;
		StringBuffer querySQL = new StringBuffer();

		PreparedStatement pstatement_tmpl = null;
		ResultSet result_tmpl = null;
		StringBuffer querySQL_tmpl = new StringBuffer();
		List tmpl_ids = new ArrayList();
		querySQL_tmpl.append(" SELECT IS_SET_WORK_TIME,WT_TYPE,ACTIVITY_TID,IS_SET_CALENDAR,BUSINESS_CALENDAR  FROM ")
		    .append(getSchema())
		    
		    .append("WF_TMPL_ACTIVITY WHERE ");
		querySQL
				.append("  SELECT EXECUTOR, SUM(WORK_DURATION) AS AVG_EXPEND, MAX(ACTIVITY_TMPL_ID) AS MAX_ACTIVITY_TMPL_ID,COUNT(EXECUTOR)  ");
		querySQL.append("  FROM ").append(getSchema()).append("WF_INS_ACTIVITY    WHERE STATUS=3 AND (ACTIVITY_TYPE=4 OR ACTIVITY_TYPE=5) AND ACTIVITY_NAME = ?   AND PROCESS_INS_ID IN ");
		querySQL.append(" ( ");
		querySQL.append("  SELECT PROCESS_INS_ID FROM ").append(getSchema()).append("WF_INS_PROCESS WHERE PROCESS_NAME =? AND STARTED_DATE > ?  AND STARTED_DATE < ? ");
		querySQL.append(" ) ");
		querySQL.append( " GROUP BY EXECUTOR  ");
		
		if (sqlLog.isDebugEnabled())
			sqlLog.debug(querySQL.toString());

		
		
		try {
			pstatement = conn.prepareStatement(querySQL.toString());
			pstatement.setString(1, activityname);
			pstatement.setString(2, processname);
			pstatement.setTimestamp(3, starter_time);
			pstatement.setTimestamp(4, end_time);
			

			result = pstatement.executeQuery();
			boolean is_first_rec = true;
			boolean is_has_record = false;
			// activity_tmpl_id2 holds the previous kept row's template id and sameness_num counts
			// repeats of it; together they choose the map key below.
			String activity_tmpl_id2 = "";
			int sameness_num = 0;
			while (result.next()) {
				String executor_name = result.getString(1);
				if(executor_name != null && executor_name.trim().length() != 0){
					
				
				Integer expend = new Integer(result.getInt(2));
				String activity_tmpl_id = result.getString(3);
				// COUNT(EXECUTOR) equals the group's row count here, since the executor is
				// non-null. NULL durations add nothing to the sum but still count as rows.
				Integer countnum = new Integer(result.getInt(4));
				if (is_first_rec) {
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				} else {
					querySQL_tmpl.append(" OR ");
					querySQL_tmpl.append(" ACTIVITY_TID = ");
					querySQL_tmpl.append("?");
				}
				tmpl_ids.add(activity_tmpl_id);
				is_first_rec = false;
				float expend_time = expend.floatValue();

				float count = countnum.floatValue();
				// E.g. a sum of 120 over 4 rows gives "30.0".
				expend_time = expend_time / count;
				StatisticItem dataitem = new StatisticItem(executor_name,
						String.valueOf(expend_time), null);
				datalist.add(dataitem);

				// items sharing the previous template id are kept under "sameness<n>" keys
				if (activity_tmpl_id2.equals(activity_tmpl_id)) {
					// E.g. template ids T, T, T on consecutive rows are stored under T, sameness1
					// and sameness2. A repeat that is not consecutive is stored under T again,
					// replacing the earlier item.
					sameness_num++;
					map_temp.put("sameness" + sameness_num, dataitem);
				} else {
					map_temp.put(activity_tmpl_id, dataitem);
				}
				activity_tmpl_id2 = activity_tmpl_id;
				is_has_record = true;
				
				}
			}

			if (is_has_record) {
				is_has_record = false;
				pstatement_tmpl = conn
						.prepareStatement(querySQL_tmpl.toString());
				// tmpl_ids can repeat an id once per executor; every repeat gets its own
				// placeholder, and the OR predicate still matches each template row once.
				for (int index = 0; index < tmpl_ids.size(); index++)
					pstatement_tmpl.setString(index + 1, (String) tmpl_ids.get(index));
				
				result_tmpl = pstatement_tmpl.executeQuery();
				// Keeps the unit of the last template row read; the loop after this one gives that
				// unit to every sameness item.
				String sameness_unit = "";
				while (result_tmpl.next()) {
					int is_set_work_time = result_tmpl.getInt(1);

					int wt_type = result_tmpl.getInt(2);

					String activity_tid = result_tmpl.getString(3);
					int is_set_calendar = result_tmpl.getInt(4);
					String business_calendar = result_tmpl.getString(5);
					String unit = "";

					if (is_set_work_time == 0) {

						unit = MFMessage.getInstance().get(
								"ChartStatistic.minute");

					} else {

						if (is_set_calendar != 1 || business_calendar == null
								|| business_calendar.equals("")) {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.day");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.minute");
							}
						} else {
							if (wt_type == WorkTimeType.STATICDAY_TYPE || wt_type == WorkTimeType.DYNAMICDAY_TYPE) {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingday");
							} else {
								unit = MFMessage.getInstance().get(
										"ChartStatistic.workingminute");

							}
						}

					}
					sameness_unit = unit;

					StatisticItem dataitem = (StatisticItem) map_temp
							.get(activity_tid);
					dataitem.setUnit(unit);

				}

				// Keys sameness1 to sameness_num were all stored in the first loop, so each lookup
				// here finds an item.
				for (int i = 1; i <= sameness_num; i++) {

					StatisticItem dataitem = (StatisticItem) map_temp
							.get("sameness" + i);
					dataitem.setUnit(sameness_unit);

				}
			}
		} catch (SQLException ex) {
			if (log.isDebugEnabled())
				ex.printStackTrace();

			log.fatal("SQLState:" + ex.getSQLState() + " " + "Message :"
					+ ex.getMessage() + " " + "Vendor  :" + ex.getErrorCode(), ex);
			throw new MFFoundationException(
					"Unable to get datalist");
		} finally {
			try {
				if (result != null)
					result.close();
				if (pstatement != null)
					pstatement.close();
				if (result_tmpl != null)
					result_tmpl.close();
				if (pstatement_tmpl != null)
					pstatement_tmpl.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return datalist;
	}


}
