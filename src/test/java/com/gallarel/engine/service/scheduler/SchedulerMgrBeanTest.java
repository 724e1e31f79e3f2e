/*
 * Tests the scheduler service against a running engine reached through ServiceProcesses.logon. Two
 * tests build a customized job with job(), create it and poll its status until COMPLETED. The
 * other two start a "Deadline" instance through startDeadline and look up the activity jobs that
 * are named after its task. The static latch RAN is shared: RecordingJob counts it down when the
 * scheduler runs it, and customizedJobRuns waits on it. Every status poll sleeps 250 ms per round,
 * so each test's time limit is its loop bound times 250 ms.
 */
package com.gallarel.engine.service.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.scheduler.CustomizedJobInfo;
import com.gallarel.api.scheduler.CustomizedJobStatus;
import com.gallarel.api.scheduler.DurationUnitType;
import com.gallarel.api.scheduler.JobType;
import com.gallarel.api.scheduler.MFJob;
import com.gallarel.api.scheduler.MFSchedulerService;
import com.gallarel.api.scheduler.ScheduledJobInfo;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.engine.service.event.JobExecutionContext;

import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** A customized job and a scheduled process start run through the scheduler; a completed activity's jobs go, a refreshed one's time-out job moves. */
class SchedulerMgrBeanTest {

    /**
     * Starts at one, so the first run of RecordingJob in this JVM releases it. Later runs leave it
     * at zero, and a later await returns at once.
     */
    static final CountDownLatch RAN = new CountDownLatch(1);

    /** The user-defined job: counts its runs. */
    public static class RecordingJob implements MFJob {
        /**
         * Ignores the context and only releases the latch, so the test learns that a run happened
         * but nothing about its input.
         */
        public void execute(JobExecutionContext ctx) {
            RAN.countDown();
        }
    }

    /**
     * Builds an unsaved job of the given type and repeat count, starting at the current minute.
     * The caller creates it and then reads its id back from the same object after
     * createCustomizedJob.
     */
    static CustomizedJobInfo job(JobType type, int repeatCount) throws InterruptedException {
        // the start lies at the beginning of the current minute: keep it well inside Quartz's misfire threshold
        while (java.time.LocalTime.now().getSecond() >= 50) {
            // Polls twice a second. At 12:00:55, for example, it sleeps until about 12:01:00, so
            // at least ten seconds of the minute remain when the start is computed.
            Thread.sleep(500);
        }
        CustomizedJobInfo info = new CustomizedJobInfo();
        info.setJobType(type);
        // every minute, starting at the current one
        info.setDurationUnitType(DurationUnitType.MINUTE);
        info.setDurationValue(0);
        info.setStartUnitType(DurationUnitType.MINUTE);
        info.setStartValue(0);
        // One run for the user-defined job; the process test passes 2 and expects two new
        // instances.
        info.setRepeatCount(repeatCount);
        info.setCreatedDate(new Timestamp(System.currentTimeMillis()));
        info.setDescription("test");
        return info;
    }

    @Test
    void customizedJobRuns() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        MFSchedulerService scheduler = admin.getSchedulerService();
        CustomizedJobInfo info = job(JobType.USERDEFINED, 1);
        // The scheduler gets only a class name; for this nested class that is the binary name,
        // with a '$' before RecordingJob.
        info.setDefinedJob(RecordingJob.class.getName());
        // created by a request whose transaction commits a moment later: the job still finds its row
        new TransactionTemplate((PlatformTransactionManager) SpringAdapter.getBean("transactionManager"))
                .executeWithoutResult(tx -> {
                    // Runs inside the template's transaction, so the job's row is written but not
                    // committed while the sleep below lasts.
                    scheduler.createCustomizedJob(info);
                    try {
                        // Holds the transaction open for 1.5 s after creation, before it commits.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // The lambda is a Consumer and cannot throw InterruptedException. A
                        // RuntimeException thrown from it makes TransactionTemplate roll the
                        // transaction back.
                        throw new IllegalStateException(e);
                    }
                });

