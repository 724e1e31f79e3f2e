/*
 * Creates three dashboards and three diagrams with aliases paged1 to paged3 and reads each set
 * back two at a time. Dashboards are read straight from the store with an explicit ORDER BY.
 * Diagrams are read through the matrixStatistic StatisticsManager bean. In both cases the page
 * reports a total of 3 while holding 2 rows.
 */
package com.gallarel.engine.statistics.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gallarel.api.util.Page;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.statistics.model.DashboardType;
import com.gallarel.engine.statistics.model.StatisticsDashboard;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.ValueType;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.test.EngineTestSupport;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** Dashboards and diagrams are listed page by page from the MySQL store. */
class MySqlStatisticsStoreTest {

    @Test
    void dashboardsAndDiagramsComePageByPage() throws Exception {
        EngineTestSupport.start();
        IStatisticsStore store = StatisticDAO.getStatisticsStore();
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection()) {
            // Numbered ids and aliases; the filter ALIAS LIKE 'paged%' then selects only these
            // three.
            for (int i = 1; i <= 3; i++) {
                StatisticsDashboard dashboard = new StatisticsDashboard();
                dashboard.setId("page-db" + i);
                dashboard.setAlias("paged" + i);
                dashboard.setName("Paged " + i);
                dashboard.setType(DashboardType.VALUE);
                dashboard.setValueType(ValueType.STATIC);
                dashboard.setTotalValueType(ValueType.STATIC);
                store.createStatisticsDashboard(dashboard, conn);
                StatisticsDiagram diagram = new StatisticsDiagram();
                diagram.setId("page-d" + i);
                diagram.setAlias("paged" + i);
                diagram.setName("Paged " + i);
                store.createStatisticsDiagram(diagram, conn);
            }
            // Start 1 with size 2 returns paged2 first, so start is a zero-based row offset
            // (paged1 is skipped), not a page number.
            Page dashboards = store.getStatisticDashboardsOfPage("ALIAS LIKE 'paged%'", "ORDER BY ALIAS", 1, 2, conn);
            assertEquals(3, dashboards.getTotalSize());
            assertEquals(2, dashboards.getDataList().size());
            assertEquals("paged2", ((StatisticsDashboard) dashboards.getDataList().get(0)).getAlias());
        }
        StatisticsManager manager = (StatisticsManager) SpringAdapter.getBean("matrixStatistic");
        // Start 0 with size 2, with no ordering passed; the first row is expected to be "Paged 1".
        Page diagrams = manager.queryAllStatistics("ALIAS LIKE 'paged%'", 0, 2);
        assertEquals(3, diagrams.getTotalSize());
        assertEquals(2, diagrams.getDataList().size());
        assertEquals("Paged 1", ((StatisticsDiagram) diagrams.getDataList().get(0)).getName());
    }
}
