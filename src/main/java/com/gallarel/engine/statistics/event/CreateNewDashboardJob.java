/*
 * Runs as the one-shot follow-up job that MFScheduleCaculateDashBoard schedules after each timed
 * run. It reads the dashboard id from the job data and reloads the dashboard on a fresh
 * connection. Only for a published dashboard whose timer is set and in use does it hand that timer
 * to TimeredDashbordHelper.createTimerJob. Any failure is logged and the job returns without
 * rethrowing.
 */
package com.gallarel.engine.statistics.event;

import com.gallarel.api.MFException;
import com.gallarel.api.scheduler.MFJob;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.JobExecutionContext;
import com.gallarel.engine.service.event.JobExecutionException;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.foundation.StatisticDAO;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.service.TimeredDashbordHelper;
import com.gallarel.extention.DBHelper;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 创建一个新的Job 用来操作定时
 */
public class CreateNewDashboardJob implements MFJob {
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("schedule dashboard been called");
		}

		JobDetail jobDetail = context.getJobDetail();
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		// Same key that MFScheduleCaculateDashBoard.createNewJob writes into the job data.
		String dashboardId = jobDataMap.getString("dashboardId");

		DBHelper.initConnection();
		Connection conn = null;
		try {
			conn = DBHelper.getConnection();
			IStatisticsStore statisticsStore = StatisticDAO.getStatisticsStore();
			StatisticsDashboard dashboard = statisticsStore.getStatisticsDashboard(dashboardId, conn);
			// The dashboard state is read again at this point, so a dashboard that was unpublished
			// in between, or whose timer was switched off, gets no new timer job.
			if (dashboard != null && dashboard.getIsPublished() == 1) {
				if (dashboard.getTimer() != null && dashboard.getTimer().isUsed()) {
					TimeredDashbordHelper schedulerHelper = new TimeredDashbordHelper();
					schedulerHelper.createTimerJob(dashboard.getTimer());
				}
			}
		} catch (MFException ex) {
			log.error(new StringBuilder("create new schedule dashboard error:")
					.append(ex.getMessage()).toString());
			return;
		} catch (Exception e) {
			log.error(new StringBuilder("create new schedule dashboard error:")
			.append(e.getMessage()).toString());
			return;
		} finally {
			// conn is still null if getConnection failed, so the close is skipped in that case;
			// errors from close are swallowed so they do not replace the outcome already logged.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private static final Log log = LogFactory.getLog("MatrixEvent");
}
