/*
 * Drives the designer servlet over HTTP. Each command is a query string with Command plus its
 * parameters, sent with MatrixUserId=admin, and XML bodies are posted as text/xml. designer()
 * requires status 200 and returns the body, which is either a short answer such as "true",
 * "false", "error" or "", or an XML fragment. The tests cover a package's lifecycle (upload,
 * fetch, check out, check in, release, delete), customising a single instance, rejecting broken
 * input, lookup lists over rows inserted directly into the database, expression checks and
 * concurrent calls. Some tests also use the execution service and the workflowDS data source to
 * set up or check state outside the servlet.
 */
package com.gallarel.client.designerhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.security.ICrypto;
import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.engine.foundation.test.TestInfo;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.test.EngineTestSupport;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The process designer's commands to DesignerHelperServlet over HTTP, as the seed administrator. */
class DesignerHelperServletTest {

    private static String base;
    /**
     * One client serves every test, including the eight parallel calls in
     * concurrentRequestsEachGetTheirOwnAnswer.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.start();
        base = EngineTestSupport.startWeb();
    }

    /** one command; body is the XML the designer posts, or null */
    static String designer(String query, String body) throws Exception {
        // MatrixUserId=admin always comes first, and the caller's query follows after "&".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/DesignerHelperServlet?MatrixUserId=admin&" + query));
        // Without a body the builder's default GET is sent; with a body it becomes a POST with a
        // text/xml content type.
        if (body != null) {
            request.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A non-200 status fails the test at this point, so callers only ever see the body of a
        // successful answer.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    static String resource(String name) throws Exception {
        // Reads a classpath resource by its absolute name as UTF-8. getResourceAsStream gives null
        // for a missing name, and the read then throws.
        try (InputStream in = DesignerHelperServletTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void packageLifecycle() throws Exception {
        // Upload answers the new package's tid; an empty answer or "false" means the upload
        // failed.
        String tid = designer("Command=UploadPackage", resource("/com/gallarel/template/leave.xpdl"));
        assertFalse(tid.isEmpty() || "false".equals(tid), tid);
        String xpdl = designer("Command=GetPackage&PackageTid=" + tid, null);
        assertTrue(xpdl.contains("<Package Id=\"leavePkg\" Name=\"Leave\""), xpdl);
        assertTrue(xpdl.contains("<Transition Id=\"ok\" From=\"approve\" To=\"done\""), xpdl);
        // Check-out answers "true". The XPDL fetched above is then checked back in, which answers
        // a new tid, and that tid drives release, the template infos, the version and the delete.
        assertEquals("true", designer("Command=CheckOutPackage&PackageTid=" + tid, null));
        String checkedIn = designer("Command=CheckInPackage", xpdl);
        assertFalse(checkedIn.isEmpty() || "false".equals(checkedIn), checkedIn);
        assertEquals("true", designer("Command=ReleasePackage&PackageTid=" + checkedIn, null));
        assertTrue(designer("Command=GetProcessTmplInfos&processDID=leavePkg", null)
                .contains("TID=\"" + checkedIn + "\" Name=\"Leave\" ValueType=\"processTmpl\" Version=\"1\""));
        assertEquals("1", designer("Command=GetProcessVersion&ptid=" + checkedIn, null));
        // Delete answers an empty body, and afterwards GetPackage for that tid holds no Package
        // element.
        assertEquals("", designer("Command=DeletePackage&PackageTid=" + checkedIn, null));
        assertFalse(designer("Command=GetPackage&PackageTid=" + checkedIn, null).contains("<Package"));
    }

    @Test
    void customisingOneInstanceKeepsTheReleasedPackage() throws Exception {
        String monitor = resource("/com/gallarel/client/diagram/monitor.xpdl");
        // Checks in the monitor package and starts two instances of it. Only the first one,
        // custom, is customised below.
        String released = designer("Command=CheckInPackage", monitor);
        MFExecutionService admin = MFExecutionAgent.getExecutionService();
        admin.logon("admin", "1234");
        String custom = admin.createAndStartProcessInstance("Monitor", admin.getProcessInContainer("Monitor"));
        String other = admin.createAndStartProcessInstance("Monitor", admin.getProcessInContainer("Monitor"));
        // The changed package renames activity "fill" to "check" and keeps its Id.
        String changed = monitor.replace("<Activity Id=\"fill\" Name=\"fill\">", "<Activity Id=\"fill\" Name=\"check\">");
        // Customises only the custom instance; the released package is still served unchanged
        // under its own tid.
        String first = designer("Command=CheckInCustomPackage&piid=" + custom + "&ptid=" + released, changed);
        assertTrue(designer("Command=GetPackage&PackageTid=" + released, null).contains("<Package Id=\"MonitorPkg\""));
        // The other instance still runs on the released template: completing its single task
        // completes the whole instance.
        Task fill = ServiceProcesses.taskOf(admin, other);
        admin.claimTask(fill.getTaskId());
        admin.completeTask(fill.getTaskId());
        assertEquals(ProcessInsStatus.COMPLETED, admin.getProcessInsById(other).getStatus());
        // customised again, the instance's earlier custom package is replaced
        String second = designer("Command=CheckInCustomPackage&piid=" + custom + "&ptid=" + first, changed);
        assertEquals(second, admin.getProcessInsById(custom).getPtid());
        assertFalse(designer("Command=GetPackage&PackageTid=" + first, null).contains("<Package"));
    }

    @Test
    void runtimeUploadThatCannotBeStoredKeepsTheOldPackage() throws Exception {
        String leave = resource("/com/gallarel/template/leave.xpdl");
        // Uploading gives a tid. The changed copy names that tid in a ProcessTID attribute, placed
        // after the InputStructId attribute, and sends every transition to the "rejected" activity
        // to "gone" instead.
        String tid = designer("Command=UploadPackage", leave);
        // the new version's transition leads to an activity that is not there
        String changed = leave.replace("<ExtendedAttribute Name=\"InputStructId\" Value=\"LeaveIn\"/>",
                "<ExtendedAttribute Name=\"InputStructId\" Value=\"LeaveIn\"/><ExtendedAttribute Name=\"ProcessTID\" Value=\"" + tid + "\"/>")
                .replace("To=\"rejected\"", "To=\"gone\"");
        // The runtime upload answers "false", and GetPackage on the original tid still returns
        // leavePkg.
        assertEquals("false", designer("Command=UploadPackage&isRuntime=true", changed));
        assertTrue(designer("Command=GetPackage&PackageTid=" + tid, null).contains("<Package Id=\"leavePkg\""));
    }

    @Test
    void customisingAnInstanceThatIsGoneAnswersFalse() throws Exception {
        // Neither the instance "gone" nor the template "gone" exists, so the customisation answers
        // "false" instead of failing.
        assertEquals("false", designer("Command=CheckInCustomPackage&piid=gone&ptid=gone", resource("/com/gallarel/client/diagram/monitor.xpdl")));
    }

    @Test
    void malformedPackageAnswersFalse() throws Exception {
        // A Package element with no content and a body that is not XML at all both answer "false".
        assertEquals("false", designer("Command=UploadPackage", "<Package Id=\"broken\" Name=\"broken\"/>"));
        assertEquals("false", designer("Command=UploadPackage", "not xml"));
    }

    @Test
    void organisationProcessRuleCalendarAndAuthorisationLists() throws Exception {
        // The catalog, rule and security-group rows are inserted straight into the workflow
        // database, and the calendar is created through the engine's service; the lists below must
        // contain each of them.
        DataSource ds = (DataSource) SpringAdapter.getBean("workflowDS");
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            st.executeUpdate("INSERT INTO MF_TMPL_CATALOG (M_UUID, M_NAME, M_TYPE, M_INDEX, M_PARENT_UUID, M_IS_PUBLIC) VALUES ('cat1', 'Office', 1, 1, 'root', 1)");
            st.executeUpdate("INSERT INTO WF_TMPL_RULE (M_ID, M_NAME, M_PROCESS_ID, M_TYPE) VALUES ('rule1', 'short leave', 'leave', 1)");
            st.executeUpdate("INSERT INTO MO_FLOW_SECURITY_GROUP (C_UUID, C_GROUP_NAME, C_AREA, C_STATUS) VALUES ('grp1', 'Designers', 1, 1)");
        }
        MFExecutionService admin = MFExecutionAgent.getExecutionService();
        admin.logon("admin", "1234");
        admin.getCalendarService().createBusinessCalendar("cal1", "Office hours", "weekdays");

        // the department parameter has no name
        assertTrue(designer("Command=GetSubDepInfos&=root", null)
                .contains("<Participant Id=\"d001\" Name=\"Head Office\" ParticipantType=\"ORGANIZATIONAL_UNIT\"/>"));
        // The sub-departments and users of department d001 include the admin user as a HUMAN
        // participant.
        assertTrue(designer("Command=GetSubDepAndUserInfos&=d001", null)
                .contains("<Participant Id=\"admin\" Name=\"Administrator\" ParticipantType=\"HUMAN\"/>"));
        String role = "<Participant Id=\"SysAdmin\" Name=\"System Administrator\" ParticipantType=\"ROLE\"/>";
        assertTrue(designer("Command=GetSubRoleInfos&catalogId=root", null).contains(role));
        assertTrue(designer("Command=GetAllRoleInfos", null).contains(role));
        // Processes under catalog root with type=1 include the inserted catalog "cat1", named
        // "Office".
        String processes = designer("Command=GetSubProcessInfos&processTID=root&type=1", null);
        assertTrue(processes.contains("cat1") && processes.contains("Office"), processes);
        // Rules asked for by processDID=leave include rule1, whose M_PROCESS_ID is leave.
        String rules = designer("Command=GetProcessRuleInfos&processDID=leave", null);
        assertTrue(rules.contains("rule1") && rules.contains("short leave"), rules);
        String calendars = designer("Command=GetBusinessCalendars", null);
        assertTrue(calendars.contains("cal1") && calendars.contains("Office hours"), calendars);
        // Authorisation items with type=1 include the inserted group grp1, named "Designers".
        String auths = designer("Command=GetAuthItems&type=1", null);
        assertTrue(auths.contains("grp1") && auths.contains("Designers"), auths);
    }

    /**
     * Wraps an expression in a condition with one variable, days, of Type 3 and value 2. Callers
     * escape "<" and ">" as &lt; and &gt; because the expression sits inside XML text.
     */
    static String condition(String expression) {
        return "<Condition><Variables><Variable Name=\"days\" Type=\"3\">2</Variable></Variables><Expression>"
                + expression + "</Expression></Condition>";
    }

    @Test
    void expressions() throws Exception {
        // the activity parameter has no name
        assertEquals("act1=true", designer("Command=Evaluate&=act1", condition("days &lt; 3")));
        // days is 2, so "days > 3" is false; the answer has the form activity id, "=", result.
        assertEquals("act1=false", designer("Command=Evaluate&=act1", condition("days &gt; 3")));
        // CheckCondition answers an empty body for a valid expression and "error" for an
        // incomplete one; CheckRule below works the same way.
        assertEquals("", designer("Command=CheckCondition", condition("days &lt; 3")));
        assertEquals("error", designer("Command=CheckCondition", condition("days &lt;")));
        assertEquals("", designer("Command=CheckRule", condition("3 &gt; 2")));
        assertEquals("error", designer("Command=CheckRule", condition("3 &gt;")));
    }

    @Test
    void requestWithoutUserIsNotTheAdministrator() throws Exception {
        // The password crypto class is named in the system properties and created reflectively
        // through its no-arg constructor, so the stored value is encrypted the way the engine
        // reads it.
        ICrypto crypto = (ICrypto) Class.forName(MFSystemProperties.getInstance().getPasswordCrypToImpl()).getDeclaredConstructor().newInstance();
        DataSource ds = (DataSource) SpringAdapter.getBean("workflowDS");
        try (Connection conn = ds.getConnection();
                PreparedStatement st = conn.prepareStatement("UPDATE MF_ORG_USER SET PASSWORD=? WHERE USER_ID='admin'")) {
            // While the request runs, the administrator's password is the encrypted user id
            // "admin". So even with the password equal to the user id, a request with no
            // MatrixUserId must not get the administrator's role list.
            st.setString(1, crypto.encrypt("admin"));
            st.executeUpdate();
            try {
                // This request has no MatrixUserId, and the role list it gets must not include
                // SysAdmin.
                HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/DesignerHelperServlet?Command=GetAllRoleInfos")).build();
                String roles = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
                assertFalse(roles.contains("SysAdmin"), roles);
            } finally {
                // The same prepared statement restores the encrypted "1234" that the other tests
                // log on with, even when the assertion fails.
                st.setString(1, crypto.encrypt("1234"));
                st.executeUpdate();
            }
        }
    }

    @Test
    void concurrentRequestsEachGetTheirOwnAnswer() throws Exception {
        List<Callable<String>> requests = new ArrayList<>();
        // Eight callables, each evaluating the same true condition for its own activity id, act0
        // to act7.
        for (int i = 0; i < 8; i++) {
            String act = "act" + i;
            requests.add(() -> designer("Command=Evaluate&=" + act, condition("days &lt; 3")));
        }
        // One thread per request lets all eight run at the same time. invokeAll returns the
        // futures in list order, so answers.get(i) belongs to act i, and an answer mixed up with
        // another request's shows up as the wrong id.
        ExecutorService pool = Executors.newFixedThreadPool(requests.size());
        List<Future<String>> answers = pool.invokeAll(requests);
        pool.shutdown();
        for (int i = 0; i < answers.size(); i++) {
            assertEquals("act" + i + "=true", answers.get(i).get());
        }
    }

    @Test
    void chartPageAtTheRootContext() throws Exception {
        // At the root context the context path is empty, so the link carries "contextPath=" with
        // nothing before the next &amp;.
        assertTrue(designer("Command=resizeMatrixChart&diagramId=d1", null).contains("&amp;contextPath=&amp;chartId="));
    }

    @Test
    void settingsAndLicence() throws Exception {
        // The extended attributes for pdid leave come back as a Project element that holds an
        // empty Common element.
        assertTrue(designer("Command=GetTmplExAttribute&pdid=leave", null).contains("<Project><Common/></Project>"));
        // CheckModule answers, as text, the same boolean that TestInfo.isValidModule gives for
        // "designer".
        assertEquals(String.valueOf(TestInfo.isValidModule("designer")), designer("Command=CheckModule&module=designer", null));
    }
}
