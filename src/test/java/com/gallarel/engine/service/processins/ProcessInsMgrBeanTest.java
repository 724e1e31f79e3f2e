/*
 * Exercises instance management and substitution on the shared approval process, which is deployed
 * once in start. It covers suspending, resuming and terminating an instance, and starting one with
 * explicit performers. One test checks in a variant package whose process deadline is read from a
 * variable in hours. The substitute tests create a substitution item for u2 and delete every u2
 * item in a finally block, so the other tests run without substitutes.
 */
package com.gallarel.engine.service.processins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.security.PotentialOwners;
import com.gallarel.api.substitute.ScopeType;
import com.gallarel.api.substitute.SubstituteItem;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.storage.xml.BasicXPDLParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suspend, resume and terminate an instance; a substitute receives the tasks of the absent. */
class ProcessInsMgrBeanTest {

    static MFExecutionService admin;

    @BeforeAll
    static void start() throws Exception {
        admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
    }

    @Test
    void suspendResumeTerminate() {
        String piid = ServiceProcesses.start(admin, 30, "u2");
        admin.suspendProcessIns(piid, true);
        // The status is read back after each call, so every transition is checked on its own.
        assertEquals(ProcessInsStatus.SUSPENDED, admin.getProcessInsById(piid).getStatus());
        admin.resumeProcessIns(piid, true);
        assertEquals(ProcessInsStatus.RUNNING, admin.getProcessInsById(piid).getStatus());
        admin.terminateProcessIns(piid);
        // After termination admin holds no task, and the instance is looked up in the history with
        // the status TERMINATED.
        assertNull(ServiceProcesses.taskOf(admin, piid));
        assertEquals(ProcessInsStatus.TERMINATED,
                admin.getInstanceHistoryService().getHistoryProcessInsById(piid).getStatus());
    }

    @Test
    void startWithPerformersSendsTheFirstTaskToThem() throws Exception {
        MFExecutionService u3 = ServiceProcesses.logon("u3");
        ReadWriteContainer in = admin.getProcessInContainer(ServiceProcesses.PDID);
        in.setString("approver", "u2");
        // The instance is created without starting it, so the first task can be given to u3 rather
        // than to the starter.
        String piid = admin.createProcessInstance(ServiceProcesses.PDID, in);
        PotentialOwners owners = new PotentialOwners();
        owners.addUser("u3");
        admin.startProcessInsWithPerformers(piid, owners);
        assertEquals(ProcessInsStatus.RUNNING, admin.getProcessInsById(piid).getStatus());
        // The starter receives nothing, and u3 gets the "fill" task.
        assertNull(ServiceProcesses.taskOf(admin, piid));
        assertEquals("fill", ServiceProcesses.taskOf(u3, piid).getActivityName());
    }

    @Test
    void processDeadlineOfAVariableCountsItsHours() throws Exception {
        // Makes a variant of the approval XPDL by text replacement. New package and process names
        // keep it apart from the shared package, and a DeadLineInfo placed after ProcessHeader
        // reads its duration in hours from the variable amount.
        String xpdl = new String(getClass().getResourceAsStream("/service/approval.xpdl").readAllBytes(), StandardCharsets.UTF_8)
                .replace("SvcPkg", "SvcDuePkg").replace("\"Approval\"", "\"Due\"").replace("<ProcessHeader/>", "<ProcessHeader/>"
                + "<DeadLineInfo IsSetDeadLine=\"TRUE\" UnitType=\"HOUR\" ValueType=\"DYNAMIC\" DurationValue=\"amount\"/>");
        WorkflowPackage pkg = new BasicXPDLParser().parse(new ByteArrayInputStream(xpdl.getBytes(StandardCharsets.UTF_8)));
        pkg.setOwner("admin");
        // The checked-in template has to be released before an instance of "Due" can be created.
        admin.getTemplateService().releasePkgTemplate(admin.getTemplateService().checkInPkgTemplate(pkg));
        ReadWriteContainer in = admin.getProcessInContainer("Due");
        in.setInt("amount", 5);
        in.setString("approver", "u2");
        String piid = admin.createProcessInstance("Due", in);
        admin.startProcessIns(piid);
        long left = admin.getProcessInsById(piid).getExpiredDate().getTime() - System.currentTimeMillis();
        // amount 5 gives 5 × 3,600,000 = 18,000,000 ms. The time left must be above 14,400,000 and
        // at most 18,000,000, which allows for the time between the start and this check.
        assertTrue(left > 4 * 3600000L && left <= 5 * 3600000L, "due in 5 hours, not " + left + " ms");
    }

