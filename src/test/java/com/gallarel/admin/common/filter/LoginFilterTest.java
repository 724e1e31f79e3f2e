package com.gallarel.admin.common.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.test.EngineTestSupport;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LoginFilter over HTTP: the seed administrator (admin / 1234) logs on by the Base64 parameters. */
class LoginFilterTest {

    private static String base;

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.start();
        base = EngineTestSupport.startWeb();
    }

    private static String get(HttpClient client, String path) throws Exception {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void seedUserPassesAndKeepsTheSession() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String page = get(browser, "/logon.jsp?matrixUserName=" + b64("admin") + "&matrixUserPassword=" + b64("1234"));
        assertTrue(page.contains("Logged on as Administrator"), page);
        // the same session, no credentials: still logged on
        assertTrue(get(browser, "/logon.jsp").contains("Logged on as Administrator"));
    }

    @Test
    void wrongPasswordAndNoCredentialsGoToTheLogonPage() throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String wrong = get(browser, "/diagram/step.jsp?piid=x&matrixUserName=" + b64("admin") + "&matrixUserPassword=" + b64("wrong"));
        assertTrue(wrong.contains("name=\"matrixUserPassword\""), wrong);
        assertFalse(wrong.contains("Logged on as"));
        String none = get(browser, "/diagram/step.jsp?piid=x");
        assertTrue(none.contains("name=\"matrixUserPassword\""), none);
    }
}
