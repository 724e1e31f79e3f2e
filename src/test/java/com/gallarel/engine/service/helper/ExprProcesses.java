package com.gallarel.engine.service.helper;

import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.engine.service.ServiceProcesses;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks in the expression tests' processes (src/test/resources/expr/PDID.xpdl, one package each)
 * once, through ServiceProcesses, and starts them as the administrator.
 */
public final class ExprProcesses {

    private static final Set<String> deployed = new HashSet<String>();

    private ExprProcesses() {
    }

    /** The engine started; an execution service logged on as admin. */
    public static MFExecutionService logon() throws Exception {
        return ServiceProcesses.logon("admin");
    }

    /** Starts the process with these values of its input struct; answers the instance id. */
    public static String start(MFExecutionService service, String pdid, Map<String, Object> values) throws Exception {
        synchronized (deployed) {
            if (deployed.add(pdid)) {
                ServiceProcesses.deploy(service, "/expr/" + pdid + ".xpdl");
            }
        }
        ReadWriteContainer in = service.getProcessInContainer(pdid);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            in.setAsActualType(value.getKey(), value.getValue());
        }
        return service.createAndStartProcessInstance(pdid, in);
    }

    /** The activity names of the instance's tasks. */
    public static List<String> taskActivities(MFExecutionService service, String piid) {
        return ServiceProcesses.taskActivities(service, piid);
    }
}
