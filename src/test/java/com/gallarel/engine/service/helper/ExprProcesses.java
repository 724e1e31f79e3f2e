package com.gallarel.engine.service.helper;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.task.Task;
import com.gallarel.template.storage.xml.BasicXPDLParser;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.test.EngineTestSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks in the expression tests' processes (src/test/resources/expr/PDID.xpdl, one package each)
 * once, and starts them as the administrator.
 */
public final class ExprProcesses {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "1234";

    private static final Set<String> deployed = new HashSet<String>();

    private ExprProcesses() {
    }

    /** The engine started; an execution service logged on as admin. */
    public static MFExecutionService logon() throws Exception {
        EngineTestSupport.start();
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon(ADMIN, ADMIN_PASSWORD);
        return service;
    }

    /** Starts the process with these values of its input struct; answers the instance id. */
    public static String start(MFExecutionService service, String pdid, Map<String, Object> values) throws Exception {
        synchronized (deployed) {
            if (deployed.add(pdid)) {
                WorkflowPackage pkg;
                try (InputStream in = ExprProcesses.class.getResourceAsStream("/expr/" + pdid + ".xpdl")) {
                    pkg = new BasicXPDLParser().parse(in);
                }
                service.getTemplateService().checkInPkgTemplate(pkg);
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
        List<String> names = new ArrayList<String>();
        for (Iterator it = service.getTasksByProcessInsId(piid).iterator(); it.hasNext();) {
            names.add(((Task) it.next()).getActivityName());
        }
        return names;
    }
}
