package com.gallarel.engine.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.gallarel.api.MFExecutionService;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** An action on the instance's creation runs its BeanShell script only when its precondition holds. */
class EscalationActionHelperTest {

    @Test
    void createdActionRunsWhenItsPreconditionHolds() throws Exception {
        MFExecutionService service = ExprProcesses.logon();
        String big = ExprProcesses.start(service, "ExprAction", Collections.<String, Object>singletonMap("amount", 150));
        assertEquals("created", service.getProcessInsVariable(big, "note"));
        String small = ExprProcesses.start(service, "ExprAction", Collections.<String, Object>singletonMap("amount", 50));
        assertNotEquals("created", service.getProcessInsVariable(small, "note"));
    }
}
