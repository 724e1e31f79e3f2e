package com.gallarel.engine.foundation.statistic;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.task.Task;
import com.gallarel.api.instance.task.TaskStatus;
import com.gallarel.engine.service.ServiceProcesses;
import com.gallarel.test.EngineTestSupport;


/**
 * Checks in and releases the statistics tests' package (src/test/resources/statistics/report.xpdl,
 * process StatsReport: write, then check, both done by the starter) once, as the administrator.
 */
public final class StatsProcesses {

    public static final String PROCESS = "StatsReport";

    private static boolean deployed;

    private StatsProcesses() {
    }

    /** The engine started and the package released; an execution service logged on as admin. */
    public static synchronized MFExecutionService logon() throws Exception {
        EngineTestSupport.start();
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon("admin", "1234");
        if (!deployed) {
            ServiceProcesses.deploy(service, "/statistics/report.xpdl");
            deployed = true;
        }
        return service;
    }

    /** Starts a StatsReport instance; answers its id. */
    public static String start(MFExecutionService service) {
        ReadWriteContainer in = service.getProcessInContainer(PROCESS);
        in.setAsActualType("title", "report");
        return service.createAndStartProcessInstance(PROCESS, in);
    }

    /** Claims and completes the instance's open task; answers the activity it belonged to. */
    public static String completeTask(MFExecutionService service, String piid) {
        for (Object o : service.getTasksByProcessInsId(piid)) {
            Task task = (Task) o;
            if (task.getStatus().getValue() == TaskStatus._READY) {
                service.claimTask(task.getTaskId());
                service.completeTask(task.getTaskId());
                return task.getActivityName();
            }
        }
        throw new AssertionError("no open task of " + piid);
    }
}
