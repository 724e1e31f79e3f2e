/*
 * Starts an SMTP server for the test, starts the engine, and uses define to write the full
 * dashboard setup through the statistics store. That setup is a three-row order table, an
 * indicator counting ORDER_NO, a published dashboard with alert bounds 1 and 2, and a daily timer
 * whose only notify target is user admin. The first test schedules MFScheduleCaculateDashBoard for
 * that dashboard id through the engine scheduler. It then waits for a mail whose subject and body
 * are the timer's templates filled with the count and bounds. The second test calls
 * TimeredDashbordHelper.getNextStartTime alone and checks its hour and month results against the
 * clock.
 */
package com.gallarel.engine.statistics.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.event.JobDataMap;
import com.gallarel.engine.service.event.JobDetail;
import com.gallarel.engine.service.event.SimpleTrigger;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.foundation.StatisticDAO;
import com.gallarel.engine.statistics.model.DashboardNotifyTarget;
import com.gallarel.engine.statistics.model.DashboardTimer;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatisticsTable;
import com.gallarel.engine.statistics.model.ValueType;
import com.gallarel.engine.statistics.model.Variable;
import com.gallarel.engine.statistics.service.TimeredDashbordHelper;
import com.gallarel.test.EngineTestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * A published dashboard counts the open orders through its indicator; when its scheduled job runs
 * and the count is past the alert range, the alert goes by mail to the timer's notify target.
 */
class MFScheduleCaculateDashBoardTest {

