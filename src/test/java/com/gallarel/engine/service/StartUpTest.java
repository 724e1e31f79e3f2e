/*
 * Checks that EngineTestSupport.start brings up the settings, the workflow data source, the
 * matrixService bean and a started scheduler, and that calling StartUp.init again does not replace
 * the settings instance. The second test clears StartUp's private started flag by reflection, so
 * init runs a second time with clean-up on. It then inspects the session and instance threads that
 * the settings object holds.
 */
package com.gallarel.engine.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.engine.foundation.config.MFSystemProperties;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.test.EngineTestSupport;

import java.lang.reflect.Field;
import java.sql.Connection;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The engine starts behind the licence check as StartUpServlet starts it. */
class StartUpTest {

    @Test
    void startsSettingsSpringAndScheduler() throws Exception {
        EngineTestSupport.start();
        MFSystemProperties props = MFSystemProperties.getInstance();
        assertTrue(props.isEventEnable());
        // isValid waits at most two seconds for the database to answer.
        try (Connection conn = ((DataSource) SpringAdapter.getBean("workflowDS")).getConnection()) {
            assertTrue(conn.isValid(2));
        }
        assertNotNull(SpringAdapter.getBean("matrixService"));
        assertTrue(new StdSchedulerFactory().getScheduler().isStarted());
        // a second start is a no-op
        StartUp.init("true", "false", "false", "false", "true");
        // The settings object after the repeated init must equal the one read before it.
        assertEquals(props, MFSystemProperties.getInstance());
    }

    @Test
    void cleanUpOnStartsAndRegistersItsThreads() throws Exception {
        EngineTestSupport.start();
        // start once more, as StartUpServlet with isCleanUpEnable "true" (the test support has it off)
        Field started = StartUp.class.getDeclaredField("started");
        started.setAccessible(true);
        // The field is static, so the reflective set takes a null target; without resetting it,
        // init would return at once as the first test shows.
        started.setBoolean(null, false);
        StartUp.init(null, null, "true", null, null);
        MFSystemProperties props = MFSystemProperties.getInstance();
        assertTrue(props.getSesseionThread().isAlive());
        // Any state but NEW shows the instance thread was started, even if it has already
        // finished.
        assertNotEquals(Thread.State.NEW, props.getInsThread().getState());
    }
}
