/*
 * Tests the SOAP execution service the way a client sees it. Calls go through a CXF JAX-WS proxy
 * that is built from the service interface and pointed at /services/MFWSExecutionService on the
 * embedded server. Each test first calls StatsProcesses.logon(), then starts the web server and
 * works with the session id that ws.logon returns. openTask finds an instance's single open task
 * by querying its process instance id and status. Server-side failures reach the client as
 * WebServiceException, and the tests check for them with assertThrows.
 */
package com.gallarel.api.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.ws.domain.ActivityTmplWO;
import com.gallarel.api.ws.domain.ProcessTemplateWO;
import com.gallarel.api.ws.domain.TaskWO;
import com.gallarel.engine.foundation.statistic.StatsProcesses;
import com.gallarel.test.EngineTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.xml.ws.WebServiceException;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.Test;

/**
 * The SOAP web service over HTTP as a client sees it: log on, query the templates, create and
 * start an instance, query, claim and complete its task, log off; an unknown session gets no data.
 */
class MFWSExecutionServiceImplTest {

    @Test
    void processRunsOverSoap() throws Exception {
        // Runs before the web server starts; its return value is not used in this test.
        StatsProcesses.logon();
        String base = EngineTestSupport.startWeb();
        // Fetches the WSDL with a plain HTTP client first. Finding an operation name in it shows
        // the endpoint is published before the proxy is built.
        HttpResponse<String> wsdl = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(base + "/services/MFWSExecutionService?wsdl")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(wsdl.body().contains("createAndStartProcessInstance"), wsdl.body());
        MFWSExecutionService ws = client(base);

        // Every later call carries this session id; a null here would mean the logon was refused.
        String sessionId = ws.logon("admin", "1234");
        assertNotNull(sessionId);
        boolean found = false;
        // Null filters ask for all templates. found is OR-ed across the whole list, so the
        // position of the statistics template in the list does not matter.
        for (Object o : ws.queryProcessTemplates(sessionId, null, null).getListValue()) {
            found |= StatsProcesses.PROCESS.equals(((ProcessTemplateWO) o).getName());
        }
        assertTrue(found, "StatsReport not among the templates");

        String piid = ws.createAndStartProcessInstance(sessionId, StatsProcesses.PROCESS, null);
        assertNotNull(piid);
        // The new instance's only open task must be the "write" activity; it is claimed before it
        // is completed.
        TaskWO write = openTask(ws, sessionId, piid);
        assertEquals("write", write.getActivityName());
        ws.claimTask(sessionId, write.getTaskId());
        ws.completeTask(sessionId, write.getTaskId());
        // Once "write" is completed, the single open task is "check".
        assertEquals("check", openTask(ws, sessionId, piid).getActivityName());
        ws.logoff(sessionId);

        // After logoff, the old session id makes queryTasks fail with a fault. An unknown session
        // id on getTaskById answers null instead, and a wrong password makes logon answer null.
        assertThrows(WebServiceException.class, () -> ws.queryTasks(sessionId, "PROCESS_INS_ID='" + piid + "'", null, false));
        assertNull(ws.getTaskById("no-such-session", write.getTaskId()));
        assertNull(ws.logon("admin", "wrong"));
    }

    /** the bulk copy into the WO's int route type takes the template's null route type as 0 */
    @Test
    void activitiesComeBackOverSoap() throws Exception {
        StatsProcesses.logon();
        MFWSExecutionService ws = client(EngineTestSupport.startWeb());
        String sessionId = ws.logon("admin", "1234");
        List templates = ws.getActivityTmplsByPDID(sessionId, StatsProcesses.PROCESS).getListValue();
        // The process has four activity templates, and the first one's route type arrives as 0.
        assertEquals(4, templates.size());
        assertEquals(0, ((ActivityTmplWO) templates.get(0)).getRouteType());
        String piid = ws.createAndStartProcessInstance(sessionId, StatsProcesses.PROCESS, null);
        List activities = ws.queryActivityInses(sessionId, "PROCESS_INS_ID='" + piid + "'", null, false).getListValue();
        // Right after the start, the activity instances filtered by this process instance id
        // number two.
        assertEquals(2, activities.size(), "start and write");
    }

    /** a call that fails reaches the caller as a fault, not as a null id or a plain success */
    @Test
    void failuresReachTheCallerAsFaults() throws Exception {
        StatsProcesses.logon();
        MFWSExecutionService ws = client(EngineTestSupport.startWeb());
        String sessionId = ws.logon("admin", "1234");
        // An unknown process name must fail with a fault rather than return a null instance id.
        assertThrows(WebServiceException.class, () -> ws.createAndStartProcessInstance(sessionId, "NoSuchProcess", null));
        String piid = ws.createAndStartProcessInstance(sessionId, StatsProcesses.PROCESS, null);
        TaskWO write = openTask(ws, sessionId, piid);
        ws.logoff(sessionId);
        // Once the session is logged off, both complete and terminate fail with faults.
        assertThrows(WebServiceException.class, () -> ws.completeTask(sessionId, write.getTaskId()));
        assertThrows(WebServiceException.class, () -> ws.terminateProcessIns(sessionId, piid));
        // A fresh session still finds the task at "write", so the two failed calls changed nothing
        // on the instance.
        String other = ws.logon("admin", "1234");
        assertEquals("write", openTask(ws, other, piid).getActivityName());
    }

    /**
     * Builds a dynamic proxy for the service interface that sends SOAP requests to the given
     * server's endpoint.
     */
    private static MFWSExecutionService client(String base) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(MFWSExecutionService.class);
        factory.setAddress(base + "/services/MFWSExecutionService");
        return (MFWSExecutionService) factory.create();
    }

    private static TaskWO openTask(MFWSExecutionService ws, String sessionId, String piid) {
        // The STATUS<>3 condition excludes tasks with status 3, and the assertion requires exactly
        // one remaining task for the instance.
        List tasks = ws.queryTasks(sessionId, "PROCESS_INS_ID='" + piid + "' AND STATUS<>3", null, false).getListValue();
        assertEquals(1, tasks.size());
        return (TaskWO) tasks.get(0);
    }
}
