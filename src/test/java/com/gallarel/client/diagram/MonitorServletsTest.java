package com.gallarel.client.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.foundation.domain.ActivityInstanceVO;
import com.gallarel.engine.foundation.domain.BlockInstanceMonitorImpl;
import com.gallarel.engine.foundation.domain.BlockTmplDiagramImpl;
import com.gallarel.engine.foundation.domain.ProcessStepDiagramImpl;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.test.EngineTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.jgraph.graph.GraphModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The diagram views put a diagram into the session and the monitor servlets write it as a JPEG:
 * the template diagram, an instance's diagram and its step history.
 */
class MonitorServletsTest {

    private static String base;
    private static String ptid;
    private static String piid;
    private static HttpClient browser;

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.start();
        MFExecutionService admin = MFExecutionAgent.getExecutionService();
        admin.logon("admin", "1234");
        ptid = ServiceProcesses.deploy(admin, "/com/gallarel/client/diagram/monitor.xpdl");
        piid = admin.createAndStartProcessInstance("Monitor", admin.getProcessInContainer("Monitor"));
        base = EngineTestSupport.startWeb();
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String b64 = Base64.getEncoder().encodeToString("admin".getBytes()) + "&matrixUserPassword="
                + Base64.getEncoder().encodeToString("1234".getBytes());
        assertTrue(page("/logon.jsp?matrixUserName=" + b64).contains("Logged on as"));
    }

    private static String page(String path) throws Exception {
        HttpResponse<String> r = browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** the view names the servlet; the servlet answers a JPEG of the diagram the view stored */
    private static BufferedImage diagram(String view, String servlet) throws Exception {
        assertTrue(page(view).contains("/" + servlet + "\""));
        HttpResponse<byte[]> r = browser.send(HttpRequest.newBuilder(URI.create(base + "/" + servlet)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("image/jpeg"));
        byte[] jpeg = r.body();
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8, "no JPEG: " + jpeg.length + " bytes");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertNotNull(image);
        return image;
    }

    @Test
    void templateAndInstanceDiagrams() throws Exception {
        // the canvas reaches the right-most activity (x 340) plus its margin; the transition from
        // start to fill is drawn along its points (black, or green once taken) on the white ground
        for (BufferedImage image : new BufferedImage[] { diagram("/diagram/template.jsp?ptid=" + ptid, "TemplateMonitorServlet"),
                diagram("/diagram/instance.jsp?piid=" + piid, "InstanceMonitorServlet") }) {
            assertTrue(image.getWidth() > 340);
            assertTrue((image.getRGB(150, 100) >> 16 & 0xff) < 0x80, "no transition line");
        }
    }

    @Test
    void stepHistory() throws Exception {
        // the start and the running task, laid out one below the other (each vertex is 110 high)
        assertTrue(diagram("/diagram/step.jsp?piid=" + piid, "StepMonitorServlet").getHeight() > 220);
    }

    private static ActivityInstanceVO step(String aiid, String fromIds) {
        ActivityInstanceVO step = new ActivityInstanceVO();
        step.setAiid(aiid);
        step.setFromActInsId(fromIds);
        step.setActivityType(4);
        step.setStatus(3);
        return step;
    }

    @Test
    void stepHistoryDrawsAJoinOnce() {
        // s splits to a and b, which join in j before e: five edges, the join followed once
        ActivityInstanceVO start = step("s", null);
        ProcessStepDiagramImpl steps = new ProcessStepDiagramImpl();
        steps.setStartActIns(start);
        steps.setAllActInses(Arrays.asList(start, step("a", "s"), step("b", "s"), step("j", "a;b;"), step("e", "j")));
        GraphModel model = new MFJGraph(steps).getModel();
        int edges = 0;
        for (int i = 0; i < model.getRootCount(); i++) {
            edges += model.isEdge(model.getRootAt(i)) ? 1 : 0;
        }
        assertEquals(5, edges);
    }

    @Test
    void activityNamesSplitIntoLinesOfTwelve() {
        // a CJK character counts 2, so the one that opens the second line leaves no room for "a"
        String name = "abcdefghijk\u6d4b\u8bd5\u6d4b\u8bd5\u6d4b\u8bd5a";
        List<String> lines = Arrays.asList("abcdefghijk", "\u6d4b\u8bd5\u6d4b\u8bd5\u6d4b\u8bd5", "a");
        assertEquals(lines, BlockTmplDiagramImpl.splitActName(name));
        assertEquals(lines, BlockInstanceMonitorImpl.splitActName(name));
    }

    @Test
    void designerStepInfos() throws Exception {
        String infos = page("/DesignerHelperServlet?Command=GetStepInfos&MatrixUserId=admin&piid=" + piid);
        assertTrue(infos.contains("<ProcessIns piid=\"" + piid + "\" ptid=\"" + ptid + "\">"), infos);
        assertTrue(infos.contains("adid=\"start\"") && infos.contains("adid=\"fill\""), infos);
    }
}
