/*
 * Tests the login filter over real HTTP. Each test builds its own HttpClient with a fresh
 * CookieManager, so the session cookie set by one request is sent with the next one; a later
 * request without credentials then shows whether the logon stayed in the session. The engine and
 * the embedded web server start once for the whole class, and every test uses the same base URL.
 * One test also sends many parallel requests to a mobile list action, then watches the workflow
 * connection pool to check that the request threads give their connections back.
 */
package com.gallarel.admin.common.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.commonservice.data.DataService;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.form.api.MFormContext;
import com.gallarel.test.EngineTestSupport;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LoginFilter over HTTP: the seed administrator (admin / 1234) logs on by the Base64 parameters. */
class LoginFilterTest {

    /**
     * Set once in start(); get() puts it in front of every path.
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // The engine starts before the web server, and startWeb() returns the base URL that all
        // the requests use.
        EngineTestSupport.start();
        base = EngineTestSupport.startWeb();
    }

    /**
     * Sends a GET through the given client, so that client's cookie store carries the session, and
     * returns the body decoded as UTF-8; the status code is never checked, so the tests judge only
     * by the page text.
     */
    private static String get(HttpClient client, String path) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }

    /**
     * The logon parameters are sent Base64-encoded: the UTF-8 bytes of the plain value in the
     * standard alphabet, with padding.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void seedUserPassesAndKeepsTheSession() throws Exception {
        // A new CookieManager per test gives each test its own session, so a logon in one test
        // cannot carry over into another.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String page = get(browser, "/logon.jsp?matrixUserName=" + b64("admin") + "&matrixUserPassword=" + b64("1234"));
        assertTrue(page.contains("Logged on as Administrator"), page);
        // the same session, no credentials: still logged on
        assertTrue(get(browser, "/logon.jsp").contains("Logged on as Administrator"));
    }

    @Test
    void wrongPasswordAndNoCredentialsGoToTheLogonPage() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // A protected page asked for with a wrong password must answer with the logon form, which
        // the test recognises by its password field, and must not report a logged-on user.
        String wrong = get(browser, "/diagram/step.jsp?piid=x&matrixUserName=" + b64("admin") + "&matrixUserPassword=" + b64("wrong"));
        assertTrue(wrong.contains("name=\"matrixUserPassword\""), wrong);
        assertFalse(wrong.contains("Logged on as"));
        // The same client, now with no credentials: the failed logon stored nothing in the
        // session, so the form comes back again.
        String none = get(browser, "/diagram/step.jsp?piid=x");
        assertTrue(none.contains("name=\"matrixUserPassword\""), none);
    }

    @Test
    void theConnectionsRequestsTakeGoBackToThePool() throws Exception {
        // an application whose flow id makes the list take DBHelper's connection in the web layer
        ((DataService) MFormContext.getService("DataService")).executeSql("insert into MO_DOC_TEMPLATE (C_UUID, C_MBIZ_ID,"
                + " C_TEMPLATE_NAME, C_IS_CONTAIN_FORM, C_FORM_UUID, C_FLOW_UUID, C_IS_PUBLIC, C_TEMPLATE_STATUS, C_TEMPLATE_CLASS,"
                + " C_IS_FORM_TEMPLATE) values ('lf1', 'lfApp', 'Leave', 1, 'lfForm', 'leave', 1, 1, 2, 2)", null, null);
        // Logs on through the mobile action with plain parameters; the client's cookie store then
        // carries that session on all twenty async calls.
        HttpClient phone = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        get(phone, "/mobile/logonAction.action?logonName=admin&password=1234");
        // at the same time, so that many request threads serve them
        List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
        // All twenty calls share one client and one session, and each has a 30-second timeout;
        // sendAsync lets them overlap on the server.
        for (int i = 0; i < 20; i++) {
            calls.add(phone.sendAsync(HttpRequest.newBuilder(URI.create(base + "/mobile/apply_queryNewApps.action"))
                    .timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
        }
        // get() blocks until each answer arrives, and every answer must list the inserted
        // application by its mBizId.
        for (CompletableFuture<HttpResponse<String>> call : calls) {
            assertTrue(call.get().body().contains("\"mBizId\":\"lfApp\""));
        }
        // a request's filter may still be closing after its answer; the scheduler may hold one
        BasicDataSource pool = (BasicDataSource) SpringAdapter.getBean("workflowDS");
        // Polls at most 50 times, 100 ms apart (about five seconds), while more than one
        // connection is active. If three connections stayed active, the loop would end after 50
        // waits and the assertion below would report 3.
        for (int wait = 0; wait < 50 && pool.getNumActive() > 1; wait++) {
            Thread.sleep(100);
        }
        assertTrue(pool.getNumActive() <= 1, "connections still held after the requests: " + pool.getNumActive());
    }
}
