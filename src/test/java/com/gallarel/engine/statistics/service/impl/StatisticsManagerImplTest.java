/*
 * Builds, once in defineDiagram, a four-row sales table with its fields, the "sales" indicator
 * with variables and an Amount measure, one static condition on "sold", and diagram d-sale with a
 * region dimension and then a city dimension. Chart tests fetch XML over HTTP through loadChart
 * and pick Data elements by Label through data. Other tests call the matrixStatistic bean
 * directly. All tests share this one database, so any test that edits condition links, expression
 * values or sale rows restores them in a finally block.
 */
package com.gallarel.engine.statistics.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.statistics.foundation.IStatisticsStore;
import com.gallarel.engine.statistics.foundation.StatisticDAO;
import com.gallarel.engine.statistics.model.Dimension;
import com.gallarel.engine.statistics.model.DimensionItem;
import com.gallarel.engine.statistics.model.Expression;
import com.gallarel.engine.statistics.model.Measure;
import com.gallarel.engine.statistics.model.StatisticsDiagram;
import com.gallarel.engine.statistics.model.StatisticsField;
import com.gallarel.engine.statistics.model.StatisticsIndicator;
import com.gallarel.engine.statistics.model.StatisticsTable;
import com.gallarel.engine.statistics.model.StatsStaticConditions;
import com.gallarel.engine.statistics.model.Variable;
import com.gallarel.engine.statistics.service.StatisticsManager;
import com.gallarel.test.EngineTestSupport;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A statistics diagram (sum of the sales amount of an indicator, by region and then by city) is
 * calculated by matrixStatistic and written as chart XML by DesignerHelperServlet's
 * loadMatrixChart; the indicator's static date condition and the drill-down conditions filter it.
 */
class StatisticsManagerImplTest {

    /**
     * Base URL of the web server started by startWeb; loadChart appends the servlet path to it.
     */
    private static String base;

