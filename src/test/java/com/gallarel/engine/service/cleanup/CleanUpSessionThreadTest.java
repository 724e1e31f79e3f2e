/*
 * Checks the two clean-up threads without depending on their timing. Each test prepares data
 * through ServiceProcesses and then ages it: a session's timestamp in the in-memory store, or an
 * instance's status and completion date written straight into WF_INS_PROCESS by completedDaysAgo.
 * It then calls sendCleanUpMessage on a thread object that is never started and asserts on the
 * state right after the call. The last test starts both threads only to check that an interrupt
 * ends them.
 */
package com.gallarel.engine.service.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The clean-up threads' requests remove the expired sessions and the instances completed before the kept days, and keep the others. */
class CleanUpSessionThreadTest {

    @Test
    void expiredSessionsAreRemoved() throws Exception {
        MFExecutionService expired = ServiceProcesses.logon("u2");
        MFExecutionService alive = ServiceProcesses.logon("u3");
        // Sets the session's timestamp to one second before now, which the test expects to count
        // as expired; u3's session is left untouched and must survive.
        MemorySessionStore.getInstance().updateSession(expired.getSessionId(),
                new Timestamp(System.currentTimeMillis() - 1000));

        // Shows the session is stored before the clean-up, so the later null check proves a
        // removal rather than a session that never existed.
        assertNotNull(MemorySessionStore.getInstance().getSession(expired.getSessionId()));

        new CleanUpSessionThread().sendCleanUpMessage();

        assertNull(MemorySessionStore.getInstance().getSession(expired.getSessionId()));
        assertThrows(MFException.class, () -> MFExecutionAgent.restoreExecutionService(expired.getSessionId()));
        assertEquals("u3", MFExecutionAgent.restoreExecutionService(alive.getSessionId()).getMFUser().getUserId());
    }

    @Test
    void instancesOlderThanTheKeptDaysAreRemoved() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        // the settings keep 30 days
        String old = completedDaysAgo(ServiceProcesses.start(admin, 10, "u2"), 40);
        // Forty days back is outside the kept window and twenty days back is inside it, so only
        // the first instance should go.
        String young = completedDaysAgo(ServiceProcesses.start(admin, 10, "u2"), 20);

        new CleanUpInstanceThread().sendCleanUpMessage();

        assertTrue(admin.queryProcessInses("PROCESS_INS_ID = '" + old + "'", null, false).isEmpty());
        assertEquals(1, admin.queryProcessInses("PROCESS_INS_ID = '" + young + "'", null, false).size());
    }

    @Test
    void threadsEndWhenInterrupted() throws Exception {
        ServiceProcesses.logon("admin");
        for (Thread t : new Thread[] {new CleanUpSessionThread(), new CleanUpInstanceThread()}) {
            // A daemon thread cannot keep the JVM alive if it ignores the interrupt. join waits at
            // most five seconds, and a thread still alive after that fails the test with its name
            // as the message.
            t.setDaemon(true);
            t.start();
            t.interrupt();
            t.join(5000);
            assertFalse(t.isAlive(), t.getName());
        }
    }

    private static String completedDaysAgo(String piid, int days) throws Exception {
        DataSource ds = (DataSource) SpringAdapter.getBean("workflowDS");
        try (Connection conn = ds.getConnection(); PreparedStatement st = conn.prepareStatement(
                "UPDATE WF_INS_PROCESS SET STATUS = 3, COMPLETED_DATE = ? WHERE PROCESS_INS_ID = ?")) {
            // The L suffix makes the product a long. Forty days is 3,456,000,000 ms, which is past
            // the int maximum of 2,147,483,647.
            st.setTimestamp(1, new Timestamp(System.currentTimeMillis() - days * 86400000L));
            st.setString(2, piid);
            st.executeUpdate();
        }
        // Returns the id unchanged so the call can wrap ServiceProcesses.start directly.
        return piid;
    }
}
