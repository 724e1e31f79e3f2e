/*
 * Tests the statistic chart servlet over HTTP. First chart.jsp is loaded with a session id and a
 * process name, so the statistic it builds is kept in the browser's HTTP session through the
 * cookie manager. The servlet is then asked for four chart variants, and each answer is read as a
 * JPEG and checked for the requested size. A separate client with no cookies has no statistic in
 * its session and gets an empty body.
 */
package com.gallarel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.foundation.statistic.StatsProcesses;
import com.gallarel.test.EngineTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * statistic/chart.jsp puts a process's status statistic under "datalist"; the chart servlet draws
 * it as a JPEG bar or pie chart of the asked size.
 */
class GetStatisticChartServletTest {

    @Test
    void drawsBarAndPieChartsOfTheSessionsStatistic() throws Exception {
        // Logs on and starts one instance, so the page's Running count must be at least 1.
        MFExecutionService service = StatsProcesses.logon();
        StatsProcesses.start(service);
        String base = EngineTestSupport.startWeb();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(base
                + "/statistic/chart.jsp?sessionId=" + service.getSessionId() + "&processName=" + StatsProcesses.PROCESS)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        // The page links to the servlet with chart_type=1.
        assertTrue(page.body().contains("GetStatisticChartServlet?chart_type=1"), page.body());
        // the instance started above runs (other tests' instances may run too)
        assertTrue(page.body().matches("(?s).*<td>Running</td><td>[1-9][0-9]*</td>.*"), page.body());

        // Two bar-chart modes (chart_type=1) and two pie-chart modes (chart_type=2), one of them
        // with the show_explode_2D option.
        for (String chart : new String[] { "chart_type=1&chart_mode=2D", "chart_type=1&chart_mode=3D",
                "chart_type=2&chart_mode=2D&caky_chart_mode=show_explode_2D", "chart_type=2&chart_mode=3D" }) {
            // The height parameter is spelled "hight"; width 400 and hight 300 must come back as
            // the decoded image's width and height.
            HttpResponse<byte[]> image = browser.send(HttpRequest.newBuilder(URI.create(base
                    + "/GetStatisticChartServlet?" + chart + "&width=400&hight=300&title=Report&units=times")).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertTrue(image.headers().firstValue("Content-Type").orElse("").startsWith("image/jpeg"), chart);
            BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(image.body()));
            assertEquals(400, jpeg.getWidth(), chart);
            assertEquals(300, jpeg.getHeight(), chart);
        }

        // a session without a statistic gets no image
        HttpResponse<byte[]> none = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base
                + "/GetStatisticChartServlet?chart_type=1&chart_mode=2D&width=400&hight=300&title=Report&units=times")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // HttpClient.newHttpClient() has no cookie handler, so no session and no statistic reach
        // the servlet, and the answer has zero bytes.
        assertEquals(0, none.body().length);
    }
}
