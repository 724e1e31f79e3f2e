package com.gallarel.engine.service.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.foundation.session.MemorySessionStore;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** The session clean-up thread's request removes the expired sessions and keeps the others. */
class CleanUpSessionThreadTest {

    @Test
    void expiredSessionsAreRemoved() throws Exception {
        MFExecutionService expired = ServiceProcesses.logon("u2");
        MFExecutionService alive = ServiceProcesses.logon("u3");
        MemorySessionStore.getInstance().updateSession(expired.getSessionId(),
                new Timestamp(System.currentTimeMillis() - 1000));

        assertNotNull(MemorySessionStore.getInstance().getSession(expired.getSessionId()));

        new CleanUpSessionThread().sendCleanUpMessage();

        assertNull(MemorySessionStore.getInstance().getSession(expired.getSessionId()));
        assertThrows(MFException.class, () -> MFExecutionAgent.restoreExecutionService(expired.getSessionId()));
        assertEquals("u3", MFExecutionAgent.restoreExecutionService(alive.getSessionId()).getMFUser().getUserId());
    }
}
