package com.gallarel.engine.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.engine.service.ServiceProcesses;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transfer, release, withdraw and go back on the tasks of an Approval instance. */
class TaskMgrBeanTest {

    static MFExecutionService admin;
    static MFExecutionService u2;
    static MFExecutionService u3;

    @BeforeAll
    static void start() throws Exception {
        admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        u2 = ServiceProcesses.logon("u2");
        u3 = ServiceProcesses.logon("u3");
    }

    @Test
    void claimReleaseAndTransfer() {
        String piid = ServiceProcesses.start(admin, 10, "u2");
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        assertEquals(TaskStatus.CLAIMED, admin.getTaskById(fill.getTaskId()).getStatus());
        admin.releaseTask(fill.getTaskId());
        assertEquals(TaskStatus.READY, admin.getTaskById(fill.getTaskId()).getStatus());

        admin.transferTask(fill.getTaskId(), "u3");
        assertNull(ServiceProcesses.taskOf(admin, piid));
        Task moved = ServiceProcesses.taskOf(u3, piid);
        assertNotNull(moved);
        assertEquals("fill", moved.getActivityName());
    }

    @Test
    void fetchTaskGivesTheNextOpenTask() {
        String piid = ServiceProcesses.start(admin, 15, "u2");
        Task fetched = admin.fetchTask("PROCESS_INS_ID = '" + piid + "' AND (STATUS=1 OR STATUS=2)", null);
        assertNotNull(fetched);
        assertEquals(piid, fetched.getPiid());
        assertEquals("fill", fetched.getActivityName());
    }

    @Test
    void fetchTaskKeepsToTheFilter() {
        ServiceProcesses.start(admin, 16, "u2");
        assertNull(admin.fetchTask("PROCESS_INS_ID = 'none'", null));
    }

    @Test
    void withdrawAndGoBack() {
        String piid = ServiceProcesses.start(admin, 20, "u2");
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        admin.completeTask(fill.getTaskId());
        assertNotNull(ServiceProcesses.taskOf(u2, piid));

        // the sender takes it back while the approver has not claimed it
        assertTrue(admin.isWithdrawEnable(fill.getTaskId()));
        admin.withdrawTask(fill.getTaskId());
        assertNull(ServiceProcesses.taskOf(u2, piid));
        Task again = ServiceProcesses.taskOf(admin, piid);
        assertEquals("fill", again.getActivityName());

        // the approver sends it back to the activity before
        admin.claimTask(again.getTaskId());
        admin.completeTask(again.getTaskId());
        Task approve = ServiceProcesses.taskOf(u2, piid);
        assertTrue(u2.isGobackEnable(approve.getTaskId()));
        u2.claimTask(approve.getTaskId());
        u2.gobackTask(approve.getTaskId());
        assertNull(ServiceProcesses.taskOf(u2, piid));
        assertEquals("fill", ServiceProcesses.taskOf(admin, piid).getActivityName());
    }

    @Test
    void completingATaskOfAKeepTasksActivity() throws Exception {
        ServiceProcesses.deploy(admin, "/service/keep.xpdl");
        String piid = admin.createAndStartProcessInstance("Keep", null);
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        admin.completeTask(fill.getTaskId());
        assertEquals(TaskStatus.COMPLETED, admin.getTaskById(fill.getTaskId()).getStatus());
        assertEquals("check", ServiceProcesses.taskOf(admin, piid).getActivityName());
    }
}
