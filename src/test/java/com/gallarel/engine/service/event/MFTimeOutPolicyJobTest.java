/*
 * Runs one "Deadline" instance end to end through the scheduler. The instance gets a due time
 * three seconds ahead and a unique mark in its comment. The test checks that a time-out job was
 * stored for the first task with a matching fire time. It then polls the history until the
 * instance completes, and finally looks for the mark in the SMS file under target.
 */
package com.gallarel.engine.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.process.ProcessInsStatus;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.engine.service.ServiceProcesses;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** A deadline on an activity fires through the scheduler: its notification goes out, its policy completes it. */
class MFTimeOutPolicyJobTest {

    @Test
    void deadlineNotifiesAndCompletes() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        // nanoTime makes the mark unique, so the file check matches this run's message and not a
        // line left by an earlier run.
        String mark = "order-" + System.nanoTime();
        ReadWriteContainer in = admin.getProcessInContainer("Deadline");
        in.setString("comment", mark);
        Timestamp due = new Timestamp(System.currentTimeMillis() + 3000);
        in.setDate("due", due);
        String piid = admin.createAndStartProcessInstance("Deadline", in);
        Task task = ServiceProcesses.taskOf(admin, piid);
        assertNotNull(task);
        // the time-out job waits in the scheduler's tables for the due time
        ScheduledJobInfo job = admin.getSchedulerService().getScheduledJob("activity-t",
                task.getPtid() + "-" + piid + "-" + task.getAiid());
        assertNotNull(job);
        // Allows up to one second between the stored fire time and the due value that was passed
        // in.
        assertTrue(Math.abs(due.getTime() - job.getNextFireTime().getTime()) < 1000);

        ProcessInsStatus status = null;
        // Polls at most 60 times, 500 ms apart, which is about thirty seconds, and stops as soon
        // as the history shows COMPLETED.
        for (int i = 0; i < 60 && status != ProcessInsStatus.COMPLETED; i++) {
            Thread.sleep(500);
            try {
                status = admin.getInstanceHistoryService().getHistoryProcessInsById(piid).getStatus();
            } catch (RuntimeException notYet) {
                status = null;
            }
        }
        // the time-out policy completed the task and the instance ended
        assertEquals(ProcessInsStatus.COMPLETED, status);

        File sms = new File("target/sms-messages.txt");
        String sent = new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8);
        // Expects both the recipient number followed by a tab and this run's mark; on failure the
        // whole file content is shown.
        assertTrue(sent.contains("13800000000\t") && sent.contains(mark), sent);
    }
}
