/*
 * Exercises the execution service's process statistics for the StatsReport process that
 * StatsProcesses deploys. The test starts three instances and drives one of them through both of
 * its tasks. It then compares status counts with a snapshot taken before any instance started, so
 * instances left in the shared engine by other tests do not change the outcome. values turns a
 * statistic list into a name-to-value map, and added subtracts one status's before count from its
 * after count.
 */
package com.gallarel.engine.foundation.statistic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.statistic.StatisticItem;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The built-in process statistics through the execution service: instances of a process counted by
 * status, and the average working time of each of its activities.
 */
class AbstractSortStatisticStoreTest {

    @Test
    void countsInstancesByStatusAndAveragesActivityWorkingTime() throws Exception {
        MFExecutionService service = StatsProcesses.logon();
        // The window reaches one minute on either side of the current time, so instances started
        // during this test fall inside it.
        Timestamp from = new Timestamp(System.currentTimeMillis() - 60000);
        Timestamp to = new Timestamp(System.currentTimeMillis() + 60000);
        // other tests may have run StatsReport instances already: count from what is there
        Map<String, String> before = values(service.getProcInsStatusNumStatistic(StatsProcesses.PROCESS, from, to));
        // Only this first instance is driven to its end, so its id is kept.
        String ended = StatsProcesses.start(service);
        StatsProcesses.start(service);
        StatsProcesses.start(service);
        // completeTask answers the activity of the task it finished: write comes first, and after
        // check the instance has no task left and ends.
        assertEquals("write", StatsProcesses.completeTask(service, ended));
        assertEquals("check", StatsProcesses.completeTask(service, ended));

        Map<String, String> byStatus = values(service.getProcInsStatusNumStatistic(StatsProcesses.PROCESS, from, to));
        // The status statistic answers ten named items, including statuses whose count is zero.
        assertEquals(10, byStatus.size());
        // Three started and one completed: 3 - 1 = 2 more Running and 1 more Completed than in the
        // snapshot.
        assertEquals(2, added(before, byStatus, "Running"));
        assertEquals(1, added(before, byStatus, "Completed"));
        assertEquals(0, added(before, byStatus, "Suspended"));
        assertEquals(0, added(before, byStatus, "Overtime process instances"));

        List times = service.getAllActInsAvgWTStatistic(StatsProcesses.PROCESS, from, to);
        Map<String, String> byActivity = values(times);
        assertEquals(2, byActivity.size());
        // Both tasks were completed the moment they were claimed, so their average working time in
        // minutes comes out as 0.0; values are strings and are parsed first.
        assertEquals(0.0, Double.parseDouble(byActivity.get("write")));
        assertEquals(0.0, Double.parseDouble(byActivity.get("check")));
        // The unit is read only from the first item.
        assertEquals("minute(s)", ((StatisticItem) times.get(0)).getUnit());
        // a range before the instances started counts none
        assertEquals("0", values(service.getProcInsStatusNumStatistic(StatsProcesses.PROCESS,
                Timestamp.valueOf("2000-01-01 00:00:00"), Timestamp.valueOf("2000-01-02 00:00:00"))).get("Running"));
    }

    /**
     * A status missing from either map gives Integer.parseInt a null, which throws
     * NumberFormatException.
     */
    private static int added(Map<String, String> before, Map<String, String> after, String status) {
        return Integer.parseInt(after.get(status)) - Integer.parseInt(before.get(status));
    }

    /**
     * Each element of the raw list is cast to StatisticItem. LinkedHashMap keeps the service's
     * order, and a repeated name keeps its last value.
     */
    private static Map<String, String> values(List items) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Object o : items) {
            values.put(((StatisticItem) o).getName(), ((StatisticItem) o).getValue());
        }
        return values;
    }
}
