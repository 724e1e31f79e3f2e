/*
 * Runs the approval template through its life cycle with ServiceProcesses. One test starts an
 * instance and works its two tasks as admin and then u2. It then reads the history status and the
 * ordered audit trail. The other tests read the package list, the template's description and an
 * activity's extended values back. They also check that a package with a live instance refuses
 * deletion, with the instance removed in a finally block.
 */
package com.gallarel.engine.service.processtmpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFException;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.instance.assistant.AuditTrail;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.util.Page;
import com.gallarel.engine.service.ServiceProcesses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Check in, release, start an instance, work its tasks to the end, read its history. */
class ProcessTmplMgrBeanTest {

    @Test
    void instanceRunsFromStartToEnd() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        // The latest template of the DID "Approval" is expected to carry the PDID that
        // ServiceProcesses uses.
        assertEquals(ServiceProcesses.PDID, admin.getTemplateService().getLatestProcessTemplateByDID("Approval").getId());
        List templates = admin.getTemplateService().queryProcessTemplates(null, null);
        assertTrue(templates.size() >= 1);

        String piid = ServiceProcesses.start(admin, 50, "u2");
        assertEquals(ProcessInsStatus.RUNNING, admin.getProcessInsById(piid).getStatus());

        // the first task reaches the starter's work list
        Task fill = ServiceProcesses.taskOf(admin, piid);
        assertNotNull(fill);
        assertEquals("fill", fill.getActivityName());
        assertEquals("/approval.jsp", admin.getProgramURLOfTask(fill.getTaskId()));
        // The program URL is expected to be the same whether it is looked up through the task or
        // through the activity.
        assertEquals("/approval.jsp", admin.getProgramURLOfActivity(fill.getPtid(), "fill"));
        admin.claimTask(fill.getTaskId());
        // The variable is set before completion, so u2 can read it at the approve step.
        admin.updateProcessInsVariable(piid, fill.getPtid(), "comment", "please");
        admin.completeTask(fill.getTaskId());
        assertNull(ServiceProcesses.taskOf(admin, piid));

        // the approver named by the variable gets the next one
        MFExecutionService u2 = ServiceProcesses.logon("u2");
        Task approve = ServiceProcesses.taskOf(u2, piid);
        assertNotNull(approve);
        assertEquals("approve", approve.getActivityName());
        assertEquals("please", u2.getProcessInsVariable(piid, "comment"));
        u2.claimTask(approve.getTaskId());
        u2.completeTask(approve.getTaskId());

        // the instance ends and goes to history with its audit trail
        assertEquals(ProcessInsStatus.COMPLETED,
                admin.getInstanceHistoryService().getHistoryProcessInsById(piid).getStatus());
        // Asks for the first 50 audit rows of this instance in operation order, which is what the
        // fixed expected list depends on.
        Page audits = admin.getInstanceAssistantService().queryAuditInfos("PROCESS_INS_ID = '" + piid + "'",
                "ORDER BY OPERATE_DATE", 0, 50);
        List<String> steps = new ArrayList<String>();
        for (Object audit : audits.getDataList()) {
            AuditTrail trail = (AuditTrail) audit;
            // Formats each entry as command:activity/operator, leaving out the activity part when
            // it is null.
            steps.add(trail.getCommand() + (trail.getActivityName() == null ? "" : ":" + trail.getActivityName())
                    + "/" + trail.getOperatorId());
        }
        assertEquals(Arrays.asList("CreateAndStartProcessIns:Create and start process/admin", "CompleteTask:fill/admin", "CompleteTask:approve/u2"),
                steps);
    }

    @Test
    void packageListAndTemplateReadBack() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        // the package list without a filter
        assertTrue(admin.getTemplateService().queryPkgTemplates(null, null, 0, 10).getDataList().size() >= 1);
        // the process's own description and the activity's user-defined values
        String ptid = admin.getTemplateService().getLatestProcessTemplateByDID(ServiceProcesses.PDID).getPTID();
        assertEquals("Approval of a request", admin.getTemplateService().getProcessTemplateById(ptid).getDescription());
        // The "form" entry comes from the user-defined extended values of the "fill" activity.
        assertEquals("request",
                admin.getTemplateService().getActivityTemplateById(ptid, "fill").getUserDefinedExValueMap().get("form"));
    }

    @Test
    void packageInUseIsNotDeleted() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        // The instance is created but not started, which is enough to keep the package in use.
        String piid = admin.createProcessInstance(ServiceProcesses.PDID, admin.getProcessInContainer(ServiceProcesses.PDID));
        try {
            // the audit entry of a create-only command carries its own label
            assertEquals("Create process", ((AuditTrail) admin.getInstanceAssistantService()
                    .queryAuditInfos("PROCESS_INS_ID = '" + piid + "'", null, 0, 1).getDataList().get(0)).getActivityName());
            // Deletion is refused both by single DID and by a set of DIDs, and the template can
            // still be found afterwards.
            assertThrows(MFException.class, () -> admin.getTemplateService().deletePkgTemplatesOfSameDID("SvcPkg"));
            assertThrows(MFException.class, () -> admin.getTemplateService()
                    .deletePkgTemplatesOfSameDIDs(new HashSet<String>(Collections.singleton("SvcPkg"))));
            assertEquals(ServiceProcesses.PDID,
                    admin.getTemplateService().getLatestProcessTemplateByDID(ServiceProcesses.PDID).getId());
        } finally {
            // Removes the instance whether or not the assertions passed.
            admin.deleteProcessInstance(piid);
        }
    }
}