    @Test
    void passedThresholdSendsAlertWhenTheScheduledJobRuns() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        mail.start();
        try {
            // Started inside the try, so the finally block stops the mail server even if engine
            // startup or define fails.
            EngineTestSupport.start();
            define();
            // The data map's dashboardId tells the job which dashboard to calculate.
            JobDetail job = new JobDetail("dashboard-test", "db-orders", MFScheduleCaculateDashBoard.class);
            JobDataMap data = new JobDataMap();
            data.put("dashboardId", "db-orders");
            job.setJobDataMap(data);
            // The trigger starts now, so the job runs as soon as the scheduler picks it up; the
            // test waits for only one alert.
            new StdSchedulerFactory().getScheduler()
                    .scheduleJob(job, new SimpleTrigger("dashboard-test", "db-orders", new Date(), null, 0, 0));

            MimeMessage alert = null;
            // Up to 30 rounds of at most 1 s each. Every round rescans all received mail, because
            // a message that arrives may not be the alert.
            for (int waited = 0; alert == null && waited < 30; waited++) {
                mail.waitForIncomingEmail(1000, 1);
                for (MimeMessage m : mail.getReceivedMessages()) {
                    // The title template "Open orders ${curValue}" with the count 3 written as
                    // 3.00.
                    if ("Open orders 3.00".equals(m.getSubject())) {
                        alert = m;
                    }
                }
            }
            assertNotNull(alert, "no alert mail");
            // The notify target is user admin, and the alert must be addressed to admin@localhost.
            assertEquals("admin@localhost", alert.getAllRecipients()[0].toString());
            // The content template is filled as curValue 3.00 with the bounds as stored, "1" and
            // "2", so the text reads "3.00 is outside 1 to 2".
            assertTrue(String.valueOf(alert.getContent()).contains("3.00 is outside 1 to 2"));
        } finally {
            // Stops the server in every case, so port 3025 is free for later runs.
            mail.stop();
        }
    }

    @Test
    void timersStartAfterTheirHoursAndMonths() throws Exception {
        TimeredDashbordHelper helper = new TimeredDashbordHelper();
        // A two-hour timer must start more than one hour from now.
        long twoHoursOn = helper.getNextStartTime(DurationUnitType.HOUR, 2, DurationUnitType.HOUR, 0).getTime();
        assertTrue(twoHoursOn > System.currentTimeMillis() + 3600 * 1000);
        Calendar month = Calendar.getInstance();
        // Day 1 is set before adding 14 months, so the expected month does not depend on today's
        // day of the month.
        month.set(Calendar.DATE, 1);
        month.add(Calendar.MONTH, 14);
        Calendar start = Calendar.getInstance();
        start.setTime(helper.getNextStartTime(DurationUnitType.MONTH, 14, DurationUnitType.HOUR, 0));
        // Year × 100 + month packs both into one int, so a mismatch in either one fails the
        // comparison.
        assertEquals(month.get(Calendar.YEAR) * 100 + month.get(Calendar.MONTH), start.get(Calendar.YEAR) * 100 + start.get(Calendar.MONTH));
        // A month timer starts on the first day of its month.
        assertEquals(1, start.get(Calendar.DATE));
    }

    /**
     * Writes every row through one connection. CREATE TABLE fails if T_STATS_ORDER already exists,
     * so this setup runs only once per database.
     */
    private static void define() throws Exception {
        IStatisticsStore store = StatisticDAO.getStatisticsStore();
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE T_STATS_ORDER (ORDER_NO VARCHAR(8))");
            // Three orders, so the count is 3, above the alert maximum of 2.
            st.executeUpdate("INSERT INTO T_STATS_ORDER VALUES ('o1'),('o2'),('o3')");
            StatisticsTable table = new StatisticsTable();
            table.setId("t-order");
            table.setName("orders");
            table.setResource("T_STATS_ORDER");
            table.setIsValid(1);
            store.createStatisticsTable(table, conn);
            StatisticsField field = new StatisticsField();
            field.setId("f-order-no");
            field.setName("ORDER_NO");
            field.setField("ORDER_NO");
            field.setType(1);
            field.setTableId("t-order");
            // The field maps column ORDER_NO of table t-order; the variable below refers to it by
            // its id, f-order-no.
            store.createStatisticsField(field, conn);

            StatisticsIndicator indicator = new StatisticsIndicator();
            indicator.setId("i-order");
            indicator.setAlias("openOrders");
            indicator.setName("Open orders");
            indicator.setTableId("t-order");
            store.createStatisticsIndicator(indicator, conn);
            Variable v = new Variable();
            v.setId("v-order-no");
            v.setIndicatorId("i-order");
            v.setName("orderNo");
            v.setEnglishName("orderNo");
            v.setProperty("f-order-no");
            v.setType(1);
            store.createVariable(v, conn);
            Measure count = new Measure();
            count.setId("m-order-count");
            count.setName("Count");
            count.setIndicatorId("i-order");
            // The measure reaches its column through the chain English name "orderNo" → variable
            // property "f-order-no" → column ORDER_NO.
            count.setVariableEnglishName("orderNo");
            count.setComputeWay(1);
            store.createMeasure(count, conn);

            StatisticsDashboard dashboard = new StatisticsDashboard();
            dashboard.setId("db-orders");
            dashboard.setAlias("openOrders");
            dashboard.setName("Open orders");
            dashboard.setType(DashboardType.VALUE);
            dashboard.setValueType(ValueType.DYNAMIC);
            // A DYNAMIC value takes the indicator id as its value, so the dashboard shows
            // i-order's measure.
            dashboard.setValueValue("i-order");
            dashboard.setTotalValueType(ValueType.STATIC);
            // The bounds are strings, and they appear unchanged in the alert text.
            dashboard.setAlertMinValue("1");
            dashboard.setAlertMaxValue("2");
            store.createStatisticsDashboard(dashboard, conn);
            store.publishStatisticsDashboard("db-orders", 1, conn);

            DashboardTimer timer = new DashboardTimer();
            timer.setTimerId("timer-orders");
            timer.setDashboardId("db-orders");
            timer.setIsUsed(1);
            timer.setDurationUnitType(DurationUnitType.DAY);
            timer.setDurationValue(1);
            timer.setStartUnitType(DurationUnitType.HOUR);
            timer.setStartValue("0");
            // This string's contents are not explained here; it is passed to the timer as is.
            timer.setNotifyMode("1;4;");
            timer.setNotifyTitle("Open orders ${curValue}");
            // Placeholders ${curValue}, ${minValue} and ${maxValue} are filled from the computed
            // value and the dashboard's bounds, as the assertions show.
            timer.setNotifyContent("${curValue} is outside ${minValue} to ${maxValue}");
            store.createDashboardTimer(timer, conn);
            DashboardNotifyTarget target = new DashboardNotifyTarget();
            target.setTargetId("target-admin");
            target.setTargetName("Administrator");
            target.setTargetType(1);
            target.setUserId("admin");
            target.setTimerId("timer-orders");
            // The target is linked to the timer by the id timer-orders.
            store.createDashboardNotifyTarget(target, conn);
        }
    }
}
