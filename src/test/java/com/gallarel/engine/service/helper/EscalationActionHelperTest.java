/*
 * Tests EscalationActionHelper in two ways. It starts ExprAction instances whose creation action
 * should write the note variable only when the amount is high enough. It also creates two activity
 * triggers directly on a fresh StdSchedulerFactory and checks that one delete by the activity's
 * job name removes both.
 */
package com.gallarel.engine.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.engine.service.event.Scheduler;
import com.gallarel.engine.service.event.SchedulerFactory;
import com.gallarel.engine.service.event.impl.StdSchedulerFactory;
import com.gallarel.template.object.resource.EscalationAction;

import java.sql.Timestamp;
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
        // 150 is expected to set note to "created"; with 50 the precondition fails and note must
        // hold something else.
        assertNotEquals("created", service.getProcessInsVariable(small, "note"));
    }

    @Test
    void twoActionsOfOneApplicationAreScheduledAndGoWithTheActivity() throws Exception {
        ExprProcesses.logon();
        SchedulerFactory factory = new StdSchedulerFactory();
        // nanoTime keeps the activity id unique, so jobs left by earlier runs cannot match the
        // deletes below.
        String aiid = "a" + System.nanoTime();
        // The triggers are set one hour ahead, so neither fires while the test runs.
        Timestamp later = new Timestamp(System.currentTimeMillis() + 3600000L);
        for (String id : new String[] { "expired", "userDefined" }) {
            EscalationAction action = new EscalationAction(id, id);
            // Both actions share the action id "app" but differ in their own ids, so two jobs are
            // created under one activity.
            action.setActionId("app");
            EscalationActionHelper.createActivityTrigger(factory, "pt", "pi", aiid, action, later, true);
        }
        // the activity's deleters match its jobs by the name ptid-piid-aiid
        Scheduler sched = factory.getScheduler();
        assertTrue(sched.deleteJob("pt-pi-" + aiid, "activity%"));
        // After the first delete returned true, a name pattern in any group is expected to find
        // nothing, which shows that both jobs were removed.
        assertFalse(sched.deleteJob("pt-pi-" + aiid + "%", "%"));
    }
}