    @Test
    void substituteGetsTheNewTask() throws Exception {
        MFExecutionService u2 = ServiceProcesses.logon("u2");
        MFExecutionService u3 = ServiceProcesses.logon("u3");
        // u2 is absent and u3 takes over for the approval process only, valid from one hour before
        // now to one hour after.
        SubstituteItem item = new SubstituteItem();
        item.setUserId("u2");
        item.setUserName("User u2");
        item.setSubstitutorId("u3");
        item.setSubstitutorName("User u3");
        item.setScopeType(ScopeType.FOR_PROCESS);
        item.setPdid(ServiceProcesses.PDID);
        item.setProcessName(ServiceProcesses.PDID);
        item.setValidFromDate(new Timestamp(System.currentTimeMillis() - 3600000L));
        item.setValidToDate(new Timestamp(System.currentTimeMillis() + 3600000L));
        u2.getSubstituteService().createSubstituteItem(item);
        try {
            String piid = ServiceProcesses.start(admin, 40, "u2");
            // admin completes "fill"; the "approve" task that would go to u2 is expected to land
            // with u3 instead.
            Task fill = ServiceProcesses.taskOf(admin, piid);
            admin.claimTask(fill.getTaskId());
            admin.completeTask(fill.getTaskId());
            assertNull(ServiceProcesses.taskOf(u2, piid));
            Task approve = ServiceProcesses.taskOf(u3, piid);
            assertNotNull(approve);
            assertEquals("approve", approve.getActivityName());
        } finally {
            // Deletes every item of u2, whether or not the assertions passed.
            for (Object it : u2.getSubstituteService().querySubstituteItems("USER_ID = 'u2'", null)) {
                u2.getSubstituteService().deleteSubstituteItem(((SubstituteItem) it).getId());
            }
        }
    }

    @Test
    void substitutesOfAnotherUserAreRefused() throws Exception {
        MFExecutionService u2 = ServiceProcesses.logon("u2");
        MFExecutionService u3 = ServiceProcesses.logon("u3");
        SubstituteItem item = new SubstituteItem();
        item.setUserId("u2");
        item.setSubstitutorId("u3");
        item.setScopeType(ScopeType.FOR_PROCESS);
        // The pdid names no process. u3 creating an item for u2 must be refused, while u2 creating
        // the same item is accepted.
        item.setPdid("no-such-process");
        assertThrows(MFException.class, () -> u3.getSubstituteService().createSubstituteItem(item));
        u2.getSubstituteService().createSubstituteItem(item);
        try {
            String id = ((SubstituteItem) u2.getSubstituteService().querySubstituteItems("USER_ID = 'u2'", null).get(0)).getId();
            // u3 may not delete u2's item, and the count afterwards confirms it is still there.
            assertThrows(MFException.class, () -> u3.getSubstituteService().deleteSubstituteItem(id));
            assertEquals(1, u2.getSubstituteService().querySubstituteItems("USER_ID = 'u2'", null).size());
        } finally {
            for (Object it : u2.getSubstituteService().querySubstituteItems("USER_ID = 'u2'", null)) {
                u2.getSubstituteService().deleteSubstituteItem(((SubstituteItem) it).getId());
            }
        }
    }
}