    @BeforeAll
    static void defineDiagram() throws Exception {
        EngineTestSupport.start();
        base = EngineTestSupport.startWeb();
        IStatisticsStore store = StatisticDAO.getStatisticsStore();
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement()) {
            // North has Harbin 10 and 20 and Dalian 5; South has Canton 7. Dalian's sale is the
            // only one dated before the static condition's date.
            st.executeUpdate("CREATE TABLE T_STATS_SALE (REGION VARCHAR(8), CITY VARCHAR(16), AMOUNT DOUBLE, SOLD DATETIME)");
            st.executeUpdate("INSERT INTO T_STATS_SALE VALUES ('N','Harbin',10,'2024-03-01'),('N','Harbin',20,'2024-05-01'),"
                    + "('N','Dalian',5,'2023-12-01'),('S','Canton',7,'2024-02-01')");

            StatisticsTable table = new StatisticsTable();
            table.setId("t-sale");
            table.setName("sales");
            table.setAlias("s");
            table.setResource("T_STATS_SALE");
            table.setIsValid(1);
            store.createStatisticsTable(table, conn);
            // The helper gives each field the column name as its name and alias.
            field(store, conn, "f-region", "REGION", 1);
            field(store, conn, "f-city", "CITY", 1);
            field(store, conn, "f-amount", "AMOUNT", 2);
            field(store, conn, "f-sold", "SOLD", 3);

            StatisticsIndicator indicator = new StatisticsIndicator();
            indicator.setId("i-sale");
            indicator.setAlias("sales");
            indicator.setName("Sales");
            indicator.setTableId("t-sale");
            store.createStatisticsIndicator(indicator, conn);
            variable(store, conn, "region", "f-region", 1);
            variable(store, conn, "city", "f-city", 1);
            variable(store, conn, "amount", "f-amount", 2);
            variable(store, conn, "sold", "f-sold", 3);
            Measure measure = new Measure();
            measure.setId("m-amount");
            measure.setName("Amount");
            measure.setIndicatorId("i-sale");
            measure.setVariableEnglishName("amount");
            measure.setComputeWay(2);
            store.createMeasure(measure, conn);
            // The indicator's only static condition, compared on variable "sold" with no
            // parentheses. Later tests change its value or add terms after it.
            Expression since = new Expression();
            since.setId("e-since");
            since.setIndicatorId("i-sale");
            since.setLogicSymbol(0);
            since.setLeftParenthesis(0);
            since.setRightParenthesis(0);
            since.setVariableEnglishName("sold");
            since.setOperator(2);
            since.setValueType(1);
            since.setValue("2024-01-01");
            store.createExpression(since, conn);
            // The link row in WF_STATS_STATIC_CONDITIONS ties the expression to the indicator.
            // Tests delete or re-add these links while the expression row stays.
            StatsStaticConditions link = new StatsStaticConditions();
            link.setIndicatorId("i-sale");
            link.setExpressionId("e-since");
            store.createStaticCondition(link, conn);

            StatisticsDiagram diagram = new StatisticsDiagram();
            diagram.setId("d-sale");
            diagram.setAlias("salesByRegion");
            diagram.setName("Sales by region");
            diagram.setIndicatorId("i-sale");
            store.createStatisticsDiagram(diagram, conn);
            // The keywords map code N to North and S to South, and the chart labels are North and
            // South. City has no keywords, so its labels are the raw city names.
            dimension(store, conn, "dim-region", "region", "N:North;S:South");
            // Pauses 5 ms between the two dimensions; the tests expect region at diagram index 0
            // and city at index 1.
            Thread.sleep(5);
            dimension(store, conn, "dim-city", "city", null);
        }
    }

    @Test
    void diagramIsChartedByDimensionAndDrilledDown() throws Exception {
        // Cast to the pool class so that active connections can be counted before and after the
        // chart calls.
        BasicDataSource pool = (BasicDataSource) SpringAdapter.getBean("workflowDS");
        int active = pool.getNumActive();
        // Index 0 with no drill conditions gives the top level, by region.
        Element chart = loadChart(0, null);
        assertEquals("Sales by region", chart.element("BaseInfo").attributeValue("Title"));
        assertEquals("true", chart.element("BaseInfo").attributeValue("UrlFlag"));
        assertEquals("Amount", chart.element("SeriesSet").element("Series").attributeValue("DisplayName"));
        // North sums Harbin's 10 and 20, giving 30.
        Element north = data(chart, "North");
        // the Dalian sale of 2023 is before the indicator's condition
        assertEquals(30.0, Double.parseDouble(north.attributeValue("Value0")));
        assertEquals(7.0, Double.parseDouble(data(chart, "South").attributeValue("Value0")));
        // The Param element carries the drill conditions and the next index, 1; both go back into
        // loadChart for the city level.
        String drill = north.element("Param").attributeValue("Conditions");
        assertEquals("1", north.element("Param").attributeValue("Index"));

        Element cities = loadChart(1, drill);
        // UrlFlag is true at the region level, which has a drill target, and false at the city
        // level, the last one.
        assertEquals("false", cities.element("BaseInfo").attributeValue("UrlFlag"));
        // Only Harbin remains: Dalian is out by date and Canton by the North drill condition.
        assertEquals(1, cities.element("Datas").elements("Data").size());
        assertEquals(30.0, Double.parseDouble(data(cities, "Harbin").attributeValue("Value0")));
        // The last dimension's data carries no Param, since there is no deeper level.
        assertNull(data(cities, "Harbin").element("Param"));
        // the statistics calls hand their connections back (each would leave several otherwise)
        assertTrue(pool.getNumActive() <= active + 1, pool.getNumActive() + " connections in use");
    }

    @Test
    void indicatorWithoutConditionsIsCalculatedWithoutDrillConditions() throws Exception {
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement()) {
            // Removes the indicator's condition links; the finally block re-adds the e-since link.
            st.executeUpdate("DELETE FROM WF_STATS_STATIC_CONDITIONS WHERE INDICATOR_ID='i-sale'");
            try {
                StatisticsManager manager = (StatisticsManager) SpringAdapter.getBean("matrixStatistic");
                // Calls the manager directly with an empty user, index 0 and no drill conditions;
                // the result map must have an entry for the measure "Amount".
                assertTrue(manager.calculateStatisticsDiagramResult(new BasicMFUser(), "d-sale", 0, null).containsKey("Amount"));
            } finally {
                StatsStaticConditions link = new StatsStaticConditions();
                link.setIndicatorId("i-sale");
                link.setExpressionId("e-since");
                StatisticDAO.getStatisticsStore().createStaticCondition(link, conn);
            }
        }
    }

    @Test
    void yearStartVariableTakesASaleAtMidnightOfNewYear() throws Exception {
        // Text for the very start of the current year, in the format the SOLD column takes.
        String newYear = new SimpleDateFormat("yyyy").format(new Date()) + "-01-01 00:00:00";
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement()) {
            st.executeUpdate("INSERT INTO T_STATS_SALE VALUES ('N','Harbin',3,'" + newYear + "')");
            // Swaps the fixed date for ${curYearStartTime}. A sale at exactly that moment must
            // count, which shows the bound is inclusive. The expected 3 also assumes the other
            // North sales fall in earlier years.
            st.executeUpdate("UPDATE WF_STATS_EXPRESSION SET VALUE='${curYearStartTime}' WHERE ID='e-since'");
            try {
                assertEquals(3.0, Double.parseDouble(data(loadChart(0, null), "North").attributeValue("Value0")));
            } finally {
                // Restores the fixed date and removes the row added above.
                st.executeUpdate("UPDATE WF_STATS_EXPRESSION SET VALUE='2024-01-01' WHERE ID='e-since'");
                st.executeUpdate("DELETE FROM T_STATS_SALE WHERE SOLD='" + newYear + "'");
            }
        }
    }

    @Test
    void standaloneParenthesesKeepAnOrClauseTogether() throws Exception {
        // sold>=2024-01-01 and (city=Harbin or city=Dalian): the Dalian sale of 2023 stays out
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection();
                Statement st = conn.createStatement()) {
            // Arguments are id, logic, left parenthesis, variable, value and right parenthesis.
            // e-open carries only a left parenthesis, and e-close only a right one.
            condition(conn, "e-open", 1, 1, null, null, 0);
            condition(conn, "e-harbin", 0, 0, "city", "Harbin", 0);
            condition(conn, "e-dalian", 2, 0, "city", "Dalian", 0);
            condition(conn, "e-close", 0, 0, null, null, 1);
            try {
                // Still 30. Without the grouping, the terms would read as (date and Harbin) or
                // Dalian, which lets Dalian's 5 in and gives 35.
                assertEquals(30.0, Double.parseDouble(data(loadChart(0, null), "North").attributeValue("Value0")));
            } finally {
                // Deletes only the four link rows; the expressions stay in WF_STATS_EXPRESSION.
                st.executeUpdate("DELETE FROM WF_STATS_STATIC_CONDITIONS WHERE EXPRESSION_ID IN ('e-open','e-harbin','e-dalian','e-close')");
            }
        }
    }

    @Test
    void drillConditionsKeepNamesAndValuesHoldingAndOr() {
        StatisticsManager manager = (StatisticsManager) SpringAdapter.getBean("matrixStatistic");
        // The values contain the letters "or" and "and" (Oreo, Sandor), so the string must be
        // split only at the connective between the parenthesized terms.
        Expression[] es = (Expression[]) manager.switchConditionsToExpression("(brand=Oreo) and (color=Sandor)").toArray(new Expression[0]);
        assertEquals(2, es.length);
        assertEquals("brand", es[0].getVariableEnglishName());
        assertEquals("Oreo", es[0].getValue());
        // The first term has no logic symbol; the second one gets 1 from the "and" that joins
        // them.
        assertNull(es[0].getLogicSymbol());
        assertEquals("color", es[1].getVariableEnglishName());
        assertEquals("Sandor", es[1].getValue());
        assertEquals(1, es[1].getLogicSymbol().intValue());
    }

    /**
     * Conditions are URL-encoded twice, so after the servlet container decodes the request
     * parameter it still holds a URL-encoded string.
     */
    private static Element loadChart(int index, String conditions) throws Exception {
        String url = base + "/DesignerHelperServlet?Command=loadMatrixChart&MatrixUserId=admin&diagramId=d-sale&diagramType=Column&diagramIndex=" + index
                + (conditions == null ? "" : "&diagramConditions=" + URLEncoder.encode(URLEncoder.encode(conditions, "UTF-8"), "UTF-8"));
        HttpResponse<byte[]> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Requires HTTP 200, then parses the body as XML and returns its root element.
        assertEquals(200, res.statusCode());
        Document doc = new SAXReader().read(new ByteArrayInputStream(res.body()));
        return doc.getRootElement();
    }

    /**
     * Returns the first Data element whose Label matches; if none does, it fails with the whole
     * chart's XML in the message.
     */
    private static Element data(Element chart, String label) {
        for (Object o : chart.element("Datas").elements("Data")) {
            if (label.equals(((Element) o).attributeValue("Label"))) {
                return (Element) o;
            }
        }
        throw new AssertionError("no data " + label + " in " + chart.asXML());
    }

    /**
     * Writes one expression for indicator i-sale with a fixed operator, then its link row. It
     * pauses 5 ms in between, and the tests call it in the order the terms are meant to be read.
     */
    private static void condition(Connection conn, String id, int logic, int left, String variable, String value, int right) throws Exception {
        Expression e = new Expression();
        e.setId(id);
        e.setIndicatorId("i-sale");
        e.setLogicSymbol(logic);
        e.setLeftParenthesis(left);
        e.setVariableEnglishName(variable);
        e.setOperator(3);
        e.setValueType(1);
        e.setValue(value);
        e.setRightParenthesis(right);
        StatisticDAO.getStatisticsStore().createExpression(e, conn);
        Thread.sleep(5);
        StatsStaticConditions link = new StatsStaticConditions();
        link.setIndicatorId("i-sale");
        link.setExpressionId(id);
        StatisticDAO.getStatisticsStore().createStaticCondition(link, conn);
    }

    /**
     * Every field belongs to table t-sale and uses the column name as name, alias and field.
     */
    private static void field(IStatisticsStore store, Connection conn, String id, String column, int type) {
        StatisticsField field = new StatisticsField();
        field.setId(id);
        field.setName(column);
        field.setAlias(column);
        field.setField(column);
        field.setType(type);
        field.setTableId("t-sale");
        store.createStatisticsField(field, conn);
    }

    /**
     * The id is "v-" plus the name, and the English name equals the name, which is how measures
     * and dimension items refer to it.
     */
    private static void variable(IStatisticsStore store, Connection conn, String name, String fieldId, int type) {
        Variable v = new Variable();
        v.setId("v-" + name);
        v.setIndicatorId("i-sale");
        v.setName(name);
        v.setEnglishName(name);
        v.setProperty(fieldId);
        v.setType(type);
        store.createVariable(v, conn);
    }

    /**
     * Creates a restraining dimension of d-sale named after the variable, plus one statistics item
     * over that variable. Keywords may be null, as for city.
     */
    private static void dimension(IStatisticsStore store, Connection conn, String id, String variable, String keywords) {
        Dimension d = new Dimension();
        d.setId(id);
        d.setName(variable);
        d.setDiagramId("d-sale");
        d.setIsRestrainCondition(true);
        store.createDimension(d, conn);
        DimensionItem item = new DimensionItem();
        item.setId(id + "-item");
        item.setDimensionId(id);
        item.setName(variable);
        item.setIsStatisticsItem(Boolean.TRUE);
        item.setSetupMode(1);
        item.setVariableEnglishName(variable);
        item.setKeyWordValues(keywords);
        store.createDimensionItem(item, conn);
    }
}
