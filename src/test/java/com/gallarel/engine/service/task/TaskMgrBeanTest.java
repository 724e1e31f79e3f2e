/*
 * Exercises claim, release, transfer, fetch, withdraw and go-back on process tasks, using three
 * sessions, admin, u2 and u3. These are opened once in start and shared by all tests. Each test
 * starts its own instance and works only with that instance's id, so leftover tasks from other
 * tests don't affect it. ServiceProcesses.taskOf tells which session currently sees the instance's
 * open task; null means that session has none. The last test writes rows straight into WF_INS_TASK
 * and runs the SQL criterion that TaskUtil builds for a user who is never stored.
 */
package com.gallarel.engine.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.identity.BasicMFRole;
import com.gallarel.api.identity.BasicMFUser;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.client.TaskUtil;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceProcesses;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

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
        // Deploys once, before any test starts an instance.
        ServiceProcesses.deploy(admin);
        u2 = ServiceProcesses.logon("u2");
        u3 = ServiceProcesses.logon("u3");
    }

    @Test
    void claimReleaseAndTransfer() {
        // The task goes to u2 after "fill" is completed, as withdrawAndGoBack shows.
        String piid = ServiceProcesses.start(admin, 10, "u2");
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        assertEquals(TaskStatus.CLAIMED, admin.getTaskById(fill.getTaskId()).getStatus());
        // Releasing a claimed task returns it to READY.
        admin.releaseTask(fill.getTaskId());
        assertEquals(TaskStatus.READY, admin.getTaskById(fill.getTaskId()).getStatus());

        admin.transferTask(fill.getTaskId(), "u3");
        // After the transfer admin has no task for the instance, and u3 has the same "fill"
        // activity.
        assertNull(ServiceProcesses.taskOf(admin, piid));
        Task moved = ServiceProcesses.taskOf(u3, piid);
        assertNotNull(moved);
        assertEquals("fill", moved.getActivityName());
    }

    @Test
    void fetchTaskGivesTheNextOpenTask() {
        String piid = ServiceProcesses.start(admin, 15, "u2");
        // The filter is an SQL fragment: this instance only, with STATUS equal to 1 or 2.
        Task fetched = admin.fetchTask("PROCESS_INS_ID = '" + piid + "' AND (STATUS=1 OR STATUS=2)", null);
        assertNotNull(fetched);
        assertEquals(piid, fetched.getPiid());
        assertEquals("fill", fetched.getActivityName());
    }

    @Test
    void fetchTaskKeepsToTheFilter() {
        ServiceProcesses.start(admin, 16, "u2");
        // A filter that matches no row gives null rather than an exception, even though the
        // instance started above has an open task.
        assertNull(admin.fetchTask("PROCESS_INS_ID = 'none'", null));
    }

    @Test
    void withdrawAndGoBack() {
        String piid = ServiceProcesses.start(admin, 20, "u2");
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        // Completing "fill" hands the instance to u2.
        admin.completeTask(fill.getTaskId());
        assertNotNull(ServiceProcesses.taskOf(u2, piid));

        // the sender takes it back while the approver has not claimed it
        assertTrue(admin.isWithdrawEnable(fill.getTaskId()));
        admin.withdrawTask(fill.getTaskId());
        // Withdrawing removes u2's task and gives admin "fill" again.
        assertNull(ServiceProcesses.taskOf(u2, piid));
        Task again = ServiceProcesses.taskOf(admin, piid);
        assertEquals("fill", again.getActivityName());

        // the approver sends it back to the activity before
        admin.claimTask(again.getTaskId());
        // Completes "fill" a second time so that u2 gets a new task to send back.
        admin.completeTask(again.getTaskId());
        Task approve = ServiceProcesses.taskOf(u2, piid);
        assertTrue(u2.isGobackEnable(approve.getTaskId()));
        // u2 claims the task before going back.
        u2.claimTask(approve.getTaskId());
        u2.gobackTask(approve.getTaskId());
        assertNull(ServiceProcesses.taskOf(u2, piid));
        assertEquals("fill", ServiceProcesses.taskOf(admin, piid).getActivityName());
    }

    @Test
    void completingATaskOfAKeepTasksActivity() throws Exception {
        // Deploys a second definition from a classpath resource; its process is named "Keep".
        ServiceProcesses.deploy(admin, "/service/keep.xpdl");
        // Starts the process with no input container.
        String piid = admin.createAndStartProcessInstance("Keep", null);
        Task fill = ServiceProcesses.taskOf(admin, piid);
        admin.claimTask(fill.getTaskId());
        admin.completeTask(fill.getTaskId());
        // The completed task can still be read by id with status COMPLETED, while the next
        // activity, "check", becomes admin's open task.
        assertEquals(TaskStatus.COMPLETED, admin.getTaskById(fill.getTaskId()).getStatus());
        assertEquals("check", ServiceProcesses.taskOf(admin, piid).getActivityName());
    }

    @Test
    void taskCriteriaOfAPositionTakeItsDepartmentAndRole() throws Exception {
        // Builds user u9 in memory only, holding role Clerk limited to department d001.
        BasicMFUser user = new BasicMFUser();
        user.setUserId("u9");
        BasicMFRole clerk = new BasicMFRole();
        clerk.setRoleId("Clerk");
        clerk.setLimitDepId("d001");
        user.addRole(clerk);
        DataSource ds = (DataSource) SpringAdapter.getBean("workflowDS");
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // Two rows for instance 'pos' that differ only in DEP_ID.
            st.executeUpdate("INSERT INTO WF_INS_TASK (PROCESS_INS_ID, TASK_TYPE, DEP_ID, ROLE_ID)"
                    + " VALUES ('pos', 4, 'd001', 'Clerk'), ('pos', 4, 'd002', 'Clerk')");
            // The criterion is appended directly after AND, so it must begin with a space or a
            // parenthesis for the SQL to parse.
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM WF_INS_TASK WHERE PROCESS_INS_ID = 'pos' AND"
                    + new TaskUtil().getTaskSqlCriteria(user));
            rs.next();
            // Only the d001 row, the Clerk role's department, may match; the d002 row must not.
            assertEquals(1, rs.getInt(1));
        }
    }
}
