/*
 * Tests logon, session restore, logoff, session expiry, login-configuration parsing and refused
 * credentials. @BeforeAll starts the engine once for the whole class. Each test takes its own
 * execution service from MFExecutionAgent, and the tests that log on use the seed administrator.
 */
package com.gallarel.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.test.EngineTestSupport;

import java.sql.Timestamp;
import java.io.ByteArrayInputStream;
import javax.security.auth.login.AppConfigurationEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Log on with the seed administrator (database login module), restore the session, log off. */
class AuthenticationMgrBeanTest {

    @BeforeAll
    static void start() throws Exception {
        EngineTestSupport.start();
    }

    @Test
    void logonRestoreLogoff() {
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon("admin", "1234");
        // logon sets the session id that restoreExecutionService looks up later.
        String sessionId = service.getSessionId();
        assertNotNull(sessionId);
        assertTrue(service.isLoggedOn());
        assertEquals("admin", service.getMFUser().getUserId());
        assertTrue(service.isValidSession());

        // A second service rebuilt from the id alone carries the same user.
        MFExecutionService restored = MFExecutionAgent.restoreExecutionService(sessionId);
        assertEquals("admin", restored.getMFUser().getUserId());

        restored.logoff();
        assertFalse(restored.isLoggedOn());
        // After logoff the same id no longer restores.
        assertThrows(MFException.class, () -> MFExecutionAgent.restoreExecutionService(sessionId));
        // the services refuse requests of the ended session
        assertFalse(service.isValidSession());
        assertThrows(MFException.class, () -> service.queryTasks(null, null));
    }

    @Test
    void expiredSessionIsRefused() throws Exception {
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon("admin", "1234");
        assertTrue(service.isValidSession());
        // The session's stored time is set to one second ago, and isValidSession then rejects the
        // session.
        MemorySessionStore.getInstance().updateSession(service.getSessionId(),
                new Timestamp(System.currentTimeMillis() - 1000));
        assertFalse(service.isValidSession());
        assertThrows(MFException.class, () -> MFExecutionAgent.restoreExecutionService(service.getSessionId()));
    }

    @Test
    void tabIndentedLoginConfigIsRead() {
        // The configuration indents its module line with a tab, and the single entry must still be
        // found under the RDBMS name.
        byte[] config = "RDBMS {\n\tcom.gallarel.engine.service.authentication.DBLoginModule required;\n};\n".getBytes();
        AppConfigurationEntry[] entries = ConfigParser.parse(new ByteArrayInputStream(config), "RDBMS");
        assertEquals(1, entries.length);
        assertEquals(DBLoginModule.class.getName(), entries[0].getLoginModuleName());
    }

    @Test
    void wrongPasswordIsRefused() {
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        // A failed logon leaves the service logged off, and an unknown user is refused the same
        // way.
        assertThrows(MFException.class, () -> service.logon("admin", "wrong"));
        assertFalse(service.isLoggedOn());
        assertThrows(MFException.class, () -> service.logon("nobody", "1234"));
    }
}