        // Allows up to 30 s for the first run to release the latch.
        assertTrue(RAN.await(30, TimeUnit.SECONDS));
        CustomizedJobStatus status = null;
        // After the run, polls at most 20 × 250 ms, about 5 s, and stops early once the status is
        // COMPLETED.
        for (int i = 0; i < 20 && status != CustomizedJobStatus.COMPLETED; i++) {
            Thread.sleep(250);
            status = scheduler.getCustomizedJobById(info.getId()).getStatus();
        }
        assertEquals(CustomizedJobStatus.COMPLETED, status);
    }

    @Test
    void scheduledProcessStartsEachTime() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        ServiceProcesses.deploy(admin);
        String filter = "PROCESS_DEF_ID = 'Approval'";
        // Counts the Approval instances that already exist, so instances left by other tests don't
        // change the expected total.
        int before = admin.queryProcessInses(filter, null, false).size();
        // two starts: the second is scheduled anew after the first (for the current minute again)
        CustomizedJobInfo info = job(JobType.CREATEPROCESS, 2);
        // Both the process definition id and the process name are set to ServiceProcesses.PDID.
        info.setPdid(ServiceProcesses.PDID);
        info.setProcessName(ServiceProcesses.PDID);
        MFSchedulerService scheduler = admin.getSchedulerService();
        scheduler.createCustomizedJob(info);

        CustomizedJobStatus status = null;
        // Allows up to 120 × 250 ms, about 30 s, for both starts to run and the job to reach
        // COMPLETED.
        for (int i = 0; i < 120 && status != CustomizedJobStatus.COMPLETED; i++) {
            Thread.sleep(250);
            status = scheduler.getCustomizedJobById(info.getId()).getStatus();
        }
        assertEquals(CustomizedJobStatus.COMPLETED, status);
        Thread.sleep(500);
        // Exactly two new instances, one for each repeat.
        assertEquals(before + 2, admin.queryProcessInses(filter, null, false).size());
    }

    @Test
    void completedActivityLeavesNoJob() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        Task task = startDeadline(admin);
        String piid = task.getPiid();
        // The two activity jobs share this name, ptid-piid-aiid, and differ only in their group,
        // "activity-t" or "activity-nlate".
        String jobName = task.getPtid() + "-" + piid + "-" + task.getAiid();
        MFSchedulerService scheduler = admin.getSchedulerService();
        assertNotNull(scheduler.getScheduledJob("activity-t", jobName));
        assertNotNull(scheduler.getScheduledJob("activity-nlate", jobName));
        // the first page of two holds both
        assertEquals(2, scheduler.queryScheduledJobs("JOB_NAME = '" + jobName + "'", null, 0, 2).getDataList().size());

        // the completion removes the activity's jobs by the pattern "activity%"
        admin.claimTask(task.getTaskId());
        admin.completeTask(task.getTaskId());
        assertNull(scheduler.getScheduledJob("activity-t", jobName));
        assertNull(scheduler.getScheduledJob("activity-nlate", jobName));
    }

    @Test
    void refreshMovesTheTimeOutJob() throws Exception {
        MFExecutionService admin = ServiceProcesses.logon("admin");
        Task task = startDeadline(admin);
        String piid = task.getPiid();
        // 7200000 ms is two hours from now, one hour later than the due date that startDeadline
        // set.
        Timestamp due = new Timestamp(System.currentTimeMillis() + 7200000);
        admin.updateProcessInsVariable(piid, task.getPtid(), "due", due);

        // Recomputes the activity's time-out jobs from the updated "due" variable.
        admin.refreshTimeOutActionsAndNotifysOfActivity(task.getAiid());
        ScheduledJobInfo job = admin.getSchedulerService().getScheduledJob("activity-t",
                task.getPtid() + "-" + piid + "-" + task.getAiid());
        assertNotNull(job);
        // The next fire time must be within 1 s of the new due date; a job still set for the old
        // due date, an hour earlier, fails this.
        assertTrue(Math.abs(due.getTime() - job.getNextFireTime().getTime()) < 1000);
    }

    /** Starts a "Deadline" instance due in an hour; its task. */
    static Task startDeadline(MFExecutionService admin) throws Exception {
        // Deploys before starting, so the "Deadline" definition is available to
        // createAndStartProcessInstance.
        ServiceProcesses.deploy(admin);
        ReadWriteContainer in = admin.getProcessInContainer("Deadline");
        // Due 3600000 ms, one hour, from now. refreshMovesTheTimeOutJob shows that the activity-t
        // job fires at the value of this variable.
        in.setDate("due", new Timestamp(System.currentTimeMillis() + 3600000));
        // Returns the open task of the new instance, which the callers use for its piid, ptid and
        // aiid.
        return ServiceProcesses.taskOf(admin, admin.createAndStartProcessInstance("Deadline", in));
    }
}
