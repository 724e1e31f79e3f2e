package com.gallarel.engine.service;

import com.gallarel.api.MFExecutionAgent;
import com.gallarel.api.MFExecutionService;
import com.gallarel.api.data.ReadWriteContainer;
import com.gallarel.api.instance.task.Task;
import com.gallarel.engine.proxy.SpringAdapter;
import com.gallarel.template.object.WorkflowPackage;
import com.gallarel.template.storage.xml.BasicXPDLParser;
import com.gallarel.test.EngineTestSupport;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

/**
 * The service tests' processes (src/test/resources/service/*.xpdl), checked in and released
 * once, and the users u2 and u3 (password 1234) next to the seed administrator.
 */
public final class ServiceProcesses {

    public static final String PDID = "Approval";

    private static String pkgTid;
    private static boolean users;

    private ServiceProcesses() {
    }

    /** Engine started, users made; an execution service logged on as this user. */
    public static synchronized MFExecutionService logon(String userId) throws Exception {
        EngineTestSupport.start();
        if (!users) {
            addUser("u2");
            addUser("u3");
            users = true;
        }
        MFExecutionService service = MFExecutionAgent.getExecutionService();
        service.logon(userId, "1234");
        return service;
    }

    /** Checks in and releases the packages (approval.xpdl, deadline.xpdl) once; answers Approval's template id. */
    public static synchronized String deploy(MFExecutionService admin) throws Exception {
        if (pkgTid == null) {
            pkgTid = deploy(admin, "/service/approval.xpdl");
            deploy(admin, "/service/deadline.xpdl");
        }
        return pkgTid;
    }

    /** Checks in and releases the package of this XPDL resource; answers its template id. */
    public static String deploy(MFExecutionService admin, String xpdl) throws Exception {
        WorkflowPackage pkg;
        try (InputStream in = ServiceProcesses.class.getResourceAsStream(xpdl)) {
            pkg = new BasicXPDLParser().parse(in);
        }
        // checked in by its owner, as the designer does
        pkg.setOwner(admin.getMFUser().getUserId());
        String tid = admin.getTemplateService().checkInPkgTemplate(pkg);
        admin.getTemplateService().releasePkgTemplate(tid);
        return tid;
    }

    /** Starts an Approval instance for this approver; answers its id. */
    public static String start(MFExecutionService service, int amount, String approver) {
        ReadWriteContainer in = service.getProcessInContainer(PDID);
        in.setInt("amount", amount);
        in.setString("approver", approver);
        return service.createAndStartProcessInstance(PDID, in);
    }

    /** The user's open task of the instance (work list filter of the client), or null. */
    public static Task taskOf(MFExecutionService service, String piid) {
        for (Iterator it = service.queryTasks("(STATUS=1 OR STATUS=2)", null).iterator(); it.hasNext();) {
            Task task = (Task) it.next();
            if (piid.equals(task.getPiid())) {
                return task;
            }
        }
        return null;
    }

    /** The activity names of the instance's tasks. */
    public static List<String> taskActivities(MFExecutionService service, String piid) {
        List<String> names = new ArrayList<String>();
        for (Iterator it = service.getTasksByProcessInsId(piid).iterator(); it.hasNext();) {
            names.add(((Task) it.next()).getActivityName());
        }
        return names;
    }

    private static void addUser(String userId) throws Exception {
        DataSource ds = (DataSource) SpringAdapter.getBean("workflowDS");
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement st = conn.prepareStatement("INSERT INTO MF_ORG_USER (USER_ID, LOGON_NAME, PASSWORD,"
                    + " USER_NAME, ORG_ID, IS_ABSENT) VALUES (?, ?, 'MTIzNA==', ?, 'd001', 0)")) {
                st.setString(1, userId);
                st.setString(2, userId);
                st.setString(3, "User " + userId);
                st.executeUpdate();
            }
            try (PreparedStatement st = conn.prepareStatement(
                    "INSERT INTO MF_USER_HAS_DEP (USER_ID, DEP_ID, USER_ORDER, IS_MAIN_JOB) VALUES (?, 'd001', 2, 1)")) {
                st.setString(1, userId);
                st.executeUpdate();
            }
        }
    }
}
